package com.telralix.cat.bomxray.bone.graph

/**
 * Normal control flow.
 */
class Control : ControlFlowEdge()
