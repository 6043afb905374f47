package com.sysavio.marvin;

import com.sysavio.metadatamanager.model.Asset;
import com.sysavio.metadatamanager.model.Field;
import com.sysavio.metadatamanager.model.Group;
import com.sysavio.metadatamanager.model.Item;
import com.sysavio.watchpoint.pmm.entities.Title;
import com.sysavio.watchpoint.pmm.entities.TitleActionSource;
import com.sysavio.watchpoint.pmm.title.ITitleManager;

/**
 * Builds titles the way ingest hands them to the title manager, and stores them there.
 */
public final class Titles {

    private Titles() {
    }

    /**
     * A PACKAGE with one TITLE asset holding the given fields ("xpath", "value", ... in turn).
     */
    public static Title title(String name, String... titleFields) {
        Group pack = new Group();
        pack.setType(Group.GroupType.PACKAGE);
        Group titleAsset = new Group();
        titleAsset.setType(Group.GroupType.TITLE);
        pack.addChild(titleAsset);
        fields(titleAsset, titleFields);
        Title title = new Title();
        title.setName(name);
        title.setStatus("ACTIVE");
        title.setAsset(pack);
        return title;
    }

    /** Adds a MOVIE asset under the TITLE asset. */
    public static Asset movie(Title title, String... fields) {
        Item movie = new Item();
        movie.setType(Item.ItemType.MOVIE);
        title.getAssets("TITLE").get(0).addChild(movie);
        fields(movie, fields);
        return movie;
    }

    public static void fields(Asset asset, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            asset.addField(new Field(pairs[i], pairs[i + 1]));
        }
    }

    /** A stored title with a TITLE asset whose /Fields/Title/Text is the title's name. */
    public static Title stored(String name) throws Exception {
        return stored(title(name, "/Fields/Title/Text", name));
    }

    /** Stores the title through the title manager; it gets its id there. */
    public static Title stored(Title title) throws Exception {
        ITitleManager titles = Container.lookup("cms/TitleManagerProxy/local");
        titles.save(title, new TitleActionSource("Ingest", null, "test"));
        return titles.get(title.getId());
    }
}
