/*
 * Opens a per-user SQLite database through one shared static instance and connection, creates or
 * migrates its message, sync and group tables, and forwards data calls to that connection. init
 * must be called before getInstance, which otherwise returns null, and each init call replaces the
 * previous instance. The private constructor opens the database at once, so onCreate or onUpgrade
 * runs inside init. The static database field is what every delete, insert, query, rawQuery and
 * update call uses, and closeInstance closes it and clears the instance.
 */
package com.iflytek.cloud.im.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 创建和打开数据库
 */
public class ImDatabaseHelper extends SQLiteOpenHelper {
    
    // 该类为单例类
    static ImDatabaseHelper instance = null;
    
    /**
     * Kept from init. The same uid also forms the database file name, so each uid gets its own
     * file.
     */
    private String uid = null;
    
    /**
     * 得到一个实例 注意：init方法后使用
     * 
     * @return ImDatabaseHelper
     */
    public static ImDatabaseHelper getInstance() {
        return instance;
    }
    
    /**
     * 初始化一个实例，包括创建执行查询等方法的实例，并创建数据库
     * 
     * @param context
     */
    public static void init(Context context, String uid) {
        instance = new ImDatabaseHelper(context, uid);
        
        // The constructor has already assigned database, so it is non-null here and is reopened
        // only if it was closed.
        if (!database.isOpen())// 如果没打开数据库，
            database = instance.getReadableDatabase();// 则打开数据库
    }
    
    /**
     * 关闭数据库，设置instance为null
     */
    public static void closeInstance() {
        // A second call does nothing, because instance is already null.
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }
    
    // 创建并打开数据库
    private ImDatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory,
            int version, String uid) {
        // For uid "42" the file is IM_DB42.db. The version 9 passed down from the other
        // constructors decides whether onCreate or onUpgrade runs when getReadableDatabase is
        // called below.
        super(context, "IM_DB" + uid + ".db", factory, version);
        // This runs before uid is assigned, so onCreate and onUpgrade, which run during this call,
        // cannot rely on the uid field.
        database = this.getReadableDatabase();
        this.uid = uid;
    }
    
    private ImDatabaseHelper(Context context, String uid) {
        this(context, 9, uid);
    }
    
    private ImDatabaseHelper(Context context, int version, String uid) {
        this(context, null, version, uid);
    }
    
    // 执行数据操作时的实例
    static SQLiteDatabase database = null;
    
    /**
     * 建表
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the whole current schema for a new file, and onUpgrade's version 1 and 2 path
        // calls it as well.
        db.execSQL("CREATE TABLE IF NOT EXISTS 'local_msg_tb'('MSG_ID' TEXT PRIMARY KEY,'SEND_TIME'"
                + " INTEGER(10),'REC_TYPE' INTEGER NOT NULL,'CHAT_ID' TEXT NOT NULL,'CONTENT' TEXT "
                + "NOT NULL,'SENDER' TEXT NOT NULL,'STATUS' INTEGER,'STATE' INTEGER,'SEQ_ID' INTEGER"
                + ",'OTHER_SIDE_READED' INTEGER)");
        // Indexes CHAT_ID so queries filtering messages by conversation avoid a full table scan.
        db.execSQL("create index LOCAL_MASSAGE_INDEX on local_msg_tb(CHAT_ID)");
        
        db.execSQL("CREATE TABLE IF NOT EXISTS local_syncinfo_tb"
                + "(ID TEXT PRIMARY KEY,"
                + "SEQ_ID"
                + " INTEGER KEY NOT NULL)");
                
        db.execSQL("CREATE TABLE IF NOT EXISTS 'local_group_msg_tb'('MSG_ID' TEXT PRIMARY KEY"
                + ",'SEND_TIME' INTEGER(10) NOT NULL,'RECV_TYPE' INTEGER NOT NULL,'SENDER' TEXT NOT NULL"
                + ",'CONTENT' TEXT NOT NULL,'MSG_TYPE' INTEGER NOT NULL,'STATUS' INTEGER NOT NULL,'SEQ_ID'"
                + " INTEGER NOT NULL,'RECEIVER' TEXT NOT NULL,'HANDLE_STATUS' INTEGER NOT NULL);");
        db.execSQL("CREATE TABLE IF NOT EXISTS local_group_list(" +
               "GID TEXT PRIMARY KEY, " +
               "GNAME TEXT NOT NULL, " +
               "TYPE INT NOT NULL, " + 
               "OWNER TEXT NOT NULL, " +
               "MEMBERS TEXT NOT NULL,"+
               "MANAGERS TEXT," + 
               "MAXUSERS INT NOT NULL,"+
               "ANNOUNCEMENT TEXT,"+
               "DESCRIBE TEXT)");
    }
    
    /**
     * 升级数据库
     * 
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // From version 3 on the cases have no break, so each step falls through to the next. A
        // version 5 database runs the steps for 5, 6, 7 and 8 in that order and ends at the
        // current schema. Adding a break or reordering the cases would skip later migrations.
        switch (oldVersion) {
            case 1:
            case 2:
                // Versions 1 and 2 get the tables missing so far, because every CREATE TABLE here
                // uses IF NOT EXISTS; tables they already had get the columns later steps add. The
                // return skips all later steps.
                onCreate(db);
                addColumnIfMissing(db, "local_group_msg_tb", "HANDLE_STATUS",
                        "INTEGER NOT NULL DEFAULT 0");
                addColumnIfMissing(db, "local_msg_tb", "OTHER_SIDE_READED",
                        "INTEGER NOT NULL DEFAULT 1");
                return;
            case 3:
                db.execSQL("ALTER TABLE local_group_msg_tb ADD COLUMN "
                        + "HANDLE_STATUS INTEGER NOT NULL DEFAULT 0");
                // Every existing group message gets STATUS 1 when upgrading from version 3.
                db.execSQL("UPDATE local_group_msg_tb SET STATUS = 1 " + "WHERE 1 = 1");
            case 4:
                db.execSQL("ALTER TABLE local_msg_tb ADD COLUMN "
                        + "ID TEXT NOT NULL DEFAULT 'max_seq_id'");
            case 5: 
                db.execSQL("CREATE TABLE IF NOT EXISTS local_group_list(" +
                        "GID TEXT PRIMARY KEY, " +
                        "GNAME TEXT NOT NULL, " +
                        "TYPE INT NOT NULL, " + 
                        "OWNER TEXT NOT NULL, " +
                        "MEMBERS TEXT NOT NULL,"+
                        "MANAGERS TEXT," + 
                        "MAXUSERS INT NOT NULL,"+
                        "ANNOUNCEMENT TEXT,"+
                        "DESCRIBE TEXT)");
            case 6:
                //增加对方是否读过的字段
                db.execSQL("ALTER TABLE local_msg_tb ADD COLUMN "
                        + "OTHER_SIDE_READED INTEGER NOT NULL DEFAULT 1");
            case 7: 
                // A failed drop is only logged. The finally block recreates the table either way,
                // so any group list rows stored before are discarded.
                try {
                    db.execSQL("DROP TABLE local_group_list");                    
                } catch (SQLException e) {                                       
                   e.printStackTrace();
                } finally {
                    db.execSQL("CREATE TABLE IF NOT EXISTS local_group_list(" +
                            "GID TEXT PRIMARY KEY, " +
                            "GNAME TEXT NOT NULL, " +
                            "TYPE INT NOT NULL, " + 
                            "OWNER TEXT NOT NULL, " +
                            "MEMBERS TEXT NOT NULL,"+
                            "MANAGERS TEXT," + 
                            "MAXUSERS INT NOT NULL,"+
                            "ANNOUNCEMENT TEXT,"+
                            "DESCRIBE TEXT)");
                }
            case 8: 
                // Only databases at version 3 to 8 reach this step; new files get the index from
                // onCreate.
                db.execSQL("create index LOCAL_MASSAGE_INDEX on local_msg_tb(CHAT_ID)");
            default:
                break;
        }
    }
    
    private static void addColumnIfMissing(SQLiteDatabase db, String table, String column,
            String type) {
        // LIMIT 0 returns no rows but still exposes the table's column names, so getColumnIndex
        // returning -1 means the column is not there yet.
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
        boolean missing = cursor.getColumnIndex(column) < 0;
        cursor.close();
        if (missing) {
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
        }
    }
    
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
    }
    
    @Override
    public void close() {
        // Closes only the shared static connection that init opened.
        database.close();
    }
    
    public synchronized int delete(String table, String whereClause, String[] whereArgs) {
        // Each wrapper passes its arguments unchanged to the shared connection and returns that
        // call's result, such as the deleted row count here.
        return database.delete(table, whereClause, whereArgs);
    }
    
    public synchronized long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }
    
    public synchronized Cursor query(String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having, String orderBy) {
        return database
                .query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }
    
    public synchronized Cursor rawQuery(String sql) {
        // The SQL runs with no bind arguments, so any values must already be written into the
        // string.
        return database.rawQuery(sql, null);
    }
    
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }
}
