package NORDEREX;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter for the files with one extension.
 */
public class UploadFileFilter extends FileFilter {

	/** The extension, without the dot. */
	private final String extension;

	/** The description. */
	private final String description;

	/**
	 * Instantiates a new upload file filter.
	 * 
	 * @param extension
	 *            the extension, without the dot
	 * @param description
	 *            the description
	 */
	public UploadFileFilter(String extension, String description) {
		this.extension = extension;
		this.description = description;
	}

	/**
	 * Accepts folders and the files whose name ends in the extension, ignoring case.
	 * 
	 * @param f
	 *            the file
	 * @return true, if accepted
	 */
	public boolean accept(File f) {
		// Folders are always accepted so the user can move through them. Case is ignored, so
		// extension "txt" accepts "A.TXT".
		return f.isDirectory() || f.getName().toLowerCase().endsWith("." + extension.toLowerCase());
	}

	/**
	 * Gets the description and the pattern.
	 * 
	 * @return the description
	 */
	public String getDescription() {
		// For example, "Text files" and "txt" give "Text files (*.txt)".
		return description + " (*." + extension + ")";
	}
}
