/*
 * Produces a method's Bones body in two steps. First the instruction graph is built from the class
 * and the ASM method node, and that result is then the input from which the bones graph is made.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.Bones
import com.telralix.cat.bomxray.java.asm.instruction.InstructionsFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodBodyFactory
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import org.objectweb.asm.tree.MethodNode
import org.springframework.stereotype.Component

/**
 * Builds the [Bones] body of a method: its instruction graph, then its bones graph.
 */
@Component
class BoneMethodBodyFactory(
    private val instructionsFactory: InstructionsFactory,
    private val boneGraphFactory: BoneGraphFactory
) : MethodBodyFactory {
    override fun create(klass: SkeletonClass, method: MethodNode): Bones =
        boneGraphFactory.create(klass, method, instructionsFactory.create(klass, method))
}
