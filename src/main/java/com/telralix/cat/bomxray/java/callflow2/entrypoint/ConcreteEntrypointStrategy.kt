/*
 * Takes every method that is not abstract or synthetic, of any visibility, from classes that pass
 * the namespace filter and are not interfaces or annotations.
 */
package com.telralix.cat.bomxray.java.callflow2.entrypoint

import com.telralix.cat.bomxray.java.callflow2.workspace2.Workspace2
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethod
import com.telralix.cat.bomxray.skeleton.ClassKinds

/**
 * Entry-point are methods that are NOT abstract and NOT synthetic
 */
internal class ConcreteEntrypointStrategy : NamespaceEntrypointStrategy() {
    override fun create(workspace: Workspace2): Set<WorkspaceMethod> {
        return workspace.methods({
            // An empty namespace list lets every class through this filter.
            within(it, namespaces) && (it.kind !in setOf(ClassKinds.INTERFACE_KIND, ClassKinds.ANNOTATION_KIND))
        }, {
            !it.qualifiers.hasAny("abstract", "synthetic")
        }).toSet()
    }

    override fun toString(): String = "CONCRETE$namespaces"
}
