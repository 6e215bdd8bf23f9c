package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * A three-address statement. Statements compare by identity.
 */
abstract class BoneStatement : NodeEntity() {
    var block: BoneLabel? = null
    var location: BoneLocation? = null

    /**
     * The direct operands, an assignment's target included.
     */
    abstract val values: List<BoneValue>
}
