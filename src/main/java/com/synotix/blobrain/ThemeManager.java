/*
 * Holds the ten game themes and loads one at a time into a single shared SpriteSet: a background
 * scaled to the screen, two sphere bitmaps, an optional overlay and a randomly chosen gradient
 * pixel array. The singleton comes from getInstance. init must run first with the resources and
 * screen size, since loadTheme and randomTheme read the theme table it builds. Every load returns
 * the same SpriteSet object with its fields replaced.
 */
package com.synotix.blobrain;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.Random;

public class ThemeManager {
    private static ThemeManager instance = null;

    private ThemeConfig[] themes;
    /**
     * Reused for every theme, so anyone holding it sees the new theme after the next load.
     */
    private SpriteSet current;
    /**
     * -1 matches no theme, so the first load always decodes; getCurrentIndex also reports -1 until
     * then.
     */
    private int currentIndex = -1;
    private Resources resources;
    private Random random = new Random();
    private int width;
    private int height;

    private ThemeManager() {
    	current = new SpriteSet();
    	// Two slots, matching the two sphere ids that every theme in init lists.
    	current.frames = new Bitmap[2];
    }

    public static ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    public SpriteSet loadTheme(int index) {
    	// An index past the last theme logs and returns null, leaving the current set untouched.
    	if (index >= themes.length) {
    		Log.e("BLOBRAIN", "Invalid theme index:" + index);
    		return null;
    	}
    	// Bitmaps are decoded only when the theme changes; loading the same index again only picks
    	// a new gradient.
    	if (index != currentIndex) {
	    	// Recycling the old background frees its pixel memory before the new one is decoded.
	    	if (current.image != null) current.image.recycle();
	    	Bitmap src = BitmapFactory.decodeResource(resources, themes[index].background);
	        // Scaled to the size given in init; the decoded source is recycled because only the
	        // scaled copy is kept.
	        current.image = Bitmap.createScaledBitmap(src, width, height, true);
	        src.recycle();
	        for (int i = 0; i < themes[index].spheres.length; i++) {
	        	current.frames[i] = BitmapFactory.decodeResource(resources, themes[index].spheres[i]);
	        }
	        if (themes[index].overlay != -1) 
	        	current.overlay = BitmapFactory.decodeResource(resources, themes[index].overlay); 
	        else
	        	current.overlay = null;
	        currentIndex = index;
    	}
        // Chosen anew on every call: Underwater lists two gradients, so repeated loads may switch
        // between them.
        current.pixels = themes[index].gradients[random.nextInt(themes[index].gradients.length)];
    	return current;
    }
    
    public void init(Resources resources, int width, int height) {
    	this.resources = resources;
    	this.width = width;
    	this.height = height;

    	// specify not to scale the gradients
    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	// Keeps gradient pixels at their file resolution instead of scaling them for screen
    	// density.
    	opts.inScaled = false;
    	
    	// setup theme properties
    	ThemeConfig[] themes =
    	{
			// Engine Theme
			new ThemeConfig(this, R.drawable.bckg_engine, new int[][]{
					BitmapUtils.loadPixels(this.resources, R.drawable.gradiblu01, opts)
				},
				new int[]{R.drawable.sphere_csavar, R.drawable.sphere_smgr}
			),
			// Underwater Theme
			new ThemeConfig(this, R.drawable.bckg_underwater, new int[][]{
					BitmapUtils.loadPixels(this.resources, R.drawable.gradibutter1, opts),
					BitmapUtils.loadPixels(this.resources, R.drawable.gradivividbluyel, opts)
				},
				new int[]{R.drawable.sphere_black, R.drawable.sphere_yered}
			),
			// Forest Theme
			new ThemeConfig(this, R.drawable.bckg_forest2, new int[][]{
					BitmapUtils.loadPixels(this.resources, R.drawable.gradiblgrybrown, opts),
					BitmapUtils.loadPixels(this.resources, R.drawable.gradiforest, opts)
				},
				new int[]{R.drawable.sphere_katica, R.drawable.sphere_yered},
				R.drawable.ss_evilspiderlock
			),
			// Cave Theme
			new ThemeConfig(this, R.drawable.bckg_cave2, new int[][]{
					BitmapUtils.loadPixels(this.resources, R.drawable.gradibrownyel2, opts),
					BitmapUtils.loadPixels(this.resources, R.drawable.gradiyelgrn3, opts)
				},
				new int[]{R.drawable.sphere_eye2, R.drawable.sphere_eye1},
				R.drawable.ss_evilspiderlock2
			),
			// Space Theme
			new ThemeConfig(this, R.drawable.bckg_purspace, new int[][]{
					BitmapUtils.loadPixels(this.resources, R.drawable.gradispace4, opts)
				},
				new int[]{R.drawable.sphere_planetgold, R.drawable.sphere_moonlite}
			),
			// Mars Theme
			new ThemeConfig(this, R.drawable.bckg_mars, new int[][]{
					BitmapUtils.loadPixels(this.resources, R.drawable.gradimars_darkblu, opts)
				},
				new int[]{R.drawable.sphere_ufo, R.drawable.sphere_blackufo}
			),
			// Tank Theme
			new ThemeConfig(this, R.drawable.bckg_tank, new int[][]{
					BitmapUtils.loadPixels(this.resources, R.drawable.graditank_ssun, opts)
				},
				new int[]{R.drawable.sphere_bullet, R.drawable.sphere_tankerekv4}
			),
			// Party Theme
			new ThemeConfig(this, R.drawable.bckg_disco2, new int[][]{
					BitmapUtils.loadPixels(this.resources, R.drawable.gradiscouv, opts),
					BitmapUtils.loadPixels(this.resources, R.drawable.gradiscoyuv, opts)
				},
				new int[]{R.drawable.sphere_disc, R.drawable.sphere_speaker2}
			),
			// Egypt Theme
			new ThemeConfig(this, R.drawable.bckg_pyramid2, new int[][]{
					BitmapUtils.loadPixels(this.resources, R.drawable.gradigrayblu, opts)
				},
				new int[]{R.drawable.sphere_egyptgrny, R.drawable.sphere_egyptblu2},
				R.drawable.ss_evilsnakelock
			),
			// Cromagnon Theme
			new ThemeConfig(this, R.drawable.bckg_rock2, new int[][]{
					BitmapUtils.loadPixels(this.resources, R.drawable.graditatto2, opts),
					BitmapUtils.loadPixels(this.resources, R.drawable.graditatto3, opts)
				},
				new int[]{R.drawable.sphere_barla1, R.drawable.sphere_barla2},
				R.drawable.ss_evilspiderlock
			),
    	};
    	// Assigned only after every gradient has been decoded.
    	this.themes = themes;
    }

    /**
     * The index runs from 0 to themes.length - 1, so any of the ten themes can come up.
     */
    public SpriteSet randomTheme() {
        return loadTheme(random.nextInt(themes.length));
    }
    
    public int getCurrentIndex() {
    	return currentIndex;
    }

}
