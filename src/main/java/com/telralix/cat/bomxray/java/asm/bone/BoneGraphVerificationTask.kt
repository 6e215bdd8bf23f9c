/*
 * Checks a built bone graph against a fixed list of rule objects, run as a RulesTask whose rule
 * context is Unit, so the rules themselves must read the graph from the task context.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.common.rule.RulesTask
import com.telralix.cat.bomxray.graph.MutableGraph
import org.objectweb.asm.tree.MethodNode

class BoneGraphVerificationTask(
    private val className: String,
    private val methodNode: MethodNode,
): RulesTask<Unit>(
    rules = listOf(
        NoSelfLoops,
        BoneExpressionContainsAtLeastOneBoneValue,
        BoneExpressionHasOperatorTag,
        BoneExpressionContainedInSingleBoneStatement,
        TemporaryVariableContainedIn,
        TemporaryVariableLocalVariableDataFlow,
        LocalVariableMetadataConnectedOnlyToLocalVariable,
        ReturnStatementConnectedByControlToSentinelExit,
        ControlFlowFromTailStatementToBoneLabel,
        IfStatementsHaveTwoControlStatementSuccessors,
        IfStatementsHaveAtLeastOneControlLabelSuccessors,
        SwitchStatementsHaveAtLeastOneControlStatementSuccessors,
        SwitchStatementsHaveAtLeastOneControlLabelSuccessors,
        LoopTailBackEdgeTags,
    ),
    ruleContextProvider = { context ->
        // Only ensures the graph is present
        context.attributes.run {
            // Called for its side effect only; the lambda's result is Unit, so nothing is handed
            // on to the rules.
            require(MutableGraph::class)
        }
    }
)
