package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.variable.LocalVariable

class BonesLocalVariablesDelegateLambdaInlinedSortedByClosure6x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as LocalVariable).index, (b as LocalVariable).index)
}
