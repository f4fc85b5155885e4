package com.torlavex.cs.request;

/**
 * A long request whose result is fetched later by its id (RequestTracker.getActiveValueRequest).
 */
public interface ValueRequest extends LongRequest
{
}
