package com.torlavex.cs.accent;

import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cs.util.JApiCSReturn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One engine function call and its reply. Object lines written into the envelope travel as the
 * last argument of the call; the object lines of the reply are read back block by block.
 * <p>
 * Line format: a block starts with [OBJECT] or [TASK] and ends with [/OBJECT] or [/TASK]; each
 * attribute is a line name=value (value escaped: backslash as \\, newline as \n), a leading '!'
 * marks a read-only attribute.
 */
public class AccentEnvelope
{
	private static final String B_OBJECT = "[OBJECT]";
	private static final String E_OBJECT = "[/OBJECT]";
	private static final String B_TASK = "[TASK]";
	private static final String E_TASK = "[/TASK]";

	private String module;
	private String function;
	private RFC_Argument[] arguments = new RFC_Argument[0];
	private final StringBuilder lines = new StringBuilder();
	private String name;
	private String value;
	private boolean readOnly;

	private int code;
	private String accentReturn = "";
	private String output = "";
	private List<String> replyLines = new ArrayList<String>();
	private int pos;
	private boolean inBlock;

	public void setAccentModule(String module) { this.module = module; }
	public String getAccentModule() { return module; }
	public void setAccentFunction(String function) { this.function = function; }
	public String getAccentFunction() { return function; }

	public void setAccentArguments(RFC_Argument[] arguments)
	{
		this.arguments = arguments;
	}

	/**
	 * @return the arguments, followed by the written object lines when there are any
	 */
	public RFC_Argument[] getAccentArguments()
	{
		if (lines.length() == 0)
		{
			return arguments;
		}
		RFC_Argument[] all = Arrays.copyOf(arguments, arguments.length + 1);
		all[arguments.length] = new Acc_String(lines.toString());
		return all;
	}

	public void writeBObjectTagLine() { lines.append(B_OBJECT).append('\n'); }
	public void writeEObjectTagLine() { lines.append(E_OBJECT).append('\n'); }
	public void writeBTaskTagLine() { lines.append(B_TASK).append('\n'); }
	public void writeETaskTagLine() { lines.append(E_TASK).append('\n'); }

	public void setName(String name) { this.name = name; }
	public void setValue(String value) { this.value = value; }

	public void writeLine()
	{
		lines.append(name).append('=').append(escape(value == null ? "" : value)).append('\n');
	}

	/**
	 * Takes the reply of the call; reading starts at its first block.
	 */
	public void collect(JApiCSReturn result)
	{
		code = result.code.getValue();
		accentReturn = result.ret_str == null ? "" : result.ret_str.getValue();
		output = result.output == null ? "" : result.output.getValue();
		replyLines = output.length() == 0 ? new ArrayList<String>() : Arrays.asList(output.split("\n"));
		pos = 0;
		inBlock = false;
	}

	public int getAccentCode() { return code; }
	public String getAccentReturn() { return accentReturn; }
	public String getAccentOutput() { return output; }

	/** Moves to the next reply block; true when there is one. */
	public boolean parseObjects()
	{
		while (inBlock && getData())
		{
			// skip the rest of the current block
		}
		while (pos < replyLines.size())
		{
			String line = replyLines.get(pos++);
			if (B_OBJECT.equals(line) || B_TASK.equals(line))
			{
				inBlock = true;
				return true;
			}
		}
		return false;
	}

	public boolean parseTasks()
	{
		return parseObjects();
	}

	/** Moves to the next attribute of the current block; false at its end. */
	public boolean getData()
	{
		while (inBlock && pos < replyLines.size())
		{
			String line = replyLines.get(pos++);
			if (E_OBJECT.equals(line) || E_TASK.equals(line))
			{
				break;
			}
			int eq = line.indexOf('=');
			if (eq < 0)
			{
				continue;
			}
			readOnly = line.startsWith("!");
			name = line.substring(readOnly ? 1 : 0, eq);
			value = unescape(line.substring(eq + 1));
			return true;
		}
		inBlock = false;
		return false;
	}

	public String getName() { return name; }
	public String getValue() { return value; }

	/** @return the value cut to at most maxLength characters */
	public String getValue(int maxLength)
	{
		return maxLength >= 0 && value.length() > maxLength ? value.substring(0, maxLength) : value;
	}

	public boolean getReadOnlySet() { return readOnly; }

	private static String escape(String s)
	{
		return s.replace("\\", "\\\\").replace("\r\n", "\n").replace("\n", "\\n");
	}

	private static String unescape(String s)
	{
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length())
			{
				char n = s.charAt(++i);
				sb.append(n == 'n' ? '\n' : n);
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return module + ":" + function + " code=" + code + " return=" + accentReturn + "\n" + output;
	}
}
