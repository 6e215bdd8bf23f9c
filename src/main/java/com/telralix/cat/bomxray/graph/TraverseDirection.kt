/*
 * The direction for traversing edges, inward or outward.
 */
package com.telralix.cat.bomxray.graph

enum class TraverseDirection {
    IN,
    OUT,
}
