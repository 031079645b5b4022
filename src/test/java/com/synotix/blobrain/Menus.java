package com.synotix.blobrain;

import java.lang.reflect.Field;

/** Reads the title menu's items, which MainMenu keeps to itself. */
class Menus {

	static MenuItem item(PhoneHost host, int id) throws Exception {
		// items is private in MainMenu, so it is read by reflection.
		Field f = MainMenu.class.getDeclaredField("items");
		f.setAccessible(true);
		for (MenuItem item : (MenuItem[]) f.get(host.game().overlay)) {
			if (item.id == id) return item;
		}
		// An unknown id fails the test instead of tapping nowhere.
		throw new AssertionError("no menu item " + id);
	}

	/** Taps the middle of a menu item. */
	static void tap(PhoneHost host, int id) throws Exception {
		MenuItem item = item(host, id);
		host.tap(item.r.centerX(), item.r.centerY());
	}
}
