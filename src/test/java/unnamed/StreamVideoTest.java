package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.await;
import static unnamed.Phone.key;
import static unnamed.Phone.paint;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Manager.StandInPlayer;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import server.VideoServer;
import src.StreamVideoMidlet;

public class StreamVideoTest {

	private File folder;

	private HttpServer server;

	private StreamVideoMidlet midlet;

	private VideoCanvas canvas;

	@Before
	public void startServer() throws IOException {
		folder = Files.createTempDirectory("segments").toFile();
		// Port 0 takes a free port; startMidlet passes it to Phone.start, which writes it into the
		// jad in place of 8081.
		server = VideoServer.start(folder, 0);
	}

	@After
	public void stop() {
		// canvas is still null if the test failed before startMidlet; server may be the one serve
		// put in place, and that one is the one stopped.
		if (canvas != null)
			canvas.stopped = true;
		server.stop(0);
	}

	/** A segment that plays for the given milliseconds. */
	private void segment(String name, int millis) throws IOException {
		Files.write(new File(folder, name).toPath(),
				new byte[Manager.BYTES_PER_SECOND * millis / 1000]);
	}

	private void startMidlet() throws Exception {
		midlet = Phone.start(server.getAddress().getPort());
		canvas = midlet.canvas;
	}

	private StandInPlayer watch() throws Exception {
		startMidlet();
		key(canvas.KEY_FIRE);
		await(() -> canvas.player != null && !canvas.streaming);
		return (StandInPlayer) canvas.player;
	}

	private int colourAt(int x, int y) {
		return paint(canvas)[y * canvas.getWidth() + x];
	}

	@Test
	public void splashShowsTheFooterInTheBitmapFont() throws Exception {
		startMidlet();
		assertSame(canvas, midlet.display.getCurrent());
		int w = canvas.getWidth(), h = canvas.getHeight();
		// Every pixel of the bottom 14 rows is checked: white exactly in columns w/2 - 65 to w/2 +
		// 65 of the last 13 rows, and not white elsewhere.
		int[] screen = paint(canvas);
		// "Powered by Example Media" is 131 px wide, the strip 13 px high
		for (int y = h - 14; y < h; ++y)
			for (int x = 0; x < w; ++x)
				assertEquals(x + "," + y, y >= h - 13 && x >= w / 2 - 65
						&& x < w / 2 + 66, screen[y * w + x] == 0xFFFFFF);
	}

	@Test
	public void fireOpensThePlayerAndPlaysTheFirstSegment() throws Exception {
		segment("a.3gp", 5000);
		StandInPlayer player = watch();
		assertEquals(Player.STARTED, player.getState());
		assertEquals("video/3gpp", player.getContentType());
		assertEquals(5000000, player.getDuration()); // all its bytes came
		assertEquals("a.3gp", canvas.lastFileName);
		assertEquals(VideoControl.USE_DIRECT_VIDEO, player.displayMode);
		assertEquals(40, player.displayY);
		assertEquals(canvas.getHeight() - 40 - 8 - 33, player.displayHeight);
		assertTrue(player.visible);
		assertEquals(100, player.getLevel());
		// top band, loading icon, and the blue bar
		int w = canvas.getWidth(), h = canvas.getHeight();
		assertEquals(0xC00000, colourAt(0, 0));
		assertEquals(0x808080, colourAt(w / 2, 40 + (h - 60) / 2));
		assertEquals(0x77ABF2, colourAt(0, h - 1));
	}

	@Test
	public void segmentsPlayOnceInOrderAndNewOnesAreAskedFor()
			throws Exception {
		segment("1.3gp", 100);
		segment("2.3gp", 110);
		segment("3.3gp", 400);
		segment("4.3gp", 410);
		StandInPlayer player = watch();
		List<Long> played = new ArrayList<Long>();
		played.add(player.getDuration());
		// Polls every 10 ms for about 3 s, recording each new player's duration. Segments last at
		// least 100 ms, so none slips between polls. A repeat or wrong order would change the
		// list. Segment 5 appears after the first four (1020 ms) are done, so it plays only if the
		// canvas asks again after an n.
		for (int i = 0; i < 300; ++i) {
			if (i == 150) // long after the server answered "n"
				segment("5.3gp", 120);
			Thread.sleep(10);
			if (canvas.player != null && canvas.player != player) {
				player = (StandInPlayer) canvas.player;
				played.add(player.getDuration());
			}
		}
		assertEquals("[100000, 110000, 400000, 410000, 120000]", played
				.toString());
	}

	@Test
	public void upAndDownSetTheVolumeShownByBars() throws Exception {
		segment("a.3gp", 1000);
		segment("b.3gp", 5000);
		StandInPlayer first = watch();
		// The keys go to the player for b.3gp, made after a.3gp ended, so the level is checked on
		// a player the canvas created mid-stream.
		await(() -> canvas.player != first && canvas.player != null);
		StandInPlayer player = (StandInPlayer) canvas.player;
		Thread.sleep(100); // the first one's END_OF_MEDIA is in
		key(canvas.KEY_DOWN);
		key(canvas.KEY_DOWN);
		key(canvas.KEY_DOWN);
		// Each step is 10: three downs take 100 to 70, and one bar stands for each 10.
		assertEquals(70, player.getLevel());
		assertEquals(7, bars());
		key(canvas.KEY_UP);
		assertEquals(80, player.getLevel());
		assertEquals(8, bars());
		assertEquals(0x00C000, colourAt(canvas.getWidth() / 2,
				canvas.getHeight() - 40));
	}

	/** Counts the volume bars drawn, 4x8 px each. */
	private int bars() {
		int count = 0;
		for (int pixel : paint(canvas))
			if (pixel == 0xFFFF00)
				count++;
		return count / 32;
	}

	@Test
	public void volumeStaysWithinTenAndHundred() throws Exception {
		segment("a.3gp", 5000);
		StandInPlayer player = watch();
		key(canvas.KEY_UP);
		assertEquals(100, player.getLevel());
		for (int i = 0; i < 10; ++i)
			key(canvas.KEY_DOWN);
		assertEquals(10, player.getLevel());
		assertEquals(1, bars());
	}

	@Test
	public void rightSoftKeyReleasesThePlayerAndEndsTheMidlet()
			throws Exception {
		segment("a.3gp", 5000);
		StandInPlayer player = watch();
		// Key code -7 is sent as the right soft key.
		key(-7);
		await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertEquals(Player.CLOSED, player.getState());
		assertNull(canvas.player);
		assertNull(canvas.connection);
	}

	@Test
	public void sixthFailedFetchShowsConnectionErrorWhoseOkQuits()
			throws Exception {
		// With the server stopped every fetch fails; the canvas counts six before showing
		// infoForm. The OK command is delivered straight through the display access, as a press
		// would be.
		server.stop(0);
		startMidlet();
		key(canvas.KEY_FIRE);
		await(() -> midlet.display.getCurrent() == canvas.infoForm);
		assertEquals(6, canvas.errorCount);
		assertTrue(((StringItem) canvas.infoForm.get(0)).getText().contains(
				"Connection Error!"));
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess()
				.commandAction(canvas.okCommand, canvas.infoForm);
		await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	/** Puts a server of the test's own in place of the stand-in. */
	private void serve(HttpHandler handler) throws IOException {
		// Must run before startMidlet, which reads the port of whatever server is current; the
		// context is / so any path reaches handler.
		server.stop(0);
		server = HttpServer.create(new InetSocketAddress(InetAddress
				.getLoopbackAddress(), 0), 0);
		server.createContext("/", handler);
		server.start();
	}

	@Test
	public void segmentWithoutLengthIsReadToItsEnd() throws Exception {
		serve(exchange -> {
			exchange.getResponseHeaders().set("header", "a.3gp");
			exchange.sendResponseHeaders(200, 0); // chunked, no length
			for (int i = 0; i < 10; ++i) {
				exchange.getResponseBody().write(new byte[400]);
				exchange.getResponseBody().flush();
				try {
					Thread.sleep(10); // so that reads come short
				} catch (InterruptedException e) {
				}
			}
			exchange.close();
		});
		// 10 writes of 400 bytes are 4000 bytes, and 4000 * 1000000 / 8000 = 500000 µs; a read
		// that stopped at the first short chunk would give less.
		assertEquals(500000, watch().getDuration()); // all 4000 bytes
	}

	@Test
	public void answerOtherThanOkPlaysNothing() throws Exception {
		serve(exchange -> {
			exchange.getResponseHeaders().set("header", "a.3gp");
			exchange.sendResponseHeaders(404, 4000);
			exchange.getResponseBody().write(new byte[4000]);
			exchange.close();
		});
		startMidlet();
		key(canvas.KEY_FIRE);
		// The 404 still names a.3gp, yet after more than three requests no player exists and
		// streaming stays set, so the canvas keeps asking.
		await(() -> canvas.requestCount > 3);
		assertNull(canvas.player);
		assertTrue(canvas.streaming);
	}

	@Test
	public void resumedMidletPlaysOnInItsCanvas() throws Exception {
		segment("a.3gp", 5000);
		StandInPlayer player = watch();
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		access.pauseApp();
		access.startApp();
		assertSame(canvas, midlet.canvas);
		Thread.sleep(100); // a hide or show the host queued has come
		assertSame(canvas, midlet.display.getCurrent());
		assertSame(player, canvas.player);
		assertEquals(Player.STARTED, player.getState());
		assertFalse(canvas.stopped);
	}

	@Test
	public void hiddenCanvasStopsAndShownAgainResumes() throws Exception {
		segment("a.3gp", 5000);
		StandInPlayer player = watch();
		// Showing another screen must close the player and end the fetcher; showing the canvas
		// again fetches anew, so a different player starts.
		midlet.display.setCurrent(new Form("Other"));
		await(() -> midlet.fetcher == null);
		assertEquals(Player.CLOSED, player.getState());
		assertNull(canvas.player);
		midlet.display.setCurrent(canvas);
		await(() -> canvas.player != null && !canvas.streaming);
		assertNotSame(player, canvas.player);
		assertEquals(Player.STARTED, canvas.player.getState());
		assertFalse(canvas.stopped);
	}
}
