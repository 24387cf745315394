package com.dralelix.sdk.core;

/**
 * Operand of a FormulaV1 step: a variable name (the raw value is "initialValue", earlier steps
 * store under their resultKey) or a number.
 */
public class FormulaV1Operand {
    public final FormulaV1.operandType type;
    public final String variable;
    public final double number;

    FormulaV1Operand(String variable) {
        this.type = FormulaV1.operandType.variable;
        this.variable = variable;
        this.number = 0;
    }

    FormulaV1Operand(double number) {
        this.type = FormulaV1.operandType.number;
        this.variable = null;
        this.number = number;
    }
}
