/*
 * Wraps an internal name as `L...;`, e.g. `java/lang/String` gives `Ljava/lang/String;`.
 */
package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.skeleton.type.ClassType

open class JavaClassType(val internalName: String) : JavaType("L$internalName;"), ClassType
