package kd.bos.entity.formula;

/**
 * Stand-in for the hosting platform's formula with its row model.
 */
public class ExpressionParameter {
    private final BOSExpression expression;

    public ExpressionParameter(String formula, RowDataModel rowDataModel) {
        this.expression = new BOSExpression(formula);
    }

    public BOSExpression getBOSExpression() {
        return expression;
    }
}
