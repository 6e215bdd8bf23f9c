/*
 * Holds PhantomClass entries as a SkeletonContainer with the fixed id "phantom" and no
 * coordinates; since equality uses only the id, every PhantomContainer equals every other.
 */
package com.telralix.cat.bomxray.container

import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.PhantomClass

/**
 * A phantom container to hold unknown classes.
 */
@Node(labels = [PhantomContainer.LABEL, SkeletonContainer.LABEL])
class PhantomContainer(classes: List<PhantomClass>) : SkeletonContainer(
    id = ID,
    coordinates = null,
    classes = classes
) {
    companion object {
        const val ID = "phantom"

        const val LABEL = "PhantomContainer"
    }
}
