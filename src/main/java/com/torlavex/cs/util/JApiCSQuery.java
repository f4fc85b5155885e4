package com.torlavex.cs.util;

import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cm.jrfc.types.Acc_Struct;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cm.jrfc.utils.CVArray;

/**
 * Reply struct of an engine query: the matching objects and, for each, the format filled with its
 * attributes. The code tells 0 ok, 10 too many hits, 11 query syntax error, anything else failure.
 */
public class JApiCSQuery extends Acc_Struct
{
	public static final RFCType<JApiCSQuery> RFC_TYPE = RFCType.forStruct(JApiCSQuery.class);

	public CVArray ret_cvs;
	public Acc_StringArray ret_str;
	public Acc_Integer code;
	public Acc_String message;

	/**
	 * Reports the query's failure in error.
	 * @param checkEmpty also report an empty result (error code 3)
	 */
	public void interrogateErrorResults(PTError error, boolean checkEmpty)
	{
		int rc = code == null ? 0 : code.getValue();
		String text = message == null ? "" : message.getValue();
		if (rc == 11)
		{
			error.setSyntaxError();
			if (text.length() > 0)
			{
				error.appendMessage(text);
			}
		}
		else if (rc == 10)
		{
			String[] parts = text.split(" ");
			int hits = 0;
			int max = 0;
			try
			{
				hits = Integer.parseInt(parts[0]);
				max = Integer.parseInt(parts[1]);
			}
			catch (Exception e)
			{
				// message without the counts
			}
			error.setMaxQueryError(hits, max);
		}
		else if (rc != 0)
		{
			error.setGeneralError(text);
		}
		else if (checkEmpty && (ret_cvs == null || ret_cvs.getValue() == null || ret_cvs.getValue().length == 0))
		{
			error.setEmptyResultsError(PTUtility.getSystemData().getResourceString("java0339"));
		}
	}

	@Override
	public String toString()
	{
		return "code=" + (code == null ? "" : String.valueOf(code.getValue())) + " hits="
			+ (ret_cvs == null || ret_cvs.getValue() == null ? 0 : ret_cvs.getValue().length);
	}
}
