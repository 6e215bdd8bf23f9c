/*
 * A Task that gets a graph from the context through its provider and records the graph's node and
 * edge counts in two histograms of the context's metrics.
 */
package com.telralix.cat.bomxray.graph.metrics

import com.codahale.metrics.MetricRegistry
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.Graph

/**
 * Records the node and edge counts of a graph as histograms.
 */
class CaptureBasicGraphMetricsTask(private val graphProvider: (TaskContext) -> Graph<*, *>) : Task {
    override fun run(context: TaskContext) {
        val graph = graphProvider(context)
        // The names come from this class, so the keys end in ".nodes" and ".edges".
        context.metrics.histogram(MetricRegistry.name(CaptureBasicGraphMetricsTask::class.java, "nodes")).update(graph.nodeCount)
        context.metrics.histogram(MetricRegistry.name(CaptureBasicGraphMetricsTask::class.java, "edges")).update(graph.edgeCount)
    }

    override fun toString() = javaClass.simpleName
}
