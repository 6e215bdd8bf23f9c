package com.telralix.cat.bomxray.common.task

import com.codahale.metrics.MetricRegistry

interface TaskContext {
    val attributes: TaskAttributes

    val metrics: MetricRegistry

    /**
     * Runs [task] on the manager's executor.
     */
    fun submit(task: Task)

    /**
     * Waits for every submitted task, then rethrows the first failure.
     */
    fun join()
}
