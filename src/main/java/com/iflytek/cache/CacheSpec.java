/*
 * Carries the optional parts of a query (columns, where, order, group, offset and limit) from a
 * caller to BaseDao.query, which passes it into QueryTask. Builder collects the parts and build
 * copies them into a new spec; any part never set stays null. Offset and limit are held as
 * strings, not numbers. The arrays given to setColumns and setWhere are stored as passed, without
 * a copy, so changing such an array afterwards also changes every spec built from it.
 */
package com.iflytek.cache;

/**
 * cache规格
 */
public class CacheSpec {
    private String[] columns;
    private String[] where;

    private String orderBy;
    private String groupBy;

    private String offset;
    private String limit;

    /**
     * Private so specs are only made through Builder.
     */
    private CacheSpec() {
    }

    public String[] getColumns() {
        return columns;
    }

    public String[] getWhere() {
        return where;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public String getLimit() {
        return limit;
    }

    public String getOffset() {
        return offset;
    }

    /**
     * Cache规格构造器
     */
    public static class Builder {
        private String[] columns;
        private String[] where;
        private String orderBy;
        private String limit;
        private String offset;
        private String groupBy;

        /**
         * 构造规格
         */
        public Builder() {
        }

        public Builder setColumns(String... columns) {
            this.columns = columns;
            return this;
        }

        /**
         * The varargs array is kept as is; no arguments stores an empty array, not null.
         */
        public Builder setWhere(String... where) {
            this.where = where;
            return this;
        }

        public Builder setOrderBy(String orderBy) {
            this.orderBy = orderBy;
            return this;
        }

        public Builder setLimit(String limit) {
            this.limit = limit;
            return this;
        }

        public Builder setOffset(String offset) {
            this.offset = offset;
            return this;
        }

        public Builder setGroupBy(String groupBy) {
            this.groupBy = groupBy;
            return this;
        }

        /**
         * Each call makes a fresh spec, so one builder can produce several specs, but they share
         * the same arrays.
         */
        public CacheSpec build() {
            CacheSpec cs = new CacheSpec();
            cs.columns = this.columns;
            cs.where = this.where;
            cs.orderBy = this.orderBy;
            cs.limit = this.limit;
            cs.offset = this.offset;
            cs.groupBy = this.groupBy;

            return cs;
        }

    }

}
