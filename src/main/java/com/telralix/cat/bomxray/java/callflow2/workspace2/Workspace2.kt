/*
 * Answers read-only queries over the class graph that Workspace2BuilderContext assembles:
 * containers, classes by name, methods, instantiated class names, and reverse maps from a
 * supertype name to the classes that extend or implement it. Upward lookups read each class's own
 * allExtends and allImplements and drop names not in the class map. Downward lookups read the
 * precomputed maps. Listings return lazy sequences, so predicates run only as the caller consumes
 * them.
 */
package com.telralix.cat.bomxray.java.callflow2.workspace2

class Workspace2(
    private val containers: List<WorkspaceContainer>,
    private val classes: Map<WorkspaceClassName, WorkspaceClass>,
    private val instantiatedClassNames: Set<WorkspaceClassName>,
    private val extenders: Map<WorkspaceClassName, Set<WorkspaceClass>>,
    private val implementors: Map<WorkspaceClassName, Set<WorkspaceClass>>,
) {
    val containerCount: Int get() = containers.size

    fun containers(predicate: (WorkspaceContainer) -> Boolean = { true }): Sequence<WorkspaceContainer> =
        containers.asSequence().filter(predicate)

    val classCount: Int get() = classes.size

    fun classes(predicate: (WorkspaceClass) -> Boolean = { true }): Sequence<WorkspaceClass> =
        classes.values.asSequence().filter(predicate)

    fun classOrNull(className: WorkspaceClassName): WorkspaceClass? =
        classes[className]

    fun extendersOf(className: WorkspaceClassName): Sequence<WorkspaceClass> =
        extenders[className]?.asSequence() ?: emptySequence()

    fun supersOf(className: WorkspaceClassName): Sequence<WorkspaceClass> {
        val klass = classOrNull(className) ?: return emptySequence()
        return klass.allExtends.asSequence().mapNotNull(::classOrNull)
    }

    fun implementorsOf(className: WorkspaceClassName): Sequence<WorkspaceClass> =
        implementors[className]?.asSequence() ?: emptySequence()

    fun interfacesOf(className: WorkspaceClassName): Sequence<WorkspaceClass> {
        val klass = classOrNull(className) ?: return emptySequence()
        return klass.allImplements.asSequence().mapNotNull(::classOrNull)
    }

    /**
     * Yields the type itself first, but only when it is in the class map, followed by its
     * implementors and then its extenders.
     */
    fun assignableTo(className: WorkspaceClassName): Sequence<WorkspaceClass> {
        val descendants = implementorsOf(className) + extendersOf(className)
        return classOrNull(className)?.let { sequenceOf(it) + descendants } ?: descendants
    }

    fun lineageOf(className: WorkspaceClassName): Sequence<WorkspaceClass> {
        val klass = classOrNull(className) ?: return emptySequence()
        return sequenceOf(klass) + klass.allExtends.asSequence().mapNotNull(::classOrNull)
    }

    /**
     * Looks only in the methods list of the class named by the signature's owner, matching both
     * name and descriptor; returns null when that owner is not in the class map.
     */
    fun methodOrNull(signature: WorkspaceMethodSignature): WorkspaceMethod? {
        val klass = classOrNull(signature.owner) ?: return null
        return klass.methods.firstOrNull { it.name == signature.name && it.descriptor == signature.descriptor }
    }

    val methodCount: Int get() = classes.values.sumOf { it.methods.size }

    /**
     * The parameters shadow the member names: classes(classes) calls the class listing with the
     * class predicate, and the method predicate then filters each class's methods.
     */
    fun methods(classes: (WorkspaceClass) -> Boolean = { true },
                methods: (WorkspaceMethod) -> Boolean = { true }): Sequence<WorkspaceMethod> =
        classes(classes).flatMap { it.methods.filter(methods) }

    fun isInstantiated(className: WorkspaceClassName): Boolean =
        className in instantiatedClassNames
}
