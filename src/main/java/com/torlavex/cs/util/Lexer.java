package com.torlavex.cs.util;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Lexer
{
    public final static String SCCS_ID = "@(#) %full_filespec: Lexer.java,2:java:W#1 %";

    /**
     * Tuple holding a token pattern and its authorative creation class.
     */
    public static class TokenInfo<T>
    {
        private Pattern pattern;
        private TokenFactory<T> tokenFactory;

        public TokenInfo(Pattern pattern, TokenFactory<T> factory)
        {
            this.pattern = pattern;
            this.tokenFactory = factory;
        }

        public Pattern getPattern()
        {
            return pattern;
        }

        public TokenFactory<T> getTokenFactory()
        {
            return tokenFactory;
        }
    } // public static class TokenInfo

    /**
     * Defines the interface of a class which creates tokens from matching strings of text.
     *
     * @param <T> the type of token to be created
     */
    public interface TokenFactory<T>
    {
        public T createToken(CharSequence matchingText);
    }

    /**
     * Container for the text to be lexed into tokens.
     */
    private CharSequence source;

    /**
     * Initializes the lexer source text.
     * @param source the text to be lexed
     */
    public Lexer(String source)
    {
        this.source = source;
    }

    /**
     * Recursively lexes a text instance based on a series of patterns
     * so as to ensure all patterns are checked against all text fields.
     *
     * @param sequence the text to lex
     * @param factories the remaining token infos in evaluation priority order
     * @return the tokens found, ordered from left to right
     */
    private static <T> List<T> getTokensFromSequence(CharSequence sequence, List<TokenInfo<T>> factories)
    {
        // * If the input string is empty return an empty token list.
        if ( sequence.length() == 0 ) {
            // Empty text yields no tokens even when no patterns remain.
            return Collections.emptyList();
        }

        // Non-empty text that no remaining pattern matches throws here.
        if ( factories.isEmpty() )
        {
            // * Terminal condition: we have run out of factories.
            throw new IllegalStateException("input not matched as token: " + sequence);
        }

        List<T> tokens = new ArrayList<T>();

        final TokenInfo<T> info = factories.get(0);
        List<TokenInfo<T>> newFactories = factories.subList(1, factories.size());

        Pattern pattern = info.getPattern();

        Matcher matcher = pattern.matcher(sequence);

        CharBuffer input = CharBuffer.wrap(sequence);
        while ( matcher.find() )
        {
            // This is the slice between the end of the previous match and the start of this one,
            // lexed before the match itself to keep left-to-right order.
            CharBuffer unparsed = CharBuffer.wrap(sequence, input.position(), matcher.start());
            String token = matcher.group();

            // Advance the parsed input
            input.position(matcher.end());

            if ( unparsed.length() > 0 ) {
                // If tokens can be found in the unparsed text -- add them to the result list
                tokens.addAll(getTokensFromSequence(unparsed, newFactories));
            }

            tokens.add(info.getTokenFactory().createToken(token));
        }

        // ** If unparsed input remains -- add them to the result list
        if ( input.length() > 0 ) {
            tokens.addAll(getTokensFromSequence(input, newFactories));
        }

        return tokens;
    }

    /**
     * Returns a list of tokens from the source text stored in this lexer.
     * Tokens are ordered from left to right.
     *
     * @param factories list of factories in evaluation priority order
     * @return a list of tokens or empty list if no tokens found
     */
    public <T> List<T> getTokens(List<TokenInfo<T>> factories)
    {
        return getTokensFromSequence(source, factories);
    }

}
