/*
 * Room entity for one row of bqItem: an auto-assigned id, a mode type, whether the profile is
 * applied, the step table as hex text, and a display name. Room fills and reads it through the
 * setters and getters.
 */
package com.brarovex.speaker.trevolo.dao;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * One saved personal hearing mode. The field order is the column order of BQItemDao_Impl.
 */
@Entity(tableName = "bqItem")
public class BQItem implements Serializable {
    /**
     * 0 on a new item: the insert then assigns the next id.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    /**
     * 0 music, 1 voice.
     */
    private int type;
    /**
     * Stored under the column name isApply as INTEGER NOT NULL, holding 0 or 1.
     */
    @ColumnInfo(name = "isApply")
    private boolean apply;
    /**
     * 12 hex characters, one signed byte (-3..3) per test step, e.g. "000203fdfd03".
     */
    private String table;
    /**
     * Display name shown in the profile list; may be null, since its column has no NOT NULL.
     */
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isApply() {
        return apply;
    }

    public void setApply(boolean apply) {
        this.apply = apply;
    }

    /**
     * Each pair of characters reads as one signed byte: "000203fdfd03" gives 0, 2, 3, -3, -3, 3.
     */
    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
