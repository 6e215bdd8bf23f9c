package com.telralix.cat.bomxray.graph.index

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.full.allSuperclasses

/**
 * Collects the types an entity class is indexed under: the class and its supertypes that pass the filter.
 */
class TypeCollector private constructor(private val filter: (KClass<*>) -> Boolean) {
    companion object {
        val DEFAULT = Builder().build()
    }

    private val cache = ConcurrentHashMap<KClass<*>, Set<KClass<*>>>()

    fun collect(type: KClass<*>): Set<KClass<*>> =
        cache.computeIfAbsent(type) { (listOf(type) + type.allSuperclasses).filterTo(LinkedHashSet(), filter) }

    class Builder {
        private var filter: (KClass<*>) -> Boolean = { it != Any::class }

        fun filter(predicate: (KClass<*>) -> Boolean) = apply { filter = predicate }

        fun build() = TypeCollector(filter)
    }
}
