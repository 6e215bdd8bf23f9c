/*
 * Pairs a call site's invoke kind with the signature it names.
 */
package com.telralix.cat.bomxray.java.callflow2.workspace2

import com.telralix.cat.bomxray.skeleton.InvokeKind

data class WorkspaceMethodCall(val kind: InvokeKind, val signature: WorkspaceMethodSignature)
