/*
 * Walks a list of containers, reporting each container's begin and end, its non-container entries
 * and any skipped containers to the visitor, and returns the containers actually scanned, in scan
 * order. scan seeds the queue and result list held in fields. process drains that queue lazily, so
 * nested containers that scanNested adds mid-scan are reached too. The fields are reset to null
 * afterwards, and one instance keeps only one queue, so overlapping scans on the same scanner
 * would share it.
 */
package com.telralix.cat.bomxray.container

import mu.KotlinLogging
import java.util.LinkedList
import java.util.function.Predicate

/**
 * Scans [ContainerEntry]'s given a [Container].
 */
class ContainerScanner(private val visitor: ContainerVisitor) {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    enum class NestedMode {
        IGNORE,
        PUSH,
        APPEND
    }

    /**
     * How nested containers are handled; ignored, or pushed onto or appended to the queue.
     */
    var nestMode = NestedMode.PUSH

    /**
     * Container inclusion filter; defaults to accept-all.
     */
    var containerFilter = Predicate<Container> { true }

    /**
     * Entry inclusion filter; defaults to accept-all.
     */
    var entryFilter = Predicate<ContainerEntry> { true }

    /**
     * Scan Containers.
     */
    fun scan(containers: List<Container>): List<Container> {
        log.debug { "Scanning ${containers.size} containers" }
        // An empty list fails here, before any queue or result state is set up.
        require(containers.isNotEmpty()) { "At least one container must be given" }

        queue = LinkedList(containers)
        scanned = LinkedList()

        process()

        val result = scanned!!

        queue = null
        scanned = null

        return result
    }

    private var queue: LinkedList<Container>? = null

    private var scanned: LinkedList<Container>? = null

    private fun process() {
        var scannedCount = 0
        var skippedCount = 0

        // drains the queue lazily, so containers queued while scanning are picked up too
        val containers = sequence<Container> {
            while (true) {
                val next = queue?.poll() ?: break
                yield(next)
            }
        }

        containers.forEach {
            if (containerFilter.test(it)) {
                scanContainer(it)
                scannedCount++
            } else {
                log.debug { "Skipping container: $it" }
                visitor.visitSkipped(it)
                skippedCount++
            }
        }

        log.debug { "Scanned $scannedCount; skipped $skippedCount" }
    }

    private fun scanContainer(container: Container) {
        // A size of -1 means the entry count is unknown, so the log shows "?" instead.
        val size = if (container.size == -1) "?" else container.size

        log.debug { "Scanning: $container; $size entries" }

        try {
            visitor.visitBegin(container)
            container.forEach {
                if (entryFilter.test(it)) {
                    scanEntry(it)
                } else {
                    log.debug { "Skipping entry: $it" }
                }
            }
        } finally {
            // visitEnd runs even when visitBegin or an entry throws, but then the add below is
            // skipped, so a failed container never appears in the result.
            visitor.visitEnd(container)
        }

        scanned!!.add(container)
    }

    private fun scanEntry(entry: ContainerEntry) {
        log.trace { "Entry: $entry" }

        // nested containers are either queued for scanning or ignored entirely
        if (entry.type.isContainer) {
            if (nestMode != NestedMode.IGNORE) {
                scanNested(entry)
            } else {
                log.debug { "Skipping nested: $entry" }
            }
        } else {
            visitor.visitEntry(entry)
        }
    }

    private fun scanNested(entry: ContainerEntry) {
        val container = entry.asContainer()
        log.debug { "Queuing nested: [$nestMode] $container" }

        when (nestMode) {
            NestedMode.PUSH -> {
                // PUSH puts the nested container at the head, so it is scanned right after its
                // parent: with queue [A, C] and B inside A, the order is A, B, C; APPEND gives A,
                // C, B.
                queue!!.push(container)
            }
            NestedMode.APPEND -> {
                queue!!.add(container)
            }
            else -> throw RuntimeException("Unexpected nesting: $nestMode")
        }
    }
}
