/*
 * Creates and migrates SQLite tables so they match the entity definitions in a CacheConfig.
 * createTables runs on a fresh database and upgradeTables on a version change, both through
 * DbHelper. Each entity table gets an autoincrement integer id followed by its non-id columns. On
 * upgrade, a table whose columns were only added gets ALTER TABLE ADD COLUMN statements. A table
 * with removed or retyped columns is rebuilt by renaming it to a temp table, creating it anew,
 * copying the unchanged columns and dropping the temp table. Tables that no supported entity
 * claims are dropped.
 */
package com.iflytek.sqlcache;

import android.database.sqlite.SQLiteDatabase;

import com.iflytek.cache.CacheConfig;
import com.iflytek.cache.EntityInfo;
import com.iflytek.exception.QueryException;
import com.iflytek.database.util.CollectionUtils;
import com.iflytek.database.util.SqlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据表迁移管理类
 * 
 */
public final class TableMigrator {
    /**
     * 在给定的SQLite数据库中创建表
     * 
     * @param db 操作的SQLite数据库
     * @param config 缓存配置信息接口对象
     * @return 创建表成功则返回true,否则返回false
     */
    public static boolean createTables(SQLiteDatabase db, CacheConfig config) {
        // Stops at the first table that fails to create and returns false. Tables created before
        // it stay in place.
        for (EntityInfo info : config.getEntityInfos()) {
            if (info.isDatabaseSupported()
                    && !SqlUtils.execSql(createTableSql(info, true), db)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 更新数据表
     * 
     * @param db 要更新表的SQLite数据库
     * @param config 缓存配置的相关信息
     * @return 更新数据表成功则返回true,否则返回false
     */
    public static boolean upgradeTables(SQLiteDatabase db, CacheConfig config) {
        // The list from getTableNames serves as the set of tables not yet matched. Each matched
        // table is removed from it, so whatever remains at the end is dropped.
        List<String> tables;
        try {
            tables = SqlUtils.getTableNames(db);
        } catch (QueryException e) {
            return false;
        }

        for (EntityInfo info : config.getEntityInfos()) {
            if (info.isDatabaseSupported()) {
                String tableName = info.getTableName();
                if (tables.contains(tableName)) {
                    TableSchema schema;
                    try {
                        schema = SqlUtils.getTableInfo(tableName, db);
                    } catch (QueryException e) {
                        return false;
                    }
                    if (!migrateColumns(db, schema, info)) {
                        return false;
                    }
                    tables.remove(tableName);
                } else if (!SqlUtils.execSql(createTableSql(info, true), db)) {
                    return false;
                }
            }
        }
        // Drop failures are ignored and do not change the true result.
        for (String table : tables) {
            SqlUtils.execSql(dropTableSql(table), db);
        }
        return true;
    }

    /**
     * 将数据表中的所有列进行迁移
     * 
     * @param db 数据库操作句柄
     * @param schema 数据表的schema
     * @param info 缓存数据实例的构造信息
     * @return 转移成功返回true，否则返回false
     */
    private static boolean migrateColumns(SQLiteDatabase db,
            TableSchema schema, EntityInfo info) {
        // Sorts the existing columns into three groups, compared with the entity's columns without
        // regard to case. Retained columns exist with the same type. Added columns exist with a
        // changed type. Removed columns are ones the entity lacks. Entity columns left in
        // remainingColumns are new. For example, with table columns id, name text, age text and
        // entity columns name text, age integer, city text: id and name are retained, age counts
        // as added, and city remains, so the table is rebuilt.
        Map<String, String> columns = schema.getColumns();
        Set<String> columnNames = columns.keySet();
        List<String> addedColumns = new ArrayList<String>();
        List<String> removedColumns = new ArrayList<String>();
        List<String> retainedColumns = new ArrayList<String>();
        List<String> remainingColumns = new ArrayList<String>(Arrays.asList(info
                .getDatabaseColumns()));
        for (String column : columnNames) {
            if (CollectionUtils.containsIgnoreCase(remainingColumns,column)) {
                remainingColumns.remove(column);
                String columnType = columns.get(column);
                // The id column is always created as integer, so its type is not compared.
                if (!isIdColumn(column) && !columnType.equalsIgnoreCase(info.getColumn(column)
                        .getSqlType())) {
                    addedColumns.add(column);
                } else {
                    retainedColumns.add(column);
                }
            } else {
                // The id column is never treated as removed, so an entity that does not list it
                // does not force a rebuild.
                if (!isIdColumn(column)) {
                    removedColumns.add(column);
                }
            }
        }

        if (removedColumns.isEmpty() && addedColumns.isEmpty()
                && remainingColumns.isEmpty()) {
            return true;
        }
        String[] ops;
        // With only new columns, the existing data is kept and each column is appended in place.
        if (removedColumns.isEmpty() && addedColumns.isEmpty()) {
            ops = addColumnsSql(remainingColumns, info);
            for (String sql : ops) {
                if (!SqlUtils.execSql(sql, db)) {
                    return false;
                }
            }
        } else {
            // A rebuild copies only the retained columns, so a retyped column comes back empty.
            // New columns are created by createTableSql and also start empty.
            ops = rebuildTableSql(retainedColumns, info);
            for (String sql : ops) {
                if (!SqlUtils.execSql(sql, db)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 生成向表中添加列的SQL语句
     * 
     * @param newColumns 要添加的列名
     * @param info 缓存数据实例的构造信息
     * @return 添加列的SQL语句
     */
    private static String[] addColumnsSql(Collection<String> newColumns,
            EntityInfo info) {
        List<String> result = new ArrayList<String>();
        String tableName = info.getTableName();
        for (String column : newColumns) {
            result.add(addColumnSql(tableName, column, info.getColumn(column)
                    .getSqlType()));
        }
        return result.toArray(new String[] {});
    }

    /**
     * 生成重建表的SQL语句
     * 
     * @param cols 需要保留数据的列
     * @param info 缓存数据实例的构造信息
     * @return 重建表的SQL语句
     */
    private static String[] rebuildTableSql(Collection<String> cols,
            EntityInfo info) {
        // The order matters. Renaming first frees the table name for the new definition, and the
        // copy must run before the temp table is dropped.
        String table = info.getTableName();
        String[] sqls = new String[4];
        sqls[0] = renameToTempSql(table);
        // 创建新版本的表
        sqls[1] = createTableSql(info);
        sqls[2] = insertCopySql(cols, table);
        sqls[3] = dropTempSql(table);
        return sqls;
    }

    /**
     * 生成将表名修改成临时表名的SQL语句
     * 
     * @param table 需要修改表名的表
     * @return 修改表名的SQL语句
     */
    private static String renameToTempSql(String table) {
        StringBuilder sb = new StringBuilder();
        sb.append("alter table ").append(table).append(" rename to ")
                .append(tempTableName(table));
        return sb.toString();
    }

    /**
     * 将表名修改成新表临时名
     * 
     * @param table 需要修改临时名字的表
     * @return 修改之后的表名
     */
    private static String tempTableName(String table) {
        // For example, "user" becomes "user_temp".
        return table + "_temp";
    }

    /**
     * 生成创建数据表的SQL语句
     * 
     * @param info 缓存数据实例的构造信息
     * @return 创建数据表的SQL语句
     */
    private static String createTableSql(EntityInfo info) {
        return createTableSql(info, true);
    }

    /**
     * 生成将临时表中的数据复制到目标表的SQL语句
     * 
     * @param cols 要复制的列
     * @param table 目标表
     * @return 复制数据的SQL语句，没有列时返回null
     */
    private static String insertCopySql(Collection<String> cols, String table) {
        // The same column list is used for the target and the select, so each value goes to the
        // column of the same name. For example, cols id and name for table user give "insert into
        // user(id, name) select id, name from user_temp".
        if (!cols.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append(table).append("(");
            // Despite its name, first becomes true after the first column is written, so a comma
            // goes before every column except the first.
            boolean first = false;
            for (String column : cols) {
                if (first) {
                    sb.append(", ");
                }
                sb.append(column);
                first = true;
            }
            sb.append(") ");

            sb.append("select ");
            first = false;
            for (String column : cols) {
                if (first) {
                    sb.append(", ");
                }
                sb.append(column);
                first = true;
            }
            sb.append(" from ").append(tempTableName(table));
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * 生成删除临时表的SQL语句
     * 
     * @param table 原表名
     * @return 删除临时表的SQL语句
     */
    private static String dropTempSql(String table) {
        return dropTableSql(tempTableName(table));
    }

    /**
     * 生成新建表的SQL语句
     * 
     * @param info 缓存数据实例的构造信息
     * @param auto 是否添加自增的id主键列
     * @return 新建表的SQL语句
     */
    private static String createTableSql(EntityInfo info, boolean auto) {
        String table = info.getTableName();
        String[] columns = info.getDatabaseColumns();

        // For example, an entity table user with a non-id column name of type text gives "create
        // table user (id integer primary key autoincrement, name text)". Id-like entity columns
        // are skipped because the id column is always generated.
        StringBuilder sb = new StringBuilder("create table ");
        sb.append(table).append(" (");
        if (auto) {
            sb.append("id integer primary key autoincrement");
        }
        for (String column : columns) {
            if (!isIdColumn(column)) {
                sb.append(", ");
                sb.append(column).append(" ").append(
                        info.getColumn(column).getSqlType());
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * 判断是否是ID列
     * 
     * @param name 列名
     * @return 是ID列返回true，否则返回false
     */
    public static boolean isIdColumn(String name) {
        // Both "id" and "_id", in any case, count as the key column. Writes skip them, and
        // migration does not compare their type.
        return "_id".equalsIgnoreCase(name) || "id".equalsIgnoreCase(name);
    }

    /**
     * 删除表
     * 
     * @param table 删除表的表名
     */
    private static String dropTableSql(String table) {
        // "if exists" keeps dropping a missing table from failing.
        return "drop table if exists " + table;
    }

    /**
     * 添加列
     * 
     * @param tableName 列所在表的表名
     * @param columnName 列名
     * @param columnType 列的类型
     */
    private static String addColumnSql(String tableName, String columnName,
            String columnType) {
        // For example, table user, column city and type text give "alter table user add column
        // city text".
        StringBuilder sb = new StringBuilder();
        sb.append("alter table ").append(tableName).append(" add column ")
                .append(columnName).append(" ").append(columnType);
        return sb.toString();
    }
}
