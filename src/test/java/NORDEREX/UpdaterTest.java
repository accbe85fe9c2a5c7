package NORDEREX;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import NORDEREX.Forms.UniSplash;
import com.sun.net.httpserver.HttpServer;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import utils.IDownloadListener;

/** The updater's jobs against an in-test web server on 127.0.0.1. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class UpdaterTest {
	static HttpServer server;
	static String url;
	static final Map<String, String> served = new ConcurrentHashMap<>();
	static volatile int status;
	static volatile String lastUri, lastProxyAuth, lastBody;
	@TempDir Path dir;

	@BeforeAll
	static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			lastUri = ex.getRequestURI().toString();
			lastProxyAuth = ex.getRequestHeaders().getFirst("Proxy-Authorization");
			lastBody = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
			String path = ex.getRequestURI().getPath();
			String body = served.get(ex.getRequestMethod().equals("POST") ? "POST" : path.substring(path.lastIndexOf('/') + 1));
			ex.sendResponseHeaders(body == null ? 404 : status, body == null ? -1 : body.length());
			if (body != null) ex.getResponseBody().write(body.getBytes(ISO_8859_1));
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app/";
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@BeforeEach
	void reset() {
		served.clear();
		status = 200;
	}

	/** Serves an update.xml of the version, listing the files given as name:dest. */
	static void update(String version, String... files) {
		StringBuilder xml = new StringBuilder("<update><version>" + version + "</version>");
		for (String f : files) {
			String[] nameDest = f.split(":", -1);
			xml.append("<file name='" + nameDest[0] + "' dest='" + nameDest[1] + "'/>");
			served.putIfAbsent(new File(nameDest[0]).getName(), "content of " + nameDest[0]);
		}
		served.put("update.xml", xml + "</update>");
	}

	String read(String name) throws Exception {
		return new String(Files.readAllBytes(dir.resolve(name)), ISO_8859_1);
	}

	/** On another thread, waits for a window holding a component of the type, then acts on it in the event thread. */
	static <T extends Component, R> CompletableFuture<R> onWindow(Class<T> type, Function<T, R> action) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				for (int i = 0; i < 200; i++) {
					for (Window w : Window.getWindows()) {
						T found = w.isShowing() ? find(w, type) : null;
						if (found != null) {
							List<R> result = new ArrayList<>();
							SwingUtilities.invokeAndWait(() -> result.add(action.apply(found)));
							return result.get(0);
						}
					}
					Thread.sleep(100);
				}
			} catch (Exception exc) {
				throw new RuntimeException(exc);
			}
			throw new AssertionError("no window with a " + type.getSimpleName());
		});
	}

	static <T extends Component> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) return type.cast(c);
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	void checkVersionComparesWithServerVersion() throws Exception {
		update("1.4");
		assertTrue(Main.checkVersion("1.3", url, null));
		assertEquals("1.4", Main.getLatestVersion());
		update("1.4-RC");
		assertFalse(Main.checkVersion("1.4-rc", url, null));
		status = 401;
		assertEquals("HTTP Authorization failure", assertThrows(ConnectException.class, () -> Main.checkVersion("1.3", url, null)).getMessage());
	}

	@Test
	void getFilesDownloadsListedFilesWithEvents() throws Exception {
		update("2", "a.txt:", "b.txt:sub");
		List<String> seen = new ArrayList<>();
		IDownloadListener listener = e -> seen.add(e.getFileName() + " " + e.getType() + " " + e.getAlreadyDownloaded() + "/" + e.getTotalSize());
		Main.addDownloadEventListener(listener);
		Main.checkVersion("1", url, null);
		Main.getFiles(url, dir + File.separator, null);
		Main.removeDownloadEventListener(listener);
		assertEquals("content of a.txt", read("a.txt"));
		assertEquals("content of b.txt", read("b.txt"));
		assertEquals(List.of("a.txt 0 0/16", "a.txt 1 16/16", "a.txt 2 16/16", "b.txt 0 0/16", "b.txt 1 16/16", "b.txt 2 16/16"), seen);
		Main.getFiles(url, dir + File.separator, null);
		assertEquals(6, seen.size());
	}

	@Test
	void copyFilesInstallsAndRevertsOnFailure() throws Exception {
		String app = dir + File.separator, download = app + "Download" + File.separator;
		update("2", "a.txt:", "b.txt:sub");
		new File(download).mkdirs();
		Files.createDirectory(dir.resolve("sub"));
		Files.write(dir.resolve("a.txt"), "old".getBytes());
		Main.checkVersion("1", url, null);
		Main.getFiles(url, download, null);
		Main.copyFiles(download, app);
		assertEquals("content of a.txt", read("a.txt"));
		assertEquals("content of b.txt", read("sub/b.txt"));
		assertFalse(Files.exists(dir.resolve("Backup")));
		assertFalse(Files.exists(dir.resolve("Download")));

		Files.write(dir.resolve("a.txt"), "old".getBytes());
		new File(download).mkdirs();
		Main.getFiles(url, download, null);
		Files.delete(dir.resolve("Download/a.txt"));
		String message = assertThrows(Exception.class, () -> Main.copyFiles(download, app)).getMessage();
		assertTrue(message.startsWith("Unable to copy files") && message.endsWith("Reverting to Backup"), message);
		assertEquals("old", read("a.txt"));
	}

	@Test
	void getFilesRefusesPathsOutsideTheFolder() throws Exception {
		update("2", "../outside.txt:");
		Path download = Files.createDirectory(dir.resolve("Download"));
		Main.checkVersion("1", url, null);
		assertTrue(assertThrows(Exception.class, () -> Main.getFiles(url, download + File.separator, null)).getMessage().startsWith("Invalid file path"));
		assertFalse(Files.exists(dir.resolve("outside.txt")));
	}

	@Test
	void getAutoUpdaterReplacesTheJar() throws Exception {
		Files.write(dir.resolve("autoupdater.jar"), "old jar".getBytes());
		served.put("autoupdater.jar", "new jar");
		Main.getAutoUpdater(url, dir + File.separator);
		assertEquals("new jar", read("autoupdater.jar"));
	}

	@Test
	void downloadWebFileGivesTempFileWithExtension() throws Exception {
		served.put("data.bin", "\u00ff\u0000bytes");
		File file = Main.downloadWebFile(url + "data.bin", null);
		file.deleteOnExit();
		assertTrue(file.getName().endsWith(".bin"));
		assertEquals("\u00ff\u0000bytes", new String(Files.readAllBytes(file.toPath()), ISO_8859_1));
	}

	@Test
	void proxyGetsFullUrlAndCredentials() throws Exception {
		update("2");
		try {
			String[] proxy = { "127.0.0.1", String.valueOf(server.getAddress().getPort()), "user", "pass" };
			Main.checkVersion("1", "http://updates.invalid/app/", proxy);
			assertEquals("http://updates.invalid/app/update.xml", lastUri);
			assertEquals("Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes()), lastProxyAuth);
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	/** Chooses the file in the open file chooser, or cancels when null; gives the filters' descriptions. */
	static CompletableFuture<String> choose(File file) {
		return onWindow(JFileChooser.class, chooser -> {
			StringBuilder descriptions = new StringBuilder();
			for (FileFilter filter : chooser.getChoosableFileFilters()) {
				if (filter != chooser.getAcceptAllFileFilter()) descriptions.append(filter.getDescription() + " " + filter.accept(new File("A.TXT")) + "|");
			}
			if (file == null) {
				chooser.cancelSelection();
			} else {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
			return descriptions.toString();
		});
	}

	@Test
	void getUploadFilePostsChosenFile() throws Exception {
		File file = Files.write(dir.resolve("note.txt"), "hello".getBytes()).toFile();
		JFrame frame = new JFrame();
		served.put("POST", "up_note.txt\r\nmore");
		CompletableFuture<String> filters = choose(file);
		assertEquals("up_note.txt", Main.getUploadFile(url + "upload", "up_", "txt,Text files\u00fcpdf", "http://deploy/", null, frame));
		assertEquals("Text files (*.txt) true|Files (*.pdf) false|", filters.get());
		assertTrue(lastBody.contains("name=\"prefix\"\r\n\r\nup_\r\n"), lastBody);
		assertTrue(lastBody.contains("name=\"deployURL\"\r\n\r\nhttp://deploy/\r\n"), lastBody);
		assertTrue(lastBody.contains("name=\"upload\"; filename=\"note.txt\"\r\nContent-Type: application/octet-stream\r\n\r\nhello\r\n"), lastBody);

		served.put("POST", "Upload Failed - disk full\r\n");
		choose(file);
		assertEquals("Upload Failed - disk full", assertThrows(Exception.class, () -> Main.getUploadFile(url + "upload", "up_", null, null, null, frame)).getMessage());

		served.put("POST", "up_note2.txt");
		choose(file);
		assertEquals("up_note2.txt", Main.getUploadFile(url + "upload", "up_", null, null, null, frame));

		choose(null);
		assertEquals("failed", Main.getUploadFile(url + "upload", "up_", null, null, null, frame));
		frame.dispose();
	}

	@Test
	void splashInstallsNewerVersion() throws Exception {
		update("1.4", "app.txt:");
		CompletableFuture<Object> message = onWindow(JOptionPane.class, pane -> {
			pane.setValue(JOptionPane.OK_OPTION);
			return pane.getMessage();
		});
		UniSplash splash = new UniSplash(null, "UniJack~Version 1.3", url, dir + File.separator, null, "1.3");
		splash.setVisible(true);
		assertEquals("Updated to version 1.4", message.get(20, TimeUnit.SECONDS));
		assertEquals("content of app.txt", read("app.txt"));
		assertFalse(Files.exists(dir.resolve("Download")));
		while (splash.isDisplayable()) Thread.sleep(50);
	}
}
