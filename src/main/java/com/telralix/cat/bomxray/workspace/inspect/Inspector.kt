package com.telralix.cat.bomxray.workspace.inspect

import com.telralix.cat.bomxray.container.ContainerEntry
import com.telralix.cat.bomxray.skeleton.SkeletonClass

/**
 * Extracts a [SkeletonClass] from the [ContainerEntry]'s it accepts.
 */
interface Inspector {
    fun accept(entry: ContainerEntry): Boolean

    fun extract(entry: ContainerEntry): SkeletonClass
}
