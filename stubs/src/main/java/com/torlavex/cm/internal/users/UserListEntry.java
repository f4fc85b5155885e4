// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.internal.users;

/** One line of a database's users text: a user with roles, or a comment. */
public interface UserListEntry
{
    interface Visitor
    {
        void visitUser(UserEntry entry);

        void visitComment(CommentEntry entry);
    }

    void acceptVisitor(Visitor visitor);
}
