/*
 * Stand-in for the cloud service from which LiveSync downloads a project, which can't be had here.
 * It serves each folder under a root folder at a URL path of its own (/<folder>):
 *   GET   the project's files as a zip, with a Content-Length.
 *   POST  of the files JSON that the device builds ({"Version":1,"CrcType":"CRC32","Items":
 *         [{"Path","Modified","Crc"}]}): a zip of the files that the device lacks or whose CRC32
 *         differs, plus the unknown-files entry listing, one a line, the device's paths that the
 *         project doesn't hold.
 *   A path with no project: 404 with {"errorMessage": "<why>"}.
 * Start: mvn -q -B test-compile exec:java -Dexec.args="<port> <folder of project folders>"
 */
package cloudservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServiceStub {

	private static final String UNKNOWN_FILES_NAME = "telerik.livesync.unknownfiles";

	private final File root;
	private final HttpServer server;

	public CloudServiceStub(File root, int port) throws IOException {
		this.root = root.getCanonicalFile();
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	public static void main(String[] args) throws IOException {
		CloudServiceStub stub = new CloudServiceStub(new File(args[1]), Integer.parseInt(args[0]));
		System.out.println("Serving the projects in " + stub.root + " at " + stub.getUrl());
	}

	/**
	 * The URL of the root folder; a project's URL is this and the project folder's name.
	 */
	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			respond(exchange);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void respond(HttpExchange exchange) throws IOException, JSONException {
		String path = URLDecoder.decode(exchange.getRequestURI().getPath(), "UTF-8");
		File projectDir = new File(root, path).getCanonicalFile();
		if (!projectDir.getPath().startsWith(root.getPath() + File.separator) || !projectDir.isDirectory()) {
			String error = new JSONObject().put("errorMessage", "No project at " + path).toString();
			send(exchange, 404, error.getBytes(StandardCharsets.UTF_8));
			return;
		}

		Map<String, File> files = new TreeMap<String, File>();
		listFiles(projectDir, "", files);

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			if ("POST".equals(exchange.getRequestMethod())) {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				JSONArray items = new JSONObject(body).getJSONArray("Items");
				StringBuilder unknownFiles = new StringBuilder();
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					String itemPath = item.getString("Path");
					File file = files.get(itemPath);
					if (file == null) {
						unknownFiles.append(itemPath).append('\n');
					} else if (crc(file) == item.getLong("Crc")) {
						files.remove(itemPath);
					}
				}
				putEntry(out, UNKNOWN_FILES_NAME, unknownFiles.toString().getBytes(StandardCharsets.UTF_8), System.currentTimeMillis());
			}
			for (Map.Entry<String, File> file : files.entrySet()) {
				putEntry(out, file.getKey(), Files.readAllBytes(file.getValue().toPath()), file.getValue().lastModified());
			}
		}
		send(exchange, 200, zip.toByteArray());
	}

	private static void listFiles(File dir, String prefix, Map<String, File> files) {
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				listFiles(file, prefix + file.getName() + "/", files);
			} else {
				files.put(prefix + file.getName(), file);
			}
		}
	}

	private static long crc(File file) throws IOException {
		CRC32 crc32 = new CRC32();
		crc32.update(Files.readAllBytes(file.toPath()));
		return crc32.getValue();
	}

	private static void putEntry(ZipOutputStream out, String name, byte[] data, long time) throws IOException {
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(time);
		out.putNextEntry(entry);
		out.write(data);
		out.closeEntry();
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
