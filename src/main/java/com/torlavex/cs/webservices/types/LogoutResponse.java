package com.torlavex.cs.webservices.types;

/** The empty reply of an operation that returns nothing. */
public class LogoutResponse {
}
