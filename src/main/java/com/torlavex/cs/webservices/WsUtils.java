package com.torlavex.cs.webservices;

import java.util.Calendar;
import java.util.Date;

/**
 * Helpers shared by the SOAP converters.
 */
class WsUtils
{
    /**
     * The date as the calendar an xs:dateTime value is carried in; null stays null.
     */
    static Calendar toXmlCal(Date date)
    {
        if (date == null)
            return null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }
}
