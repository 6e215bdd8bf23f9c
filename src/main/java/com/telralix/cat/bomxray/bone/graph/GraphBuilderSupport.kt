/*
 * Gives graph builders a shared set of helpers that add typed edges to a mutable node/edge graph.
 * A separate include flag governs each edge kind. Every helper creates and returns its edge object
 * even when that kind is switched off, so callers can keep using the result. A switched-off edge
 * simply never enters the graph. Subclasses implement build to walk their input through these
 * helpers and return the finished graph.
 */
package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.maybeAddEdgeOfType
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.tag
import mu.KLogger
import mu.KotlinLogging

abstract class GraphBuilderSupport(
    protected var graph: MutableGraph<NodeEntity, EdgeEntity>
) {
    /**
     * The logger is named after the runtime class, so log lines carry the concrete subclass name.
     */
    protected val log: KLogger = KotlinLogging.logger(javaClass.name)

    /**
     * These flags are read each time an edge is added. Changing one partway through a build
     * affects only edges added after the change.
     */
    var includeContains = true
    var includeMeta = true
    var includeScope = true
    var includeCreates = true
    var includeControl = true
    var includeThrows = true
    var includeData = true

    protected open fun addMetaEdge(source: NodeEntity, target: NodeEntity): Meta
    {
        // The edge is created before the flag check, so callers always get an object back.
        val edge = Meta()

        if (includeMeta) {
            log.trace { "Add meta edge: $source -> $target" }

            // Meta and scope edges go through maybeAddEdgeOfType, not addEdge.
            graph.maybeAddEdgeOfType(source, target, edge)
        }

        return edge
    }

    protected open fun addScopeEdge(source: NodeEntity, target: NodeEntity): Scope
    {
        val edge = Scope()

        if (includeScope) {
            log.trace { "Add scope edge: $source -> $target" }

            graph.maybeAddEdgeOfType(source, target, edge)
        }

        return edge
    }

    protected open fun addCreatesEdge(source: NodeEntity, target: NodeEntity): Creates
    {
        val edge = Creates()

        if (includeCreates) {
            log.trace { "Add creates edge: $source -> $target" }

            // Creates, contains, control, throws and data edges are passed straight to addEdge.
            graph.addEdge(source, target, edge)
        }

        return edge
    }

    protected open fun addContainsEdge(source: NodeEntity, target: NodeEntity): Contains
    {
        val edge = Contains()

        if (includeContains) {
            log.trace { "Add contains edge: $source -> $target" }

            graph.addEdge(source, target, edge)
        }

        return edge
    }

    protected open fun addControlEdge(source: NodeEntity, target: NodeEntity): Control
    {
        val edge = Control()
        // The tag is set before the flag check, so the returned edge carries the control prefix
        // whether or not it was inserted.
        edge.tag(ControlTags.PREFIX)

        if (includeControl) {
            log.trace { "Add control edge: $source -> $target" }

            graph.addEdge(source, target, edge)
        }

        return edge
    }

    protected open fun addThrowsEdge(source: NodeEntity, target: NodeEntity): Throws
    {
        val edge = Throws()
        // Throws edges get the same control prefix as control edges.
        edge.tag(ControlTags.PREFIX)

        if (includeThrows) {
            log.trace { "Add throws edge: $source -> $target" }

            graph.addEdge(source, target, edge)
        }

        return edge
    }

    protected open fun addDataEdge(source: NodeEntity, target: NodeEntity): Data
    {
        val edge = Data()
        // Data edges are tagged with the data prefix instead.
        edge.tag(DataTags.PREFIX)

        if (includeData) {
            log.trace { "Add data edge: $source -> $target" }

            graph.addEdge(source, target, edge)
        }

        return edge
    }

    /**
     * Subclasses return the assembled graph; which edges it holds depends on the include flags at
     * the moment each one was added.
     */
    abstract fun build(): Graph<NodeEntity, EdgeEntity>
}
