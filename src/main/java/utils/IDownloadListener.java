package utils;

import java.util.EventListener;

/**
 * The listener interface for receiving download and upload progress events.
 */
public interface IDownloadListener extends EventListener {

	/**
	 * Invoked when a transfer starts, progresses or completes.
	 * 
	 * @param e
	 *            the download event
	 */
	void downloadEventOccured(DownloadEvent e);
}
