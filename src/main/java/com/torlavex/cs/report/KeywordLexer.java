package com.torlavex.cs.report;

import com.torlavex.cs.util.Lexer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Finds the keywords of a query string: %name% tokens, such as the %placeholder_1% placeholders
 * of a prompting query.
 */
public class KeywordLexer
{
	private static final Pattern KEYWORD = Pattern.compile("%[A-Za-z_][A-Za-z0-9_]*%");
	private static final Pattern INT_KEYWORD = Pattern.compile("%[A-Za-z_]+_\\d+%");
	private static final Pattern OTHER = Pattern.compile("(?s).+");

	private final List<String> keywordNames = new ArrayList<String>();

	private KeywordLexer(String source, Pattern keyword)
	{
		Lexer.TokenFactory<String> keywords = new Lexer.TokenFactory<String>() {
			public String createToken(CharSequence text)
			{
				return text.subSequence(1, text.length() - 1).toString();
			}
		};
		Lexer.TokenFactory<String> other = new Lexer.TokenFactory<String>() {
			public String createToken(CharSequence text)
			{
				return null;
			}
		};
		List<Lexer.TokenInfo<String>> infos = Arrays.asList(new Lexer.TokenInfo<String>(keyword, keywords),
				new Lexer.TokenInfo<String>(OTHER, other));
		for (String name : new Lexer(source == null ? "" : source).getTokens(infos))
			if (name != null && !keywordNames.contains(name))
				keywordNames.add(name);
	}

	/** The numbered keywords (name_N) of the text, e.g. placeholder_1 for %placeholder_1%. */
	public static KeywordLexer forIntKeywords(String source)
	{
		return new KeywordLexer(source, INT_KEYWORD);
	}

	/** Distinct keyword names, in order of first appearance. */
	public List<String> getKeywordNames()
	{
		return keywordNames;
	}
}
