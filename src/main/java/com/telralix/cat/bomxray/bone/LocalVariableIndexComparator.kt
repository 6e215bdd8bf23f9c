/*
 * Orders local variables by ascending JVM slot index.
 */
package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.variable.LocalVariable

class LocalVariableIndexComparator :
    Comparator<LocalVariable> by compareBy(LocalVariable::index)
