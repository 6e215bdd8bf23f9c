package com.telralix.cat.bomxray.java.asm.instruction

class InstructionsInstructionsDelegateLambdaInlinedSortedByClosure14x1 :
    Comparator<Instruction> by compareBy(Instruction::index)
