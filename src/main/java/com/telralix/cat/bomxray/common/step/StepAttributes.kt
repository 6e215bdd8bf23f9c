/*
 * Holds a mutable key-value bag whose typed overloads all key by Java Class. A put with a KClass,
 * a reified type or set therefore stores under the same kind of key that the typed get and require
 * read back. A missing entry gives null from get and an IllegalStateException from require.
 */
package com.telralix.cat.bomxray.common.step

import mu.KotlinLogging
import kotlin.reflect.KClass

class StepAttributes {
    private val binding = mutableMapOf<Any, Any>()

    val keys: Set<Any>
        get() = binding.keys

    fun put(
        key: Any,
        value: Any,
    ) {
        log.trace { "Put: $key=$value" }
        binding[key] = value
    }

    fun <T : Any> put(
        key: KClass<T>,
        value: T,
    ) {
        put(key.java, value)
    }

    inline fun <reified T> put(value: Any) {
        put(T::class.java, value)
    }

    /**
     * Keys by the runtime class: set(ArrayList()) is found by get(ArrayList::class) but not by
     * get(List::class).
     */
    fun set(value: Any) {
        put(value::class.java, value)
    }

    operator fun get(key: Any): Any? = binding.get(key)

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(type: Class<T>): T? = get(type as Any) as T?

    operator fun <T : Any> get(type: KClass<T>): T? = get(type.java)

    fun require(key: Any): Any = binding[key] ?: throw IllegalStateException("Missing value for key: $key")

    @Suppress("UNCHECKED_CAST")
    fun <T> require(type: Class<T>): T = require(type as Any) as T

    fun <T : Any> require(type: KClass<T>): T = require(type.java)

    inline fun <reified T : Any> require(): T = require(T::class)

    /**
     * The factory runs only when nothing is stored under T's class, and its result is kept for
     * later calls.
     */
    inline fun <reified T : Any> getOrPut(factory: () -> T): T {
        var value = get<T>(T::class)
        if (value == null) {
            value = factory()
            put(T::class, value)
        }
        return value
    }

    fun remove(key: Any) {
        log.trace { "Remove: $key" }
        binding.remove(key)
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
