package com.telralix.cat.bomxray.bone.graph

/**
 * Control flow to an exception handler, or to the exit when the throw is not handled.
 */
class Throws : ControlFlowEdge()
