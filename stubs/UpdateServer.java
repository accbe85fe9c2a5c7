/*
 * Stand-in for the update web server and its upload script, which this machine can't have.
 * Run with the JDK's source launcher: java stubs/UpdateServer.java PORT FOLDER
 * Listens on 127.0.0.1, directly or as the HTTP proxy that the program is pointed at.
 * GET serves the file of FOLDER named by the last segment of the request's path (404 when none).
 * POST (multipart/form-data) stores the part "upload" in FOLDER as <prefix><file name> and answers
 * the stored name, after deployURL when that field is sent.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {

	public static void main(String[] args) throws Exception {
		File folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			try {
				System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
						+ (exchange.getRequestHeaders().containsKey("Proxy-Authorization") ? " (with Proxy-Authorization)" : ""));
				if (exchange.getRequestMethod().equals("POST")) {
					upload(exchange, folder);
				} else {
					String path = exchange.getRequestURI().getPath();
					File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
					send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("Serving " + folder.getAbsolutePath() + " on 127.0.0.1:" + args[0]);
	}

	/** Stores the uploaded file and answers its name, or "Upload Failed - reason". */
	static void upload(HttpExchange exchange, File folder) throws Exception {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<>();
		String fileName = null;
		String fileData = null;
		for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			String name = attribute(headers, "name");
			String value = part.substring(headerEnd + 4, part.length() - 2);
			if (name.equals("upload") && attribute(headers, "filename") != null) {
				fileName = new File(attribute(headers, "filename")).getName();
				fileData = value;
			} else {
				fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		String answer;
		if (fileName == null) {
			answer = "Upload Failed - no file part named upload";
		} else {
			String stored = fields.getOrDefault("prefix", "") + fileName;
			Files.write(new File(folder, new File(stored).getName()).toPath(), fileData.getBytes(StandardCharsets.ISO_8859_1));
			answer = fields.getOrDefault("deployURL", "") + stored;
		}
		send(exchange, 200, (answer + "\r\n").getBytes(StandardCharsets.UTF_8));
	}

	/** Gets an attribute such as name="x" of a part's headers, null when absent. */
	static String attribute(String headers, String key) {
		int start = headers.indexOf(" " + key + "=\"");
		return start < 0 ? null : headers.substring(start + key.length() + 3, headers.indexOf('"', start + key.length() + 3));
	}

	/** Sends an answer. */
	static void send(HttpExchange exchange, int status, byte[] body) throws Exception {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}
}
