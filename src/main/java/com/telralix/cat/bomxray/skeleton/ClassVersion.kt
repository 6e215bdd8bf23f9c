/*
 * A class-file version as its major and minor numbers.
 */
package com.telralix.cat.bomxray.skeleton

data class ClassVersion(val major: Int, val minor: Int)
