/*
 * Graph node for a container and its skeleton classes, with optional package URL coordinates.
 * Identity rests on id alone: equals and hashCode ignore coordinates and classes, so two
 * containers with the same id are interchangeable as set members or map keys. toString reports the
 * class count, not the classes.
 */
package com.telralix.cat.bomxray.container

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode
import org.sonatype.goodies.packageurl.PackageUrl

@Node(labels = [SkeletonContainer.LABEL])
open class SkeletonContainer(
        val id: String,
        val coordinates: PackageUrl?,
        val classes: List<SkeletonClass>
) : SkeletonNode() {
    companion object {
        const val LABEL = "Container"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SkeletonContainer) return false

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String = ToStringBuilder.create(this::class)
        .add("id", id)
        .add("coordinates", coordinates)
        .add("classes", classes.size)
        .build()
}
