package com.torlavex.cs.util;

/**
 * The HTML elements allowed in extended (rich) text attribute values, by lower case tag name.
 * valueOf rejects any other tag with IllegalArgumentException.
 */
public enum ExtendedTextHtmlTags {
	html, head, body, div, span, p, br, hr, a, img, b, i, u, s, strike, strong, em, sub, sup, font,
	h1, h2, h3, h4, h5, h6, ul, ol, li, blockquote, pre, code, table, thead, tbody, tr, th, td, center
}
