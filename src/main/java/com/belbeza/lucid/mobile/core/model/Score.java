/*
 * Base for NormalScore and NumericScore. It holds the row Id, the entity and feature the score
 * links, and the value byte, whose codes each subclass lists in its own Javadoc.
 */
package com.belbeza.lucid.mobile.core.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * Columns shared by the scores of an entity for a feature.
 */
public abstract class Score {

    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField(columnName = "entity_id")
    private int entityId;

    @DatabaseField(columnName = "feature_id")
    private int featureId;

    @DatabaseField(columnName = "value")
    private byte value;

    public int getEntityId() {
        return entityId;
    }

    public int getFeatureId() {
        return featureId;
    }

    public byte getValue() {
        return value;
    }
}
