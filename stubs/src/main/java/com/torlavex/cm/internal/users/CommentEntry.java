// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.internal.users;

/** A users text line that is a comment ("# ...") or blank; written back as it was read. */
public class CommentEntry implements UserListEntry
{
    final String line;

    CommentEntry(String line)
    {
        this.line = line;
    }

    public void acceptVisitor(Visitor visitor)
    {
        visitor.visitComment(this);
    }
}
