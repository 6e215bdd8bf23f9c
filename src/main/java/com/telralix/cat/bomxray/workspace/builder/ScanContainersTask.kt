/*
 * Walks the source containers with a ContainerScanner. The visitor creates a ContainerState for
 * each container at visitBegin, tracks each accepted entry and submits an InspectEntryTask for it,
 * and closes the state at visitEnd. join waits for the submitted tasks. After that the counters
 * and the closed flags are checked, and one SkeletonContainer per state is added to the builder
 * context's containers list.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.container.Container
import com.telralix.cat.bomxray.container.ContainerEntry
import com.telralix.cat.bomxray.container.ContainerScanner
import com.telralix.cat.bomxray.container.ContainerVisitor
import com.telralix.cat.bomxray.container.SkeletonContainer
import com.telralix.cat.bomxray.workspace.inspect.Inspector
import com.telralix.cat.bomxray.workspace.inspect.InspectorManager
import kotlinx.atomicfu.atomic
import mu.KotlinLogging
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

internal class ScanContainersTask(
    private val inspectors: List<Inspector>,
    private val sources: List<Container>,
) : Task {
    init {
        require(inspectors.isNotEmpty()) { "One or more inspectors are required" }
        require(sources.isNotEmpty()) { "One or more source containers are required" }
    }

    override fun run(context: TaskContext) {
        log.info { "Scanning ${sources.size} containers" }

        val builderContext = context.attributes.require(WorkspaceBuilderContext::class)
        // The synchronized wrapper writes through to the context's own list.
        val containers = Collections.synchronizedList(builderContext.containers)
        val inspector = InspectorManager(inspectors)
        val containerStates = ConcurrentHashMap<Container, ContainerState>()

        val entryCount = atomic(0)
        val classCount = atomic(0)
        val containerVisitor = object : ContainerVisitor {
            override fun visitBegin(container: Container) {
                containerStates[container] = ContainerState(container)
            }

            override fun visitEntry(entry: ContainerEntry) {
                entryCount.getAndAdd(1)

                if (inspector.accept(entry)) {
                    // getValue throws if visitBegin was not called for this entry's container.
                    val state = containerStates.getValue(entry.container)
                    // Tracking happens before submit, so the task's untrack in finally always
                    // follows this track.
                    state.track(entry)

                    context.submit(
                        InspectEntryTask(
                            inspector = inspector,
                            classCount = classCount,
                            entry = entry,
                            state = state
                        )
                    )
                }
            }

            override fun visitEnd(container: Container) {
                val state = containerStates.getValue(container)
                state.close()
            }
        }

        ContainerScanner(containerVisitor).scan(sources)

        // The counters and states are read only after join, once the submitted inspection tasks
        // have finished.
        context.join()

        log.info { "Discovered ${containerStates.keys.size} containers, $entryCount entries, $classCount classes" }

        // An entry count of zero, or a class count of zero, aborts the build with an
        // IllegalStateException.
        check(entryCount.value != 0) { "No container entries visited" }
        check(classCount.value != 0) { "No classes discovered" }

        // Make sure all containers were properly closed
        for ((container, state) in containerStates) {
            check(state.closed) { "Container was not closed: $container" }
        }

        // Expose discovered structure as container object of each source.
        for ((container, state) in containerStates) {
            // coordinates is null for containers that do not implement Container.HasCoordinates.
            val coordinates = (container as? Container.HasCoordinates)?.coordinates
            containers.add(
                element = SkeletonContainer(
                    id = container.id,
                    coordinates = coordinates,
                    classes = state.classes,
                ),
            )
        }
    }

    companion object {
        private val log = KotlinLogging.logger { }
    }
}
