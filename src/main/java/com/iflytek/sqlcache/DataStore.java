package com.iflytek.sqlcache;

import android.content.ContentValues;

import com.iflytek.cache.BaseEntity;
import com.iflytek.cache.CacheSpec;

import java.util.Collection;
import java.util.List;

/**
 * 数据操作接口类
 * 
 */
public interface DataStore {
    /**
     * 保存一组数据到缓存中
     * 
     * @param items 要保存的数据
     * @return 操作被缓存后再批量执行，总是返回true
     */
    public <T extends BaseEntity> boolean saveAll(Collection<T> items);

    /**
     * 在保存的数据中删除满足条件的数据
     * 
     * @param entityClass 保存的数据类型
     * @param condition 删除数据时的查询条件，允许空
     * @return 操作被缓存后再批量执行，总是返回0
     */
    public <T extends BaseEntity> int remove(Class<T> entityClass,
            String... condition);

    /**
     * 更新满足条件的数据
     * 
     * @param entityClass 保存的数据类型
     * @param values 需要更新的数据，即数据库表中的字段
     * @param condition 更新数据时的查询条件，允许空
     * @return 操作被缓存后再批量执行，总是返回0
     */
    public <T extends BaseEntity> int update(Class<T> entityClass,
            ContentValues values, String... condition);

    /**
     * 用实例的字段值更新满足条件的数据
     * 
     * @param queryEntity 提供字段值的实例
     * @param condition 更新数据时的查询条件，允许空
     * @return 操作被缓存后再批量执行，总是返回0
     */
    public <T extends BaseEntity> int updateFrom(T queryEntity, String... condition);

    /**
     * 根据查询条件在缓存中查找数据
     * 
     * @param entityClass 缓存的数据类型
     * @param spec 查找缓存数据时的查询条件，允许空
     * @return 查找的数据集合
     */
    public <T extends BaseEntity> List<T> query(Class<T> entityClass,
            CacheSpec spec);

    /**
     * 将缓存的写操作写入数据库
     * 
     * @return 总是返回true
     */
    public boolean flush();
}
