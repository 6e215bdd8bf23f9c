package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/**
 * An entity to a label of its scope.
 */
class Scope : EdgeEntity()
