/*
 * A Lucene scoring similarity that overrides nothing, so it scores exactly as DefaultSimilarity
 * does.
 */
package com.torlavex.cs.search;
public class ChangeSimilarity extends org.apache.lucene.search.DefaultSimilarity {}
