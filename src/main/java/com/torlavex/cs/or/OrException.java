package com.torlavex.cs.or;

/**
 * Object registrar events could not be handed to a database's object registrar.
 */
public class OrException extends Exception {

    private static final long serialVersionUID = 1L;

    public OrException(Throwable cause) {
        super(cause);
    }
}
