/*
 * Builds a class hierarchy graph by hand, adding contains, extends, namespace, annotates and
 * instance-of edges between a loaded class, a phantom base, a namespace node and an annotation. It
 * then checks type-indexed lookups, the endpoints of an edge, the schema and the refusal of a
 * class that extends itself. The second half seeds a NamespaceTree with the graph's namespace
 * nodes and checks how dotted names nest under its root.
 */
package com.telralix.cat.bomxray.workspace.hierarchy

import com.telralix.cat.bomxray.bone.graph.Extends
import com.telralix.cat.bomxray.bone.graph.InstanceOf
import com.telralix.cat.bomxray.container.SkeletonContainer
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.schema
import com.telralix.cat.bomxray.java.skeleton.JavaClass
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.PhantomClass
import com.telralix.cat.bomxray.skeleton.SkeletonAnnotation
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ClassHierarchyGraphTest {
    @Test
    fun `class hierarchy graph and namespace tree`() {
        val graph = prototype()
        val a = JavaClass().apply { name = ClassName("com/acme/A") }
        val base = PhantomClass().apply { name = ClassName("com/acme/Base") }
        val namespace = NamespaceNode("com.acme")
        val annotation = SkeletonAnnotation(ClassName("com/acme/Marker"), emptyMap(), true)
        graph.addContainsEdge(SkeletonContainer("app.jar", null, listOf(a)), a)
        val extends = graph.addExtendsEdge(a, base)
        graph.addNamespaceEdge(a, namespace)
        graph.addAnnotatesEdge(annotation, a)
        val instanceOf = graph.addInstanceOfEdge(annotation, a)

        // Nodes come back in the order they were added: the class first, then the phantom from the
        // extends edge; container, namespace and annotation nodes are not SkeletonClass.
        assertEquals(listOf(a, base), graph.types.find<SkeletonClass>().toList())
        // Five edges in all, one per add call, and only one of them is Extends.
        assertEquals(listOf(listOf(extends), 5), listOf(graph.types.find<Extends>().toList(), graph.types.find<EdgeEntity>().count()))
        // The instance-of edge has the class as source and the annotation as target, the reverse
        // of the argument order used to add it.
        assertEquals(listOf(a, annotation), graph.incidentNodes(instanceOf).let { listOf(it.source(), it.target()) })
        assertEquals(listOf(14, 7, true), graph.schema!!.let { listOf(it.nodeTypes.size, it.edgeTypes.size, InstanceOf::class in it.edgeTypes) })
        // A class extending itself is refused with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { graph.addExtendsEdge(a, a) }

        // Because the tree is seeded with existing nodes, com.acme.util is added under the
        // existing com.acme node, which assertSame shows is reused, and an intermediate com node
        // appears under root.
        val tree = NamespaceTree(graph.types.find<NamespaceNode>())
        tree.addNamespace("com.acme.util")
        val com = tree.root.children.getValue("com")
        // Child keys are full dotted names, not single segments.
        assertEquals(listOf("com.acme"), com.children.keys.toList())
        assertSame(namespace, com.children["com.acme"])
        assertEquals(listOf("com.acme.util"), namespace.children.keys.toList())
        // Two seed nodes with the same name make addNamespace fail with IllegalStateException.
        assertThrows<IllegalStateException> { NamespaceTree(sequenceOf(NamespaceNode("org"), NamespaceNode("org"))).addNamespace("org") }
    }
}
