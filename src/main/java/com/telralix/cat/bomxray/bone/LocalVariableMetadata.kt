package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.label.BoneScope
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.java.type.JavaType

/**
 * One entry of the local variable table.
 */
data class LocalVariableMetadata(
    val name: String,
    val type: JavaType,
    val scope: BoneScope,
    val index: Int
) : NodeEntity()
