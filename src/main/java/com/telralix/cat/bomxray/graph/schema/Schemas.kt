/*
 * Attaches a Schema to a graph from outside it, through a map with weak keys, so an entry lapses
 * once its graph is collected.
 */
package com.telralix.cat.bomxray.graph.schema

import com.google.common.collect.MapMaker
import com.telralix.cat.bomxray.graph.Graph

/**
 * Weak keys are compared by identity, so two equal graphs keep separate schemas.
 */
private val schemas = MapMaker().weakKeys().makeMap<Graph<*, *>, Schema<*, *>>()

/**
 * The [Schema] attached to a graph, if any.
 */
@Suppress("UNCHECKED_CAST")
var <N : Any, E : Any> Graph<N, E>.schema: Schema<N, E>?
    get() = schemas[this] as Schema<N, E>?
    set(value) {
        if (value == null) schemas.remove(this) else schemas[this] = value
    }
