package com.Lanberia.Moorhuhn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

import unnamed.ScreenDimRunnable;
import unnamed.KeyFilter;
import unnamed.GameEngine;
import unnamed.GameWebView;
import unnamed.BrowserWebViewClient;
import unnamed.MenuTable;
import unnamed.AssetCache;
import unnamed.ConnectionBridge;
import unnamed.BitmapCanvas;
import unnamed.ObjectTable;
import unnamed.GameHandler;
import unnamed.OkClickListener;
import unnamed.MenuShowRunnable;
import unnamed.BrightScreenRunnable;
import unnamed.CancelClickListener;
import unnamed.MenuHideRunnable;

public class Moorhuhn extends Activity implements SensorEventListener {

	static int dialogTextSlot;
	static int dialogStyle;
	static int dialogExtraArg;
	
	public static String userAgent;

	public static GameEngine gameEngine;

    /**
     * Energy Manager, used to manage PowerLocks and therefore the
     * backlight of the device.
     */
    private static PowerManager powerManager;

    /**
     * SensorManager, used to manage accelerometer data.
     */
    private static SensorManager sensorManager;

    /**
     * Accelerometer sensor.
     */
    private static Sensor accelerometer;

    public static Moorhuhn instance = null;
    
    public static Context appContext;
	
    public static AssetCache assetCache;

	public static int spareCounterQ = 0;
	public static int spareCounterR = 0;
    
    protected static PowerManager.WakeLock dimWakeLock;
    protected static PowerManager.WakeLock brightWakeLock;
    
    public static GameHandler gameHandler;

    public static boolean debugMode = false;
    
    private static String bundleKeyView = "RapidM-view";

    public static ViewGroup rootLayout = null;
    
	public static boolean visible = true;
	public static boolean contentReady = false;
	public static boolean active = true;

	public static boolean running = true;
	
	public static String assetPrefix = "";
	
	// screen size according to orientation of the screen
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	
	public static boolean gameOver = false;

	public static double scaleX = 1;
	public static double scaleY = 1;

	// state of wake-lock: 1 = bright, 2 = dimmed
	private static int wakeLockState = 0;
	
	// launch url taken from the intent
	public static String launchUrl = null;
	
	// return the width, the smaller of the two screen dimensions
	public static int getShortSide() {
		return shortSide;
	}
	
	// return the height, the larger of the two screen dimensions
	public static int getLongSide() {
		return longSide;
	}
		
	public static int shortSide = 0;
	
	public static int longSide = 0;
	
	public static String orientationStatus = "not defined";	// for logging
	
	public static String webViewUserAgent = null;
	
	private static byte soundState = -1;
		
	private static boolean pausedFlag = false;

    public static String okLabel = "Ok";
	public static String cancelLabel = "Cancel";
	public static String dialogTitle = "";
    
	public static boolean browserOpen = false;
	
    // minimal web browser
	public static GameWebView webView = null;
	
	// input field for text input from user
	public static EditText inputField = null;
	
	// dialog title
	public static Button titleButton = null;

	// dialog main bar
	public static View headerBar = null;

	// "OK" button
	public static Button okButton = null;

	// "cancel" button
	public static Button cancelButton = null;

	// toolbar
	public static LinearLayout toolbar = null;

	// text input dialog box
	public static boolean dialogShowing = false;
	final Activity self = this;	// used by inner classes

	// is the hardware keyboard hidden?
	static boolean keyboardHidden = true;

	// is orientation fixed ("portrait" or "landscape")?
	static boolean orientationFixed = true;
	static boolean turnRequested = false;
	
	// set while the dialog is being closed, so no infinite event loop is created
	public static boolean dialogClosing = false;
	
	// accelerometer data
	private static int sensorThreshold = 100;
	public static int tiltX = 0;
	public static int tiltY = 0;
	public static int tiltZ = 0;

	// Flag for sensor registration.
	private static boolean sensorRegistered = false;

	// the device's features, as the engine asks about them (CLevel.loadWithGameId)
	public static class Platform {
		// true when the device has a touch screen
		public boolean hasTouch() {
			return appContext != null && appContext.getResources().getConfiguration().touchscreen
					!= Configuration.TOUCHSCREEN_NOTOUCH;
		}
	}

	public static final Platform platform = new Platform();
	
	/**
	 * Connection bridge, bound to the game handler.
	 */
	private ConnectionBridge connectionBridge;

	/**
	 * Builds a raw resource identifier of the form "com.Lanberia.Moorhuhn:raw" plus the mangled
	 * name. For "level.dat" with no locale: base becomes "level", insert(1, 'r') gives "lrevel", and
	 * the suffix is appended without a dot, so the result is "com.Lanberia.Moorhuhn:rawlreveldat".
	 * With locale "de" the result is "com.Lanberia.Moorhuhn:rawlrevel_dedat".
	 */
	public static String buildResourceName(String name, String locale) {
		int dot = name.lastIndexOf(".");
		// resource has no suffix?
		String suffix = "";
		// remove " ' " and replace " + " in resource name
		String base = CLevel.replaceAll(CLevel.replaceAll(name, "'", ""), "+", "plus_rm");
		
		// A dot at index 0 does not count as a suffix separator, so ".x" keeps its whole text as
		// the base name.
		if (dot > 0) {
			suffix = name.substring(dot + 1);
			base = base.substring(0, base.lastIndexOf("."));
		}
		// append language suffix, if given
		StringBuffer sb = new StringBuffer(base);

		if (locale != null) {
			sb.append("_");
			sb.append(locale);
		}
		
		// Needs at least one character in sb. An empty name with a null locale throws
		// StringIndexOutOfBoundsException here.
		sb.insert(1, 'r');
		if (!suffix.equals("")) {
			sb.append(suffix);
		}
		sb.insert(0, ":raw");
		sb.insert(0, "Moorhuhn");
		sb.insert(0, "com.Lanberia.");

		return sb.toString();
	}

	/**
	 * Views are shown through the handler (message type 2, key "view"), so this may be called from
	 * any thread. The IDs are the ones resolved by getViewById.
	 */
	public static void showView(int viewID) {
		// send message for showing the view
		Message msg = gameHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putInt("type", 2);
		bundle.putInt("view", viewID);
		msg.setData(bundle);
		gameHandler.sendMessage(msg);
	}

	// request input dialog
	public static void requestDialog(int textSlot,
									 int style,
									 int extraArg) {
		// The arguments are parked in statics before the type-4 message is sent, because
		// showInputDialog and closeInputDialog read them later from there.
		dialogTextSlot = textSlot;
		dialogStyle = style;
		dialogExtraArg = extraArg;
		// send message for opening the dialog
		Message msg = gameHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putInt("type", 4);
		msg.setData(bundle);
		gameHandler.sendMessage(msg);
	}

	// add an overlay view
	public static void addOverlayView(View view) {
		// Every failure is swallowed. For example, adding a view that already has a parent throws
		// IllegalStateException, and the overlay then does not appear.
		try {
			rootLayout.addView(view);
			view.bringToFront();
			view.requestFocus();
			if (view != null) {
				// show keyboard
				if (view == inputField) {
					((InputMethodManager) Moorhuhn.instance
							.getSystemService(Activity.INPUT_METHOD_SERVICE))
							.showSoftInput(inputField,
									InputMethodManager.SHOW_FORCED);
				}
			}
		}
		catch (Exception ex) {
		}
	}
	
	// switch between dim and bright mode
	public static void setScreenDimmed(boolean dimmed) {
		// Both locks are created on first use. powerManager must already be set, which onCreate
		// does before its first call here.
		if (dimWakeLock == null)
			dimWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MySCREEN_DIM_WAKE_LOCK");						
		if (brightWakeLock == null)
			brightWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MySCREEN_BRIGHT_WAKE_LOCK");						
		// screen not already in the requested state?
		if ((dimmed && (wakeLockState != 2)) || (!dimmed && (wakeLockState != 1))) {
			if (dimmed) {
				// remember state of screen
				wakeLockState = 2;
				// dim
				try { brightWakeLock.release(); } catch (Throwable ex) {}
				try { dimWakeLock.acquire(); } catch (Throwable ex) {}
				if (Moorhuhn.instance.gameHandler != null) {
					Moorhuhn.instance.gameHandler.post(new ScreenDimRunnable());
				}
			} else {
                // remember state of screen
                wakeLockState = 1;
                try { dimWakeLock.release(); } catch (Throwable ex) {}
				try { brightWakeLock.acquire(); } catch (Throwable ex) { System.err.println("th " + ex.toString()); }
				if (Moorhuhn.instance.gameHandler != null) {
					Moorhuhn.instance.gameHandler.post(new BrightScreenRunnable());
				}
			}
		}
	}

	// switch view off
	public static void hideView(int viewID) {
		// send message for hiding the view
		Message msg = gameHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putInt("type", 3);
		bundle.putInt("view", viewID);
		msg.setData(bundle);
		gameHandler.sendMessage(msg);
	}
	
	// remove an overlay view
	public static void removeOverlayView(View view) {
		try {
			rootLayout.removeView(view);
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * Menu changes are posted to gameHandler so they run on the handler's thread.
	 */
	public static void setMenuVisible(boolean visible) {

		if (visible) {
			gameHandler.post(new MenuShowRunnable());
		} else {
			gameHandler.post(new MenuHideRunnable());
		}
	}

	// get a view by its logical ID
	public static View getViewById(int id) {
		// Logical IDs: 1 input field, 2 browser, 4 OK, 5 cancel, 6 title, 7 header bar. Any other
		// ID returns null.
		View v = null;
		switch (id) {
			case 2: {
				v = webView;
				break;
			}
			case 1: {
				v = inputField;
				break;
			}
			case 4: {
				v = okButton;
				break;
			}
			case 5: {
				v = cancelButton;
				break;
			}
			case 6: {
				v = titleButton;
				break;
			}
			case 7: {
				v = headerBar;
				break;
			}
		}
		return(v);
	}

	// switch the full-screen flag
	public static void setWindowed(boolean windowed)
	{
		Window win = instance.getWindow();
		if (windowed)
			win.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	// update current screen size when orientation changes
	public static void updateScreenSize() {
		// The display's current size is re-read after an orientation request.
		Display display = ((WindowManager) Moorhuhn.instance.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();
        boolean screenPortrait = h > w;
        boolean baseLandscape = longSide > shortSide;
        // While shortSide < longSide, this swap always leaves w as the long side and h as the
        // short side. For example, 480x800 and 800x480 both give w=800, h=480.
        if (baseLandscape == screenPortrait) {
			int swap = h;
			h = w;
			w = swap;
		}
		// screenWidth keeps its current sense. If it equalled the short side (portrait), it gets
		// the short side again; otherwise it gets the long side.
		if (screenWidth != shortSide) {
			screenWidth = w;
			screenHeight = h;
		} else {
			screenHeight = w;
			screenWidth = h;
		}
		shortSide = h;
		longSide = w;
		System.err.println("mScreenSize (after update) " + screenWidth + "x" + screenHeight);
	}
	
	// set the orientation of the screen
	public static void setOrientation(boolean turn) {
		// After initGameLayout, shortSide <= longSide, so landscapeStart is true. turn=false then
		// requests portrait and turn=true requests landscape.
		boolean landscapeStart = longSide >= shortSide;
		turnRequested = turn;
		int landscape;
		int portrait;
		if (CLevel.sensorOrientation) {
			// let the sensor choose between normal and reversed orientation (API 9 and up)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				landscape = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
				portrait = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			} else {
				landscape = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				portrait = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		} else {
			landscape = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			portrait = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		// A rejected orientation request is swallowed, and orientationStatus and orientationFixed
		// are left unchanged.
		try {
			if (turn) {
				if (landscapeStart) {
					instance.setRequestedOrientation(landscape);
					orientationStatus = "landscape, turned";
				} else {
					instance.setRequestedOrientation(portrait);
					orientationStatus = "portrait, turned";
				}
				orientationFixed = false;
			} else {
				// no turning
				if (landscapeStart) {
					instance.setRequestedOrientation(portrait);
					orientationStatus = "portrait, not-turned";
				} else {
					instance.setRequestedOrientation(landscape);
					orientationStatus = "landscape, not-turned";
				}
				orientationFixed = true;
			}
		} catch  (Exception ex) {
		}
	}
	
	// ensure the asset cache has been created
	public static void ensureAssetCache() {
		if (assetCache == null) {
			assetCache = new AssetCache();
		}
	}
	
	public static void exitApp() {
		// finish this activity and exit
    	instance.finish();
    	// finish() returns before the activity is torn down. System.exit(0) then ends the process
    	// at once, and all static state goes with it.
    	System.exit(0);
   	}
	
	public static boolean isPaused() { return pausedFlag; }
	
	// get a user agent string
	public static String getUserAgent() {
		// Built once and cached; later calls return the same string. For release R, language en,
		// country US, model M and build ID B, the bracket reads "Linux; U; Android R; en-us; M
		// Build/B".
		if (userAgent == null || userAgent.equals("")) {
			// build the OS and language parts
			StringBuffer systemInfo = new StringBuffer();
			
			// add version string from OS
			String ver = Build.VERSION.RELEASE;
			if (ver.length() > 0) {
				// use string returned by OS
				systemInfo.append(ver);
			} else {
				// unknown version, give generic answer
				systemInfo.append("1.0");
			}
			
			// add separator
			systemInfo.append("; ");
	    	
            // add language and country
			Locale loc = Locale.getDefault();
			String lang = loc.getLanguage();
			if (lang != null) {
				// add language (lower-case)
				systemInfo.append(lang.toLowerCase());
				// add country (lower-case)
				String country = loc.getCountry();
				if (country.length() > 0) {
					systemInfo.append("-");
					systemInfo.append(country.toLowerCase());
				}
			} else {
				// default to english language
				systemInfo.append("en");
			}
	    	
			// add model
			String model = Build.MODEL;
			if (model.length() > 0) {
				systemInfo.append("; ");
				systemInfo.append(model);
			}
			String id = Build.ID;
			if (id.length() > 0) {
				systemInfo.append(" Build/");
				systemInfo.append(id);
			}
			
			userAgent = String.format("Mozilla/5.0 (Linux; U; Android %s) " +
					"AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2",
					systemInfo);
		}
		return userAgent;
	}
	
    
	// build options menu
	public void buildOptionsMenu(Menu menu) {
		menu.clear();
		if (browserOpen) {
			// add menu for browser
			menu.add(Menu.NONE, 1, Menu.NONE, cancelLabel);
		} else {
			if (CLevel.hasSprites) {
				buildMenuItems(menu);
			}
		}
	}
	
	private void buildMenuItems(Menu menu) {
		// get the top-level menu set by the game
		int topMenu = ObjectTable.data[MenuTable.table[86]];
		if (topMenu != 0) {
			int subMenu = 87 < MenuTable.table.length ? ObjectTable.data[ObjectTable.index[topMenu] + MenuTable.table[87]] : 0;
			if (subMenu != 0) {			
				int cnt = 85 < MenuTable.table.length ? ObjectTable.data[ObjectTable.index[subMenu] + MenuTable.table[85]] : 0;
				int items = 84 < MenuTable.table.length ? ObjectTable.data[ObjectTable.index[subMenu] + MenuTable.table[84]] : 0;			
				// Items are added in table order, so i also serves as the menu order.
				for (int i = 0; i < cnt; i++) {
					int entry = MenuTable.getEntry(items, i);
		        	int subMenuName = 88 < MenuTable.table.length ? ObjectTable.data[ObjectTable.index[entry] + MenuTable.table[88]] : 0;
		        	int subMenuIcon = 89 < MenuTable.table.length ? ObjectTable.data[ObjectTable.index[entry] + MenuTable.table[89]] : 0;
		        	int subMenuID = 90 < MenuTable.table.length ? ObjectTable.data[ObjectTable.index[entry] + MenuTable.table[90]] : 0;
					String itemName = subMenuName != 0 ? CLevel.toText(MenuTable.readString((14 < MenuTable.table.length ? ObjectTable.data[ObjectTable.index[subMenuName] + MenuTable.table[14]] : 0))) : "";
					// menu icon
		        	Bitmap bitmap = null;
		        	if (subMenuIcon != 0) {
						int spriteIndex = MenuTable.table.length > 0 ? ObjectTable.data[ObjectTable.index[subMenuIcon] + MenuTable.table[0]] : 0;
						int layerCount = 1 < MenuTable.table.length ? ObjectTable.data[ObjectTable.index[subMenuIcon] + MenuTable.table[1]] : 0;
						int layerMask = 2 < MenuTable.table.length ? ObjectTable.data[ObjectTable.index[subMenuIcon] + MenuTable.table[2]] : 0;
						int w = 3 < MenuTable.table.length ? ObjectTable.data[ObjectTable.index[subMenuIcon] + MenuTable.table[3]] : 0;
						int h = 4 < MenuTable.table.length ? ObjectTable.data[ObjectTable.index[subMenuIcon] + MenuTable.table[4]] : 0;
						int u = 5 < MenuTable.table.length ? ObjectTable.data[ObjectTable.index[subMenuIcon] + MenuTable.table[5]] : 0;
						int v = 6 < MenuTable.table.length ? ObjectTable.data[ObjectTable.index[subMenuIcon] + MenuTable.table[6]] : 0;
						// create bitmap and canvas
						bitmap = Bitmap.createBitmap(w, h,Bitmap.Config.ARGB_8888);
						BitmapCanvas canvas = new BitmapCanvas(bitmap);
						// The offset shifts the icon so that point (u, v) of the drawn image lands
						// at the bitmap's top-left corner.
						int dx = -u;
						int dy = -v;
		        		// draw the layers whose bit is set
						int bits = layerMask;
						// Layer j is drawn only when bit j of layerMask is set. For example,
						// layerMask 5 (binary 101) with layerCount 3 draws spriteIndex and
						// spriteIndex+2.
						for (int j = 0; j < layerCount; j++) {
							if ((bits & 1) == 1) {
								CLevel.defaultDrawer.draw(canvas, spriteIndex, dx, dy, false);
							}
							bits >>= 1;
							spriteIndex++;
						}
		         	}		        	
					MenuItem item = menu.add(Menu.NONE, subMenuID, i, itemName);
					if (bitmap != null) {				
						item.setIcon(new BitmapDrawable(GameEngine.resources, bitmap));
					}
				}
			}
		}	
	}
	
	// open stream for an asset, using the asset prefix
	public InputStream openAssetStream(String name) {
		InputStream stream = null;
		// With an empty assetPrefix, this always returns null.
		if (assetPrefix.length() == 0) {
			stream = null;
		} else {
			// asset file name prefix present
			// make sure name does not start with "/"
			if (name.indexOf("/") == 0) {
				name = name.substring(1);
			}
			// The result starts with "/", so openResourceStream takes the resource path rather
			// than the '#' file path.
			stream = openResourceStream("/" + assetPrefix + name);
		}
		return stream;
	}
	
	// open stream from resources, usually for level data
	public InputStream openResourceStream(String name) {
		InputStream stream = null;
		// An empty name throws StringIndexOutOfBoundsException here; it is outside the try blocks.
		if (name.charAt(0) == '#') {
			// the filename is absolute (not relative to the resources)
			name = name.substring(1);
			try {
				stream = new FileInputStream(name);
			} catch (Exception ex) {
				System.err.println("getResourceAsStream ex " + ex.getMessage());
				stream = null;
			}
		} else {		
		// Lookup order: plain name, then the default locale's language, then "en". getIdentifier
		// returns 0 for an unknown name, and openRawResource(0) throws NotFoundException, which
		// falls through to the next attempt.
		try {
			// change name to its resource identifier
			String suffix = null;
			String resName = buildResourceName(name, suffix);
			int id = GameEngine.resources.getIdentifier(resName, null, null);
			stream = GameEngine.resources.openRawResource(id);
		}
		catch (Exception ex) {
			System.err.println("getResourceAsStream ex " + ex.getMessage());
			stream = null;
		}
		if (stream == null) {
			try {
				// try to use default language suffix
				Locale loc = Locale.getDefault();
				String suffix = loc.getLanguage();
				String resName = buildResourceName(name, suffix);
				int id = GameEngine.resources.getIdentifier(resName, null, null);
				stream = GameEngine.resources.openRawResource(id);
			}
			catch (Exception ex) {
				stream = null;
			}
		}
		if (stream == null) {
			try {
				// english as last resort
				String suffix = "en";
				String resName = buildResourceName(name, suffix);
				int id = GameEngine.resources.getIdentifier(resName, null, null);
				stream = GameEngine.resources.openRawResource(id);
			}
			catch (Exception ex) {
				stream = null;
			}
		}
		}
		// Null when every attempt failed. Otherwise the caller owns the stream and must close it.
		return stream;
	}
	
	// return the value of a system property
	public String getSystemProperty(String key) {
		return System.getProperty(key);
	}
	
	public void initGameLayout() {
		instance = this;

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		System.err.println("display mScreenSize " + screenWidth + "x" + screenHeight);
		
		// find out shortSide (width) and longSide (height) of the screen
		shortSide = screenWidth;
		longSide = screenHeight;
		// Normalizes the sides so shortSide <= longSide. updateScreenSize and setOrientation
		// depend on this.
		if (shortSide > longSide) {
			final int swap = longSide;
			longSide = shortSide;
			shortSide = swap;
		}
		// now set screen size according to the given orientation
		screenWidth = shortSide;
		screenHeight = longSide;		
		
		// set initial screen orientation
		setOrientation(false);
		System.err.println("mScreenSize (before turn) " + screenWidth + "x" + screenHeight);
		
		// get size, in case it changed before request was taken effect
		updateScreenSize();
		
		// create and configure game layout
		gameEngine = new GameEngine(this);
		// create handler for application messages
		gameHandler = new GameHandler(this);
		// The bridge needs gameHandler, so the handler must be created first.
		connectionBridge = ConnectionBridge.create(this);
		// hand the handler to the bridge
		connectionBridge.bind(gameHandler);
		try {
			// get user agent string
			webViewUserAgent = new WebView(appContext).getSettings().getUserAgentString();
		} catch (Exception e) {			
		}
		// create layout holder for real game view and views added later on
		rootLayout = new RelativeLayout(instance);
		// Built with instance, which was set at the top of this method.
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		// add game layout to root layout holder
		addOverlayView(gameEngine);
		// show content view
		setContentView(rootLayout);
		// Set only after setContentView, so readers never see true before the layout is attached.
		contentReady = true;
	}
	
	// invoke web browser for passed url
	public void openBrowser(String url) {
		// A new web view is created on each call; any failure leaves the browser unopened without
		// notice.
		try {
			System.err.println("browser url " + url);
			// create new web view
			webView = new GameWebView(this, appContext);
			// attach web-view client
			webView.setWebViewClient(new BrowserWebViewClient(this, null));
			webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			webView.setMinimumHeight(CLevel.screenHeight);
			webView.setMinimumWidth(CLevel.screenWidth);
			webView.getSettings().setJavaScriptEnabled(true);
			// set the user agent
			String ua = getUserAgent();
			System.err.println("set webview UA to: " + ua);
			webView.getSettings().setUserAgentString(ua);
			// load web page
			webView.loadUrl(url);
			// show web view
			showView(2);
			browserOpen = true;
		}
		catch (Exception ex) {
		}
	}

	// close input dialog, transfer content if OK button
	public void closeInputDialog(boolean ok) {
		// only handle closing once per request
		if (!dialogClosing) {
			// Set before any view is touched, so a click or key event raised while hiding cannot
			// re-enter and close the dialog twice. inputField must be non-null here.
			dialogClosing = true;
			if (ok) {
				// get text from input dialog and pass it on
				String text = inputField.getText().toString();
				// dialogTextSlot is the value stored by requestDialog.
				CLevel.sendNamedCommand(dialogTextSlot, text);
			}
			((InputMethodManager) Moorhuhn.instance.getSystemService(Activity.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
			// hide dialog
			Moorhuhn.instance.hideView(7);
			Moorhuhn.instance.hideView(6);
			Moorhuhn.instance.hideView(1);
			Moorhuhn.instance.hideView(4);
			Moorhuhn.instance.hideView(5);
			// dialog is not visible
			dialogShowing = false;
			boolean pagePending = CLevel.resetPending && CLevel.pendingUrl != null;
			// page no longer pending
			CLevel.resetPending = false;
			// This runs whether or not OK was pressed.
			if (pagePending) openBrowser(CLevel.pendingUrl);
			dialogClosing = false;
		}
	}

	// close browser page
	public void closeBrowser() {
		Moorhuhn.instance.hideView(2);
		// discard web view
		webView = null;
		browserOpen = false;
		// page no longer pending
		CLevel.resetPending = false;
	}

	// show input dialog
	public void showInputDialog() {
		try {
			// Reads the values stored by requestDialog. dialogStyle selects the key-filter style.
			int textSlot = dialogTextSlot;
			int style = dialogStyle;
			// get text from dictionary
			String text = CLevel.toText(CLevel.getString(textSlot));
			final KeyFilter keyFilter = new KeyFilter(this);
			// set style of dialog
			keyFilter.setFilter(style);
			int w = CLevel.screenWidth;

			// Sizes here are raw pixels (COMPLEX_UNIT_PX and plain setWidth) and are not scaled
			// for screen density.
			int height = 60;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height);
			headerBar = new View(appContext);
			headerBar.setBackgroundColor(Color.rgb(26, 26, 29));
			headerBar.setLayoutParams(lp);

			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.setMargins(0, 0, 0, 0);
			// create title button with title text
			titleButton = new Button(appContext);
			// The numeric IDs 13, 10, 12 and 11 exist only for RelativeLayout rules; 13 anchors
			// the input field below the title.
			titleButton.setId(13);
			titleButton.setMinimumHeight(30);
			// The title width leaves 240 px, room for the two 120-px buttons.
			titleButton.setWidth(w - 240);
			titleButton.setLayoutParams(lp);
			titleButton.setPadding(0, 0, 0, 0);
			titleButton.setBackgroundColor(Color.rgb(26, 26, 29));
			titleButton.setTextColor(Color.rgb(200, 200, 200));
			titleButton.setTypeface(Typeface.DEFAULT);
			titleButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);

			// create EditText component
			inputField = new EditText(appContext);
			inputField.setId(10);
			inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
			inputField.setBackgroundColor(Color.rgb(26, 26, 29));
			inputField.setTextColor(Color.rgb(200, 200, 200));
			inputField.setMinimumHeight(30);
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height);
			lp.setMargins(0, 0, 0, 0);

			// stack input field below title
			lp.addRule(RelativeLayout.BELOW, 13);
			inputField.setLayoutParams(lp);

			// create cancel button with cancel text
			cancelButton = new Button(Moorhuhn.instance);
			cancelButton.setId(12);
			cancelButton.setText(cancelLabel);
			cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
			cancelButton.setWidth(120);
			cancelButton.setOnClickListener(new CancelClickListener(this));

			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 13);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			cancelButton.setLayoutParams(lp);

			// create OK button with OK text
			okButton = new Button(Moorhuhn.instance);
			okButton.setId(11);
			okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);

			okButton.setText(okLabel);
			okButton.setWidth(120);
			okButton.setOnClickListener(new OkClickListener(this));

			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 13);
			lp.addRule(RelativeLayout.LEFT_OF, 12);
			okButton.setLayoutParams(lp);

			// set initial text
			// setInputType, unlike setKeyListener, also sets the password transformation
			inputField.setInputType(keyFilter.getInputType());
			inputField.setKeyListener(keyFilter);
			inputField.setText(text);
			titleButton.setText(dialogTitle);

			// The flag is set before the show messages are handled, since showView only posts
			// messages.
			dialogShowing = true;
			// show dialog elements
			showView(7);
			showView(6);
			showView(1);
			showView(4);
			showView(5);
		}
		catch (Exception ex) {
		}
	}

	// register listener for sensor events (accelerometer)
	public void registerSensors() {
		if (!sensorRegistered) {
			// The flag is set before the try, so a failed registration is not retried. onPause and
			// onResume re-register only when sensorManager was obtained.
			sensorRegistered = true;
			try {
				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
			}
			catch (Exception e) {
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			keyboardHidden = newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES;
			super.onConfigurationChanged(newConfig);
			gameEngine.onConfigChanged();
		}
		catch (Exception ex) {
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// remember launch url
		Uri uri = getIntent().getData();
		if (uri != null) {
			launchUrl = uri.toString();
		}
		instance = this;
		running = true;		
		// Must precede setScreenDimmed, which creates its locks from powerManager.
		powerManager = (PowerManager) Moorhuhn.instance.getSystemService(Activity.POWER_SERVICE);
		setWindowed(false);
		// dim screen
		setScreenDimmed(true);
		// no title bar, the application itself uses the whole screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// initGameLayout builds a WebView from appContext, so appContext must be set first.
		appContext = this;
		ConnectionMonitor.initialize();
		
		initGameLayout();
		registerSensors();
		
		// initialize state
		if (savedInstanceState == null) {
			// State 1 on a fresh start. On recreation, the bundle under bundleKeyView is restored
			// when present; otherwise the state is 0.
			gameEngine.setState(1);
		} else {
			// restore the perhaps saved instance
			Bundle bundle = savedInstanceState.getBundle(bundleKeyView);
			if (bundle != null) {
				gameEngine.restoreState(bundle);
			} else {
				gameEngine.setState(0);
			}
		}
	}
	
	// build options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);		
		buildOptionsMenu(menu);
		return true;
	}

	@Override
	public void onDestroy() {
		// avoid exceptions on shutdown, since the engine might be inaccessible
		System.err.println("onDestroy");
		try {
			gameEngine.shuttingDown = true;
			gameEngine.stopped = true;
		}
		catch (Exception ex) {
		}
		if (connectionBridge != null) {
			connectionBridge.detach();
		}
		// allow screen to blank out
		try {
			// Only the lock matching wakeLockState is released. After onPause has already released
			// it, this second release throws and is caught.
			switch (wakeLockState) {
			case 1:
				if (brightWakeLock != null) brightWakeLock.release();
				break;
			case 2:
				if (dimWakeLock != null) dimWakeLock.release();
				break;
			}
		}
		catch (Throwable ex) { System.err.println("wakelock acquire exception " + ex.toString()); }
		try {
			System.err.println("super.onDestroy");
			super.onDestroy();
			// close connection monitor
			ConnectionMonitor.shutdown();
			CLevel.clearState(0);
		}
		catch (Exception ex) {
			System.err.println("onDestroy ex: " + ex.getMessage());
		}
		System.err.println("onDestroy finished");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.err.println("CGame onkeyDown");
		boolean handled;
		// While the browser is open, Back goes to the web view and is consumed, so the activity is
		// not finished.
		if (keyCode == KeyEvent.KEYCODE_BACK && browserOpen) {
			// give control to browser
			webView.onKeyDown(keyCode, event);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// takes URL from intent and caches it
		Uri uri = intent.getData();
		if (uri != null) {
			launchUrl = uri.toString();
			Log.d("launch", "url " + launchUrl);
		}		
	}
	
	// select option menu item
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
        int itemID = item.getItemId();
    	if (browserOpen) {
    		// allow browser menu options
        	switch (itemID) {
        		// Item ID 1 is the cancel item added in buildOptionsMenu while the browser is
        		// open.
        		case 1: {
        			closeBrowser();
        			res = true;
        			break;
        		}
        	}
        } else {
        	// In game mode, the ID is forwarded and false is returned.
        	MenuTable.selectItem(itemID);
        }
    	return res;
	}

	// pause the app if it loses focus
	@Override
	protected void onPause() {
		pausedFlag = true;
		// allow screen to blank out
		try {
			// The wake lock is released while in the background and re-acquired in onResume,
			// according to the same wakeLockState.
			switch (wakeLockState) {
			case 1:
				if (brightWakeLock != null)
					brightWakeLock.release();
				break;
			case 2:
				if (dimWakeLock != null)
					dimWakeLock.release();
				break;
			}
		} catch (Throwable ex) {
			System.err.println("wakelock acquire exception " + ex.toString());
		}
		// save power by turning off sensors while we're not running
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		super.onPause();
		gameEngine.setState(0);
		gameEngine.pauseEngine();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		buildOptionsMenu(menu);
		return true;
	}

	// resume the app after pause
	@Override
	public void onResume() {
		pausedFlag = false;
		// keep the screen on
		try {
			switch (wakeLockState) {
			case 1:
				if (brightWakeLock != null && !brightWakeLock.isHeld())
					brightWakeLock.acquire();
				break;
			case 2:
				if (dimWakeLock != null && !dimWakeLock.isHeld())
					dimWakeLock.acquire();
				break;
			}
		}
		catch (Throwable ex) {
		}
		// turn sensors back on
		if (sensorManager != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
		super.onResume();
		// State 2 marks running; onPause sets state 0 before pausing the engine.
		gameEngine.setState(2);
		gameEngine.resumeEngine();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// call superclass to save any view hierarchy
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			float aX = event.values[0];
			float aY = event.values[1];
			float aZ = event.values[2];
			// Normalizes the gravity vector to unit length and scales it to -100..100, negated.
			// Lying flat with (0, 0, 9.81) gives tiltZ = -100 and tiltX = tiltY = 0. A zero vector
			// makes magnitude 0, the divisions give NaN, and NaN casts to int 0.
			float magnitude = (float) Math.sqrt((aX * aX) + (aY * aY) + (aZ * aZ));
			tiltX = (int) (-(aX / magnitude) * 100.0);
			tiltY = (int) (-(aY / magnitude) * 100.0);
			tiltZ = (int) (-(aZ / magnitude) * 100.0);
	
			// correct the x axis when the display is rotated by 180 degrees
			if (CLevel.sensorOrientation) {
				Display display = ((WindowManager) getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
				// Rotation value 2 is Surface.ROTATION_180.
				if (display.getRotation() == Surface.ROTATION_180) {
					tiltX = -tiltX;		            		
				}
			}
		}
		catch (Exception ex) {
		}
	}
    
	@Override
	protected void onStop() {
		super.onStop();
	}

}
