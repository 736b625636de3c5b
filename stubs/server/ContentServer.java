/*
 * Replacement for the app's content server (www.downloads.example), which can't be had here.
 * A small HTTP server on loopback serving a content folder (stubs/content). start() points the
 * JVM's proxy setting at it, so the app's fixed URLs reach it unchanged.
 *   /ios2/conweb.txt         the URL list (canshu.url_* indexes, joined by -@8@-)
 *   /ios2/ver.php?cid&uid    the version of that package, computed from its files
 *   /ios2/ver.php?upver=1    the byte size of the app package offered (fy.apk)
 *   /ios2/home.php           zip of home/            (entries home/...)
 *   /ios2/mod.php?cid        zip of course/<cid>/mod (entries mod/...)
 *   /ios2/unit.php?cid&uid   zip of course/<cid>/abb/<uid> (entries <uid>/...), the lesson
 *                            <uid>.xml ciphered with the course key as <uid>.abb
 *   /ios2/product.pay, /ios2/upapk.php   product.pay and fy.apk as files
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer implements HttpHandler {
	private final File content;
	private final HttpServer http;

	private ContentServer(File content) throws IOException {
		this.content = content;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	/** Starts the server on a free loopback port and sends the JVM's HTTP through it. */
	public static ContentServer start(File content) throws IOException {
		ContentServer server = new ContentServer(content);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.http.getAddress().getPort()));
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		byte[] body = null;
		try {
			if (path.endsWith("/ver.php")) {
				body = q.containsKey("upver") ? fileSize(new File(content, "fy.apk"))
						: version(packageFolder(q.get("cid"), q.get("uid")));
			} else if (path.endsWith("/home.php")) {
				body = zip(packageFolder("0", "0"), "home/", null);
			} else if (path.endsWith("/mod.php")) {
				body = zip(packageFolder(q.get("cid"), "0"), "mod/", null);
			} else if (path.endsWith("/unit.php")) {
				body = zip(packageFolder(q.get("cid"), q.get("uid")), q.get("uid") + "/", courseKey(q.get("cid")));
			} else if (path.endsWith("/upapk.php")) {
				body = read(new File(content, "fy.apk"));
			} else {
				body = read(new File(content, path.substring(path.lastIndexOf('/') + 1)));
			}
		} catch (IOException e) {
			body = null;
		}
		exchange.getResponseHeaders().set("Connection", "close");
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private File packageFolder(String cid, String uid) {
		if ("0".equals(cid))
			return new File(content, "home");
		if ("0".equals(uid))
			return new File(content, "course/" + cid + "/mod");
		return new File(content, "course/" + cid + "/abb/" + uid);
	}

	private static byte[] read(File f) throws IOException {
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	private static byte[] fileSize(File f) {
		return f.isFile() ? String.valueOf(f.length()).getBytes(StandardCharsets.UTF_8) : null;
	}

	/** The version of a package: a checksum of its files' names and contents. */
	private static byte[] version(File folder) throws IOException {
		if (!folder.isDirectory())
			return null;
		CRC32 crc = new CRC32();
		for (File f : files(folder)) {
			crc.update(f.getPath().substring(folder.getPath().length()).getBytes(StandardCharsets.UTF_8));
			crc.update(Files.readAllBytes(f.toPath()));
		}
		return Long.toHexString(crc.getValue()).getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] zip(File folder, String prefix, String key) throws IOException {
		if (!folder.isDirectory())
			return null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (File f : files(folder)) {
			String name = prefix + f.getPath().substring(folder.getPath().length() + 1).replace(File.separatorChar, '/');
			byte[] data = Files.readAllBytes(f.toPath());
			if (key != null && name.endsWith(".xml")) {
				name = name.substring(0, name.length() - 4) + ".abb";
				data = cipher(data, key);
			}
			zip.putNextEntry(new ZipEntry(name));
			zip.write(data);
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static File[] files(File folder) {
		File[] list = folder.listFiles();
		Arrays.sort(list);
		List<File> all = new ArrayList<File>();
		for (File f : list) {
			if (f.isDirectory())
				all.addAll(Arrays.asList(files(f)));
			else
				all.add(f);
		}
		return all.toArray(new File[0]);
	}

	/** The course key: the third <string> of the course's mod/p. */
	private String courseKey(String cid) throws IOException {
		byte[] p = read(new File(content, "course/" + cid + "/mod/p"));
		if (p == null)
			return null;
		Matcher m = Pattern.compile("<string>(.*?)</string>").matcher(new String(p, StandardCharsets.UTF_8));
		for (int i = 0; i < 2; i++)
			m.find();
		return m.find() ? m.group(1) : null;
	}

	/**
	 * The lesson file format: each byte XORed with the key's two-digit numbers in turn, each
	 * number used for as many bytes as its value (the app's canshu.JiemiXML reads it back).
	 */
	private static byte[] cipher(byte[] data, String key) {
		int[] keys = new int[(key.length() + 1) / 2];
		for (int i = 0; i < keys.length; i++)
			keys[i] = Integer.parseInt(key.substring(2 * i, Math.min(2 * i + 2, key.length())));
		byte[] out = new byte[data.length];
		int k = 0, used = 0;
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ keys[k]);
			if (++used >= keys[k]) {
				used = 0;
				k = (k + 1) % keys.length;
			}
		}
		return out;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
			}
		}
		return q;
	}
}
