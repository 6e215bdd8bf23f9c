package com.telralix.cat.bomxray.maven

import org.eclipse.aether.graph.DependencyNode

/**
 * A resolved component: the dependency path from the root (first) to the component's node (last).
 */
data class ResolvedComponent(val nodes: List<DependencyNode>)
