/*
 * Describes one annotated entity field: its column name, its memory-only and memory-key flags, and
 * the SQL type chosen from the field's Java type. EntityInfo builds one for each field carrying
 * Column and indexes it by column name. A field of a type outside the supported set makes
 * construction throw, which stops the whole entity from being registered.
 */
package com.iflytek.cache;

import com.iflytek.annotation.Column;
import com.iflytek.exception.StorageException;

import java.util.Locale;

/**
 * 列信息
 */
public class ColumnInfo {
    private boolean memoryOnly;
    private String fieldName;
    private String columnName;
    private String sqlType;
    private boolean memoryKey;

    /**
     * Both primitive and boxed forms of a type map alike, for example int and java.lang.Integer
     * both give INTEGER.
     */
    public ColumnInfo(Column col, String fieldName, Class<?> fieldType) {
        this.columnName = col.name();
        this.memoryOnly = col.isMemoryOnly();
        this.memoryKey = col.isMemoryKey();
        this.fieldName = fieldName;

        String type = fieldType.getName();
        if ("int".equals(type)
                || "java.lang.Integer".equals(type)) {
            this.sqlType = "INTEGER";
        } else if ("long".equals(type)
                || "java.lang.Long".equals(type)) {
            // long and Long map to LONG, unlike int, short and boolean, which use INTEGER.
            this.sqlType = "LONG";
        } else if ("short".equals(type)
                || "java.lang.Short".equals(type)) {
            this.sqlType = "INTEGER";
        } else if ("java.util.Date".equals(type)) {
            // Date fields get INTEGER, so they are stored as a number, not text.
            this.sqlType = "INTEGER";
        } else if ("float".equals(type)
                || "java.lang.Float".equals(type)) {
            this.sqlType = "REAL";
        } else if ("double".equals(type)
                || "java.lang.Double".equals(type)) {
            this.sqlType = "REAL";
        } else if ("boolean".equals(type)
                || "java.lang.Boolean".equals(type)) {
            // Booleans also take INTEGER.
            this.sqlType = "INTEGER";
        } else if ("char".equals(type)
                || "java.lang.Character".equals(type)) {
            this.sqlType = "TEXT";
        } else if ("java.lang.String".equals(type)) {
            this.sqlType = "TEXT";
        } else if ("[B".equals(type)) {
            this.sqlType = "BOLB";
        } else {
            // Any other type, such as a List or a custom class field, throws a StorageException
            // naming the type.
            throw new StorageException(String.format(Locale.CHINA, "not support cache data field tyep : %s", type));
        }
    }

    /**
     * 为 true 时不作为数据库表的列
     */
    public boolean isMemoryOnly() {
        return memoryOnly;
    }

    /**
     * 为 true 时作为内存键
     */
    public boolean isMemoryKey() {
        return memoryKey;
    }

    /**
     * DB表中字段名
     */
    public String getColumnName() {
        return columnName;
    }

    /**
     * 成员变量字段名
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * SQL类型
     * TEXT LONG INTEGER REAL BOLB
     *
     */
    public String getSqlType() {
        return sqlType;
    }
}
