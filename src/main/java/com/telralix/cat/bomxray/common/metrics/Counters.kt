/*
 * Gets or creates a registry counter named after the class and the given name parts.
 */
package com.telralix.cat.bomxray.common.metrics

import com.codahale.metrics.Counter
import com.codahale.metrics.MetricRegistry
import kotlin.reflect.KClass

fun MetricRegistry.counter(type: KClass<*>, vararg names: String): Counter =
    counter(MetricRegistry.name(type.java, *names))
