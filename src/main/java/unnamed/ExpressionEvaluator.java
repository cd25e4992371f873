/*
 * Evaluates expressions, parsed into JSON trees whose nodes carry an "operator" plus child keys,
 * against a state object, an agent name, a per-instance variable store and a table of translation
 * bindings. evaluateStringExpr parses text with the shared TemplateParser and hands the tree to
 * evaluateParseTree, which dispatches on the operator and recurses into children. Assignments and
 * function calls go to evaluateAssign and evaluateFunction, which call back into evaluateParseTree
 * for their operands. Variables set by copyVariables or by assignment persist across calls on the
 * same instance, and state entries shadow them at lookup. Evaluation failures are logged and
 * produce null.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ExpressionEvaluator {

    /**
     * Static, so every evaluator instance shares one parser.
     */
    private static TemplateParser parser = new TemplateParser();
    /**
     * Holds "$"-prefixed entries copied from a state and every assigned value; it lives as long as
     * the instance, so later expressions see earlier assignments.
     */
    private JSONObject variables;
    /**
     * Maps a table name to a JSON object that evaluateFunction uses as a lookup table; it may be
     * null, which makes every table call fail with a logged error.
     */
    private JSONObject bindings;

    public ExpressionEvaluator(JSONObject bindings) {
        variables = new JSONObject();
        this.bindings = bindings;
    }

    private static void logError(String s) {
        Log.log("Expression evaluation error: " + s);
    }

    /**
     * Returns the identifier only for an opVariable node and null for any other node, which
     * callers use to tell plain names from sub-expressions.
     */
    private static String getVariableName(JSONObject node) {
        String name = null;
        if (node.has("operator")) {
            String operator = node.getString("operator");
            if (operator.equals("opVariable")) {
                name = node.getString("variable");
            }
        }
        return name;
    }

    /**
     * A null state is ignored, and a copied key replaces any variable of the same name.
     */
    public final void copyVariables(JSONObject state) {
        if (state != null) {
            String[] keys = Log.keysOf(state);
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].startsWith("$")) {
                    variables.put(keys[i], state.get(keys[i]));
                }
            }
        }
    }

    /**
     * Handles an opFunction node: the name must be an identifier, the arguments are evaluated left
     * to right, and the call goes either to FunctionCall for names starting with "@" or to a
     * translation table in bindings; any failure is logged and gives null.
     */
    private Object evaluateFunction(JSONObject tree, JSONObject asapState, String agentName) {
        Log.log(4, "TRACE: evaluateParseTree Function " + tree.toString(2));
        JSONObject name = tree.getJSONObject("name");
        JSONObject params = tree.optJSONObject("params");
        FunctionCall fcall;
        int i = 0;
        String n;
        try {
            if ((n = getVariableName(name)) != null) {
                i = 0;
                JSONObject rest = params;
                // Arguments form a right-nested chain: each opList node holds one argument under
                // "object" and the rest under "list". For f(a, b, c) the chain is opList(a,
                // opList(b, c)), so this loop counts 2 and the trailing c brings the count to 3.
                while (rest != null && rest.has("operator") &&
                        (rest.getString("operator").equals("opList"))) {
                    i++;
                    rest = rest.getJSONObject("list");
                }
                // The last argument is the node left after the chain, or the only argument when
                // params is not an opList; with no params the count stays 0.
                if (rest != null) {
                    i++;
                }
                // The array has one slot more than the argument count, and that slot stays null.
                Object[] actuals = new Object[i + 1];
                rest = params;
                JSONObject param;
                i = 0;
                // A second pass over the same chain, in the same order, fills the slots; i then
                // holds the number of arguments actually stored.
                while (rest != null && rest.has("operator") && rest.getString("operator").equals("opList")) {
                    param = rest.getJSONObject("object");
                    if (param != null) {
                        actuals[i++] = evaluateParseTree(param, asapState, agentName);
                    } else {
                        logError("Bad parameter in funtion call");
                    }
                    rest = rest.getJSONObject("list");
                }
                if (rest != null) {
                    actuals[i++] = evaluateParseTree(rest, asapState, agentName);
                }
                // Built-in calls receive the whole array, including its trailing null slot.
                if (n.startsWith("@")) {
                    fcall = new FunctionCall(n, actuals);
                    return fcall.evaluate();
                }
                if (bindings != null) {
                    JSONObject binding = bindings.optJSONObject(n);
                    if (binding != null) {
                        // A table call takes exactly one String argument, used as a key into the
                        // table; e.g. colors("red") returns the "red" entry of the colors table.
                        if (i == 1 && actuals[0] != null
                                && actuals[0] instanceof String) {
                            Object actual = binding.opt((String) actuals[0]);
                            // A String entry is parsed and evaluated as an expression in turn, so
                            // a table value can compute its result from the state; entries of
                            // other types are returned unchanged, and a missing key gives null.
                            if (actual != null && actual instanceof String) {
                                actual = evaluateStringExpr((String) actual, asapState, agentName);
                            }
                            return actual;
                        } else if (i == 0) {
                            logError("Too few paramters to Translation table " + n);
                        } else if (i > 1) {
                            logError("Too many paramters to Translation table " + n);
                        } else {
                            logError("Bad paramter to Translation table " + n);
                        }
                    } else {
                        logError("Can not find translation table " + n);
                    }
                } else {
                    logError("Can not find bindings");
                }
            } else {
                logError("Function name needs to be an identifier");
            }
        } catch (Exception e) {
            logError("Bad function evaluation " + e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The value is stored in the instance's variables, never in asapState; because lookup checks
     * asapState first, a state key with the same name hides the assigned value.
     */
    private Object evaluateAssign(JSONObject asapState, JSONObject tree, String agentName) {
        Log.log(4, "TRACE: evaluateParseTree OpAssign " + tree.toString(2));
        try {
            JSONObject left = tree.getJSONObject("left");
            JSONObject right = tree.getJSONObject("right");
            // The left side must be an opVariable node; any other node gives no name, and that
            // case ends in the catch with a null result.
            String varName = getVariableName(left);
            Object value = evaluateParseTree(right, asapState, agentName);
            variables.put(varName, value);
            return value;
        } catch (Exception e) {
            logError("bad expression for assignment " + e.toString());
        }
        return null;
    }

    /**
     * Recursive core: evaluates one node and returns a Java value (Integer, Double, Boolean,
     * String, Character or a JSON value) or null. Operators that match none of the cases below
     * also give null.
     */
    private Object evaluateParseTree(JSONObject tree, JSONObject asapState, String agentName) {
        Object condition = null;
        JSONObject left = null;
        JSONObject right = null;
        String operator = null;
        try {
            if (tree == null) {
                return null;
            }
            // getString and getJSONObject throw when a key is missing, so a malformed node lands
            // in the catch at the end and yields null; the later null checks on children do not
            // catch that case.
            operator = tree.getString("operator");
            if (operator.equals("opSelf")) {
                return asapState;
            }
            if (operator.equals("opOwnLabel")) {
                return agentName;
            }
            // Lookup order is the current state first, then the instance variables; a name found
            // in neither gives null.
            if (operator.equals("opVariable")) {
                String variable = tree.getString("variable");
                Object value = asapState.opt(variable);
                if (value == null) {
                    value = variables.opt(variable);
                }
                if (value != null) {
                    Log.log(4, "TRACE: evaluateParseTree OpVariable " + value.toString());
                }
                return value;
            }
            if (operator.equals("opStringLit")) {
                Object value = tree.get("stringlit");
                Log.log(4, "TRACE: evaluateParseTree OpStringLit " + value.toString());
                return value;
            }
            if (operator.equals("opIntLit")) {
                Object value = tree.get("intlit");
                Log.log(4, "TRACE: evaluateParseTree OpIntLit " + value.toString());
                return value;
            }
            if (operator.equals("opAssign")) {
                return evaluateAssign(asapState, tree, agentName);
            }
            // Only a Boolean condition is accepted, and only the chosen branch is evaluated, so
            // the other branch's side effects such as assignments never run.
            if (operator.equals("opCond")) {
                Log.log(4, "TRACE: evaluateParseTree OpCond " + tree.toString(2));
                condition = tree.getJSONObject("condition");
                if (condition != null) {
                    Object c = evaluateParseTree((JSONObject) condition, asapState, agentName);
                    if (c != null) {
                        if (c instanceof Boolean) {
                            if ((Boolean) c == true) {
                                return evaluateParseTree(tree.getJSONObject("truePart"), asapState, agentName);
                            } else {
                                return evaluateParseTree(tree.getJSONObject("falsePart"), asapState, agentName);
                            }
                        } else {
                            logError("condition part for conditional expression needs to be boolean");
                        }
                    } else {
                        logError("Failed to evaluate condition part of conditional expression");
                    }
                } else {
                    logError("No condition part for conditional expression");
                }
                return null;
            }
            // Both sides are always evaluated before combining, so assignments on the right run
            // even when the left already decides the result; both must be Boolean.
            if (operator.equals("opLor") || operator.equals("opLand")) {
                Log.log(4, "TRACE: evaluateParseTree LogicalOp " + tree.toString(2));
                Object l, r;
                left = tree.getJSONObject("left");
                right = tree.getJSONObject("right");
                l = (left != null) ? evaluateParseTree(left, asapState, agentName) : null;
                r = (right != null) ? evaluateParseTree(right, asapState, agentName) : null;
                if (l != null && l instanceof Boolean &&
                        r != null && r instanceof Boolean) {
                    if (operator.equals("opLor")) {
                        return (Boolean) l || (Boolean) r;
                    } else {
                        return (Boolean) l && (Boolean) r;
                    }
                } else {
                    logError("Variables of logical expression need to be boolean");
                }
                return null;
            }
            // Arithmetic, bitwise, modulo and shift operators share this branch; both operands
            // must be Numbers.
            if (operator.equals("opOr") || operator.equals("opAnd") ||
                    operator.equals("opXor") ||
                    operator.equals("opPlus") || operator.equals("opMinus") ||
                    operator.equals("opMult") || operator.equals("opDiv") ||
                    operator.equals("opModulo") || operator.equals("opShiftLeft") ||
                    operator.equals("opShiftRight")) {
                Log.log(4, "TRACE: evaluateParseTree BinaryOp " + tree.toString(2));
                Object l, r;
                left = tree.getJSONObject("left");
                right = tree.getJSONObject("right");
                l = (left != null) ? evaluateParseTree(left, asapState, agentName) : null;
                r = (right != null) ? evaluateParseTree(right, asapState, agentName) : null;
                // The code below expects the normalized values to be Integer or Double; any other
                // Number type raises a ClassCastException, which the outer catch turns into null.
                if (l != null && l instanceof Number &&
                        r != null && r instanceof Number) {
                    l = Log.normalizeNumber(l);
                    r = Log.normalizeNumber(r);
                    if (operator.equals("opPlus") || operator.equals("opMinus") ||
                            operator.equals("opMult") || operator.equals("opDiv")) {
                        // Two Integers use int arithmetic; any Double switches the whole operation
                        // to double, e.g. 7 + 2.5 gives 9.5.
                        if ((l instanceof Integer) && (r instanceof Integer)) {
                            if (operator.equals("opPlus")) {
                                return new Integer(((Integer) l).intValue() +
                                        ((Integer) r).intValue());
                            } else if (operator.equals("opMinus")) {
                                return new Integer(((Integer) l).intValue() -
                                        ((Integer) r).intValue());
                            } else if (operator.equals("opMult")) {
                                return new Integer(((Integer) l).intValue() *
                                        ((Integer) r).intValue());
                            } else {
                                // Integer division truncates, e.g. 7 / 2 gives 3, and a zero
                                // divisor throws an ArithmeticException that becomes null; in the
                                // double branch 7 / 2.0 gives 3.5, and division by zero gives
                                // Infinity or NaN.
                                return new Integer(((Integer) l).intValue() /
                                        ((Integer) r).intValue());
                            }
                        } else {
                            double dl = (l instanceof Double) ? ((Double) l).doubleValue() :
                                    ((Integer) l).doubleValue();
                            double dr = (r instanceof Double) ? ((Double) r).doubleValue() :
                                    ((Integer) r).doubleValue();
                            if (operator.equals("opPlus")) {
                                return new Double(dl + dr);
                            } else if (operator.equals("opMinus")) {
                                return new Double(dl - dr);
                            } else if (operator.equals("opMult")) {
                                return new Double(dl * dr);
                            } else {
                                return new Double(dl / dr);
                            }
                        }
                    } else {
                        // Bitwise, modulo and shift operands are truncated to int first, so 7.9 %
                        // 2 is computed as 7 % 2 and gives 1.
                        int res = 0;
                        int il = ((Number) l).intValue();
                        int ir = ((Number) r).intValue();
                        if (operator.equals("opOr")) {
                            res = il | ir;
                        } else if (operator.equals("opAnd")) {
                            res = il & ir;
                        } else if (operator.equals("opXor")) {
                            res = il ^ ir;
                        } else if (operator.equals("opModulo")) {
                            // A zero right operand throws an ArithmeticException, which the outer
                            // catch turns into null.
                            res = il % ir;
                        } else if (operator.equals("opShiftRight")) {
                            // Java uses only the low five bits of the shift count, so shifting by
                            // 33 is the same as shifting by 1.
                            res = il >> ir;
                        } else if (operator.equals("opShiftLeft")) {
                            res = il << ir;
                        }
                        return new Integer(res);
                    }
                } else {
                    logError("Variables of binary operation expression need to be number");
                }
                return null;
            }
            // Comparisons always return a Boolean; mixed Integer and Double operands are compared
            // as doubles, so 2 == 2.0 is true.
            if (operator.equals("opEqual") || operator.equals("opNotEqual") ||
                    operator.equals("opLess") || operator.equals("opGreater") ||
                    operator.equals("opLessEqual") || operator.equals("opGreaterEqual")) {
                Log.log(4, "TRACE: evaluateParseTree BinaryCompare " + tree.toString(2));
                Object l, r;
                left = tree.getJSONObject("left");
                right = tree.getJSONObject("right");
                l = (left != null) ? evaluateParseTree(left, asapState, agentName) : null;
                r = (right != null) ? evaluateParseTree(right, asapState, agentName) : null;
                // Only null is ruled out here; a String or Boolean operand fails the Integer cast
                // in the double branch and ends as null through the outer catch.
                if (l != null && r != null) {
                    l = Log.normalizeNumber(l);
                    r = Log.normalizeNumber(r);
                    if ((l instanceof Integer) && (r instanceof Integer)) {
                        if (operator.equals("opEqual")) {
                            return new Boolean(((Integer) l).intValue() ==
                                    ((Integer) r).intValue());
                        } else if (operator.equals("opNotEqual")) {
                            return new Boolean(((Integer) l).intValue() !=
                                    ((Integer) r).intValue());
                        } else if (operator.equals("opLess")) {
                            return new Boolean(((Integer) l).intValue() <
                                    ((Integer) r).intValue());
                        } else if (operator.equals("opLessEqual")) {
                            return new Boolean(((Integer) l).intValue() <=
                                    ((Integer) r).intValue());
                        } else if (operator.equals("opGreater")) {
                            return new Boolean(((Integer) l).intValue() >
                                    ((Integer) r).intValue());
                        } else if (operator.equals("opGreaterEqual")) {
                            return new Boolean(((Integer) l).intValue() >=
                                    ((Integer) r).intValue());
                        }
                    } else {
                        double dl = (l instanceof Double) ? ((Double) l).doubleValue() :
                                ((Integer) l).doubleValue();
                        double dr = (r instanceof Double) ? ((Double) r).doubleValue() :
                                ((Integer) r).doubleValue();
                        if (operator.equals("opEqual")) {
                            return new Boolean(dl == dr);
                        } else if (operator.equals("opNotEqual")) {
                            return new Boolean(dl != dr);
                        } else if (operator.equals("opLess")) {
                            return new Boolean(dl < dr);
                        } else if (operator.equals("opLessEqual")) {
                            return new Boolean(dl <= dr);
                        } else if (operator.equals("opGreater")) {
                            return new Boolean(dl > dr);
                        } else if (operator.equals("opGreaterEqual")) {
                            return new Boolean(dl >= dr);
                        }
                    }
                } else {
                    logError("Variables of binary compare expression need to be int or double");
                }
                return null;
            }
            // Unary operators truncate to int even for Double operands, e.g. -2.7 gives -2, and
            // opNot is the bitwise complement, so ~5 gives -6.
            if (operator.equals("opUPlus") || operator.equals("opUMinus") ||
                    operator.equals("opNot")) {
                Log.log(4, "TRACE: evaluateParseTree UnaryOp " + tree.toString(2));
                JSONObject uexpr;
                Object u;
                uexpr = tree.getJSONObject("uexpr");
                u = (uexpr != null) ? evaluateParseTree(uexpr, asapState, agentName) : null;
                if (u != null && u instanceof Number) {
                    int iu = ((Number) u).intValue();
                    if (operator.equals("opUPlus")) {
                        return new Integer(iu);
                    } else if (operator.equals("opUMinus")) {
                        return new Integer(-iu);
                    } else if (operator.equals("opNot")) {
                        return new Integer(~iu);
                    } else {
                        return new Integer(0);
                    }
                } else {
                    logError("Variables of unary operation expression need to be int or double");
                }
                return null;
            }
            // Logical negation accepts only a Boolean operand.
            if (operator.equals("opLNot")) {
                Log.log(4, "TRACE: evaluateParseTree LogicalUnaryOp " + tree.toString(2));
                JSONObject uexpr;
                Object u;
                uexpr = tree.getJSONObject("uexpr");
                u = (uexpr != null) ? evaluateParseTree(uexpr, asapState, agentName) : null;
                if (u != null && u instanceof Boolean) {
                    boolean bu = ((Boolean) u).booleanValue();
                    return new Boolean(!bu);
                } else {
                    logError("Variables of unary Logical operation expression need to be boolean");
                }
                return null;

            }
            // Indexing works on a JSONArray, an Object[] or a String, and the index is truncated
            // to int.
            if (operator.equals("opIndex")) {
                Log.log(4, "TRACE: evaluateParseTree Index " + tree.toString());
                JSONObject index;
                Object base, ind;
                base = tree.getJSONObject("base");
                index = tree.getJSONObject("index");

                base = (base != null) ?
                        evaluateParseTree((JSONObject) base, asapState, agentName) : null;
                if (base != null) {
                    if ((base instanceof JSONArray) || (base instanceof Object[]) ||
                            (base instanceof String)) {
                        ind = (index != null) ?
                                evaluateParseTree(index, asapState, agentName) : null;
                        if (ind != null && ind instanceof Number) {
                            int iind = ((Number) ind).intValue();
                            if (base instanceof Object[]) {
                                Object[] baseArray = (Object[]) base;
                                // Only the upper bound is checked; a negative index throws in the
                                // access, and the outer catch returns null.
                                if (iind < baseArray.length) {
                                    return baseArray[iind];
                                } else {
                                    logError("Index operator for array outof bounds");
                                }
                            } else if (base instanceof JSONArray) {
                                JSONArray baseArray = (JSONArray) base;
                                if (iind < baseArray.length()) {
                                    return baseArray.get(iind);
                                } else {
                                    logError("Index operator for JSONArray outof bounds");
                                }
                            } else {
                                String baseArray = (String) base;
                                if (iind < baseArray.length()) {
                                    // Indexing a String returns a Character, e.g. "abc"[1] gives
                                    // 'b'.
                                    return new Character(baseArray.charAt(iind));
                                } else {
                                    logError("Index operator for string outof bounds");
                                }
                            }
                        } else {
                            logError("Bad index expression");
                        }
                    } else {
                        logError("Index operator on a non-array type");
                    }
                } else {
                    logError("Error evaluating base of index expression");
                }
                return null;
            }
            // Member access needs a JSONObject base.
            if (operator.equals("opDot")) {
                Log.log(4, "TRACE: evaluateParseTree Dot " + tree.toString(2));
                JSONObject field;
                Object base, f;
                base = tree.getJSONObject("base");
                field = tree.getJSONObject("field");
                base = (base != null) ?
                        evaluateParseTree((JSONObject) base, asapState, agentName) : null;
                if (base != null && base instanceof JSONObject) {
                    String name = getVariableName(field);
                    JSONObject robj = (JSONObject) base;
                    // A plain identifier reads that key directly, and a missing key throws, which
                    // gives null through the outer catch.
                    if (name != null) {
                        return robj.get(name);
                    } else {
                        // Any other field expression is evaluated with the base object as the
                        // state, so opSelf yields that object and variables resolve against its
                        // keys before the instance variables.
                        return evaluateParseTree(field, robj, agentName);
                    }
                } else {
                    logError("Base of dot expression is not a JSON object");
                }
                return null;
            }
            if (operator.equals("opFunction")) {
                return evaluateFunction(tree, asapState, agentName);
            }
            // optJSONObject yields null for a missing operand, and null values become empty
            // strings, so concatenating "ab" with a missing part gives "ab"; other values use
            // their toString form.
            if (operator.equals("opConcat")) {
                JSONObject objStr1 = tree.optJSONObject("object1");
                JSONObject objStr2 = tree.optJSONObject("object2");
                Object obj1 = evaluateParseTree(objStr1, asapState, agentName);
                Object obj2 = evaluateParseTree(objStr2, asapState, agentName);
                Log.log(4, "TRACE: evaluateParseTree OpPlus");
                String s1 = obj1 == null ? "" : obj1.toString();
                String s2 = obj2 == null ? "" : obj2.toString();
                return s1 + s2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Entry point for other classes in the package: parses the template text and evaluates it
     * against the given state and agent name, returning null when evaluation fails.
     */
    final Object evaluateStringExpr(String exp, JSONObject asapState, String agentName) {
        Log.log(5, "EvaluateStringExpr template: " + exp);
        JSONObject tree = parser.parse(exp);
        Object val = evaluateParseTree(tree, asapState, agentName);
        if (val != null) {
            Log.log(5, "EvaluateStringExpr result: " + val.toString());
        }
        return val;
    }
}
