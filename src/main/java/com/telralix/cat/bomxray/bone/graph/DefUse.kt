package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/**
 * A definition to one of its uses (instruction graph).
 */
class DefUse : EdgeEntity()
