/*
 * Holds a fixed, unmodifiable list of six built-in relationship icon paths, returned by getNames.
 * The private constructor keeps the class from being instantiated.
 */
package com.torlavex.cs.lifecycle.icon;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The built-in icons offered for relationship attributes that name none.
 */
public final class RelationshipIcons
{
    private static final List<String> NAMES = Collections.unmodifiableList(Arrays.asList(
        "built-in/relation1.gif", "built-in/relation2.gif", "built-in/relation3.gif",
        "built-in/relation4.gif", "built-in/relation5.gif", "built-in/relation6.gif"));

    private RelationshipIcons()
    {
    }

    public static List<String> getNames()
    {
        return NAMES;
    }
}
