/*
 * Stand-in for the taxi dispatch server, for the tests and the README's start command; it is not the
 * real server. It speaks the app's TCP protocol on 127.0.0.1 (records of ';'-separated fields ending
 * in '$', no newline): it answers navcom with OK, getlst with the lists and getstands with the stands
 * of stubs/dispatch-data.txt, echoes ka, and acknowledges every buffered record with "not;<rowId>".
 * Its caller can push any record to the app (send) and read every record the app sent (waitFor).
 * A second small HTTP listener takes the msgn copy that the app POSTs to http://dispatch.example/msgn/
 * (the JVM reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<getHttpPort()>).
 *
 * Start: java stubs/java/stubs/DispatchStandIn.java [port [httpPort [dataFile]]]
 * It prints what the app sends; each line typed on stdin goes to the app as a record.
 */
package stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class DispatchStandIn implements Closeable {

	/** Prefixes of the app's message and position queues; these records end in ";<rowId>". */
	private static final Set<String> BUFFERED = Set.of("msg", "msgn", "msgloc", "evt", "login", "logout",
			"getstands", "getond", "standenter", "standexit", "getstand", "jobfinish", "calljob", "callrcv",
			"pos", "drvend");
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final ServerSocket server;
	private final ServerSocket httpServer;
	private final Map<String, List<String>> data = new HashMap<>();
	private final List<String> received = new ArrayList<>();
	private final BitSet consumed = new BitSet();
	private final List<String> httpReceived = new ArrayList<>();
	private final BitSet httpConsumed = new BitSet();
	private final AtomicInteger tokens = new AtomicInteger();
	private final Object writeLock = new Object();
	private volatile Socket client;
	private volatile boolean autoOk = true;
	private volatile boolean autoAck = true;
	private volatile boolean echo;
	private volatile String httpReply = "ok";

	/** Listens on 127.0.0.1:port (0 = any free port), HTTP on any free port, data from stubs/dispatch-data.txt. */
	public DispatchStandIn(int port) throws IOException {
		this(port, 0, Paths.get("stubs", "dispatch-data.txt"));
	}

	public DispatchStandIn(int port, int httpPort, Path dataFile) throws IOException {
		for (String line : Files.readAllLines(dataFile, UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split(";", -1);
			String entry;
			switch (f[0]) {
				case "driver": entry = f[1] + "_" + f[2] + (f.length > 3 && !f[3].isEmpty() ? "_" + f[3] : ""); break;
				case "car": case "dispatcher": entry = f[1] + "_" + f[2]; break;
				case "location": entry = String.join("_", f[1], f[2], f[3], f[4]); break;
				case "stand": entry = String.join("_", f[2], f[3], f[4], f[5], f[1], f[6], f[7], f[8]); break;
				default: throw new IOException("Unknown line in " + dataFile + ": " + line);
			}
			data.computeIfAbsent(f[0], k -> new ArrayList<>()).add(entry);
		}
		InetAddress local = InetAddress.getByName("127.0.0.1");
		server = new ServerSocket(port, 50, local);
		httpServer = new ServerSocket(httpPort, 50, local);
		daemon("dispatch-accept", this::acceptLoop);
		daemon("dispatch-http", this::httpLoop);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public int getHttpPort() {
		return httpServer.getLocalPort();
	}

	/** false: navcom gets no answer, so the caller can answer OK, LI or LR itself. */
	public void setAutoOk(boolean autoOk) {
		this.autoOk = autoOk;
	}

	/** false: buffered records get no "not;<rowId>", so the app resends them. */
	public void setAutoAck(boolean autoAck) {
		this.autoAck = autoAck;
	}

	/** First line of the HTTP answer to a msgn POST, "ok" by default (e.g. "msga;1001;h1$"). */
	public void setHttpReply(String httpReply) {
		this.httpReply = httpReply;
	}

	/** Sends one record to the connected app; '$' is added when missing. false if no app is connected. */
	public boolean send(String record) {
		return write(client, record.endsWith("$") ? record : record + "$");
	}

	/** Closes the app's connection (the app reconnects by itself). */
	public void dropClient() {
		quietClose(client);
	}

	/** Every record the app sent so far, oldest first, without the final '$'. */
	public synchronized List<String> getReceived() {
		return List.copyOf(received);
	}

	/** How many of the records received so far start with the given text. */
	public synchronized long count(String prefix) {
		return received.stream().filter(r -> r.startsWith(prefix)).count();
	}

	/** Every body the app POSTed so far, URL-encoded, e.g. "msgn=77%3B5%3Bmsgn%3B3%3B1001%3B501%3B1%3B1%3B0%3B0%3B...%3B4%24". */
	public synchronized List<String> getHttpReceived() {
		return List.copyOf(httpReceived);
	}

	/**
	 * The first record not yet returned by waitFor that starts with the given text (pass "msg;" to
	 * skip msgn records), waiting up to timeoutMs for it; null if none came.
	 */
	public String waitFor(String prefix, long timeoutMs) {
		return waitIn(received, consumed, prefix, timeoutMs);
	}

	/** Like waitFor, for the HTTP bodies. */
	public String waitForHttp(String prefix, long timeoutMs) {
		return waitIn(httpReceived, httpConsumed, prefix, timeoutMs);
	}

	@Override
	public void close() {
		quietClose(server);
		quietClose(httpServer);
		quietClose(client);
	}

	private synchronized String waitIn(List<String> list, BitSet used, String prefix, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			for (int i = used.nextClearBit(0); i < list.size(); i = used.nextClearBit(i + 1)) {
				if (list.get(i).startsWith(prefix)) {
					used.set(i);
					return list.get(i);
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}

	private synchronized void record(List<String> list, String text) {
		list.add(text);
		if (echo) {
			System.out.println((list == received ? "app> " : "http> ") + text);
		}
		notifyAll();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Socket old = client;
				client = s;
				quietClose(old);
				daemon("dispatch-client", () -> readLoop(s));
			} catch (IOException e) {
				// closed by close()
			}
		}
	}

	private void readLoop(Socket s) {
		try (Reader in = new InputStreamReader(s.getInputStream(), UTF_8)) {
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[512];
			for (int n; (n = in.read(buffer)) != -1; ) {
				sb.append(buffer, 0, n);
				for (int i; (i = sb.indexOf("$")) >= 0; sb.delete(0, i + 1)) {
					answer(s, sb.substring(0, i));
				}
			}
		} catch (IOException e) {
			// the app closed the connection, or a newer connection replaced it
		}
	}

	/** Writes the automatic answers first and then records the record, so waitFor sees it answered. */
	private void answer(Socket s, String r) {
		String[] f = r.split(";", -1);
		StringBuilder out = new StringBuilder();
		if (autoAck && f.length > 1 && BUFFERED.contains(f[0]) && f[f.length - 1].matches("\\d+")) {
			out.append("not;").append(f[f.length - 1]).append('$');
		}
		if (f[0].equals("navcom") && autoOk) {
			out.append("OK;").append(LocalDateTime.now().format(DATE)).append('$');
		} else if (f[0].equals("getlst")) {
			out.append(list("drvlst", "driver")).append(list("vehlst", "car"))
					.append(list("usrlst", "dispatcher")).append(list("loclst", "location"));
		} else if (f[0].equals("getstands")) {
			// The app skips the field before the token, hence the filler "0".
			List<String> stands = new ArrayList<>(data.getOrDefault("stand", List.of()));
			stands.add("0");
			out.append("stands;").append(String.join(";", stands)).append(';').append(token()).append('$');
		} else if (f[0].equals("ka")) {
			out.append(r).append('$');
		}
		if (out.length() > 0) {
			write(s, out.toString());
		}
		record(received, r);
	}

	/** An empty list would empty the app's table, so a kind without data is not sent. */
	private String list(String prefix, String kind) {
		List<String> entries = data.getOrDefault(kind, List.of());
		return entries.isEmpty() ? "" : prefix + ";" + entries.size() + ";" + String.join(";", entries) + ";" + token() + "$";
	}

	private String token() {
		return "n" + tokens.incrementAndGet();
	}

	private boolean write(Socket s, String text) {
		if (s == null) {
			return false;
		}
		synchronized (writeLock) {
			try {
				OutputStream out = s.getOutputStream();
				out.write(text.getBytes(UTF_8));
				out.flush();
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}

	/** One request per connection: reads the headers and the Content-Length body, answers httpReply. */
	private void httpLoop() {
		while (!httpServer.isClosed()) {
			try (Socket s = httpServer.accept()) {
				s.setSoTimeout(5000);
				InputStream in = s.getInputStream();
				ByteArrayOutputStream head = new ByteArrayOutputStream();
				while (!head.toString(ISO_8859_1).endsWith("\r\n\r\n")) {
					int b = in.read();
					if (b < 0) {
						break;
					}
					head.write(b);
				}
				int length = 0;
				for (String header : head.toString(ISO_8859_1).split("\r\n")) {
					if (header.toLowerCase().startsWith("content-length:")) {
						length = Integer.parseInt(header.substring(15).trim());
					}
				}
				String body = new String(in.readNBytes(length), UTF_8);
				byte[] reply = httpReply.getBytes(UTF_8);
				OutputStream out = s.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + reply.length
						+ "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
				out.write(reply);
				out.flush();
				record(httpReceived, body);
			} catch (IOException | RuntimeException e) {
				// a broken request, or closed by close()
			}
		}
	}

	private static void daemon(String name, Runnable body) {
		Thread t = new Thread(body, name);
		t.setDaemon(true);
		t.start();
	}

	private static void quietClose(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			// nothing to do
		}
	}

	public static void main(String[] args) throws Exception {
		DispatchStandIn d = new DispatchStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 1 ? Integer.parseInt(args[1]) : 0,
				Paths.get(args.length > 2 ? args[2] : "stubs/dispatch-data.txt"));
		d.echo = true;
		System.out.println("Dispatch stand-in on 127.0.0.1:" + d.getPort() + ", msgn HTTP on 127.0.0.1:"
				+ d.getHttpPort() + "; each line typed here goes to the app as a record");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			if (!line.isBlank() && !d.send(line.trim())) {
				System.out.println("no app connected");
			}
		}
		// stdin closed (e.g. started in the background): serve until the process is stopped
		Thread.sleep(Long.MAX_VALUE);
	}
}
