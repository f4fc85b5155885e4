package com.torlavex.cs.report.builder;

/**
 * Writes the RTF templates of a report definition.
 */
public class ReportMgrRtf extends ReportTemplateWriter
{
	public ReportMgrRtf(ReportMgr mgr)
	{
		super(mgr);
	}

	String docStart() { return "{\\rtf1\\ansi" + NL; }
	String docEnd() { return "}" + NL; }
	String rowStart() { return ""; }
	String rowEnd() { return "\\par" + NL; }

	/**
	 * An RTF hyperlink field showing the text and pointing at the link; RTF control characters
	 * of both are escaped.
	 */
	public static String convertToRTF(String link, String text)
	{
		return "{\\field{\\*\\fldinst HYPERLINK \"" + escape(link) + "\"}{\\fldrslt{\\ul " + escape(text) + "}}}";
	}

	private static String escape(String s)
	{
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
		{
			if (c == 0x5c || c == 0x7b || c == 0x7d)
				sb.append((char) 0x5c).append(c);
			else if (c > 127)
				sb.append("\\u").append((int) c).append((char) 0x3f);
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
