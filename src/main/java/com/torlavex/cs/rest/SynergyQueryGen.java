/*
 * Translates a parsed simple query into CM query text in which each Term becomes one condition and
 * conditions are joined with " and ". Comparison terms become the renamed property, the operator
 * and a converted literal. In-terms become a parenthesised "or" of equalities. primitiveValue
 * converts each literal: quoted strings pass through, or for date and time attributes are
 * re-rendered from ISO form inside time(...); true, false, <uri> and digit strings have their own
 * forms. Any other literal raises InvalidQuerySyntax.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.cm.rest.query.InvalidQuerySyntax;
import com.ibm.rational.cm.rest.query.ast.In;
import com.ibm.rational.cm.rest.query.ast.Node;
import com.ibm.rational.cm.rest.query.ast.Query;
import com.ibm.rational.cm.rest.query.ast.Term;
import com.ibm.rational.cm.rest.query.impl.SimpleQueryParser;
import com.ibm.rational.oslc2.utils.DateUtils;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.util.PTUtility;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

@Version("%full_filespec: SynergyQueryGen.java,7.1.2:java:W#1 %")
public class SynergyQueryGen
{
    String parseAndGenerate(String queryString, CrProcess crProcess)
    {
        Query query = SimpleQueryParser.parse(queryString);
        return generate(query, crProcess);
    }

    public String generate(Query query, CrProcess crProcess)
    {
        // The capacity is only a starting estimate of 32 characters per node.
        StringBuilder sb = new StringBuilder(query.size() * 32);
        for (Node n : query)
        {
            if (n instanceof Term)
            {
                // If a term appends nothing, the builder is cut back to mark so no dangling
                // separator stays; a=1, an empty in-list and b=2 give "a=1 and b=2".
                int mark = sb.length();
                if (sb.length() != 0)
                    sb.append(" and ");
                int start = sb.length();
                appendSynergyTerm((Term)n, sb, crProcess);
                if (sb.length() == start)
                    sb.setLength(mark);
            }
            else
            {
                throw new InvalidQuerySyntax("Unknown Simple Query term: " + n);
            }
        }

        return sb.toString();
    }

    private void appendSynergyTerm(
        Term n,
        StringBuilder sb,
        CrProcess crProcess)
    {
        // The renamed name is written into the query, while the original name is passed to
        // primitiveValue for the attribute lookup.
        String property = RenameProperties.V1.toSynergy(n.getPropertyName());
        String value = n.getValue();

        switch (n.getOperatorKind())
        {
        case GreaterThan:
        case LessThan:
        case GreaterThanOrEqual:
        case LessThanOrEqual:
        case Equal:
        case NotEqual:
            sb
                .append(property)
                .append(n.getOperator())
                .append(primitiveValue(n.getPropertyName(), value, crProcess));
            break;
        case In:
            appendSynergyIn((In)n, sb, crProcess);
            break;
        default:
            throw new InvalidQuerySyntax("Unknown query operator: "
                + n.getOperator());
        }
    }

    private void appendSynergyIn(In n, StringBuilder sb, CrProcess crProcess)
    {
        boolean first = true;

        // An empty value set appends nothing, which generate treats as no term at all.
        if (n.getValues().isEmpty())
            // Nothing to match.
            return;

        sb.append("(");
        for (String value : n.getValues())
        {
            if (first)
                first = false;
            else
                sb.append(" or ");

            // Example: a property with values "x" and "y" gives (prop="x" or prop="y") with the
            // renamed property name.
            sb
                .append(RenameProperties.V1.toSynergy(n.getPropertyName()))
                .append("=")
                .append(primitiveValue(n.getPropertyName(), value, crProcess));
        }
        sb.append(")");
    }

    /**
     * Digits only: no sign, decimal point or spaces, and matches() requires the whole string.
     */
    private final static Pattern INTEGER_RE = Pattern
        .compile("\\p{Digit}+");

    private static boolean isDateAttribute(String name, CrProcess crProcess)
    {
        String type = crProcess.getAttributeDef(name).getType();
        // Both date and time attribute types take the ISO conversion.
        return "date".equals(type) || "time".equals(type);
    }

    /** Create the format we use inside Synergy Queries.
     *
     * @return
     */
    DateFormat getQueryDateFormat()
    {
        return new SimpleDateFormat(PTUtility.getSystemData().GetQueryDateFormat());
    }

    /** Convert a literal query value from OSLC format string to Synergy query
     * format.
     *
     * @param value
     * @return
     */
    private String primitiveValue(
        String propertyName,
        String value,
        CrProcess crProcess)
    {
        // A quoted value for a non-date attribute is kept only when no quote appears between the
        // outer ones; otherwise it falls through to the final error.
        if (value.startsWith("\"") && value.endsWith("\""))
        {
            if (isDateAttribute(propertyName, crProcess))
            {
                // Convert from ISO format.
                Date dt;
                try
                {
                    // The text inside the quotes is parsed as a UTC timestamp, then rendered in
                    // the system query date pattern inside time("...").
                    dt = DateUtils.fromUtc(value.substring(1, value.length() - 1));
                    String newValue = getQueryDateFormat().format(dt);
                    return "time(\"" + newValue + "\")";
                }
                catch (ParseException e)
                {
                    // The error message does not include the offending value.
                    throw new ChangeRuntimeException(
                        StringBundle
                            .forName("52_patch")
                            .getResourceString("dateXNotIso"));
                }
            }
            else if (value.indexOf('"', 1) == value.length() - 1)
            {
                // Leave it as it is.
                return value;
            }
        }
        else if (value.equals("true"))
        {
            // Boolean literals are written in upper case for the query language.
            return "TRUE";
        }
        else if (value.equals("false"))
        {
            return "FALSE";
        }
        else if (value.startsWith("<") && value.endsWith(">"))
        {
            try
            {
                // Angle brackets are stripped and the rest must parse as a URI; a
                // URISyntaxException falls through to the final error.
                String restApiUrlStr = value.substring(1, value.length() - 1);
                URI restApiUrl = new URI(restApiUrlStr);
                return extractUrlValue(restApiUrl);
            }
            catch (URISyntaxException e)
            {
                // fall through
            }
        }
        else if (INTEGER_RE.matcher(value).matches())
        {
            return value;
        }

        // Reached by every literal no branch accepted, including unparseable URIs and quoted
        // strings with inner quotes.
        throw new InvalidQuerySyntax(StringBundle
            .forName("52_patch")
            .getResourceString("malformedQueryValueX", value));
    }

    /** Get the query value for the specified URL.
     *
     * @param restApiUrl
     * @return
     */
    private static String extractUrlValue(URI restApiUrl)
    {
        String externalUrl = restApiUrl.toString();
        // The URI text is quoted as written, with no escaping of quotes inside it.
        return "\"" + externalUrl + "\"";
    }
}
