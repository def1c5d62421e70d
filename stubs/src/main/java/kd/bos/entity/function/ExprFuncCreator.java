package kd.bos.entity.function;

import java.util.Set;

import kd.bos.entity.formula.BOSExpressionContext;

/**
 * Stand-in for the hosting platform's function factory.
 */
public class ExprFuncCreator {
    /**
     * Those of the named functions that the registry holds; the stand-in's registry holds none, so a
     * formula has EvalEx's own functions only.
     */
    public static BOSUDFunction[] createUDFunctions(Set<String> names, FunctionManage manage, BOSExpressionContext context) {
        return new BOSUDFunction[0];
    }
}
