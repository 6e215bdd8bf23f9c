package com.telralix.cat.bomxray.skeleton.type

/**
 * The type of the null reference.
 */
interface NullType : ReferenceType
