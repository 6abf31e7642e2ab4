/*
 * Parses an expression once, then evaluates it with variable values supplied in between. select
 * tokenizes the text into tokens, runs the recursive-descent parsers in syntax-only mode to record
 * variables in entries, and sets error on failure. put binds values into entries. isSet or
 * getValue then checks that every entry is bound and walks the same tokens again from pos 0 with
 * evaluation on. Calls must go select, then put, then evaluate, because select clears earlier
 * bindings.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// 表达式求值器：逻辑文件 (/s_N.bin) 与 AI 文件 (/s_ai.bin) 中的条件和赋值表达式
//
// Java-like infix, Java precedence (low to high):
//   ||   &&   == !=   < <= > >=   + -   * / %   unary - !   ( ) literal variable
// Literals: decimal integers, true (1), false (0). Non-zero is true; comparisons
// and logical operators yield 1/0; && and || short-circuit.
// Variables: [A-Za-z_.][A-Za-z0-9_.]*, e.g. H.hp, P.map_num, S.tishi, E.hp, hp.
//
// select(expr) parses expr and puts every variable token, exactly as written,
// into entries (value "" = unbound). put(name, value) binds it ("123", "true",
// "false"). isSet()/getValue() throw an Exception if the expression is
// malformed, a variable is unbound or not a number, or on division by zero.
public class PropertyTable {
	/**
	 * Keys are variable names exactly as written. Duplicates collapse into one key.
	 */
	public Hashtable entries = new Hashtable();

	private static final String[] OPS = { "||", "&&", "==", "!=", "<=", ">=",
			"<", ">", "+", "-", "*", "/", "%", "!", "(", ")" };

	/**
	 * Holds Integer objects for literals and true/false, and Strings for operators and variable
	 * names.
	 */
	private Vector tokens = new Vector();

	/**
	 * While this is non-null, evaluation throws this message. It holds a message until the first
	 * select.
	 */
	private String error = "no expression selected";

	/**
	 * A cursor into tokens that every parse method shares. It is reset to 0 before each pass.
	 */
	private int pos = 0;

	public PropertyTable() {
	}

	/** Parses expr and fills entries with its variables. Never throws; errors surface in isSet/getValue. */
	public void select(String expr) {
		entries.clear();
		tokens.removeAllElements();
		error = null;
		try {
			tokenize(expr);
			pos = 0;
			// The syntax-only pass never reads variables, so unbound names are fine here.
			parseOr(false);
			// Leftover tokens fail here. For example, "1 2" parses 1 and stops at 2.
			if (pos < tokens.size())
				throw new Exception("unexpected '" + tokens.elementAt(pos) + "'");
		} catch (Exception ex) {
			error = "bad expression \"" + expr + "\": " + ex.getMessage();
			// Clearing stops a partial variable list from outliving a malformed expression.
			entries.clear();
			tokens.removeAllElements();
		}
	}

	public void put(String name, String value) {
		// null is stored as "", which evaluate treats as unbound.
		entries.put(name, value == null ? "" : value);
	}

	public boolean isSet() throws Exception {
		return evaluate() != 0;
	}

	public int getValue() throws Exception {
		return evaluate();
	}

	private int evaluate() throws Exception {
		if (error != null)
			throw new Exception(error);
		// Every entry is checked, including names in branches that short-circuiting would skip. So
		// "a || b" with a=1 still needs b bound.
		Enumeration e = entries.keys();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			if (((String) entries.get(name)).trim().length() == 0)
				throw new Exception("unbound variable " + name);
		}
		pos = 0;
		return parseOr(true);
	}

	private static boolean isWordChar(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
				|| (c >= '0' && c <= '9') || c == '_' || c == '.';
	}

	private void tokenize(String expr) throws Exception {
		int len = expr.length();
		int i = 0;
		while (i < len) {
			char c = expr.charAt(i);
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
				i++;
			} else if (isWordChar(c)) {
				int j = i;
				while (j < len && isWordChar(expr.charAt(j)))
					j++;
				String word = expr.substring(i, j);
				i = j;
				// A word that starts with a digit must be a whole decimal int. "1a", "1.5" and
				// values beyond int range all fail as bad numbers.
				if (c >= '0' && c <= '9') {
					try {
						tokens.addElement(new Integer(Integer.parseInt(word)));
					} catch (NumberFormatException ex) {
						throw new Exception("bad number " + word);
					}
				} else if (word.equals("true")) {
					tokens.addElement(new Integer(1));
				} else if (word.equals("false")) {
					tokens.addElement(new Integer(0));
				} else {
					tokens.addElement(word);
					entries.put(word, "");
				}
			} else {
				String op = null;
				// Two-character operators come first in OPS, so "<=" is not read as "<" followed
				// by "=". A lone "=" matches nothing and is rejected.
				for (int k = 0; k < OPS.length && op == null; k++)
					if (expr.startsWith(OPS[k], i))
						op = OPS[k];
				if (op == null)
					throw new Exception("unknown character '" + c + "'");
				tokens.addElement(op);
				i += op.length();
			}
		}
	}

	private boolean accept(String op) {
		if (pos < tokens.size() && op.equals(tokens.elementAt(pos))) {
			pos++;
			return true;
		}
		return false;
	}

	// In every parseX, eval == false only checks syntax (skipped branch of && / ||).
	private int parseOr(boolean eval) throws Exception {
		int v = parseAnd(eval);
		while (accept("||")) {
			// The right side is evaluated only when the left is 0. Otherwise it is parsed with
			// eval false, which only checks its syntax.
			int r = parseAnd(eval && v == 0);
			if (eval)
				v = (v != 0 || r != 0) ? 1 : 0;
		}
		return v;
	}

	private int parseAnd(boolean eval) throws Exception {
		int v = parseEquality(eval);
		while (accept("&&")) {
			int r = parseEquality(eval && v != 0);
			if (eval)
				v = (v != 0 && r != 0) ? 1 : 0;
		}
		return v;
	}

	private int parseEquality(boolean eval) throws Exception {
		int v = parseRelational(eval);
		while (true) {
			// Chains fold left to right. "2 == 2 == 2" becomes (2==2)=1, then 1==2, giving 0.
			if (accept("=="))
				v = (v == parseRelational(eval)) ? 1 : 0;
			else if (accept("!="))
				v = (v != parseRelational(eval)) ? 1 : 0;
			else
				return v;
		}
	}

	private int parseRelational(boolean eval) throws Exception {
		int v = parseAdditive(eval);
		while (true) {
			if (accept("<="))
				v = (v <= parseAdditive(eval)) ? 1 : 0;
			else if (accept(">="))
				v = (v >= parseAdditive(eval)) ? 1 : 0;
			else if (accept("<"))
				v = (v < parseAdditive(eval)) ? 1 : 0;
			else if (accept(">"))
				v = (v > parseAdditive(eval)) ? 1 : 0;
			else
				return v;
		}
	}

	private int parseAdditive(boolean eval) throws Exception {
		int v = parseMultiplicative(eval);
		while (true) {
			// int arithmetic wraps silently on overflow.
			if (accept("+"))
				v += parseMultiplicative(eval);
			else if (accept("-"))
				v -= parseMultiplicative(eval);
			else
				return v;
		}
	}

	private int parseMultiplicative(boolean eval) throws Exception {
		int v = parseUnary(eval);
		while (true) {
			if (accept("*")) {
				v *= parseUnary(eval);
			} else if (accept("/")) {
				int r = parseUnary(eval);
				// In a skipped branch variables read as 0, so dividing only when eval is true
				// keeps "0 && x / y" from throwing.
				if (eval)
					v /= r; // ArithmeticException on 0
			} else if (accept("%")) {
				int r = parseUnary(eval);
				// The result takes the sign of the left operand: -7 % 3 gives -1.
				if (eval)
					v %= r;
			} else {
				return v;
			}
		}
	}

	private int parseUnary(boolean eval) throws Exception {
		if (accept("-"))
			return -parseUnary(eval);
		if (accept("!"))
			return parseUnary(eval) == 0 ? 1 : 0;
		if (accept("(")) {
			int v = parseOr(eval);
			if (!accept(")"))
				throw new Exception("missing ')'");
			return v;
		}
		// Tokens ran out where an operand was needed, as in "1 +".
		if (pos >= tokens.size())
			throw new Exception("unexpected end");
		Object token = tokens.elementAt(pos);
		if (token instanceof Integer) {
			pos++;
			return ((Integer) token).intValue();
		}
		String name = (String) token;
		// An operator token in operand position, as in "* 2" or "1 + )".
		if (!isWordChar(name.charAt(0)))
			throw new Exception("unexpected '" + name + "'");
		pos++;
		// Skipped branches yield 0 without any lookup.
		return eval ? valueOf(name) : 0;
	}

	private int valueOf(String name) throws Exception {
		Object value = entries.get(name);
		if (value == null)
			throw new Exception("unbound variable " + name);
		// Surrounding spaces are trimmed. "true" and "false" map to 1 and 0, and anything else
		// must parse as a decimal int.
		String text = ((String) value).trim();
		if (text.equals("true"))
			return 1;
		if (text.equals("false"))
			return 0;
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException ex) {
			throw new Exception("variable " + name + " is not a number: " + text);
		}
	}
}
