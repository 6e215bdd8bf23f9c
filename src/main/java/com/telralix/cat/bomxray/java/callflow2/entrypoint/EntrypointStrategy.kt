package com.telralix.cat.bomxray.java.callflow2.entrypoint

import com.telralix.cat.bomxray.java.callflow2.workspace2.Workspace2
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethod

/**
 * Selects the entry-point methods of a [Workspace2].
 */
interface EntrypointStrategy {
    fun create(workspace: Workspace2): Set<WorkspaceMethod>
}
