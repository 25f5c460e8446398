/*
 * Contract for a store that saves, updates, deletes and queries BaseEntity objects; update and
 * delete select records by a where clause followed by its arguments, and query by a CacheSpec.
 */
package com.iflytek.store;

import android.content.ContentValues;

import com.iflytek.cache.BaseEntity;
import com.iflytek.cache.CacheSpec;

import java.util.Collection;
import java.util.List;

public interface RecordStore {
    <T extends BaseEntity> boolean save(T entity);

    <T extends BaseEntity> boolean update(Class<T> clazz, ContentValues contentValues, String... where);

    <T extends BaseEntity> boolean saveAll(Collection<T> collection);

    <T extends BaseEntity> void delete(Class<T> clazz, String... where);

    <T extends BaseEntity> List<T> query(Class<T> clazz, CacheSpec spec);

}
