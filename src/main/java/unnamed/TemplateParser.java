/*
 * A recursive-descent parser that turns one expression string into a tree of JSON nodes, with each
 * method handling one precedence level and calling the next tighter one. All methods share the
 * text and the read position in fields, so parse resets them and runs one call at a time. Only
 * accept skips spaces and moves past operators. Errors travel as IllegalArgumentException up to
 * parse, which logs the position reached and returns null.
 */
package unnamed;

import org.json.JSONObject;

/**
 * Parses an expression string into the tree that ExpressionEvaluator reads: JSON objects with an
 * "operator" field. C-like syntax and precedence. A string that does not parse is logged with
 * what and where, and gives null.
 */
public final class TemplateParser {

    /**
     * Binary operators from the lowest precedence to the highest, each level as pairs of the
     * operator and its node.
     */
    private static final String[][] LEVELS = {
        {"||", "opLor"},
        {"&&", "opLand"},
        {"|", "opOr"},
        {"^", "opXor"},
        {"&", "opAnd"},
        {"==", "opEqual", "!=", "opNotEqual"},
        {"<", "opLess", ">", "opGreater", "<=", "opLessEqual", ">=", "opGreaterEqual"},
        {"<<", "opShiftLeft", ">>", "opShiftRight"},
        {"+", "opPlus", "-", "opMinus"},
        {"*", "opMult", "/", "opDiv", "%", "opModulo"}
    };
    private static final String[] UNARY = {"+", "opUPlus", "-", "opUMinus", "~", "opNot", "!", "opLNot"};
    /**
     * An operator is not read where one of these, longer, stands: "<" is not read from "<=".
     */
    private static final String[] LONGER = {"||", "&&", "==", "!=", "<=", ">=", "<<", ">>"};

    private String text;
    private int pos;

    /**
     * The parser keeps its place in fields, and one instance is shared by every evaluator.
     */
    public synchronized JSONObject parse(String text) {
        this.text = text;
        pos = 0;
        try {
            // A NumberFormatException from an integer literal too long for an int is also an
            // IllegalArgumentException, so it is logged and gives null like a syntax error.
            JSONObject tree = expression();
            skipSpaces();
            // Text left after a complete expression is an error: "1 2" stops after the 1 and fails
            // here.
            if (pos < text.length()) {
                throw new IllegalArgumentException("unexpected text");
            }
            return tree;
        } catch (IllegalArgumentException e) {
            Log.log("Parse error: " + e.getMessage() + " at position " + pos + " in " + text);
            return null;
        }
    }

    private static JSONObject node(String operator) {
        return new JSONObject().put("operator", operator);
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean accept(String op) {
        skipSpaces();
        if (!text.startsWith(op, pos)) {
            return false;
        }
        for (String longer : LONGER) {
            // Refuses op when a longer operator starting with it stands here. At "<=", accept("<")
            // fails so that "<=" can be read instead, and at "==" the assignment check accept("=")
            // fails.
            if (longer.length() > op.length() && longer.startsWith(op) && text.startsWith(longer, pos)) {
                return false;
            }
        }
        pos += op.length();
        return true;
    }

    private void expect(String op) {
        if (!accept(op)) {
            throw new IllegalArgumentException("missing " + op);
        }
    }

    /**
     * The node of the first operator in ops that stands next, or null.
     */
    private String acceptAny(String[] ops) {
        for (int i = 0; i < ops.length; i += 2) {
            if (accept(ops[i])) {
                return ops[i + 1];
            }
        }
        return null;
    }

    private JSONObject expression() {
        JSONObject left = conditional();
        // Assignment binds loosest and nests to the right: "$a = $b = 1" makes the second
        // assignment the right side of the first.
        if (accept("=")) {
            return node("opAssign").put("left", left).put("right", expression());
        }
        return left;
    }

    private JSONObject conditional() {
        JSONObject condition = binary(0);
        if (accept("?")) {
            // The true part may be any expression, but the false part recurses into conditional,
            // so "a ? 'x' : b ? 'y' : 'z'" nests to the right. An "=" after the false part makes
            // the whole conditional the left side of an assignment.
            JSONObject truePart = expression();
            expect(":");
            return node("opCond").put("condition", condition).put("truePart", truePart)
                    .put("falsePart", conditional());
        }
        return condition;
    }

    private static boolean isString(JSONObject tree) {
        // Only the node kind is looked at, so only a string literal or an earlier concatenation
        // turns + into a concatenation.
        String operator = tree.getString("operator");
        return operator.equals("opStringLit") || operator.equals("opConcat");
    }

    private JSONObject binary(int level) {
        if (level == LEVELS.length) {
            return unary();
        }
        // Both sides come from the next tighter level and the loop folds to the left, so "1 - 2 -
        // 3" is (1 - 2) - 3. Precedence follows LEVELS, so "8>>1+1" parses as 8 >> (1 + 1).
        JSONObject left = binary(level + 1);
        String operator;
        while ((operator = acceptAny(LEVELS[level])) != null) {
            JSONObject right = binary(level + 1);
            // Left folding carries concatenation along: "1 + 2 + 'x'" is opConcat(opPlus(1, 2),
            // 'x'), while "'x' + 1 + 2" concatenates twice.
            if (operator.equals("opPlus") && (isString(left) || isString(right))) {
                left = node("opConcat").put("object1", left).put("object2", right);
            } else {
                left = node(operator).put("left", left).put("right", right);
            }
        }
        return left;
    }

    private JSONObject unary() {
        String operator = acceptAny(UNARY);
        if (operator != null) {
            return node(operator).put("uexpr", unary());
        }
        return postfix();
    }

    private JSONObject postfix() {
        JSONObject tree = primary();
        // Postfix forms chain in any order, such as "a.b[1](2).c", and each one wraps the tree
        // built so far as its base.
        while (true) {
            if (accept("[")) {
                tree = node("opIndex").put("base", tree).put("index", expression());
                expect("]");
            } else if (accept(".")) {
                JSONObject field;
                // A parenthesized field holds a computed expression, as in "obj.(a + $k)". A plain
                // name after the dot does not go through primary, so "x.self" is a field named
                // self, not opSelf.
                if (accept("(")) {
                    field = expression();
                    expect(")");
                } else {
                    String name = identifier();
                    if (name == null) {
                        throw new IllegalArgumentException("missing field name");
                    }
                    field = node("opVariable").put("variable", name);
                }
                tree = node("opDot").put("base", tree).put("field", field);
            } else if (accept("(")) {
                // The callee is any postfix tree, not only a name; empty parentheses leave
                // "params" absent.
                tree = node("opFunction").put("name", tree);
                if (!accept(")")) {
                    tree.put("params", arguments());
                    expect(")");
                }
            } else {
                return tree;
            }
        }
    }

    /**
     * One argument is its own node; more are opList nodes nested to the right.
     */
    private JSONObject arguments() {
        JSONObject first = expression();
        if (accept(",")) {
            // Recursing on the rest gives "f(a, b, c)" the params opList(a, opList(b, c)).
            return node("opList").put("object", first).put("list", arguments());
        }
        return first;
    }

    private boolean digitAt(int i) {
        return i < text.length() && Character.isDigit(text.charAt(i));
    }

    /**
     * Reads a letter, "_", "$" or "@", then letters, digits or "_"; null when none stands next.
     */
    private String identifier() {
        skipSpaces();
        int start = pos;
        // "$" and "@" can only start a name, so "@length" and "$x" are names, but in "a$b" the
        // name stops after "a".
        if (pos < text.length() && (Character.isLetter(text.charAt(pos)) || "_$@".indexOf(text.charAt(pos)) >= 0)) {
            pos++;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                pos++;
            }
            return text.substring(start, pos);
        }
        return null;
    }

    private JSONObject primary() {
        skipSpaces();
        int start = pos;
        if (digitAt(pos)) {
            while (digitAt(pos)) {
                pos++;
            }
            // A dot is a decimal point only when a digit follows. "2.5" gives Double 2.5 and "12"
            // gives Integer 12, while in "7.x" the dot is left for a field access.
            if (pos < text.length() && text.charAt(pos) == '.' && digitAt(pos + 1)) {
                pos++;
                while (digitAt(pos)) {
                    pos++;
                }
                return node("opIntLit").put("intlit", Double.valueOf(text.substring(start, pos)));
            }
            return node("opIntLit").put("intlit", Integer.valueOf(text.substring(start, pos)));
        }
        if (pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) {
            char quote = text.charAt(pos);
            StringBuilder s = new StringBuilder();
            for (pos++; pos < text.length() && text.charAt(pos) != quote; pos++) {
                // A backslash takes the next character as it is.
                if (text.charAt(pos) == '\\' && pos + 1 < text.length()) {
                    pos++;
                }
                s.append(text.charAt(pos));
            }
            // If the text ends before the closing quote, this expect fails with "missing" and the
            // quote.
            expect(String.valueOf(quote));
            return node("opStringLit").put("stringlit", s.toString());
        }
        String name = identifier();
        if (name != null) {
            // These two words always become special nodes here, so no plain variable can be named
            // self or label.
            if (name.equals("self")) {
                return node("opSelf");
            } else if (name.equals("label")) {
                return node("opOwnLabel");
            }
            return node("opVariable").put("variable", name);
        }
        if (accept("(")) {
            JSONObject tree = expression();
            expect(")");
            return tree;
        }
        // Reached on empty text, or where an operand should start but does not, such as after a
        // trailing "+".
        throw new IllegalArgumentException("missing operand");
    }
}
