package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.BoneScope
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.java.type.JavaType

/**
 * A try-catch block: exceptions of [type] thrown in [scope] go to [label].
 */
data class BoneExceptionHandler(
    val type: JavaType,
    val label: BoneLabel,
    val scope: BoneScope,
    val finally: Boolean
) : NodeEntity()
