/*
 * Verification rule on the bone graph that inspects every Data edge. It reports each edge whose
 * two ends are a TemporaryVariable and a LocalVariable, in either direction.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.variable.LocalVariable
import com.telralix.cat.bomxray.bone.variable.TemporaryVariable
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * Data never flows directly between a temporary and a local: it goes through a statement.
 */
internal object TemporaryVariableLocalVariableDataFlow : BoneGraphVerificationRule() {
    override fun verify(
        context: RuleContext,
        graph: MutableGraph<NodeEntity, EdgeEntity>
    ) {
        // Both orders are tested because the edges are directed; Data edges between two
        // temporaries, or between two locals, pass this rule.
        graph.types
            .find<Data>()
            .filter { edge ->
                val ends = graph.incidentNodes(edge)
                (ends.source() is TemporaryVariable && ends.target() is LocalVariable) ||
                    (ends.source() is LocalVariable && ends.target() is TemporaryVariable)
            }
            .forEach { context.failure("Direct data flow: ${graph.incidentNodes(it)}") }
    }
}
