package com.torlavex.cs.webservices;

import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.Pair;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.CsDateFormat;
import com.torlavex.cs.util.logbuilder.LogBuilder;
import com.torlavex.cs.webservices.types.ArrayOfTransitionLogEntry;
import com.torlavex.cs.webservices.types.TransitionLogEntry;
import com.torlavex.cs.webservices.types.TransitionLogEntryType;

import java.text.ParsePosition;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A <code>LogBuilder</code> which generates SOAP-compatible result objects
 * from a log summary stream.
 */
class SoapLogBuilder implements LogBuilder {
    public static final String SCCS_ID =
            "@(#) %full_filespec: SoapLogBuilder.java,2.1.1:java:W#2 %";

    private static final Logger log = Logger.getLogger(SoapLogBuilder.class);

    private List<TransitionLogEntry> entries = Generic.arrayList();

    private final CsDateFormat dateFormat;
    private TransitionLogEntryType type;
    private Pair<String, Date> displayNameAndTimestamp;
    private String header;
    private StringBuilder body;
    private StringBuilder extendedTextBuffer = new StringBuilder(256);

    SoapLogBuilder() {
        this(getLegacyLogDateFormat());
    }

    private static CsDateFormat getLegacyLogDateFormat() {
        String accentJavaFormat = ServiceLocator.dateFormatProvider()
                .getAccentJavaFormat();
        log.warn("No date pattern defined for ACCENT_JAVA_DATE_FORMAT");
        return new CsDateFormat(accentJavaFormat == null ? "LONG" : accentJavaFormat);
    }

    SoapLogBuilder(CsDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    @Override
    public void addModificationHeader(String modificationHeader) {
        this.displayNameAndTimestamp = parseDisplayNameAndDate(dateFormat,
                modificationHeader);
        this.type = TransitionLogEntryType.modification;
        this.header = modificationHeader;
    }

    @Override
    public void addNoteHeader(String noteHeader) {
        this.displayNameAndTimestamp = parseDisplayNameAndDate(dateFormat, noteHeader);
        this.type = TransitionLogEntryType.note;
        this.header = noteHeader;
    }

    @Override
    public void addTransitionHeader(String transHeader) {
        this.displayNameAndTimestamp = parseDisplayNameAndDate(dateFormat,
                transHeader);
        this.type = TransitionLogEntryType.transition;
        this.header = transHeader;
    }

    static Pair<String, Date> parseDisplayNameAndDate(CsDateFormat format, String s) {
        // Header looks like "Modification by [Display Name] on [date]"
        int name_start = s.indexOf(" by ") + 4;
        ParsePosition pp = new ParsePosition(name_start);
        // try every position after the name start until a date parses
        for (int i = name_start; i < s.length(); i++) {
            pp.setIndex(i);
            Date date = format.parseAt(s, pp);
            if (date != null) {
                // the name ends just before the " on " preceding the date
                String name = s.substring(name_start, i - 3);
                return new Pair<String, Date>(name, date);
            }
        }
        log.warn("Couldn't parse log log header  \"" + s
                + "\". Date format may have changed over time. Ignoring this entry.");
        return null;
    }

    @Override
    public void beginLogText() {
        body = new StringBuilder();
    }

    @Override
    public void addLogText(String text) {
        body.append(text);
    }

    @Override
    public void endLogText() {
        TransitionLogEntry entry = new TransitionLogEntry();
        if (displayNameAndTimestamp != null) {
            entry.setUserDisplayName(displayNameAndTimestamp.getA());
            entry.setTimestamp(WsUtils.toXmlCal(displayNameAndTimestamp.getB()));
        }
        entry.setType(type);
        entry.setSummary(header);
        entry.setText(body.toString());
        entries.add(entry);
    }

    @Override
    public void addToExtendedTextBuffer(String text) {
        char[] textChars = text.toCharArray();
        for (char ch : textChars) {
            if (ch == '\u0002') {
                extendedTextBuffer.append(text);
                return;
            }
        }
        extendedTextBuffer.append(text + PTUtility.Line_Separator);
    }

    @Override
    public void flushExtendedTextBuffer() {
        if (extendedTextBuffer.length() > 0) {
            addLogText(ExtendedTextMgr.fromDatabaseString(
                    extendedTextBuffer.toString()).toText());
            extendedTextBuffer.setLength(0);
        }
    }

    @Override
    public String finish() {
        return "<call finishAndGet() instead>";
    }

    public ArrayOfTransitionLogEntry finishAndGet() {
        ArrayOfTransitionLogEntry result = new ArrayOfTransitionLogEntry();
        result.setLogEntry(entries
                .toArray(new TransitionLogEntry[entries.size()]));
        return result;
    }
}
