package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/**
 * Namespace membership.
 */
class NamespaceOf : EdgeEntity()
