package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/**
 * Common supertype of the control-flow edges: [Control] and [Throws].
 */
abstract class ControlFlowEdge : EdgeEntity()
