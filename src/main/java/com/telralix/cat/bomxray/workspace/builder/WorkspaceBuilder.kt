/*
 * Collects inspectors, source containers, skeleton containers and an optional body cache. A call
 * to build then runs a chain of tasks over one shared context and wraps the results in a
 * Workspace. The scan task is added only when source containers were given, and the cache task
 * only when a cache is set. The registration, class resolution and structure resolution tasks are
 * added on every build, in that order, after the scan task and before the cache task.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.telralix.cat.bomxray.common.task.TaskAttributes
import com.telralix.cat.bomxray.common.task.TaskManager
import com.telralix.cat.bomxray.container.Container
import com.telralix.cat.bomxray.container.SkeletonContainer
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.workspace.Workspace
import com.telralix.cat.bomxray.workspace.inspect.Inspector
import mu.KotlinLogging
import java.util.concurrent.Executors

/**
 * Builds a [Workspace] from source containers (scanned by inspectors) and pre-built skeleton containers.
 */
class WorkspaceBuilder(private val classNameFactory: ClassNameFactory)
{
    companion object
    {
        private val log = KotlinLogging.logger {}
    }

    private val inspectors = mutableListOf<Inspector>()

    private val containers = mutableListOf<Container>()

    private val models = mutableListOf<SkeletonContainer>()

    var methodBodyCache: MethodBodyCache? = null

    /**
     * Sizes the fixed thread pool that build creates; defaults to the number of available
     * processors.
     */
    var threadCount: Int = Runtime.getRuntime().availableProcessors()

    fun inspector(inspector: Inspector) = apply { inspectors += inspector }

    fun container(container: Container) = apply { containers += container }

    fun containers(containers: List<Container>) = apply { this.containers += containers }

    fun model(model: SkeletonContainer) = apply { models += model }

    fun build(): Workspace
    {
        log.info { "Building workspace; ${containers.size} containers, ${models.size} models" }

        // Storing the context in the task attributes lets the tasks run by the manager reach this
        // same instance, whose collections are read after run returns.
        val context = WorkspaceBuilderContext()
        val attributes = TaskAttributes()
        attributes.set(context)

        // each task reads what the ones before it wrote
        TaskManager.Builder()
            .executor(Executors.newFixedThreadPool(threadCount))
            .attributes(attributes)
            .apply {
                if (containers.isNotEmpty())
                {
                    task(ScanContainersTask(inspectors, containers))
                }
            }
            .task(RegisterClassesTask(models))
            .task(ResolveClassesTask(classNameFactory))
            .task(ResolveStructureTask())
            .apply { methodBodyCache?.let { task(MethodBodyCacheTask(it)) } }
            .build().run()

        // Phantoms are passed as the map's values, without their name keys.
        return Workspace(context.entries, context.namespaces, context.phantoms.values, context.extenders, context.implementors)
    }
}
