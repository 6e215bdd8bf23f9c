package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/**
 * A container to its part: a statement or expression to its operand; a container to a class.
 */
class Contains : EdgeEntity()
