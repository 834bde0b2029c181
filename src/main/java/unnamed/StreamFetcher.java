/*
 * Runs as a background thread that keeps the canvas supplied with video clips until the canvas's
 * stopped flag is set, sharing all state through the canvas's public fields. While streaming is
 * true it downloads from baseUrl and plays each result at once. After playerUpdate's STARTED
 * clears streaming, it instead prefetches the next clip from baseUrl plus lastFileName into
 * pendingData, and plays it once the current player leaves STARTED. When the loop ends or throws,
 * it clears midlet.fetcher so showNotify can start a new thread.
 */
package unnamed;

import javax.microedition.media.Player;

import src.StreamVideoMidlet;

public final class StreamFetcher extends Thread {

	public VideoCanvas canvas;

	public StreamVideoMidlet midlet;

	public StreamFetcher(VideoCanvas canvas, StreamVideoMidlet midlet) {
		this.canvas = canvas;
		this.midlet = midlet;

	}

	public final void run() {
		try {

			System.out.println("In run");
			// loop until the canvas is stopped
			while (!canvas.stopped) {
				if (canvas.streaming && !canvas.fetching && !canvas.stopped) {
					System.out.println("In do  - while loop");
					final byte[] data = canvas.fetchData(canvas.baseUrl);
					canvas.pendingData = data;
					// A null or one-byte result counts as no clip, so nothing is played and
					// pendingData is cleared.
					if (!(canvas.pendingData == null || canvas.pendingData.length <= 1)) {
						canvas.playVideo(data);
					}
					canvas.pendingData = null;

					synchronized (this) {
						wait(50);
					}
				} else if (!canvas.streaming) {
					// one step with playerUpdate's END_OF_MEDIA, or both play it
					synchronized (canvas) {
						if (!(canvas.player == null || canvas.player.getState() == Player.STARTED)) {
							if (!(canvas.pendingData == null
									|| canvas.pendingData.length <= 1)) {
								canvas.playVideo(canvas.pendingData);
							}
							canvas.pendingData = null;
						}
					}
					// Prefetches only when no clip is waiting, or when the last header named no
					// usable file; the 150 ms wait keeps this branch from spinning.
					if (!canvas.fetching && !canvas.stopped && !canvas.paused) {
						if (canvas.pendingData == null || canvas.fileName == null
								|| canvas.fileName.toLowerCase().equals("n")
								|| canvas.fileName.toLowerCase().equals("null")) {
							canvas.pendingData = canvas
							.fetchData(canvas.baseUrl + canvas.lastFileName);
														
							synchronized (this) {
								wait(150);
							}
						}
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// ended: the next showNotify() starts a new fetcher
		midlet.fetcher = null;
	}

	/**
	 * Notifying this monitor cuts short the 50 or 150 ms wait in run, so a resumed canvas is
	 * served at once.
	 */
	public final void wake() {
		synchronized (this) {
			try {
				notify();
			} catch (Exception ex) {
				ex.printStackTrace();

			}
		}

	}
}
