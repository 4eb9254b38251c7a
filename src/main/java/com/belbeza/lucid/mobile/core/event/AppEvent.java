package com.belbeza.lucid.mobile.core.event;

import java.io.Serializable;

/**
 * Application specific event with a key and an optional value
 */
public class AppEvent implements Serializable
{
    /**
     * ---------------------------
     * Fields
     * ---------------------------
     */
    private static final long serialVersionUID = -7184443395819623277L;

    // The state selected event
    public static final String STATE_SELECTED = "state_selected";

    // The feature selected event
    public static final String FEATURE_SELECTED = "feature_selected";

    // The entities discard event
    public static final String ENTITIES_DISCARDED = "entities_discarded";

    // The entities restore event
    public static final String ENTITIES_RESTORED = "entities_restored";

    // The features discard event
    public static final String FEATURES_DISCARDED = "features_discarded";

    // The features restore event
    public static final String FEATURES_RESTORED = "features_restored";

    public static final String FEATURES_UNSCOPED = "features_unscoped";

    // The player has been restarted
    public static final String RESTART = "restart";

    /**
     * Fixed at construction. Only the value can change later, through setValue.
     */
    private final String key;
    /**
     * Null when built with the key-only constructor. Serializing the event writes this value too,
     * so a non-Serializable value makes writing fail with NotSerializableException.
     */
    private Object value;

    /**
     * ---------------------------
     * Constructor Methods
     * ---------------------------
     */
    public AppEvent(String key)
    {
        this.key = key;
    }

    public AppEvent(String key, Object value)
    {
        // Delegates so the key is assigned in one place.
        this(key);

        this.value = value;
    }

    /**
     * ---------------------------
     * Setter/Getter Methods
     * ---------------------------
     */

    public String getKey()
    {
        return key;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        // A missing value prints as null, e.g. AppEvent[key=restart,value=null].
        return "AppEvent[key=" + key + ",value=" + value + "]";
    }
}
