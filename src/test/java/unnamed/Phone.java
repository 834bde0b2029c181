package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import src.StreamVideoMidlet;

/** Runs the MIDlet in MicroEmulator, in this JVM, and acts as its user. */
final class Phone {

	/** Starts the MIDlet with StreamVideo.jad, its server on this port. */
	static StreamVideoMidlet start(int port) throws Exception {
		File jad = File.createTempFile("StreamVideo", ".jad");
		jad.deleteOnExit();
		String text = new String(Files.readAllBytes(new File("StreamVideo.jad")
				.toPath()), "UTF-8");
		Files.write(jad.toPath(), text.replace(":8081/", ":" + port + "/")
				.getBytes("UTF-8"));
		// a phone starts each MIDlet in a new VM; this JVM starts several
		VideoCanvas.firstRun = true;
		VideoCanvas.screenState = 0;
		StreamVideoMidlet.instance = null;
		Headless.main(new String[] { "--rms", "memory", "--appclassloader",
				"system", "--resizableDevice", "240", "320", "--propertiesjad",
				jad.getPath(), "src.StreamVideoMidlet" });
		await(() -> StreamVideoMidlet.instance != null
				&& StreamVideoMidlet.instance.display.getCurrent() != null);
		return StreamVideoMidlet.instance;
	}

	/** A key as the host sends it; returns once the canvas has had it,
	 * or the MIDlet has ended. */
	static void key(int keyCode) throws InterruptedException {
		StreamVideoMidlet midlet = StreamVideoMidlet.instance;
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(
				keyCode);
		CountDownLatch handled = new CountDownLatch(1);
		midlet.display.callSerially(handled::countDown);
		await(() -> handled.getCount() == 0
				|| MIDletBridge.getCurrentMIDlet() != midlet);
	}

	/** What the canvas paints, as RGB rows. */
	static int[] paint(VideoCanvas canvas) {
		int w = canvas.getWidth(), h = canvas.getHeight();
		Image image = Image.createImage(w, h);
		canvas.paint(image.getGraphics());
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; ++i)
			rgb[i] &= 0xFFFFFF;
		return rgb;
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}
}
