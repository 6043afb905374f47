-- Schema of the rules engine's database (PostgreSQL), with the rows the code expects.
-- Load it into an empty database: psql -h 127.0.0.1 -U postgres -d rules -f rules-schema.sql

-- Packages and events
create table tre_package (
    packageid serial primary key,
    name varchar(255) not null,
    description varchar(1024),
    createdate timestamp default current_timestamp,
    updatedate timestamp default current_timestamp
);

create table tre_event (
    eventid integer primary key,
    name varchar(255) not null,
    description varchar(1024),
    createdate timestamp default current_timestamp,
    updatedate timestamp default current_timestamp
);

-- Tables of the platform pieces that stubs/ replaces (sites and MSOs, content classes and
-- licences, the criteria of conditions and title filters).

-- Stand-in schema of the platform's sites and MSOs (PostgreSQL); mapped in sites.hbm.xml.
-- site_type: SITE, DISTRIBUTION or LOGICAL.
create table site (
    id serial primary key,
    site_type varchar(31) not null,
    name varchar(255)
);

-- child_id belongs to parent_id (Site.siteParents / Site.siteChildren).
create table site_parent (
    child_id integer not null references site (id),
    parent_id integer not null references site (id),
    primary key (child_id, parent_id)
);

create table mso (
    id serial primary key,
    mso_name varchar(255)
);

-- The MSOs a distribution site serves (IMSOManager.getMSOsForSiteTitle).
create table site_mso (
    site_id integer not null references site (id),
    mso_id integer not null references mso (id),
    primary key (site_id, mso_id)
);

-- The distribution site a title copy is on (ISiteManager.getAssociatedDistributionSite).
create table site_title (
    title_id bigint primary key,
    site_id integer not null references site (id)
);

-- Stand-in schema of the platform's content classes (mapped in content.hbm.xml) and content
-- licences (read by CMLicenseManager with SQL) (PostgreSQL).
create table content_class (
    id bigserial primary key,
    name varchar(255) not null
);

create table content_license (
    id bigserial primary key,
    name varchar(255) not null
);

-- Stand-in schema of the platform criteria library and title filter (mapping: META-INF/criteria.hbm.xml).

-- Predicates of every kind (discriminator predicatetype: VALUE, FIELD, COMPLEX).
create table tre_predicate (
    id                     serial primary key,
    predicatetype          varchar(16) not null,
    fieldleft              text,
    fieldleftsectiontype   text,
    fieldtypelhs           varchar(32),
    operator               varchar(64),
    isnot                  boolean not null default false,
    ignorecase             boolean not null default false,
    datatype               varchar(64),
    fieldright             text,
    fieldrightsectiontype  text,
    fieldtyperhs           varchar(32),
    parentid               integer references tre_predicate (id),
    childidx               integer
);
create index tre_predicate_fieldleft_idx on tre_predicate (fieldleft);
create index tre_predicate_fieldright_idx on tre_predicate (fieldright);
create index tre_predicate_parentid_idx on tre_predicate (parentid);

-- Right-hand values of a VALUE predicate, in order.
create table tre_predicate_value (
    predicateid  integer not null references tre_predicate (id),
    idx          integer not null,
    value        text,
    primary key (predicateid, idx)
);

-- Expression tree nodes (discriminator nodetype: LIST, VALUE).
create table tre_expnode (
    id           serial primary key,
    nodetype     varchar(16) not null,
    operator     varchar(8),
    parentid     integer references tre_expnode (id),
    nodeidx      integer,
    predicateid  integer unique references tre_predicate (id)
);
create index tre_expnode_parentid_idx on tre_expnode (parentid);

-- Title filters of rule sets.
create table tre_titlefilter (
    id            serial primary key,
    criteriamode  varchar(16) default 'MASTER',
    rootnodeid    integer unique references tre_expnode (id)
);


-- Stand-in schema of the platform scheduler's jobs (mapping: META-INF/scheduler.hbm.xml); the
-- schedule rule is kept in the job's row, last_run is when the job's last run was taken.
create table scheduler_job (
    id                       bigserial primary key,
    name                     varchar(1024),
    start_date               timestamp,
    end_date                 timestamp,
    repeat_interval          bigint,
    associated_entity_type   varchar(255),
    association_description  varchar(1024),
    callback_class           varchar(1024),
    active                   boolean not null default false,
    ignore_invalid_schedule  boolean not null default false,
    last_run                 timestamp
);

create table scheduler_job_entity (
    job_id     bigint not null references scheduler_job (id) on delete cascade,
    entity_id  bigint not null,
    primary key (job_id, entity_id)
);

-- Custom fields (customfield.hbm.xml) and the metadata configuration and categories the
-- stand-ins read with SQL.
create table custom_field_group (
    id bigserial primary key,
    name varchar(255),
    asset_path varchar(1024)
);

create table custom_field (
    id bigserial primary key,
    group_id bigint not null references custom_field_group (id),
    name varchar(255),
    multi_value varchar(1)
);

create table category (
    id serial primary key,
    path varchar(1024) not null unique
);

create table metadata_rating (
    id serial primary key,
    rating varchar(255) not null,
    rating_system varchar(255) not null
);

create table metadata_genre (
    id serial primary key,
    genre varchar(255) not null
);

create table metadata_product (
    id serial primary key,
    product_code varchar(255) not null
);

create table metadata_studio (
    id serial primary key,
    display_name varchar(255) not null,
    organization_name varchar(255) not null,
    organization_code varchar(255)
);

-- Rule sets
create table tre_ruleset (
    rulesetid serial primary key,
    rulesettype varchar(32) not null,
    uuid varchar(36),
    rulename varchar(1024),
    version integer,
    runonglobal boolean,
    enabled boolean,
    isemailnotify boolean,
    ignoreinvalidschedule boolean,
    joblimit integer,
    order_ integer,
    createdate timestamp,
    updatedate timestamp,
    packageid integer references tre_package,
    titlefilterid integer unique references tre_titlefilter,
    tsv_ruleset tsvector,
    ts_doc_version integer
);
create index tre_ruleset_tsv on tre_ruleset using gin (tsv_ruleset);

create table tre_ruleset_event (
    rulesetid integer not null references tre_ruleset on delete cascade,
    eventid integer not null references tre_event,
    primary key (rulesetid, eventid)
);

create table tre_ruleset_site (
    rulesetid integer not null references tre_ruleset on delete cascade,
    siteid integer not null references site,
    primary key (rulesetid, siteid)
);

create table tre_ruleset_mso (
    rulesetid integer not null references tre_ruleset on delete cascade,
    msoid integer not null references mso,
    primary key (rulesetid, msoid)
);

create table tre_rule (
    ruleid serial primary key,
    ruletype varchar(32) not null,
    rulesetid integer references tre_ruleset on delete cascade,
    rule_index integer,
    conditionid integer unique references tre_expnode,
    classname varchar(1024)
);

create table tre_customruleparameter (
    parameterid serial primary key,
    ruleid integer references tre_rule on delete cascade,
    parameter_index integer,
    key varchar(255),
    value varchar(4000)
);

create table tre_action (
    actionid serial primary key,
    ruleid integer references tre_rule on delete cascade,
    action_index integer,
    method varchar(255)
);

create table tre_actionparametervalue (
    valueid serial primary key,
    actionid integer references tre_action on delete cascade,
    param_index integer,
    name varchar(255),
    value varchar(4000)
);

create table tre_rulesetrevision (
    rulesetid integer not null,
    revision integer not null,
    username varchar(255),
    createdate timestamp,
    description varchar(4000),
    rulesetdetail text,
    primary key (rulesetid, revision)
);

-- State of bulk rule runs (BulkExecutionDao)
create table tre_bulkexecution (
    correlationid varchar(255) primary key,
    workflowreferenceid varchar(255),
    finished integer default 0,
    createdate timestamp default current_timestamp,
    updatedate timestamp default current_timestamp
);

-- The ids are numeric: BulkExecutionDao reads them as decimals.
create table tre_bulkexecution_contentproc (
    correlationid varchar(255) not null,
    titleid numeric(19) not null,
    rulesetid numeric(10) not null
);

create table tre_bulkexecution_general (
    correlationid varchar(255) not null,
    titleid numeric(19) not null
);

create table tre_bulkexecution_failedtitles (
    correlationid varchar(255) not null,
    titleid numeric(19) not null
);

-- The packages the code names, and the events: each event's id is its TreEvent ordinal.
insert into tre_package (name, description) values
    ('VALIDATION', 'Validation rules'),
    ('NORMALIZATION', 'Normalization rules'),
    ('PROCESSING', 'Content processing rules'),
    ('PRIORITIZATION', 'Prioritization rules'),
    ('LICENSING', 'Licensing rules'),
    ('TARGETING', 'Targeting rules'),
    ('MSOOVERRIDE', 'MSO override rules');

insert into tre_event (eventid, name, description) values
    (0, 'INGEST', 'Title ingested'),
    (1, 'TITLEUICREATE', 'Title created in the UI'),
    (2, 'TITLEUIUPDATE', 'Title updated in the UI'),
    (3, 'NORMALIZED', 'Title normalized'),
    (4, 'SCHEDULE', 'Scheduled run'),
    (5, 'TARGETED', 'Title targeted'),
    (6, 'PURGE', 'Title purged');
