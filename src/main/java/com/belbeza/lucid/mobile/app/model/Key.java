package com.belbeza.lucid.mobile.app.model;

/**
 * A key listed in assets/keys.xml. The name names its database and its asset folder, the version
 * is the version of its database.
 */
public class Key {

    private final Integer id;
    private final String name;
    private final int version;
    private final String title;

    public Key(Integer id, String name, int version, String title) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.title = title;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "Key[id=" + id + ",name=" + name + ",version=" + version + ",title=" + title + "]";
    }
}
