/*
 * Fills the builder context's entry map, keyed by class name, from the given containers plus any
 * containers already in the context. When names clash, a later container's class replaces an
 * earlier one. Every name seen more than once is recorded so that it can be counted in a warning
 * or, when purgeDuplicates is set, dropped. Any phantom class declared in a container aborts the
 * run.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.google.common.collect.LinkedHashMultimap
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.container.SkeletonContainer
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.workspace.WorkspaceEntry
import mu.KotlinLogging

/**
 * Register classes from one or more [SkeletonContainer].
 */
class RegisterClassesTask(private val models: List<SkeletonContainer>) : Task
{
    companion object
    {
        private val log = KotlinLogging.logger {}
    }

    /**
     * If `true`, then all entries of classes detected as duplicates are removed.
     */
    var purgeDuplicates = false

    override fun run(context: TaskContext)
    {
        log.info { "Register classes" }

        val ctx = context.attributes.require(WorkspaceBuilderContext::class)

        val containers = ctx.containers
        val entries = ctx.entries

        // Models are appended to the context's containers, so an empty model list passes as long
        // as the context already holds a container.
        containers.addAll(models)

        if (containers.isEmpty())
        {
            throw IllegalStateException("One or more skeleton containers required")
        }

        val duplicateClasses = LinkedHashMultimap.create<ClassName, WorkspaceEntry>()

        for (container in containers)
        {
            log.debug { "Register: $container" }

            for (klass in container.classes)
            {
                log.trace { "Register: $klass" }

                if (klass.isPhantom)
                {
                    throw IllegalStateException("Phantom `$klass` declared in container: $container")
                }

                val className = klass.name

                val entry = WorkspaceEntry(container, klass)
                val replaced = entries.put(className, entry)
                if (replaced != null)
                {
                    // On the first clash both entries are recorded, which makes the name a key;
                    // later clashes for that name add no new key.
                    if (!duplicateClasses.containsKey(className))
                    {
                        duplicateClasses.put(className, entry)
                    }
                    duplicateClasses.put(className, replaced)

                    log.trace { "Duplicate class: $className; $klass (${entry.container.id}) replaces ${replaced.klass} (${replaced.container.id})" }
                }
            }
        }

        if (!duplicateClasses.isEmpty())
        {
            // This counts distinct class names, not replaced entries.
            log.warn { "Detected ${duplicateClasses.keySet().size} duplicate classes" }

            if (purgeDuplicates)
            {
                log.warn { "Purging duplicate entries" }

                for (className in duplicateClasses.keySet())
                {
                    // Removal is by name, so the surviving entry goes too, and the class is left
                    // with no entry at all.
                    entries.remove(className)
                }
            }
        }
    }
}
