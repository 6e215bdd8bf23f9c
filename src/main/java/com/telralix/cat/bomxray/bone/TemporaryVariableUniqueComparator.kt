/*
 * Orders temporary variables by their unique property, ascending.
 */
package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.variable.TemporaryVariable

class TemporaryVariableUniqueComparator :
    Comparator<TemporaryVariable> by compareBy(TemporaryVariable::unique)
