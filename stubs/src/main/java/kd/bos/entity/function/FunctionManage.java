package kd.bos.entity.function;

/**
 * Stand-in for the hosting platform's function registry; it holds none of the platform's functions.
 */
public class FunctionManage {
    private static final FunctionManage INSTANCE = new FunctionManage();

    public static FunctionManage get() {
        return INSTANCE;
    }
}
