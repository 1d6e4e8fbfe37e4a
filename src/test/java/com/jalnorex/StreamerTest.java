/*
 * Tests MjpegStreamer against an in-process HTTP server on the loopback address. Each test
 * registers a path that answers with a fixed content type and body, then checks the frames read
 * and the state the streamer sets.
 */
package com.jalnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamerTest {
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 picks a free port, read back when each streamer's URL is built.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/** A streamer on a path that answers with this content type and body. */
	private static MjpegStreamer streamer(String path, final String type, final String body) throws Exception {
		// createContext refuses a path already registered, so every call in the class needs its
		// own path.
		server.createContext(path, ex -> {
			ex.getResponseHeaders().set("Content-Type", type);
			// body.length() equals the byte count because ISO-8859-1 writes one byte per
			// character.
			ex.sendResponseHeaders(200, body.length());
			OutputStream out = ex.getResponseBody();
			out.write(body.getBytes("ISO-8859-1"));
			out.close();
		});
		return new MjpegStreamer(new URL("http://127.0.0.1:" + server.getAddress().getPort() + path), "", "");
	}

	@Test
	public void readsPartsWithAndWithoutLengthAndStopsAtOtherContent() throws Exception {
		MjpegStreamer streamer = streamer("/parts", "multipart/x-mixed-replace; boundary=B",
				"--B\nContent-Type: image/jpeg\nContent-Length: 3\nContent-Status: 4/9\n\nabc\n"
				+ "--B\nContent-Type: image/jpeg\n\nxyz\n\n"
				+ "--B\nContent-Type: text/plain\n\nhi\n\n");
		assertEquals("abc", new String(streamer.getBitmapBytes()));
		// Content-Status 4/9 splits into the current frame, 4, and the total, 9.
		assertEquals(4, streamer.curFrame);
		assertEquals(9, streamer.totalFrames);
		// Without a length the read stops at the boundary line and keeps one of the two newlines
		// before it.
		assertEquals("xyz\n", new String(streamer.getBitmapBytes()));
		// The text/plain part ends reading with null and sets ERROR_UNKNOWN.
		assertNull(streamer.getBitmapBytes());
		assertEquals(MjpegStreamer.ERROR_UNKNOWN, streamer.state);
	}

	@Test
	public void refusesAnAnswerThatIsNotMultipartOrHasNoBoundary() throws Exception {
		assertEquals(MjpegStreamer.ERROR_NOT_MJPEG, streamer("/page", "text/html", "<html/>").connect());
		// A multipart type without a boundary parameter also ends in null and ERROR_NOT_MJPEG,
		// here through getBitmapBytes.
		MjpegStreamer streamer = streamer("/noboundary", "multipart/x-mixed-replace", "--B\nContent-Type: image/jpeg\n\nxyz\n\n");
		assertNull(streamer.getBitmapBytes());
		assertEquals(MjpegStreamer.ERROR_NOT_MJPEG, streamer.state);
	}
}
