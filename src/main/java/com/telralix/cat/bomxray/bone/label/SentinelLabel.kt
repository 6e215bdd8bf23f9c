package com.telralix.cat.bomxray.bone.label

/**
 * The method's entry and exit labels. They are shared by every graph: never tag them.
 */
class SentinelLabel private constructor(index: Int, name: String) : BoneLabel(index, name) {
    override fun toString(): String = name

    companion object {
        val ENTRY_LABEL = SentinelLabel(-1, "ENTRY")
        val EXIT_LABEL = SentinelLabel(Int.MAX_VALUE, "EXIT")
    }
}
