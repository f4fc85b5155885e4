/*
 * Describes the reply struct of an engine function that returns one value, with one shared struct
 * type offered as a string reply and as a CV array reply; callers read the value through the typed
 * getter.
 */
package com.torlavex.cs.accent;

import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_Struct;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cm.jrfc.utils.CVArray;

/**
 * Reply struct of engine functions that return one value.
 */
public class AccentResult<T extends Acc_Object> extends Acc_Struct
{
	/**
	 * Both constants come from the same raw struct class; the cast only fixes the type parameter
	 * at compile time.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static final RFCType<AccentResult<CVArray>> RFC_TYPE_CV_ARRAY = (RFCType) RFCType.forStruct(AccentResult.class);
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static final RFCType<AccentResult<Acc_String>> RFC_TYPE_STRING = (RFCType) RFCType.forStruct(AccentResult.class);

	public Acc_Object value;

	@SuppressWarnings("unchecked")
	public T getWrappedValue()
	{
		// The cast is unchecked; a wrong T fails with ClassCastException where the caller uses the
		// result.
		return (T) value;
	}
}
