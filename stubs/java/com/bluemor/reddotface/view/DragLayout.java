// Stand-in for the drawer widget com.bluemor.reddotface.view.DragLayout: the first child is the menu, the second the main content.
package com.bluemor.reddotface.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DragLayout extends FrameLayout {

	public interface DragListener {
		void onOpen();

		void onClose();

		void onDrag(float percent);
	}

	private DragListener dragListener;

	public DragLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragListener(DragListener dragListener) {
		this.dragListener = dragListener;
	}

	/**
	 * Slides the content 60% of the width aside to show the menu.
	 */
	public void open() {
		getChildAt(1).setTranslationX(getWidth() * 0.6f);
		if (dragListener != null) {
			dragListener.onDrag(1);
			dragListener.onOpen();
		}
	}

	public void close() {
		getChildAt(1).setTranslationX(0);
		if (dragListener != null) {
			dragListener.onDrag(0);
			dragListener.onClose();
		}
	}
}
