/*
 * Builds a static menu image once and maps taps on its six items to result codes. The constructor
 * scales the background to screen width and stamps the logo and a button behind each item onto it.
 * It also records each item's text row, centred label positions and hit rectangle. onTouch turns a
 * press and release on the same item into a code, setItemChoice and setItemEnabled adjust items by
 * id, and draw paints the cached background and then each item's current label.
 */
package com.synotix.blobrain;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

public class MainMenu
{
	private SoundEffects soundPlayer;
	
	private MenuItem pressedItem;
	private MenuItem[] items;
	private Paint backgroundPaint;

	private Bitmap background;

	private Paint itemPaint;

	private BitmapFont textRenderer;

	private boolean tall;
	
	public MainMenu(SoundEffects sp, Resources res, int screenWidth, int screenHeight, int scaledWidth, BitmapFont textRenderer)
	{     
		soundPlayer = sp;
		this.textRenderer = textRenderer;
		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL);
		
		itemPaint = new Paint();
		itemPaint.setStyle(Paint.Style.FILL);

		// Prepare the background image, colors of the menu and
		// the general background bitmap
		final Bitmap png = BitmapFactory.decodeResource(res, R.drawable.mainmenu_bck2);
		int w = screenWidth;
		// Keeps the source aspect ratio at screen width; a 480x800 image on a 720-pixel screen
		// becomes 720x1200.
		int h = png.getHeight() * w / png.getWidth();
		background = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
		
		final Canvas c = new Canvas(background);			
		c.drawBitmap(png,
				new Rect(0,0,png.getWidth(),png.getHeight()),
				new Rect(0,0,background.getWidth(),background.getHeight()), backgroundPaint);
		w = background.getWidth();

		// Tall screen => main menu does not stretch the whole screen, but we have to fill the rest
		tall = screenHeight > background.getHeight();

		png.recycle();
		
		// Add text items to the menu
		int startY = screenWidth * (170 * scaledWidth / 480) / scaledWidth;
		// Both rows are fractions of screen width: about 170/480 for the first item and 74/480 for
		// the logo centre, which gives 255 and 111 on a 720-pixel screen.
		int titleY = screenWidth * (74 * scaledWidth / 480) / scaledWidth;

		final float freeLvlSpacing = 0.95f;

		// Number of menu items
		final int N = 6;
		final int h2 = textRenderer.getHeight();
		
		// The height below the first item is split into N+1 equal steps; a 1280-pixel screen with
		// startY 255 gets 1025/7 = 146 px per item.
		final int spacing = (screenHeight - startY) / (N+1);

		final Bitmap buttonBmp = BitmapFactory.decodeResource(res, R.drawable.mainmenu_btnbck);
		final int stepHeight = (int) (spacing * freeLvlSpacing);
		// Button height is the mean of 95% of a step and 1.8 text heights; the width is the source
		// width scaled by screenWidth/scaledWidth.
		final int finalHeight = (stepHeight + (int) (h2 * 1.8f))/2;
		final Bitmap itemButton = Bitmap.createScaledBitmap(buttonBmp, buttonBmp.getWidth() * screenWidth / scaledWidth, finalHeight, true);
		final Bitmap logoButton = BitmapFactory.decodeResource(res, R.drawable.mainmenu_dllogo);
		
		final Bitmap title = BitmapFactory.decodeResource(res, R.drawable.blobrain_logo);		
		c.drawBitmap(title, (w - title.getWidth()) >> 1, titleY - (title.getHeight() >> 1), backgroundPaint);
		title.recycle();

		// The ids are spaced so that id plus the selected label index stays unique: 1, 2, 9–11,
		// 3–5, 6–8 and 12, the same codes GameView switches on.
		items = new MenuItem[] {
				new MenuItem(this, 1, new String[] {res.getString(R.string.mm_continue)}),
				new MenuItem(this, 2, new String[] {res.getString(R.string.mm_newgame)}),				
				new MenuItem(this, 9, new String[] {res.getString(R.string.mm_mode_easy), res.getString(R.string.mm_mode_normal), res.getString(R.string.mm_mode_hard)}),				
				new MenuItem(this, 3, new String[] {res.getString(R.string.mm_soundnmusic), res.getString(R.string.mm_soundonly), res.getString(R.string.mm_silence)}),
				new MenuItem(this, 6, new String[] {res.getString(R.string.mm_gfx_low), res.getString(R.string.mm_gfx_med), res.getString(R.string.mm_gfx_high)}),
				new MenuItem(this, 12, new String[] { "" })
		};	
		// Moves the button up so the text row sits vertically centred inside it.
		final int delta = (itemButton.getHeight() - h2) /2;
		for (MenuItem i : items)
		{
			// Extra gap above the difficulty item and the logo item
			if (i.id == 9 || i.id == 12) {
				startY += spacing / 2;
			}
			
			// The id 12 item draws the logo bitmap instead of the scaled button, and its label is
			// empty.
			Bitmap x = (i.id == 12) ? logoButton : itemButton;
			c.drawBitmap(x, (w - x.getWidth()) >> 1, startY-delta, backgroundPaint);

			for (int j = 0; j < i.labels.length; j++) {
				i.labelX[j] = (w - textRenderer.measure(i.labels[j])) >> 1;
			}
			i.y = startY;

			// The hit rectangle spans the width less 10 px margins, from 10 px above the text row
			// to 14 px below its bottom.
			i.r.left = 10;
			i.r.top = i.y-10;
			i.r.right = w - 10;
			i.r.bottom = i.y + textRenderer.getHeight() + 14;
			
			startY += spacing;
		}
		pressedItem = null;
		
		buttonBmp.recycle();

		
	}
			
	/**
	 * Process a touch or drag/release event
	 *  
	 * @param e MotionEvent which contains information about the touch location, drag status etc.
	 * @return item id of the selected item or 0 if nothing was selected.
	 */
	public int onTouch(MotionEvent e) {
		final int eventX = (int)e.getX();
		final int eventY = (int)e.getY();
		
		int retVal = 0;		
		switch(e.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			// A press marks the first enabled item whose rectangle holds the point, and only that
			// item is tracked until release.
			for (MenuItem item : items) {
				if (item.enabled)
				if (item.r.contains(eventX, eventY)) {
					soundPlayer.play(R.raw.typeclick);
					item.pressed = true;
					pressedItem = item;
					break;
				}
			}
			break;
			
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			if (pressedItem != null) {
				pressedItem.pressed = false;
				// A release counts only while it is still inside the pressed item. The label
				// advances first, so tapping the audio item (id 3) at label 0 moves it to label 1
				// and returns 4.
				if (pressedItem.r.contains(eventX, eventY)) {
					pressedItem.nextLabel();
					retVal = pressedItem.id + pressedItem.selected;
				}									
				// Cleared in every case, so a release outside the item returns 0; moves and other
				// actions also return 0.
				pressedItem = null;
			}
			break;			
		}
		return retVal;
	}
	
	/**
	 * Linear scan that returns the array position of the first item with the given id.
	 */
	private int indexOfItem(int mmItem) {		
		int retVal = 0;
		for (MenuItem i : items) {
			if (i.id == mmItem)
				break;
			retVal++;
		}
		return retVal;
	}
	
	public void setItemChoice(int mmItem, int choice) {
		final int i = indexOfItem(mmItem);
		items[i].selected = choice;
	}
	
	public void setItemEnabled(int mmItem, boolean enabled) {
		final int i = indexOfItem(mmItem);
		items[i].enabled = enabled;		
	}
	
	public void draw(Canvas c)
	{		
		// Only when the screen is taller than the background; black fills the rows the background
		// does not reach.
		if (tall) {
			c.drawColor(Color.BLACK);
		}
		c.drawBitmap(background, 0, 0, backgroundPaint);

		for (MenuItem i : items) {
			int x = i.labelX[i.selected];
			int y = i.y;

			// Alpha shows the item's state: 42 when disabled, 200 plus a one-pixel shift when
			// pressed, and 138 otherwise.
			if (!i.enabled) {
				itemPaint.setAlpha(42);
			}
			else {			
				if (i.pressed) {
					itemPaint.setAlpha(200);
					x++;
					y++;
				}
				else {
					itemPaint.setAlpha(138);
				}
			}
			textRenderer.drawText(c, x, y, i.labels[i.selected], itemPaint);
		}
	}
}
