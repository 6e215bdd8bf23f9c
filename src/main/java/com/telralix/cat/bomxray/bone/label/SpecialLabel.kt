package com.telralix.cat.bomxray.bone.label

object SpecialLabel {
    /**
     * The block of the instructions before the first label.
     */
    val FIRST_LABEL: BoneLabel = BoneLabel.create(0, "FIRST")
}
