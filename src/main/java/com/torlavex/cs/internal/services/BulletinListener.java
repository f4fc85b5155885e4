package com.torlavex.cs.internal.services;

import java.util.Map;

/**
 * Told of each batch of bulletins a remote server reads from the central server.
 */
public interface BulletinListener {

	void readBulletins(Map<String, Object> bulletins);
}
