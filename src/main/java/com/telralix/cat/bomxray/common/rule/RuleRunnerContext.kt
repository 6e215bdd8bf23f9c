/*
 * Bridges a rule to its task: attributes pass straight through, and each failure is recorded,
 * logged and may abort the rule.
 */
package com.telralix.cat.bomxray.common.rule

import com.telralix.cat.bomxray.common.task.TaskContext

internal class RuleRunnerContext(
    private val context: TaskContext,
    private val result: RuleResult,
    private val runner: RuleRunner,
) : RuleContext {
    override val attributes get() = context.attributes

    override fun failure(message: String) {
        result.failures.add(message)
        RuleRunner.log.debug { "Failure: ${runner.name}: $message" }
        // This is thrown from inside the rule's apply, so the rule stops at its first failure.
        if (runner.failFast) throw AbortNotification()
    }
}
