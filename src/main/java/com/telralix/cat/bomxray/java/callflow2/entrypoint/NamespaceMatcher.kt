package com.telralix.cat.bomxray.java.callflow2.entrypoint

/**
 * Matches a dotted package name, e.g. `com.acme.web`.
 */
interface NamespaceMatcher {
    fun match(name: String): Boolean
}
