#!/usr/bin/env bash
# Starts the rules engine; creates its database (scripts/db.sh) when it does not exist yet.
set -euo pipefail
cd "$(dirname "$0")/.."
DB="${RULES_DB:-rules}"
if [ -z "$(psql -h 127.0.0.1 -U postgres -tAc "select 1 from pg_database where datname = '$DB'")" ]; then
    bash scripts/db.sh
fi
bash scripts/i18n.sh
mvn -B -q compile exec:java
