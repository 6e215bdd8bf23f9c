package com.telralix.cat.bomxray.bone.label

/**
 * The half-open label range `[start, end)`.
 */
data class BoneScope(val start: BoneLabel, val end: BoneLabel) {
    override fun toString(): String = "[$start, $end)"

    companion object {
        fun of(start: BoneLabel, end: BoneLabel) = BoneScope(start, end)
    }
}
