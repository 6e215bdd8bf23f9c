/*
 * Finds standard Java launch methods, public static void main(String[]) that is not abstract or
 * synthetic, in classes whose package passes the namespace filter.
 */
package com.telralix.cat.bomxray.java.callflow2.entrypoint

import com.telralix.cat.bomxray.java.callflow2.workspace2.Workspace2
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethod
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethodDescriptor
import com.telralix.cat.bomxray.java.callflow2.workspace2.atomized
import com.telralix.cat.bomxray.java.callflow2.workspace2.methodName
import com.telralix.cat.bomxray.java.type.JavaArrayType
import com.telralix.cat.bomxray.java.type.JavaString
import com.telralix.cat.bomxray.java.type.JavaVoidType

/**
 * Entry-point is javas static main method entry (public static void main(String[])), filtered by namespaces
 */
internal class JavaMainEntrypointStrategy : NamespaceEntrypointStrategy() {
    override fun create(workspace: Workspace2): Set<WorkspaceMethod> {
        val methodName = "main".methodName
        // Expects one one-dimensional String array parameter and a void return; only an equal
        // descriptor matches, so main() or main(String) is skipped.
        val methodDescriptor = WorkspaceMethodDescriptor(
            listOf(JavaArrayType(JavaString, 1)).atomized,
            JavaVoidType.atomized
        )

        // No class-kind test here, so interfaces are searched too.
        return workspace.methods({ within(it, namespaces) }, {
            !it.qualifiers.hasAny("abstract", "synthetic") &&
                    it.qualifiers.hasAll("public", "static") &&
                    methodName == it.name &&
                    methodDescriptor == it.descriptor
        }).toSet()
    }

    /**
     * Renders as, for example, JAVA_MAIN[com.example].
     */
    override fun toString(): String = "JAVA_MAIN$namespaces"
}
