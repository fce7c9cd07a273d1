/*
 * Splits the condition text of a SQL statement into single predicates and turns each into a
 * condition segment. parse asks the subclass's getBody for every clause body. parseBody then cuts
 * each body at " and " or " or " in any case, trims the pieces, strips one enclosing bracket pair
 * and rejoins BETWEEN ranges; pieces from all bodies pile up in bodyPieces. Last, parseCondition
 * hands every piece to ConditionSegmentFactory and keeps those that are non-null and report
 * isExpected. State lives in the instance, so repeated parse calls add to earlier results; the
 * callers shown use a fresh parser per statement.
 */
package com.dornemex.abi.data.domain.macro.sql.parser;

import com.dornemex.abi.data.domain.macro.sql.model.condition.AbstractConditionSegment;
import com.dornemex.abi.data.domain.macro.sql.model.condition.ConditionSegmentFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractConditionParser {
	private List<String> bodys;

	private List<String> bodyPieces = new ArrayList<>();

	/**
	 * Index in bodyPieces where the current body's pieces begin, so handleBetween searches only
	 * the body just added.
	 */
	private int bodyStart = 0;

	/**
	 * The spaces around each keyword keep words such as "band" or "oracle" from being cut, and
	 * (?i) lets "AND" or "Or" match as well.
	 */
	private static final String bodySplitRegex = "( (?i)and | (?i)or )";

	private static Pattern splitPattern = Pattern.compile(bodySplitRegex);

	List<AbstractConditionSegment> conditionSegments = new ArrayList<>();

	protected abstract List<String> getBody(String sql);

	public void parse(String sql) {
		bodys = getBody(sql);
		for (String body : bodys) {
			parseBody(body);
		}
		this.parseCondition();
	}

	public List<AbstractConditionSegment> getConditionSegments() {
		return this.conditionSegments;
	}

	private void parseBody(String body) {
		Matcher matcher = splitPattern.matcher(body);
		StringBuffer sb = new StringBuffer();
		boolean result = matcher.find();
		while (result) {
			// Each separator becomes "|" so that split can cut on one character, e.g. "a = 1 AND b
			// = 2 or c = 3" gives "a = 1|b = 2|c = 3".
			matcher.appendReplacement(sb, "|");
			result = matcher.find();
		}
		matcher.appendTail(sb);
		String[] arr = sb.toString().split("[|]");
		bodyStart = bodyPieces.size();
		for (String bodyPiece : arr) {
			bodyPiece = bodyPiece.trim();
			bodyPiece = this.handleBracket(bodyPiece);
			bodyPieces.add(bodyPiece);
		}
		handleBetween();
	}

	private void parseCondition() {
		for (String bodyPiece : bodyPieces) {
			AbstractConditionSegment conditionSegment = ConditionSegmentFactory.createConditionSegment(bodyPiece);
			// checkNull
			if (conditionSegment != null) {
				// Check and addIn
				if (conditionSegment.isExpected()) {
					conditionSegments.add(conditionSegment);
				}
			}
		}
	}

	/**
	 * Handles between case.
	 */
	private void handleBetween() {
		// The and/or split also cuts "x between 1 and 5" into "x between 1" and "5". This rejoins
		// them, e.g. ["x between 1", "5", "y = 2"] becomes ["x between 1 and 5", "y = 2"]. " between "
		// is found in any case, and only among the pieces of the current body.
		boolean betweenExists = false;
		int iBetweenPiecesIdx = 0;
		int bodySize = bodyPieces.size();
		for (int i = bodyStart; i < bodySize; i++) {
			String bodyPiece = bodyPieces.get(i);
			if (bodyPiece.toLowerCase().indexOf(" between ") >= 0) {
				betweenExists = true;
				iBetweenPiecesIdx = i;
				break;
			}
		}

		// if no between,don't do anything
		if (!betweenExists) {
			return;
		}

		// Handles between pieces.
		List<String> newbodyPieces = new ArrayList<>();
		for (int i = 0; i < bodySize; i++) {
			String bodyPiece = bodyPieces.get(i);
			if (i >= iBetweenPiecesIdx && bodyPiece.toLowerCase().indexOf(" between ") >= 0) {
				StringBuilder sb = new StringBuilder();
				sb.append(bodyPiece);
				sb.append(" and ");
				sb.append(bodyPieces.get(i + 1));
				newbodyPieces.add(sb.toString());
				// jump next Index, manual and
				i++;
			} else {
				newbodyPieces.add(bodyPiece);
			}
		}
		this.bodyPieces = newbodyPieces;
	}

	/**
	 * Removes one outer bracket pair only when both ends carry one, e.g. "(a = 1)" becomes "a =
	 * 1", while "(a = 1" is kept as it is.
	 */
	private String handleBracket(String bodyPiece) {
		if (bodyPiece.startsWith("(") && bodyPiece.endsWith(")")) {
			bodyPiece = bodyPiece.substring(1);
			bodyPiece = bodyPiece.substring(0, bodyPiece.length() - 1);
		}
		return bodyPiece;
	}

}
