/*
 * Orders tags lexicographically by name, ignoring any qualifier.
 */
package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.tag.Tag

class TagNameComparator :
    Comparator<Tag> by compareBy(Tag::name)
