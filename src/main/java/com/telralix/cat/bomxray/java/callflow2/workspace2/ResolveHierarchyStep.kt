/*
 * Computes, for each workspace class in the shared builder context, the transitive set of
 * supertypes it extends and of interfaces it implements, then has the context record each class's
 * hierarchy. All classes are resolved before any is tracked, so tracking sees every class's lists
 * filled. A worklist walk collects names reachable through one relation and can also pass through
 * a second relation without collecting it.
 */
package com.telralix.cat.bomxray.java.callflow2.workspace2

import com.telralix.cat.bomxray.common.step.Step
import com.telralix.cat.bomxray.common.step.StepContext
import mu.KotlinLogging
import org.springframework.beans.factory.config.ConfigurableBeanFactory
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import java.util.LinkedList

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
class ResolveHierarchyStep : Step {

    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * Set at the start of execute; the lookup helpers below fail if used before that.
     */
    private lateinit var builderContext: Workspace2BuilderContext

    override suspend fun execute(context: StepContext) {
        log.info { "Resolving hierarchy" }

        builderContext = context.attributes.require<Workspace2BuilderContext>()

        for (klass in builderContext.classes) {
            resolveHierarchy(klass)
        }
        for (klass in builderContext.classes) {
            builderContext.trackHierarchy(klass)
        }
    }

    private fun getKlass(name: WorkspaceClassName): WorkspaceClass = builderContext.getClass(name)

    private fun getKlassOrNull(name: WorkspaceClassName): WorkspaceClass? = builderContext.findClass(name)

    private fun resolveHierarchy(klass: WorkspaceClass) {
        log.trace { "Resolve hierarchy: $klass" }
        klass.allExtends = collectHierarchyClasses(
            klass = klass,
            includes = { getKlass(it).extends },
            consider = null
        ).toList()
        // Interfaces inherited through superclasses count too: if A extends B and B implements I,
        // A gets I, because B is walked via consider but not added.
        klass.allImplements = collectHierarchyClasses(
            klass = klass,
            includes = { getKlass(it).implements },
            consider = { getKlass(it).extends }
        ).toList()
    }

    private fun collectHierarchyClasses(
        klass: WorkspaceClass,
        includes: (WorkspaceClassName) -> List<WorkspaceClassName>,
        consider: ((WorkspaceClassName) -> List<WorkspaceClassName>)?
    ): Set<WorkspaceClassName> {
        val result = mutableSetOf<WorkspaceClassName>()
        val queue = LinkedList<WorkspaceClassName>()
        queue += klass.name
        // Lazily drains the queue, so names pushed while iterating are visited as well
        val classNames = sequence {
            while (true) {
                val name = queue.poll() ?: break
                yield(name)
            }
        }
        classNames.forEach { selected ->
            for (className in includes(selected)) {
                // A name already collected is not queued again, so repeats do not re-expand; names
                // missing from the workspace stay in the result but are not expanded.
                if (result.add(className)) {
                    getKlassOrNull(className)?.let {
                        // push puts the name at the front, so the walk goes deep first; the result
                        // keeps insertion order.
                        queue.push(it.name)
                    }
                }
            }
            if (consider != null) {
                for (className in consider(selected)) {
                    getKlassOrNull(className)?.let {
                        queue.push(it.name)
                    }
                }
            }
        }
        return result.takeIf { it.isNotEmpty() } ?: emptySet()
    }
}
