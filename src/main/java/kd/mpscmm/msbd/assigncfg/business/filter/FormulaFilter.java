/*
 * Evaluates a rule's filter formula against one data row and reports whether the row passes. Each
 * variable in the formula is read from the row through the entity metadata and simplified to a
 * plain value. The values are then handed, with any user-defined functions, to the formula engine.
 * A blank formula lets every row pass.
 */
package kd.mpscmm.msbd.assigncfg.business.filter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.ExprFuncCreator;
import kd.bos.entity.function.FunctionManage;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.UDFunction;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.assigncfg.common.utils.DymUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 公式过滤
 */
public class FormulaFilter {

    public static final boolean filter(String entityNumber, DynamicObject entryObj, String filterFormula){
        // A blank entity number rejects the row before the formula is looked at, even when the
        // formula is blank.
        if(StringUtils.isBlank(entityNumber)){
            return false;
        }
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        return filter(mainEntityType, entryObj, filterFormula);
    }

    public static boolean filter(MainEntityType mainEntityType, DynamicObject entryObj, String filterFormula) {
        if (StringUtils.isBlank(filterFormula)) {
            return true;
        }
        String entryName = entryObj.getDataEntityType().getName();
        // The row model is placed on the given row under its own type name, so field references in
        // the formula resolve relative to that row.
        RowDataModel rowDataModel = new RowDataModel(entryName, mainEntityType);
        rowDataModel.setRowContext(entryObj);
        ExpressionParameter expressionParameter = new ExpressionParameter(filterFormula, rowDataModel);
        Set<String> vars = expressionParameter.getBOSExpression().getVars();

        Map<String, Object> params = new HashMap<>(vars.size());
        for (String var : vars) {
            Object val = DymUtils.getPropValue(mainEntityType, entryObj, var);
            // A non-empty array is reduced to its first element; an empty array is passed on
            // unchanged.
            if (val instanceof Object[] && ((Object[]) val).length != 0) {
                val = ((Object[]) val)[0];
            }

            // Multilingual text becomes its current-locale string and a referenced record becomes
            // its primary key, so formulas compare text and ids.
            if (val instanceof OrmLocaleValue) {
                val = ((OrmLocaleValue) val).getLocaleValue();
            } else if (val instanceof DynamicObject) {
                val = ((DynamicObject) val).getPkValue();
            }
            params.put(var, val);
        }

        Set<String> funcs = expressionParameter.getBOSExpression().getFuncs();
        BOSUDFunction[] functions = ExprFuncCreator.createUDFunctions(funcs, FunctionManage.get(), new BOSExpressionContext(rowDataModel));
        // A formula whose result is not a Boolean makes this cast throw.
        return (Boolean) FormulaEngine.execExcelFormula(filterFormula, params, (UDFunction[]) functions);
    }
}
