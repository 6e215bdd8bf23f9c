package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * The bound reference `InstructionsBuilderContext::convergesForward`.
 */
class DefUseAnalysisTaskComputeDefUseChainsReachableFromDefClosure1x1(
    private val receiver: InstructionsBuilderContext.Companion
) : (NodeEntity, NodeEntity) -> Int {
    override fun invoke(node: NodeEntity, target: NodeEntity): Int = receiver.convergesForward(node, target)
}
