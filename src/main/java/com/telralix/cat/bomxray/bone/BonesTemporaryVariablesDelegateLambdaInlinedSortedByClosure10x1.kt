package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.variable.TemporaryVariable

class BonesTemporaryVariablesDelegateLambdaInlinedSortedByClosure10x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as TemporaryVariable).unique, (b as TemporaryVariable).unique)
}
