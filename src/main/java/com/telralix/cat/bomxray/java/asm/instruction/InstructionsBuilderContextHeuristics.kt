package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.graph.schema.NodeEntity
import kotlin.math.max

/**
 * A* heuristic: how many instruction positions [node] lies before [target].
 */
fun InstructionsBuilderContext.Companion.convergesForward(node: NodeEntity, target: NodeEntity): Int =
    max(0, score(target) - score(node))

/**
 * A* heuristic: how many instruction positions [node] lies after [target].
 */
fun InstructionsBuilderContext.Companion.convergesBackward(node: NodeEntity, target: NodeEntity): Int =
    max(0, score(node) - score(target))
