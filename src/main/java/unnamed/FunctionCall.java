/*
 * Evaluates one built-in call from its name and its already evaluated arguments. Null slots are
 * dropped, then the name and the argument count are checked. Then @length measures its first
 * argument, while @max and @min scan every argument as a number. Every failure is logged with the
 * function name and gives null instead of throwing.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The "@" functions of expressions: @length(x), @max(a, b, ...) and @min(a, b, ...).
 */
public final class FunctionCall {

    private String name;
    private Object[] actuals;

    public FunctionCall(String name, Object[] actuals) {
        this.name = name;
        this.actuals = actuals;
    }

    private Object logError(String s) {
        Log.log("Function call error: " + s + " in " + name);
        return null;
    }

    /**
     * Works on the non-null actuals in order, since the evaluator's array ends in an unused null
     * slot. An unknown name, no argument or an argument of the wrong type is logged and gives null.
     */
    public Object evaluate() {
        List<Object> args = new ArrayList<Object>();
        for (Object actual : actuals) {
            if (actual != null) {
                args.add(actual);
            }
        }
        // The name is checked before the arguments, so "@nothing()" is reported as an unknown
        // function, not as a call with no argument.
        if (!name.equals("@length") && !name.equals("@max") && !name.equals("@min")) {
            return logError("unknown function");
        }
        if (args.isEmpty()) {
            return logError("no argument");
        }
        if (name.equals("@length")) {
            // Only the first argument is measured; any further ones are ignored.
            Object x = args.get(0);
            if (x instanceof String) {
                return Integer.valueOf(((String) x).length());
            } else if (x instanceof JSONArray) {
                return Integer.valueOf(((JSONArray) x).length());
            } else if (x instanceof Object[]) {
                return Integer.valueOf(((Object[]) x).length);
            }
            return logError("argument needs to be a string or an array");
        }
        Object best = null;
        for (Object arg : args) {
            if (!(arg instanceof Number)) {
                return logError("arguments need to be numbers");
            }
            Object value = Log.normalizeNumber(arg);
            double d = ((Number) value).doubleValue();
            // The comparison is on double values, but the kept result is the normalized number, so
            // "@max(2, 3.5, 1)" gives Double 3.5 and "@min(4, 2, 7)" gives Integer 2; on a tie the
            // strict test keeps the earlier argument.
            if (best == null || (name.equals("@max") ? d > ((Number) best).doubleValue() :
                    d < ((Number) best).doubleValue())) {
                best = value;
            }
        }
        return best;
    }
}
