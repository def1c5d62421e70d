package kd.bos.entity.formula;

/**
 * Stand-in for the hosting platform's formula context, which carries the row model to functions.
 */
public class BOSExpressionContext {
    private final RowDataModel rowDataModel;

    public BOSExpressionContext(RowDataModel rowDataModel) {
        this.rowDataModel = rowDataModel;
    }
}
