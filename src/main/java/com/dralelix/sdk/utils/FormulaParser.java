package com.dralelix.sdk.utils;

import com.dralelix.sdk.core.FormulaV1;
import com.dralelix.sdk.core.FormulaV1Operand;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluates a conversion formula: a chain of FormulaV1 steps run in order. The raw value is the
 * variable "initialValue"; each step stores its result under its resultKey, where later steps can
 * name it. The result is that of the last step; without steps it is the raw value.
 * Bitwise operators work on the operands truncated to long.
 */
public class FormulaParser {

    public static Double compute(List<FormulaV1> formula, long value) {
        Map<String, Double> variables = new HashMap<>();
        double result = value;
        variables.put("initialValue", result);
        if (formula == null) return result;
        for (FormulaV1 step : formula) {
            double a = operandValue(step.firstOperand, variables);
            double b = step.operator == FormulaV1.operatorType.SQRT ? 0 : operandValue(step.secondOperand, variables);
            result = apply(step.operator, a, b);
            variables.put(step.resultKey, result);
        }
        return result;
    }

    private static double operandValue(FormulaV1Operand operand, Map<String, Double> variables) {
        return operand.type == FormulaV1.operandType.number ? operand.number : variables.get(operand.variable);
    }

    private static double apply(FormulaV1.operatorType operator, double a, double b) {
        switch (operator) {
            case SUM: return a + b;
            case SUB: return a - b;
            case MULTIPLY: return a * b;
            case DIVIDE: return a / b;
            case POW: return Math.pow(a, b);
            case SQRT: return Math.sqrt(a);
            case SHIFT_LEFT: return (long) a << (long) b;
            case SHIFT_RIGHT: return (long) a >> (long) b;
            case AND: return (long) a & (long) b;
            case OR: return (long) a | (long) b;
            case XOR: return (long) a ^ (long) b;
            // reverses the order of the lowest b bits of a (b from 1 to 64)
            case REVERSE_BITS: return Long.reverse((long) a) >>> (64 - (int) b);
            default: throw new IllegalArgumentException("Unknown operator " + operator);
        }
    }
}
