/*
 * Tests the pattern KeywordFilter compiles in modes 0, 1 and 2, and TwitterReader.matchesRule over
 * a list of filters. filter sets the fields and then calls compile, so pattern reflects those
 * values.
 */
package com.talvenor.socialspy.model;

import static org.junit.Assert.*;

import com.talvenor.socialspy.reader.TwitterReader;

import java.util.Arrays;
import java.util.regex.Matcher;

import org.junit.Test;

public class KeywordFilterTest {

	private static KeywordFilter filter(int mode, String keywords, boolean negated) {
		KeywordFilter f = new KeywordFilter();
		f.mode = mode;
		f.keywords = keywords;
		f.negated = negated;
		f.compile();
		return f;
	}

	private static boolean finds(KeywordFilter f, String text) {
		return f.pattern.matcher(text).find();
	}

	@Test
	public void anyKeywordMatchesEitherTrimmedTermIgnoringCaseAndWordBounds() {
		// Each term is trimmed and matched ignoring case, anywhere in the text. That is why
		// "alice" also matches inside "Malice".
		KeywordFilter f = filter(0, " Alice , bob ", false);
		assertTrue(finds(f, "BOB Smith"));
		assertTrue(finds(f, "Malice Jones"));
		assertFalse(finds(f, "Carol King"));
	}

	@Test
	public void allKeywordsNeedsEveryTermInAnyOrder() {
		KeywordFilter f = filter(1, "ann,lee", false);
		assertTrue(finds(f, "Lee ANN"));
		assertFalse(finds(f, "Ann Smith"));
	}

	@Test
	public void advancedPatternCapturesValue() {
		// {value} becomes capturing group 1, which here takes "john". Text that is only "Smith"
		// has nothing and no space before it, so the pattern is not found.
		Matcher m = filter(2, "{value} Smith", false).pattern.matcher("john SMITH");
		assertTrue(m.find());
		assertEquals("john", m.group(1));
		assertFalse(finds(filter(2, "{value} Smith", false), "Smith"));
	}

	@Test
	public void matchesRuleReturnsFirstMatchingFilterNegatedWhenNotFound() {
		// spam is negated, so it applies when its keyword is absent. "Alice" has no spam, so spam
		// is returned first. "Alice Spam" contains it, so matching passes on to alice. "Spam Bot"
		// satisfies neither filter and gives null.
		KeywordFilter spam = filter(0, "spam", true), alice = filter(0, "alice", false);
		java.util.List filters = Arrays.asList(spam, alice);
		TwitterReader reader = new TwitterReader();
		assertSame(spam, reader.matchesRule(filters, "Alice"));
		assertSame(alice, reader.matchesRule(filters, "Alice Spam"));
		assertNull(reader.matchesRule(filters, "Spam Bot"));
	}
}
