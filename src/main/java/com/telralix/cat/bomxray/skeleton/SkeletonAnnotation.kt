/*
 * Models an annotation use as a graph node: its type name, element values by name, and a
 * visibility flag.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode

class SkeletonAnnotation(
    val name: ClassName,
    val values: Map<String, Any?>,
    val visible: Boolean
) : SkeletonNode() {
    /**
     * The visible flag is left out of the printed form.
     */
    override fun toString(): String = ToStringBuilder.create(this).add("name", name).add("values", values).build()
}
