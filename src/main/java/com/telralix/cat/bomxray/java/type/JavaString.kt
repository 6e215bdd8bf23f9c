/*
 * The java/lang/String class type as one shared object, equal by descriptor to any other instance
 * of it.
 */
package com.telralix.cat.bomxray.java.type

object JavaString : JavaClassType("java/lang/String")
