package com.telralix.cat.bomxray.skeleton

object ClassKinds {
    val CLASS_KIND = ClassKind("class")
    val INTERFACE_KIND = ClassKind("interface")
    val ANNOTATION_KIND = ClassKind("annotation")

    /**
     * The kind of a phantom whose role is not known yet.
     */
    val UNKNOWN_KIND = ClassKind("unknown")
}
