package com.torlavex.cs.util;

/**
 * Only the constant names are defined. There is no lookup from a web-type string back to a
 * constant.
 */
public enum WebTypeEnum
{
    CCM_LISTBOX,
    CCM_VALUELISTBOX,
    CCM_TEXT,
    CCM_STRING,
    CCM_BUTTON,
    CCM_DATE,
    CCM_READONLY,
    CCM_HIDDEN,
    CCM_TOGGLE,
    CCM_RELATION,
    CCM_NUMBER,
    CCM_USER,
    CCM_E_SIGNATURE,
    CCM_SUBSCRIPTION,
    CCM_LOG,
    CCM_ANNOTATED_TEXT;
    // :ENHANCE: define something here so we can
    // reverse map a web-type to this enum?
}
