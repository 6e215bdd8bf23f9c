/*
 * Pairs an invocation kind with the method signature it targets.
 */
package com.telralix.cat.bomxray.skeleton

data class MethodInvoke(val kind: InvokeKind, val signature: MethodSignature)
