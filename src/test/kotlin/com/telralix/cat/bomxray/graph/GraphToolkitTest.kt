/*
 * Tests the graph toolkit on small hand-built graphs. It covers type-indexed lookup, traversal by
 * edge class, reachability, dominator trees and dominance frontiers, connected sets, tag-based
 * filtering transforms and subgraph views. Graphs come from MutableGraphBuilder, using entity
 * nodes and edges where tags or types matter and plain strings where only the shape does. Edges
 * are compared as sets of "source>target" strings, so the assertions ignore edge order.
 */
package com.telralix.cat.bomxray.graph

import com.google.common.graph.EndpointPair
import com.telralix.cat.bomxray.graph.index.TypeCollector
import com.telralix.cat.bomxray.graph.index.TypeIndex
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.Entity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.Tag
import com.telralix.cat.bomxray.graph.tag.Taggable
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.graph.tag.untag
import com.telralix.cat.bomxray.graph.transform.EntityFilterGraphTransform
import com.telralix.cat.bomxray.graph.transform.TagPrefixPredicate
import com.telralix.cat.bomxray.graph.transform.transform
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import kotlin.reflect.full.isSuperclassOf

class GraphToolkitTest {
    /**
     * The id only feeds toString, which is how node names appear in the arc strings and assertion
     * messages.
     */
    open class V(private val id: String) : NodeEntity() { override fun toString() = id }
    class W(id: String) : V(id)
    class Flow : EdgeEntity()
    class Use : EdgeEntity()

    /**
     * Each spec is split at its first '>', and a fresh Any is used as the edge, so every spec adds
     * its own distinct edge.
     */
    private fun strings(vararg edges: String) = MutableGraphBuilder<String, Any>().build().apply {
        edges.forEach { addEdge(it.substringBefore('>'), it.substringAfter('>'), Any()) }
    }

    /**
     * For graphs whose edges are EndpointPairs, such as dominator trees. arcsOf instead asks the
     * graph for each edge's incident nodes.
     */
    private fun <N : Any> Graph<N, EndpointPair<N>>.arcs() = edges().map { "${it.source()}>${it.target()}" }.toSet()

    private fun <N : Any, E : Any> Graph<N, E>.arcsOf() = edges().map { incidentNodes(it).let { p -> "${p.source()}>${p.target()}" } }.toSet()

    @Test
    fun `graph toolkit on a small control flow graph`() {
        // Parallel edges are allowed so that b to d can carry both a Flow edge and a Use edge.
        val g = MutableGraphBuilder<V, EdgeEntity>().apply { allowParallelEdges = true }.build()
        val (entry, a, b, c, d, exit) = listOf("entry", "a", "b", "c", "d", "exit").map(::V)
        val x = V("x")
        // Builds a diamond entry→a→{b,c}→d→exit with every edge tagged cf:flow. The node x is
        // added later with no edges.
        listOf(entry to a, a to b, a to c, b to d, c to d, d to exit).forEach { (u, v) -> g.addEdge(u, v, Flow().apply { tag(Tag("cf:flow")) }) }
        val use = Use().apply { tag(Tag("df:uses", "1")) }
        g.addEdge(b, d, use)
        g.addNode(x)

        assertEquals(listOf(use), g.types.find<Use>().toList())
        // traverseOut follows only Flow edges out of a, returning b and c in insertion order.
        val next = g.traverseOut(Flow::class, a)
        assertEquals(listOf(true, listOf(b, c)), listOf(next.any(), next.toList()))
        // Following Use edges backwards from d reaches only b, even though c also flows into d.
        assertEquals(listOf(b), g.traverseIn(Use::class, V::class, d).toList())
        assertEquals(listOf(d), g.traverseOut<Use>(b).toList())
        // With the false argument, the start node a is absent from the result, which is every node
        // below a.
        assertEquals(setOf(b, c, d, exit), g.reachableSet(setOf(a), false))
        assertEquals(listOf(true, false, true), listOf(g.isReachable(entry, exit), g.isReachable(exit, entry), g.transpose().isReachable(exit, entry)))
        // Passing true gives arcs from each node to its immediate dominator. d's is a because d is
        // reached through both b and c. Without the flag the arcs run from dominator to child, as
        // the loop test shows.
        assertEquals(setOf("a>entry", "b>a", "c>a", "d>a", "exit>d"), g.dominance(entry).dominatorTree(true).arcs())
        // x has no edges, so it forms a connected set of its own.
        assertEquals(listOf(setOf(entry, a, b, c, d, exit), setOf(x)), ConnectivityInspector(g).connectedSets)
        // Keeping only entities whose tag has the df: prefix leaves the Use edge and its endpoints
        // b and d.
        val dataFlow = g.transform(EntityFilterGraphTransform(TagPrefixPredicate("df:*")))
        assertEquals(listOf(setOf(b, d), setOf(use)), listOf(dataFlow.nodeSet(), dataFlow.edgeSet()))
        // A node-induced subgraph keeps only edges with both ends inside, so b→d is dropped.
        assertEquals(setOf("a>b", "a>c"), g.subgraph(setOf(a, b, c)).arcsOf())
        // Reduces the graph to the nodes b and d between entry and exit over Flow edges. Their
        // dominator a is kept, c is dropped, and the path a→c→d becomes the arc a>d.
        val reduced = g.reachabilityInducedSubgraph(setOf(b, d), entry, exit, Flow::class)
        assertEquals(setOf(b, d, a), reduced.nodeSet())
        assertEquals(setOf("a>b", "a>d", "b>d"), reduced.arcsOf())
    }

    @Test
    fun `dominance and post-dominance with a loop and an unreachable node`() {
        // A loop whose header h branches to b1 and b2, which rejoin at t; t jumps back to h or
        // leaves to exit. u enters t but cannot be reached from entry.
        val g = strings("entry>h", "h>b1", "h>b2", "b1>t", "b2>t", "t>h", "t>exit", "u>t")
        val dom = g.dominance("entry")
        val tree = dom.dominatorTree(true)
        assertEquals(setOf("h>entry", "b1>h", "b2>h", "t>h", "exit>t"), tree.arcs())
        // u is unreachable from entry, so it is absent from the dominator tree. The
        // child-to-parent tree leads from exit back up to entry.
        assertEquals(listOf(false, true), listOf(tree.containsNode("u"), tree.isReachable("exit", "entry")))
        assertEquals(setOf("entry>h", "h>b1", "h>b2", "h>t", "t>exit"), dom.dominatorTree().arcs())
        // b1 and b2 meet at t, so t is in their frontier. t's back edge to h puts h in the
        // frontiers of both h and t.
        assertEquals(
            mapOf("entry" to setOf(), "h" to setOf("h"), "b1" to setOf("t"), "b2" to setOf("t"), "t" to setOf("h"), "exit" to setOf()),
            dom.dominanceFrontierMap())
        // Post-dominance is dominance on the transposed graph rooted at exit. u is included here
        // because it reaches exit.
        val post = g.transpose().dominance("exit")
        assertEquals(setOf("t>exit", "b1>t", "b2>t", "u>t", "h>t", "entry>h"), post.dominatorTree(true).arcs())
        // Only non-empty frontiers are compared. The branch at h gives b1 and b2 the frontier h,
        // and the loop gives h and t the frontier t.
        assertEquals(mapOf("b1" to setOf("h"), "b2" to setOf("h"), "h" to setOf("t"), "t" to setOf("t")),
            post.dominanceFrontierMap().filterValues { it.isNotEmpty() })
    }

    @Test
    fun `subgraph filters hide edges, including parallel ones`() {
        val g = MutableGraphBuilder<String, String>().apply { allowParallelEdges = true }.build()
        g.addEdge("a", "b", "e1"); g.addEdge("a", "b", "e2"); g.addEdge("b", "c", "e3")
        // A null node filter with an edge set keeps every node but only e1 and e3, so just one of
        // the two parallel a-b edges remains.
        val byEdges = subgraph(g, null, setOf("e1", "e3"))
        assertEquals(listOf(setOf("e1"), "e1", true), listOf(byEdges.edgesConnectingSet("a", "b"), byEdges.edgeConnectingOrNull("a", "b"), byEdges.hasEdgeConnecting("b", "c")))
        val byNodes = g.subgraph(setOf("a", "b"))
        // Filtering to nodes a and b keeps both parallel edges, drops e3 along with c, and leaves
        // b with no successors.
        assertEquals(listOf(setOf("e1", "e2"), false, setOf<String>()), listOf(byNodes.edgeSet(), byNodes.containsEdge("e3"), byNodes.successorSet("b")))
        // b's in-degree counts both parallel edges, giving 2.
        assertEquals(listOf(2, 0, null), listOf(byNodes.inDegree("b"), byNodes.outDegree("b"), byNodes.edgeConnectingOrNull("b", "c")))
        // Node and edge filters combine, so only e2 survives between a and b.
        val one = g.subgraph(setOf("a", "b"), setOf("e2"))
        assertEquals(listOf("e2", false), listOf(one.edgeConnectingOrNull("a", "b"), one.containsEdge("e1")))
    }

    @Test
    fun `tags match by name`() {
        val uses = Tag("df:uses")
        // Tagging then untagging uses leaves nothing, and the same valued tag given twice is
        // stored once, so tagSet has one element.
        val v = V("v").apply { tag(uses); untag(uses); tag(Tag("df:uses", "3"), Tag("df:uses", "3")) }
        // A tag without a value matches any value under the same name, while a tag with a value
        // matches only an equal value.
        assertEquals(listOf(true, true, false, 1), listOf(v.hasTag(uses), v.hasTag(Tag("df:uses", "3")), v.hasTag(Tag("df:uses", "4")), v.tagSet.size))
        // A pattern ending in ":*" matches any tag with that prefix, while a full name matches
        // only that name.
        assertEquals(listOf(true, true, false), listOf("df:*", "df:uses", "cf:*").map { TagPrefixPredicate(it).test(v) })
        // Untagging by the name alone also removes the tag carrying value 3.
        v.untag(uses)
        assertEquals(listOf(false, false), listOf(v.hasTag(uses), TagPrefixPredicate("df:*").test(v)))
    }

    @Test
    fun `type index follows changes and falls back to a scan`() {
        val g = MutableGraphBuilder<V, EdgeEntity>().build()
        val (v, w, z) = listOf(V("v"), W("w"), W("z"))
        val vw = Flow().also { g.addEdge(v, w, it) }
        val wz = Use().also { g.addEdge(w, z, it) }
        // find returns instances of the class and its subclasses: W nodes also count as V, and
        // edges of both edge classes count as EdgeEntity.
        assertEquals(listOf(listOf(v, w, z), listOf(w, z), listOf(vw, wz)), listOf(g.types.find<V>().toList(), g.types.find<W>().toList(), g.types.find<EdgeEntity>().toList()))
        // Removing the edge updates the index: v stays as a node, while no Flow edge remains.
        g.removeEdge(vw)
        assertEquals(listOf(listOf(v, w, z), listOf<Any>()), listOf(g.types.find<NodeEntity>().toList(), g.types.find<Flow>().toList()))
        // A subgraph view has its own index, which lists only v as Taggable.
        assertEquals(listOf(v), g.subgraph(setOf(v)).types.find<Taggable>().toList())
        // This index collects only subclasses of Entity. Taggable is not one, so the Taggable
        // lookup falls back to a scan, which still finds v, w and the edge.
        val entities = TypeIndex(TypeCollector.Builder().filter { Entity::class.isSuperclassOf(it) }.build())
        val h = MutableGraphBuilder<V, EdgeEntity>().apply { types = entities }.build()
        h.addEdge(v, w, vw)
        assertEquals(listOf(listOf(v, w, vw), listOf(w)), listOf(h.types.find<Taggable>().toList(), h.types.find<W>().toList()))
    }
}

/**
 * Kotlin lists destructure only up to five components, so a sixth is added for the six-node
 * declaration.
 */
private operator fun <T> List<T>.component6() = this[5]
