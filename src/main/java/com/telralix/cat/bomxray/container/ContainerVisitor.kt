/*
 * Scan callbacks that do nothing by default, so implementors override only what they need.
 */
package com.telralix.cat.bomxray.container

/**
 * Callbacks of [ContainerScanner].
 */
interface ContainerVisitor {
    fun visitBegin(container: Container) {}

    fun visitEntry(entry: ContainerEntry) {}

    fun visitEnd(container: Container) {}

    fun visitSkipped(container: Container) {}
}
