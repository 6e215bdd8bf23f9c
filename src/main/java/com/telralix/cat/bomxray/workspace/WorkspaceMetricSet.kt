/*
 * Publishes three gauges over the workspace that are recomputed on every read; containers counts
 * distinct containers, classes counts entries, and methods sums method lists.
 */
package com.telralix.cat.bomxray.workspace

import com.codahale.metrics.Gauge
import com.codahale.metrics.Metric
import com.codahale.metrics.MetricSet

class WorkspaceMetricSet(private val workspace: Workspace) : MetricSet
{
    override fun getMetrics(): Map<String, Metric> =
        mapOf(
            "containers" to Gauge{ workspace.containers.size},
            "classes" to Gauge {workspace.entries.size},
            "methods" to Gauge {workspace.classes.sumOf { it.methods.size }},
        )
}
