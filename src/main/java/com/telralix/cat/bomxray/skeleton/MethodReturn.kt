/*
 * A skeleton graph node subtype that declares no members of its own.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode

class MethodReturn : SkeletonNode()
