/*
 * A thread-safe map from a class to one value, shared between tasks. set keys a value by its
 * runtime class, so a subclass instance is not found when its supertype is required. require casts
 * the stored value and throws IllegalStateException when no value is stored under that class.
 */
package com.telralix.cat.bomxray.common.task

import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import mu.KotlinLogging
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * Values shared by the tasks of a [TaskManager], keyed by class.
 */
class TaskAttributes {
    private val binding = ConcurrentHashMap<Any, Any>()

    fun <T : Any> put(key: KClass<T>, value: T) = put(key.java, value)

    fun set(value: Any) = put(value::class.java, value)

    private fun put(key: Class<*>, value: Any) {
        log.trace { "Put: $key=$value" }
        binding[key] = value
    }

    fun <T : Any> require(type: KClass<T>): T =
        type.java.cast(binding[type.java] ?: throw IllegalStateException("Missing value for key: ${type.java}"))

    /**
     * Narrows a stored graph to NodeEntity and EdgeEntity type parameters without any check.
     */
    @Suppress("UNCHECKED_CAST")
    fun require(type: KClass<MutableGraph<*, *>>): MutableGraph<NodeEntity, EdgeEntity> =
        require<MutableGraph<*, *>>(type) as MutableGraph<NodeEntity, EdgeEntity>

    inline fun <reified T : Any> require(): T = require(T::class)

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
