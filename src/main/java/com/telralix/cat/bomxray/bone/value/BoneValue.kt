package com.telralix.cat.bomxray.bone.value

import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * A value: a variable, a constant or an expression.
 */
abstract class BoneValue : NodeEntity()
