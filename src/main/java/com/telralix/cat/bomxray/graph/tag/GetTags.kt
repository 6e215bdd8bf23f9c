/*
 * Plain-function form of getTags that returns the entity's own tag set, not a copy.
 */
package com.telralix.cat.bomxray.graph.tag

fun getTags(entity: Taggable): Set<Tag> = entity.getTags()
