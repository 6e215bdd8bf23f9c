/*
 * Collects node and edge classes in insertion order, ignoring duplicates, and builds a Schema from
 * copies, so later calls leave schemas already built unchanged.
 */
package com.telralix.cat.bomxray.graph.schema

import kotlin.reflect.KClass

class SchemaBuilder<N : Any, E : Any> {
    private val nodeTypes = LinkedHashSet<KClass<out N>>()

    private val edgeTypes = LinkedHashSet<KClass<out E>>()

    fun node(type: KClass<out N>) = apply { nodeTypes.add(type) }

    fun edge(type: KClass<out E>) = apply { edgeTypes.add(type) }

    fun build() = Schema<N, E>(nodeTypes.toSet(), edgeTypes.toSet())
}
