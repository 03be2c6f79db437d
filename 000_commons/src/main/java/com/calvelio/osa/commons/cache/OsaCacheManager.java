package com.calvelio.osa.commons.cache;

import java.time.Duration;

import org.ehcache.CacheManager;
import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;

/**
 * Holds the process-wide ehcache manager, created and initialized on first use.
 */
public class OsaCacheManager {

	/**
	 * String keys and any values, at most 1000 entries on the heap, each living 10 minutes.
	 */
	public static final CacheConfiguration<String, Object> DEFAULT_CACHE_CONFIGURATION = CacheConfigurationBuilder
			.newCacheConfigurationBuilder(String.class, Object.class, ResourcePoolsBuilder.heap(1000))
			.withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofMinutes(10)))
			.build();

	private static volatile CacheManager manager;

	public static CacheManager getManager() {
		CacheManager m = manager;
		if (m == null) {
			synchronized (OsaCacheManager.class) {
				m = manager;
				if (m == null) {
					m = CacheManagerBuilder.newCacheManagerBuilder().build(true);
					manager = m;
				}
			}
		}
		return m;
	}
}
