/*
 * Scans the configured containers for entries, inspects the accepted ones in parallel and records
 * their containers and classes in the workspace builder context. A scanner runs in a producer
 * coroutine and calls the visitor, which counts entries per container and queues each accepted
 * entry on an unbounded channel. Meanwhile `execute` takes entries from that channel and launches
 * one inspection job per entry. It loops until the scanner has finished, the queue is empty and no
 * job is still running, then rethrows the first recorded failure.
 */
package com.telralix.cat.bomxray.java.callflow2.workspace2

import com.telralix.cat.bomxray.common.step.Step
import com.telralix.cat.bomxray.common.step.StepContext
import com.telralix.cat.bomxray.container.Container
import com.telralix.cat.bomxray.container.ContainerEntry
import com.telralix.cat.bomxray.container.ContainerScanner
import com.telralix.cat.bomxray.container.ContainerVisitor
import com.telralix.cat.bomxray.java.asm.ClassInspector
import com.telralix.cat.bomxray.workspace.inspect.InspectorManager
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import kotlinx.coroutines.channels.Channel
import mu.KotlinLogging
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

@Scope("prototype")
@Component
class ScanContainersStep(
    @Inject private val classInspectorFactory: Provider<ClassInspector>,
    @Inject private val classFactory: WorkspaceClassFactory
) : Step {
    private companion object {
        @JvmStatic
        private val log = KotlinLogging.logger {}
    }

    /**
     * Must be set to a non-empty list before `execute`, which checks it.
     */
    var containers: List<Container> = listOf()

    /**
     * Built once per step instance from a single inspector taken from the provider.
     */
    private val inspector = InspectorManager(listOf(classInspectorFactory.get()))

    private val entryQueue = Channel<ContainerEntry>(capacity = Channel.UNLIMITED)

    /**
     * Filled by `visitBegin`; `getValue` throws for a container whose begin was never visited.
     */
    private val containerStates = ConcurrentHashMap<Container, ContainerState>()

    /**
     * Total entries visited across all containers, whether or not they were accepted.
     */
    private val entryCount = atomic(0)
    /**
     * Classes reported by inspection callbacks, unlike the per-container count, which counts
     * accepted entries.
     */
    private val classCount = atomic(0)

    private val containerVisitor = object : ContainerVisitor {
        override fun visitBegin(container: Container) {
            containerStates[container] = ContainerState(container)
        }

        // The channel is unlimited, so `send` never waits for the consumer and `runBlocking` only
        // bridges the suspend call.
        override fun visitEntry(entry: ContainerEntry) = runBlocking<Unit> {
            entryCount.getAndAdd(1)

            val containerState = containerStates.getValue(entry.container)
            containerState.entryCount.getAndAdd(1)

            if (inspector.accept(entry)) {
                containerState.track(entry)

                entryQueue.send(entry)
                containerState.classCount.getAndAdd(1)
            }
        }

        override fun visitEnd(container: Container) {
            val containerState = containerStates.getValue(container)
            containerState.close()

            // Records counts at scan end; for example, 10 entries with 3 accepted gives
            // `entryCount` 10 and `classCount` 3.
            builderContext.addContainer(
                WorkspaceContainer(
                    container,
                    entryCount = containerState.entryCount.value,
                    classCount = containerState.classCount.value
                )
            )
        }
    }

    /**
     * Read by `visitEnd` on the producer, so it must be assigned before the producer starts.
     */
    private lateinit var builderContext: Workspace2BuilderContext

    override suspend fun execute(context: StepContext) {
        check(containers.isNotEmpty()) { "One or more containers are required" }

        log.info { "Scanning ${containers.size} containers" }

        // Assigned before the producer launches, because `visitEnd` uses it.
        builderContext = context.attributes.require()

        // the first failure of the scan or an inspection; it cancels the scope and is rethrown once the scan ends
        val failure = atomic<Throwable?>(null)
        val scope = CoroutineScope(Dispatchers.Default + CoroutineExceptionHandler { _, e -> failure.compareAndSet(null, e) })

        val producer: Job = scope.launch {
            ContainerScanner(containerVisitor).scan(containers)
        }

        val inflightJobs = mutableListOf<Job>()

        log.info { "Inspecting entries" }

        while (true) {
            // The timeout lets the loop check for completion regularly; a plain `receive` would
            // suspend forever, since the channel is only closed after the loop.
            val entry = withTimeoutOrNull(500) { entryQueue.receive() }
            if (entry != null) {
                // TODO: Constrain parallelism
                val job = scope.launch(Dispatchers.Default) {
                    val containerState = containerStates.getValue(entry.container)
                    try {
                        inspector.inspect(entry) { _, klass ->
                            builderContext.addClass(classFactory.create(klass) { className ->
                                builderContext.addInstantiatedClass(className)
                            })
                            classCount.getAndAdd(1)
                        }
                    } finally {
                        // Runs in `finally` so the entry is untracked even when inspection throws.
                        containerState.untrack(entry)
                    }
                }
                inflightJobs.add(job)
                log.trace { "Added job; inflight-jobs: ${inflightJobs.size}" }
            } else {
                log.trace { "Waiting for jobs to finish; inflight-jobs: ${inflightJobs.size}" }
                // TODO: Optimize this to be incremental vs complete filter when filtering
                inflightJobs.removeAll { it.isCompleted }

                // The `isEmpty` check keeps entries sent after the last timeout from being
                // dropped.
                if (producer.isCompleted && inflightJobs.isEmpty() && entryQueue.isEmpty) break
                else yield()
            }
        }

        log.info { "Inspected ${entryCount.value} entries; discovered ${classCount.value} classes" }

        // The producer has already completed here, so this returns immediately.
        producer.join()
        entryQueue.close()
        failure.value?.let { throw it }
    }
}
