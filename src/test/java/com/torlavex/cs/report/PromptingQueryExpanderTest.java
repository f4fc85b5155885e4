/*
 * Checks PromptingQueryExpander, which picks prompt values out of request parameters and
 * substitutes them into %placeholder_N% markers. A value containing an apostrophe is escaped so it
 * stays one query value, and Engine.find must accept the result. KeywordLexer.forIntKeywords is
 * checked to pick up only numbered placeholder keywords.
 */
package com.torlavex.cs.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlavex.cm.engine.Engine;
import com.torlavex.cs.RequestParameters;

import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** The prompt values of a prompting query, taken from the request as PTaction takes them. */
public class PromptingQueryExpanderTest
{
    @Test
    public void placeholdersAreFilledFromTheRequest()
    {
        RequestParameters params = new RequestParameters();
        params.addParameter("placeholder_1", "entered");
        params.addParameter("token", "t");
        Map<String, String> values = PromptingQueryExpander.extractPlaceholderValues(params);
        // The token parameter is not a prompt value, so only placeholder_1 is kept; the unfilled
        // placeholder_2 marker is left in the query exactly as written.
        assertEquals(1, values.size());
        assertEquals("crstatus='entered' and crstatus!='%placeholder_2%'",
                new PromptingQueryExpander("crstatus='%placeholder_1%' and crstatus!='%placeholder_2%'").expand(values));
    }

    @Test
    public void promptValueWithAQuoteStaysOneQueryValue() throws Exception
    {
        String query = new PromptingQueryExpander("problem_synopsis='%placeholder_1%'")
                .expand(Collections.singletonMap("placeholder_1", "user's list"));
        // The apostrophe is escaped with a backslash, so the quoted value ends only at the final
        // quote; any exception from Engine.find on the next line fails the test.
        assertEquals("problem_synopsis='user\\'s list'", query);
        Engine.find(Files.createTempDirectory("db").toString(), query);
    }

    @Test
    public void queryWithoutNumberedKeywordsHasNoPrompts()
    {
        // A keyword without the numbered placeholder form yields no names, while placeholder_3 is
        // reported under its full name.
        assertTrue(KeywordLexer.forIntKeywords("crstatus='%status%'").getKeywordNames().isEmpty());
        assertEquals("placeholder_3", KeywordLexer.forIntKeywords("a='%placeholder_3%'").getKeywordNames().get(0));
    }
}
