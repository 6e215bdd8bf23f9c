/*
 * Contract for turning an ASM annotation node, with its visibility, into a SkeletonAnnotation.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.SkeletonAnnotation
import org.objectweb.asm.tree.AnnotationNode

interface AnnotationFactory {
    fun create(node: AnnotationNode, visible: Boolean): SkeletonAnnotation
}
