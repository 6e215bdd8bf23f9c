/*
 * Orders parameter frame values by their local-variable slot, lowest first.
 */
package com.telralix.cat.bomxray.java.asm.instruction

class ParameterIndexComparator :
    Comparator<ParameterFrameValue> by compareBy(ParameterFrameValue::index)
