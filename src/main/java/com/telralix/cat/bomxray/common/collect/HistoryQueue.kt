package com.telralix.cat.bomxray.common.collect

import com.google.common.collect.ImmutableSet
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * Similar to a [java.util.Deque], maintains a history of previous items.
 * New items are only queued if they have not been previously seen.
 *
 * Backed by a [ConcurrentLinkedDeque] for lockless concurrency,
 * with realtime operations not guaranteed to be fully consistent.
 *
 * Not guaranteed to operate correctly with `null`-items.
 *
 * NOTE: [history] maintains a reference to every item queued,
 * so its size should be considered when working with large sets of data
 * or a long-running process.
 */
class HistoryQueue<T : Any>() : MutableCollection<T> {
    companion object {
        private val log = mu.KotlinLogging.logger {}
    }

    constructor(items: Collection<T>) : this() {
        this.addAll(items)
    }

    /**
     * Maintain a queue of items.
     */
    private val queue = ConcurrentLinkedDeque<T>()

    /**
     * Remember previously seen items.
     */
    private val memory: MutableSet<T> = Collections.synchronizedSet(LinkedHashSet<T>())

    //
    // properties
    //

    override val size: Int
        get() = queue.size

    /**
     * Throws NoSuchElementException when the queue is empty.
     */
    val first: T
        get() = queue.first()

    val last: T
        get() = queue.last()

    /**
     * Copies under the set's own lock, since iterating a synchronized set is only safe while
     * holding it.
     */
    val history: Set<T>
        get() = synchronized(memory) { ImmutableSet.copyOf(memory) }

    //
    // collection operations
    //

    override fun contains(element: T): Boolean =
        queue.contains(element)

    override fun containsAll(elements: Collection<T>): Boolean =
        queue.containsAll(elements)

    override fun isEmpty(): Boolean =
        queue.isEmpty()

    override fun iterator(): MutableIterator<T> =
        queue.iterator()

    //
    // insert
    //

    private fun insert(item: T, first: Boolean): Boolean =
        if (memory.add(item)) {
            if (first) {
                queue.addFirst(item)
            }
            else {
                queue.addLast(item)
            }
            true
        }
        else {
            log.trace {"Ignoring item; previously queued: $item"}
            false
        }

    //
    // prepend
    //

    fun push(item: T): Boolean =
        insert(item, true)

    //
    // append
    //

    fun append(item: T): Boolean =
        insert(item, false)

    //
    // poll
    //

    fun poll(): T? =
        queue.poll()

    //
    // add
    //

    override fun add(element: T): Boolean =
        append(element)

    /**
     * True if at least one element was newly queued; repeats within elements are dropped after the
     * first.
     */
    override fun addAll(elements: Collection<T>): Boolean {
        var added = false
        elements.forEach { item ->
            if (this.add(item)) {
                added = true
            }
        }
        return added
    }

    //
    // clear
    //

    override fun clear() {
        // Leaves the history intact, so cleared items still cannot be queued again; reset forgets
        // them.
        queue.clear()
    }

    fun reset() {
        this.clear()
        this.memory.clear()
    }

    //
    // delete
    //

    // TODO: Evaluate if removing items should impact the history and allow the item to be queued again.

    override fun remove(element: T): Boolean =
        queue.remove(element)

    override fun removeAll(elements: Collection<T>): Boolean =
        queue.removeAll(elements.toSet())

    override fun retainAll(elements: Collection<T>): Boolean =
        queue.retainAll(elements.toSet())

    //
    // misc
    //

    fun asSequence(): Sequence<T> = sequence {
        // Drains the queue: each yielded element is removed, and items queued during iteration are
        // yielded too, until a poll finds it empty.
        while (true) {
            val element = poll() ?: break
            yield(element)
        }
    }

    override fun toString() = "${javaClass.simpleName}(" +
        "queue=$queue, " +
        "history=$memory" +
    ")"
}
