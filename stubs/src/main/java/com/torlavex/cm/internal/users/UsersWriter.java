// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.internal.users;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/** Writes users text entries in the form UsersReader reads. */
public class UsersWriter
{
    private final Writer writer;

    public UsersWriter(Writer writer)
    {
        this.writer = writer;
    }

    public void writeEntries(List<UserListEntry> entries) throws IOException
    {
        final StringBuilder sb = new StringBuilder();
        UserListEntry.Visitor v = new UserListEntry.Visitor()
        {
            public void visitUser(UserEntry entry)
            {
                sb.append(entry.getUsername());
                for (String role : entry.getRoles())
                {
                    sb.append(' ').append(role);
                }
                sb.append('\n');
            }

            public void visitComment(CommentEntry entry)
            {
                sb.append(entry.line).append('\n');
            }
        };
        for (UserListEntry e : entries)
        {
            e.acceptVisitor(v);
        }
        writer.write(sb.toString());
        writer.flush();
    }
}
