package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/**
 * Value flow: a value to its user, or a definition to the defined value.
 */
open class Data : EdgeEntity()
