/*
 * Adds a class-file version and a generic signature to SkeletonClass; version must be set before
 * it is read.
 */
package com.telralix.cat.bomxray.java.skeleton

import com.telralix.cat.bomxray.skeleton.ClassVersion
import com.telralix.cat.bomxray.skeleton.GenericSignature
import com.telralix.cat.bomxray.skeleton.SkeletonClass

class JavaClass : SkeletonClass() {
    lateinit var version: ClassVersion

    var signature: GenericSignature? = null
}
