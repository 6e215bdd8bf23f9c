/*
 * Caches method bodies per SkeletonMethod in a Guava LoadingCache; on first access a missing body
 * is built through the inherited create method.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheBuilderSpec
import com.google.common.cache.CacheLoader
import com.google.common.cache.LoadingCache
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.skeleton.MethodBody
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import mu.KotlinLogging

/**
 * [MethodBodyCache] implemented using a [LoadingCache].
 */
class GuavaMethodBodyCache(private val spec: CacheBuilderSpec? = null) : MethodBodyCacheSupport()
{
    companion object
    {
        private val log = KotlinLogging.logger {}
    }

    private val bodies: LoadingCache<SkeletonMethod, MethodBody> = run {
        val builder = when (spec)
        {
            // With no spec, Guava's default builder has no size limit or expiry, so every loaded
            // body stays cached.
            null -> CacheBuilder.newBuilder()
            else -> CacheBuilder.from(spec)
        }

        // Guava never passes a null key to a loader, so the assertion only satisfies the platform
        // type.
        builder.build(CacheLoader.from { method -> create(method!!) })
    }

    override fun get(method: SkeletonMethod): MethodBody
    {
        return bodies[method]
    }

    override fun toString(): String = ToStringBuilder.create(this::class)
        .add("spec", spec)
        .build()
}
