package NORDEREX.Forms;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A modeless dialog that shows the progress of a task.
 */
public class UniProgress extends JDialog {

	/**
	 * What the dialog shows.
	 */
	public enum progOptions {
		/** A text line above a 0-100 progress bar. */
		BARANDTEXT
	}

	/** The text line. */
	private final JLabel label = new JLabel(" ");

	/** The progress bar. */
	private final JProgressBar bar = new JProgressBar(0, 100);

	/** The current text. */
	private volatile String text = "";

	/**
	 * Instantiates a new progress dialog owned by a dialog.
	 * 
	 * @param owner
	 *            the owner
	 * @param title
	 *            the title
	 * @param options
	 *            what the dialog shows
	 */
	public UniProgress(JDialog owner, String title, progOptions options) {
		// false makes the dialog modeless, so setVisible returns at once and the caller can go on
		// with the task while the dialog shows.
		super(owner, title, false);
		build();
	}

	/**
	 * Instantiates a new progress dialog owned by a frame.
	 * 
	 * @param owner
	 *            the owner
	 * @param title
	 *            the title
	 * @param options
	 *            what the dialog shows
	 */
	public UniProgress(JFrame owner, String title, progOptions options) {
		super(owner, title, false);
		build();
	}

	/**
	 * Lays out the text line above the progress bar.
	 */
	private void build() {
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(label, BorderLayout.NORTH);
		bar.setStringPainted(true);
		panel.add(bar, BorderLayout.CENTER);
		setContentPane(panel);
		setSize(360, 110);
	}

	/**
	 * Shows a new text line and progress.
	 * 
	 * @param text
	 *            the text
	 * @param percent
	 *            the progress in percent
	 */
	public void updateProgress(final String text, final int percent) {
		// The text is stored before the queued update and is volatile, so getText on any thread
		// sees the newest text even before the event thread has shown it.
		this.text = text;
		// Swing components are changed only on the event thread, since callers may run on a worker
		// thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				label.setText(text);
				// The bar clamps values outside 0-100, so -5 shows as 0 and 130 as 100.
				bar.setValue(percent);
			}
		});
	}

	/**
	 * Shows a new progress.
	 * 
	 * @param percent
	 *            the progress in percent
	 */
	public void updateProgress(final int percent) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				bar.setValue(percent);
			}
		});
	}

	/**
	 * Gets the current text line.
	 * 
	 * @return the text
	 */
	public String getText() {
		return text;
	}
}
