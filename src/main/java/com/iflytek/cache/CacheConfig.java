/*
 * Holds the cache settings, the parsed entity descriptions and one instance of each dao, all built
 * through Builder. addDao reads the entity type from the dao's generic superclass, describes it
 * with EntityInfo and creates the dao by reflection. build refuses a config with no daos added,
 * then hands the builder's maps over without copying. CacheManager later reads the daos and the
 * expire time from the built config.
 */
package com.iflytek.cache;

import com.iflytek.exception.StorageException;

import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.HashMap;

/**
 * 缓存参数
 */
public final class CacheConfig {
	private int cacheSize;
	private long expireTime;
	private String databaseName;

	/**
	 * Keyed by entity class name, so two daos for the same entity leave only the last one's
	 * EntityInfo here.
	 */
	private HashMap<String, EntityInfo> entityInfos;
	/**
	 * Keyed by dao class name, which is what getDao looks up.
	 */
	private HashMap<String, BaseDao<?>> daos;
	private int threadCount;
	private int version;

	private CacheConfig() {
	}

	/**
	 * 获取数据缓冲大小
	 */
	public int getCacheSize() {
		return cacheSize;
	}

	/**
	 * 获取数据库名称
	 */
	public String getDatabaseName() {
		return databaseName;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * 获取缓存时间
	 */
	public long getExpireTime() {
		return expireTime;
	}


	public EntityInfo getEntityInfo(String className) {
		return entityInfos.get(className);
	}

	public Collection<EntityInfo> getEntityInfos() {
		return entityInfos.values();
	}


	<T extends BaseDao<? extends BaseEntity>> T getDao(Class<T> cls) {
		// Unchecked cast; null when that dao class was never added.
		return (T) daos.get(cls.getName());
	}

	HashMap<String, BaseDao<? extends BaseEntity>> getDaos() {
		return daos;
	}


	public int getThreadCount() {
		return threadCount;
	}


	/**
	 * 缓存参数的构造器
	 */
	public static class Builder {
		private int cacheSize;
		private long expireTime;
		private int version;
		private String databaseName;
		private HashMap<String, EntityInfo> entityInfos;
		private HashMap<String, BaseDao<? extends BaseEntity>> daos;
		private int threadCount;

		/**
		 * 构建
		 */
		public Builder() {
			// Defaults: cache size 100, expire time 60000, version 5; threadCount stays 0 unless
			// setThreadCount is called, and databaseName stays null unless set.
			cacheSize = 100;
			expireTime = 60000;
			version = 5;

			entityInfos = new HashMap<>();
			daos = new HashMap<>();
		}

		public Builder setVersion(int version) {
			this.version = version;
			return this;
		}

		public Builder setThreadCount(int count) {
			this.threadCount = count;
			return this;
		}

		public Builder setDatabaseName(String databaseName) {
			this.databaseName = databaseName;
			return this;
		}

		@SuppressWarnings("unchecked")
		public Builder addDao(Class<? extends BaseDao<?>> cls, int priority, int capacity) {
			// The dao must directly extend a parameterized BaseDao, for example UserDao extends
			// BaseDao<User> gives User; a superclass without type arguments makes this cast fail.
			ParameterizedType pt = (ParameterizedType) cls.getGenericSuperclass();
			Class<BaseEntity> entity = (Class<BaseEntity>) pt.getActualTypeArguments()[0];
			EntityInfo ti = new EntityInfo.Builder(entity)
				.setPriority(priority)
				.setCapacity(capacity)
				.setKey(cls)
				.build();
			// Entity parsing may throw StorageException before the dao is created, for example for
			// an unsupported field type.
			entityInfos.put(ti.getClassName(), ti);

			try {
				// The dao needs an accessible no-arg constructor; if creation fails the config is
				// refused, as build refuses one without daos.
				BaseDao dao = cls.newInstance();
				daos.put(cls.getName(), dao);
			} catch (InstantiationException | IllegalAccessException e) {
				throw new StorageException("can not create dao " + cls.getName());
			}

			return this;
		}

		/**
		 * 构建缓存参数，若参数不合法，抛出异常
		 */
		public CacheConfig build() {
			// Since every addDao call puts an entity info, this check means at least one dao was
			// added.
			if (entityInfos.isEmpty()) {
				throw new StorageException("not set cache_support data");
			}

			CacheConfig config = new CacheConfig();
			config.databaseName = databaseName;
			config.cacheSize = cacheSize;
			config.expireTime = expireTime;
			// The maps are shared, not copied, so later addDao calls on this same builder also
			// change the built config.
			config.entityInfos = entityInfos;
			config.daos = daos;
			config.threadCount = threadCount;
			config.version = version;

			return config;
		}

	}

}
