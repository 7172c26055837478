/*
 * MIDlet entry point. The first startApp creates the GameCanvas, shows it and runs it on a new
 * thread, and later startApp calls do nothing. destroyApp stops the loop before notifying that the
 * MIDlet is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口：创建画布，显示它并启动游戏循环。
 */
public class Main extends MIDlet {
	public GameCanvas canvas;

	protected void startApp() {
		if (this.canvas == null) {
			this.canvas = new GameCanvas(this, Display.getDisplay(this));
			Display.getDisplay(this).setCurrent(this.canvas);
			new Thread(this.canvas).start();
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		if (this.canvas != null) {
			this.canvas.stopLoop();
		}
		this.notifyDestroyed();
	}
}
