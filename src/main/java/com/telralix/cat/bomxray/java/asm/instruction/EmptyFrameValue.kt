package com.telralix.cat.bomxray.java.asm.instruction

/**
 * Value of unused locals; never part of the instruction graph.
 */
object EmptyFrameValue : FrameValue()
