package NORDEREX;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import utils.DownloadEvent;

/**
 * Writes a multipart/form-data request body.
 */
public class MultiPartPost {

	/** The line end of the multipart format. */
	private static final String CRLF = "\r\n";

	/** The stream the body is written to. */
	private final OutputStream out;

	/** The boundary between the parts. */
	private final String boundary;

	/**
	 * Instantiates a new multi part post.
	 * 
	 * @param out
	 *            the stream the body is written to
	 * @param boundary
	 *            the boundary between the parts
	 */
	public MultiPartPost(OutputStream out, String boundary) {
		this.out = out;
		this.boundary = boundary;
	}

	/**
	 * Creates a boundary that is unlikely to occur in the data.
	 * 
	 * @return the boundary
	 */
	public static String createBoundary() {
		// A random 64-bit value plus the time, both in hex. Any data that contained the boundary
		// would split a part, so it must be unlikely to occur.
		return "--------AutoUpdater" + Long.toHexString(new SecureRandom().nextLong()) + Long.toHexString(System.currentTimeMillis());
	}

	/**
	 * Creates a connection set for a POST with output and input and no caches.
	 * 
	 * @param url
	 *            the url
	 * @return the connection
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static HttpURLConnection createConnection(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		return conn;
	}

	/**
	 * Gets the content type of a request with the given boundary.
	 * 
	 * @param boundary
	 *            the boundary
	 * @return the content type
	 */
	public static String getContentType(String boundary) {
		return "multipart/form-data; boundary=" + boundary;
	}

	/**
	 * Writes a form field.
	 * 
	 * @param name
	 *            the field name
	 * @param value
	 *            the value
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void writeField(String name, String value) throws IOException {
		// Each part is "--" and the boundary, the headers, a blank line, the value and a CRLF.
		write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF + value + CRLF);
	}

	/**
	 * Writes a file part, with the file's name as its filename.
	 * 
	 * @param name
	 *            the field name
	 * @param mimeType
	 *            the mime type, application/octet-stream when null
	 * @param file
	 *            the file
	 * @param fireEvents
	 *            whether to report the progress as download events of type 1
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void writeFile(String name, String mimeType, File file, boolean fireEvents) throws IOException {
		// The filename header holds only the file's name, not its folders.
		write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + CRLF
				+ "Content-Type: " + (mimeType == null ? "application/octet-stream" : mimeType) + CRLF + CRLF);
		int totalLength = (int) file.length();
		InputStream in = new FileInputStream(file);
		try {
			byte[] b = new byte[1024 * 10];
			int length = 0;
			int written = 0;
			while ((length = in.read(b)) > 0) {
				out.write(b, 0, length);
				written = written + length;
				if (fireEvents) {
					// One event follows each read of at most 10 KiB, with the running total. For
					// example, a 25 KiB file usually gives 10240, 20480 and 25600. No started or
					// completed event is fired here.
					Main.fireDownloadEvent(new DownloadEvent(1, totalLength, written, file.getName(), null));
				}
			}
		} finally {
			in.close();
		}
		// This CRLF ends the file data before the next boundary line.
		write(CRLF);
	}

	/**
	 * Writes the closing boundary, then flushes and closes the stream.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void close() throws IOException {
		// The closing boundary ends in "--". Closing the stream means no part can follow.
		write("--" + boundary + "--" + CRLF);
		out.flush();
		out.close();
	}

	/**
	 * Writes a string as UTF-8.
	 * 
	 * @param text
	 *            the text
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void write(String text) throws IOException {
		// Boundaries, headers and field values go out as UTF-8; the file bytes are written
		// unchanged.
		out.write(text.getBytes("UTF-8"));
	}
}
