package com.torlavex.cs;

/**
 * Something that holds form attributes by name: a whole form (FormData) or one item of it
 * (FormItem).
 */
public interface FormAttributed
{
    FormAttribute getAttribute(String name);
}
