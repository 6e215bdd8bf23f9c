package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/**
 * A class to an interface it implements.
 */
class Implements : EdgeEntity()
