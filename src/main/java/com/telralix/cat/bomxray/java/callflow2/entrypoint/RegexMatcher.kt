package com.telralix.cat.bomxray.java.callflow2.entrypoint

/**
 * Matches the whole package name against a regular expression.
 */
class RegexMatcher(val regex: Regex) : NamespaceMatcher {
    override fun match(name: String): Boolean = regex.matches(name)

    companion object {
        // '.' is left out, being the package separator too
        private val metacharacters = Regex("""[*+?\[\](){}|^$\\]""")

        fun isRegex(namespace: String): Boolean = metacharacters.containsMatchIn(namespace)

        fun create(namespace: String): RegexMatcher = RegexMatcher(Regex(namespace))
    }
}
