/*
 * Shows text on several lines: the constructor splits it at newlines once, getPreferredSize uses
 * the widest line and the line count, and paint draws each line one font height lower inside a
 * fixed margin.
 */
package com.torlavex.cs.applet.gui;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;

/**
 * A label that shows its text on several lines, broken at each newline character.
 */
public class MultiLineLabel extends Canvas {

	private static final int MARGIN = 10;

	private final String[] lines;

	public MultiLineLabel(String text) {
		// StringTokenizer drops empty tokens, so "a\n\nb" gives two lines and null text gives
		// none.
		StringTokenizer tokens = new StringTokenizer(text == null ? "" : text, "\n");
		lines = new String[tokens.countTokens()];
		for (int i = 0; tokens.hasMoreTokens(); i++) {
			lines[i] = tokens.nextToken();
		}
	}

	public Dimension getPreferredSize() {
		FontMetrics metrics = getFontMetrics(getFont());
		int width = 0;
		for (int i = 0; i < lines.length; i++) {
			width = Math.max(width, metrics.stringWidth(lines[i]));
		}
		return new Dimension(width + 2 * MARGIN, lines.length * metrics.getHeight() + 2 * MARGIN);
	}

	public void paint(Graphics g) {
		FontMetrics metrics = g.getFontMetrics();
		int y = MARGIN + metrics.getAscent();
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], MARGIN, y);
			y += metrics.getHeight();
		}
	}
}
