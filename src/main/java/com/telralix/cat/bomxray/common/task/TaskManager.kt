/*
 * Executes a fixed list of tasks on the calling thread, joining after each one so that all
 * subtasks it submitted finish before the next task starts. Subtasks run on the executor and
 * report back through the futures queue.
 */
package com.telralix.cat.bomxray.common.task

import com.codahale.metrics.MetricRegistry
import mu.KotlinLogging
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

/**
 * Runs tasks in order on the calling thread; tasks submit subtasks to the executor, which is shut down at the end.
 */
class TaskManager private constructor(
    private val executor: ExecutorService,
    override val attributes: TaskAttributes,
    private val tasks: List<Task>,
) : TaskContext {
    /**
     * join keeps polling until the queue is empty, so subtasks that submit further subtasks are
     * waited for as well.
     */
    private val futures = ConcurrentLinkedQueue<Future<*>>()

    override val metrics = MetricRegistry()

    fun run() {
        try {
            for (task in tasks) {
                log.debug { "Running: $task" }
                task.run(this)
                join()
            }
        } finally {
            // The executor is shut down even when a task fails, so a manager cannot run its tasks
            // twice.
            executor.shutdown()
        }
    }

    override fun submit(task: Task) {
        futures.add(executor.submit(Runnable { task.run(this) }))
    }

    override fun join() {
        var failure: Throwable? = null
        while (true) {
            val future = futures.poll() ?: break
            try {
                future.get()
            } catch (e: ExecutionException) {
                // Unwraps the executor's wrapper so the task's own exception is reported.
                val cause = e.cause ?: e
                // The first failure is kept and later ones are added to it as suppressed: three
                // failing subtasks throw the first with two suppressed.
                failure?.addSuppressed(cause) ?: run { failure = cause }
            }
        }
        failure?.let { throw it }
    }

    class Builder {
        private var executor: ExecutorService? = null

        private var attributes = TaskAttributes()

        private val tasks = mutableListOf<Task>()

        fun executor(executor: ExecutorService) = apply { this.executor = executor }

        fun attributes(attributes: TaskAttributes) = apply { this.attributes = attributes }

        fun task(task: Task) = apply { tasks.add(task) }

        /**
         * An executor is required, and the task list is copied so later task() calls do not change
         * a built manager.
         */
        fun build() = TaskManager(requireNotNull(executor) { "Missing executor" }, attributes, tasks.toList())
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
