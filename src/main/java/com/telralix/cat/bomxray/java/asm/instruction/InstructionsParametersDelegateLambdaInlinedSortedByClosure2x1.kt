package com.telralix.cat.bomxray.java.asm.instruction

class InstructionsParametersDelegateLambdaInlinedSortedByClosure2x1 :
    Comparator<ParameterFrameValue> by compareBy(ParameterFrameValue::index)
