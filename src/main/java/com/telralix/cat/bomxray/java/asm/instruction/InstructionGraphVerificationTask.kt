/*
 * Checks the instruction graph of one ASM method against a fixed list of rules covering control
 * flow, sentinel entry and exit, dominance, def-use links, frame-value data flow and throw edges.
 * The rules and a lambda are passed to the RulesTask base. The lambda fetches the MutableGraph
 * from the TaskContext attributes, so a graph is expected there before this task runs.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.common.rule.RulesTask
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.MutableGraph
import org.objectweb.asm.tree.MethodNode

/**
 * The result type is Unit, so the task yields no value of its own. Adding or removing a check
 * means editing the rule list below.
 */
class InstructionGraphVerificationTask(private val className: String, private val methodNode: MethodNode) : RulesTask<Unit>(
    listOf(
        NoSelfLoops,
        AtLeastOneControlFlowSuccessorPerInstruction,
        AtLeastTwoControlFlowSuccessorsPerJumpInstruction,
        OutgoingControlFlowForLabelInstruction,
        BlockSanityOfSuccessorsForLabelInstruction,
        IncomingControlFlowForLabelInstruction,
        BlockSanityOfPredecessorsForLabelInstruction,
        LabelBlockSanity,
        AtLeastOneCreatesSuccessorForLabelInstruction,
        OutgoingControlFlowForLocationInstruction,
        LocalVariableMetadataScope,
        SentinelEntryExitReachability,
        MethodSentinelEntryConnectedness,
        InstructionsWithoutIncomingControlFlowAreLabelInstructions,
        ControlFlowFromReturnToSentinelExit,
        SentinelEntryDominatesAllInstructions,
        SentinelExitPostDominatesAllInstructions,
        ControlFlowGraphIsConnected,
        DefUseTagsOnLoadStoreInstructions,
        DefUseConnectivityForLoadStoreInstructions,
        NewOperationFrameValueDataFlowDirection,
        NewOperationFrameValueOutgoingDataFlowCardinality,
        MetadataEdgeSlot,
        FrameValueReachabilityToInstruction,
        ThrowsEdgePerThrowInstruction,
    ),
    { context: TaskContext -> context.attributes.require(MutableGraph::class) },
)
