package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel

/**
 * Orders labels by index: the ENTRY sentinel first, then FIRST_LABEL and L1…, the EXIT sentinel last.
 */
class InstructionsLabelsDelegateLambdaInlinedSortedByClosure8x1 :
    Comparator<BoneLabel> by compareBy(BoneLabel::index)
