/*
 * Plays one MIDI resource at a time through a Player held in a static field shared by all
 * instances. start stops and closes any current player, then realizes and prefetches the new one.
 * playLoop, stop, seek and setVolume act on that shared player and do nothing while it is null.
 * Every MMAPI failure is caught, so a missing resource or device only leaves the player null.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 背景音乐播放器（MMAPI）：start 载入第 track 首曲子，track 记录当前曲目。
 * 0 标题，1-2 关卡，3 结算，4 失败。
 * MicroEmulator 在没有声卡时打印 MidiUnavailableException，播放器照样走 PREFETCHED/STARTED
 * 各状态但不出声；它的 MIDI VolumeControl 不改变音量。
 */
public class SoundPlayer {
	public int track = -1;
	/** 同一时间只有一首曲子：新曲载入时关掉上一首（不论由哪个 SoundPlayer 载入）。 */
	static Player player;
	int volume = 6;

	/** 载入曲子，准备好时返回 true。 */
	public boolean start(int bank, int track) {
		// The previous player is stopped and closed before the new one is created, so two tracks
		// never hold the device together.
		this.stop();
		if (SoundPlayer.player != null) {
			SoundPlayer.player.close();
			SoundPlayer.player = null;
		}
		this.track = track;
		try {
			// The resource name is built from track alone, so track 3 loads /music3.mid.
			SoundPlayer.player = Manager.createPlayer(this.getClass()
					.getResourceAsStream("/music" + track + ".mid"), "audio/midi");
			SoundPlayer.player.realize();
			SoundPlayer.player.prefetch();
			// The last volume set, even while no player existed, is applied to the newly
			// prefetched player.
			this.setVolume(this.volume);
			return true;
		} catch (Throwable ex) {
			// On failure the player is cleared, so the later calls skip it and start returns
			// false.
			SoundPlayer.player = null;
			return false;
		}
	}

	/** 播放 n 次，-1 为无限循环。 */
	public void playLoop(int n) {
		try {
			if (SoundPlayer.player != null) {
				SoundPlayer.player.setLoopCount(n);
				SoundPlayer.player.start();
			}
		} catch (Throwable ex) {
		}
	}

	public void stop() {
		try {
			if (SoundPlayer.player != null) {
				SoundPlayer.player.stop();
			}
		} catch (Throwable ex) {
		}
	}

	public void seek(long t) {
		try {
			if (SoundPlayer.player != null) {
				SoundPlayer.player.setMediaTime(t);
			}
		} catch (Throwable ex) {
		}
	}

	/** 音量 0..10。 */
	public void setVolume(int v) {
		this.volume = v;
		try {
			if (SoundPlayer.player != null) {
				VolumeControl vc = (VolumeControl) SoundPlayer.player
						.getControl("VolumeControl");
				if (vc != null) {
					// Scales the 0..10 volume to VolumeControl's 0..100 range, so 6 becomes 60.
					vc.setLevel(v * 10);
				}
			}
		} catch (Throwable ex) {
		}
	}
}
