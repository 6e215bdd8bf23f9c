package com.telralix.cat.bomxray.graph.index

import kotlin.reflect.KClass

/**
 * An index of the nodes and edges of a graph by type, in insertion order.
 */
class TypeIndex(val collector: TypeCollector = TypeCollector.DEFAULT) {
    private val all = LinkedHashSet<Any>()

    private val byType = HashMap<KClass<*>, MutableSet<Any>>()

    /**
     * A snapshot of every node and edge that is an instance of [type].
     */
    fun <T : Any> find(type: KClass<T>): Sequence<T> {
        val found = if (type in collector.collect(type)) byType[type].orEmpty() else all.filter(type::isInstance)
        @Suppress("UNCHECKED_CAST")
        return (found.toList() as List<T>).asSequence()
    }

    inline fun <reified T : Any> find(): Sequence<T> = find(T::class)

    internal fun add(entity: Any) {
        if (all.add(entity)) collector.collect(entity::class).forEach { byType.getOrPut(it) { LinkedHashSet() }.add(entity) }
    }

    internal fun remove(entity: Any) {
        if (all.remove(entity)) collector.collect(entity::class).forEach { byType[it]?.remove(entity) }
    }
}
