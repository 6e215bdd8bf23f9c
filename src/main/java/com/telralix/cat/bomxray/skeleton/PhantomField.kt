/*
 * A concrete SkeletonField subtype that adds nothing to the base field's name, descriptor and
 * owner.
 */
package com.telralix.cat.bomxray.skeleton

class PhantomField : SkeletonField()
