package com.torlavex.cs.process.trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One trigger setting of the process: an optional "verify:" or "async:" prefix, then either
 * "bsf &lt;script&gt; args...", "java &lt;class&gt; args..." or a shell command line. Arguments
 * may be quoted with double quotes.
 */
public class TriggerEntry
{
    /**
     * Prefix of an entry.
     */
    public enum Prefix { NONE, VERIFY, ASYNC }

    private static final String BSF = "bsf";
    private static final String JAVA = "java";

    private final Prefix prefix;
    private final String kind;
    private final String command;
    private final List<String> args;

    private TriggerEntry(Prefix prefix, String kind, String command, List<String> args)
    {
        this.prefix = prefix;
        this.kind = kind;
        this.command = command;
        this.args = Collections.unmodifiableList(args);
    }

    public static TriggerEntry parse(String setting)
    {
        String rest = setting == null ? "" : setting.trim();
        Prefix prefix = Prefix.NONE;
        for (Prefix p : new Prefix[] { Prefix.VERIFY, Prefix.ASYNC })
        {
            String tag = p.name().toLowerCase() + ":";
            if (rest.toLowerCase().startsWith(tag))
            {
                prefix = p;
                rest = rest.substring(tag.length()).trim();
            }
        }
        List<String> words = split(rest);
        if (words.size() >= 2 && (BSF.equals(words.get(0)) || JAVA.equals(words.get(0))))
        {
            return new TriggerEntry(prefix, words.get(0), words.get(1), new ArrayList<String>(words.subList(2, words.size())));
        }
        return new TriggerEntry(prefix, null, rest, new ArrayList<String>());
    }

    public static TriggerEntry forBsf(Prefix prefix, String script)
    {
        return new TriggerEntry(prefix, BSF, script, new ArrayList<String>());
    }

    public static TriggerEntry forShell(Prefix prefix, String commandLine)
    {
        return new TriggerEntry(prefix, null, commandLine, new ArrayList<String>());
    }

    /** Splits on blanks; text in double quotes stays one word without the quotes. */
    private static List<String> split(String line)
    {
        List<String> words = new ArrayList<String>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray())
        {
            if (c == '"')
            {
                quoted = !quoted;
                if (word == null) word = new StringBuilder();
            }
            else if (Character.isWhitespace(c) && !quoted)
            {
                if (word != null) words.add(word.toString());
                word = null;
            }
            else
            {
                if (word == null) word = new StringBuilder();
                word.append(c);
            }
        }
        if (word != null) words.add(word.toString());
        return words;
    }

    public boolean isBsf()
    {
        return BSF.equals(kind);
    }

    public boolean isJava()
    {
        return JAVA.equals(kind);
    }

    public boolean isAsync()
    {
        return prefix == Prefix.ASYNC;
    }

    public boolean isVerify()
    {
        return prefix == Prefix.VERIFY;
    }

    /** @return the script file of a bsf entry */
    public String getBsfScript()
    {
        return command;
    }

    /** @return the arguments of a bsf or java entry */
    public List<String> getArgs()
    {
        return args;
    }

    public String getJavaCmd()
    {
        return command;
    }

    public List<String> getJavaArgs()
    {
        return args;
    }

    /** @return the command line of a shell entry, "" for bsf and java entries */
    public String getShellCmd()
    {
        return kind == null ? command : "";
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        if (prefix != Prefix.NONE) sb.append(prefix.name().toLowerCase()).append(": ");
        if (kind != null) sb.append(kind).append(' ');
        sb.append(command);
        for (String a : args) sb.append(" \"").append(a).append('"');
        return sb.toString();
    }
}
