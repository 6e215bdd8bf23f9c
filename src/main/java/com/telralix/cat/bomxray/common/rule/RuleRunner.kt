/*
 * Wraps one rule as a task: it runs the rule with a new result and context, then appends that
 * result to the RuleResults in the task context's attributes, whatever the outcome.
 */
package com.telralix.cat.bomxray.common.rule

import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import mu.KotlinLogging

class RuleRunner(
    private val rule: Rule,
) : Task {
    internal companion object {
        val log = KotlinLogging.logger {}
    }

    internal val name = rule.javaClass.simpleName

    internal val failFast: Boolean = true

    override fun run(context: TaskContext) {
        val summary = context.attributes.require<RuleResults>()

        val result = RuleResult(rule)
        val ruleContext = RuleRunnerContext(context, result, this)
        try {
            log.debug { "Applying: $name" }
            rule.apply(ruleContext)
        }
        catch (n: AbortNotification) {
            log.debug { "Aborted: $name" }
            // ignore
        }
        catch (t: Throwable) {
            result.errors.add(t)
        }

        summary.results.add(result)
    }

    override fun toString() = rule.javaClass.simpleName
}
