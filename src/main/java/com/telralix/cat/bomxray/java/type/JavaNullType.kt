package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.skeleton.type.NullType

/**
 * The type of `ACONST_NULL`, with ASM's descriptor for it.
 */
object JavaNullType : JavaType("Lnull;"), NullType
