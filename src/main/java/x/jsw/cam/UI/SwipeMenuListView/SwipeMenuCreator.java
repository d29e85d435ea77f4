/*
 * Each call gets a fresh, empty SwipeMenu to add items to.
 */
package x.jsw.cam.UI.SwipeMenuListView;

/**
 * Fills the menu of one row; called once for each row view the list makes.
 */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
