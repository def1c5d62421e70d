package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Set;

import com.ezylang.evalex.Expression;
import com.ezylang.evalex.parser.ASTNode;
import com.ezylang.evalex.parser.ParseException;
import com.ezylang.evalex.parser.Token.TokenType;

/**
 * Stand-in for the hosting platform's parsed formula, parsed by EvalEx: the variables that it reads,
 * dotted names whole, and the functions that it calls.
 */
public class BOSExpression {
    private final Set<String> vars = new LinkedHashSet<>();
    private final Set<String> funcs = new LinkedHashSet<>();

    BOSExpression(String formula) {
        Expression expression = new Expression(formula);
        try {
            collect(expression, expression.getAbstractSyntaxTree());
        } catch (ParseException e) {
            throw new IllegalArgumentException(formula + ": " + e.getMessage(), e);
        }
    }

    private void collect(Expression expression, ASTNode node) {
        TokenType type = node.getToken().getType();
        if (type == TokenType.STRUCTURE_SEPARATOR || type == TokenType.VARIABLE_OR_CONSTANT) {
            String name = name(node);
            if (!expression.getConstants().containsKey(name)) {
                vars.add(name);
            }
            return;
        }
        if (type == TokenType.FUNCTION) {
            funcs.add(node.getToken().getValue());
        }
        for (ASTNode parameter : node.getParameters()) {
            collect(expression, parameter);
        }
    }

    private static String name(ASTNode node) {
        if (node.getToken().getType() != TokenType.STRUCTURE_SEPARATOR) {
            return node.getToken().getValue();
        }
        return name(node.getParameters().get(0)) + "." + name(node.getParameters().get(1));
    }

    public Set<String> getVars() {
        return vars;
    }

    public Set<String> getFuncs() {
        return funcs;
    }
}
