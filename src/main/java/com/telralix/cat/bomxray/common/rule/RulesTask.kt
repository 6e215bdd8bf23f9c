/*
 * A task that runs each rule in list order and turns every rule that did not pass into a single
 * exception.
 */
package com.telralix.cat.bomxray.common.rule

import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import mu.KotlinLogging

/**
 * Runs [rules] and fails if any of them reports a failure or an error.
 */
open class RulesTask<T>(
    val rules: List<Rule>,
    val ruleContextProvider: (TaskContext) -> T,
) : Task {
    override fun run(context: TaskContext) {
        // The provider is called only for its effects; its return value is dropped.
        ruleContextProvider(context)
        val summary = RuleResults()
        // The empty summary goes into the shared attributes, keyed by its class, before any rule
        // runs.
        context.attributes.set(summary)
        rules.forEach { RuleRunner(it).run(context) }

        summary.results.forEach { log.debug { "${it.rule.javaClass.simpleName}: passed=${it.passed}, failures=${it.failures}, errors=${it.errors}" } }
        val failed = summary.results.filterNot { it.passed }
        if (failed.isNotEmpty()) {
            val message = failed.joinToString("\n", "Rules failed:\n") { "${it.rule.javaClass.simpleName}: ${it.failures + it.errors}" }
            // The message lists each failed rule's failures and errors, and every error is also
            // attached as suppressed so its stack trace survives.
            throw IllegalStateException(message).apply { failed.flatMap { it.errors }.forEach(::addSuppressed) }
        }
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
