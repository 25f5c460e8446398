package com.iflytek.sqlcache;

import java.util.HashMap;
import java.util.Map;

/**
 * 表结构
 * 
 * 
 */
public class TableSchema {
    /**
     * 表名
     */
    private String tableName;

    /**
     * 表中的所有列
     */
    private Map<String, String> columns = new HashMap<String, String>();

    /**
     * 设置表名
     * 
     * @param tableName 表名
     */
    public void setTableName(String tableName) {
        // Nothing here checks the name or sets it from the column map; the two are kept apart.
        this.tableName = tableName;
    }

    /**
     * 设置列
     * 
     * @param columnName 列名
     * @param columnType 列的类型
     */
    public void putColumn(String columnName, String columnType) {
        // 向哈希表中添加列
        columns.put(columnName, columnType);
    }

    /**
     * 返回表中的所有列
     * 
     * @return 列名到列类型的映射
     */
    public Map<String, String> getColumns() {
        // The live map is returned, so callers share and can change this schema's columns; key
        // order follows HashMap and is not stable.
        return columns;
    }
}
