package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/**
 * An annotation to the element it annotates.
 */
class Annotates : EdgeEntity()
