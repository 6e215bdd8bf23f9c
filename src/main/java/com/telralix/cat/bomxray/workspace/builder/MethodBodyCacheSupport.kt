/*
 * Keeps each method's body factory in a concurrent map, so subclasses can build a body on demand
 * through create.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.telralix.cat.bomxray.skeleton.MethodBody
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Supplier

abstract class MethodBodyCacheSupport : MethodBodyCache
{
    private val factories = ConcurrentHashMap<SkeletonMethod, Supplier<MethodBody>>()

    override fun register(method: SkeletonMethod, factory: Supplier<MethodBody>)
    {
        factories[method] = factory
    }

    // Throws IllegalStateException for an unregistered method. Each call invokes the factory anew,
    // and a later register for the same method replaces its factory.
    protected fun create(method: SkeletonMethod): MethodBody =
        checkNotNull(factories[method]) { "Method not registered: $method" }.get()
}
