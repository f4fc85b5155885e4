package com.torlavex.cs.util;

import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_Struct;
import com.torlavex.cm.jrfc.types.RFCType;

/**
 * Reply struct of the cs_cmds engine functions: a return code (0 ok, 1 failure, 2 warning), its
 * message, and the output (object lines or a value).
 */
public class JApiCSReturn extends Acc_Struct
{
	public static final RFCType<JApiCSReturn> RFC_TYPE = RFCType.forStruct(JApiCSReturn.class);

	public Acc_Integer code;
	public Acc_String ret_str;
	public Acc_String output;

	@Override
	public String toString()
	{
		return "code=" + (code == null ? "" : String.valueOf(code.getValue())) + " return="
			+ (ret_str == null ? "" : ret_str.getValue()) + " output=" + (output == null ? "" : output.getValue());
	}
}
