/*
 * Holds style resource ids; MenuDialogTheme is a blank final assigned in the static initializer.
 */
package mitara.widget;

/*
 * style 资源 id
 */
public final class StyleIds {
	public static final int MenuDialogTheme;
	public static final int ShareDialogTheme = 2131296278;
	public static final int ShareItemStyle = 2131296279;
	
	static {
		MenuDialogTheme = 2131296263;
	}
}
