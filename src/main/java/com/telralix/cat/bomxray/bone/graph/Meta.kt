package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/**
 * A variable or frame value to its local-variable metadata.
 */
class Meta : EdgeEntity()
