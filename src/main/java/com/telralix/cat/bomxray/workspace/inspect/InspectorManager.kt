/*
 * Runs each inspector that accepts an entry and passes every extracted class, with its inspector,
 * to a consumer.
 */
package com.telralix.cat.bomxray.workspace.inspect

import com.telralix.cat.bomxray.container.ContainerEntry
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import mu.KotlinLogging

/**
 * Applies [Inspector]'s to entries; an entry that fails to inspect is logged and skipped.
 */
class InspectorManager(private val inspectors: List<Inspector>) {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    fun accept(entry: ContainerEntry): Boolean = inspectors.any { it.accept(entry) }

    /**
     * One entry can yield several classes, one per accepting inspector, in list order. With no
     * inspector accepting it, the consumer is never called.
     */
    fun inspect(entry: ContainerEntry, consumer: (Inspector, SkeletonClass) -> Unit) {
        for (inspector in inspectors) {
            if (inspector.accept(entry)) {
                val klass = try {
                    inspector.extract(entry)
                } catch (e: Exception) {
                    log.warn(e) { "Failed to inspect: $entry" }
                    continue
                }
                consumer(inspector, klass)
            }
        }
    }
}
