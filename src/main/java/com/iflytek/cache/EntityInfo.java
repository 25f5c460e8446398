/*
 * Describes one entity class for the cache: its table name and cache sizes from Table, its columns
 * from Column fields, and whether it can be kept in memory, in the database, or both.
 * Builder.build clamps priority and capacity, reads the annotations and then parseColumns walks
 * every field. Database support needs a table name plus at least one column not flagged
 * memory-only; memory support needs capacity 2 or at least one memory-key column. An entity with
 * neither is refused with a StorageException, which CacheConfig.addDao lets propagate.
 */
package com.iflytek.cache;

import android.text.TextUtils;

import com.iflytek.annotation.Column;
import com.iflytek.annotation.Table;
import com.iflytek.exception.StorageException;
import com.iflytek.database.util.CollectionUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

/**
 * entity
 */
public final class EntityInfo {
    private String className;
    private String tableName;
    private int memorySize;
    private int dbSize;
    /**
     * Null, not empty, when the class has no Table or every column is memory-only.
     */
    private String[] databaseColumns;
    private String[] memoryKeys;
    /**
     * These two flags are fixed at build and not recomputed.
     */
    private boolean memorySupported;
    private boolean databaseSupported;
    /**
     * Null when the class has no fields at all, which getColumn handles by returning null.
     */
    private HashMap<String, ColumnInfo> columnsByName;
    private int priority;
    private int capacity;
    /**
     * Name of the dao class given to setKey.
     */
    private String key;

    private EntityInfo() {
    }

    /**
     * 是否支持缓存查询
     */
    public boolean isMemorySupported() {
        return memorySupported;
    }

    /**
     * 是否支持持久化查询
     */
    public boolean isDatabaseSupported() {
        return databaseSupported;
    }

    /**
     * 获取实体类名
     */
    public String getClassName() {
        return className;
    }

    /**
     * 获取表名
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * 获取表格内存容量
     */
    public int getMemorySize() {
        return memorySize;
    }

    /**
     * 获取数据库容量
     */
    public int getDbSize() {
        return dbSize;
    }

    /**
     * 获取表格字段
     */
    public String[] getDatabaseColumns() {
        return databaseColumns;
    }

    public String[] getMemoryKeys() {
        return memoryKeys;
    }

    /**
     * 获取字段
     */
    public ColumnInfo getColumn(String columnName) {
        // Looks up by column name from Column, not by Java field name.
        return columnsByName == null ? null : columnsByName.get(columnName);
    }

    public int getPriority() {
        return priority;
    }

    public int getCapacity() {
        return capacity;
    }

    /**
     * 表格构造器
     */
    static class Builder {
        private Class<?> entityClass;
        private int priority;
        private int capacity;
        private String key;

        /**
         * 构造表格
         */
        public Builder(Class<?> c) {
            entityClass = c;
        }

        /**
         * 设置表格优先级
         */
        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        /**
         * 设置表格容量
         */
        public Builder setCapacity(int capacity) {
            this.capacity = capacity;
            return this;
        }

        /**
         * 设置表格对应Dao
         */
        public Builder setKey(Class<?> key) {
            this.key = key.getName();
            return this;
        }

        /**
         * 构建表格，若参数不合法，抛出异常
         */
        public EntityInfo build() {
            EntityInfo ti = new EntityInfo();
            // 优先级取值 -2 到 1，超出范围时取 0
            if (priority < -2 || priority > 1) {
                // For example priority 3 or -5 becomes 0, while -2 through 1 stays as given.
                priority = 0;
            }
            ti.priority = priority;

            // A negative capacity becomes 0, which by itself gives no memory support.
            if (capacity < 0) {
                capacity = 0;
            }
            ti.capacity = capacity;

            ti.className = entityClass.getName();
            Table table = entityClass.getAnnotation(Table.class);

            // Without Table, tableName stays null and memorySize and dbSize stay 0, so database
            // support is impossible.
            if (table != null) {
                ti.tableName = table.name();
                ti.memorySize = table.memorySize();
                ti.dbSize = table.dbSize();
            }

            // Must run after tableName is set, because parseColumns only fills databaseColumns
            // when a table name exists.
            parseColumns(ti, entityClass);
            ti.databaseSupported = ti.tableName != null && ti.databaseColumns != null;
            // Memory support comes from capacity 2 or from any column flagged isMemoryKey.
            ti.memorySupported = capacity == 2 || ti.memoryKeys != null;
            ti.key = key;

            // For example a class with Table whose columns are all memory-only, with no memory key
            // and capacity 1, throws here.
            if (!ti.databaseSupported && !ti.memorySupported) {
                throw new StorageException("neither support memery cache nor support database cache");
            }
            return ti;
        }

        private void parseColumns(EntityInfo ti, Class<?> clazz) {
            // Columns come from every field CollectionUtils returns, including inherited ones such
            // as the id in BaseEntity.
            List<Field> fileds = CollectionUtils.getAllFields(clazz);
            if (!CollectionUtils.isCollectionEmpty(fileds)) {
                ArrayList<String> dbColumns = new ArrayList<>();
                // Holds memory-key column names; a duplicate name would be added twice.
                PriorityQueue<String> memoryKeys = new PriorityQueue<>();
                ti.columnsByName = new HashMap<>();

                for (Field field : fileds) {
                    Column column = field.getAnnotation(Column.class);

                    if (column != null) {
                        ColumnInfo columnInfo = new ColumnInfo(column, field.getName(), field.getType());
                        String columnName = columnInfo.getColumnName();
                        // A column with an empty name is skipped entirely: it is in neither list
                        // and not in columnsByName.
                        if (!TextUtils.isEmpty(columnName)) {
                            // A later field with the same column name replaces the earlier
                            // ColumnInfo here, but both names stay in dbColumns.
                            ti.columnsByName.put(columnName, columnInfo);
                            // isMemoryOnly excludes a column from the table; isMemoryKey makes it
                            // a memory key.
                            if (!columnInfo.isMemoryOnly()) {
                                dbColumns.add(columnName);
                            }
                            if (columnInfo.isMemoryKey()) {
                                memoryKeys.add(columnName);
                            }
                        }
                    }
                }

                // Checks tableName again, so an entity without Table never gets database columns
                // even when fields are annotated.
                if (!dbColumns.isEmpty() && ti.tableName != null) {
                    ti.databaseColumns = dbColumns.toArray(new String[0]);
                }
                // memoryKeys stays null rather than empty when no column is a memory key.
                if (!memoryKeys.isEmpty()) {
                    ti.memoryKeys = memoryKeys.toArray(new String[0]);
                }
            }
        }
    }

}
