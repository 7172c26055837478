/*
 * Reference-counted image registry keyed by name. load registers a name once and raises its count,
 * and unload lowers it. preload, preloadIndex and flush create missing images from "/<name>.png"
 * for referenced entries. releaseAll clears images whose count has reached zero, but their names
 * and slots stay, so indices returned by load remain valid.
 */
import javax.microedition.lcdui.Image;

/**
 * 按名字管理图片资源：load 登记名字并返回编号，flush 载入登记了但还没载入的图片，
 * unload 减少引用，releaseAll 释放不再被引用的图片。没有资源的名字其图片为 null。
 */
public class ImageBank {
	public static Image[] images = new Image[64];
	public static String[] names = new String[64];
	public static int[] references = new int[64];
	public static int count = 0;

	/** 登记一个名字（只登记一次），返回它的编号。 */
	public static int load(String name) {
		int i = find(name, -1);
		if (i == -1) {
			// Full arrays double in size, with all three copied together so that one index names
			// the same entry in each.
			if (count == names.length) {
				String[] n = new String[count * 2];
				Image[] m = new Image[count * 2];
				int[] r = new int[count * 2];
				System.arraycopy(names, 0, n, 0, count);
				System.arraycopy(images, 0, m, 0, count);
				System.arraycopy(references, 0, r, 0, count);
				names = n;
				images = m;
				references = r;
			}
			i = count++;
			names[i] = name;
		}
		references[i]++;
		return i;
	}

	/** 已登记的名字的编号，没有时返回 dflt。 */
	public static int find(String name, int dflt) {
		for (int i = 0; i < count; i++) {
			if (name.equals(names[i])) {
				return i;
			}
		}
		return dflt;
	}

	public static void unload(int i) {
		if (i >= 0 && i < count && references[i] > 0) {
			references[i]--;
		}
	}

	/** 释放不再被引用的图片。 */
	public static void releaseAll() {
		for (int i = 0; i < count; i++) {
			if (references[i] <= 0) {
				images[i] = null;
			}
		}
	}

	/** 立即载入一张图片。 */
	public void preload(int i) {
		if (i >= 0 && i < count && images[i] == null) {
			try {
				images[i] = Image.createImage("/" + names[i] + ".png");
			} catch (Exception ex) {
				// A missing or unreadable resource leaves null, which callers see as no image.
				images[i] = null;
			}
		}
	}

	/** 载入进度条的第 i 步：第 i 张仍被引用的图片。 */
	public void preloadIndex(int i) {
		if (i < count && references[i] > 0) {
			this.preload(i);
		}
	}

	/** 载入登记了但还没载入的图片。 */
	public void flush() {
		for (int i = 0; i < count; i++) {
			if (references[i] > 0) {
				this.preload(i);
			}
		}
	}

	public void unloadAll() {
		for (int i = 0; i < count; i++) {
			references[i] = 0;
			images[i] = null;
		}
	}
}
