/*
 * Narrows a call site's candidate targets using the workspace's record of which classes are
 * instantiated. Only virtual and interface calls are changed. For those, it gathers the classes
 * assignable to the call's owner, then either resolves a lone body-less target through the owner's
 * ancestry, or keeps candidates with instantiated owners and adds concrete matches from
 * instantiated compatible classes that owned no candidate. The filter keeps no state between
 * calls.
 */
package com.telralix.cat.bomxray.java.callflow2.rta

import com.telralix.cat.bomxray.java.callflow2.workspace2.Workspace2
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceClass
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceClassName
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethod
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethodCall
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethodSignature
import com.telralix.cat.bomxray.skeleton.InvokeKinds

/**
 * Like [RtaMethodCallFilter], but also resolves virtual and interface calls to the closest non-abstract
 * implementation in instantiated classes compatible with the call target.
 */
class RtaPlusMethodCallFilter(private val workspace: Workspace2) :
    (WorkspaceMethod, WorkspaceMethodCall, Set<WorkspaceMethodSignature>) -> Set<WorkspaceMethodSignature> {
    /**
     * The caller argument is not read; the result depends only on the call and the candidate set.
     */
    override operator fun invoke(
        caller: WorkspaceMethod,
        invoke: WorkspaceMethodCall,
        methods: Set<WorkspaceMethodSignature>,
    ): Set<WorkspaceMethodSignature> {
        return when (invoke.kind) {
            InvokeKinds.VIRTUAL_KIND, InvokeKinds.INTERFACE_KIND -> {
                // Names of every workspace type assignable to the call's declared owner, used to
                // find receivers the candidates missed.
                val compatibleClasses: Set<WorkspaceClassName> =
                    workspace
                        .assignableTo(invoke.signature.owner)
                        .map { type -> type.name }
                        .toSet()
                val atLeastOneCompatibleClassIsInstantiated: Boolean =
                    compatibleClasses
                        .any { name -> workspace.isInstantiated(name) }
                val answer: MutableSet<WorkspaceMethodSignature> = mutableSetOf()
                // the only candidate is the call target itself, and it has no body in the workspace
                val onlyUnresolvedTarget: Boolean =
                    methods.size == 1 &&
                    methods.first() == invoke.signature &&
                    workspace.methodOrNull(invoke.signature) == null
                // A lone unresolved target is answered only from the owner's ancestry; if the
                // owner class is absent from the workspace, the empty set is returned.
                if (onlyUnresolvedTarget && atLeastOneCompatibleClassIsInstantiated) {
                    val callTargetClass: WorkspaceClass =
                        workspace.classOrNull(invoke.signature.owner)
                        ?: return answer

                    closestInLineage(invoke.signature, callTargetClass)
                    ?.also { signature -> answer += signature }
                    return answer
                }
                /* else */
                for (method: WorkspaceMethodSignature in methods) {
                    // Candidates whose owner is never instantiated are dropped.
                    if (workspace.isInstantiated(method.owner)) {
                        answer += method
                    }
                }
                val classesContainingCompatibleMethodCalls: Set<WorkspaceClassName> =
                    methods.mapTo(mutableSetOf()) { signature -> signature.owner }
                val instantiated: List<WorkspaceClassName> =
                    compatibleClasses
                        .filter { name -> workspace.isInstantiated(name) }
                // For example, with candidates {A.run} and instantiated compatible classes {A, B},
                // only B is visited here, and its first concrete run with the same descriptor is
                // added.
                for (
                    neverSeenClass: WorkspaceClassName in
                    instantiated - classesContainingCompatibleMethodCalls
                ) {
                    val callTargetClass: WorkspaceClass =
                        workspace.classOrNull(neverSeenClass)
                        ?: /* skip classes missing from the workspace */ continue
                    closestInLineage(invoke.signature, callTargetClass)
                    ?.also { sig -> answer += sig }
                }
                answer
            }
            else -> methods
        }
    }

    /**
     * Scans supersOf then interfacesOf in the order returned and takes the first non-abstract
     * method with matching name and descriptor, or null if none.
     */
    private fun closestInLineage(
        signature: WorkspaceMethodSignature,
        klass: WorkspaceClass,
    ): WorkspaceMethodSignature? =
        (workspace.supersOf(klass.name) + workspace.interfacesOf(klass.name))
            .firstNotNullOfOrNull { cls: WorkspaceClass ->
                cls
                .methods
                .firstOrNull { m: WorkspaceMethod ->
                    m.name == signature.name &&
                    m.descriptor == signature.descriptor &&
                    m.qualifiers.missingAll("abstract")
                }
            }
            ?.signature
}
