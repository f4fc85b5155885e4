/*
 * Runs a local JDK HttpServer on a free port that serves a fixed rootservices RDF document naming
 * the OAuth request, authorization and access token URLs. The tests then use OAuthFriendService
 * with a temporary oauth_friends.xml. One test adds a friend and reads the file back through a new
 * service instance, expecting the consumer key and secret to return while the secret's plain text
 * is absent from the file. The other checks that a truncated file stays byte-for-byte unchanged
 * when adding fails. A server is started before each test and stopped after it.
 */
package com.torlavex.cs.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A friend added through the service is written to oauth_friends.xml and read back from it. */
public class OAuthFriendServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private String rootServices;

	@Before
	public void startFriend() throws Exception {
		// Encoded once, so the length sent in the headers equals the bytes written.
		final byte[] doc = ("<rdf:Description xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'"
				+ " xmlns:jfs='http://jazz.net/xmlns/prod/jazz/jfs/1.0/'>"
				+ "<jfs:oauthRequestTokenUrl rdf:resource='http://localhost/req'/>"
				+ "<jfs:oauthUserAuthorizationUrl rdf:resource='http://localhost/auth'/>"
				+ "<jfs:oauthAccessTokenUrl rdf:resource='http://localhost/access'/>"
				+ "</rdf:Description>").getBytes("UTF-8");
		// Port 0 picks a free port, and backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/rootservices", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				ex.getResponseHeaders().add("Content-Type", "application/rdf+xml");
				// A non-zero length sends a fixed-length response, not a chunked one.
				ex.sendResponseHeaders(200, doc.length);
				OutputStream out = ex.getResponseBody();
				out.write(doc);
				// Closing the body stream ends the exchange.
				out.close();
			}
		});
		server.start();
		rootServices = "http://localhost:" + server.getAddress().getPort() + "/rootservices";
	}

	@After
	public void stopFriend() {
		server.stop(0);
	}

	@Test
	public void friendIsSavedAndReadBack() throws Exception {
		File file = new File(tmp.getRoot(), "oauth_friends.xml");
		// Written through one instance and read through another, so the friend must come from the
		// file, not from memory.
		new OAuthFriendService(file).addFriend(new OAuthFriend(rootServices, "Friend", "key1", "s3cret"));

		OAuthFriendService reread = new OAuthFriendService(file);
		reread.reload();
		assertEquals(1, reread.getFriends().size());
		OAuthFriend friend = reread.getFriends().get(0);
		assertEquals("key1", friend.getConsumerKey());
		assertEquals("s3cret", friend.getConsumerSecret());
		String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(xml.contains(rootServices));
		assertFalse("secret is stored encrypted", xml.contains("s3cret"));
	}

	@Test
	public void damagedFileIsNotOverwritten() throws Exception {
		File file = new File(tmp.getRoot(), "oauth_friends.xml");
		// An XML start left unclosed, as a write stopped midway would leave it.
		String partlyWritten = "<oauth-friends><oauth-friend><root-services>" + rootServices;
		Files.write(file.toPath(), partlyWritten.getBytes("UTF-8"));
		OAuthFriendService service = new OAuthFriendService(file);
		service.reload();
		try {
			service.addFriend(new OAuthFriend(rootServices, "Friend", "key1", "s3cret"));
			fail("the damaged file was overwritten");
		} catch (RuntimeException expected) {
		}
		// The exact original text must remain, so the failed add must not have truncated or
		// rewritten the file.
		assertEquals(partlyWritten, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}
}
