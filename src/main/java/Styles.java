/**
 * 特效文字的样式编号。
 */
public class Styles {
	/**
	 * Style number given to text effects that show item text.
	 */
	public static final int itemText = 2;
}
