/*
 * Maps device key codes to game keys: digits 1–9 give their digit and digit 0 keeps its own code
 * (48). Codes -1 to -4 give 2, 8, 4 and 6, -5 gives 5, -6 and -7 give 10 and 11, and anything else
 * gives -1.
 */
import javax.microedition.lcdui.Canvas;

/**
 * 把手机按键码转换为游戏按键：2/4/6/8 方向，5 确定，1 3 7 9 数字键，
 * 10 左软键，11 右软键，48 数字键 0，其他为 -1。
 */
public class KeyMapper {
	public static int map(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM0:
			return Canvas.KEY_NUM0;
		case Canvas.KEY_NUM1:
			return 1;
		case Canvas.KEY_NUM2:
		case -1:
			return 2;
		case Canvas.KEY_NUM3:
			return 3;
		case Canvas.KEY_NUM4:
		case -3:
			return 4;
		case Canvas.KEY_NUM5:
		case -5:
			return 5;
		case Canvas.KEY_NUM6:
		case -4:
			return 6;
		case Canvas.KEY_NUM7:
			return 7;
		case Canvas.KEY_NUM8:
		case -2:
			return 8;
		case Canvas.KEY_NUM9:
			return 9;
		case -6:
			return 10;
		case -7:
			return 11;
		}
		return -1;
	}
}
