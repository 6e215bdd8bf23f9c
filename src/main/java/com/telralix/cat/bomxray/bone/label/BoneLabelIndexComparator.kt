package com.telralix.cat.bomxray.bone.label

/**
 * Orders labels by index: the ENTRY sentinel first, then FIRST_LABEL and L1…, the EXIT sentinel last.
 */
class BoneLabelIndexComparator :
    Comparator<BoneLabel> by compareBy(BoneLabel::index)
