package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/**
 * A label instruction to the label it creates.
 */
class Creates : EdgeEntity()
