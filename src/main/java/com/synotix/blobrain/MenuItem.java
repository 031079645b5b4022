/*
 * Holds one menu entry: its id, its cyclic labels with their centred x positions, its text row,
 * its hit rectangle and its pressed and enabled flags. MainMenu fills in the layout fields and
 * reads them.
 */
package com.synotix.blobrain;

import android.graphics.Rect;

public class MenuItem
{
	final MainMenu owner;
	public int id, y, selected;
	public boolean pressed, enabled;
	public String[] labels;
	public int[] labelX;
	public Rect r;

	public MenuItem(MainMenu mainMenu, int itemId, String[] itemLabels) {
		owner   = mainMenu;
		id = itemId;
		labels = itemLabels;
		r = new Rect();
		labelX  = new int[labels.length];
		selected = 0;
		enabled  = true;
		pressed = false;
	}
	
	/// Goes to the next label, wrapping around to the first one
	public void nextLabel() {
		final int next = selected + 1;
		// With three labels, selected 2 wraps back to 0.
		if (next == labels.length) {
			selected = 0;
		}
		else {
			selected = next;
		}
	}
}
