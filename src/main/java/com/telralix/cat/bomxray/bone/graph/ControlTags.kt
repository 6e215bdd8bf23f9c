/*
 * Fixed control-flow tag constants, each a Tag whose name begins with the cf: text held by PREFIX.
 */
package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.tag.Tag

/**
 * Control-flow tags; every name starts with `cf:`.
 */
object ControlTags {
    val PREFIX = Tag("cf:")
    val ENTRY = Tag("cf:entry")
    val HEAD = Tag("cf:head")
    val TAIL = Tag("cf:tail")
    val LOOP_HEAD = Tag("cf:loop-head")
    val LOOP_TAIL = Tag("cf:loop-tail")
    val BACK_EDGE = Tag("cf:back-edge")
    val UNREACHABLE = Tag("cf:unreachable")
    val DEAD_END = Tag("cf:dead-end")
}
