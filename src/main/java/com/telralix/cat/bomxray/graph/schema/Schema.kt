package com.telralix.cat.bomxray.graph.schema

import kotlin.reflect.KClass

/**
 * The node and edge types of a graph.
 */
class Schema<N : Any, E : Any>(val nodeTypes: Set<KClass<out N>>, val edgeTypes: Set<KClass<out E>>)
