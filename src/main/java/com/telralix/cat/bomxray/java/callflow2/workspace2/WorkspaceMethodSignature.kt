package com.telralix.cat.bomxray.java.callflow2.workspace2

/**
 * Renders as `owner.name(descriptor)`, the form [methodSignature] parses.
 */
data class WorkspaceMethodSignature(
    val owner: WorkspaceClassName,
    val name: WorkspaceMethodName,
    val descriptor: WorkspaceMethodDescriptor,
) {
    override fun toString(): String = "$owner.$name$descriptor"
}
