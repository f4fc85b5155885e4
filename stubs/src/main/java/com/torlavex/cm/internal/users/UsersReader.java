// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.internal.users;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/** Reads a users text: one "user role role ..." per line, '#' comments and blank lines kept. */
public class UsersReader
{
    private static final Pattern USER = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.@$-]*");

    private final Reader reader;
    private final InvalidUserListener listener;

    public UsersReader(Reader reader)
    {
        this(reader, null);
    }

    public UsersReader(Reader reader, InvalidUserListener listener)
    {
        this.reader = reader;
        this.listener = listener;
    }

    public List<UserListEntry> readEntries() throws IOException
    {
        List<UserListEntry> entries = new ArrayList<UserListEntry>();
        BufferedReader in = new BufferedReader(reader);
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            String t = line.trim();
            if (t.length() == 0 || t.startsWith("#"))
            {
                entries.add(new CommentEntry(line));
                continue;
            }
            String[] words = t.split("\\s+");
            if (!USER.matcher(words[0]).matches())
            {
                if (listener != null)
                {
                    listener.invalidUserSkipped(words[0]);
                }
                continue;
            }
            entries.add(new UserEntry(words[0], Arrays.asList(words).subList(1, words.length)));
        }
        return entries;
    }
}
