package kd.bos.formula;

import java.util.HashMap;
import java.util.Map;

import com.ezylang.evalex.EvaluationException;
import com.ezylang.evalex.Expression;
import com.ezylang.evalex.parser.ParseException;

import kd.bos.formula.excel.UDFunction;

/**
 * Stand-in for the hosting platform's formula engine, handed on to EvalEx. A dotted parameter name
 * (material.number) is given to EvalEx as a structure.
 */
public class FormulaEngine {
    /**
     * The functions are the platform's, of which the stand-in has none; EvalEx's own are there.
     */
    @SuppressWarnings("unchecked")
    public static Object execExcelFormula(String formula, Map<String, Object> params, UDFunction[] functions) {
        Map<String, Object> values = new HashMap<>();
        params.forEach((name, value) -> {
            String[] parts = name.split("\\.");
            Map<String, Object> level = values;
            for (int i = 0; i < parts.length - 1; i++) {
                level = (Map<String, Object>) level.compute(parts[i], (key, old) -> old instanceof Map ? old : new HashMap<>());
            }
            level.put(parts[parts.length - 1], value);
        });
        try {
            return new Expression(formula).withValues(values).evaluate().getValue();
        } catch (EvaluationException | ParseException e) {
            throw new IllegalArgumentException(formula + ": " + e.getMessage(), e);
        }
    }
}
