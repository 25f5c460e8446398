/*
 * Parameter key names for storage requests, used as map keys when request URLs are built; the fid
 * key is moved into the URL path rather than the query string.
 */
package com.iflytek.cloud.storage.key;

public interface StorageConst {
    public static final String KEY_FID = "fid";
    public static final String KEY_FILENAME = "fileName";
    public static final String KEY_CHUNKARRAY = "chunkArray";
    public static final String KEY_EXPIRATION = "X-Expiration";
    public static final String KEY_FILE_FMT = "fmt";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_UID = "uid";
    public static final String KEY_COLLECTION = "collection";
    public static final String KEY_ACTION = "action";
    public static final String KEY_ID = "id";

    /**
     * 存储时长
     **/
    public static final String KEY_TTL = "ttl";
    public static final String KEY_REPLICATION = "replication";

}
