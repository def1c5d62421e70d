package kd.bos.formula.excel;

/**
 * Stand-in for the hosting platform's user function type.
 */
public interface UDFunction {
}
