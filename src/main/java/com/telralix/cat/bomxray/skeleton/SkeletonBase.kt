package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode

/**
 * Common base of classes, fields and methods.
 */
abstract class SkeletonBase : SkeletonNode() {
    var annotations: List<SkeletonAnnotation> = emptyList()

    lateinit var qualifiers: Qualifiers
}
