/*
 * Builds one SVG string per chart: each public method picks a kind and calls draw, which scales to
 * the largest value, draws the axes, one shape per series and category, the category labels and an
 * optional legend. Series are ordered by sorted name, which fixes their colors from a palette that
 * repeats after nine entries. A pie draws only the first series by sorted name and labels its
 * slices by category. A value that is missing or is not a Number counts as 0.
 */
package com.torlavex.cs.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.torlavex.cs.user.UserInfo;

/**
 * Draws report charts as inline SVG in the HTML output: bar (vertical or horizontal), stacked
 * bar, line, stacked area and pie charts of a ChartDataset, whose series hold one number per
 * category.
 */
public class ChartProvider {
	private static final String[] COLORS = { "#4572A7", "#AA4643", "#89A54E", "#80699B", "#3D96AE",
			"#DB843D", "#92A8CD", "#A47D7C", "#B5CA92" };
	/**
	 * Space on each side of the plot; a legend takes a further 100 pixels on the right.
	 */
	private static final int MARGIN = 40;

	private final UserInfo userInfo;
	private final String title;
	private final int height;
	private final int width;

	public ChartProvider(UserInfo userInfo, String title, int height, int width) {
		this.userInfo = userInfo;
		this.title = title == null ? "" : title;
		this.height = height;
		this.width = width;
	}

	public String createBarChart(ChartDataset dataset, boolean horizontal, boolean legend) {
		return draw(dataset, horizontal ? "hbar" : "bar", legend);
	}

	public String createStackedBarChart(ChartDataset dataset, boolean legend) {
		return draw(dataset, "stackedbar", legend);
	}

	public String createLineChart(ChartDataset dataset, boolean legend) {
		return draw(dataset, "line", legend);
	}

	public String createStackedAreaChart(ChartDataset dataset, boolean legend) {
		return draw(dataset, "area", legend);
	}

	public String createPieChart(ChartDataset dataset) {
		// A pie always has a legend, listing categories instead of series.
		return draw(dataset, "pie", true);
	}

	private static double num(Object o) {
		return o instanceof Number ? ((Number) o).doubleValue() : 0;
	}

	/**
	 * String.valueOf turns null into the text "null" before XML encoding.
	 */
	private static String esc(Object o) {
		return PTUtility.xmlEncode(String.valueOf(o), false);
	}

	private String draw(ChartDataset dataset, String kind, boolean legend) {
		List categories = dataset.getCategory() == null ? new ArrayList() : dataset.getCategory();
		Map<String, List> series = dataset.getValues();
		List<String> names = new ArrayList<String>(series.keySet());
		java.util.Collections.sort(names);
		int n = categories.size();
		boolean stacked = kind.equals("stackedbar") || kind.equals("area");
		double max = 0;
		// max is the largest single value, or for stacked kinds the largest category total, so the
		// tallest stack fills the plot: series of 3 and 5 give 5 for bars and 8 for stacked bars.
		for (int c = 0; c < n; c++) {
			double sum = 0;
			for (String name : names) {
				double v = c < series.get(name).size() ? num(series.get(name).get(c)) : 0;
				sum += v;
				max = Math.max(max, v);
			}
			if (stacked) {
				max = Math.max(max, sum);
			}
		}
		// All-zero or negative data falls back to a max of 1, so the scale never divides by zero.
		if (max <= 0) {
			max = 1;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(width).append("\" height=\"")
				.append(height).append("\" font-family=\"sans-serif\" font-size=\"10\">");
		sb.append("<text x=\"").append(width / 2).append("\" y=\"14\" text-anchor=\"middle\" font-size=\"12\">")
				.append(esc(title)).append("</text>");
		// Example: width 500 with a legend leaves 500 - 80 - 100 = 320 pixels.
		int plotW = width - 2 * MARGIN - (legend ? 100 : 0);
		int plotH = height - 2 * MARGIN;
		if (kind.equals("pie")) {
			drawPie(sb, categories, names.isEmpty() ? new ArrayList() : series.get(names.get(0)), plotW, plotH);
			drawLegend(sb, categories, plotW);
		} else {
			sb.append("<line x1=\"").append(MARGIN).append("\" y1=\"").append(MARGIN + plotH).append("\" x2=\"")
					.append(MARGIN + plotW).append("\" y2=\"").append(MARGIN + plotH).append("\" stroke=\"black\"/>");
			sb.append("<line x1=\"").append(MARGIN).append("\" y1=\"").append(MARGIN).append("\" x2=\"")
					.append(MARGIN).append("\" y2=\"").append(MARGIN + plotH).append("\" stroke=\"black\"/>");
			// Each category's share of the category axis; 320 pixels over 4 categories gives 80.
			double slot = n == 0 ? 0 : (kind.equals("hbar") ? plotH : plotW) / (double) n;
			// Per-category running offset: pixel height stacked so far for stackedbar, top of the
			// previous band for area.
			double[] base = new double[n];
			for (int s = 0; s < names.size(); s++) {
				List values = series.get(names.get(s));
				String color = COLORS[s % COLORS.length];
				StringBuilder points = new StringBuilder();
				for (int c = 0; c < n; c++) {
					double v = c < values.size() ? num(values.get(c)) : 0;
					if (kind.equals("bar") || kind.equals("hbar")) {
						// The series share 80% of the slot, leaving 10% on each side: slot 80 with
						// 2 series gives bars 32 wide, the second at 8 + 32 = 40.
						double bw = slot * 0.8 / names.size();
						double len = v / max * (kind.equals("bar") ? plotH : plotW);
						double pos = c * slot + slot * 0.1 + s * bw;
						if (kind.equals("bar")) {
							// SVG y grows downward, so a bar's top is the baseline minus its
							// length.
							rect(sb, MARGIN + pos, MARGIN + plotH - len, bw, len, color, v);
						} else {
							rect(sb, MARGIN, MARGIN + pos, len, bw, color, v);
						}
					} else if (kind.equals("stackedbar")) {
						double len = v / max * plotH;
						// Each stacked piece sits on top of the earlier series' total for that
						// category.
						rect(sb, MARGIN + c * slot + slot * 0.1, MARGIN + plotH - base[c] - len, slot * 0.8, len, color, v);
						base[c] += len;
					} else {
						// Points sit at slot centers; for area the previous band's top is added so
						// each band rests on the one below.
						double y = v / max * plotH + (kind.equals("area") ? base[c] : 0);
						points.append(String.format(Locale.ROOT, "%.1f,%.1f ", MARGIN + c * slot + slot / 2, MARGIN + plotH - y));
						if (kind.equals("area")) {
							base[c] = y;
						}
					}
				}
				if (kind.equals("line")) {
					sb.append("<polyline fill=\"none\" stroke=\"").append(color).append("\" stroke-width=\"2\" points=\"")
							.append(points).append("\"/>");
				} else if (kind.equals("area") && n > 0) {
					// The polygon starts on the baseline under the first point and ends on the
					// baseline under the last, closing the band's area.
					sb.append("<polygon fill=\"").append(color).append("\" fill-opacity=\"0.7\" points=\"")
							.append(String.format(Locale.ROOT, "%.1f,%d ", MARGIN + slot / 2, MARGIN + plotH)).append(points)
							.append(String.format(Locale.ROOT, "%.1f,%d", MARGIN + (n - 1) * slot + slot / 2, MARGIN + plotH)).append("\"/>");
				}
			}
			for (int c = 0; c < n; c++) {
				if (kind.equals("hbar")) {
					// Horizontal bars put category labels right-aligned just left of the vertical
					// axis.
					sb.append(String.format(Locale.ROOT, "<text x=\"%d\" y=\"%.1f\" text-anchor=\"end\">", MARGIN - 2, MARGIN + c * slot + slot / 2));
				} else {
					sb.append(String.format(Locale.ROOT, "<text x=\"%.1f\" y=\"%d\" text-anchor=\"middle\">", MARGIN + c * slot + slot / 2, MARGIN + plotH + 12));
				}
				sb.append(esc(categories.get(c))).append("</text>");
			}
			if (legend) {
				drawLegend(sb, names, plotW);
			}
		}
		return sb.append("</svg>").toString();
	}

	private static void rect(StringBuilder sb, double x, double y, double w, double h, String color, double value) {
		sb.append(String.format(Locale.ROOT, "<rect x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\" fill=\"%s\"><title>%s</title></rect>",
				x, y, w, h, color, MathUtils.doubleToString(value)));
	}

	private void drawPie(StringBuilder sb, List categories, List values, int plotW, int plotH) {
		double total = 0;
		for (Object v : values) {
			total += num(v);
		}
		// The radius fits the smaller plot side; the circle is drawn against the left margin.
		double r = Math.min(plotW, plotH) / 2.0;
		double cx = MARGIN + r;
		double cy = MARGIN + plotH / 2.0;
		// Slices start at the top and, as SVG y points down, run clockwise.
		double angle = -Math.PI / 2;
		// An empty or all-zero series draws no slices.
		for (int i = 0; i < values.size() && total > 0; i++) {
			double sweep = num(values.get(i)) / total * 2 * Math.PI;
			String color = COLORS[i % COLORS.length];
			// An arc whose start and end points coincide draws nothing, so a slice holding the
			// whole total, within rounding, becomes a circle.
			if (sweep >= 2 * Math.PI - 1e-9) {
				sb.append(String.format(Locale.ROOT, "<circle cx=\"%.1f\" cy=\"%.1f\" r=\"%.1f\" fill=\"%s\"/>", cx, cy, r, color));
			} else if (sweep > 0) {
				// The large-arc flag is 1 past half a turn: 3 of a total of 4 sweeps 1.5π and
				// gives 1.
				sb.append(String.format(Locale.ROOT, "<path d=\"M%.1f,%.1f L%.1f,%.1f A%.1f,%.1f 0 %d 1 %.1f,%.1f Z\" fill=\"%s\"><title>%s</title></path>",
						cx, cy, cx + r * Math.cos(angle), cy + r * Math.sin(angle), r, r, sweep > Math.PI ? 1 : 0,
						cx + r * Math.cos(angle + sweep), cy + r * Math.sin(angle + sweep), color,
						esc(categories.get(i) + ": " + MathUtils.doubleToString(num(values.get(i))))));
			}
			angle += sweep;
		}
	}

	private void drawLegend(StringBuilder sb, List labels, int plotW) {
		// The legend starts 10 pixels right of the plot, one 14-pixel row per label.
		int x = MARGIN + plotW + 10;
		for (int i = 0; i < labels.size(); i++) {
			int y = MARGIN + i * 14;
			sb.append("<rect x=\"").append(x).append("\" y=\"").append(y).append("\" width=\"10\" height=\"10\" fill=\"")
					.append(COLORS[i % COLORS.length]).append("\"/><text x=\"").append(x + 14).append("\" y=\"")
					.append(y + 9).append("\">").append(esc(labels.get(i))).append("</text>");
		}
	}
}
