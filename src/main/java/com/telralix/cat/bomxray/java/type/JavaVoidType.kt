/*
 * The void type, with descriptor `V`, as a single object.
 */
package com.telralix.cat.bomxray.java.type

object JavaVoidType : JavaType("V")
