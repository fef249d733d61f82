/*
 * Builds a regex Pattern from the keywords text according to mode, wholeWord and caseSensitive;
 * compile() must run after those fields are set and before pattern is read.
 */
package com.talvenor.socialspy.model;

import android.graphics.Color;

import java.util.regex.Pattern;

public final class KeywordFilter {
	public int id;
	public String name;
	public String description;

	public int[] matchPositions;
	public int mode;
	private boolean wholeWord;
	private boolean caseSensitive;

	public Pattern pattern;
	private int color = Color.LTGRAY;
	public String keywords;

	public int sortOrder;
	public KeywordFilter parent;

	public boolean negated;
	public boolean enabled = true;
	
	public void compile() {
		String regex;
		// predefined search terms: 0 = any keyword, 1 = all keywords
		if (mode == 0) {
			String[] split = keywords.trim().split(",");
			StringBuilder sb = new StringBuilder();
			for (String s : split) {
				if (sb.length() > 0) sb.append("|");
				appendTerm(sb, s);
			}
			// Example: keywords "cat, dog" gives "(cat|dog)", matching either term; terms go in
			// unquoted, so regex characters in them keep their regex meaning.
			regex = "(%1)".replace("%1", sb.toString());			
		} else if (mode == 1) {
			String[] split = keywords.trim().split(",");
			StringBuilder sb = new StringBuilder();
			for (String s : split) {
				sb.append("(?=.*?(");
				appendTerm(sb, s);
				sb.append("))");
			}
			// Example: "cat,dog" gives "(?=.*?(cat))(?=.*?(dog)).*", one lookahead per term, so
			// every term must appear, in any order.
			regex = "%1.*".replace("%1", sb.toString());
		} else {
			// advanced mode - keywords are a pattern where {value} captures text
			regex = keywords.replace("{value}", "(.+?)");
		}
		
		if (!caseSensitive) {
			pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		} else {
			pattern = Pattern.compile(regex);
		}
	}
	
	private void appendTerm(StringBuilder sb, String term) {
		if (wholeWord) {
			// With wholeWord set, "cat" becomes "\bcat\b", so "category" no longer matches.
			sb.append("\\b").append(term.trim()).append("\\b");
		} else {
			sb.append(term.trim());
		} 
	}
}
