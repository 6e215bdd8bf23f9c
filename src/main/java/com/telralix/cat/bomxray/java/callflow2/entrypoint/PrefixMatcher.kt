/*
 * Accepts any name starting with the prefix, e.g. `com.acme` matches `com.acme.web`.
 */
package com.telralix.cat.bomxray.java.callflow2.entrypoint

class PrefixMatcher(val prefix: String) : NamespaceMatcher {
    override fun match(name: String): Boolean = name.startsWith(prefix)
}
