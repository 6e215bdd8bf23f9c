/*
 * The five invocation kinds; equality is by name, so a new InvokeKind("static") equals
 * STATIC_KIND.
 */
package com.telralix.cat.bomxray.skeleton

object InvokeKinds {
    val VIRTUAL_KIND = InvokeKind("virtual")
    val INTERFACE_KIND = InvokeKind("interface")
    val STATIC_KIND = InvokeKind("static")
    val SPECIAL_KIND = InvokeKind("special")
    val DYNAMIC_KIND = InvokeKind("dynamic")
}
