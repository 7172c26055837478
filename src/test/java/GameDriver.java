import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts the game in MicroEmulator's headless host in this JVM, stops its
 * own loop, then steps it frame by frame by calling paint on an off-screen image.
 */
public class GameDriver {
	static Main midlet;
	static GameCanvas canvas;
	static Image screen;
	static Graphics graphics;

	/** Starts the MIDlet once per JVM and takes over its loop. */
	static GameCanvas start() throws InterruptedException {
		// The game and its emulator host start only once per JVM, so every test class shares this
		// canvas and sees the state earlier tests left behind.
		if (canvas == null) {
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "Main" });
			midlet = (Main) org.microemu.MIDletBridge.getCurrentMIDlet();
			canvas = midlet.canvas;
			// After this, only paint below advances frames. The sleep gives the stopped loop time
			// to end before stepping begins.
			canvas.stopLoop();
			Thread.sleep(300);
			// All frames are drawn to this 176x208 image, and pixel reads positions within it.
			screen = Image.createImage(176, 208);
			graphics = screen.getGraphics();
		}
		return canvas;
	}

	/** Runs n frames. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			canvas.paint(graphics);
		}
	}

	/** Presses and releases a game key (2/4/5/6/8, 1 3 7 9, 10 left soft, 11 right soft, 48 key 0), then runs a frame. */
	static void press(int key) {
		int code = keyCode(key);
		canvas.keyPressed(code);
		canvas.keyReleased(code);
		frames(1);
	}

	static int keyCode(int key) {
		switch (key) {
		case 10:
			return -6;
		case 11:
			return -7;
		case 48:
			return Canvas.KEY_NUM0;
		default:
			// Each digit maps to KEY_NUM0 plus that digit. For example, 5 gives KEY_NUM0 + 5, the
			// code for key 5.
			return Canvas.KEY_NUM0 + key;
		}
	}

	/** Runs frames until the canvas is in the given state, at most max frames. */
	static boolean until(int state, int max) {
		// Returns false instead of failing if max frames pass first, so the caller decides what to
		// assert.
		for (int i = 0; i < max && GameCanvas.currentState != state; i++) {
			frames(1);
		}
		return GameCanvas.currentState == state;
	}

	/** The colour of one pixel of the last frame. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte, so colours compare as plain 0xRRGGBB values.
		return rgb[0] & 0xffffff;
	}
}
