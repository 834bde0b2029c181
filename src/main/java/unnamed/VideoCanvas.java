/*
 * Shows a splash screen, then plays 3GPP clips downloaded over HTTP on a full-screen canvas, with
 * a volume bar and an Exit key. fetchData downloads a clip, records the next file name from the
 * response header and reports progress; playVideo replaces the current player with one built from
 * those bytes. StreamFetcher calls both from its own thread and reads the streaming, fetching,
 * stopped and pendingData flags set here. playerUpdate switches the fetcher from streaming to
 * prefetching and chains the next clip at END_OF_MEDIA. The showNotify/hideNotify pair starts or
 * stops the whole cycle.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import src.StreamVideoMidlet;

public final class VideoCanvas extends Canvas implements PlayerListener,
		CommandListener {

	/**
	 * Raw key codes matched in keyPressed; the Exit key is matched there as -7.
	 */
	public final int KEY_FIRE = -5, KEY_UP = -1, KEY_DOWN = -2;

	public Player player = null;

	public Image logoImage;

	public Form logForm;

	public Command okCommand;

	public InputStream inputStream = null;

	public Image topBandImage;

	public Image loadingImage;

	public Image soundOnImage;

	public Image soundOffImage;

	public boolean paused;

	public boolean playing = false;

	public VolumeControl volumeControl = null;

	public boolean fullScreen = false;

	public Image[] barImages = new Image[10];

	public int volumeLevel = 100;

	/**
	 * True while clips are fetched and played one after another; playerUpdate sets it false on
	 * STARTED so the fetcher prefetches into pendingData instead.
	 */
	public boolean streaming = true;

	/**
	 * Static, so only the first splash screen waits for the fire key; later showNotify calls
	 * restart the fetcher directly.
	 */
	public static boolean firstRun = true;

	public BitmapFont font;

	public HttpConnection connection = null;

	public StreamVideoMidlet midlet;

	public int requestCount = 0;

	/**
	 * 0 paints the splash screen; keyPressed sets 1 for the player screen.
	 */
	public static int screenState;

	/**
	 * Ends the fetcher loop and makes playVideo return without playing.
	 */
	public boolean stopped = false;

	public int errorCount;

	/**
	 * Set for the duration of fetchData so the fetcher never starts a second download.
	 */
	public boolean fetching = false;

	/**
	 * Progress of the current download: totalBytes holds Content-Length (-1 when unknown),
	 * bytesRead the bytes received so far.
	 */
	public int totalBytes;

	public Form infoForm;

	public int bytesRead;

	/**
	 * Value of the response's "header" field; null, "n" or "null" mean the server named no next
	 * file.
	 */
	public String fileName = "";

	/**
	 * Last usable file name, appended to baseUrl to request the next clip while prefetching.
	 */
	public String lastFileName = "";

	public String baseUrl = "http://203.0.113.10:8081/video/downloadfile.jsp?fname=";

	public VideoCanvas(StreamVideoMidlet midlet) {
		System.out.println("In constructor of video canvas");
		this.midlet = midlet;
		// A Stream-URL application property replaces the built-in base URL.
		String url = midlet.getAppProperty("Stream-URL");
		if (url != null)
			baseUrl = url;
		logForm = new Form("Log");
		// Construct new Commands
		okCommand = new Command("Ok", Command.OK, 1);
		logForm.addCommand(okCommand);
		logForm.setCommandListener(this);
		infoForm = new Form("Info");
		infoForm.addCommand(okCommand);
		infoForm.setCommandListener(this);

		// Indicate that all user events should be received.
		setFullScreenMode(true);
		try {

			logoImage = Image.createImage("/Peace-tv-watch.png");
			loadingImage = Image.createImage("/loading-icon.png");
			topBandImage = Image.createImage("/Top_band.png");
			soundOnImage = Image.createImage("/sound_on.png");
			soundOffImage = Image.createImage("/sound_off.png");
			for (int i = 0; i < barImages.length; ++i)
				barImages[i] = Image.createImage("/vbar" + (i + 1) + ".png");

			// One glyph width for each of the 83 characters in the string passed to BitmapFont
			// below, in the same order.
			int[] lengths = { 6, 6, 5, 6, 6, 4, 6, 6, 2, 3, 5, 2, 8, 6, 6, 6, 6,
					4, 5, 4, 6, 6, 8, 6, 6, 5, 3, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
					7, 6, 7, 7, 6, 6, 7, 7, 4, 5, 6, 5, 8, 7, 8, 6, 8, 7, 6, 6,
					7, 6, 10, 6, 6, 6, 10, 6, 7, 6, 8, 4, 2, 4, 4, 4, 4, 4, 4,
					4, 4, 4, 5, 4, 8, 8 };

			// characters ordered as the lengths array
			font = new BitmapFont(
					"/tahoma-11.png",
					"abcdefghijklmnopqrstuvwxyz 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ@$&_+-'\"(),./\\:;?!<>",
					lengths, 0);

		} catch (Exception e) {
			// A missing image leaves its field null; paint then fails inside its own try block and
			// draws nothing further.
			e.printStackTrace();
		}
	}

	/**
	 * Paints the splash screen or the player screen.
	 */
	public final void paint(Graphics g) {

		try {
			// Computed for logging only; the same expression sizes the video area in playVideo.
			int y = getHeight() - topBandImage.getHeight()
					- barImages[barImages.length - 1].getHeight() - 33;
			System.out.println("a " + "----------------------------" + y);
			// Centres the loading icon between the top band and the 20-pixel bottom bar; with a
			// 320-pixel screen and a 40-pixel band, (320 - 40 - 20) / 2 + 40 = 170.
			int y1 = (getHeight() - topBandImage.getHeight() - 20) / 2
					+ topBandImage.getHeight();

			if (screenState == 0) {
				g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.setColor(0x000000);
				font.drawString(g, "Powered by Example Media", getWidth() / 2, getHeight()
						- font.getHeight(), Graphics.TOP | Graphics.HCENTER);

			} else {
				g.setColor(0x00000000);
				g.fillRect(0, 0, getWidth(), getHeight());

				if (!fullScreen) {
					g.drawImage(topBandImage, 0, 0, Graphics.TOP | Graphics.LEFT);

					g.setColor(255, 255, 255);

					g.drawImage(loadingImage, getWidth() / 2, y1, Graphics.VCENTER
							| Graphics.HCENTER);
				}
				if (player != null && volumeControl != null) {
					// The volume bar is drawn only on screens taller than 220 pixels, 40 pixels
					// above the bottom.
					if (getHeight() > 220) {
						drawVolume(g, getWidth() / 2, getHeight() - 40);
					}
				}

				// In full screen this fill covers the volume bar drawn just above, so only the
				// bottom bar remains.
				if (fullScreen) {
					g.setColor(0x00000000);
					g.fillRect(0, 0, getWidth(), getHeight());
				}
				g.setColor(0x77abf2);

				// Bottom bar labelled Exit at the right, matching the key that keyPressed maps to
				// quit.
				g.fillRect(0, getHeight() - 20, getWidth(), 20);

				g.setColor(0xFFFFFF);
				font.drawString(g, "Exit", getWidth() - 5, getHeight() - 2,
						Graphics.BOTTOM | Graphics.RIGHT);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void drawVolume(Graphics g, int x, int y) {
		if (volumeControl.getLevel() == 0) {
			g.drawImage(soundOffImage, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(soundOnImage, x, y, Graphics.TOP | Graphics.LEFT);
			// One bar per 10 volume points, so level 100 draws all 10 images and level 55 draws 5;
			// bars are spaced at twice an image's width.
			for (int i = 0; i < volumeControl.getLevel() / 10; ++i) {
				g.drawImage(barImages[i], x + 20
						+ (i * barImages[i].getWidth() * 2), y + 8,
						Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	public byte[] pendingData = null;

	/**
	 * Synchronized on the canvas, the same lock the fetcher takes and playerUpdate holds, so a
	 * clip is never started from two threads at once.
	 */
	public final synchronized void playVideo(byte[] data) {
		try {
			System.out.println("In play: PLAYING :------------------");
			logForm.append("\n In Method play");
			if (data == null) {
				logForm.append("\n data == null");
				System.out.println("Coming herer in data == null");
				return;
			}
			if (stopped) {
				return;
			}
			// Stops and closes the previous player before the new one is built, so only one player
			// holds the display and audio.
			releasePlayer();
			VideoControl videoControl = null;
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			logForm.append("\n Size if inputStream:" + stream.available());

			player = Manager.createPlayer(stream, "video/3gpp");
			logForm.append("\n payer created");
			System.out.println("Player creatd");
			player.addPlayerListener(this);
			logForm.append("\n Player listener added");
			player.realize();
			System.out.println("Player realized");
			logForm.append("\n Payer realized");
			videoControl = (VideoControl) player.getControl("VideoControl");
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
			logForm.append("\n got volume control");
			// Reapplies the level last chosen with the volume keys, so each new clip keeps it.
			volumeControl.setLevel(volumeLevel);
			logForm.append("\n volume control level:"
					+ volumeControl.getLevel());
			if (videoControl != null) {
				logForm.append("\n video control is not null");
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
						this);
				System.out.println("Got video control");
				logForm.append("\n Afterr got video control");
				if (!fullScreen) {
					// Outside full screen the video fills the width and the height left after the
					// top band, a bar image and a 33-pixel margin, placed 40 pixels down.
					videoControl.setDisplaySize(getWidth(), getHeight()
							- topBandImage.getHeight()
							- barImages[barImages.length - 1].getHeight() - 33);

					videoControl.setDisplayLocation(0, 40);

				} else {
					videoControl.setDisplaySize(getWidth(), getHeight());
					videoControl.setDisplayLocation(0, 0);
					videoControl.setDisplayFullScreen(true);
				}
				videoControl.setVisible(true);
				logForm.append("\n display size:"
						+ videoControl.getDisplayWidth() + "         "
						+ videoControl.getDisplayHeight());
			}

			player.start();
			serviceRepaints();
			logForm.append("\n player started");
			System.out.println("pLAYER Started");
			playing = true;
		} catch (MediaException ex) {
			logForm.append("\n media exception occured");
			ex.printStackTrace();
			ex.printStackTrace();
		} catch (OutOfMemoryError ex) {
			logForm.append("\n outof memory error occured");
			System.out.println("Out of memory err occured");
			System.out.println("Free Memory:"
					+ Runtime.getRuntime().freeMemory());
			System.out.println("Total Memory:"
					+ Runtime.getRuntime().totalMemory());
			ex.printStackTrace();
			// Running out of memory while building a player ends the application.
			midlet.exitApp();
		} catch (Exception ex) {
			logForm.append("\n exception occured");
			ex.printStackTrace();
		}
	}

	private void releasePlayer() {
		try {

			if (player != null) {
				// Each state test reads the state again, so one call steps a player from STARTED
				// through PREFETCHED and REALIZED to closed; errors from a player in another state
				// are ignored.
				if (player.getState() == Player.STARTED) {
					player.stop();
				}
				if (player.getState() == Player.PREFETCHED) {
					player.deallocate();
				}
				if (player.getState() == Player.REALIZED
						|| player.getState() == Player.UNREALIZED) {
					player.close();
				}
			}
		} catch (MediaException ex) {

		} catch (IllegalStateException ex) {

		}
	}

	public final byte[] fetchData(String url) {
		// Resets the progress counters so paint does not show the previous download's totals.
		totalBytes = 0;
		bytesRead = 0;
		repaint();
		logForm.append("\n In method getDataFrom Url:" + url);
		System.out.println("In getDataFromUrl1 :---------" + url);

		// The finally block clears this flag on every exit path, including the early returns.
		fetching = true;
		connection = null;
		DataInputStream in = null;
		int rc;
		byte[] data = null;
		try {
			System.out.println("URL ---------------- " + url);
			connection = (HttpConnection) Connector.open(url);

			final int length = (int) connection.getLength();
			requestCount++;
			repaint();
			fileName = connection.getHeaderField("header");
			System.out.println("fname:" + fileName);
			logForm.append("fname:" + fileName);

			// Only a real file name replaces lastFileName, so a reply naming no file keeps
			// prefetching the previous name.
			if (!(fileName == null || fileName.toLowerCase().equals("n") || fileName
					.toLowerCase().equals("null"))) {
				lastFileName = fileName;
			}

			rc = connection.getResponseCode();
			System.out.println("Response code in getDataFromUrl" + rc);
			logForm.append("\n Response code:" + rc);
			repaint();
			// Any status other than 200 returns null, which the fetcher treats as no clip.
			if (rc != HttpConnection.HTTP_OK) {
				return null;
			} else {
				if (length != -1) {
					// Read exactly Content-Length bytes
					data = new byte[length];
					in = new DataInputStream(connection.openInputStream());
					int read = 0;
					int bytesRead = 0;
					// Stops when Content-Length bytes have arrived or the stream ends; an early
					// end raises IOException, which counts towards errorCount.
					while (bytesRead != length && read != -1) {
						bytesRead += (read = in.read(data, bytesRead,
								length - bytesRead));
						totalBytes = length;
						this.bytesRead = bytesRead;
						System.out.println("readData / total ---------"
								+ bytesRead + "/" + length);
						repaint();

					}
					if (read == -1)
						throw new IOException("connection closed before Content-Length bytes");
				} else {
					// Read in 512-byte chunks until the end of the stream.
					int read = 0, len = 0;
					in = new DataInputStream(connection.openInputStream());
					data = new byte[512];
					do {
						// Grows the buffer so 512 free bytes always follow len: after reads of 512
						// and 300 bytes, len is 812 and the buffer grows to 1324 before the next
						// read.
						if (data.length < len + 512) {
							byte[] temp = new byte[len + 512];
							System.arraycopy(data, 0, temp, 0, data.length);
							data = temp;
						}
						read = in.read(data, len, 512);
						if (read != -1)
							len += read;
						totalBytes = length;
						bytesRead = len;
						System.out.println("readData / total ---------" + len
								+ "/" + length);
						repaint();
					} while (read != -1);
					// Trims the buffer to the bytes actually read, so playVideo gets only clip
					// data.
					byte[] temp = new byte[len];
					System.arraycopy(data, 0, temp, 0, len);
					data = temp;
				}
			}
			System.out.println("Length of data:" + data.length);

		} catch (IllegalArgumentException ex) {
			System.out.println("Illegal Argument Exception Occured");
			return null;
		} catch (SecurityException ex) {
			// A refused connection shows the info form at once; its OK command quits.
			infoForm.deleteAll();
			infoForm.append("\n Connection Error! Try Again or check your GPRS settings.");
			midlet.display.setCurrent(infoForm);
			System.out.println("Security Exception Occured ------------------- ");
			ex.printStackTrace();
			return null;
		} catch (OutOfMemoryError ex) {
			System.out.println("Out of memory error occured.");
			ex.printStackTrace();
			return null;
		} catch (IOException ex) {
			System.out.println("IOEXception Occured");
			errorCount++;
			// IOExceptions are tolerated up to five times; the sixth shows the info form.
			// playerUpdate resets the count whenever a clip starts.
			if (errorCount > 5) {
				infoForm.deleteAll();
				infoForm.append("\nConnection Error! Try Again or check your GPRS settings.");
				midlet.display.setCurrent(infoForm);
			}
			return null;
		} catch (Exception ex) {
			return null;
		} finally {
			fetching = false;
			try {
				if (in != null)
					in.close();
				if (connection != null)
					connection.close();
			} catch (IOException ex) {
			}
		}
		return data;
	}

	/**
	 * Clears the stop flags and, once past the splash screen, wakes the existing fetcher or starts
	 * a new one if it has ended; on the first run the fire key starts it instead.
	 */
	public final void showNotify() {
		System.out
				.println("In shoNotify");
		stopped = false;
		paused = false;
		streaming = true;
		if (!firstRun) {
			// wake fetcher
			if (midlet.fetcher != null) {
				midlet.fetcher.wake();
			} else {
				midlet.fetcher = new StreamFetcher(this, midlet);
				midlet.fetcher.start();
			}
		}
		
		// Restores the listener that hideNotify removed.
		if(player != null)
			player.addPlayerListener(this);
	}

	public final void hideNotify() {
		System.out.println("In hide Notify");
		// Setting stopped ends the fetcher's loop, and shutdown releases the player and
		// connection.
		stopped = true;
		paused = true;
		shutdown();
		if (player != null) {
			player.removePlayerListener(this);
		}
	}

	private void shutdown() {
		stopped = true;
		try {
			if (player != null) {
				player.removePlayerListener(this);
			}
			releasePlayer();
			if (connection != null)
				connection.close();
			connection = null;
			if (inputStream != null)
				inputStream.close();
			inputStream = null;
			if (player != null)
				player.close();
			player = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {

			// The finally block repeats the cleanup so a failure partway through the try still
			// releases the player and connection.
			stopped = true;

			try {
				releasePlayer();
				if (connection != null)
					connection.close();
				connection = null;
				if (inputStream != null)
					inputStream.close();
				inputStream = null;
				if (volumeControl != null) {
					// Resets the level on the old control only; playVideo sets volumeLevel on the
					// next player.
					volumeControl.setLevel(50);
					System.out.println("Volume control level"
							+ volumeControl.getLevel());
				}
				if (player != null)
					player.close();
				player = null;
			} catch (Exception ex2) {
			}

		}
	}

	public final synchronized void playerUpdate(Player player, String event,
			Object eventData) {
		try {
			// The first start of a clip clears errorCount and turns off streaming, switching the
			// fetcher to prefetching.
			if (event == PlayerListener.STARTED) {
				errorCount = 0;
				repaint();
				if (!stopped) {
					System.out
							.println("event Started --------------------"
									+ this.player.getState());
					playing = true;
					streaming = false;
				}
				repaint();
			}
			// a player the fetcher has already replaced has nothing to end
			if (event == PlayerListener.END_OF_MEDIA && player == this.player) {
				System.out.println("event EOM----------------"
						+ this.player.getState());
				playing = false;

				// Plays the prefetched clip if one is ready; otherwise the fetcher plays it once
				// it arrives.
				if (pendingData == null || pendingData.length <= 1) {

				} else {
					System.out.println("In Else");
					playVideo(pendingData);
				}
				pendingData = null;
			}
		} catch (Exception e) {
		}

	}

	public final synchronized void keyPressed(int keyCode) {
		System.out.println("Coming in key press");
		logForm.append("\n in key press:" + keyCode);
		// On the splash screen only the fire key does anything: it switches to the player screen
		// and starts the fetcher.
		if (firstRun) {
			switch (keyCode) {
			case KEY_FIRE:
				logoImage = null;
				screenState = 1;
				firstRun = false;
				repaint();
				midlet.fetcher = new StreamFetcher(this, midlet);
				midlet.fetcher.start();

			}
			return;
		}
		switch (keyCode) {
		case -7:
			quit();
			break;

		case KEY_FIRE:
			System.out.println("Fire key pressed");
			break;

		case KEY_UP:
			System.out.println("Volume up");
			if (playing) {
				System.out.println("Vol Incr");
				System.out.println("Vol Level:" + volumeControl.getLevel());
				// Steps by 10 and keeps the level within 10 to 100: 90 goes to 100, while 95 or
				// 100 are left as they are.
				if (volumeControl.getLevel() <= 90) {
					volumeLevel = volumeControl.getLevel() + 10;
					volumeControl.setLevel(volumeLevel);
					repaint();
				}
				System.out.println("Vol Level:" + volumeControl.getLevel());
			}
			break;
		case KEY_DOWN:
			System.out.println("Volume Down");
			if (playing) {
				System.out.println("Vol decr");
				System.out.println("Vol Level:" + volumeControl.getLevel());
				// Level 20 drops to 10; 10 or below stays unchanged, so this key never mutes.
				if (volumeControl.getLevel() > 10) {
					volumeLevel = volumeControl.getLevel() - 10;
					volumeControl.setLevel(volumeLevel);
					repaint();
				}
				System.out.println("Vol Level:" + volumeControl.getLevel());
			}
			break;

		}

		repaint();
	}

	/**
	 * Repeats the shutdown cleanup, with the finally block as a second pass, then exits through
	 * the MIDlet's static instance.
	 */
	private void quit() {
		try {
			stopped = true;
			if (player != null) {
				player.removePlayerListener(this);
			}
			releasePlayer();
			stopped = true;
			if (connection != null)
				connection.close();
			connection = null;
			if (inputStream != null)
				inputStream.close();
			inputStream = null;
			if (player != null)
				player.close();
			player = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {

			try {
				releasePlayer();
				stopped = true;
				if (connection != null)
					connection.close();
				connection = null;
				if (inputStream != null)
					inputStream.close();
				inputStream = null;
				if (player != null)
					player.close();
				player = null;
			} catch (Exception ex2) {
			}

		}
		StreamVideoMidlet.instance.exitApp();

	}

	/**
	 * OK on the log form returns to the video canvas; OK on the info form, shown after connection
	 * errors, quits.
	 */
	public final void commandAction(Command command, final Displayable displayable) {
		if (displayable == logForm && okCommand.getLabel().toLowerCase().equals("ok")) {
			// Goto preview canvas
			midlet.display.setCurrent(midlet.canvas);
		} else if (displayable == infoForm && okCommand.getLabel().toLowerCase().equals("ok")) {
			quit();

		}
	}

}// end of class
