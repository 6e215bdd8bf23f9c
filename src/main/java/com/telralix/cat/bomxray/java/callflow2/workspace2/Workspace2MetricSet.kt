/*
 * Exposes the workspace's class and method counts as gauges read on each poll; the method count
 * re-sums every class each time.
 */
package com.telralix.cat.bomxray.java.callflow2.workspace2

import com.codahale.metrics.Gauge
import com.codahale.metrics.Metric
import com.codahale.metrics.MetricSet

class Workspace2MetricSet(private val workspace: Workspace2) : MetricSet {
    override fun getMetrics(): Map<String, Metric> = mapOf(
        "classes" to Gauge { workspace.classCount },
        "methods" to Gauge { workspace.methodCount }
    )
}
