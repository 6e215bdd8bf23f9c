package com.telralix.cat.bomxray.bone.label

import com.telralix.cat.bomxray.graph.schema.NodeEntity
import java.util.Objects

/**
 * A basic-block label. Labels compare by value (class, index and name), never by tags.
 */
open class BoneLabel protected constructor(val index: Int, val name: String) : NodeEntity() {
    override fun equals(other: Any?): Boolean =
        other is BoneLabel && other.javaClass == javaClass && other.index == index && other.name == name

    override fun hashCode(): Int = Objects.hash(index, name)

    override fun toString(): String = "L$index"

    companion object {
        fun create(index: Int, name: String): BoneLabel = BoneLabel(index, name)
    }
}
