package com.telralix.cat.bomxray.bone

class BonesLocalVariableMetadataDelegateLambdaInlinedSortedByClosure8x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as LocalVariableMetadata).index, (b as LocalVariableMetadata).index)
}
