/*
 * Builds the string key under which the memory cache files entities, either from an entity's own
 * field values or from a where clause and its arguments. Both forms start with a class name and
 * append '_' plus one value per memory key, in the order getMemoryKeys returns them, so a save and
 * a later lookup on the same key columns meet at the same entry. A null result means no usable
 * key: the type is not memory-supported, or the input does not pin down every memory key.
 */
package com.iflytek.store;

import com.iflytek.cache.BaseEntity;
import com.iflytek.cache.CacheSpec;
import com.iflytek.cache.EntityInfo;
import com.iflytek.database.util.CollectionUtils;

import java.lang.reflect.Field;
import java.util.HashMap;

public class KeyBuilder {

    /**
     * Reads each memory key's field from the entity by reflection; for example, keys {"id","type"}
     * with id 5 and type "a" give "<class name>_5_a". The entity must be non-null once keys exist,
     * since its class is read.
     */
    public <T extends BaseEntity> String buildKey(EntityInfo info, T entity) {
        if (info == null || !info.isMemorySupported()) {
            return null;
        }
        String[] keys = info.getMemoryKeys();
        if (keys == null || keys.length == 0) {
            // capacity 2 keeps a whole list under the class name
            return (info.getCapacity() == 2) ? info.getClassName() : null;
        }
        Class<? extends BaseEntity> clazz = entity.getClass();
        StringBuilder builder = new StringBuilder();
        builder.append(clazz.getName());
        try {
            for (String key : keys) {
                builder.append('_');
                // Memory keys are column names, mapped to a field name through the column info
                // before the field lookup.
                Field field = CollectionUtils.findField((Class) clazz, info.getColumn(key).getFieldName());
                if (field != null) {
                    // setAccessible lets private fields be read; a null field value is appended as
                    // the text "null".
                    field.setAccessible(true);
                    builder.append(field.get(entity));
                } else {
                    return null;
                }
            }
        } catch (IllegalAccessException | IllegalArgumentException ex) {
            return null;
        }
        return builder.toString();
    }

    /**
     * The spec's where is read as a where clause plus its arguments.
     */
    public String buildKey(EntityInfo info, CacheSpec spec) {
        // A null spec counts as no where clause, which yields a key only for capacity 2 types
        // without memory keys.
        return spec != null ? buildKey(info, spec.getWhere()) : buildKey(info, (String[]) null);
    }

    /**
     * where[0] is the clause and where[1..] are the values bound to each "?" in turn; for example
     * {"id = ?", "7"} with one memory key "id" gives "<class name>_7".
     */
    public String buildKey(EntityInfo info, String[] where) {
        if (info == null || !info.isMemorySupported()) {
            return null;
        }
        String[] keys = info.getMemoryKeys();
        boolean hasKeys = !CollectionUtils.isArrayEmpty(keys);
        boolean hasWhere = !CollectionUtils.isArrayEmpty(where);
        // With neither keys nor clause, a capacity 2 type is keyed by its class name alone, so one
        // list stands for the whole type.
        if (!hasKeys && !hasWhere) {
            return (info.getCapacity() == 2) ? info.getClassName() : null;
        } else if (!hasKeys || !hasWhere) {
            return null;
        }
        HashMap<String, String> kvs = parseKeyValues(where);
        // Equal sizes plus every key present mean the clause names exactly the memory keys; an
        // extra column, or a column repeated and so collapsed in the map, gives null.
        if (kvs != null && kvs.size() == keys.length) {
            StringBuilder builder = new StringBuilder();
            builder.append(info.getClassName());
            for (String key : keys) {
                if (kvs.containsKey(key)) {
                    builder.append('_');
                    builder.append(kvs.get(key));
                } else {
                    return null;
                }
            }
            return builder.toString();
        } else {
            return null;
        }
    }

    /**
     * Parses "col = value and col = value ..." into a map, with each value ending at its first
     * space. For example "id = ? and type = a" with argument "7" yields {id=7, type=a}. Null means
     * a value is missing, or text after a value is too short or does not start with "and"; a
     * clause with no '=' gives an empty map.
     */
    private HashMap<String, String> parseKeyValues(String[] where) {
        HashMap<String, String> map = new HashMap<>();
        String input = where[0].trim();
        int index, pos = 1, jMax, kMax;
        // index > 0 requires a non-empty column name before '='.
        while ((index = input.indexOf('=')) > 0) {
            // parse the key
            String key = input.substring(0, index).trim();

            // parse the value
            input = input.substring(index + 1).trim();
            if (input.length() == 0) {
                return null;
            }
            jMax = input.indexOf(' ');
            String value;
            if (jMax > 0) {
                value = input.substring(0, jMax).trim();

                // valid the relation ship between the other segment
                input = input.substring(jMax + 1).trim();
                kMax = "and".length();
                // Something must follow "and", so the remaining text has to be longer than its
                // three letters.
                if (input.length() <= kMax) {
                    return null;
                }
                if (!input.substring(0, kMax).equalsIgnoreCase("and")) {
                    return null;
                }
                // Skips "and" plus the separating character, turning "and type = a" into "type =
                // a".
                input = input.substring(kMax + 1).trim();
            } else {
                // With no space left, the value runs to the end of the input; the loop then stops
                // because no further '=' remains.
                value = input;
            }

            // format the value
            if (value.equals("?")) {
                value = where[pos];
                pos++;
            }

            map.put(key, value);
        }
        return map;
    }

}
