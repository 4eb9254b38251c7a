package com.belbeza.lucid.mobile.app.model;

import java.util.List;

/**
 * The keys listed in assets/keys.xml, in file order.
 */
public class Keys {

    private final List<Key> keys;

    public Keys(List<Key> keys) {
        this.keys = keys;
    }

    public List<Key> getKeys() {
        return keys;
    }

    public int getCount() {
        return keys.size();
    }

    /**
     * The key with the given Id, or null when there is none.
     */
    public Key getKey(int id) {
        for (Key key : keys) {
            if (key.getId() == id) {
                return key;
            }
        }
        return null;
    }
}
