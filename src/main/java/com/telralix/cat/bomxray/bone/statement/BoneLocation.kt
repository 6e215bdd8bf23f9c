package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.label.BoneLabel

/**
 * A source line, starting at a label.
 */
data class BoneLocation(val line: Int, val label: BoneLabel)
