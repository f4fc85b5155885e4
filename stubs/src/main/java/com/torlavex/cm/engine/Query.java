// Stand-in for the engine client library (com.torlavex.cm): the in-process engine's query evaluator, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.engine;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Evaluates one engine query against one database:
 * expr = term {or term}; term = factor {and factor}; factor = not factor | ( expr ) | call | name op value.
 */
final class Query
{
    static final class SyntaxError extends Exception
    {
        SyntaxError(String message)
        {
            super(message);
        }
    }

    private static final String[] DATE_FORMATS = {Engine.DATE_FORMAT, "yyyy/MM/dd H:mm:s", "MM/dd/yyyy H:mm:s", "MM/dd/yyyy"};

    private final Engine engine;
    private final String user;
    private final String text;
    private final List<String> tokens = new ArrayList<String>(); // strings keep their leading quote
    private int pos;

    Query(Engine engine, String user, String text) throws SyntaxError
    {
        this.engine = engine;
        this.user = user;
        this.text = text;
        tokenize();
    }

    Set<Integer> evaluate() throws SyntaxError
    {
        if (tokens.isEmpty())
        {
            throw error("empty query");
        }
        Set<Integer> r = expr();
        if (pos < tokens.size())
        {
            throw error("unexpected '" + tokens.get(pos) + "'");
        }
        return r;
    }

    private Set<Integer> expr() throws SyntaxError
    {
        Set<Integer> r = term();
        while (keyword("or"))
        {
            r.addAll(term());
        }
        return r;
    }

    private Set<Integer> term() throws SyntaxError
    {
        Set<Integer> r = factor();
        while (keyword("and"))
        {
            r.retainAll(factor());
        }
        return r;
    }

    private Set<Integer> factor() throws SyntaxError
    {
        if (keyword("not"))
        {
            Set<Integer> all = new TreeSet<Integer>(engine.objects.keySet());
            all.removeAll(factor());
            return all;
        }
        if (symbol("("))
        {
            Set<Integer> r = expr();
            expect(")");
            return r;
        }
        String name = next("an attribute name");
        if (!Character.isLetter(name.charAt(0)))
        {
            throw error("attribute name expected at '" + name + "'");
        }
        if (symbol("("))
        {
            return call(name.toLowerCase());
        }
        String op = next("an operator");
        if (op.equalsIgnoreCase("match"))
        {
            op = "match";
        }
        else if (!Pattern.matches("=|!=|<>|<|<=|>|>=", op))
        {
            throw error("operator expected at '" + op + "'");
        }
        String value = value();
        Set<Integer> r = new TreeSet<Integer>();
        for (Map.Entry<Integer, Map<String, String>> o : engine.objects.entrySet())
        {
            if (compare(o.getValue().get(name), op, value))
            {
                r.add(o.getKey());
            }
        }
        return r;
    }

    private Set<Integer> call(String fn) throws SyntaxError
    {
        if (fn.equals("cr") || fn.equals("task"))
        {
            String n = value();
            expect(")");
            String type = fn.equals("cr") ? "problem" : "task";
            String key = fn.equals("cr") ? "problem_number" : "task_number";
            Set<Integer> r = new TreeSet<Integer>();
            for (Map.Entry<Integer, Map<String, String>> o : engine.objects.entrySet())
            {
                if (type.equals(o.getValue().get("cvtype")) && n.equals(o.getValue().get(key)))
                {
                    r.add(o.getKey());
                }
            }
            return r;
        }
        boolean has = fn.startsWith("has_") && fn.length() > 4;
        boolean is = fn.startsWith("is_") && fn.endsWith("_of") && fn.length() > 6;
        if (!has && !is)
        {
            throw error("unknown function " + fn + "()");
        }
        String rel = has ? fn.substring(4) : fn.substring(3, fn.length() - 3);
        Set<Integer> others = isString(peek()) ? ref(value()) : expr();
        expect(")");
        Set<Integer> r = new TreeSet<Integer>();
        for (String[] x : engine.relations)
        {
            if (x[0].equals(rel) && others.contains(Integer.valueOf(has ? x[2] : x[1])))
            {
                r.add(Integer.valueOf(has ? x[1] : x[2]));
            }
        }
        return r;
    }

    /** Objects named by a string: a cvid or instance/cvtype/name/version. */
    private Set<Integer> ref(String s)
    {
        Set<Integer> r = new TreeSet<Integer>();
        for (Map.Entry<Integer, Map<String, String>> o : engine.objects.entrySet())
        {
            Map<String, String> a = o.getValue();
            if (s.equals(String.valueOf(o.getKey()))
                || s.equals(a.get("instance") + "/" + a.get("cvtype") + "/" + a.get("name") + "/" + a.get("version")))
            {
                r.add(o.getKey());
            }
        }
        return r;
    }

    private static boolean compare(String attr, String op, String value)
    {
        if (op.equals("=") || op.equals("!=") || op.equals("<>"))
        {
            return value.equals(attr == null ? "" : attr) == op.equals("=");
        }
        if (attr == null)
        {
            return false;
        }
        if (op.equals("match"))
        {
            String glob = Pattern.quote(value).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
            return Pattern.compile(glob, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(attr).matches();
        }
        int c = order(attr, value);
        return op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
    }

    private static int order(String a, String b)
    {
        try
        {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        }
        catch (NumberFormatException e)
        {
            Date da = date(a);
            Date db = date(b);
            return da != null && db != null ? da.compareTo(db) : a.compareTo(b);
        }
    }

    private static Date date(String s)
    {
        for (String f : DATE_FORMATS)
        {
            SimpleDateFormat df = new SimpleDateFormat(f);
            df.setLenient(false);
            try
            {
                return df.parse(s);
            }
            catch (ParseException e)
            {
                // try the next format
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- tokens

    private void tokenize() throws SyntaxError
    {
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i);
            if (Character.isWhitespace(c))
            {
                i++;
            }
            else if (c == '\'' || c == '"')
            {
                StringBuilder sb = new StringBuilder().append(c);
                int j = i + 1;
                while (true)
                {
                    if (j >= text.length())
                    {
                        throw new SyntaxError("Query syntax error: unterminated string at position " + (i + 1) + " in: " + text);
                    }
                    char d = text.charAt(j++);
                    if (d == '\\' && j < text.length())
                    {
                        sb.append(text.charAt(j++));
                    }
                    else if (d == c)
                    {
                        break;
                    }
                    else
                    {
                        sb.append(d);
                    }
                }
                tokens.add(sb.toString());
                i = j;
            }
            else if ("()=,".indexOf(c) >= 0)
            {
                tokens.add(String.valueOf(c));
                i++;
            }
            else if ("!<>".indexOf(c) >= 0)
            {
                int j = i + 1 < text.length() && "=>".indexOf(text.charAt(i + 1)) >= 0 ? i + 2 : i + 1;
                tokens.add(text.substring(i, j));
                i = j;
            }
            else
            {
                int j = i;
                while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || "_.:%-/".indexOf(text.charAt(j)) >= 0))
                {
                    j++;
                }
                if (j == i)
                {
                    throw new SyntaxError("Query syntax error: unexpected character '" + c + "' at position " + (i + 1) + " in: " + text);
                }
                tokens.add(text.substring(i, j));
                i = j;
            }
        }
    }

    private static boolean isString(String t)
    {
        return t != null && (t.startsWith("'") || t.startsWith("\""));
    }

    private String peek()
    {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private String next(String what) throws SyntaxError
    {
        if (pos >= tokens.size())
        {
            throw error(what + " expected at the end");
        }
        return tokens.get(pos++);
    }

    private String value() throws SyntaxError
    {
        String t = next("a value");
        if (isString(t))
        {
            return t.substring(1).replace("%user", user);
        }
        if (!Character.isLetterOrDigit(t.charAt(0)) && t.charAt(0) != '-')
        {
            throw error("value expected at '" + t + "'");
        }
        return t;
    }

    private boolean keyword(String k)
    {
        if (k.equalsIgnoreCase(peek()))
        {
            pos++;
            return true;
        }
        return false;
    }

    private boolean symbol(String s)
    {
        if (s.equals(peek()))
        {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String s) throws SyntaxError
    {
        if (!symbol(s))
        {
            throw error("'" + s + "' expected" + (peek() == null ? " at the end" : " at '" + peek() + "'"));
        }
    }

    private SyntaxError error(String what)
    {
        return new SyntaxError("Query syntax error: " + what + " in: " + text);
    }
}
