/*
 * Adds a generic signature and an optional constant value to SkeletonField; both default to null.
 */
package com.telralix.cat.bomxray.java.skeleton

import com.telralix.cat.bomxray.skeleton.GenericSignature
import com.telralix.cat.bomxray.skeleton.SkeletonField

class JavaField : SkeletonField() {
    var signature: GenericSignature? = null

    /**
     * The constant value, if any.
     */
    var value: Any? = null
}
