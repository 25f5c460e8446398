/*
 * Keeps entities in memory under keys from KeyBuilder: capacity 1 types map one key to one entity,
 * capacity 2 types map one key to a list. Every change reports an entity-count delta to trackKey,
 * which moves the key to the end of its priority group, adjusts size and calls evict once size
 * passes the configured cache size. The public methods are synchronized on the instance, so the
 * maps, groups and size change together. Misses return null or false instead of throwing.
 */
package com.iflytek.store;

import android.content.ContentValues;
import android.util.SparseArray;

import com.iflytek.cache.BaseEntity;
import com.iflytek.cache.CacheConfig;
import com.iflytek.cache.CacheSpec;
import com.iflytek.cache.ColumnInfo;
import com.iflytek.cache.EntityInfo;
import com.iflytek.database.util.CollectionUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class RecordCache implements RecordStore {
    /**
     * Number of cached entities, counted per entity, so a list of three under one key adds three;
     * priority -2 entries are left out.
     */
    private int size;
    private KeyBuilder keyBuilder;
    private CacheConfig config;
    /**
     * Priority to keys in order of last touch, most recent at the end.
     */
    private SparseArray<List<String>> groupKeys;
    /**
     * Storage for capacity 1 types.
     */
    private HashMap<String, BaseEntity> entityMap;
    /**
     * Storage for capacity 2 types.
     */
    private HashMap<String, List<BaseEntity>> entityListMap;

    /**
     * config supplies entity info by class name and the size limit checked after each change.
     */
    public RecordCache(CacheConfig config) {
        this.config = config;
        keyBuilder = new KeyBuilder();
        entityMap = new HashMap<>();
        entityListMap = new HashMap<>();
        groupKeys = new SparseArray<>();
    }

    @Override
    public synchronized <T extends BaseEntity> boolean save(T entity) {
        // Info is looked up by the entity's runtime class name.
        EntityInfo info = config.getEntityInfo(entity.getClass().getName());
        String key = keyBuilder.buildKey(info, entity);
        return key == null ? false : putEntity(entity, info, key);
    }

    @Override
    public synchronized <T extends BaseEntity> boolean update(Class<T> clazz, ContentValues contentValues, String... where) {
        EntityInfo info = config.getEntityInfo(clazz.getName());
        String key = keyBuilder.buildKey(info, where);
        if (key == null) return false;

        // capacity 1 keeps one entity per key, capacity 2 keeps a list per key
        switch (info.getCapacity()) {
            case 1: {
                BaseEntity old = entityMap.get(key);
                // An update never inserts; a key with nothing cached gives false.
                if (old == null) return false;
                boolean applied = applyValues(old, contentValues, info);
                trackKey(info.getPriority(), key, TRACK_DO_NOTHING);
                return applied;
            }
            case 2: {
                List<BaseEntity> oldArr = entityListMap.get(key);
                if (oldArr == null) return false;
                boolean applied = true;
                for (BaseEntity entity : oldArr) {
                    // &= does not skip calls, so every entity is still updated after one fails,
                    // but the result becomes false.
                    applied &= applyValues(entity, contentValues, info);
                }
                trackKey(info.getPriority(), key, TRACK_DO_NOTHING);
                return applied;
            }
        }
        // Other capacities are not cached.
        return false;
    }

    /**
     * Columns without a matching field are skipped; false if a value cannot be set.
     */
    private boolean applyValues(BaseEntity old, ContentValues contentValues, EntityInfo info) {
        boolean applied = true;
        Object value;
        ColumnInfo column;
        for (Map.Entry<String, Object> entry : contentValues.valueSet()) {
            column = info.getColumn(entry.getKey());
            if (column != null) {
                Field field = CollectionUtils.findField((Class) old.getClass(), column.getFieldName());
                if (field != null) {
                    value = entry.getValue();
                    field.setAccessible(true);
                    try {
                        field.set(old, value);
                    } catch (IllegalAccessException | IllegalArgumentException ex) {
                        applied = false;
                    }
                }
            }
        }
        return applied;
    }

    private <T extends BaseEntity> boolean putEntity(T entity, EntityInfo info, String key) {
        // Capacity 1 replaces any entity under the key and counts one more only when the key was
        // new. Capacity 2 removes an equal entity first, using equals, so a resave moves it to the
        // end of the list without changing the count. Any other capacity stores nothing and
        // returns false.
        switch (info.getCapacity()) {
            case 1:
                if (entityMap.put(key, entity) != null) {
                    trackKey(info.getPriority(), key, TRACK_DO_NOTHING);
                } else {
                    trackKey(info.getPriority(), key, TRACK_PLUS_ONE);
                }
                return true;
            case 2:
                List<BaseEntity> arr = entityListMap.get(key);
                if (arr == null) {
                    arr = new ArrayList<>();
                    entityListMap.put(key, arr);
                }
                boolean removed = arr.remove(entity);
                arr.add(entity);
                if (removed) {
                    trackKey(info.getPriority(), key, TRACK_DO_NOTHING);
                } else {
                    trackKey(info.getPriority(), key, TRACK_PLUS_ONE);
                }
                return true;
        }
        return false;
    }

    /**
     * Entity-count deltas passed to trackKey.
     */
    private static final int TRACK_PLUS_ONE = +1;
    private static final int TRACK_MINUS_ONE = -1;
    private static final int TRACK_DO_NOTHING = 0;

    /**
     * Remove-then-add keeps each key once per group and marks it most recent. evict reads only
     * groups 1, 0 and -1, so keys in other groups are counted but never evicted.
     */
    private void trackKey(int group, String key, int count) {
        // priority -2 entries are neither counted nor evicted
        if (group == -2) return;

        List<String> arr = groupKeys.get(group);
        if (arr == null) {
            arr = new ArrayList<>();
            groupKeys.put(group, arr);
        }
        arr.remove(key);
        arr.add(key);
        size += count;
        // Checked after every change, so the save that first pushes size past the limit triggers
        // eviction at once.
        if (size > config.getCacheSize()) {
            evict();
        }
    }

    // drops all priority 1 keys, then priority 0 keys until the size fits, then all priority -1 keys
    private void evict() {
        // Removal touches only the two maps; the key lists in groupKeys are left as they are.
        // Example: limit 10, size 12, group 1 holds one list of 3, which brings size to 9 and ends
        // the pass.
        int count = 0;
        List<String> arr = groupKeys.get(1);
        if (arr != null) {
            BaseEntity oldEntity;
            List<BaseEntity> oldArr;
            String key;
            for (Iterator<String> it = arr.iterator(); it.hasNext(); ) {
                key = it.next();
                oldEntity = entityMap.remove(key);
                if (oldEntity != null) {
                    count++;
                    // A hit in the single-entity map counts once and skips the list map.
                    continue;
                }

                oldArr = entityListMap.remove(key);
                if (oldArr != null) {
                    count += oldArr.size();
                }
            }
        }
        size -= count;

        // Reached only when dropping all of priority 1 was not enough.
        if (size > config.getCacheSize()) {
            arr = groupKeys.get(0);
            if (arr != null) {
                BaseEntity oldEntity;
                List<BaseEntity> oldArr;
                String key;
                for (Iterator<String> it = arr.iterator(); it.hasNext(); ) {
                    key = it.next();
                    oldEntity = entityMap.remove(key);
                    if (oldEntity != null) {
                        size--;
                        if (size <= config.getCacheSize()) {
                            // Returning here keeps the remaining priority 0 keys and all priority
                            // -1 keys.
                            return;
                        } else {
                            continue;
                        }
                    }

                    oldArr = entityListMap.remove(key);
                    if (oldArr != null) {
                        size -= oldArr.size();
                        if (size <= config.getCacheSize()) {
                            return;
                        }
                    }
                }
            }

            // Reached only when priority 0 ran out with size still over the limit; count restarts
            // because the priority 1 total was already subtracted.
            count = 0;
            arr = groupKeys.get(-1);
            if (arr != null) {
                BaseEntity oldEntity;
                List<BaseEntity> oldArr;
                String key;
                for (Iterator<String> it = arr.iterator(); it.hasNext(); ) {
                    key = it.next();
                    oldEntity = entityMap.remove(key);
                    if (oldEntity != null) {
                        count++;
                        continue;
                    }

                    oldArr = entityListMap.remove(key);
                    if (oldArr != null) {
                        count += oldArr.size();
                    }
                }
            }
            size -= count;
        }

    }

    @Override
    public synchronized <T extends BaseEntity> boolean saveAll(Collection<T> collection) {
        if (CollectionUtils.isCollectionEmpty(collection)) {
            return false;
        }

        String key = null;
        EntityInfo info = null;
        boolean flag = false;

        for (T entity : collection) {
            // The info comes from the first element only.
            if (key == null) {
                info = config.getEntityInfo(entity.getClass().getName());
                key = keyBuilder.buildKey(info, entity);
                // If the first element yields no key, nothing is saved, even if later elements
                // could be.
                if (key == null) return false;
                if (info.getCapacity() == 2) {
                    // Copying into a new ArrayList keeps later changes to the caller's collection
                    // out of the cache.
                    List<BaseEntity> oldArr = entityListMap.put(key, new ArrayList(collection));
                    if (oldArr != null) {
                        trackKey(info.getPriority(), key, collection.size() - oldArr.size());
                    } else {
                        trackKey(info.getPriority(), key, collection.size());
                    }
                    return true;
                }
            }
            // For capacity 1 every element is put under its own key.
            String entityKey = keyBuilder.buildKey(info, entity);
            // |= stays true once any put succeeds; && skips putEntity when an element has no key.
            flag |= entityKey != null && putEntity(entity, info, entityKey);
        }

        return flag;
    }

    @Override
    public synchronized <T extends BaseEntity> void delete(Class<T> clazz, String... where) {
        EntityInfo info = config.getEntityInfo(clazz.getName());
        String key = keyBuilder.buildKey(info, where);
        if (key == null) return;

        BaseEntity old;
        List<BaseEntity> oldArr;
        switch (info.getCapacity()) {
            case 1:
                old = entityMap.remove(key);
                if (old != null) {
                    trackKey(info.getPriority(), key, TRACK_MINUS_ONE);
                }
                break;
            case 2:
                oldArr = entityListMap.remove(key);
                if (oldArr != null) {
                    trackKey(info.getPriority(), key, -oldArr.size());
                }
                break;
        }
    }

    @Override
    public synchronized <T extends BaseEntity> List<T> query(Class<T> clazz, CacheSpec spec) {
        EntityInfo info = config.getEntityInfo(clazz.getName());
        String key = keyBuilder.buildKey(info, spec);
        if (key == null) return null;

        switch (info.getCapacity()) {
            case 1:
                BaseEntity target = entityMap.get(key);
                if (target != null) {
                    List<T> list = new ArrayList<>(1);
                    list.add((T) target);
                    return list;
                }
                break;
            case 2:
                List<BaseEntity> arr = entityListMap.get(key);
                if (CollectionUtils.isCollectionEmpty(arr)) {
                    return null;
                }

                List<T> list = new ArrayList<>();
                for (BaseEntity entity : arr) {
                    list.add((T) entity);
                }
                return list;
        }

        return null;
    }

}
