package NORDEREX;

import NORDEREX.Forms.UniProgress;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.EventListenerList;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import utils.BrowserProxyInfo;
import utils.DownloadEvent;
import utils.IDownloadListener;
import utils.ProxyUtils;

/**
 * The Class Main.
 */
public class Main {

	/** The config doc. */
	private static Document configDoc = null;
	
	/** The remote url. */
	private static String remoteURL = null;
	
	/** The local url. */
	private static String localURL = null;
	
	/** The encoded password. */
	private static String encodedPassword = null;
	
	/** The files of the update: each name with its destination folder. */
	private static Hashtable updateFiles = new Hashtable();
	
	/** The latest version. */
	private static String latestVersion = null;
	
	/** The listener list. */
	protected static EventListenerList listenerList = new EventListenerList();

	 /**
	 * Adds the download event listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public static void addDownloadEventListener(IDownloadListener listener) {
		// Each registration adds a pair to the list: the listener class, then the listener itself.
		listenerList.add(IDownloadListener.class, listener);
	}

	/**
	 * Removes the download event listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public static void removeDownloadEventListener(IDownloadListener listener) {
		listenerList.remove(IDownloadListener.class, listener);
	}

	/**
	 * Fire download event.
	 * 
	 * @param e
	 *            the e
	 */
	public static void fireDownloadEvent(DownloadEvent e) {
		// The array alternates class and listener, so the loop steps by two and the listener sits
		// at i + 1.
		Object[] listeners = listenerList.getListenerList();
		// Notify the listeners that are interested in this event
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == IDownloadListener.class) {
				((IDownloadListener) listeners[i + 1]).downloadEventOccured(e);
			}
		}
	}

	/**
	 * Check version.
	 * 
	 * @param versionId
	 *            the version id
	 * @param remoteURL
	 *            the remote url
	 * @param proxyParms
	 *            the proxy parms
	 * @return true, if successful
	 * @throws Exception
	 *             the exception
	 */
	public static boolean checkVersion(String versionId, String remoteURL, String[] proxyParms) throws Exception {
		// Any difference from the local id counts as an update, not only a higher one, and case is
		// ignored.
		boolean result = false;
		// readXML sets latestVersion; it keeps an earlier value when update.xml has an empty
		// version.
		readXML(remoteURL, proxyParms);
		if (!latestVersion.equalsIgnoreCase(versionId))
			result = true;
		return result;
	}

	/**
	 * Read xml.
	 * 
	 * @param remoteURL
	 *            the remote url
	 * @param proxyParms
	 *            the proxy parms
	 * @throws Exception
	 *             the exception
	 */
	public static void readXML(String remoteURL, String[] proxyParms) throws Exception {

		URL versionURL;
		versionURL = new URL(remoteURL + "update.xml");
		URLConnection URLConn = versionURL.openConnection();
		// setDefaultUseCaches changes the default for every later URLConnection, not only this
		// one.
		URLConn.setDefaultUseCaches(false);
		URLConn.setUseCaches(false);
		URLConn.setRequestProperty("Cache-Control", "max-age=0,no-cache");
		URLConn.setRequestProperty("Pragma", "no-cache");
		//proxy stuff
		checkProxy(proxyParms, URLConn);

		URLConn.connect();
		// Only http(s) URLs work here; any other scheme fails this cast.
		HttpURLConnection httpConnection = (HttpURLConnection) URLConn;
		// A 401 becomes a ConnectException; other error codes surface as an IOException from
		// getInputStream.
		if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			throw new java.net.ConnectException("HTTP Authorization failure");
		}
		InputStream is = URLConn.getInputStream();
		// Step 1: create a DocumentBuilderFactory and configure it
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		// Optional: set various configuration options
		dbf.setValidating(false);
		dbf.setIgnoringElementContentWhitespace(true);
		// do not resolve external entities or DTDs from the downloaded document
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		// Step 2: create a DocumentBuilder that satisfies the constraints
		// specified by the DocumentBuilderFactory
		DocumentBuilder parser = dbf.newDocumentBuilder();
		// Set an ErrorHandler before parsing
		parser.setErrorHandler(new ErrorHandler() {
			public void warning(SAXParseException e) {
				System.err.println("WARNING: " + e.getMessage());
			}

			public void error(SAXParseException e) {
				System.err.println("ERROR: " + e.getMessage());
			}

			// Only fatal errors stop the parse; warnings and recoverable errors are just logged.
			public void fatalError(SAXParseException e) throws SAXException {
				System.err.println("FATAL ERROR: " + e.getMessage());
				throw (e);
			}
		});
		// Step 3: parse the input file
		try {
			// The parsed document is kept for getFiles, so readXML must run before getFiles.
			configDoc = parser.parse(is);
		} finally {
			is.close();
		}
		// update.xml must contain a version element; only the first one is read.
		Element element = (Element) configDoc.getElementsByTagName("version").item(0);
		if (element.hasChildNodes()) {
			// The first child must be a text node; surrounding whitespace is trimmed.
			String version = ((Text) element.getFirstChild()).getData().trim();
			if (!version.equalsIgnoreCase("")) {
				latestVersion = version;
			}
		}
	}

	/**
	 * Gets the latest version.
	 * 
	 * @return the latest version
	 */
	public static String getLatestVersion() {
		return latestVersion;
	}

	/**
	 * Check proxy.
	 * 
	 * @param proxyParms
	 *            the proxy parms
	 * @param conn
	 *            the conn
	 */
	private static void checkProxy(String[] proxyParms, URLConnection conn) {
		//proxy stuff
		if (proxyParms != null) {
			// A non-null array needs four entries: host, port, user, password.
			String proxyServer = proxyParms[0];
			String proxyPort = proxyParms[1];
			// Empty host or port means use the browser's HTTP proxy; without one, no proxy or
			// credentials are set.
			if (proxyServer.equals("") || proxyPort.equals("")) {
				BrowserProxyInfo browserInfo = ProxyUtils.getBrowserProxyInfo();
				// type 1 is an HTTP proxy
				if (browserInfo.getType() == 1) {
					if ((browserInfo.getHttpHost() != null) && (browserInfo.getHttpPort() != -1)) {
						proxyServer = browserInfo.getHttpHost();
						proxyPort = String.valueOf(browserInfo.getHttpPort());
					} else {
						return;
					}
				} else {
					return;
				}
			}

			// These are JVM-wide properties and stay set for all later HTTP connections.
			System.getProperties().put("http.proxyHost", proxyServer);
			System.getProperties().put("http.proxyPort", proxyPort);
			// A non-empty user sends Basic auth of "user:password" in Base64, e.g. "u:p" gives
			// "dTpw"; bytes use the platform charset.
			if (!proxyParms[2].equals("")) {
				String password = proxyParms[2] + ":" + proxyParms[3];
				encodedPassword = Base64.getEncoder().encodeToString(password.getBytes());
				conn.setRequestProperty("Proxy-Authorization", "Basic " + encodedPassword);
			}
		}
	}

	/**
	 * Download file.
	 * 
	 * @param fileName
	 *            the file name
	 * @param proxyParms
	 *            the proxy parms
	 * @throws Exception
	 *             the exception
	 */
	private static void downloadFile(String fileName, String[] proxyParms) throws Exception {
		// remoteURL and localURL are the static fields set by getFiles or getAutoUpdater, which
		// must run first.
		URL fileURL = new URL(remoteURL + fileName);

		URLConnection URLConn = fileURL.openConnection();
		URLConn.setDefaultUseCaches(false);
		URLConn.setUseCaches(false);
		URLConn.setRequestProperty("Cache-Control", "max-age=0,no-cache");
		URLConn.setRequestProperty("Pragma", "no-cache");
		checkProxy(proxyParms, URLConn);
		URLConn.connect();
		HttpURLConnection httpConnection = (HttpURLConnection) URLConn;
		if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			throw new java.net.ConnectException("HTTP Authorization failure");
		}

		// The length is -1 when the server sends none, and events then carry -1 as the total.
		int totalLength = URLConn.getContentLength();
		// Checked before any local file is created, so a name resolving outside localURL writes
		// nothing.
		ensureWithin(localURL, fileName);
		InputStream is = URLConn.getInputStream();
		// Event types: 0 started, 1 in progress, 2 completed; one type 1 event per read of up to
		// 10 KB.
		DownloadEvent e = new DownloadEvent(0, totalLength, 0, fileName, new URL(remoteURL));
		fireDownloadEvent(e);
		FileOutputStream destFile = null;
		byte b[] = new byte[1024 * 10];
		int length = 0;
		int received = 0;
		try {
			destFile = new FileOutputStream(localURL + fileName);
			while ((length = is.read(b)) > 0) {
				received = received + length;
				e = new DownloadEvent(1, totalLength, received, fileName, new URL(remoteURL));
				fireDownloadEvent(e);
				destFile.write(b, 0, length);
			}
		} finally {
			if (is != null)
				is.close();
			if (destFile != null)
				destFile.close();
		}
		e = new DownloadEvent(2, totalLength, received, fileName, new URL(remoteURL));
		fireDownloadEvent(e);
	}

	/**
	 * Ensures that the given relative path resolves to a location inside the base path.
	 * 
	 * @param basePath
	 *            the base path
	 * @param relativePath
	 *            the relative path
	 * @throws Exception
	 *             the exception
	 */
	private static void ensureWithin(String basePath, String relativePath) throws Exception {
		// A null or empty base means the working directory, which is where an unprefixed relative
		// path resolves too.
		String baseStr = (basePath == null) ? "" : basePath;
		File base = new File(baseStr.length() == 0 ? "." : baseStr).getCanonicalFile();
		// Canonical paths resolve ".." and links, so "../x" under "/app/" becomes "/x" and is
		// rejected.
		File target = new File(baseStr + relativePath).getCanonicalFile();
		// The trailing separator stops "/app" from accepting "/app2/x"; the base itself is also
		// rejected.
		String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
		if (!target.getPath().startsWith(prefix)) {
			throw new Exception("Invalid file path - " + relativePath);
		}
	}

	/**
	 * Upload file.
	 * 
	 * @param remoteURL
	 *            the remote url
	 * @param filePrefix
	 *            the file prefix
	 * @param deployURL
	 *            the deploy url
	 * @param uploadFile
	 *            the upload file
	 * @param proxyParms
	 *            the proxy parms
	 * @return the string
	 * @throws Exception
	 *             the exception
	 */
	private static String uploadFile(String remoteURL, String filePrefix, String deployURL, File uploadFile, String[] proxyParms) throws Exception {
		URL webURL = new URL(remoteURL);
		String boundary = MultiPartPost.createBoundary();

		int totalLength = (int) uploadFile.length();
		DownloadEvent e = new DownloadEvent(0, totalLength, 0, uploadFile.getName(), webURL);
		fireDownloadEvent(e);

		HttpURLConnection URLConn = MultiPartPost.createConnection(webURL);
		URLConn.setRequestProperty("Content-Type", MultiPartPost.getContentType(boundary));
		checkProxy(proxyParms, URLConn);
		MultiPartPost out = new MultiPartPost(URLConn.getOutputStream(), boundary);
		out.writeField("prefix", filePrefix);
		if (deployURL != null) {
			out.writeField("deployURL", deployURL);
		}
		out.writeFile("upload", null, uploadFile, true);
		out.close();

		BufferedInputStream in = new BufferedInputStream(URLConn.getInputStream());
		String returnmsg = "";
		try {
			// only read the first amount of the stream response
			// ie. if the field is not unique we only need the first response
			// read until the first line has come: the answer may arrive after its headers
			byte[] readbuffer = new byte[1024];
			int count;
			String msg = "";
			// Reads until the first CRLF arrives or the stream ends, so a line split across reads
			// is still found whole.
			while (msg.indexOf("\r\n") < 0 && (count = in.read(readbuffer)) > 0) {
				// ISO-8859-1 maps each byte to one char, so a chunk boundary never breaks
				// decoding.
				msg = msg + new String(readbuffer, 0, count, "ISO-8859-1");
			}
			// we only want the first line of data, or the whole answer when it has no line break
			returnmsg = (msg.indexOf("\r\n") < 0) ? msg : msg.substring(0, msg.indexOf("\r\n"));
		} catch (Exception exs) {
			// The "Upload Failed" prefix is what getUploadFile checks to turn this into an
			// exception.
			returnmsg = "Upload Failed - " + exs.getMessage();
		}
		in.close();
		// No type 1 events are sent during the upload; completion reports the full length.
		e = new DownloadEvent(2, totalLength, totalLength, uploadFile.getName(), webURL);
		fireDownloadEvent(e);
		return returnmsg;
	}

	/**
	 * Download file from web.
	 * 
	 * @param urlPath
	 *            the url path
	 * @param proxyParms
	 *            the proxy parms
	 * @return the file
	 * @throws Exception
	 *             the exception
	 */
	public static File downloadWebFile(String urlPath, String[] proxyParms) throws Exception {
		URL fileURL = new URL(urlPath);
		URLConnection URLConn = fileURL.openConnection();
		URLConn.setDefaultUseCaches(false);
		URLConn.setUseCaches(false);
		URLConn.setRequestProperty("Cache-Control", "max-age=0,no-cache");
		URLConn.setRequestProperty("Pragma", "no-cache");
		checkProxy(proxyParms, URLConn);
		URLConn.connect();
		HttpURLConnection httpConnection = (HttpURLConnection) URLConn;
		if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			throw new java.net.ConnectException("HTTP Authorization failure");
		}
		InputStream is = URLConn.getInputStream();

		// The suffix is the last segment's extension: ".../a/report.pdf" gives ".pdf",
		// ".../README" gives ".README". The caller owns the temp file.
		File tempFile = File.createTempFile("Acmesoft", "." + getFileNameExt(urlPath));
		FileOutputStream destFile = null;
		byte b[] = new byte[1024 * 20];
		int length = 0;
		try {
			destFile = new FileOutputStream(tempFile);
			while ((length = is.read(b)) > 0) {
				destFile.write(b, 0, length);
			}
		} finally {
			if (is != null)
				is.close();
			if (destFile != null)
				destFile.close();
		}

		return tempFile;
	}

	/**
	 * Gets the file name ext.
	 * 
	 * @param fileName
	 *            the file name
	 * @return the file name ext
	 */
	private static String getFileNameExt(String fileName) {
		String returnExt = "";
		// only the last path segment of a URL is the file's name
		fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
		int dotplace = fileName.lastIndexOf('.');

		if (dotplace >= 0) {
			returnExt = fileName.substring(dotplace + 1, fileName.length());
		} else {
			returnExt = fileName;
		}
		return returnExt;
	}

	/**
	 * Gets the auto updater.
	 * 
	 * @param remotePath
	 *            the remote path
	 * @param localPath
	 *            the local path
	 * @throws Exception
	 *             the exception
	 */
	public static void getAutoUpdater(String remotePath, String localPath) throws Exception {
		remoteURL = remotePath;
		localURL = localPath;
		//check for existance
		File file = new File(localURL + "autoupdater.jar");
		if (file.exists()) {
			file.delete();
		}
		// A null proxy array skips checkProxy, so this request uses no proxy settings from here.
		downloadFile("autoupdater.jar", null);
	}

	/**
	 * Gets the files.
	 * 
	 * @param remotePath
	 *            the remote path
	 * @param localPath
	 *            the local path
	 * @param proxyParms
	 *            the proxy parms
	 * @throws Exception
	 *             the exception
	 */
	public static void getFiles(String remotePath, String localPath, String[] proxyParms) throws Exception {
		remoteURL = remotePath;
		localURL = localPath;
		// Cleared so copyFiles handles only the files of this update.
		updateFiles.clear();
		NodeList nodes = configDoc.getElementsByTagName("file");
		int count = nodes.getLength();
		if (count == 0)
			return;
		for (int i = 0; i < count; i++) {
			Element node = (Element) nodes.item(i);
			String name = node.getAttribute("name");
			// A missing dest attribute reads as "", which installs the file at the top of
			// localPath.
			String directory = node.getAttribute("dest");
			// A repeated name keeps only its last dest, and the file is downloaded again.
			updateFiles.put(name, directory);
			// Files land flat in localURL under their name; dest is applied only by copyFiles.
			downloadFile(name, proxyParms);
		}
	}

	/**
	 * Copy files.
	 * 
	 * @param downloadPath
	 *            the folder the files were downloaded to
	 * @param localPath
	 *            the local path
	 * @throws Exception
	 *             the exception
	 */
	public static void copyFiles(String downloadPath, String localPath) throws Exception {
		//create the backup directory
		String backupPath = localPath + "Backup" + System.getProperty("file.separator");
		File backupDir = new File(backupPath);
		if (!backupDir.exists()) {
			backupDir.mkdirs();
		}
		try {
			// Pairs rely on keys() and elements() walking the unchanged table in the same order.
			Enumeration names = updateFiles.keys();
			Enumeration dirs = updateFiles.elements();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				String dir = (String) dirs.nextElement();
				String relPath = dir.equals("") ? name : dir + System.getProperty("file.separator") + name;
				// All three paths are checked before anything is copied for this file.
				ensureWithin(localPath, relPath);
				ensureWithin(backupPath, relPath);
				ensureWithin(downloadPath, name);
				File appFile = null, destFile = null;
				if (dir.equals("")) {
					appFile = new File(localPath + name);
					destFile = new File(backupPath + name);
				} else {
					dir = dir + System.getProperty("file.separator");
					appFile = new File(localPath + dir + name);
					File checkDir = new File(backupPath + dir);
					if (!checkDir.exists()) {
						checkDir.mkdirs();
					}
					destFile = new File(backupPath + dir + name);
				}
				// Only existing files are backed up; files new in this update have no backup.
				if (appFile.exists()) {
					copyFile(appFile, destFile);
					appFile = null;
					destFile = null;
				}
				if (dir.equals("")) {
					destFile = new File(localPath + name);
					// Downloads are flat, so the source never includes dir.
					appFile = new File(downloadPath + name);
				} else {
					destFile = new File(localPath + dir + name);
					appFile = new File(downloadPath + name);
				}
				if (destFile.exists()) {
					destFile.delete();
				}
				copyFile(appFile, destFile);
			}
		} catch (Exception exc) {
			//we should restore the backup files to original place
			copyDirectory(backupDir, new File(localPath));
			throw new Exception("Unable to copy files - " + exc.getMessage() + "- Reverting to Backup");
		} finally {
			{
				// Runs on success and failure, so both the backup and the download folder are
				// removed either way.
				boolean result = deleteDirectory(backupDir);
				result = false;
				if (result != false) {
					JOptionPane.showMessageDialog(null, "Unable to delete Backup Directory\n please delete Manually", "AutoUpdater", JOptionPane.ERROR_MESSAGE);
				}
			}
			{
				boolean result = deleteDirectory(new File(downloadPath));
				result = false;
				if (result != false) {
					JOptionPane.showMessageDialog(null, "Unable to delete Download Directory\n please delete Manually", "AutoUpdater", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Copy directory.
	 * 
	 * @param sourceDir
	 *            the source dir
	 * @param destDir
	 *            the dest dir
	 * @throws Exception
	 *             the exception
	 */
	private static void copyDirectory(File sourceDir, File destDir) throws Exception {
		// Destination subfolders are not created here; restoring relies on them existing under
		// localPath.
		File[] files = sourceDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			File sourceFile = files[i];
			if (sourceFile.isDirectory()) {
				File newDir = new File(destDir, sourceFile.getName());
				copyDirectory(sourceFile, newDir);
			} else {
				File destFile = new File(destDir, sourceFile.getName());
				copyFile(sourceFile, destFile);
			}
		}
	}

	/**
	 * Copy file.
	 * 
	 * @param sourceFile
	 *            the source file
	 * @param destFile
	 *            the dest file
	 * @throws Exception
	 *             the exception
	 */
	private static void copyFile(File sourceFile, File destFile) throws Exception {

		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(sourceFile);
			out = new FileOutputStream(destFile);
			byte[] buf = new byte[1024 * 1000];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
	}

	/**
	 * Delete directory.
	 * 
	 * @param path
	 *            the path
	 * @return true, if successful
	 */
	private static boolean deleteDirectory(File path) {

		// Depth first: contents go before the folder; the result only says whether the top entry
		// was deleted.
		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	/**
	 * Gets the upload file.
	 * 
	 * @param remoteURL
	 *            the remote url
	 * @param prefix
	 *            the prefix
	 * @param fileFilter
	 *            the file filter
	 * @param deploymentURL
	 *            the deployment url
	 * @param proxySettings
	 *            the proxy settings
	 * @param parent
	 *            the parent
	 * @return the upload file
	 * @throws Exception
	 *             the exception
	 */
	public static String getUploadFile(String remoteURL, String prefix, String fileFilter, String deploymentURL, String[] proxySettings, Component parent) throws Exception {
		// Returned unchanged when the user cancels the chooser.
		String returnString = "failed";
		try {
			JFileChooser fs = new JFileChooser();
			fs.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fs.setAcceptAllFileFilterUsed(true);
			fs.setMultiSelectionEnabled(false);
			//setup the file filters

			if (fileFilter != null) {
				// Filters are separated by 'ü'; each is "pattern,name", and the name defaults to
				// "Files".
				String[] filterList = fileFilter.split(String.valueOf('ü'));
				for (int i = 0; i < filterList.length; i++) {
					String[] filterargs = filterList[i].split(",");
					String filterName = "Files";
					if (filterargs.length >= 2) {
						filterName = filterargs[1];
					}
					UploadFileFilter filter = new UploadFileFilter(filterargs[0], filterName);
					fs.addChoosableFileFilter(filter);
				}
			}
			UniProgress dlg = null;
			IDownloadListener listener = null;
			int retval = fs.showOpenDialog(parent);
			if (retval == JFileChooser.APPROVE_OPTION) {
				try {
					File uploadFile = fs.getSelectedFile();

					// The parent must be a JDialog or JFrame; other component types fail the cast.
					if (parent instanceof JDialog) {
						dlg = new UniProgress((JDialog) parent, "Upload Progress...", UniProgress.progOptions.BARANDTEXT);
					} else {
						dlg = new UniProgress((JFrame) parent, "Upload Progress...", UniProgress.progOptions.BARANDTEXT);
					}
					dlg.setLocationRelativeTo(parent);
					dlg.setVisible(true);
					final UniProgress dlgProg = dlg;

					listener = new IDownloadListener() {

						public void downloadEventOccured(DownloadEvent e) {
							int type = e.getType();
							// 0 = started, 1 = in progress, 2 = completed
							if (type == 0) {
								dlgProg.updateProgress("Uploading - " + e.getFileName(), 0);
							} else if (type == 1) {
								double dprogress = e.getAlreadyDownloaded();
								// Percent of the total, e.g. 5120 of 10240 gives 50.
								double newprogress = ((dprogress / e.getTotalSize()) * 100);
								dlgProg.updateProgress((int) newprogress);
							} else if (type == 2) {
								dlgProg.updateProgress(dlgProg.getText() + " Complete", 100);
							}
						}
					};
					// The listener is global, so any transfer while it is registered drives this
					// dialog.
					Main.addDownloadEventListener(listener);
					dlg.updateProgress("Preparing for Upload...", 0);
					//we must now upload the file to the server
					String returnFileName = Main.uploadFile(remoteURL, prefix, deploymentURL, uploadFile, proxySettings);
					// uploadFile reports read errors as text; they become an exception here.
					if (returnFileName.startsWith("Upload Failed")) {
						throw new Exception(returnFileName);
					}
					returnString = returnFileName;
				} finally {
					// EventListenerList.remove ignores a null listener left when setup failed
					// earlier.
					Main.removeDownloadEventListener(listener);
					if (dlg != null) {
						dlg.dispose();
					}
				}
			}
		} catch (Exception exc) {
			throw exc;
		}
		return returnString;
	}

}
