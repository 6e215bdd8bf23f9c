package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/**
 * An annotated element to its annotation (instance of the annotation type).
 */
class InstanceOf : EdgeEntity()
