package com.telralix.cat.bomxray.skeleton

/**
 * A handle on a field or a method.
 */
sealed class MemberHandle

data class FieldHandle(val field: FieldSignature) : MemberHandle()

data class MethodHandle(val invoke: MethodInvoke) : MemberHandle()
