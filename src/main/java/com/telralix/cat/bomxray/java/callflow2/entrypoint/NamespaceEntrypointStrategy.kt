package com.telralix.cat.bomxray.java.callflow2.entrypoint

import com.telralix.cat.bomxray.java.callflow2.workspace2.Workspace2
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceClass
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethod

/**
 * Entry-point are JVM specific and filtered by namespaces (list of prefixes or regular expressions that match package dot-separated names)
 * All methods from all classes, but not abstract and not synthetic
 */
internal open class NamespaceEntrypointStrategy : EntrypointStrategy {
    /**
     * Assigning rebuilds the matchers: each entry becomes a regex matcher if RegexMatcher.isRegex
     * accepts it, otherwise a prefix matcher.
     */
    var namespaces: List<String> = emptyList()
        set(value) {
            field = value
            matchers = value.map { namespace ->
                if (RegexMatcher.isRegex(namespace)) RegexMatcher.create(namespace)
                else PrefixMatcher(namespace)
            }
        }

    private var matchers: List<NamespaceMatcher> = emptyList()

    override fun create(workspace: Workspace2): Set<WorkspaceMethod> {
        return workspace.methods({
            within(it, namespaces)
        }, {
            !it.qualifiers.hasAny("abstract", "synthetic")
        }).toSet()
    }

    protected fun within(workspaceClass: WorkspaceClass, namespaces: List<String>): Boolean {
        // An empty list accepts every class, even one with no namespace.
        if (namespaces.isEmpty()) return true

        // Once any namespace is set, classes without a namespace are rejected.
        val namespace = workspaceClass.name.namespace
        namespace ?: return false

        // Namespaces are slash-separated while matchers expect dotted package names, e.g. a/b/c
        // becomes a.b.c.
        val packageName = namespace.replace("/", ".")

        return matchers.any { it.match(packageName) }
    }
}
