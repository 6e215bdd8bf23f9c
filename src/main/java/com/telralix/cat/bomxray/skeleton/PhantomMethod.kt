/*
 * A concrete SkeletonMethod subtype that adds nothing to the base method's properties.
 */
package com.telralix.cat.bomxray.skeleton

class PhantomMethod : SkeletonMethod()
