/*
 * What a Rule sees: the shared task attributes and a failure reporter.
 */
package com.telralix.cat.bomxray.common.rule

import com.telralix.cat.bomxray.common.task.TaskAttributes

interface RuleContext {
    val attributes: TaskAttributes

    fun failure(message: String)
}
