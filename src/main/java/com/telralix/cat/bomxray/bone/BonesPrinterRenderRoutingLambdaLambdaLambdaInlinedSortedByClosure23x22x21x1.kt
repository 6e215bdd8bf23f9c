package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.label.BoneLabel

class BonesPrinterRenderRoutingLambdaLambdaLambdaInlinedSortedByClosure23x22x21x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as BoneLabel).index, (b as BoneLabel).index)
}
