package utils;

import java.net.URL;

/**
 * The progress of one file's download or upload.
 */
public class DownloadEvent {

	/** The type: 0 = started, 1 = in progress, 2 = completed. */
	private final int type;

	/** The total size in bytes. */
	private final int totalSize;

	/** The bytes transferred so far. */
	private final int alreadyDownloaded;

	/** The file name. */
	private final String fileName;

	/**
	 * Instantiates a new download event.
	 * 
	 * @param type
	 *            0 = started, 1 = in progress, 2 = completed
	 * @param totalSize
	 *            the total size in bytes
	 * @param alreadyDownloaded
	 *            the bytes transferred so far
	 * @param fileName
	 *            the file name
	 * @param url
	 *            the address the file is transferred from or to
	 */
	public DownloadEvent(int type, int totalSize, int alreadyDownloaded, String fileName, URL url) {
		// The url is not kept, and no getter returns it.
		this.type = type;
		// Sizes are int, so they count at most 2147483647 bytes.
		this.totalSize = totalSize;
		this.alreadyDownloaded = alreadyDownloaded;
		this.fileName = fileName;
	}

	/**
	 * Gets the type.
	 * 
	 * @return 0 = started, 1 = in progress, 2 = completed
	 */
	public int getType() {
		// Listeners treat 0 as the start of a new file. Types 1 and 2 carry the running total.
		return type;
	}

	/**
	 * Gets the total size.
	 * 
	 * @return the total size in bytes
	 */
	public int getTotalSize() {
		return totalSize;
	}

	/**
	 * Gets the bytes transferred so far.
	 * 
	 * @return the bytes transferred so far
	 */
	public int getAlreadyDownloaded() {
		return alreadyDownloaded;
	}

	/**
	 * Gets the file name.
	 * 
	 * @return the file name
	 */
	public String getFileName() {
		return fileName;
	}
}
