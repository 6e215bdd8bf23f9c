/*
 * Adapts a Guava Cache, built from the given spec, to the resolver's RepositoryCache interface.
 * The session argument is ignored, so entries are keyed only by the key object.
 */
package com.telralix.cat.bomxray.maven

import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheBuilderSpec
import mu.KotlinLogging
import org.eclipse.aether.RepositoryCache
import org.eclipse.aether.RepositorySystemSession

/**
 * Simple `RepositoryCache` implementation that uses [Cache].
 */
class RepositoryCacheImpl(spec: CacheBuilderSpec) : RepositoryCache {
  private val backing: Cache<Any, Any>

  init {
    log.debug { "Spec: $spec" }
    backing = CacheBuilder.from(spec).build()
  }

  /**
   * A null value removes the key, because Guava caches reject null values.
   */
  override fun put(session: RepositorySystemSession, key: Any, data: Any?) {
    if (data != null) {
      log.trace { "PUT: $key -> $data" }
      backing.put(key, data)
    } else {
      log.trace { "REMOVE: $key" }
      backing.invalidate(key)
    }
  }

  override fun get(session: RepositorySystemSession, key: Any): Any? {
    return backing.getIfPresent(key)
  }

  companion object {
    private val log = KotlinLogging.logger { }
  }
}
