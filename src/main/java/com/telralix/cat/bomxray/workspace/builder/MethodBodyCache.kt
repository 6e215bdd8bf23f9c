package com.telralix.cat.bomxray.workspace.builder

import com.telralix.cat.bomxray.skeleton.MethodBody
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import java.util.function.Supplier

/**
 * Serves method bodies; a cache may drop them and rebuild them from the registered factory.
 */
interface MethodBodyCache
{
    fun register(method: SkeletonMethod, factory: Supplier<MethodBody>)

    fun get(method: SkeletonMethod): MethodBody
}
