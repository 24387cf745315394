package com.dralelix.sdk.core;

/**
 * Represents a formula made of two operands and an operator, whose result is stored under a key.
 */
public class FormulaV1 {
    public FormulaV1Operand firstOperand;
    public FormulaV1Operand secondOperand;
    public operatorType operator;
    public String resultKey;

    FormulaV1(FormulaV1Operand first, FormulaV1Operand second, operatorType operator, String resultKey) {
        this.firstOperand = first;
        this.secondOperand = second;
        this.operator = operator;
        this.resultKey = resultKey;
    }

    /**
     * The int is an index into operatorType.values(). An index outside 0..11 throws
     * ArrayIndexOutOfBoundsException.
     */
    FormulaV1(FormulaV1Operand first, FormulaV1Operand second, int operator, String resultKey) {
        this.firstOperand = first;
        this.secondOperand = second;
        this.operator = FormulaV1.operatorType.values()[operator];
        this.resultKey = resultKey;
    }

    /**
     * Define object as an operator
     */
    public enum operatorType {
        /**
         * Declaration order is the mapping used by the int constructor: SUM is 0 and REVERSE_BITS
         * is 11. Reordering or inserting constants changes what stored operator numbers mean.
         */
        SUM, //!< Sum first and second operand
        SUB, //!< First operator minus second operand, ( first - second )
        MULTIPLY, //!< First operand multiplied by second operand ( first * second )
        DIVIDE, //!< First operand divided second operand ( first / second )
        POW, //!< First operator pow second, ( first ^ second)
        SQRT, //!< square root of first operand (sqrt (first))
        SHIFT_LEFT, //!< Shift to left first by the amount reported at second operand. (first << second)
        SHIFT_RIGHT, //!< Shift to right first by the amount reported at second operand. (first >> second)
        AND, //!< Bitwise AND operator, (first & second)
        OR, //!< Bitwise OR operator, (first | second)
        XOR, //!< Bitwise XOR operator. (first ^ second)
        REVERSE_BITS//!< Reverse bits operator, second operand is the size of the bit set
    }

    /**
     * Defines object as a variable or a number
     */
    public enum operandType {
        variable,
        number
    }
}
