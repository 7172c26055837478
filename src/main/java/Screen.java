/**
 * 屏幕布局：上下 HUD 之间战斗区域的高度。
 */
public class Screen {
	public static final int height = 144;
}
