/*
 * Stand-in route for connections the app makes to fixed addresses with plain sockets (the carrier SMS
 * module's DefaultHttpClient GET to 203.0.113.10:8010, which under the httpclient jar ignores
 * http.proxyHost): a minimal SOCKS5 server (no authentication, CONNECT only) that records where each
 * connection was meant to go and relays it to the hall server stand-in on this machine. A run points
 * the JVM at it with socksProxyHost=127.0.0.1 and socksProxyPort=<port>; loopback connections bypass
 * SOCKS by the JVM's default socksNonProxyHosts. Nothing leaves this machine.
 */
package hallserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class Socks {
	private final ServerSocket mServer;
	private final int mTargetPort;
	private final List<String> mTargets = new ArrayList<>();

	private Socks(ServerSocket server, int targetPort) {
		mServer = server;
		mTargetPort = targetPort;
	}

	/** Listens on a free loopback port and relays every connection to 127.0.0.1:targetPort. */
	public static Socks start(int targetPort) throws IOException {
		Socks socks = new Socks(new ServerSocket(0, 8, InetAddress.getLoopbackAddress()), targetPort);
		Thread t = new Thread(socks::accept, "Socks");
		t.setDaemon(true);
		t.start();
		return socks;
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	/** "host:port" each connection asked for, in order. */
	public synchronized List<String> getTargets() {
		return new ArrayList<>(mTargets);
	}

	public void stop() {
		try {
			mServer.close();
		} catch (IOException ignored) {
			// closed already
		}
	}

	private void accept() {
		while (!mServer.isClosed()) {
			try {
				Socket client = mServer.accept();
				Thread t = new Thread(() -> serve(client), "Socks-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket client) {
		try (Socket c = client) {
			DataInputStream in = new DataInputStream(c.getInputStream());
			OutputStream out = c.getOutputStream();
			if (in.readUnsignedByte() != 5) {
				return;
			}
			in.readFully(new byte[in.readUnsignedByte()]);
			out.write(new byte[] {5, 0});
			byte[] head = new byte[4];
			in.readFully(head);
			String host;
			if (head[3] == 1) {
				byte[] a = new byte[4];
				in.readFully(a);
				host = InetAddress.getByAddress(a).getHostAddress();
			} else if (head[3] == 3) {
				byte[] a = new byte[in.readUnsignedByte()];
				in.readFully(a);
				host = new String(a, "US-ASCII");
			} else {
				byte[] a = new byte[16];
				in.readFully(a);
				host = InetAddress.getByAddress(a).getHostAddress();
			}
			int port = in.readUnsignedShort();
			synchronized (this) {
				mTargets.add(host + ":" + port);
			}
			if (head[1] != 1) {
				out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
				return;
			}
			try (Socket target = new Socket()) {
				target.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), mTargetPort));
				out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
				Thread up = new Thread(() -> copy(in, target), "Socks-up");
				up.setDaemon(true);
				up.start();
				target.getInputStream().transferTo(out);
				up.join(1000);
			}
		} catch (IOException | InterruptedException e) {
			// the client or the hall server went away
		}
	}

	private static void copy(InputStream in, Socket target) {
		try {
			in.transferTo(target.getOutputStream());
			target.shutdownOutput();
		} catch (IOException ignored) {
			// closed
		}
	}
}
