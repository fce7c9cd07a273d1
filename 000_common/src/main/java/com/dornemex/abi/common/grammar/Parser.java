/*
 * Recursive-descent parser turning formula text into an expression tree, one method per precedence
 * level from comparison down to primary. All methods share the cursor _pos over _text; each skips
 * whitespace first and leaves _pos just past what it consumed. Every node is stamped with the
 * index where it starts, binary nodes at their operator. The provider and confirmer setters must
 * be called before parse: without a provider every call fails, and without a confirmer references
 * and variables go unchecked.
 */
package com.dornemex.abi.common.grammar;

import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.AbstractDulisticOpExpr;
import com.dornemex.abi.common.grammar.expr.AbstractExpr;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.ConstanceExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.NegativeExpr;
import com.dornemex.abi.common.grammar.expr.NumberExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.grammar.expr.StringExpr;
import com.dornemex.abi.common.grammar.expr.VariantExpr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 公式解析器。语法：
 * <pre>
 * 比较   := 加减 (('=' | '==' | '&lt;&gt;' | '!=' | '&lt;' | '&lt;=' | '&gt;' | '&gt;=') 加减)*
 * 加减   := 乘除 (('+' | '-') 乘除)*
 * 乘除   := 一元 (('*' | '/') 一元)*
 * 一元   := ('-' | '+') 一元 | 基本
 * 基本   := 数字 | '字符串' | "字符串" | [字段] | @{字段} | TRUE | FALSE | NULL
 *         | 函数名 '(' 参数列表 ')' | 变量名 | '(' 比较 ')'
 * </pre>
 * 函数由FunctionProvider按名称查找，字段与变量交给IContextRelativedExprConfirmer确认。
 * 一个实例同一时刻只能被一个线程使用。
 */
public class Parser {

	private FunctionProvider _functionProvider;
	private IContextRelativedExprConfirmer _confirmer;

	private String _text;
	private int _pos;

	public void setFunctionProvider(FunctionProvider functionProvider) {
		_functionProvider = functionProvider;
	}

	public void setContextRelativedExprConfirmer(IContextRelativedExprConfirmer confirmer) {
		_confirmer = confirmer;
	}

	/**
	 * Null counts as empty text, so null and blank input both give EMPTY_FORMULA at 0. Anything
	 * left after the expression, e.g. the ')' in "1+2)", raises UNEXPECTED_TOKEN at its index.
	 */
	public IExpr parse(String formula) throws ParserException {
		_text = formula == null ? "" : formula;
		_pos = 0;
		skipBlank();
		if (_pos >= _text.length()) {
			throw new ParserException(ParserException.EMPTY_FORMULA, 0);
		}
		IExpr expr = parseCompare();
		skipBlank();
		if (_pos < _text.length()) {
			throw new ParserException(ParserException.UNEXPECTED_TOKEN, _pos);
		}
		return expr;
	}

	private IExpr parseCompare() throws ParserException {
		// Comparisons chain left to right: "a < b = c" becomes (a < b) = c.
		IExpr left = parseAdditive();
		while (true) {
			skipBlank();
			int start = _pos;
			String op = readCompareOperator();
			if (op == null) {
				return left;
			}
			IExpr right = parseAdditive();
			AbstractDulisticOpExpr expr;
			switch (op) {
				case "=":
				case "==":
					expr = new AbstractDulisticOpExpr.OpEqual(left, right);
					break;
				case "<>":
				case "!=":
					expr = new AbstractDulisticOpExpr.OpNotEqual(left, right);
					break;
				case "<":
					expr = new AbstractDulisticOpExpr.OpLess(left, right);
					break;
				case "<=":
					expr = new AbstractDulisticOpExpr.OpLessEqual(left, right);
					break;
				case ">":
					expr = new AbstractDulisticOpExpr.OpLarger(left, right);
					break;
				default:
					expr = new AbstractDulisticOpExpr.OpLargerEqual(left, right);
					break;
			}
			left = located(expr, start);
		}
	}

	private String readCompareOperator() {
		if (_pos >= _text.length()) {
			return null;
		}
		// Two-character operators are tried first so "<=" is not split into "<" then "="; a lone
		// '!' is no operator and ends the chain.
		String two = _pos + 1 < _text.length() ? _text.substring(_pos, _pos + 2) : "";
		if ("==".equals(two) || "<>".equals(two) || "!=".equals(two) || "<=".equals(two) || ">=".equals(two)) {
			_pos += 2;
			return two;
		}
		char c = _text.charAt(_pos);
		if (c == '=' || c == '<' || c == '>') {
			_pos++;
			return String.valueOf(c);
		}
		return null;
	}

	private IExpr parseAdditive() throws ParserException {
		IExpr left = parseMultiplicative();
		while (true) {
			skipBlank();
			// Stops at end of text or at any character other than + or -, leaving it for the
			// caller.
			if (_pos >= _text.length()) {
				return left;
			}
			char c = _text.charAt(_pos);
			int start = _pos;
			if (c == '+') {
				_pos++;
				// The right operand comes from the next level down, so "1-2-3" groups as (1-2)-3.
				left = located(new AbstractDulisticOpExpr.OpPlus(left, parseMultiplicative()), start);
			} else if (c == '-') {
				_pos++;
				left = located(new AbstractDulisticOpExpr.OpMinus(left, parseMultiplicative()), start);
			} else {
				return left;
			}
		}
	}

	private IExpr parseMultiplicative() throws ParserException {
		IExpr left = parseUnary();
		while (true) {
			skipBlank();
			if (_pos >= _text.length()) {
				return left;
			}
			char c = _text.charAt(_pos);
			int start = _pos;
			if (c == '*') {
				_pos++;
				left = located(new AbstractDulisticOpExpr.OpMultiply(left, parseUnary()), start);
			} else if (c == '/') {
				_pos++;
				left = located(new AbstractDulisticOpExpr.OpDivide(left, parseUnary()), start);
			} else {
				return left;
			}
		}
	}

	private IExpr parseUnary() throws ParserException {
		skipBlank();
		if (_pos < _text.length()) {
			char c = _text.charAt(_pos);
			int start = _pos;
			if (c == '-') {
				_pos++;
				IExpr sub = parseUnary();
				// Example: "-5" yields the constant -5 located at the minus sign, "--5" folds
				// twice back to 5, and "-x" yields a NegativeExpr.
				if (sub instanceof NumberExpr) {
					// 负数常量直接折叠
					BigDecimal value = (BigDecimal) ((NumberExpr) sub).execute(null);
					return located(new NumberExpr(value.negate()), start);
				}
				return located(new NegativeExpr(sub), start);
			}
			if (c == '+') {
				_pos++;
				return parseUnary();
			}
		}
		return parsePrimary();
	}

	private IExpr parsePrimary() throws ParserException {
		skipBlank();
		if (_pos >= _text.length()) {
			throw new ParserException(ParserException.UNEXPECTED_END, _pos);
		}
		int start = _pos;
		char c = _text.charAt(_pos);
		// Parentheses make no node; encode later restores the ones that operator priority
		// requires.
		if (c == '(') {
			_pos++;
			IExpr expr = parseCompare();
			expect(')');
			return expr;
		}
		if (c == '\'' || c == '"') {
			return located(new StringExpr(readQuoted(c), c == '"'), start);
		}
		if (c == '[') {
			// The name ends at the first ']' with no escape, so a field name cannot contain ']'.
			String name = readUntil(']', start);
			RefExpr ref = located(new RefExpr(name, false), start);
			confirmRef(ref);
			return ref;
		}
		// '@' starts a reference only when directly followed by '{'; _pos is moved onto the brace
		// so readUntil starts the name after it.
		if (c == '@' && _pos + 1 < _text.length() && _text.charAt(_pos + 1) == '{') {
			_pos++;
			String name = readUntil('}', start);
			RefExpr ref = located(new RefExpr(name, true), start);
			confirmRef(ref);
			return ref;
		}
		// Accepts a leading digit or a '.' followed by a digit, e.g. ".5"; a lone '.' ends as
		// UNKNOWN_CHAR.
		if (Character.isDigit(c) || c == '.' && _pos + 1 < _text.length() && Character.isDigit(_text.charAt(_pos + 1))) {
			return located(new NumberExpr(readNumber()), start);
		}
		if (isIdentifierStart(c)) {
			String name = readIdentifier();
			skipBlank();
			if (_pos < _text.length() && _text.charAt(_pos) == '(') {
				_pos++;
				return parseFunction(name, start);
			}
			// Keywords are case-insensitive and apply only without '(', so "true" is the constant
			// but "TRUE()" is looked up as a function.
			if ("TRUE".equalsIgnoreCase(name)) {
				return located(new ConstanceExpr(Boolean.TRUE), start);
			}
			if ("FALSE".equalsIgnoreCase(name)) {
				return located(new ConstanceExpr(Boolean.FALSE), start);
			}
			if ("NULL".equalsIgnoreCase(name)) {
				return located(new ConstanceExpr(null), start);
			}
			// Any other name is a variable, including dotted ones like "a.b".
			VariantExpr variant = located(new VariantExpr(name), start);
			if (_confirmer != null) {
				_confirmer.checkVariantExpr(variant);
			}
			return variant;
		}
		throw new ParserException(ParserException.UNKNOWN_CHAR, start);
	}

	private IExpr parseFunction(String name, int start) throws ParserException {
		// The name is looked up before the arguments are parsed, so an unknown function is
		// reported at its name first.
		AbstractFunctionExpr prototype = _functionProvider == null ? null : _functionProvider.search(name);
		if (prototype == null) {
			throw new ParserException(ParserException.FUNCTION_NOT_FOUND, start);
		}
		List<IExpr> params = new ArrayList<IExpr>();
		skipBlank();
		// An empty list "f()" gives zero arguments; a trailing comma as in "f(1,)" fails with
		// UNKNOWN_CHAR at the ')'.
		if (_pos < _text.length() && _text.charAt(_pos) == ')') {
			_pos++;
		} else {
			while (true) {
				params.add(parseCompare());
				skipBlank();
				if (_pos >= _text.length()) {
					throw new ParserException(ParserException.MISSING_RIGHT_PARENTHESIS, _pos);
				}
				char c = _text.charAt(_pos);
				if (c == ',') {
					_pos++;
				} else if (c == ')') {
					_pos++;
					break;
				} else {
					throw new ParserException(ParserException.UNEXPECTED_TOKEN, _pos);
				}
			}
		}
		// Cloning the prototype also runs its argument count and type check, so those errors
		// surface at parse time.
		return prototype.createInstance(params.toArray(new IExpr[0]), start);
	}

	private void confirmRef(RefExpr ref) throws ParserException {
		if (_confirmer != null) {
			_confirmer.checkRefExpr(ref);
		}
	}

	private void expect(char c) throws ParserException {
		skipBlank();
		if (_pos >= _text.length() || _text.charAt(_pos) != c) {
			throw new ParserException(ParserException.MISSING_RIGHT_PARENTHESIS, _pos);
		}
		_pos++;
	}

	/**
	 * 读取引号内的字符串，两个连续的引号表示引号本身。
	 */
	private String readQuoted(char quote) throws ParserException {
		// A doubled quote stands for one: 'it''s' reads as it's, while the other quote kind needs
		// no doubling.
		int start = _pos;
		StringBuilder buf = new StringBuilder();
		_pos++;
		while (_pos < _text.length()) {
			char c = _text.charAt(_pos++);
			if (c == quote) {
				if (_pos < _text.length() && _text.charAt(_pos) == quote) {
					buf.append(quote);
					_pos++;
				} else {
					return buf.toString();
				}
			} else {
				buf.append(c);
			}
		}
		// Reported at the opening quote rather than at the end of text.
		throw new ParserException(ParserException.UNCLOSED_STRING, start);
	}

	private String readUntil(char end, int start) throws ParserException {
		// _pos sits on the opening bracket or brace, so the name starts one past it; afterwards
		// _pos is just past the closing character.
		int from = _pos + 1;
		int idx = _text.indexOf(end, from);
		if (idx < 0) {
			throw new ParserException(ParserException.UNCLOSED_REF, start);
		}
		_pos = idx + 1;
		return _text.substring(from, idx);
	}

	private BigDecimal readNumber() throws ParserException {
		int start = _pos;
		// Digits and dots are read greedily, so "1.2.3" is taken whole and then rejected by
		// BigDecimal as UNKNOWN_CHAR at its start.
		while (_pos < _text.length() && (Character.isDigit(_text.charAt(_pos)) || _text.charAt(_pos) == '.')) {
			_pos++;
		}
		if (_pos < _text.length() && (_text.charAt(_pos) == 'e' || _text.charAt(_pos) == 'E')) {
			int mark = _pos;
			_pos++;
			if (_pos < _text.length() && (_text.charAt(_pos) == '+' || _text.charAt(_pos) == '-')) {
				_pos++;
			}
			if (_pos < _text.length() && Character.isDigit(_text.charAt(_pos))) {
				while (_pos < _text.length() && Character.isDigit(_text.charAt(_pos))) {
					_pos++;
				}
			} else {
				// An 'e' without exponent digits is left unread, so "2e" reads 2 and the 'e'
				// remains for the caller.
				_pos = mark;
			}
		}
		try {
			return new BigDecimal(_text.substring(start, _pos));
		} catch (NumberFormatException e) {
			throw new ParserException(ParserException.UNKNOWN_CHAR, start);
		}
	}

	private String readIdentifier() {
		int start = _pos;
		while (_pos < _text.length() && isIdentifierPart(_text.charAt(_pos))) {
			_pos++;
		}
		return _text.substring(start, _pos);
	}

	private static boolean isIdentifierStart(char c) {
		return Character.isLetter(c) || c == '_' || c == '#' || c == '$';
	}

	private static boolean isIdentifierPart(char c) {
		// '.' may continue a name but cannot start one.
		return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '$' || c == '.';
	}

	private void skipBlank() {
		while (_pos < _text.length() && Character.isWhitespace(_text.charAt(_pos))) {
			_pos++;
		}
	}

	/**
	 * Returns the same node so it can wrap a constructor call inline.
	 */
	private static <T extends AbstractExpr> T located(T expr, int charIndex) {
		expr.setCharIndexAtFormula(charIndex);
		return expr;
	}
}
