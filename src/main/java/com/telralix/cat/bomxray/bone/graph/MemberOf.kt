package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity

/**
 * Membership of a member in its class.
 */
class MemberOf : EdgeEntity()
