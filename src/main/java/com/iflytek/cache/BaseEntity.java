/*
 * Supplies every entity with a long id mapped to the "id" column.
 */
package com.iflytek.cache;

import com.iflytek.annotation.Column;

/**
 * entity base type
 */
public abstract class BaseEntity {

    @Column(name = "id")
    protected long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
