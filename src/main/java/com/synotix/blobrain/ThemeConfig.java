/*
 * Describes one theme: a background drawable id, the pixel arrays of its gradient options, sphere
 * drawable ids and an optional overlay drawable id.
 */
package com.synotix.blobrain;

public class ThemeConfig {
	public int background;
	public int[][] gradients;
	public int[] spheres;
	public int overlay;
	final ThemeManager owner;

	public ThemeConfig(ThemeManager owner, int bg, int[][] gradis, int[] spheres) {
		this.owner = owner;
		background = bg;
		gradients = gradis;
		this.spheres = spheres;
		// -1 means no overlay.
		this.overlay = -1;
	}
	
	public ThemeConfig(ThemeManager owner, int bg, int[][] gradis, int[] spheres, int overlay) {
		this.owner = owner;
		background = bg;
		gradients = gradis;
		this.spheres = spheres;
		this.overlay = overlay;
	}
}
