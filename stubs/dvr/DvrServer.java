/*
 * Stand-in for the camera recorder (a network video recorder), not the real device: it serves the
 * recorder's HTTP CGIs on 127.0.0.1:PORT and answers UDP discovery, from the files in DIR.
 *
 *   java stubs/dvr/DvrServer.java PORT DIR [USER:PASS]     (PORT 0 takes a free port)
 *
 * DIR/live/*.jpg           /cgi-bin/live.cgi streams these frames in name order, in a loop
 * DIR/records/yyyyMMdd/F   /cgi-bin/records.cgi lists the dates, records.cgi?DATE the recordings
 *                          as F:SIZE, and playback.cgi?DATE/F+START+SKIP streams the frames of F
 *                          (its JPEG frames one after another) from START, every SKIP-th
 * Each request is printed. With USER:PASS, a request without "Authorization: basic BASE64(USER:PASS)" gets 401.
 * A datagram "VCRINCIPCAM,0" on UDP port 10000 is answered to the sender's port 10001 with
 * "VCRINCIPCAM,1,0,127.0.0.1:PORT,0,0,NAME,0,0", NAME being DIR's name.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;

public class DvrServer {
	static final String BOUNDARY = "dvrframe";
	static File dir;
	static String credentials;

	public static void main(String[] args) throws Exception {
		dir = new File(args[1]).getAbsoluteFile();
		if (args.length > 2) credentials = Base64.getEncoder().encodeToString(args[2].getBytes(StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", DvrServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		int port = server.getAddress().getPort();
		System.out.println("DvrServer on 127.0.0.1:" + port);
		discovery("VCRINCIPCAM,1,0,127.0.0.1:" + port + ",0,0," + dir.getName() + ",0,0");
	}

	static void discovery(String reply) {
		try (DatagramSocket socket = new DatagramSocket(10000)) {
			byte[] buf = new byte[256];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				if (new String(buf, 0, packet.getLength(), StandardCharsets.US_ASCII).startsWith("VCRINCIPCAM,0")) {
					byte[] data = reply.getBytes(StandardCharsets.US_ASCII);
					socket.send(new DatagramPacket(data, data.length, packet.getAddress(), 10001));
				}
			}
		} catch (IOException e) {
			System.out.println("DvrServer: no discovery on UDP port 10000 (" + e.getMessage() + "), serving HTTP alone");
		}
	}

	static void handle(HttpExchange ex) throws IOException {
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			if (credentials != null && !authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
				text(ex, 401, "");
			} else if (path.equals("/cgi-bin/live.cgi")) {
				live(ex);
			} else if (path.equals("/cgi-bin/records.cgi")) {
				records(ex, query);
			} else if (path.equals("/cgi-bin/playback.cgi") && query != null) {
				playback(ex, query);
			} else {
				text(ex, 404, "");
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			ex.close();
		}
	}

	static boolean authorized(String header) {
		if (header == null) return false;
		String[] parts = header.trim().split("\\s+");
		return parts.length == 2 && parts[0].equalsIgnoreCase("basic") && parts[1].equals(credentials);
	}

	static void text(HttpExchange ex, int status, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) ex.getResponseBody().write(data);
	}

	static File[] sorted(File folder, boolean folders) {
		File[] files = folder.listFiles(f -> f.isDirectory() == folders);
		if (files == null) return new File[0];
		Arrays.sort(files);
		return files;
	}

	static void records(HttpExchange ex, String date) throws IOException {
		StringBuilder body = new StringBuilder();
		if (date == null) {
			for (File day : sorted(new File(dir, "records"), true))
				if (day.getName().matches("\\d{8}")) body.append(day.getName()).append('\n');
		} else {
			File day = new File(new File(dir, "records"), date);
			if (!date.matches("\\d{8}") || !day.isDirectory()) {
				text(ex, 404, "");
				return;
			}
			for (File f : sorted(day, false)) body.append(f.getName()).append(':').append(f.length()).append('\n');
		}
		text(ex, 200, body.toString());
	}

	static OutputStream multipart(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
		ex.sendResponseHeaders(200, 0);
		return ex.getResponseBody();
	}

	/** Writes one frame, then waits a tenth of a second. */
	static void part(OutputStream out, byte[] jpeg, String status) throws IOException {
		String head = "--" + BOUNDARY + "\nContent-Type: image/jpeg\nContent-Length: " + jpeg.length + "\n"
				+ (status == null ? "" : "Content-Status: " + status + "\n") + "\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(jpeg);
		out.write('\n');
		out.flush();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
	}

	static void live(HttpExchange ex) throws IOException {
		List<byte[]> frames = new ArrayList<>();
		for (File f : sorted(new File(dir, "live"), false))
			if (f.getName().endsWith(".jpg")) frames.add(Files.readAllBytes(f.toPath()));
		if (frames.isEmpty()) {
			text(ex, 404, "");
			return;
		}
		OutputStream out = multipart(ex);
		for (int i = 0; ; i = (i + 1) % frames.size())
			part(out, frames.get(i), null);
	}

	/** The query is DATE/FILE+START+SKIP. */
	static void playback(HttpExchange ex, String query) throws IOException {
		String[] q = query.split("\\+");
		File file = new File(new File(dir, "records"), q[0]);
		if (q.length != 3 || q[0].contains("..") || !file.isFile()) {
			text(ex, 404, "");
			return;
		}
		List<byte[]> frames = frames(Files.readAllBytes(file.toPath()));
		int skip = Math.max(1, Integer.parseInt(q[2]));
		OutputStream out = multipart(ex);
		for (int i = Integer.parseInt(q[1]); i < frames.size(); i += skip)
			part(out, frames.get(i), i + "/" + frames.size());
	}

	/** Splits a recording into its JPEGs: each ends with FF D9 where the next FF D8 or the file's end follows. */
	static List<byte[]> frames(byte[] data) {
		List<byte[]> frames = new ArrayList<>();
		int start = 0;
		for (int i = 1; i < data.length; i++) {
			boolean end = (data[i - 1] & 0xFF) == 0xFF && (data[i] & 0xFF) == 0xD9;
			if (end && (i + 1 == data.length || (i + 2 < data.length && (data[i + 1] & 0xFF) == 0xFF && (data[i + 2] & 0xFF) == 0xD8))) {
				frames.add(Arrays.copyOfRange(data, start, i + 1));
				start = i + 1;
			}
		}
		return frames;
	}
}
