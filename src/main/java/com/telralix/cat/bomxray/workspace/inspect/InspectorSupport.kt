/*
 * Base inspector whose toString prints only the class, with no fields added.
 */
package com.telralix.cat.bomxray.workspace.inspect

import com.telralix.cat.bomxray.common.text.ToStringBuilder

abstract class InspectorSupport : Inspector {
    override fun toString(): String = ToStringBuilder.create(this).build()
}
