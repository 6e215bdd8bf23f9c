/*
 * Wraps one method body's entity graph and answers questions about it through lazily built views
 * that pick nodes and edges by type from the graph's type index. Each lazy property is worked out
 * on first read and kept. Label order drives how the successor map is built. Per-block statement
 * order comes from a depth-first walk over Control edges. Data-flow and control-flow views are
 * filtered copies of the whole graph that reuse its schema.
 */
package com.telralix.cat.bomxray.bone

import com.google.common.collect.HashMultimap
import com.google.common.collect.ImmutableMultimap
import com.google.common.collect.Multimap
import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression
import com.telralix.cat.bomxray.bone.graph.Contains
import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.Meta
import com.telralix.cat.bomxray.bone.graph.Throws
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.BoneLabelIndexComparator
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.bone.variable.LocalVariable
import com.telralix.cat.bomxray.bone.variable.TemporaryVariable
import com.telralix.cat.bomxray.graph.depthFirstIterator
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.subgraph
import com.telralix.cat.bomxray.graph.traverseOut
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.schema.schema
import com.telralix.cat.bomxray.graph.transform.EntityFilterGraphTransform
import com.telralix.cat.bomxray.graph.transform.TagPrefixPredicate
import com.telralix.cat.bomxray.graph.transform.transform
import com.telralix.cat.bomxray.skeleton.FieldSignature
import com.telralix.cat.bomxray.skeleton.MethodBody
import com.telralix.cat.bomxray.skeleton.MethodInvoke
import com.telralix.cat.bomxray.skeleton.MethodParameter
import com.telralix.cat.bomxray.skeleton.MethodReturn
import com.telralix.cat.bomxray.skeleton.MethodSignature

import mu.KotlinLogging

/**
 * Implements MethodBody over a graph the caller owns; nothing here writes to the graph.
 */
class Bones(val graph: MutableGraph<NodeEntity, EdgeEntity>) : MethodBody {
    private val types = graph.types

    /**
     * Throws if the graph holds no BoneMethod node; if it holds several, the first found is used.
     */
    val method by lazy { types.find<BoneMethod>().first() }
    /**
     * Sorted with BoneLabelIndexComparator, so blockSuccessors walks the blocks in this order.
     */
    val labels by lazy {
        types.find<BoneLabel>()
            .sortedWith(BoneLabelIndexComparator())
    }
    val statements               by lazy { types.find<BoneStatement>() }
    val variables                by lazy { types.find<BoneVariable>() }
    /**
     * Sorted with its own index comparator, as are the two lists below it.
     */
    val localVariables           by lazy { types.find<LocalVariable>().sortedWith(LocalVariableIndexComparator()) }
    val localVariableMetadata    by lazy { types.find<LocalVariableMetadata>().sortedWith(LocalVariableMetadataIndexComparator()) }
    val temporaryVariables       by lazy { types.find<TemporaryVariable>().sortedWith(TemporaryVariableUniqueComparator()) }
    val values                   by lazy { types.find<BoneValue>() }
    val expressions              by lazy { types.find<BoneExpression>() }
    /**
     * Collects the invoke of each StandardInvokeExpression; other expression types add nothing
     * here.
     */
    val methodInvokes: Sequence<MethodInvoke> by lazy { types.find<StandardInvokeExpression>().map { it.invoke } }
    val methodSignatures         by lazy { types.find<MethodSignature>() }
    val methodParameters         by lazy { types.find<MethodParameter>() }
    val methodReturns            by lazy { types.find<MethodReturn>() }
    val fieldSignatures          by lazy { types.find<FieldSignature>() }
    val exceptionHandlers        by lazy { types.find<BoneExceptionHandler>() }
    val control                  by lazy { types.find<Control>() }
    val throws                   by lazy { types.find<Throws>() }
    val data                     by lazy { types.find<Data>() }
    val contains                 by lazy { types.find<Contains>() }

    /**
     * Maps each block label to the labels it can pass control to, through ControlFlowEdge edges.
     * For example, suppose block L1 has statements s1→L2 and s2→L3, and L1 itself has an edge to
     * L2; then L1 maps to {L2, L3}.
     */
    val blockSuccessors: Multimap<BoneLabel, BoneLabel> by lazy {
        // A HashMultimap keeps one copy of a repeated (label, successor) pair.
        val successors = HashMultimap.create<BoneLabel, BoneLabel>()
        labels.forEach { label ->
            statements.filter { it.block == label }.forEach { stmt ->
                graph.traverseOut(ControlFlowEdge::class, BoneLabel::class, stmt).forEach { successors.put(label, it) }
            }

            // Edges that start at the label node itself also count as successors.
            graph.traverseOut(ControlFlowEdge::class, BoneLabel::class, label).forEach { successors.put(label, it) }
        }
        // The immutable copy stops callers from changing the cached map.
        ImmutableMultimap.copyOf(successors)
    }

    fun localVariableMetadataOf(variable: LocalVariable): LocalVariableMetadata? {
        // Returns null when the variable has no Meta edge to metadata. With several such edges,
        // the first one the traversal yields is used.
        return graph.traverseOut(Meta::class, LocalVariableMetadata::class, variable).firstOrNull()
    }

    /**
     * Orders a block's statements by a depth-first walk from its label. The walk keeps only that
     * block's nodes and Control edges. Statements that cannot be reached from the label are left
     * out.
     */
    fun blockStatements(label: BoneLabel): Sequence<BoneStatement> = graph
        .subgraph(statements.filterTo(mutableSetOf<NodeEntity>()) { it.block == label }.apply { add(label) }, control.toSet())
        .depthFirstIterator(label)
        .filterIsInstance<BoneStatement>()

    fun dataFlow(): Graph<NodeEntity, EdgeEntity> =
        graph.transform(EntityFilterGraphTransform(TagPrefixPredicate("df:*"))).apply {
            schema = graph.schema
        }

    fun controlFlow(): Graph<NodeEntity, EdgeEntity> =
        graph.transform(EntityFilterGraphTransform(TagPrefixPredicate("cf:*"))).apply {
            schema = graph.schema
        }

    companion object {
        private val log = KotlinLogging.logger { }
    }
}
