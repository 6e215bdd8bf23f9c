/*
 * Reports each if statement that has no Control edge to any label. The builder adds such an edge
 * for every if statement's jump target, so a single distinct label is enough to pass.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.statement.IfStatement
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.traverseOut

/**
 * Every if has a Control edge to its target label.
 */
internal object IfStatementsHaveAtLeastOneControlLabelSuccessors : BoneGraphVerificationRule() {
    override fun verify(
        context: RuleContext,
        graph: MutableGraph<NodeEntity, EdgeEntity>
    ) {
        // Duplicate label successors are collapsed before counting, so only a count of zero fails.
        graph.types
            .find<IfStatement>()
            .filter { graph.traverseOut(Control::class, BoneLabel::class, it).distinct().count() < 1 }
            .forEach { context.failure("IfStatement with a wrong number of Control successors of type BoneLabel: $it") }
    }
}
