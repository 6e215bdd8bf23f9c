/*
 * Holds the per-rule results that are shared through the task attributes.
 */
package com.telralix.cat.bomxray.common.rule

class RuleResults {
    val results = mutableListOf<RuleResult>()
}
