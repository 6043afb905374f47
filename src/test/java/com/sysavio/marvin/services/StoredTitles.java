package com.sysavio.marvin.services;

import com.sysavio.marvin.Container;
import com.sysavio.metadatamanager.model.Group;
import com.sysavio.watchpoint.pmm.entities.Title;
import com.sysavio.watchpoint.pmm.entities.TitleActionSource;
import com.sysavio.watchpoint.pmm.title.ITitleManager;

/**
 * Titles stored through the title manager and read back as the engine's callers read them.
 */
final class StoredTitles {

    private StoredTitles() {
    }

    /** A package with one title asset whose /Fields/Title/Text is the name. */
    static Title stored(String name) throws Exception {
        Group pkg = new Group();
        pkg.setType(Group.GroupType.PACKAGE);
        Group titleAsset = new Group();
        titleAsset.setType(Group.GroupType.TITLE);
        pkg.addChild(titleAsset);
        titleAsset.updateFieldValue("/Fields/Title/Text", name);
        Title title = new Title();
        title.setName(name);
        title.setAsset(pkg);
        ITitleManager titles = Container.lookup("cms/TitleManagerProxy/local");
        titles.save(title, new TitleActionSource("tests", (Long) null, "tests"));
        return titles.get(title.getId());
    }
}
