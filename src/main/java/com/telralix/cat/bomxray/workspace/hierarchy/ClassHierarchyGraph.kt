/*
 * Builds an empty directed graph whose schema registers the skeleton and Java node classes and the
 * structural edge classes, and adds one extension helper per edge class. Each helper creates a
 * fresh edge object, inserts it between the two given nodes and returns it, so callers can keep a
 * handle on the edge. The helpers narrow the endpoint types for some edges, such as class to class
 * for Extends and Implements, and container to class for Contains. Node and edge types that are
 * not registered in the schema are outside the declared model.
 */
package com.telralix.cat.bomxray.workspace.hierarchy

import com.telralix.cat.bomxray.bone.graph.Annotates
import com.telralix.cat.bomxray.bone.graph.Contains
import com.telralix.cat.bomxray.bone.graph.Extends
import com.telralix.cat.bomxray.bone.graph.Implements
import com.telralix.cat.bomxray.bone.graph.InstanceOf
import com.telralix.cat.bomxray.bone.graph.MemberOf
import com.telralix.cat.bomxray.bone.graph.NamespaceOf
import com.telralix.cat.bomxray.container.PhantomContainer
import com.telralix.cat.bomxray.container.SkeletonContainer
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.MutableGraphBuilder
import com.telralix.cat.bomxray.graph.index.TypeCollector
import com.telralix.cat.bomxray.graph.index.TypeIndex
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.Entity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.schema.SchemaBuilder
import com.telralix.cat.bomxray.java.skeleton.JavaClass
import com.telralix.cat.bomxray.java.skeleton.JavaField
import com.telralix.cat.bomxray.java.skeleton.JavaMethod
import com.telralix.cat.bomxray.skeleton.PhantomClass
import com.telralix.cat.bomxray.skeleton.PhantomField
import com.telralix.cat.bomxray.skeleton.PhantomMethod
import com.telralix.cat.bomxray.skeleton.SkeletonAnnotation
import com.telralix.cat.bomxray.skeleton.SkeletonBase
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.skeleton.SkeletonField
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import com.telralix.cat.bomxray.skeleton.SyntheticClass
import kotlin.reflect.full.isSuperclassOf

/**
 * A new builder is configured and built on each call, so every caller gets its own graph rather
 * than a shared one.
 */
fun prototype(): MutableGraph<NodeEntity, EdgeEntity> {
    return MutableGraphBuilder<NodeEntity, EdgeEntity>().apply {
        isDirected = true
        // A node can never be linked to itself, so an edge whose source and target are the same
        // node is not allowed.
        allowSelfLoops = false
        // Only one edge is allowed between the same ordered pair of nodes, so a second edge of any
        // kind from A to B is not allowed.
        allowParallelEdges = false

        // The schema registers eleven skeleton node classes, three Java node classes and seven
        // edge classes.
        schema = SchemaBuilder<NodeEntity, EdgeEntity>().apply {
            // skeleton nodes
            node(SkeletonClass::class)
            node(PhantomClass::class)
            node(SyntheticClass::class)
            node(NamespaceNode::class)
            node(SkeletonField::class)
            node(PhantomField::class)
            node(SkeletonMethod::class)
            node(PhantomMethod::class)
            node(SkeletonContainer::class)
            node(PhantomContainer::class)
            node(SkeletonAnnotation::class)

            // java nodes
            node(JavaClass::class)
            node(JavaField::class)
            node(JavaMethod::class)

            // skeleton edges
            edge(Extends::class)
            edge(Implements::class)
            edge(NamespaceOf::class)
            edge(MemberOf::class)
            edge(Contains::class)
            edge(Annotates::class)
            edge(InstanceOf::class)
        }.build()

        // The collector keeps only classes that are subtypes of Entity and leaves out Any, so the
        // index holds just the graph's own node and edge types.
        types = TypeIndex(
            TypeCollector.Builder()
                .filter({ it != Any::class && Entity::class.isSuperclassOf(it) })
                .build()
        )
    }.build()
}

/**
 * The edge runs from subclass to superclass, following the source and target order.
 */
fun MutableGraph<NodeEntity, EdgeEntity>.addExtendsEdge(source: SkeletonClass, target: SkeletonClass): Extends =
    Extends().also { addEdge(source, target, it) }

fun MutableGraph<NodeEntity, EdgeEntity>.addImplementsEdge(source: SkeletonClass, target: SkeletonClass): Implements =
    Implements().also { addEdge(source, target, it) }

fun MutableGraph<NodeEntity, EdgeEntity>.addNamespaceEdge(source: NodeEntity, target: NodeEntity): NamespaceOf =
    NamespaceOf().also { addEdge(source, target, it) }

fun MutableGraph<NodeEntity, EdgeEntity>.addMemberEdge(source: NodeEntity, target: NodeEntity): MemberOf =
    MemberOf().also { addEdge(source, target, it) }

/**
 * Contains points from the container to the class it holds, never the other way.
 */
fun MutableGraph<NodeEntity, EdgeEntity>.addContainsEdge(source: SkeletonContainer, target: SkeletonClass): Contains =
    Contains().also { addEdge(source, target, it) }

/**
 * Annotates points from the annotation to the annotated element, which is the reverse of the
 * direction used by addInstanceOfEdge.
 */
fun MutableGraph<NodeEntity, EdgeEntity>.addAnnotatesEdge(source: SkeletonAnnotation, target: SkeletonBase) =
    Annotates().also { addEdge(source, target, it) }

// The edge runs from the annotated element to the annotation.
fun MutableGraph<NodeEntity, EdgeEntity>.addInstanceOfEdge(source: SkeletonAnnotation, target: SkeletonBase) =
    InstanceOf().also { addEdge(target, source, it) }
