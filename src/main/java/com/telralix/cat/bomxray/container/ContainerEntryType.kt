/*
 * Entry kinds, flagging class files and nested containers.
 */
package com.telralix.cat.bomxray.container

enum class ContainerEntryType(val isKlass: Boolean = false, val isContainer: Boolean = false) {
    CLASS(isKlass = true),
    CONTAINER(isContainer = true),
    DIRECTORY,
    FILE
}
