/*
 * The outcome of one rule; it passes only with no failures and no errors.
 */
package com.telralix.cat.bomxray.common.rule

class RuleResult(val rule: Rule) {
    val failures = mutableListOf<String>()

    val errors = mutableListOf<Throwable>()

    val passed get() = failures.isEmpty() && errors.isEmpty()
}
