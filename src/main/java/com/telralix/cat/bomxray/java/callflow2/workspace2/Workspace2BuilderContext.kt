/*
 * Accumulates containers, classes, instantiated class names and supertype-to-subtype maps while
 * build steps run, then hands these same mutable collections to Workspace2 without copying them.
 * All classes must be added before trackHierarchy runs, because it records only supertypes that
 * are already present.
 */
package com.telralix.cat.bomxray.java.callflow2.workspace2

import kotlinx.atomicfu.atomic
import mu.KotlinLogging

class Workspace2BuilderContext {
    private val containers = mutableListOf<WorkspaceContainer>()
    private val _classes = mutableMapOf<WorkspaceClassName, WorkspaceClass>()
    val classes: Sequence<WorkspaceClass> get() = _classes.values.asSequence()

    fun addContainer(container: WorkspaceContainer) {
        containers += container
    }

    /**
     * A later class with the same name replaces the earlier one in the map; the duplicate is only
     * counted and traced.
     */
    fun addClass(klass: WorkspaceClass) {
        val existing = synchronized(_classes) {
            _classes.put(klass.name, klass)
        }

        if (existing != null) {
            duplicateClasses += 1
            log.trace { "Duplicate class: ${klass.name}" }
        }
    }

    /**
     * Throws NoSuchElementException when the name was never added; findClass returns null instead.
     */
    fun getClass(className: WorkspaceClassName): WorkspaceClass =
        _classes.getValue(className)

    fun findClass(className: WorkspaceClassName): WorkspaceClass? = _classes[className]

    fun addInstantiatedClass(className: WorkspaceClassName) {
        synchronized(instantiatedClassNames) {
            instantiatedClassNames += className
        }
    }

    /**
     * Example: if B extends A but A is added only after B is tracked, A's extenders never include
     * B.
     */
    fun trackHierarchy(klass: WorkspaceClass) {
        klass.allExtends.forEach {
            if (_classes.containsKey(it)) {
                extenders.computeIfAbsent(it) { mutableSetOf() }.add(klass)
            }
        }

        klass.allImplements.forEach {
            if (_classes.containsKey(it)) {
                implementors.computeIfAbsent(it) { mutableSetOf() }.add(klass)
            }
        }
    }

    private val duplicateClasses = atomic(0)
    private val instantiatedClassNames = mutableSetOf<WorkspaceClassName>()
    private val extenders = mutableMapOf<WorkspaceClassName, MutableSet<WorkspaceClass>>()
    private val implementors = mutableMapOf<WorkspaceClassName, MutableSet<WorkspaceClass>>()

    fun makeWorkspace(): Workspace2 = Workspace2(
        containers, _classes, instantiatedClassNames, extenders, implementors
    )

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
