/*
 * Returns a graph's TypeIndex through its types property.
 */
package com.telralix.cat.bomxray.graph.index

import com.telralix.cat.bomxray.graph.Graph

fun Graph<*, *>.getTypes(): TypeIndex = types
