/*
 * Orders instructions by their method index, lowest index first.
 */
package com.telralix.cat.bomxray.java.asm.instruction

class InstructionIndexComparator :
    Comparator<Instruction> by compareBy(Instruction::index)
