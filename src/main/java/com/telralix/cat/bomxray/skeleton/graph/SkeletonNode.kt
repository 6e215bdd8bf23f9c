package com.telralix.cat.bomxray.skeleton.graph

import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * Base of every skeleton graph node.
 */
abstract class SkeletonNode : NodeEntity()
