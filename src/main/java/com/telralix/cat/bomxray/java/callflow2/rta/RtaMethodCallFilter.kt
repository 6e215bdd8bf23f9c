package com.telralix.cat.bomxray.java.callflow2.rta

import com.telralix.cat.bomxray.java.callflow2.workspace2.Workspace2
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethod
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethodCall
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethodSignature
import com.telralix.cat.bomxray.skeleton.InvokeKinds

class RtaMethodCallFilter(private val workspace: Workspace2) : (WorkspaceMethod, WorkspaceMethodCall, Set<WorkspaceMethodSignature>) -> Set<WorkspaceMethodSignature> {
    /**
     * For virtual and interface calls, keeps only the [methods] whose owner class is instantiated in the workspace;
     * any other call kind returns [methods] unchanged.
     */
    override operator fun invoke(
        caller: WorkspaceMethod,
        invoke: WorkspaceMethodCall,
        methods: Set<WorkspaceMethodSignature>
    ): Set<WorkspaceMethodSignature> {
        return when (invoke.kind) {
            InvokeKinds.VIRTUAL_KIND, InvokeKinds.INTERFACE_KIND -> {
                // An owner that is never instantiated cannot be a receiver, so its candidate is
                // dropped. The result may be empty.
                methods.filterTo(mutableSetOf()) { method -> workspace.isInstantiated(method.owner) }
            }
            else -> methods
        }
    }
}
