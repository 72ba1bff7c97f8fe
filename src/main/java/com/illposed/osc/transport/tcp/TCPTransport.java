/*
 * Receives OSC packets over TCP by listening on the local address, accepting one connection per
 * packet, reading it until the peer closes its side, and parsing the collected bytes. The server
 * socket is created on the first receive and reused while open. close shuts it and the last
 * accepted socket. The remote address is used only in toString.
 */
package com.illposed.osc.transport.tcp;

import com.illposed.osc.ByteArrayListBytesReceiver;
import com.illposed.osc.OSCPacket;
import com.illposed.osc.OSCParseException;
import com.illposed.osc.OSCParser;
import com.illposed.osc.OSCSerializerAndParserBuilder;
import com.illposed.osc.transport.Transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

public class TCPTransport implements Transport {
	private final OSCParser parser;
	private final InetSocketAddress local;
	private final InetSocketAddress remote;
	private Socket clientSocket;
	private ServerSocket serverSocket;

	public TCPTransport(InetSocketAddress local, InetSocketAddress remote, OSCSerializerAndParserBuilder builder) {
		this.local = local;
		this.remote = remote;
		parser = builder.buildParser();
		builder.buildSerializer(new ByteArrayListBytesReceiver());
		this.clientSocket = null;
		this.serverSocket = null;
	}

	private ServerSocket getServerSocket() throws IOException {
		// Recreating after close lets receive work again once close has run. Address reuse lets
		// the port be rebound while old connections linger.
		if (serverSocket == null || serverSocket.isClosed()) {
			serverSocket = new ServerSocket();
			serverSocket.setReuseAddress(true);
			serverSocket.bind(local);
		}
		return serverSocket;
	}

	private byte[] readAllBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			byte[] data = new byte[4096];
			int nRead;
			// Read returns -1 only at end of stream, so a 5000-byte message arrives as 4096 then
			// 904 bytes.
			while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}
			return buffer.toByteArray();
		} finally {
			buffer.close();
		}
	}

	@Override
	public void close() throws IOException {
		if (clientSocket != null) {
			clientSocket.close();
		}
		if (serverSocket != null) {
			serverSocket.close();
		}
	}

	@Override
	public boolean isBlocking() {
		return false;
	}

	@Override
	public OSCPacket receive() throws OSCParseException, IOException {

		ServerSocket tmpServerSocket = getServerSocket();
		byte[] data;
		// skip connections that deliver no data
		do {
			// Blocks until a client connects.
			clientSocket = tmpServerSocket.accept();
			try {
				InputStream inputStream = clientSocket.getInputStream();
				data = readAllBytes(inputStream);
			} finally {
				// Closing in finally releases the connection even when reading fails.
				clientSocket.close();
			}
		} while (data.length == 0);

		return parser.convert(ByteBuffer.wrap(data));
	}

	@Override
	public String toString() {
		return String.format("%s: local=%s, remote=%s",
				getClass().getSimpleName(), local, remote);
	}
}
