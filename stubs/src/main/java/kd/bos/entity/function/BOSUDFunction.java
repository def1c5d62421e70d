package kd.bos.entity.function;

import kd.bos.formula.excel.UDFunction;

/**
 * Stand-in for the hosting platform's formula function.
 */
public interface BOSUDFunction extends UDFunction {
}
