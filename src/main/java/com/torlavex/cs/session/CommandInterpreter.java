package com.torlavex.cs.session;

import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * A socket connection to the session start service of an engine host. Subclasses send the
 * host type's start sequence.
 */
public abstract class CommandInterpreter
{
	private static final Logger log = Logger.getLogger(CommandInterpreter.class);
	private static final int CONNECT_TIMEOUT_MS = 30000;
	private static final int READ_TIMEOUT_MS = 300000;

	private final Socket socket;
	private final TransactionSettings tx;

	protected CommandInterpreter(String host, int port, TransactionSettings tx) throws SessionException
	{
		this.tx = tx;
		try
		{
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			socket.setSoTimeout(READ_TIMEOUT_MS);
		}
		catch (IOException e)
		{
			log.info("Could not connect to " + host + ":" + port + ": " + e.getMessage());
			throw new SessionException(PTUtility.getSystemData().getResourceString("connectionFailedToHostX", host), e);
		}
	}

	protected OutputStream getOutputStream() throws IOException
	{
		return socket.getOutputStream();
	}

	protected InputStream getInputStream() throws IOException
	{
		return socket.getInputStream();
	}

	protected TransactionSettings getTransactionSettings()
	{
		return tx;
	}

	public boolean isStillActive()
	{
		return socket.isConnected() && !socket.isClosed();
	}

	/**
	 * Reads what the session has written so far.
	 * @return the number of bytes read, or -1 at the end of the stream
	 */
	public int readResult(byte[] data) throws IOException
	{
		return getInputStream().read(data);
	}

	public void runCommand(String command) throws IOException
	{
		getOutputStream().write(command.getBytes());
		getOutputStream().flush();
	}

	public void close() throws IOException
	{
		socket.close();
	}
}
