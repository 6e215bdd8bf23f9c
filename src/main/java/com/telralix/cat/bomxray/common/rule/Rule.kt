package com.telralix.cat.bomxray.common.rule

/**
 * Checks one invariant, reporting problems through [RuleContext.failure].
 */
interface Rule {
    fun apply(context: RuleContext)
}
