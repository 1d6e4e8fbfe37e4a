/*
 * Runs a DvrServer process per instance and seeds its folder with frames. The constructor writes
 * the files, starts the server on a free port, reads the printed address into url, and leaves a
 * thread collecting each logged request. The static helpers build JPEG data, write camera lists
 * into the app's files, and poll the main looper for tests.
 */
package com.jalnorex;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: runs the recorder stand-in stubs/dvr/DvrServer.java on a folder under target/ that
 * holds two live frames and four recordings.
 */
class Recorder {
	final String url;
	/** The requests that the recorder printed, "GET URI" each. */
	final List<String> requests = new CopyOnWriteArrayList<String>();
	private final Process process;

	/** A recorder named name; credentials "USER:PASS" or null; empty serves no files. */
	Recorder(String name, String credentials, boolean empty) throws IOException {
		File dir = new File("target/recorder/" + name);
		if (!empty) {
			write(new File(dir, "live/1.jpg"), jpeg(0xFF0000));
			write(new File(dir, "live/2.jpg"), jpeg(0x00FF00));
			write(new File(dir, "records/20240101/120000.mjpg"), frames(5));
			write(new File(dir, "records/20240101/130500.mjpg"), frames(3));
			write(new File(dir, "records/20240102/090000.mjpg"), frames(2));
			write(new File(dir, "records/20240103/080000.mjpg"), frames(100));
		}
		// Also made when empty, since the server takes this folder as its root.
		dir.mkdirs();
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/dvr/DvrServer.java", "0", dir.getPath());
		if (credentials != null) pb.command().add(credentials);
		process = pb.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line = out.readLine();
		url = "http://" + line.substring(line.lastIndexOf(' ') + 1);
		// Reads the rest of the merged output until the process ends, which also keeps the pipe
		// drained so the server's printing never blocks. A recorder that cannot bind UDP port
		// 10000 prints a notice that lands in requests too.
		new Thread(() -> {
			try {
				for (String request; (request = out.readLine()) != null; ) requests.add(request);
			} catch (IOException e) {
			}
		}).start();
	}

	void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	static byte[] jpeg(int rgb) throws IOException {
		// A 64x48 frame filled with one color.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, 64, 48);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", bytes);
		return bytes.toByteArray();
	}

	static byte[] frames(int count) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Concatenated JPEGs, which DvrServer splits again at each FF D9 followed by FF D8; Color
		// keeps only the low 24 bits of i * 0x203040, so large counts wrap the colors.
		for (int i = 0; i < count; i++) bytes.write(jpeg(i * 0x203040));
		return bytes.toByteArray();
	}

	static void write(File file, byte[] data) throws IOException {
		// Creates missing parent folders; an existing file is overwritten.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	/** Writes ipcams.txt, one "id|name|url|user|pass" a line, past the first-run seed. */
	static void cameras(String... lines) throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("vcrAppPrefs", 0).edit().putBoolean("firstRun2", true).commit();
		// The list ends with a newline after the last camera.
		write(new File(context.getFilesDir(), "ipcams.txt"), (String.join("\n", lines) + "\n").getBytes());
	}

	/** Runs the main looper until done holds, for up to ten seconds. */
	static void until(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of 50 ms give the ten seconds; the condition is checked before the first
		// sleep, so one that already holds returns at once.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// Fails the test if the condition still does not hold after the last round.
		assertTrue(done.getAsBoolean());
	}
}
