/*
 * Exercises how the runners handle failure, plus two small utilities. A TaskManager runs tasks on
 * a thread pool, a RulesTask applies rules and collects their failures, and a StepPipeline runs
 * suspending steps that share StepAttributes. Each runner is shown to stop at its first failing
 * unit. A HistoryQueue is checked for refusing elements it has already seen, and an AtomManager
 * for interning atoms and atom lists.
 */
package com.telralix.cat.bomxray.common

import com.telralix.cat.bomxray.common.collect.HistoryQueue
import com.telralix.cat.bomxray.common.rule.Rule
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.common.rule.RulesTask
import com.telralix.cat.bomxray.common.step.Step
import com.telralix.cat.bomxray.common.step.StepAttributes
import com.telralix.cat.bomxray.common.step.StepContext
import com.telralix.cat.bomxray.common.step.StepPipeline
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.common.task.TaskManager
import com.telralix.cat.bomxray.common.text.Atom
import com.telralix.cat.bomxray.common.text.AtomManager
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.Executors
import kotlin.time.Duration.Companion.milliseconds

class RunnersTest {
    class Passes : Rule { override fun apply(context: RuleContext) {} }
    /**
     * Records two failures without throwing, so the report lists both messages under one rule.
     */
    class FailsTwice : Rule { override fun apply(context: RuleContext) { context.failure("first"); context.failure("second") } }
    class Throws : Rule { override fun apply(context: RuleContext) = throw IllegalArgumentException("boom") }

    private fun task(body: (TaskContext) -> Unit) = object : Task { override fun run(context: TaskContext) = body(context) }
    private fun step(body: suspend (StepContext) -> Unit) = object : Step { override suspend fun execute(context: StepContext) = body(context) }
    /**
     * Builds a manager on a two-thread pool with the given tasks registered in order.
     */
    private fun manager(vararg tasks: Task) = TaskManager.Builder().executor(Executors.newFixedThreadPool(2)).also { b -> tasks.forEach { b.task(it) } }.build()

    @Test
    fun `tasks, rules and steps stop at the first failure`() {
        val ran = mutableListOf<String>()
        val rules = RulesTask(listOf(Passes(), FailsTwice(), Throws())) { ran += "rules" }
        // The rules fail, so the task registered after them never runs and "after" is never added;
        // the trailing lambda of the rules task still adds "rules", as the later check of ran
        // shows.
        val failed = assertThrows<IllegalStateException> { manager(rules, task { ran += "after" }).run() }
        // Each failing rule is listed with its failures in brackets. An exception thrown by a rule
        // counts as one failure and is shown by its toString.
        assertEquals("Rules failed:\nFailsTwice: [first]\nThrows: [java.lang.IllegalArgumentException: boom]", failed.message)
        // The exception thrown by a rule is also attached to the report as a suppressed exception.
        assertEquals("boom", failed.suppressed.single().message)
        // A task submitted from inside another task fails with "sub", and the task registered next
        // does not run, so ran still holds only "rules".
        val sub = assertThrows<IllegalStateException> { manager(task { it.submit(task { error("sub") }) }, task { ran += "next" }).run() }
        assertEquals(listOf("sub", listOf("rules")), listOf(sub.message, ran))

        val pipeline = StepPipeline(StepAttributes()).apply {
            // The first step stores a String in the shared attributes, and the second step reads
            // it back by type before it fails.
            add(step { it.attributes.set("x") })
            add(step { ran += it.attributes.require<String>(); error("step") })
            add(step { ran += "third" })
        }
        assertEquals("step", assertThrows<IllegalStateException> { pipeline.execute() }.message)
        // The third step never ran: only "x" was added after "rules".
        assertEquals(listOf("rules", "x"), ran)
        // A 50 ms timeout against a 10 second delay makes execute throw the coroutine timeout
        // exception instead of waiting.
        val slow = StepPipeline(StepAttributes()).apply { timeout = 50.milliseconds; add(step { delay(10_000) }) }
        assertThrows<TimeoutCancellationException> { slow.execute() }
    }

    @Test
    fun `history queue never re-queues, atoms and atom lists are interned`() {
        // The queue starts with a and b. push puts c in front, and appending a is refused because
        // a is already in the history, so the order is c, a, b.
        val queue = HistoryQueue(listOf("a", "b")).apply { push("c"); append("a") }
        assertEquals(listOf("c", "a", "b"), queue.asSequence().toList())
        // Appending b again returns false, and the history holds every element ever queued.
        assertEquals(listOf(false, setOf("a", "b", "c")), listOf(queue.append("b"), queue.history))
        queue.reset()
        // After reset, b is accepted again and is the only element queued.
        assertEquals(listOf(true, listOf("b")), listOf(queue.append("b"), queue.toList()))

        val atoms = AtomManager()
        // A lookup by string and findOrCreate with an equal Atom return the same instance, and
        // equal lists of names map to one shared list object.
        assertSame(atoms["x"], atoms.findOrCreate(Atom("x")))
        assertSame(atoms.listOf(listOf("x", "y")), atoms.listOf(listOf("x", "y")))
    }
}
