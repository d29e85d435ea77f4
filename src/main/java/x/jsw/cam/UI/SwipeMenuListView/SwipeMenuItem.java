/*
 * Settings holder that SwipeMenuListView reads when it builds a row. The constructor ignores its
 * context, so every field starts at zero or null. An item whose width is never set takes no space,
 * and a title color of 0 draws transparent text.
 */
package x.jsw.cam.UI.SwipeMenuListView;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a row's menu: its width in pixels, background and title.
 */
public class SwipeMenuItem {

	private String title;
	private int titleSize;
	private int titleColor;
	private Drawable background;
	private int width;

	public SwipeMenuItem(Context context) {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getTitleSize() {
		return titleSize;
	}

	// in sp
	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}

	public int getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	public Drawable getBackground() {
		return background;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * In pixels; the row sums these widths to get how far it slides open.
	 */
	public void setWidth(int width) {
		this.width = width;
	}
}
