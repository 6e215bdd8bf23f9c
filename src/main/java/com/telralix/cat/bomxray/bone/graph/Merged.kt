package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/**
 * Two frame values merged at a join (instruction graph).
 */
class Merged : EdgeEntity()
