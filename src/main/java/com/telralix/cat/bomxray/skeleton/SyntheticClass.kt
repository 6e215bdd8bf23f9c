/*
 * A concrete SkeletonClass subtype that adds no members; its isPhantom stays false.
 */
package com.telralix.cat.bomxray.skeleton

class SyntheticClass : SkeletonClass()
