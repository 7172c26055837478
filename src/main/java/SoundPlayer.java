import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 背景音乐播放器（MMAPI）：start 载入第 track 首曲子，level 记录当前曲目。
 * 0 标题，1-2 关卡，3 结算，4 失败。
 */
public class SoundPlayer {
	public int level = -1;
	private Player player;
	private int volume = 6;

	/** 载入曲子，准备好时返回 true。 */
	public boolean start(int bank, int track) {
		this.stop();
		if (this.player != null) {
			this.player.close();
			this.player = null;
		}
		this.level = track;
		try {
			this.player = Manager.createPlayer(this.getClass()
					.getResourceAsStream("/music" + track + ".mid"), "audio/midi");
			this.player.realize();
			this.player.prefetch();
			this.setVolume(this.volume);
			return true;
		} catch (Throwable ex) {
			this.player = null;
			return false;
		}
	}

	/** 播放 n 次，-1 为无限循环。 */
	public void playLoop(int n) {
		try {
			if (this.player != null) {
				this.player.setLoopCount(n);
				this.player.start();
			}
		} catch (Throwable ex) {
		}
	}

	public void stop() {
		try {
			if (this.player != null) {
				this.player.stop();
			}
		} catch (Throwable ex) {
		}
	}

	public void seek(long t) {
		try {
			if (this.player != null) {
				this.player.setMediaTime(t);
			}
		} catch (Throwable ex) {
		}
	}

	/** 音量 0..10。 */
	public void setVolume(int v) {
		this.volume = v;
		try {
			if (this.player != null) {
				VolumeControl vc = (VolumeControl) this.player
						.getControl("VolumeControl");
				if (vc != null) {
					vc.setLevel(v * 10);
				}
			}
		} catch (Throwable ex) {
		}
	}
}
