/*
 * Base class for entity, feature and state rows, holding the columns that each of those tables
 * has. There are no setters, so ORMLite fills the annotated fields directly. Subclasses add their
 * own columns and extend toString with them.
 */
package com.belbeza.lucid.mobile.core.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * Columns shared by the items of a key: entities, features and states.
 */
public abstract class Item {

    /**
     * id = true makes _id the primary key, which is what ORMLite's lookups by Id go through.
     */
    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "has_images")
    private boolean hasImages;

    @DatabaseField(columnName = "has_fact_sheet")
    private boolean hasFactSheet;

    // file name under the key's text folder
    @DatabaseField(columnName = "fact_sheet_path")
    private String factSheetPath;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean getHasImages() {
        return hasImages;
    }

    public boolean getHasFactSheet() {
        return hasFactSheet;
    }

    public String getFactSheetPath() {
        return factSheetPath;
    }

    @Override
    public String toString() {
        return "id=" + id + ",name=" + name + ",hasImages=" + hasImages + ",hasFactSheet=" + hasFactSheet
                + ",factSheetPath=" + factSheetPath;
    }
}
