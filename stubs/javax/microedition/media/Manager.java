/*
 * Stand-in for the phone's video playback, which MicroEmulator does not have.
 * It comes ahead of MicroEmulator's Manager on the classpath. createPlayer
 * reads the whole stream and hands back a Player that decodes and draws
 * nothing: it goes through the MIDP player states and, once started, plays
 * for as long as its bytes last at a nominal BYTES_PER_SECOND, then returns
 * to PREFETCHED and sends END_OF_MEDIA. It is its own VideoControl and
 * VolumeControl, and keeps what they are set to.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import org.microemu.midp.media.BasicPlayer;

public final class Manager {

	/** the nominal bit rate, 64 kbit/s */
	public static final int BYTES_PER_SECOND = 8000;

	public static Player createPlayer(InputStream stream, String type)
			throws IOException, MediaException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = stream.read(buffer)) != -1;)
			bytes.write(buffer, 0, n);
		return new StandInPlayer(type, bytes.size() * 1000000L
				/ BYTES_PER_SECOND);
	}

	public static final class StandInPlayer extends BasicPlayer implements
			Runnable, VideoControl, VolumeControl {

		public final String type;

		public final long duration;

		public int displayMode, displayX, displayY, displayWidth,
				displayHeight;

		public boolean visible, fullScreen, muted;

		public int level = 100;

		private Thread clock;

		StandInPlayer(String type, long duration) {
			this.type = type;
			this.duration = duration;
		}

		public void realize() throws MediaException {
			if (getState() == UNREALIZED)
				setState(REALIZED);
		}

		public void prefetch() throws MediaException {
			realize();
			if (getState() == REALIZED)
				setState(PREFETCHED);
		}

		public void start() throws MediaException {
			prefetch();
			Thread play;
			synchronized (this) {
				if (getState() == STARTED)
					return;
				setState(STARTED);
				play = clock = new Thread(this, "stand-in player");
			}
			send(PlayerListener.STARTED, new Long(0));
			play.start();
		}

		/** Plays for the media's length, then ends it unless stopped. */
		public void run() {
			try {
				Thread.sleep(duration / 1000);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				if (clock != Thread.currentThread())
					return;
				clock = null;
				setState(PREFETCHED);
			}
			send(PlayerListener.END_OF_MEDIA, new Long(duration));
		}

		public synchronized void stop() throws MediaException {
			if (getState() == STARTED) {
				clock.interrupt();
				clock = null;
				setState(PREFETCHED);
			}
		}

		public void deallocate() {
			if (getState() == PREFETCHED)
				setState(REALIZED);
		}

		public synchronized void close() {
			if (clock != null)
				clock.interrupt();
			clock = null;
			setState(CLOSED);
		}

		/** Tells the listeners, holding no lock of the player's. */
		private void send(String event, Object data) {
			Vector listeners;
			synchronized (this) {
				listeners = (Vector) getListenersVector().clone();
			}
			for (int i = 0; i < listeners.size(); ++i)
				((PlayerListener) listeners.elementAt(i)).playerUpdate(this,
						event, data);
		}

		public long getDuration() {
			return duration;
		}

		public String getContentType() {
			return type;
		}

		public Control getControl(String name) {
			return name.endsWith("VideoControl")
					|| name.endsWith("VolumeControl") ? this : null;
		}

		public Control[] getControls() {
			return new Control[] { this };
		}

		public Object initDisplayMode(int mode, Object arg) {
			displayMode = mode;
			return null;
		}

		public void setDisplayLocation(int x, int y) {
			displayX = x;
			displayY = y;
		}

		public void setDisplaySize(int width, int height) {
			displayWidth = width;
			displayHeight = height;
		}

		public void setDisplayFullScreen(boolean fullScreen) {
			this.fullScreen = fullScreen;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		public int getDisplayWidth() {
			return displayWidth;
		}

		public int getDisplayHeight() {
			return displayHeight;
		}

		public int setLevel(int level) {
			this.level = Math.max(0, Math.min(100, level));
			return this.level;
		}

		public int getLevel() {
			return level;
		}

		public void setMute(boolean muted) {
			this.muted = muted;
		}

		public boolean isMuted() {
			return muted;
		}
	}
}
