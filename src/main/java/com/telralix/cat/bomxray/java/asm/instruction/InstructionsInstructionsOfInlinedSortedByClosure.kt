package com.telralix.cat.bomxray.java.asm.instruction

class InstructionsInstructionsOfInlinedSortedByClosure :
    Comparator<Instruction> by InstructionsInstructionsDelegateLambdaInlinedSortedByClosure14x1()
