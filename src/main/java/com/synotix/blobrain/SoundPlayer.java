/*
 * Runs the game loop on its own thread. Each pass of run locks the surface canvas and either draws
 * the overlay menu, plays the intro slides, or advances the level with update and renders it with
 * drawScreen. loadLevel builds a random shape of blobs, records it in goalCells and renders that
 * goal into fadeBitmap for the bulb flash; the pieces are then scattered and must be moved back.
 * Blobs are summed as run-length heightmaps into buffer, coloured through the theme palette into
 * px and copied to screen. Touch, menu, download and projectile callbacks change the same fields
 * the loop reads.
 */
package com.synotix.blobrain;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.FloatMath;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

/***
  This thread animates all the components of the game,
  including the blobs, sprites, drawing background etc.

  The main class sets flags for starting gameplay, stop, next level, etc.
*/

class SoundPlayer extends Thread implements DownloadListener, CellListener {

    /**
     * Tag used by every Log call in this class.
     */
    private static final String LOG_TAG = "BLOBRAIN";
    /**
     * File name whose position in the scanned list findTracks stores in trackIndex; it is also the
     * first track requested for download in the constructor.
     */
    private static final String TITLE_TRACK = "bt_blobrain.mp3";

    /**
     * Argument for savePrefs that writes the progress group: level, score, levels played and total
     * play time.
     */
    private static final int SAVEPREFS_ONLEVCOMPL = 1;
    /**
     * Argument for savePrefs that writes the settings group: music, sound effects, graphics detail
     * and game mode.
     */
    private static final int SAVEPREFS_ONMENU = 2;

// Values of state:
// 0 = start level
    static final int ELEVEL_STARTLEVEL = 0;
// 1 = drop blobs
    static final int ELEVEL_DROPBLOBS = 1;
// 2 = dragging
    static final int ELEVEL_PLAYING = 2;
// 3 = won
    static final int ELEVEL_WON = 3;
// 4 = lost
    static final int ELEVEL_LOST = 4;
// 5 = show the message about score only once
    static final int ELEVEL_MESSAGE = 5;
// -1 = tutorial intro
    static final int ELEVEL_INTRO = -1;
// -2 = reset level
    static final int ELEVEL_LOADING = -2;
// -3 = show Overlay, overriding any other state
    static final int ELEVEL_OVERLAY = -3;

    /************* GLOBAL VARIABLES *************/
    public int state;
    /**
     * Set by setFullVersion; while false, run draws unlockIcon on the overlay screen.
     */
    private boolean unlocked;
    /**
     * Text drawn at the top-left of the overlay, built by setFullVersion from the version string
     * resource, with " FREE" appended when not unlocked.
     */
    private String versionLabel;
    /**
     * Length in milliseconds of the current tween of currentDetailValue; adjustDetail picks it and
     * update divides by it.
     */
    private int detailDuration;
    /**
     * Loop condition of run. Clearing it through setRunning lets the current frame finish, after
     * which run stops downloads and releases the media player.
     */
    private boolean running;
    /**
     * Set by requestRestart. run checks it at the start of a frame, so loadLevel executes on this
     * thread while the surface holder is locked.
     */
    private boolean restartPending;
    /**
     * Time stamp from startTimer; update measures elapsedMillis from it on every frame.
     */
    private long timerStart;
    /**
     * Total milliseconds allowed for the level, including the start and drop phases; addTime
     * extends it during play.
     */
    private long timeLimit;
    private long elapsedMillis;
    private long remainingMillis;
    /**
     * Copy of remainingMillis taken by endLevel. The tally in update drains it in 5000 ms steps,
     * turning it into score, and drawScreen shows it on the clock once play has ended.
     */
    private long timeleft;
    /**
     * Base time of the tally ticks: the number of ticks due is (now - t0) / tkInterval, and
     * setTickInterval moves t0 so a new interval keeps the count already reached.
     */
    private long t0;
    /**
     * Tally ticks already handled since endLevel.
     */
    private int ticksKnt;
    private int tkInterval;
    /**
     * Index of the next tile to send off screen during the tally; after a step it is one past the
     * tile being animated.
     */
    private int trIndex;
    /**
     * Stars from 0 to 5 for the result banner, recomputed from levelScore on every tally tick.
     */
    private int starCount;
    private Bitmap resultBanner;
    public Rect unlockRect;
    /**
     * Pay unit of the level: addScore gives pointBase * adder / 8 points. It starts at blobCount *
     * 8 and is halved in game mode 0 or doubled in mode 2.
     */
    private int pointBase;
    /**
     * Points earned in the current level only; startLevel zeroes it and the star count is derived
     * from it.
     */
    private int levelScore;
    /**
     * ARGB colour for each buffer pixel, taken from palette using the height stored at the same
     * index of buffer.
     */
    private int[] px;
    /**
     * Theme palette indexed by summed blob height from 0 to 255; loadLevel clears the alpha of
     * entry 0 so empty pixels show the backdrop.
     */
    private int[] palette;
    private Bitmap backdrop;
    private Bitmap unlockIcon;
    /**
     * Time the intro slides began; showIntro derives the current slide index as elapsed / 4000.
     */
    private long introStart;
    /**
     * Index of the newest slide drawn by showIntro; loadLevel sets it to -1, so the first frame of
     * the intro starts a scroll.
     */
    private int introStep;
    private long introStepTime;
    private int titleX;

    // tutorial info
    private boolean tutorialMode; // show instructions for new player
    private String tutorialText;
    private int tutorialX;
    private int tutorialY;
    private long tutorialDeadline;
    private int tutorialStep;

    /**
     * Time at which update leaves the start phase, and after that the drop phase; Long.MAX_VALUE
     * once play begins, so neither transition fires again.
     */
    private long phaseDeadline;
    /**
     * Bulb flash window: full strength for 400 ms after flashStart, then fading out until
     * flashEnd.
     */
    private long flashStart, flashEnd;
    /**
     * Window for the green and red check marks: full strength for 1000 ms after markStart, then
     * fading out until markEnd.
     */
    private long markStart, markEnd;
    /**
     * Projectiles of the current level, in the order of the level's enemy list; rebuilt by
     * loadLevel and reset by resetSprites.
     */
    private Projectile[] activeSprites;
    int trackIndex;
    private boolean musicPlay;
    private String levelTitle;
    private Bitmap[] imgTileBW; // blobs
    private Bitmap selectorSprite;
    /**
     * Value from 0 to 64 that currentDetailValue moves toward; set by adjustDetail.
     */
    private int targetDetailValue;
    /**
     * Start time of the current detail tween.
     */
    private long detailStart;
    /**
     * currentDetailValue at the moment the tween began, the start point of the linear
     * interpolation in update.
     */
    private int targetDetailPrev;
    /**
     * Per-level wobble limit; once currentDetailValue is above it, updateBlobs frees netted blobs.
     */
    private int threshold;
    /**
     * Graphics setting as stored in preferences; 0 selects the half-height buffer, and any value
     * other than 0 allows the performance tip at the end of a level.
     */
    private int gfx;
    /**
     * Right shift applied to y coordinates when writing into buffer: 1 in half-height mode, 0
     * otherwise.
     */
    private int gfxSizeDec;
    private boolean halfHeight; // the pixel buffer has half height and gets drawn scaled up
    /**
     * Game mode 0, 1 or 2. Mode 0 removes one blob, halves pay and gives 10 s per blob; mode 2
     * adds two blobs, doubles pay, gives 3 s per blob and smaller timer pickups.
     */
    private int gamemode;
    /**
     * Slides for the scrolling intro, or null; loaded by loadLevel for the first level of each
     * group of ten.
     */
    private TutorialSlide[] introFrames;

    // These width and height is for the buffer
    // that contains per-pixel data of the image.
    public int bufWidth, bufHeight;
    /**
     * Summed blob height for every pixel of the bufWidth by bufHeight field, read as unsigned 0 to
     * 255 and used to index palette.
     */
    public byte[] buffer;
    /**
     * Number of blobs in the current level, capped at 16 except on bonus levels, where the level
     * table gives it unchanged.
     */
    public int blobCount;
    final GameView view;
    /**
     * Prompt drawn below the play area during the intro; the constructor centres it with
     * font.measure.
     */
    private String introText = "TOUCH TO START@";
    /**
     * Milliseconds before each following tutorial message, indexed by tutorialStep as drawScreen
     * walks through the tutorial texts.
     */
    private int[] tutorialDelays = { 7000, 1000, 4000, 4000, 4000, 90000 };
    private int score = 0;
    /**
     * Frames drawn since fpsStart; drawScreen increments it and update resets it every 50 frames.
     */
    private int fpsCounter = 0;
    /**
     * Frame rate estimate from update, in tenths of a frame per second by its formula; the
     * end-of-level tip is shown when it is below 200.
     */
    private int fps = 0;
    /**
     * Bitmap of bufWidth by bufHeight that receives px; drawScreen stretches it twice in height in
     * half-height mode.
     */
    private Bitmap screen = null;
    /**
     * Play-area-sized picture of the goal shape, drawn by loadLevel and faded over the field by
     * the bulb flash.
     */
    private Bitmap fadeBitmap = null;

    // The width and height of the drawing area
    public int width = 320, height = 400;
    public int cellW = 40;
    /**
     * Next slot of the explosion ring; it wraps to 0 after the last of the four emitters.
     */
    private int explosionKnt = 0;
    /**
     * Wobble amplitude used by updateBlobs, moved toward targetDetailValue by update.
     */
    private int currentDetailValue = 0;
    /**
     * Percentage of blobs on matching goal cells from the last countMatches; 100 wins the level.
     */
    private int matchPercent = 0;
    /**
     * Fade-out time of the bulb flash after its 400 ms hold.
     */
    private long flashDuration = 1600L;
    /**
     * Fade-out time of the check marks after their 1000 ms hold.
     */
    private long markFadeDuration = 1000L;
    private MediaPlayer player = new MediaPlayer();
    private boolean tipDisplayed = false;
    private LevelTable levelset = new LevelTable();
    /**
     * Guards t0, tkInterval and ticksKnt so endLevel and setTickInterval change them together.
     */
    private Object tickLock = new Object();
    private SurfaceHolder surfaceHolder;
    private Context context;
    private Resources resources;
    private Paint paint;
    private Paint filterPaint;
    private Paint fadePaint;
    private SoundEffects ssound;
    public int scaledWidth;
    private Bitmap dashboard;
    public int dashHeight;
    public BottomBar board;
    private BitmapFont font;
    private BitmapFont font2;
    MainMenu overlay;
    private Bitmap crossSprite;
    private Bitmap arrowSprite;
    private Bitmap fingerSprite; // tutorial's gfx instructions
    /**
     * Heightmaps keyed as described in the constructor; loadLevel looks up each blob key here, and
     * setGfx switches all of them between full and half height.
     */
    private SparseArray<TileBitmap> tileRefs;
    /**
     * True only while the constructor applies the stored settings, so savePrefs does not write
     * them back.
     */
    private boolean loading;
    /**
     * Level number, stored in preferences; 0 means no game has started, which disables overlay
     * item 1 in showTitle, and resetGame sets it to 1.
     */
    int currentLevel;
    int levelsPlayed;
    private long playtime;
    private TutorialManager introAnim;
    private Bitmap okIcon;
    private Bitmap badIcon;
    private Paint textPaint;
    private Bitmap cellPic;
    private Bitmap winStars;
    private Bitmap looseStars;
    private Bitmap starIcon;
    private Bitmap nextIcon;
    private Bitmap bulbIcon;
    private int bulbX;
    private int bannerX, bannerY;
    private int nextX, nextY;
    private int introY;
    private int startX, startY;
    private int levelX;
    private int digitsY;
    private int scoreX;
    private int timerX;
    /**
     * Position of the first star on the result banner and the distance between stars.
     */
    private int starX, starY, starStep;
    private ThemeManager levels;
    public int midCellW;
    private int cols, rows;
    /**
     * Effect radii in pixels, set in the constructor to 3 cells for spider nets and meteors and 5
     * cells for grenades.
     */
    private float radCrawler, radMeteor, radGrenade;
    /**
     * Up to 16 blobs. Loops over it stop at the first null, so live entries must stay packed from
     * index 0.
     */
    public Tile[] tile;
    /**
     * Goal cell of each placed blob, packed from index 0 in the same order as tile.
     */
    public ShapeCell[] goalCells;
    private Bitmap[] bmTime;
    private Bitmap[] bmScore;
    private DigitDisplay timerDigits;
    private DigitDisplay scoreDigits;
    private DigitDisplay bonusDigits;
    private DigitDisplay levelDigits;
    private FadingText messPopBig;
    private FadingText messPopSmall;
    public LabelSet labels;
    private Bitmap bannerSprite;
    private TextPaint messagePaint;
    private int textY;
    private Bitmap partsPic;
    public ParticleSystem partsSystem;
    public Projectile bulbSprite;
    public Projectile timerSprite;
    public Projectile evilSprite;
    public Projectile evilSprite2;
    public Projectile meteorSprite;
    public Projectile meteorSprite2;
    public Projectile crawler;
    public Projectile crawler2;
    public Projectile magnet;
    public Projectile grenade;
    public Projectile magnet2;
    public Projectile snake;
    private TimedParticleSystem[] explosion;
    String[] tracks;
    private boolean lose;
    private StorageManager downloader;
    private long fpsStart;

    /************* CONSTRUCTOR *************/

    public SoundPlayer(GameView view, Context context, SurfaceHolder holder, int screenWidth, int screenHeight) {
        this.view = view;
        this.surfaceHolder = holder;
        // Only the application context is kept, and resources are read from it.
        this.context = context.getApplicationContext();
        resources = this.context.getResources();

        // Drawing prefs
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        filterPaint = new Paint();
        filterPaint.setStyle(Paint.Style.FILL);
        fadePaint = new Paint();
        fadePaint.setStyle(Paint.Style.FILL);

        // Load sound
        ssound = new SoundEffects(context);

        // Only the width comes from the screen; height is derived below from the bottom bar.
        width = screenWidth;

        // Apply scaling to the main dashboard image
        scaledWidth = Math.round(view.getResources().getDisplayMetrics().density * 320.0F);
        float multi = 1.0F;
        // At density 1.0 on a screen taller than 480 pixels, the dashboard is stretched to 1.6
        // times its image height; the factor is also passed to the bottom bar.
        if (scaledWidth == 320 && screenHeight > 480) {
            multi = 1.6F;
        }

        Bitmap dashBack = BitmapFactory.decodeResource(resources, R.drawable.topgui_bck);
        // The dashboard spans the full screen width and its background image is stretched into it.
        dashboard = Bitmap.createBitmap(width, (int) (dashBack.getHeight() * multi), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dashboard);
        canvas.drawBitmap(dashBack, new Rect(0, 0, dashBack.getWidth(), dashBack.getHeight()),
                new Rect(0, 0, dashboard.getWidth(), dashboard.getHeight()), paint);

        // The moving dots on the dashboard
        Bitmap racs = BitmapFactory.decodeResource(resources, R.drawable.topgui_racs);
        // Both dot images are centred vertically, at 40% and 70% of the width.
        int racsY = (dashboard.getHeight() - racs.getHeight()) / 2;
        canvas.drawBitmap(racs, (int) (width * 0.4F) - racs.getWidth() / 2, racsY, paint);
        canvas.drawBitmap(racs, (int) (width * 0.7F) - racs.getWidth() / 2, racsY, paint);
        racs.recycle();

        // The headers of the displays (SCR=SCORE, LVL=LEVEL, CLK=CLOCK)
        Bitmap header = BitmapFactory.decodeResource(resources, R.drawable.topgui_scr);
        // Headers are centred at 20%, 55% and 85% of the width; these x values also anchor the
        // digit displays below.
        int scrX = (int) (width * 0.2F) - header.getWidth() / 2;
        // Subtraction binds tighter than the shift, so this is the vertical offset that centres
        // the header in the dashboard.
        int scrY = dashboard.getHeight() - header.getHeight() >> 1;
        canvas.drawBitmap(header, scrX, scrY, paint);
        header.recycle();
        header = BitmapFactory.decodeResource(resources, R.drawable.topgui_lvl);
        int lvlX = (int) (width * 0.55F) - header.getWidth() / 2;
        canvas.drawBitmap(header, lvlX, scrY, paint);
        header.recycle();
        header = BitmapFactory.decodeResource(resources, R.drawable.topgui_clk);
        int clkX = (int) (width * 0.85F) - header.getWidth() / 2;
        canvas.drawBitmap(header, clkX, scrY, paint);
        header.recycle();

        dashHeight = dashboard.getHeight();

        // The following call sets out the height of the drawing areas.
        board = new BottomBar(ssound, resources, screenWidth, screenHeight, scaledWidth, multi);
        // The play area lies between the dashboard and the top of the bar. buffer, fadeBitmap and
        // the grid all depend on this height, so it has to be known before setGfx runs below.
        height = board.barY - dashHeight;

        // Load the fonts
        int fsize = scaledWidth * 4 / 480;
        int shadow = scaledWidth * 6 / 480;
        font = new BitmapFont(BitmapUtils.splitGlyphs(resources, R.drawable.font_menu, 43, fsize), 48, -shadow);
        fsize = scaledWidth * 2 / 480;
        shadow = scaledWidth * 3 / 480;
        // At scaledWidth 240 the small font shadow formula gives 1, so it is raised to 2.
        if (scaledWidth == 240) shadow = 2;
        font2 = new BitmapFont(BitmapUtils.splitGlyphs(resources, R.drawable.font_small, 43, fsize), 48, -shadow);

        // The Overlay menu handles the inputs while the game
        // is in ELEVEL_OVERLAY state.
        overlay = new MainMenu(ssound, resources, screenWidth, screenHeight, scaledWidth, font);

        crossSprite = BitmapFactory.decodeResource(resources, R.drawable.celkereszt);
        arrowSprite = BitmapFactory.decodeResource(resources, R.drawable.arrow2);
        fingerSprite = BitmapFactory.decodeResource(resources, R.drawable.finger2b);

        // Set up the maps of heightmaps for the shapes.
        // Keys: shape id in the high byte, size class (2, 4, 6) in the low byte.
        tileRefs = new SparseArray<TileBitmap>();
        tileRefs.put(6, new TileBitmap(resources, R.drawable.hm_sphere128));
        tileRefs.put(4, new TileBitmap(resources, R.drawable.hm_sphere96));
        tileRefs.put(2, new TileBitmap(resources, R.drawable.hm_sphere64));
        tileRefs.put(262, new TileBitmap(resources, R.drawable.hm_star128));
        tileRefs.put(260, new TileBitmap(resources, R.drawable.hm_star96));
        tileRefs.put(258, new TileBitmap(resources, R.drawable.hm_star64));
        tileRefs.put(518, new TileBitmap(resources, R.drawable.hm_ring128));
        tileRefs.put(516, new TileBitmap(resources, R.drawable.hm_ring96));
        tileRefs.put(514, new TileBitmap(resources, R.drawable.hm_ring64));
        tileRefs.put(774, new TileBitmap(resources, R.drawable.hm_fives128));
        tileRefs.put(772, new TileBitmap(resources, R.drawable.hm_fives96));
        tileRefs.put(770, new TileBitmap(resources, R.drawable.hm_fives64));
        tileRefs.put(1030, new TileBitmap(resources, R.drawable.hm_plus128));
        tileRefs.put(1028, new TileBitmap(resources, R.drawable.hm_plus96));
        tileRefs.put(1026, new TileBitmap(resources, R.drawable.hm_plus64));
        tileRefs.put(1286, new TileBitmap(resources, R.drawable.hm_starxb128));
        tileRefs.put(1284, new TileBitmap(resources, R.drawable.hm_starxb96));
        tileRefs.put(1282, new TileBitmap(resources, R.drawable.hm_starxb64));
        tileRefs.put(61446, new TileBitmap(resources, R.drawable.hm_moto128));
        tileRefs.put(61702, new TileBitmap(resources, R.drawable.hm_dotspin128));
        tileRefs.put(61700, new TileBitmap(resources, R.drawable.hm_dotspin96));
        tileRefs.put(61698, new TileBitmap(resources, R.drawable.hm_dotspin64));
        tileRefs.put(61954, new TileBitmap(resources, R.drawable.hm_szarv64));
        tileRefs.put(62210, new TileBitmap(resources, R.drawable.hm_szarv64r));
        tileRefs.put(62470, new TileBitmap(resources, R.drawable.hm_dragon128));
        tileRefs.put(62724, new TileBitmap(resources, R.drawable.hm_fishhead96));
        tileRefs.put(62980, new TileBitmap(resources, R.drawable.hm_fishfarok96));
        tileRefs.put(63238, new TileBitmap(resources, R.drawable.hm_fairy128));
        tileRefs.put(63492, new TileBitmap(resources, R.drawable.hm_ufohead96));
        tileRefs.put(63748, new TileBitmap(resources, R.drawable.hm_gasmaskl96));
        tileRefs.put(64004, new TileBitmap(resources, R.drawable.hm_gasmaskm96));
        tileRefs.put(64260, new TileBitmap(resources, R.drawable.hm_cobrae96));
        tileRefs.put(64514, new TileBitmap(resources, R.drawable.hm_spheresnakel64));
        tileRefs.put(64772, new TileBitmap(resources, R.drawable.hm_crowdarker96));
        tileRefs.put(65028, new TileBitmap(resources, R.drawable.hm_lemtu96));

        // Program launching: the setters below must not write the prefs back
        loading = true;

        // savePrefs writes the same file. Defaults on first launch are level 0, score 0, game mode
        // 1, graphics 2, music and effects on.
        SharedPreferences prefs = this.context.getSharedPreferences("BlobGameData", Context.MODE_PRIVATE);
        currentLevel = prefs.getInt("Level", 0);
        score = prefs.getInt("Score", 0);
        levelsPlayed = prefs.getInt("LevelsPlayed", 0);
        playtime = prefs.getLong("TotalPlayTime", 0L);
        setGameMode(prefs.getInt("GameMode", 1));
        // setGfx allocates buffer, px and screen from width and height and updates every
        // heightmap, so it runs after height is known and tileRefs is filled.
        setGfx(prefs.getInt("Gfx", 2));
        setAudioOptions(prefs.getBoolean("Music", true), prefs.getBoolean("Sfx", true));
        loading = false;

        // Same size as the play area, because both loadLevel and drawScreen place it at the
        // dashboard offset.
        fadeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // tutorial help - loads the images of the intro animation
        introAnim = new TutorialManager(resources);

        // To mark the good (green) and bad (red) blobs when the level is finished:
        okIcon = BitmapFactory.decodeResource(resources, R.drawable.chk_ok);
        badIcon = BitmapFactory.decodeResource(resources, R.drawable.chk_bad);

        textPaint = new Paint();
        textPaint.setARGB(255, 140, 140, 140);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(11.0F);

        // The bitmap for the grid background:
        cellPic = BitmapFactory.decodeResource(resources, R.drawable.csempex40);
        winStars = BitmapFactory.decodeResource(resources, R.drawable.winstars2);
        looseStars = BitmapFactory.decodeResource(resources, R.drawable.loosestars);
        starIcon = BitmapFactory.decodeResource(resources, R.drawable.winstar);
        nextIcon = BitmapFactory.decodeResource(resources, R.drawable.nextbutton);
        bulbIcon = BitmapFactory.decodeResource(resources, R.drawable.recbulbo);
        // The bulb icon is right-aligned 5 pixels from the edge and drawn just below the
        // dashboard.
        bulbX = width - bulbIcon.getWidth() - 5;

        // messages
        bannerX = width - winStars.getWidth() >> 1;
        bannerY = dashHeight + (height - winStars.getHeight()) >> 2;
        // Centred horizontally, two thirds of the way down the play area.
        nextX = width - nextIcon.getWidth() >> 1;
        nextY = dashHeight + height / 3 * 2;
        introY = dashHeight - font.getHeight() >> 1;
        // Centres the prompt on the screen; the subtraction happens before the shift.
        startX = screenWidth - font.measure(introText) >> 1;
        // Vertically centred in the space between the bottom bar and the screen bottom.
        startY = board.barY + (screenHeight - board.barY - font.getHeight() >> 1);

        // positions of the dashboard digits and the stars
        switch (scaledWidth) {
            // Width 240 uses fixed pixel positions, 320 uses offsets from the header positions,
            // and any other width scales offsets given for a width of 480.
            case 240:
                levelX = 129;
                digitsY = 3;
                scoreX = 27;
                timerX = 201;
                starX = bannerX + 5;
                starY = bannerY + 35;
                starStep = 38;
                break;
            case 320:
                levelX = lvlX + 36;
                digitsY = scrY + 5;
                scoreX = scrX + 32;
                timerX = clkX + 34;
                starX = bannerX + 8;
                starY = bannerY + 43;
                starStep = 51;
                break;
            default:
                levelX = scaledWidth * 60 / 480 + lvlX;
                digitsY = scaledWidth * 15 / 480;
                scoreX = scaledWidth * 54 / 480 + scrX;
                timerX = scaledWidth * 58 / 480 + clkX;
                starX = bannerX + scaledWidth * 12 / 480;
                starY = bannerY + scaledWidth * 65 / 480;
                starStep = scaledWidth * 76 / 480;
                break;
        }

        levels = ThemeManager.getInstance();
        // Themes are prepared for the play area size, since their backdrops are drawn at the
        // dashboard offset over that area.
        levels.init(resources, width, height);

        // Cell size comes from the grid tile image; cols and rows count whole cells, e.g. a 320 by
        // 400 area with 40 pixel cells gives 8 by 10.
        cellW = cellPic.getWidth();
        midCellW = cellW >> 1;
        cols = width / cellW;
        rows = height / cellW;

        radCrawler = cellW * 3;
        radMeteor = cellW * 3;
        radGrenade = cellW * 5;

        // 16 slots bound the number of blobs; loadLevel caps blobCount to fit.
        tile = new Tile[16];
        goalCells = new ShapeCell[16];

        // Digital displays built from bitmaps, each png contains 10 digits.
        bmTime = BitmapUtils.splitSprites(resources, R.drawable.numbaz13x19, 10);
        bmScore = BitmapUtils.splitSprites(resources, R.drawable.numbaz26x38whit, 10);

        // Digit counts: clock 3, score 6, bonus 4 with the larger digits, level 3.
        timerDigits = new DigitDisplay(bmTime, 3);
        scoreDigits = new DigitDisplay(bmTime, 6);
        bonusDigits = new DigitDisplay(bmScore, 4);
        levelDigits = new DigitDisplay(bmTime, 3);

        messPopBig = new FadingText(font, screenWidth, true);
        messPopSmall = new FadingText(font, screenWidth, true);

        labels = new LabelSet(resources, width);
        // Label 2 shows the bonus digits bitmap, so addScore only sets a value and shows the
        // label.
        labels.getLabel(2).init(bonusDigits.getBitmap(), width, false); // bonus score display
        // timer icon
        Bitmap timeIcon = BitmapFactory.decodeResource(resources, R.drawable.ss_time);
        labels.getLabel(9).init(timeIcon, width, true);
        // flash icon
        Bitmap flashIcon = BitmapFactory.decodeResource(resources, R.drawable.ss_flashbulb);
        labels.getLabel(10).init(flashIcon, width, true);

        // For the full screen messages (bottom of screen):
        bannerSprite = Bitmap.createBitmap((int) (screenWidth * 0.9F), screenWidth * 44 / 320, Bitmap.Config.ARGB_8888);
        labels.getLabel(11).init(bannerSprite, width, false);

        messagePaint = new TextPaint();
        messagePaint.setARGB(255, 230, 230, 230);
        messagePaint.setTextSize(scaledWidth * 16 / 320);
        messagePaint.setAntiAlias(true);
        // The message banner sits on the bottom edge of the screen.
        textY = screenHeight - bannerSprite.getHeight();

        // Sets the first detail target to 0 before any level runs.
        adjustDetail(0);

        partsPic = BitmapFactory.decodeResource(resources, R.drawable.prts_whitx3);
        // Particles follow a picked-up blob and the blobs leaving the field in the tally.
        partsSystem = new ParticleSystem(40, partsPic, 64);

        Bitmap yellowFlare = BitmapFactory.decodeResource(resources, R.drawable.prts_starflare_yel3);
        Bitmap blackFlare = BitmapFactory.decodeResource(resources, R.drawable.prts_blackflare);
        Bitmap netSprite = BitmapFactory.decodeResource(resources, R.drawable.prts_net2);
        Bitmap netExplosion = BitmapFactory.decodeResource(resources, R.drawable.prts_netexp);
        Bitmap smoke = BitmapFactory.decodeResource(resources, R.drawable.prts_smokeyel);

        // Bonus items
        bulbSprite = new Projectile(null, flashIcon, yellowFlare, 50, width, height);
        timerSprite = new Projectile(null, timeIcon, yellowFlare, 50, width, height);

        evilSprite = new Projectile(this, BitmapFactory.decodeResource(resources, R.drawable.ss_evil1scuba),
                blackFlare, 30, width, height);
        evilSprite2 = new Projectile(this, BitmapFactory.decodeResource(resources, R.drawable.ss_evilskull),
                blackFlare, 30, width, height);

        // Two meteorites
        Bitmap meteor = BitmapFactory.decodeResource(resources, R.drawable.ss_meteor);
        meteorSprite = new Projectile(this, meteor, blackFlare, 30, width, height);
        meteorSprite.setEffect(20, smoke, (int) radMeteor, 300);
        meteorSprite2 = new Projectile(this, meteor, blackFlare, 30, width, height);
        meteorSprite2.setEffect(20, smoke, (int) radMeteor, 300);

        // The spiders put a net on the blobs.
        crawler = new Projectile(this, BitmapFactory.decodeResource(resources, R.drawable.ss_evilspider),
                netSprite, 30, width, height);
        crawler2 = new Projectile(this, BitmapFactory.decodeResource(resources, R.drawable.ss_evilspider2),
                netSprite, 30, width, height);
        // The big spider and the grenade get smoke effects with twice their effect radius.
        crawler2.setEffect(80, smoke, (int) radCrawler * 2, 400);

        magnet = new Projectile(this, BitmapFactory.decodeResource(resources, R.drawable.ss_discoball),
                BitmapFactory.decodeResource(resources, R.drawable.prts_whitr), 30, width, height);

        // grenade has a blast radius: a piece close to the explosion is moving away.
        grenade = new Projectile(this, BitmapFactory.decodeResource(resources, R.drawable.ss_grenade2),
                blackFlare, 30, width, height);
        grenade.setEffect(80, smoke, (int) radGrenade * 2, 400);

        magnet2 = new Projectile(this, BitmapFactory.decodeResource(resources, R.drawable.ss_evilufo),
                blackFlare, 30, width, height);

        snake = new Projectile(this, BitmapFactory.decodeResource(resources, R.drawable.ss_evilsnake),
                BitmapFactory.decodeResource(resources, R.drawable.prts_snake), 10, width, height);

        // The explosions when a netted piece gets released
        explosion = new TimedParticleSystem[4];
        for (int i = 0; i < explosion.length; i++)
            explosion[i] = new TimedParticleSystem(30, netExplosion, 100, 400);

        // Null when external storage is not mounted or holds no mp3 files; playNextTrack checks
        // for that.
        tracks = findTracks();

        player.setOnCompletionListener(new SoundCompletionListener(this));
        player.setVolume(0.5F, 0.5F);
        lose = false;

        // Init the StorageManager, like a high-level file downloader
        downloader = StorageManager.getInstance();
        downloader.addListener(this);
        downloader.initDirectory("/gamestudio/blobrain");
        downloader.setRemoteBase("http://files.example/public/blobrain/");
        downloader.requestDownload(new DownloadTask("bt_blobrain.mp3", 7043221L));
        downloader.requestDownload(new DownloadTask("bt_blind_touch_sme.mp3", 3889033L));
        downloader.requestDownload(new DownloadTask("bt_sleep_tight.mp3", 5198686L));
        // The game begins on the overlay menu.
        showTitle();

        // Starting point of the first frame rate measurement.
        fpsStart = System.currentTimeMillis();
    }

    /************* BLOB DRAWING UTILITY METHODS *************/

    /**
     * Draw the decorations of all blobs
     */
    private void blobFeedback(Canvas c) {
        // Bits 16 to 23 of the tile type choose a decoration frame: 0 means none and n draws
        // imgTileBW[n - 1], centred on the blob.
        for (Tile othertile : tile) {
            if (othertile == null) break;

            int blobGfx = ((othertile.type & 0xff0000) >> 16) - 1;
            if (blobGfx >= 0) {
                Bitmap img = imgTileBW[blobGfx];
                c.drawBitmap(img, othertile.x - (img.getWidth() >> 1), othertile.y - (img.getHeight() >> 1), paint);
            }

            // Draw the selector over a netted blob
            if (othertile.netted) {
                int blobLeft = othertile.x - (selectorSprite.getWidth() >> 1);
                int blobTop = othertile.y - (selectorSprite.getHeight() >> 1);
                c.drawBitmap(selectorSprite, blobLeft, blobTop, paint);
            }
        }
    }

    /**
     * Draw the crosses
     */
    private void crossFeedback(Canvas c, Paint borderPaint) {
        // Each goal cell gets the cross sprite centred on its position, drawn with the caller's
        // paint so the tutorial can pulse it.
        int blobSizeW = crossSprite.getWidth() >> 1;
        for (ShapeCell othercell : goalCells) {
            if (othercell == null) break;

            int blobLeft = othercell.x - blobSizeW;
            int blobTop = othercell.y - blobSizeW;
            c.drawBitmap(crossSprite, blobLeft, blobTop, borderPaint);
        }
    }

    /**
     * Clamps the target into the play area, then snaps it to the nearest cell centre before
     * animating. With cellW 40: destX 75 gives dx 15, not above 20, so 60; destX 95 gives dx 35,
     * so 40 - 35 + 95 = 100.
     */
    private void moveBlob(Tile tile, int destX, int destY, int speed) {
        int half = midCellW;
        if (destY < 0) destY = half;
        else if (destY > height) destY = height - 1;
        if (destX < 0) destX = half;
        else if (destX > width) destX = width - 1;

        // snap to the nearest cell center
        int dx = (destX - half) % cellW;
        int dy = (destY - half) % cellW;
        int mid = cellW >> 1;

        tile.animateTo(dx > mid ? cellW - dx + destX : destX - dx, dy > mid ? cellW - dy + destY : destY - dy, speed);
    }

    /**
     * Draw the green and red marks on the blobs when the level gets checked
     */
    private void markFeedback(Canvas c) {
        long t = System.currentTimeMillis();
        if (t < markEnd) {
            // Delta is negative during the first second, when the marks are fully opaque; after
            // that alpha drops by 256 per markFadeDuration, e.g. 500 ms into a 1000 ms fade gives
            // 255 - 128 = 127.
            long delta = t - 1000L - markStart;
            if (delta < 0L)
                fadePaint.setAlpha(255);
            else {
                fadePaint.setAlpha(255 - (int) ((delta << 8) / markFadeDuration));
            }

            for (Tile othertile : tile) {
                // Stops at the first empty slot, which ends the method as nothing follows the
                // loop.
                if (othertile == null) return;

                Bitmap img = othertile.matched ? okIcon : badIcon;
                c.drawBitmap(img, othertile.x - (img.getWidth() >> 1),
                        othertile.y - (img.getHeight() >> 1), fadePaint);
            }
        }
    }

    /**
     * Draw the intro scrolling frames.
     */
    private void showIntro(Canvas c) {
        long t = System.currentTimeMillis();

        // Each slide gets 4000 ms. After the last one the method draws nothing and sleeps 80 ms,
        // so the loop does not spin while waiting in this state.
        int textIdx = (int) (t - introStart) / 4000;
        if (textIdx >= introFrames.length) {
            try {
                Thread.sleep(80L);
            } catch (InterruptedException e) {
            }
            return;
        }
        c.drawColor(0xff000000);

        c.drawBitmap(backdrop, 0.0F, dashHeight, paint);
        font.drawText(c, titleX, introY, levelTitle, paint);
        font.drawText(c, startX, startY, introText, paint);

        // A new slide arrived: advance introStep and restart the scroll timing from this frame.
        if (textIdx > introStep) { // new intro screen arrived
            introStep++;
            introStepTime = t;
        }

        int endMessageY = introStep + 1;
        int slX = width * 2 / 320 + (width - scaledWidth) / 2;
        int slY = scaledWidth * 7 / 480 + dashHeight;
        int txtX = slX + scaledWidth * 90 / 320;
        int txtY = slY + scaledWidth * 13 / 480;
        int frameHeight = scaledWidth * 140 / 480;
        int lineStep = scaledWidth * 28 / 480;
        // Number of frames that fit in the play area plus one; the loop starts that many frames
        // before the newest so partly visible frames are drawn too.
        int visible = height / frameHeight + 1;
        int i = endMessageY - visible;

        // Scrolls for 1024 ms with the smoothstep curve (3 - 2f) f², e.g. f 0.5 gives half a frame
        // height; at f 1 the shift equals frameHeight, matching the settled position.
        boolean scrolling = t < introStepTime + 1024L;
        int popy;
        int popTxtCorrY;
        if (scrolling) {
            float f = (t - introStepTime) / 1024.0F;
            int shift = (int) ((3.0F - f * 2.0F) * (f * f) * frameHeight);
            popy = slY - shift;
            popTxtCorrY = txtY - shift;
        } else {
            popy = slY - frameHeight;
            popTxtCorrY = txtY - frameHeight;
        }

        int frameRef = introAnim.frame.getWidth();

        fadePaint.setAlpha(255);

        while (i < endMessageY) {
            if (i >= 0 && i < introFrames.length) {
                int textIntensity = 255;
                // Intensity grows by one every 4 ms, reaching 255 after 1020 ms; the newest frame
                // fades in with it while the oldest frame fades out.
                if (scrolling) textIntensity = (int) (t - introStepTime) >> 2;
                if (i == endMessageY - 1) fadePaint.setAlpha(textIntensity);
                else if (i == endMessageY - visible) fadePaint.setAlpha(255 - textIntensity);
                else fadePaint.setAlpha(255);

                int offsX = 0;
                int offsY = 0;
                int maxW = introFrames[i].image.getWidth();
                int maxH = introFrames[i].image.getHeight();
                // Slides narrower than the frame picture get the frame drawn behind them and are
                // centred inside it.
                if (maxW != frameRef) {
                    c.drawBitmap(introAnim.frame, slX, popy, fadePaint);
                    offsX = frameRef - maxW >> 1;
                    offsY = frameRef - maxH >> 1;
                }

                c.drawBitmap(introFrames[i].image, offsX + slX, offsY + popy, fadePaint);

                for (int j = 0; j < introFrames[i].lines.length; j++) {
                    font2.drawText(c, txtX, popTxtCorrY + lineStep * j, introFrames[i].lines[j], fadePaint);
                }
            }
            i++;
            popTxtCorrY += frameHeight;
            popy += frameHeight;
        }
    }

    /**
     * Does nothing when music is off. reset lets the same player take a new source after a
     * previous track; prepare loads it synchronously. A failure is only logged.
     */
    void playTrack(String trackname) {
        if (musicPlay) {
            try {
                player.reset();
                player.setDataSource(trackname);
                player.prepare();
                player.start();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Play soundtrack failed: " + e.toString());
            }
        }
    }

    /**
     * Moves the blobs and renders the changed areas into the pixel buffer.
     * The heightmaps are run-length coded rows; a run with the 0x1000 flag is transparent.
     */
    private void updateBlobs(boolean wobble) {
        // Fill colour for erased pixels: palette entry 0, made transparent by loadLevel.
        final int offs = palette[0];
        // With wobble off (goal rendering in loadLevel) blobs stay exactly on their grid
        // positions.
        int level = wobble ? currentDetailValue : 0;
        final int mindiv = gfxSizeDec;
        // Elapsed level time drives the wobble phase, so all blobs wobble from a shared clock.
        int bounceTime = (int) elapsedMillis;

        boolean erasure = false;
        int boxLeft = 0, boxRight = 0;
        int boxTop = 0, boxBottom = 0;
        int totalArea = 0;

        for (Tile darb : tile) {
            if (darb == null) break;

            darb.update();

            if (level > 0) {
                // Wobble from a 1024-entry sine table indexed by the blob's drawY plus time; x
                // uses twice the phase and a shift of 16, y a shift of 17, so y moves half as far.
                // Both draw and logical positions move, so countMatches sees the wobble too.
                int wobbleX = BitmapUtils.sinTable[darb.drawY + bounceTime << 1 & 0x3ff] * level >> 16;
                darb.drawX += wobbleX;
                darb.x += wobbleX;
                int wobbleY = BitmapUtils.sinTable[darb.drawY + bounceTime & 0x3ff] * level >> 17;
                darb.drawY += wobbleY;
                darb.y += wobbleY;

                // Wobble above the level threshold breaks a net and starts the next explosion
                // emitter in the ring.
                if (darb.netted && level > threshold) {
                    darb.netted = false;
                    explosion[explosionKnt++].start(darb.x, darb.y);
                    if (explosionKnt == explosion.length) explosionKnt = 0;
                }
            }

            // The dirty rectangle is the union of the old and new footprint; y values are turned
            // into buffer rows with the mindiv shift, and the result is clamped to the buffer.
            darb.dirty = false;
            if (darb.prevX != darb.drawX || darb.prevY != darb.drawY) {
                darb.dirty = true;

                int goodLeft = darb.prevX < darb.drawX ? darb.prevX : darb.drawX;
                int goodRight = (darb.prevX > darb.drawX ? darb.prevX : darb.drawX) + darb.width;
                int goodTop = (darb.prevY < darb.drawY ? darb.prevY : darb.drawY) >> mindiv;
                int goodBottom = ((darb.prevY > darb.drawY ? darb.prevY : darb.drawY) + (darb.height << mindiv)) >> mindiv;

                if (goodLeft <= 0) goodLeft = 0;
                if (goodRight >= bufWidth) goodRight = bufWidth;
                if (goodTop <= 0) goodTop = 0;
                if (goodBottom >= bufHeight) goodBottom = bufHeight;
                darb.dirtyLeft = goodLeft;
                darb.dirtyRight = goodRight;
                darb.dirtyTop = goodTop;
                darb.dirtyBottom = goodBottom;

                // The summed area counts overlapping rectangles twice; it only feeds the copy
                // choice at the end.
                totalArea += (goodRight - goodLeft) * (goodBottom - goodTop);

                // The first moved tile starts the bounding box and later ones widen it.
                if (!erasure) {
                    erasure = true;
                    boxLeft = goodLeft;
                    boxRight = goodRight;
                    boxTop = goodTop;
                    boxBottom = goodBottom;
                } else {
                    if (goodLeft < boxLeft) boxLeft = goodLeft;
                    if (goodRight > boxRight) boxRight = goodRight;
                    if (goodTop < boxTop) boxTop = goodTop;
                    if (goodBottom > boxBottom) boxBottom = goodBottom;
                }
            }
        }

        // jump out if nothing to do
        if (!erasure) return;

        // Erase the old places inside the bounding box
        for (Tile darb : tile) {
            if (darb == null) break;

            // Every tile, moved or not, is erased inside the box, because heights are summed:
            // clearing one blob clears its neighbours' heights too, and the draw pass below
            // restores every tile that crosses the box.
            int sx = darb.width;
            int sy = darb.height;
            int left = darb.prevX;
            int top = darb.prevY >> mindiv;

            if (darb.width + left >= boxLeft && left < boxRight) {
                if (darb.width + left > boxRight) sx = boxRight - left;
                if (left < boxLeft) {
                    sx -= boxLeft - left;
                    left = boxLeft;
                }
                if (darb.height + top > boxBottom) sy = boxBottom - top;
                if (top < boxTop) {
                    sy -= boxTop - top;
                    top = boxTop;
                }

                // Clears sy rows of sx pixels in both arrays, stepping one buffer row at a time.
                int offset = top * bufWidth + left;
                int other = sx + offset;
                for (int y = 0; y < sy; y++) {
                    // Cleared pixels get height 0 and palette[0], whose alpha loadLevel sets to
                    // zero, so the backdrop shows through.
                    Arrays.fill(buffer, offset, other, (byte) 0);
                    Arrays.fill(px, offset, other, offs);
                    offset += bufWidth;
                    other += bufWidth;
                }
            }
        }

        // Draw the blobs at their new places
        for (Tile darb : tile) {
            if (darb == null) break;

            // Each heightmap row starts at rowStarts[row] in runs. A run header holds its length
            // in the low 12 bits, and an opaque run is followed by that many height values.
            final short[] runs = darb.runs;
            final int[] rowStarts = darb.rowStarts;
            int left = darb.drawX;
            int top = darb.drawY >> mindiv;
            int right = darb.width + left;
            int sy = darb.height;

            if (right >= boxLeft && left < boxRight) {
                if (right > boxRight) right = boxRight;
                // Rows below the box are cut off by rowEnd; rows above it are skipped by starting
                // row at the difference.
                int rowEnd = darb.height + top > boxBottom ? boxBottom - top : sy;
                int row = 0;
                if (top < boxTop) {
                    row = boxTop - top;
                    top = boxTop;
                }

                int offset = left + top * bufWidth;
                // After the row reaches the right edge, this step brings offset to the left edge
                // of the next row.
                int lineSkip = bufWidth - (right - left);
                for (; row < rowEnd; row++) {
                    int read = rowStarts[row];
                    int pos = left;
                    while (pos < right) {
                        int next = read + 1;
                        short run = runs[read];
                        int runLen = run & 0xfff;
                        pos += runLen;
                        int count;
                        // A run that crosses the right edge is shortened; its leftover values are
                        // never read, since the next row begins again from rowStarts.
                        if (pos > right) {
                            count = runLen - (pos - right);
                        } else {
                            count = runLen;
                        }
                        if (run >= 0x1000) { // transparent run
                            offset += count;
                            read = next;
                            continue;
                        }
                        if (pos < boxLeft) {
                            offset += count;
                            // The whole opaque run lies left of the box, so the read index skips
                            // the header plus all count height values stored after it.
                            read = next + count;
                            continue;
                        }
                        int runStart = pos - runLen;
                        // The run starts left of the box, so base is negative: the write offset
                        // and the read index both move forward by -base, and the copy shrinks by
                        // the same amount. Example: a run starting at 30 with boxLeft = 40 gives
                        // base = -10, skipping 10 values.
                        if (runStart < boxLeft) {
                            int base = runStart - boxLeft;
                            offset -= base;
                            count += base;
                            read = next - base;
                        } else {
                            read = next;
                        }
                        while (count > 0) {
                            // add the height to the old value
                            int old = buffer[offset] & 0xff;
                            // Heights add, so touching blobs merge into one surface; the sum
                            // saturates at 255, e.g. old 200 plus 80 stores 255.
                            short pal = (short) (runs[read++] + old);
                            if (pal > 255) pal = 255;
                            buffer[offset] = (byte) pal;
                            px[offset] = palette[pal];
                            offset++;
                            count--;
                        }
                    }
                    offset += lineSkip;
                }
            }
        }

        if (boxBottom > boxTop && boxRight > boxLeft) {
            int boxWidth = boxRight - boxLeft;
            int boxHeight = boxBottom - boxTop;

            // Copy either each changed tile area or the whole bounding box
            if (totalArea < boxWidth * boxHeight) {
                for (Tile darb : tile) {
                    if (darb == null) return;
                    if (darb.dirty && darb.dirtyBottom > darb.dirtyTop && darb.dirtyRight > darb.dirtyLeft) {
                        screen.setPixels(px, darb.dirtyLeft + bufWidth * darb.dirtyTop, bufWidth, darb.dirtyLeft,
                                darb.dirtyTop, darb.dirtyRight - darb.dirtyLeft, darb.dirtyBottom - darb.dirtyTop);
                    }
                }
                return;
            }

            screen.setPixels(px, bufWidth * boxTop + boxLeft, bufWidth, boxLeft, boxTop, boxWidth, boxHeight);
        }
    }

    // Draw the layers on top
    private void drawScreen(Canvas c) {
        long ticks = System.currentTimeMillis();
        // The backdrop goes first; empty pixels of screen are transparent, so it shows through.
        c.drawBitmap(backdrop, 0.0F, dashHeight, paint);

        int alpha = 0xff;
        if (tutorialMode) {
            // Tutorial pulse: alpha runs from 124 to 251 in 8 ms steps, repeating every 1024 ms.
            alpha = ((int) ticks >> 3 & 127) + 124;
        }

        if (state != ELEVEL_LOADING) {
            c.save();
            c.translate(0.0F, dashHeight);
            // Half-height mode draws the buffer stretched twice vertically with filterPaint.
            if (halfHeight) {
                c.save();
                c.scale(1.0F, 2.0F);
                c.drawBitmap(screen, 0.0F, 0.0F, filterPaint);
                c.restore();
            } else c.drawBitmap(screen, 0.0F, 0.0F, paint);
            blobFeedback(c);

            // During tutorial play the goal cells are marked with pulsing crosses.
            if (tutorialMode && state == ELEVEL_PLAYING) {
                fadePaint.setAlpha(alpha);
                crossFeedback(c, fadePaint);
            }

            markFeedback(c);
            partsSystem.draw(c);
            for (Projectile sprite : activeSprites) {
                sprite.draw(c);
            }
            for (TimedParticleSystem blast : explosion) {
                blast.draw(c);
            }
            c.restore();
        }

        // FLASH
        if (ticks < flashEnd) {
            // Full strength for 400 ms, then alpha falls by 256 per flashDuration, e.g. 800 ms
            // into the 1600 ms fade gives 255 - 128 = 127.
            long t = ticks - 400L - flashStart;
            if (t < 0L)
                fadePaint.setAlpha(255);
            else {
                fadePaint.setAlpha(255 - (int) ((t << 8) / flashDuration));
            }

            c.drawBitmap(fadeBitmap, 0.0F, dashHeight, fadePaint);
        }

        // Draw the bulb icon
        if (state == ELEVEL_STARTLEVEL || (ticks & 0x80L) == 128L && state == ELEVEL_DROPBLOBS) {
            int borderY = dashHeight + 5;
            c.drawBitmap(bulbIcon, bulbX, borderY, paint);
        }

        // WON, LOST and MESSAGE all show the result banner and the earned stars.
        if (state >= ELEVEL_WON) {
            fadePaint.setAlpha(200);
            c.drawBitmap(resultBanner, bannerX, bannerY, fadePaint);
            int realX = starX;
            for (int i = 0; i < starCount; i++) {
                c.drawBitmap(starIcon, realX, starY, paint);
                realX += starStep;
            }

            if (state == ELEVEL_MESSAGE) {
                // The next button pulses with alpha 192 to 255 every 1024 ms.
                fadePaint.setAlpha(((int) ticks >> 4 & 63) + 192);
                c.drawBitmap(nextIcon, nextX, nextY, fadePaint);
            }
        }

        c.drawBitmap(dashboard, 0.0F, 0.0F, paint);

        // The clock shows 0 before play, the live remaining time during play, and the draining
        // timeleft afterwards.
        long seconds = state < ELEVEL_PLAYING ? 0L : state == ELEVEL_PLAYING ? remainingMillis / 1000L : timeleft / 1000L;
        timerDigits.draw(c, timerX, digitsY, (int) seconds);
        levelDigits.draw(c, levelX, digitsY, currentLevel);
        scoreDigits.draw(c, scoreX, digitsY, score);

        board.draw(c);
        labels.draw(c);
        messPopBig.draw(c);
        messPopSmall.draw(c);

        if (tutorialMode && state < ELEVEL_WON) {
            fadePaint.setAlpha(alpha);
            if (tutorialStep != -1) {
                // When the deadline passes, the next message is read from the resource array and
                // centred, and the deadline moves on by that step's delay, so messages follow a
                // fixed schedule from the time startTimer set. At step 5 the first blob glides to
                // its goal cell over the step's delay.
                if (tutorialDeadline < ticks) {
                    tutorialText = resources.getStringArray(R.array.tut_ing_msg)[tutorialStep];
                    tutorialX = width - font2.measure(tutorialText) >> 1;
                    int delay = tutorialDelays[tutorialStep];
                    tutorialDeadline += delay;
                    tutorialStep++;

                    if (tutorialStep == 5) tile[0].animateTo(goalCells[0].x, goalCells[0].y, delay);
                }

                // The arrow and text are placed per step: below the first blob, under the clock,
                // or above the bar's right button; the text under a blob never goes below the bar.
                int arrowSpan = arrowSprite.getHeight() << 1;
                int blobY = tile[0].y;
                int belowArrow = blobY + arrowSpan;
                if (belowArrow > board.barY) belowArrow = board.barY;

                switch (tutorialStep) {
                    case 1:
                        c.drawBitmap(arrowSprite, tile[0].x, blobY, fadePaint);
                        tutorialY = belowArrow;
                        break;
                    case 3:
                        c.drawBitmap(arrowSprite, timerX, 0.0F, fadePaint);
                        tutorialY = arrowSpan;
                        break;
                    case 4:
                        c.drawBitmap(arrowSprite, tile[0].x, blobY, fadePaint);
                        tutorialY = belowArrow;
                        break;
                    case 5:
                        c.drawBitmap(arrowSprite, tile[0].x, blobY, fadePaint);
                        c.drawBitmap(fingerSprite, tile[0].x, blobY + dashHeight, paint);
                        tutorialY = belowArrow;
                        break;
                    case 6:
                        c.drawBitmap(arrowSprite, board.rightButtonRect.centerX(), board.barY, fadePaint);
                        tutorialY = board.barY - arrowSpan;
                        break;
                    default:
                        break;
                }
            }
            font2.drawText(c, tutorialX, tutorialY, tutorialText, fadePaint);
        }

        // Counted here so update can estimate the frame rate.
        fpsCounter++;
    }

    /******************** END LEVEL OVERLAY METHODS */

    private void endLevel(int status) {
        // Remaining time is frozen for the tally, and the level counts toward the statistics saved
        // later.
        timeleft = remainingMillis;
        levelsPlayed++;
        playtime += elapsedMillis;
        if (status == ELEVEL_LOST) {
            resultBanner = looseStars;
            lose = true;
            ssound.play(R.raw.timeout_darkbell);
        } else {
            resultBanner = winStars;
            lose = false;
            ssound.play(R.raw.crownclaps);
        }

        // The tick counters and the state change together under tickLock so setTickInterval never
        // sees half-reset values.
        synchronized (tickLock) {
            // prepare marking the blobs
            ticksKnt = 0;
            trIndex = 0;
            setTickInterval(700, true);
            state = status;
        }

        // All projectiles are reset so none keeps acting during the tally.
        resetSprites();
    }

    private void clearscr() {
        // Zero height in every pixel and the transparent palette colour; the screen bitmap is
        // refreshed only once it exists.
        Arrays.fill(buffer, (byte) 0);
        Arrays.fill(px, palette[0]);
        if (screen != null) {
            screen.setPixels(px, 0, bufWidth, 0, 0, bufWidth, bufHeight);
        }
    }

    private int levelInGroup() {
        // Position within the group of ten, 0 to 9: level 1 gives 0, level 10 gives 9, level 11
        // gives 0.
        return (currentLevel - 1) % 10;
    }

    private void loadLevel() {
        // Prepare for the next level:
        state = ELEVEL_LOADING;

        // One generator drives all random choices of this level: blob types and sizes, rotation,
        // flipping and placement.
        Random random = new Random();
        // show instructions for a new player
        tutorialMode = gamemode < 2 && currentLevel < 4;
        // Tutorial mode covers modes 0 and 1 on levels below 4. Only level 1 gets the guided steps
        // (tutorialStep 0); levels 2 and 3 keep -1, so projectiles still start and only the
        // crosses and hints are tutorial features.
        tutorialStep = -1;
        if (tutorialMode) {
            tutorialStep = currentLevel == 1 ? 0 : -1;
            tutorialText = "";
        }

        // Levels come in groups of ten; groups 0 to 9, levels 1 to 100, use fixed themes, later
        // levels a random theme. Level 37 gives group 3 and position 6.
        final int groupIndex = (currentLevel - 1) / 10;
        final int inGroup = levelInGroup();
        final boolean fixedThemes = groupIndex < 10;

        final SpriteSet theme;
        final int themeIndex;
        if (fixedThemes) {
            theme = levels.loadTheme(groupIndex);
            themeIndex = groupIndex;
        } else {
            theme = levels.randomTheme();
            themeIndex = levels.getCurrentIndex();
        }

        backdrop = theme.image;
        palette = theme.pixels;
        // palette refers to the theme's own array, so the alpha of its entry 0 is cleared in
        // place.
        palette[0] &= 0x00ffffff;
        imgTileBW = theme.frames;
        selectorSprite = theme.overlay;

        // Level data is indexed by theme; the blob count comes from the position inside the group.
        final LevelInfo lev = levelset.levels[themeIndex];
        if (fixedThemes) {
            levelTitle = lev.name;
        } else levelTitle = "BEST GAMERS AREA";
        messPopSmall.setText(levelTitle);

        blobCount = lev.blobCounts[inGroup];
        // The tenth level of each group is a bonus level with a theme-specific shape and the blob
        // count from the table.
        final boolean bonus = inGroup == 9;
        threshold = lev.threshold;

        // Assemble the sprites arsenal of the level
        activeSprites = new Projectile[lev.enemies.length];
        int spriteCnt = 0;
        for (SpriteSpawn s : lev.enemies) {
            Projectile sprite = null;
            switch (s.kind) {
                case 0: sprite = timerSprite; break;
                case 1: sprite = bulbSprite; break;
                case 2: sprite = evilSprite; break;
                case 3: sprite = evilSprite2; break;
                case 4: sprite = meteorSprite; break;
                case 5: sprite = meteorSprite2; break;
                case 6: sprite = crawler; break;
                case 7: sprite = crawler2; break;
                case 8: sprite = magnet; break;
                case 9: sprite = grenade; break;
                case 10: sprite = magnet2; break;
                case 11: sprite = snake; break;
                default: break;
            }
            // Every kind used by a level must be 0 to 11, because sprite is used without a null
            // check.
            sprite.setTiming(s.delay, s.period);
            activeSprites[spriteCnt] = sprite;
            spriteCnt++;
        }

        // clear blobs collection
        for (int i = 0; i < 16; i++) {
            tile[i] = null;
        }
        for (int i = 0; i < 16; i++) {
            goalCells[i] = null;
        }

        ShapeLibrary lib = ShapeLibrary.getInstance();
        // bounding box of the complex shape
        int minX = 1000000, minY = 1000000, maxX = 0, maxY = 0;

        if (!bonus) {
            // Mode 0 removes a blob when more than two, mode 2 adds two, and random themes add one
            // per 60 levels; e.g. level 125 in mode 2 with a table count of 8 gives 8 + 2 + 2 =
            // 12.
            if (gamemode == 0 && blobCount > 2) blobCount--;
            if (gamemode == 2) blobCount += 2;
            if (!fixedThemes) blobCount += currentLevel / 60;
            // The cap matches the 16 slots in tile and goalCells.
            if (blobCount > 16) blobCount = 16;
        }

        int placed = 0;
        // random rotation of the shapes
        int shapeIndex = random.nextInt(4) * 4;
        float angleSin = FloatMath.sin(0.3926991F * shapeIndex);
        float angleCos = FloatMath.cos(shapeIndex * 0.3926991F);

        int[] col = new int[4]; // color ranges
        int[] transl = new int[7]; // tile sizes

        // Shapes are added until blobCount blobs are placed: first a theme shape on bonus levels
        // or one picked by blobCount, then further shapes from pickBonus, each flipped vertically
        // half the time.
        while (placed < blobCount) {
            Shape shape;
            if (placed == 0) {
                if (bonus) shape = lib.getShape(themeIndex);
                else shape = lib.pickByParity(blobCount);
            } else {
                shape = lib.pickBonus();
                if (random.nextBoolean()) {
                    for (ShapeCell cell : shape.cells) {
                        cell.row = cell.row * -1;
                    }
                }
            }

            // Four random high-byte values per shape: draws above 5 become 0, so 0 comes up half
            // the time and 1 to 5 a tenth each.
            for (int i = 0; i < col.length; i++) {
                int colorIndex = random.nextInt(10);
                if (colorIndex > 5) colorIndex = 0;
                col[i] = colorIndex << 8;
            }
            // Size choices by low byte: 2 becomes 2, 4 or 6; 4 becomes 2 or 4; 6 stays 6 under
            // four blobs, else 4 or 6.
            transl[2] = random.nextInt(3) + 1 << 1;
            transl[4] = random.nextInt(2) + 1 << 1;
            if (blobCount < 4) {
                transl[6] = 6;
            } else {
                transl[6] = random.nextInt(2) + 2 << 1;
            }

            for (ShapeCell cellrel : shape.cells) {
                if (placed == blobCount) break;

                int tileRef = cellrel.type & 0xffff;
                // Only canRotate shapes with keys below 0xf000 are restyled: the old high byte
                // selects a col entry and the low byte a transl entry. Key 0x0104 with col[1] =
                // 0x0300 and transl[4] = 2 becomes 0x0302.
                if (shape.canRotate && (0xff00 & tileRef) < 0xf000) {
                    int size = transl[tileRef & 0xff];
                    tileRef = col[tileRef >> 8] | size;
                }
                TileBitmap t = tileRefs.get(tileRef);
                // A key without a heightmap is logged and the cell skipped without counting it as
                // placed.
                if (t == null) {
                    Log.e(LOG_TAG, "No heightmap for this blob type: " + Integer.toHexString(tileRef));
                } else {
                    // The decoration bits 16 to 23 of the cell type are kept next to the heightmap
                    // key.
                    tile[placed] = new Tile(tileRef | cellrel.type & 0xff0000, t);
                    int px;
                    int py;
                    // canMirror shapes are rotated by the chosen angle and rounded back to grid
                    // cells; others keep their cell offsets.
                    if (shape.canMirror) {
                        float fx = cellrel.col * angleCos - cellrel.row * angleSin;
                        float fy = cellrel.row * angleCos + cellrel.col * angleSin;
                        px = Math.round(fx);
                        py = Math.round(fy);
                    } else {
                        px = cellrel.col;
                        py = cellrel.row;
                    }

                    // Bounding box in grid cells, used to fit the shape on the field.
                    if (px < minX) minX = px;
                    if (py < minY) minY = py;
                    if (px > maxX) maxX = px;
                    if (py > maxY) maxY = py;

                    tile[placed].place(px, py);
                    placed++;
                }
            }
        }

        // Select random place on screen
        int blobLeft = -minX + 1;
        int blobTop = -minY + 1;
        // The offsets put the shape's top-left cell at column and row 1, then shift it randomly
        // within the room left before the last two columns or rows. With 8 columns and x from -1
        // to 2: blobLeft 2, maxX + blobLeft = 4, so nextInt(2) adds 0 or 1.
        blobLeft += random.nextInt(cols - 2 - (maxX + blobLeft));
        blobTop += random.nextInt(rows - 2 - (maxY + blobTop));

        // move these tiles to the displayed field
        int cellIdx = 0;
        for (Tile t : tile) {
            if (t == null) break;

            int px = t.gridX + blobLeft;
            int py = t.gridY + blobTop;
            // Grid cell to pixel centre, e.g. column 3 with 40 pixel cells gives 140.
            t.place(midCellW + cellW * px, midCellW + cellW * py);
            // The goal keeps the blob type, its absolute grid cell, and its cell offset within the
            // shape.
            goalCells[cellIdx] = new ShapeCell(t.type, px, py, t.gridX, t.gridY);
            cellIdx++;
        }

        // Render the goal into the flash bitmap
        clearscr();
        updateBlobs(false);
        Canvas flash = new Canvas(fadeBitmap);
        flash.drawColor(0, PorterDuff.Mode.CLEAR);
        if (halfHeight) {
            flash.save();
            flash.scale(1.0F, 2.0F);
            flash.drawBitmap(screen, 0.0F, 0.0F, filterPaint);
            flash.restore();
        } else flash.drawBitmap(screen, 0.0F, 0.0F, paint);
        blobFeedback(flash);
        clearscr();

        // Each enemy gets the live tile array and count, so its effects act on the same blob
        // objects the player moves.
        evilSprite.setTargets(tile, blobCount);
        evilSprite2.setTargets(tile, blobCount);
        meteorSprite.setTargets(tile, blobCount);
        meteorSprite2.setTargets(tile, blobCount);
        crawler.setTargets(tile, blobCount);
        crawler2.setTargets(tile, blobCount);
        magnet.setTargets(tile, blobCount);
        magnet.setAttraction(true, 500, cellW * 2.5F);
        grenade.setTargets(tile, blobCount);
        magnet2.setTargets(tile, blobCount);
        magnet2.setAttraction(true, 500, cellW * 2);
        snake.setTargets(tile, blobCount);
        System.gc();

        // Pay unit: 5 blobs in mode 1 give 40; mode 0 gives 20, mode 2 gives 80.
        pointBase = blobCount << 3;
        if (gamemode == 0) {
            pointBase >>= 1;
        } else if (gamemode == 2) {
            pointBase <<= 1;
        }

        // A new track starts only if none is playing and music is on.
        playNextTrack();

        // The first level of a group shows its intro slides when they exist; the level then waits
        // in the intro state, and startLevel is not called here in that case.
        if (inGroup == 0) {
            introFrames = introAnim.loadSlides(groupIndex);
            if (introFrames == null) {
                startLevel();
            } else {
                titleX = width - font.measure(levelTitle) >> 1;
                introStep = -1;
                introStart = System.currentTimeMillis();
                state = ELEVEL_INTRO;
            }
        } else {
            startLevel();
        }
    }

    /* SPRITE HELPER METHODS */

    private void resetSprites() {
        for (Projectile sprite : activeSprites) {
            sprite.reset();
        }
    }

    private void update() {
        long ms = System.currentTimeMillis();

        // Every 50 frames: 50 * 10000 / elapsed, e.g. 2500 ms gives 200 and 5000 ms gives 100.
        if (fpsCounter == 50) {
            int millis = (int) (ms - fpsStart);
            fps = fpsCounter * 10000 / millis;
            fpsCounter = 0;
            fpsStart = ms;
        }

        // Start phase ends at phaseDeadline: blobs scatter and the drop phase lasts another 1000
        // ms.
        if (state == ELEVEL_STARTLEVEL && ms >= phaseDeadline) {
            ssound.play(R.raw.shufflewave);
            state = ELEVEL_DROPBLOBS;
            scatterBlobs();
            phaseDeadline += 1000L;
        }

        if (state == ELEVEL_DROPBLOBS && ms >= phaseDeadline) {
            phaseDeadline = Long.MAX_VALUE;
            state = ELEVEL_PLAYING;

            // In the guided tutorial no projectile starts and label 0 is not shown.
            if (tutorialStep == -1) {
                // this releases the projectiles
                for (Projectile s : activeSprites) {
                    s.start();
                }
                labels.show(0, height >> 1);
            }
        }

        // tween detail value
        if (currentDetailValue != targetDetailValue) {
            long passed = System.currentTimeMillis() - detailStart;
            long clamped = passed >= detailDuration ? detailDuration : passed;
            int prev = targetDetailPrev;
            currentDetailValue = (int) clamped * (targetDetailValue - targetDetailPrev) / detailDuration + prev;
        }

        // Measured from startTimer, so the start and drop phases use up part of the time limit.
        elapsedMillis = System.currentTimeMillis() - timerStart;

        if (state == ELEVEL_PLAYING) {
            remainingMillis = timeLimit - elapsedMillis;

            // At time out the field is checked one last time; if that does not win, the level is
            // lost.
            if (remainingMillis < 0L) {
                remainingMillis = 0L;
                checkLevelEnd();
                if (state != ELEVEL_WON) endLevel(ELEVEL_LOST);
            }
        }

        if (state == ELEVEL_WON || state == ELEVEL_LOST) {
            int multipl = (int) (ms - t0) / tkInterval;

            // The particle emitter follows the blob sent off in the last step.
            if (partsSystem.active && trIndex > 0) {
                partsSystem.y = tile[trIndex - 1].y;
            }

            // One tally step per tick: first each blob leaves, matched ones upward for score 22
            // each and others downward; then time is converted, then bulbs, then the message
            // state.
            if (multipl > ticksKnt) {
                if (blobCount > trIndex) {
                    Tile darb = tile[trIndex++];
                    int destY;
                    if (darb.matched) {
                        addScore(22);
                        destY = -200;
                    } else destY = height + 200;
                    darb.animateTo(darb.x, destY, 1024);

                    if (ticksKnt == 0) partsSystem.start(darb.x, darb.y);
                    else {
                        partsSystem.x = darb.x;
                        partsSystem.y = darb.y;
                    }
                } else {
                    if (partsSystem.active) partsSystem.stop();

                    // Each step takes 5000 ms for 25 score while more than 1000 ms remain; 12000
                    // ms gives three steps, 7000, 2000, then 0.
                    if (timeleft > 1000L) { // remaining time gets converted into score
                        timeleft -= 5000L;
                        addScore(25);
                        labels.showWithDuration(9, height >> 1, 700L);
                        if (timeleft < 0L) timeleft = 0L;
                    } else if (board.bulbCount > 0) { // unused bulbs give score too
                        addScore(15);
                        labels.showWithDuration(10, height >> 1, 700L);
                        board.bulbCount--;
                    } else { // Last round
                        // Only a won level advances currentLevel, and progress is saved once the
                        // tally ends.
                        if (!lose) currentLevel++;
                        if (!tipDisplayed && gfx != 0 && fps < 200) {
                            showMessage("TIP! Improve the performance: set GFX:NORMAL in the main menu!");
                            tipDisplayed = true;
                        }

                        state = ELEVEL_MESSAGE;
                        savePrefs(SAVEPREFS_ONLEVCOMPL);
                        int anim;
                        if (!lose) anim = starCount + 3;
                        else anim = 3;
                        ssound.play(R.raw.fx_scorelast);
                        labels.showWithDuration(anim, height >> 1, 3000L);
                    }
                }

                // Stars are levelScore divided by blobCount² * 22 / 2, at most 5; with 5 blobs the
                // divisor is 275, so 660 points give 2 stars.
                int szerva = blobCount * blobCount * 22 >> 1;
                int osszehasonlit = levelScore / szerva;
                if (osszehasonlit > 5) starCount = 5;
                else starCount = osszehasonlit;
                ticksKnt++;
            }
        }

        if (state != ELEVEL_LOADING) updateBlobs(true);
    }

    private void showTitle() {
        // The continue item is enabled only when a saved level exists.
        overlay.setItemEnabled(1, currentLevel > 0);
        state = ELEVEL_OVERLAY;
    }

    private String[] findTracks() {
        String[] result;

        // Without mounted external storage there is no soundtrack and null is returned.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.i(LOG_TAG, "No SDCard mounted.");
            return null;
        }

        File mp3dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/gamestudio/blobrain");
        // Creates the directory so it exists for the downloads as well.
        mp3dir.mkdirs();
        result = mp3dir.list(new Mp3Filter());
        if (result == null || result.length == 0) {
            Log.i(LOG_TAG, "No music here: " + mp3dir.toString());
            return null;
        }

        // trackIndex points at the title track when present, otherwise at 0; names are turned into
        // absolute paths.
        trackIndex = 0;
        for (int i = 0; i < result.length; i++) {
            if (TITLE_TRACK.equals(result[i])) trackIndex = i;
            result[i] = mp3dir.getAbsolutePath() + "/" + result[i];
        }

        return result;
    }

    private void playNextTrack() {
        if (!player.isPlaying() && musicPlay) {
            if (tracks == null) {
                Log.i(LOG_TAG, "Cannot play the music, theres no soundtrack.");
            } else {
                // Arrays.asList is backed by the array, so the shuffle reorders tracks itself; the
                // track played is whichever lands at trackIndex.
                Collections.shuffle(Arrays.asList(tracks));
                playTrack(tracks[trackIndex]);
            }
        }
    }

    private void stopMusic() {
        if (player.isPlaying()) {
            player.stop();
        }
    }

    public void startLevel() {
        // Per-level counters reset; collected bulbs do not carry over between levels.
        board.bulbCount = 0;
        levelScore = 0;
        starCount = 0;
        matchPercent = 0;

        ssound.play(R.raw.fx_brstart2);

        // Each blob flies from the centre of the field to the position loadLevel gave it, over
        // 1000 ms.
        for (int b = 0; b < blobCount; b++) {
            int x = tile[b].x;
            int y = tile[b].y;
            // blobs start from center of screen
            tile[b].place(width >> 1, height >> 1);
            tile[b].update();
            tile[b].animateTo(x, y, 1000);
        }

        long startDelay = 5000L;
        // Level 1 gets an 8000 ms start phase instead of 5000 ms.
        if (currentLevel == 1) startDelay = 8000L;
        // The field is in the start phase until one second before the end of startDelay; the drop
        // phase then lasts 1000 ms.
        phaseDeadline = System.currentTimeMillis() + startDelay - 1000L;

        long biasFactor = 6000L;
        if (gamemode == 0 || tutorialMode) biasFactor = 10000L;
        else if (gamemode == 2) biasFactor = 3000L;
        // Time limit: start delay plus a per-blob allowance; 5 blobs in mode 1 after level 1 give
        // 5000 + 6000 * 6 = 41000 ms.
        startTimer(startDelay + biasFactor * (blobCount + 1));

        state = ELEVEL_STARTLEVEL;

        // The tenth level of a group gets a different headline.
        if (levelInGroup() < 9) messPopBig.setText("LEVEL " + currentLevel);
        else messPopBig.setText("FINAL LEVEL OF");

        // don't show it in tutorial mode
        if (tutorialStep == -1) {
            // Outside the guided tutorial the big headline and label 12 show for 8 s; the small
            // line shows in both cases, reading "TUTORIAL" in the guided tutorial.
            messPopBig.show(height - width * 49 / 320, 8000L);
            labels.showWithDuration(12, height - width * 18 / 320, 8000L);
        } else messPopSmall.setText("TUTORIAL");
        messPopSmall.show(height - width * 13 / 320, 8000L);
    }

    public boolean isResumable() {
        // True for the start, drop and play states.
        return state >= ELEVEL_STARTLEVEL && state <= ELEVEL_PLAYING;
    }

    public void setGameMode(int d) {
        // Stores the mode and mirrors it in overlay item 9; savePrefs skips the write during
        // construction.
        gamemode = d;
        savePrefs(SAVEPREFS_ONMENU);
        overlay.setItemChoice(9, d);
    }

    public void showPickupAt(int x, int y) {
        partsSystem.start(x, y);
        ssound.play(R.raw.pickup_drop);
    }

    public void releaseBlob(int j, int destX, int destY) {
        partsSystem.stop();
        // The released blob snaps to the nearest cell centre.
        moveBlob(tile[j], destX, destY, 512);
        ssound.play(R.raw.release_drop);
    }

    public void setTickInterval(int value, boolean inserted) {
        // Ignored when the interval is unchanged unless inserted is set. Moving t0 back by
        // ticksKnt intervals keeps the tick count: with 4 ticks done and 350 ms, t0 is now - 1400,
        // so the next tick comes 350 ms later.
        if (inserted || value != tkInterval) {
            synchronized (tickLock) {
                t0 = System.currentTimeMillis() - ticksKnt * value;
                tkInterval = value;
            }
        }
    }

    public void startTimer(long millis) {
        timerStart = System.currentTimeMillis();
        timeLimit = millis;
        elapsedMillis = 0L;
        remainingMillis = timeLimit - elapsedMillis;
        // The tutorial message schedule in drawScreen counts from this moment unless introStep is
        // -1.
        if (introStep != -1) {
            tutorialDeadline = timerStart;
        }
    }

    public void killSprite(Projectile sprite) {
        // Destroys the hit projectile and pays 7 units.
        ssound.play(R.raw.fx_meteorkill);
        sprite.destroy();
        addScore(7);
    }

    @Override
    public void onProjectileLanded(Projectile sprite, int posx, int posy) {
        // The big spider, meteors and grenade act on an area; every other projectile acts on one
        // nearby blob.
        if (sprite == crawler2 || sprite == meteorSprite || sprite == meteorSprite2 || sprite == grenade) {
            if (ssound.isEnabled()) {
                if (sprite != meteorSprite && sprite != meteorSprite2) {
                    if (sprite == grenade) {
                        ssound.play(R.raw.fx_grenadeblast);
                    } else {
                        ssound.play(R.raw.fx_spiderputnet);
                    }
                } else {
                    ssound.play(R.raw.fx_meteorexplode);
                }
            }

            // Loops over all tile slots and stops at the first empty one.
            Random random = new Random();

            // Other pieces move in opposite direction of the explosion.
            for (int i = 0; i < tile.length; i++) {
                Tile t = tile[i];
                if (t == null) return;

                float distance = BitmapUtils.distance(t.x, t.y, posx, posy);
                // The big spider nets every blob within radCrawler and moves none.
                if (sprite == crawler2 && distance < radCrawler) {
                    t.netted = true;
                } else {
                    // Blobs are pushed to twice their offset from the impact; blobs closer than
                    // one cell get a random push instead.
                    int pushX = (t.x - posx) * 2;
                    int pushY = (t.y - posy) * 2;

                    // Some randomizing effect when they are near to the center
                    if (distance < cellW) {
                        pushX = cellW * random.nextInt(2);
                        pushY = (random.nextInt(2) + 1) * cellW;
                    }

                    // Only meteors within radMeteor and the grenade within radGrenade move blobs,
                    // snapped to a cell over 1000 ms.
                    if ((sprite == meteorSprite || sprite == meteorSprite2) && distance < radMeteor
                            || sprite == grenade && distance < radGrenade) {
                        moveBlob(t, pushX + posx, pushY + posy, 1000);
                    }
                }
            }
            return;
        }

        // find the nearest blob
        int i = BitmapUtils.findNearest(tile, posx, posy, cellW >> 1, -1);
        if (i != -1) {
            // Spider and snake net the blob; the other single-target enemies throw it to a random
            // cell.
            if (sprite == crawler) {
                ssound.play(R.raw.fx_spiderputnet);
                tile[i].netted = true;
            } else if (sprite == snake) {
                ssound.play(R.raw.fx_snakeoff);
                tile[i].netted = true;
            } else {
                ssound.play(R.raw.fx_eblast2);
                // Select random position
                Random n = new Random();
                tile[i].animateTo(n.nextInt(cols) * cellW + midCellW, n.nextInt(rows) * cellW + midCellW, 1000);
            }
        }
    }

    @Override
    public void onBlobPulled(Projectile sprite, Tile blob, int x, int y) {
        // A pulled blob is moved to the pull position, snapped to a cell.
        moveBlob(blob, x, y, 500);
    }

    public void showMessage(String message) {
        // Clears the banner, fills it with a translucent dark background and lays out the message
        // wrapped to the banner width; label 11 then shows it for 10 s.
        Canvas c = new Canvas(bannerSprite);
        c.drawColor(0, PorterDuff.Mode.CLEAR);
        c.drawColor(0xE0000000);
        c.translate(4.0F, 4.0F);
        new StaticLayout(message, messagePaint, bannerSprite.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F,
                false).draw(c);
        labels.showWithDuration(11, textY, 10000L);
    }

    @Override
    public void onProgress(String name, int percent) {
        // Each progress report redraws the banner and restarts its 10 s display.
        showMessage("Downloading " + name + "... %" + percent);
    }

    @Override
    public void onError(String name, String error) {
        showMessage("Download error (" + name + "):" + error);
    }

    public void setRunning(boolean state) {
        // Only the flag changes; run leaves its loop after the current frame.
        running = state;
    }

    public void setAudioOptions(boolean music, boolean sfx) {
        musicPlay = music;
        ssound.setEnabled(sfx);
        // Overlay item 3: 0 when music is on, 1 for effects only, 2 for both off.
        int listItem = 0;
        if (!music && sfx) listItem = 1;
        else if (!music && !sfx) listItem = 2;
        overlay.setItemChoice(3, listItem);
        savePrefs(SAVEPREFS_ONMENU);
    }

    /**
     * Each goal cell is claimed by at most one unmatched blob of the same type whose rounded grid
     * position equals the cell's column and row; matched flags drive the check marks and the
     * tally.
     */
    public void countMatches() {
        // reset flags
        for (int blobCnt = 0; blobCnt < blobCount; blobCnt++) {
            tile[blobCnt].matched = false;
        }

        int matches = 0;
        for (ShapeCell cell : goalCells) {
            if (cell == null) break;

            for (int blobCnt = 0; blobCnt < blobCount; blobCnt++) {
                if (!tile[blobCnt].matched && tile[blobCnt].type == cell.type
                        && Math.round((float) (tile[blobCnt].x - midCellW) / cellW) == cell.col
                        && Math.round((float) (tile[blobCnt].y - midCellW) / cellW) == cell.row) {
                    tile[blobCnt].matched = true;
                    matches++;
                    break;
                }
            }
        }

        // Integer percentage, e.g. 3 of 4 blobs give 75.
        matchPercent = matches * 100 / blobCount;
    }

    /*************** PREFS ********************/

    public void setGfx(int d) {
        gfx = d;
        savePrefs(SAVEPREFS_ONMENU);
        overlay.setItemChoice(6, d);

        boolean wasHalfHeight = halfHeight;

        // Setting 0 halves the vertical resolution; 1 and 2 use full height; other values keep the
        // previous buffer settings.
        switch (d) {
            case 0:
                // half vertical resolution
                gfxSizeDec = 1;
                filterPaint.setFilterBitmap(false);
                halfHeight = true;
                break;
            case 1:
            case 2:
                gfxSizeDec = 0;
                filterPaint.setFilterBitmap(false);
                halfHeight = false;
                break;
            default:
                break;
        }

        // Buffer, px and screen are rebuilt on first use or when the height mode changes, and all
        // heightmaps are released and switched to match.
        if (buffer == null || wasHalfHeight != halfHeight) {
            for (int i = 0; i < tileRefs.size(); i++) {
                TileBitmap t = tileRefs.get(tileRefs.keyAt(i));
                t.release();
                t.setHalfHeight(halfHeight);
            }
            bufWidth = width;
            bufHeight = height >> gfxSizeDec;
            buffer = new byte[bufWidth * bufHeight];
            BitmapUtils.recycle(screen);
            System.gc();
            screen = Bitmap.createBitmap(bufWidth, bufHeight, Bitmap.Config.ARGB_8888);
            px = new int[screen.getWidth() * screen.getHeight()];
        }
    }

    /************* THE TOUCH LISTENER **********/

    public void onTouch(int x, int y) {
        // Every active sprite is hit-tested, so a single touch can handle several overlapping
        // sprites.
        for (Projectile s : activeSprites) {
            if (s.hitTest(x, y)) {
                if (s == bulbSprite) collectBulb();
                else if (s == timerSprite) {
                    // The timer pickup adds 10 s, or 4 s in mode 2; addTime also lowers the pay
                    // unit.
                    int timerAdd = 10000;
                    if (gamemode == 2) timerAdd = 4000;
                    addTime(timerAdd);
                    timerSprite.destroy();
                } else if (s == evilSprite) killEvil();
                else if (s == crawler) killSpider();
                else if (s == crawler2) killBigSpider();
                else if (s == grenade) catchGrenade();
                else if (s == magnet) discoOff();
                else if (s == evilSprite2) killSkull();
                else if (s == meteorSprite || s == meteorSprite2) killSprite(s);
                else if (s == magnet2) killUfo();
            }
        }
    }

    @Override
    public void onComplete(String name) {
        showMessage(name + " downloaded.");
        // Rescanning picks up the new file, so it can be chosen by later calls to playNextTrack.
        tracks = findTracks();
    }

    public void setFullVersion(boolean full) {
        unlocked = full;
        versionLabel = "v" + resources.getString(R.string.app_version);
        // The free version gets an unlock icon in the top-right corner; unlockRect is its area.
        // run relies on this method having run, since it draws versionLabel and, when not
        // unlocked, unlockIcon.
        if (!unlocked) {
            versionLabel = versionLabel + " FREE";
            unlockIcon = BitmapFactory.decodeResource(resources, R.drawable.unlock);
            unlockRect = new Rect(width - unlockIcon.getWidth(), 0, width, unlockIcon.getHeight());
        }
    }

    public void checkLevelEnd() {
        // Only acts during play. On a win endLevel runs before addScore, so the 22 bonus counts
        // toward levelScore and the stars; marks are shown either way.
        if (state == ELEVEL_PLAYING) {
            countMatches();
            if (matchPercent >= 100) {
                endLevel(ELEVEL_WON);
                addScore(22);
                labels.show(1, height >> 1);
            } else if (tutorialMode && tutorialStep == -1) {
                tutorialText = resources.getString(R.string.tut_ing_usebulb);
                tutorialY = dashHeight + 5;
                tutorialX = 5;
            }

            showMarks();
        }
    }

    public void savePrefs(int group) {
        // Nothing is written while the constructor applies the stored settings.
        if (loading) return;

        SharedPreferences.Editor se = context.getSharedPreferences("BlobGameData", Context.MODE_PRIVATE).edit();
        switch (group) {
            case SAVEPREFS_ONLEVCOMPL:
                se.putInt("Level", currentLevel);
                se.putInt("Score", score);
                se.putInt("LevelsPlayed", levelsPlayed);
                se.putLong("TotalPlayTime", playtime);
                break;
            case SAVEPREFS_ONMENU:
                se.putBoolean("Music", musicPlay);
                se.putBoolean("Sfx", ssound.isEnabled());
                se.putInt("Gfx", gfx);
                se.putInt("GameMode", gamemode);
                break;
            default:
                break;
        }
        // commit writes synchronously, on the calling thread.
        se.commit();
    }

    /************ INITIAL BLOB FUNCTIONS ************/

    public void scatterBlobs() {
        // Each blob goes to a random cell over 1000 ms; several may land on the same cell.
        Random randy = new Random();
        for (int b = 0; b < blobCount; b++) {
            int x = randy.nextInt(cols) * cellW + midCellW;
            int y = randy.nextInt(rows) * cellW + midCellW;
            tile[b].animateTo(x, y, 1000);
        }
    }

    public void adjustDetail(int d) {
        // The target is d - 4, limited to 0 to 64: d 30 gives 26, d 2 gives 0, d 100 gives 64.
        int target = 64;
        int value = d - 4;
        if (value < 0) value = 0;
        if (value <= 64) target = value;

        if (targetDetailValue != target) {
            // Falling values tween for 30 ms per step, at most 1200 ms, e.g. 40 down to 0 takes
            // 1200 ms; rising values take 100 ms.
            if (target < currentDetailValue) detailDuration = (currentDetailValue - target) * 30;
            else detailDuration = 100;
            if (detailDuration > 1200) detailDuration = 1200;

            targetDetailValue = target;
            targetDetailPrev = currentDetailValue;
            detailStart = System.currentTimeMillis();
        }
    }

    public void killEvil() {
        ssound.play(R.raw.evilkill);
        evilSprite.destroy();
        addScore(5);
    }

    public void addScore(int adder) {
        // pointBase 40 with adder 22 gives 110 points, added to both the level and total score and
        // shown in label 2 for 700 ms.
        int points = pointBase * adder >> 3;

        levelScore += points;
        score += points;
        ssound.play(R.raw.fx_scoreadd2);
        bonusDigits.setValue(points);
        labels.showWithDuration(2, dashHeight + (height >> 1), 700L);
    }

    public void killUfo() {
        ssound.play(R.raw.fx_ufokill);
        magnet2.destroy();
        addScore(5);
    }

    public void addTime(int millis) {
        timeLimit += millis;
        ssound.play(R.raw.fx_addtime);
        // Each time pickup lowers the pay unit by 4 while it is above 8, e.g. 40 becomes 36.
        if (pointBase > 8) pointBase -= 4;
    }

    public void killSpider() {
        ssound.play(R.raw.fx_spiderkill);
        crawler.destroy();
        addScore(6);
    }

    public void killBigSpider() {
        ssound.play(R.raw.fx_spiderkill);
        crawler2.destroy();
        addScore(7);
    }

    public void catchGrenade() {
        ssound.play(R.raw.fx_grenadecatch);
        grenade.destroy();
        addScore(8);
    }

    public void discoOff() {
        ssound.play(R.raw.fx_discoff);
        magnet.destroy();
        addScore(5);
    }

    public void killSkull() {
        ssound.play(R.raw.evilkill);
        evilSprite2.destroy();
        addScore(10);
    }

    public void requestRestart() {
        restartPending = true;
    }

    public void resetGame() {
        currentLevel = 1;
        score = 0;
        requestRestart();
    }

    public void collectBulb() {
        ssound.play(R.raw.fx_collected);
        bulbSprite.destroy();
        // Up to 3 bulbs are kept; further ones pay 15 units instead.
        if (board.bulbCount < 3) board.bulbCount++;
        else addScore(15);
    }

    public void triggerFlash() {
        // Consumes a bulb and shows the goal picture over the field for 400 ms, then fades it out
        // over flashDuration; without bulbs nothing happens.
        if (board.bulbCount != 0) {
            board.bulbCount--;
            ssound.play(R.raw.litecrash);
            flashStart = System.currentTimeMillis();
            flashEnd = flashStart + flashDuration + 400L;
        }
    }

    public void showMarks() {
        // The check marks stay opaque for 1000 ms and then fade over markFadeDuration.
        markStart = System.currentTimeMillis();
        markEnd = markStart + markFadeDuration + 1000L;
    }

    public boolean onBackPressed() {
        boolean atTitle = false;
        // On the result screen of a won level back only speeds the tally to 350 ms steps; in other
        // game states it stops sprites, particles, labels and music and returns to the overlay. It
        // returns true only when the overlay was already showing.
        if (state != ELEVEL_OVERLAY) {
            if (state == ELEVEL_WON) {
                setTickInterval(350, false);
            } else {
                resetSprites();
                partsSystem.stop();
                labels.hideAll();
                stopMusic();
                showTitle();
            }
        } else {
            atTitle = true;
        }
        return atTitle;
    }

    /********************* THREAD RUN */

    @Override
    public void run() {
        while (running) {
            Canvas c = null;
            try {
                // lockCanvas can return null, so drawing happens only with a canvas, and the
                // canvas is always posted in finally.
                c = surfaceHolder.lockCanvas(null);
                synchronized (surfaceHolder) {
                    if (c != null) {
                        // A pending restart is handled first, so the frame already draws the new
                        // level.
                        if (restartPending) {
                            loadLevel();
                            restartPending = false;
                        }

                        switch (state) {
                            case ELEVEL_OVERLAY:
                                overlay.draw(c);
                                if (!unlocked) {
                                    c.drawBitmap(unlockIcon, unlockRect.left, unlockRect.top, paint);
                                }
                                labels.draw(c);
                                // this is the version info
                                c.drawText(versionLabel, 4.0F, 10.0F, textPaint);
                                break;
                            case ELEVEL_INTRO:
                                showIntro(c);
                                break;
                            default:
                                update();
                                drawScreen(c);
                                break;
                        }
                    }
                }
            } finally {
                if (c != null) surfaceHolder.unlockCanvasAndPost(c);
            }
        }

        // After the loop ends the downloader and media player are released and the context,
        // resources and holder references are cleared.
        downloader.stopDownloads();
        downloader.clearInstance();

        if (player.isPlaying()) player.stop();
        player.release();
        context = null;
        resources = null;
        surfaceHolder = null;
    }
}
