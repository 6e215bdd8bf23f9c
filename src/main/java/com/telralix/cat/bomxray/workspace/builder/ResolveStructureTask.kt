/*
 * Computes each workspace entry's full set of superclasses and interfaces, then inverts those sets
 * into the shared extenders and implementors multimaps and also groups classes by namespace. All
 * maps come from the WorkspaceBuilderContext attribute, which must be present when run starts. The
 * lateinit fields are assigned only in run, so the private helpers must not be called before it.
 * The reverse mappings are copied onto entries only after every entry has been resolved, so each
 * entry receives its complete extender and implementor collections.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.google.common.collect.Multimap
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.workspace.WorkspaceEntry
import mu.KotlinLogging
import java.util.LinkedHashSet
import java.util.LinkedList

internal class ResolveStructureTask : Task {
    private lateinit var entries: Map<ClassName, WorkspaceEntry>
    private lateinit var namespaces: Multimap<String, SkeletonClass>
    private lateinit var extenders: Multimap<ClassName, SkeletonClass>
    private lateinit var implementors: Multimap<ClassName, SkeletonClass>

    override fun run(context: TaskContext) {
        log.info { "Resolving class structure" }

        val builderContext = context.attributes.require(WorkspaceBuilderContext::class)
        entries = builderContext.entries
        namespaces = builderContext.namespaces
        extenders = builderContext.extenders
        implementors = builderContext.implementors

        for (entry in entries.values) {
            resolveStructure(entry)
        }
        for (className in extenders.keys()) {
            // entryOf throws if a class that was named as a supertype has no entry in the
            // workspace.
            entryOf(className).extenders = extenders[className]
        }
        for (className in implementors.keys()) {
            entryOf(className).implementors = implementors[className]
        }
    }

    private fun resolveStructure(entry: WorkspaceEntry) {
        log.trace { "Resolve structure: ${entry.klass}" }
        // Classes whose name has no namespace are grouped under UNKNOWN_NAMESPACE.
        namespaces.put(entry.klass.name.namespace ?: UNKNOWN_NAMESPACE, entry.klass)

        // All super-classes
        entry.allSupers = supersOf(entry.klass)
        for (superClass in entry.allSupers) {
            extenders.put(superClass.name, entry.klass)
        }
        entry.allInterfaces = interfacesOf(entry.klass)
        for (interfaceClass in entry.allInterfaces) {
            implementors.put(interfaceClass.name, entry.klass)
        }
    }

    private fun supersOf(klass: SkeletonClass): Set<SkeletonClass> = collectHierarchyClasses(
        klass = klass,
        includes = SkeletonClass::supers,
        consider = null
    )

    private fun interfacesOf(klass: SkeletonClass): Set<SkeletonClass> = collectHierarchyClasses(
        klass = klass,
        includes = SkeletonClass::interfaces,
        consider = SkeletonClass::supers
    )

    /**
     * Every class named in a supers or interfaces set must have an entry, or resolution fails with
     * an IllegalStateException.
     */
    private fun entryOf(className: ClassName): WorkspaceEntry = checkNotNull(
        entries[className]
    ) { "Missing entry for class-name: $className" }

    private fun collectHierarchyClasses(
        klass: SkeletonClass,
        includes: (SkeletonClass) -> Set<ClassName>,
        consider: ((SkeletonClass) -> Set<ClassName>)?
    ): Set<SkeletonClass> {
        val result: MutableSet<SkeletonClass> = LinkedHashSet()
        val queue: LinkedList<SkeletonClass> = LinkedList()
        queue.add(klass)

        // Lazily drains the queue, so classes pushed while iterating are processed as well
        val classes = sequence {
            do {
                val item = queue.poll()?.also { yield(it) }
            } while (item != null)
        }

        for (selected in classes) {
            // Select some of the class' explicit classes (names)
            for (className: ClassName in includes(selected)) {
                val entry = entryOf(className)
                if (result.add(entry.klass)) {
                    // Prepended to queue, if this is a new match
                    queue.push(entry.klass)
                }
            }

            // Each matching class is processed too, but we don't select their "supers" directly
            if (consider != null) {
                for (className: ClassName in consider(selected)) {
                    val entry = entryOf(className)
                    queue.push(entry.klass)
                }
            }
        }
        return result
    }

    companion object {
        private val log = KotlinLogging.logger {}
        const val UNKNOWN_NAMESPACE = "<unknown>"
    }
}
