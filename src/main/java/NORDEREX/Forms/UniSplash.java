package NORDEREX.Forms;

import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.DownloadEvent;
import utils.IDownloadListener;

import NORDEREX.Main;

/**
 * The update splash: shows the product and runs the update once it is shown.
 */
public class UniSplash extends JDialog {

	/** The web folder that holds update.xml. */
	private final String remotePath;

	/** The local folder of the program. */
	private final String localPath;

	/** The proxy parameters: server, port, user, password. */
	private final String[] proxyParms;

	/** The version of the installed program. */
	private final String version;

	/** The status line. */
	private final JLabel status = new JLabel("Checking for updates...", SwingConstants.CENTER);

	/**
	 * Instantiates a new update splash.
	 * 
	 * @param owner
	 *            the owner
	 * @param title
	 *            the lines to show, separated by '~'
	 * @param remotePath
	 *            the web folder that holds update.xml
	 * @param localPath
	 *            the local folder of the program
	 * @param proxyParms
	 *            the proxy parameters: server, port, user, password
	 * @param version
	 *            the version of the installed program
	 */
	public UniSplash(JFrame owner, String title, String remotePath, String localPath, String[] proxyParms, String version) {
		super(owner, "AutoUpdater", false);
		this.remotePath = remotePath;
		this.localPath = localPath;
		this.proxyParms = proxyParms;
		this.version = version;
		// One label per '~'-separated line plus one grid row for the status. For example,
		// "UniJack~Version 1.3" gives two labels and a three-row grid. Trailing empty lines are
		// dropped by split.
		String[] lines = title.split("~");
		JPanel panel = new JPanel(new GridLayout(lines.length + 1, 1, 0, 6));
		panel.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));
		for (int i = 0; i < lines.length; i++) {
			panel.add(new JLabel(lines[i], SwingConstants.CENTER));
		}
		panel.add(status);
		setContentPane(panel);
		pack();
		setLocationRelativeTo(null);
		addWindowListener(new WindowAdapter() {
			// The update starts only once the window is open, and on its own thread, so the splash
			// paints first and network work never blocks the event thread.
			public void windowOpened(WindowEvent e) {
				new Thread(new Runnable() {
					public void run() {
						runUpdate();
					}
				}, "AutoUpdater").start();
			}
		});
	}

	/**
	 * Checks the version, downloads and installs a newer one, tells the outcome and closes the splash.
	 */
	private void runUpdate() {
		String message;
		int messageType = JOptionPane.INFORMATION_MESSAGE;
		try {
			if (Main.checkVersion(version, remotePath, proxyParms)) {
				// localPath must end with a separator, since the folder name is appended directly.
				String downloadPath = localPath + "Download" + File.separator;
				new File(downloadPath).mkdirs();
				setStatus("Downloading version " + Main.getLatestVersion() + "...");
				final UniProgress progress = new UniProgress(this, "Download Progress...", UniProgress.progOptions.BARANDTEXT);
				IDownloadListener listener = new IDownloadListener() {
					public void downloadEventOccured(DownloadEvent e) {
						// Type 0 starts a new file and resets the text and bar. Other types only
						// move the bar.
						if (e.getType() == 0) {
							progress.updateProgress("Downloading - " + e.getFileName(), 0);
						} else {
							// The double math keeps alreadyDownloaded * 100 from overflowing an
							// int. For example, 5120 of 20480 bytes gives 25. A total of 0 gives
							// NaN, which casts to 0.
							progress.updateProgress((int) (e.getAlreadyDownloaded() * 100.0 / e.getTotalSize()));
						}
					}
				};
				Main.addDownloadEventListener(listener);
				progress.setLocationRelativeTo(this);
				progress.setVisible(true);
				// The finally removes the listener and disposes the progress dialog even when the
				// download throws, so later events never reach a disposed dialog.
				try {
					Main.getFiles(remotePath, downloadPath, proxyParms);
				} finally {
					Main.removeDownloadEventListener(listener);
					progress.dispose();
				}
				setStatus("Installing...");
				Main.copyFiles(downloadPath, localPath);
				message = "Updated to version " + Main.getLatestVersion();
			} else {
				message = "Version " + version + " is up to date";
			}
		} catch (Exception exc) {
			message = "Update failed - " + exc.getMessage();
			messageType = JOptionPane.ERROR_MESSAGE;
		}
		final String text = message;
		final int type = messageType;
		// showMessageDialog is modal, so the splash is disposed only after the user dismisses the
		// message.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(UniSplash.this, text, "AutoUpdater", type);
				dispose();
			}
		});
	}

	/**
	 * Shows a status line.
	 * 
	 * @param text
	 *            the text
	 */
	private void setStatus(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				status.setText(text);
			}
		});
	}
}
