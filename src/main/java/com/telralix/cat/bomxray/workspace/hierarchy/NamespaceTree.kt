/*
 * Turns dotted namespace names into a tree under an unnamed root, with one node per prefix. Each
 * child is keyed by its full prefix. For example, a.b yields keys a and a.b.
 */
package com.telralix.cat.bomxray.workspace.hierarchy

class NamespaceTree(private val namespaceNodes: Sequence<NamespaceNode>) {
    val root = NamespaceNode("")

    fun addNamespace(namespace: String) {
        var curr = root
        var partialNamespace = root.name
        namespace.split('.').forEach { chunk ->
            partialNamespace = if (partialNamespace.isBlank()) chunk else "$partialNamespace.$chunk"
            curr = curr.children.computeIfAbsent(partialNamespace) {
                // On a missing key the sequence is filtered, then counted and read, so it must
                // allow repeated iteration.
                val namespaces = namespaceNodes.filter { it.name == partialNamespace }
                when (namespaces.count()) {
                    0 -> NamespaceNode(partialNamespace)
                    1 -> namespaces.first()
                    else -> throw IllegalStateException("Duplicate namespace node exists")
                }
            }
        }
    }
}
