/*
 * A method call used as a value; its operands are the receiver, if there is one, followed by the
 * arguments.
 */
package com.telralix.cat.bomxray.bone.expression

import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.skeleton.MethodInvoke

class StandardInvokeExpression(
    val invoke: MethodInvoke,
    val receiver: BoneValue?,
    val arguments: List<BoneValue>
) : BoneExpression() {
    override val values get() = listOfNotNull(receiver) + arguments
}
