package com.iflytek.cache;

/**
 * cache规格
 */
public class CacheSpec {
    /**
     * These arrays are shared with the builder as they stand, not copied.
     */
    private String[] primaryKeys;
    private String[] indexes;

    //cache database
    private String databaseName;
    private String tableName;

    private String encryptionKey;
    private String version;

    private CacheSpec() {
    }

    public String[] getPrimaryKeys() {
        return primaryKeys;
    }

    public String[] getIndexes() {
        return indexes;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getVersion() {
        return version;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    /**
     * Cache规格构造器
     */
    public static class Builder {
        private String[] primaryKeys;
        private String[] indexes;
        private String databaseName;
        private String version;
        private String encryptionKey;
        private String tableName;

        /**
         * 构造规格
         */
        public Builder() {
        }

        public Builder setPrimaryKeys(String... primaryKeys) {
            this.primaryKeys = primaryKeys;
            return this;
        }

        public Builder setIndexes(String... indexes) {
            this.indexes = indexes;
            return this;
        }

        public Builder setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder setEncryptionKey(String encryptionKey) {
            this.encryptionKey = encryptionKey;
            return this;
        }

        public Builder setTableName(String tableName) {
            this.tableName = tableName;
            return this;
        }

        /**
         * Every field is optional here; unset ones stay null and build never throws.
         */
        public CacheSpec build() {
            CacheSpec cs = new CacheSpec();
            cs.primaryKeys = this.primaryKeys;
            cs.indexes = this.indexes;
            cs.databaseName = this.databaseName;
            cs.version = this.version;
            cs.encryptionKey = this.encryptionKey;
            cs.tableName = this.tableName;

            return cs;
        }

    }

}
