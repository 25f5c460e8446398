package com.iflytek.sqlcache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.iflytek.cache.CacheConfig;

/**
 * SQLite数据库操作的辅助类
 * 
 */
class DbHelper extends SQLiteOpenHelper {
    /**
     * SQLite数据库配置信息
     */
    private CacheConfig config;

    /**
     * 构造函数
     * 
     * @param context 传递进来的上下文
     * @param config SQLite数据库配置信息
     */
    DbHelper(Context context, CacheConfig config) {
        // The database version comes from config.getVersion(); a rise in it makes the framework
        // call onUpgrade.
        super(context, config.getDatabaseName(), null, config.getVersion());
        this.config = config;
    }
    
    /**
     * 创建新的数据表
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        TableMigrator.createTables(db, config);
    }

    /**
     * 数据库升级
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The old and new version numbers are ignored; the upgrade always diffs every table
        // against the current config.
        TableMigrator.upgradeTables(db, config);
    }
}
