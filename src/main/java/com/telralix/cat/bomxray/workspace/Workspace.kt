package com.telralix.cat.bomxray.workspace

import com.google.common.collect.Multimap
import com.telralix.cat.bomxray.container.SkeletonContainer
import com.telralix.cat.bomxray.skeleton.ClassKinds
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.PhantomClass
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import mu.KotlinLogging
import java.util.function.Predicate

/**
 * A workspace is a collection of containers which hold classes.
 */
class Workspace(
    val entries: Map<ClassName, WorkspaceEntry>,
    val namespaces: Multimap<String, SkeletonClass>,
    val phantoms: Collection<PhantomClass>,
    val extenders: Multimap<ClassName, SkeletonClass>,
    val implementors: Multimap<ClassName, SkeletonClass>,
)
{
    companion object
    {
        private val log = KotlinLogging.logger {}
    }


    fun findEntries(filter: Predicate<WorkspaceEntry>): Sequence<WorkspaceEntry> = entries.values.asSequence().filter { filter.test(it) }


    /**
     * Throws IllegalStateException when the class has no entry, so callers need not handle null.
     */
    fun entry(className: ClassName): WorkspaceEntry = checkNotNull(entries[className]) { "Missing entry for: $className" }


    /**
     * Returns a sequence of descendants for the named class which are available in this workspace.
     */
    fun descendantsOf(className: ClassName): Sequence<SkeletonClass>
    {
        log.trace { "Descendants of: $className" }

        val entry = entry(className)

        // An interface's descendants are its implementors; for any other kind they are its
        // extenders.
        return if (entry.klass.kind == ClassKinds.INTERFACE_KIND)
        {
            entry.implementors.asSequence()
        }
        else
        {
            entry.extenders.asSequence()
        }
    }

    /**
     * Returns a sequence of classes which are assignable to the named class which are available in this workspace.
     */
    fun assignableTo(className: ClassName): Sequence<SkeletonClass>
    {
        log.trace { "Assignable to: $className" }

        val entry = entry(className)

        // The named class comes first, then its descendants. An unknown name throws before any
        // element is produced.
        return sequenceOf(entry.klass) + descendantsOf(className)
    }
}

/**
 * Many entries share one container, so the set keeps each container once.
 */
val Workspace.containers: Collection<SkeletonContainer>
    get() = entries.values.map { it.container }.toSet()

/**
 * One element per entry. A name replaced during registration contributes only its surviving class.
 */
val Workspace.classes: Collection<SkeletonClass>
    get() = entries.values.map { it.klass }
