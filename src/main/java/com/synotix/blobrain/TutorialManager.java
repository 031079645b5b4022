/*
 * Keeps the tutorial slides for each level, each slide pairing an image resource with lines of
 * caption text, and decodes slide images only on demand. The table is built in the constructor.
 * loadSlides recycles the images of the previously loaded slides, then decodes the images for the
 * requested level and returns its array. One shared closing slide ends every level's list, so its
 * bitmap is freed and decoded again on each switch.
 */
package com.synotix.blobrain;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

public class TutorialManager {
	private Resources resources;
	/**
	 * -1 matches no level key, so the first loadSlides always loads.
	 */
	private int current = -1;
	/**
	 * Decoded once in the constructor and kept for the manager's whole life, unlike the slide
	 * images.
	 */
	public Bitmap frame;
	/**
	 * Slides last returned by loadSlides; only these hold decoded images.
	 */
	private TutorialSlide[] slides; 
	/**
	 * Keyed by level number, 0 to 10.
	 */
	private SparseArray<TutorialSlide[]> slidesByLevel;
	
	public TutorialManager(Resources res) {
		resources = res;
		frame = BitmapFactory.decodeResource(resources, R.drawable.tutoframe);

		// setup tutorial screens
		TutorialSlide nextSlide = new TutorialSlide(
			R.drawable.tutoshot_next,
			new String[]{
				"ARE YOU READY?", 
				"TOUCH THE SCREEN@"
			}
		);
		
		// An initial capacity of 11 fits keys 0 through 10 without growing.
		slidesByLevel = new SparseArray<TutorialSlide[]>(11);
		// Level 0 explains the basic goal and controls over six slides before the shared closing
		// slide.
		slidesByLevel.put(0, new TutorialSlide[] {
			new TutorialSlide(
				R.drawable.tutoshot_02_memblobs, 
				new String[] {
					"THE GOAL: RESTORE",
					"BLOBS INTO THEIR",
					"ORIGINAL FORMATION;"
				}
			),
			new TutorialSlide(
				R.drawable.tutoshot_01_rec, 
				new String[] {
					"1; HAVE A GOOD LOOK AT",
					"THOSE BLOBS WHILE THE",
					"LITTLE BULB FLASHES@"
				}
			),
			new TutorialSlide(
				R.drawable.tutoshot_03_blobc, 
				new String[] {
					"2; TO MOVE THE BLOBS TO",
					"THEIR ORIGINAL POSITION", 
					"TOUCH CENTER AND DRAG@"
				}
			),
			new TutorialSlide(
				R.drawable.tutoshot_04_clockbutton, 
				new String[] {
					"3; WHEN YOU ARE READY",
					"CLICK THE CLOCK@"
				}
			),
			new TutorialSlide(
				R.drawable.tutoshot_05_clock, 
				new String[] {
					"COLLECTING FLYING CLOCKS", 
					"WILL GIVE YOU", 
					"EXTRA TIME@"
				}
			),
			new TutorialSlide(
				R.drawable.tutoshot_06_bulbs, 
				new String[] {
					"COLLECT AND USE BULBS", 
					"TO GET A REMINDER OF", 
					"THE ORIGINAL FORMATION"
				}
			),
			nextSlide
		});
			
		// Levels 1 to 9 each introduce that level's setting and hazards in two or three slides,
		// then end with the closing slide.
		slidesByLevel.put(1, new TutorialSlide[] {
			new TutorialSlide(
				R.drawable.ss_evil1scuba, 
				new String[] {
					"THIS GUY IS EVIL@",
					"BUT YOUR TOUCH", 
					"WILL KILL HIM;"
				}
			),
			new TutorialSlide(
				R.drawable.tutoshot_08_blobpush, 
				new String[] {
					"LEAVE HIM ALONE",
					"AND HE WILL DRAG YOUR",
					"BLOBS AROUND@"
				}
			),
			nextSlide
		});

		slidesByLevel.put(2, new TutorialSlide[] {
			new TutorialSlide(
				R.drawable.ss_evilspider, 
				new String[] {
					"THE SPIDER: KILL IT",
					"OR IT WILL ENMESH",
					"YOUR BLOBS@"
				}
			),
			new TutorialSlide(
				R.drawable.ss_evilspiderlock, 
				new String[] {
					"ENMESHED BLOBS", 
					"CANNOT BE MOVED;"
				}
			),
			new TutorialSlide(
				R.drawable.tutoshot_shakephone, 
				new String[] {
					"TO RELEASE THEM",
					"SHAKE YOUR PHONE@"
				}
			),
			nextSlide
		});

		slidesByLevel.put(3, new TutorialSlide[] {
			new TutorialSlide(
				R.drawable.ss_evilspider2,
				new String[] {
					"GIANT SPIDER:",
					"TRY TO DESTROY", 
					"HIM IN TIME@"
				}
			),
			new TutorialSlide(
				R.drawable.ss_evilspiderlock2, 
				new String[] {
					"BECAUSE THEY ENMESH",
					"YOUR BLOBS WITH", 
					"GIANT WEBS@"
				}
			),
			new TutorialSlide(
				R.drawable.tutoshot_shakephone, 
				new String[] {
					"YOU NEED TO",
					"SHAKE VERY HARD TO",
					"RELEASE THOSE BLOBS@"
				}
			),
			nextSlide
		});
	
		slidesByLevel.put(4, new TutorialSlide[] {
			new TutorialSlide(
				R.drawable.ss_meteor, 
				new String[] {
					"WELCOME TO SPACE@",
					"WATCH OUT FOR THE", 
					"METEORS@"
				}
			),
			new TutorialSlide(
				R.drawable.ss_meteor, 
				new String[] {
					"THEY WILL PUSH YOUR",
					"BLOBS AROUND WITH",
					"HUGE EXPLOSIONS@"
				}
			),
			nextSlide
		});

		slidesByLevel.put(5, new TutorialSlide[] {
			new TutorialSlide(
				R.drawable.ss_evilufo, 
				new String[] {
					"AN AREA OF DANGER@",
					"FLYING UFOS ACROSS THE",
					"HORIZON OF MARS;"
				}
			),
			new TutorialSlide(
				R.drawable.tutoshot_11_ufosweep,
				new String[] {
					"CATCH THEM IN TIME",
					"OR THEY WILL ATTRACT ALL",
					"NEARBY BLOBS@"
				}
			),
			nextSlide
		});

		slidesByLevel.put(6, new TutorialSlide[] {
			new TutorialSlide(
				R.drawable.ss_grenade2, 
				new String[] {
					"ENEMY AT THE GATES@",
					"TRY TO CATCH", 
					"THE GRENADES;;;"
				}
			),
			new TutorialSlide(
				R.drawable.tutoshot_grenadexp, 
				new String[] {
					"OR PREPARE FOR",
					"A BIG BANG@"
				}
			),
			nextSlide
		});

		slidesByLevel.put(7, new TutorialSlide[] {
			new TutorialSlide(
				R.drawable.ss_discoball, 
				new String[] {
					"IT IS TIME TO PARTY@",
					"TOUCH THE DISCO BALL"
				}
			),
			new TutorialSlide(
				R.drawable.ss_discoball, 
				new String[] {
					"OR THE BLOBS", 
					"WILL FOLLOW IT@"
				}
			),
			nextSlide
		});

		slidesByLevel.put(8, new TutorialSlide[] {
			new TutorialSlide(
				R.drawable.ss_evilsnake, 
				new String[] {
					"WELCOME TO EGYPT@",
					"DANGER:", 
					"SNAKES EVERYWHERE@"
				}
			),
			new TutorialSlide(
				R.drawable.ss_evilsnakelock, 
				new String[] {
					"YOU CANT KILL THEM AND",
					"THEY BLOCK THE BLOBS@"
				}
			),
			new TutorialSlide(
				R.drawable.tutoshot_shakephone, 
				new String[] {
					"SHAKE THE PHONE",
					"OFTEN BUT GENTLY TO",
					"RELEASE THOSE BLOBS@"					
				}
			),
			nextSlide
		});

		slidesByLevel.put(9, new TutorialSlide[] {
			new TutorialSlide(
				R.drawable.sphere_barla1, 
				new String[] {
					"CROMAGNON CAVES",
					"THE FINAL CHALLENGE@"
				}
			),
			new TutorialSlide(
				R.drawable.ss_evilskull, 
				new String[] {
					"KILL THE ANCIENT SKULL@",
					"IT DESTROYS YOUR", 
					"IMAGINATION@"
				}
			),
			new TutorialSlide(
				R.drawable.ss_evilspiderlock, 
				new String[] {
					"WATCH OUT FOR SPIDERS@",
					"THEY ENMESH EVERYTHING;"					
				}
			),
			nextSlide
		});
		
		// Key 10 holds the completion slides rather than a hazard.
		slidesByLevel.put(10, new TutorialSlide[] {
			new TutorialSlide(
					R.drawable.winstar, 
					new String[] {
						"CONGRATULATIONS@", 
						"ALL LEVELS COMPLETED;"
					}
			),
			new TutorialSlide(
					R.drawable.winstar, 
					new String[] {
						"YOU CAN CONTINUE",
						"THE GAME IN THE",
						"BEST GAMERS AREA@"
					}
			),
			nextSlide
		});
	}
	
	/**
	 * Every loaded image must be non-null, so this runs once per load. Nulling the field after
	 * recycle keeps a freed bitmap from being drawn. The slides array stays set; only its bitmaps
	 * are released.
	 */
	public void recycleSlides() {
		// slides is null until the first loadSlides call that finds a level.
		if (slides != null) {
			for (TutorialSlide slide : slides) {
				slide.image.recycle();
				slide.image = null;
			}
		}
	}
	
	/**
	 * Returns null for a level with no entry, such as 11. Images are decoded from each slide's
	 * imageRes at the device density.
	 */
	public TutorialSlide[] loadSlides(int level) {
		if (level != current) {
			// Runs before the lookup, so the old images are freed even when the new level has no
			// slides.
			recycleSlides();
			slides = slidesByLevel.get(level);
			if (slides != null) {
				for (TutorialSlide slide : slides) {
					slide.image = BitmapFactory.decodeResource(resources, slide.imageRes);
				}
			}
		}
		return slides;
	}
}
