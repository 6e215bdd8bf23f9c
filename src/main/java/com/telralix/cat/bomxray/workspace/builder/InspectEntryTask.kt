/*
 * Runs the inspector over one container entry, adding every class it reports to the shared
 * container state and bumping the shared class counter once per class.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.container.ContainerEntry
import com.telralix.cat.bomxray.workspace.inspect.InspectorManager
import kotlinx.atomicfu.AtomicInt

/**
 * Inspects a single [ContainerEntry] via [InspectorManager], adding each discovered class to the container's state.
 */
internal class InspectEntryTask(
    private val inspector: InspectorManager,
    private val classCount: AtomicInt,
    val entry: ContainerEntry,
    val state: ContainerState
) : Task {
    override fun run(context: TaskContext) {
        try {
            inspector.inspect(entry) { _, klass ->
                state.addClass(klass)
                classCount.getAndAdd(1)
            }
        } finally {
            // Runs in finally so the entry that ScanContainersTask tracked before submitting this
            // task is untracked even when inspection throws.
            state.untrack(entry)
        }
    }

    override fun toString(): String = ToStringBuilder.create(this)
        .add("entry", entry)
        .build()
}
