/*
 * Counts a container's entries in progress and gathers the classes found in it. Calls to track and
 * untrack bracket each entry, and close sets the closed flag. Whichever of untrack or close finds
 * the state closed with nothing in flight closes the container, if it is AutoCloseable. An untrack
 * before close never releases, so a container stays open until close is called.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.telralix.cat.bomxray.container.Container
import com.telralix.cat.bomxray.container.ContainerEntry
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tracks the entries of a [Container] in flight; the container is released once closed and no entry is in flight.
 */
open class ContainerState(val container: Container) {
    private val inflight = ConcurrentHashMap.newKeySet<ContainerEntry>()

    private val released = AtomicBoolean()

    private val found = ConcurrentLinkedQueue<SkeletonClass>()

    @Volatile
    var closed = false
        private set

    val classes: List<SkeletonClass>
        get() = found.toList()

    fun track(entry: ContainerEntry) {
        inflight.add(entry)
    }

    fun untrack(entry: ContainerEntry) {
        inflight.remove(entry)
        maybeRelease()
    }

    fun addClass(klass: SkeletonClass) {
        found.add(klass)
    }

    fun close() {
        closed = true
        maybeRelease()
    }

    private fun maybeRelease() {
        // The compareAndSet lets exactly one caller close the container, even when untrack and
        // close race on different threads.
        if (closed && inflight.isEmpty() && released.compareAndSet(false, true)) {
            (container as? AutoCloseable)?.close()
        }
    }
}
