/*
 * Android activity that hosts a MIDlet and bridges platform services to it. On the first start
 * onStart publishes the static instance, reads the app size from string resources, starts the
 * trackball repeater thread, creates the GameSurface and instantiates the MIDlet class named in
 * resources. Key, trackball and touch events are turned into MIDP key codes and app-space pointer
 * coordinates and handed to whichever KeyWorkerCanvas the MIDlet's Display shows. Static helpers
 * look up system properties, raw resources and strings through this instance's resources, so they
 * need onStart to have run first.
 */
package midlet.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import c2ma.android.gogoislandrescue.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

import unnamed.Display;
import unnamed.Displayable;
import unnamed.KeyWorkerCanvas;
import unnamed.MIDlet;

public class J2MEProxy extends Activity
{	
	/**
	 * Set in onStart; the static helpers, DbHelper and GameSurface all reach the activity through
	 * it.
	 */
	public static J2MEProxy instance;
	public static GameSurface surface;
	public static View contentView;
	public static String packageName;
	public static boolean isLandscape = false;
	/**
	 * Static, so it outlives a recreated activity; onStart skips setup whenever it is already
	 * non-null.
	 */
	private static MIDlet midlet;
	private static int appWidth;
	private static int appHeight;
	private String midletClass;
	private Rect screenRect;
	private Configuration configuration;
	public int orientation;
	public int displayHeight;
	public int displayWidth;

	/**
	 * Last key code seen in onKeyDown; any onKeyUp clears it to 0.
	 */
	private int lastKeyCode;
	
	// Android key codes mapped to MIDP key codes / game actions
	private int[][] keyMap = {
				{
					KeyEvent.KEYCODE_DPAD_UP, 1
				},
				{
					KeyEvent.KEYCODE_DPAD_DOWN, 6
				},
				{
					KeyEvent.KEYCODE_DPAD_LEFT, 2
				},
				{
					KeyEvent.KEYCODE_DPAD_RIGHT, 5
				},
				{
					KeyEvent.KEYCODE_DPAD_CENTER, 8
				},
				{
					KeyEvent.KEYCODE_0, '0'
				},
				{
					KeyEvent.KEYCODE_1, '1'
				},
				{
					KeyEvent.KEYCODE_2, '2'
				},
				{
					KeyEvent.KEYCODE_3, '3'
				},
				{
					KeyEvent.KEYCODE_4, '4'
				},
				{
					KeyEvent.KEYCODE_5, '5'
				},
				{
					KeyEvent.KEYCODE_6, '6'
				},
				{
					KeyEvent.KEYCODE_7, '7'
				},
				{
					KeyEvent.KEYCODE_8, '8'
				},
				{
					KeyEvent.KEYCODE_9, '9'
				},
				{
					KeyEvent.KEYCODE_POUND, '#'
				},
				{
					KeyEvent.KEYCODE_STAR, '*'
				},
				{
					KeyEvent.KEYCODE_MENU, -6
				},	
				{
					KeyEvent.KEYCODE_BACK, -11
				},	
				{
					KeyEvent.KEYCODE_SOFT_LEFT, -6
				},	
				{
					KeyEvent.KEYCODE_SOFT_RIGHT, -7
				}	
			};
	
	/**
	 * Linear search of keyMap: the first matching row gives the mapped code, and a key with no row
	 * is returned unchanged, e.g. KEYCODE_DPAD_LEFT becomes 2 while an unmapped letter key passes
	 * through as its Android code.
	 */
	private int mapKey( int key ) {
		for(int i=0;i<keyMap.length;i++) {
			if (keyMap[i][0] == key) {
				key = keyMap[i][1];
				break;
			}
		}
		return key;
	}

	/**
	 * Compute the CRC-32 (polynomial 0xEDB88320) for a buffer.
	 * 
	 * @param buffer buffer to compute
	 * @return CRC-32
	 */
	public static int crc32 (final byte[] buffer) {

		// Bitwise CRC without a table: each input byte is XORed into the low byte of the register,
		// run through eight shift-and-polynomial steps, then folded into the register shifted
		// right by 8; the result is complemented on return.
		int crc = 0xffffffff;

		for (int i = 0; i < buffer.length; i++) {
			int value = (buffer[i] ^ crc) & 0xff;
			for (int bit = 0; bit < 8; bit++) {
				if ((value & 1) == 1) {
					value = (value >>> 1) ^ 0xedb88320;
				} else {
					value >>>= 1;
				}
			}
			crc = (crc >>> 8) ^ value;
		}

		return ~crc;
	}
	
	int lastY = -1;
	int lastX = -1;
	int pressX = -1;
	int pressY = -1;
	
	/**
	 * Time of the previous ACTION_MOVE; 0 means there has been no move since the last press or
	 * release, so the next move is not throttled.
	 */
	private long lastEventTime;
	
	/**
	 * Lookup order is the two built-in names, then a string resource named property.<name>, then
	 * the Java system property; the result is null if none match.
	 */
	public static String getSystemProperty(String name) 
	{
		String prop = null;
		
		if (name.equals("microedition.locale")) {
			// "locale formated as ISO 639 Alpha-2 language code in lowercase, followed by a hyphen, and an ISO 3166-1 alpha 2 country code in uppercase"
			Locale locale = Locale.getDefault();
			// E.g. a default locale of English in the United States yields en-US.
			prop = locale.getLanguage() + '-' + locale.getCountry(); 
		}
		if (name.equals("microedition.platform")) {
			prop = "Android";
		}
		
		if (prop == null) 
			prop = J2MEProxy.getResourceString("property." + name); 
		if (prop == null)
			prop = System.getProperty(name);
		Log.v("System.getProperty()", name + ": " + prop);
		return prop;
	}
		
	/**
	 * Drains the stream into one byte array and closes the stream in every case; any exception
	 * yields null instead of partial data.
	 */
	public static byte[] readAll(InputStream is, final int bufferSize) {
		byte[] buffer = null;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// A non-positive size falls back to 4096-byte chunks; a size of 1 reads byte by byte.
			final int size = bufferSize <= 0 ? 4096 : bufferSize;

			if (size == 1) 
			{
				int c = is.read();
				while (c != -1) {
					baos.write(c);
					c = is.read();
				}
			} else {
				buffer = new byte[size];
				int readCount = is.read(buffer, 0, buffer.length);
				while (readCount > 0) {
					baos.write(buffer, 0, readCount);
					readCount = is.read(buffer, 0, buffer.length);
				}
			}

			buffer = baos.toByteArray();
			baos.close();

		} catch (Exception e) {
			buffer = null;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
				// ignored
			}
		}
		return buffer;
	}
	
	public static void noop() {
		// intentional noop
	}
	
	public static String getResourceString(String name) {
		// Android resource names cannot contain hyphens, so e.g. app-name is looked up as
		// app_name.
		name = name.replace('-', '_');
		String value = null;
		
		Resources resources = instance.getResources();
		int id = resources.getIdentifier(name, "string", packageName);
		
		if (id != 0) {
			value = resources.getString(id);
		}
		
		return value;
	}
	
	public static boolean isRenderIdle() {
		return surface.isIdle();
	}

	/**
	 * Maps a classpath-style path to a raw resource named f followed by the lowercase hex CRC-32
	 * of the path; returns null for a null path or a missing resource.
	 */
	public static InputStream openResourceStream(String file) {
		InputStream is = null;
		
		if (file == null) {
			return is;
		}
		
		// The slash is added before hashing so that res/a.png and /res/a.png map to the same
		// resource name.
		if (!file.startsWith("/")) {
			file = '/' + file;
		}
		
		int id = 0;
		Resources resources = instance.getResources();
		// path to base file name
		int dot = file.lastIndexOf(".");
		String name = dot < 0 ? file : file.substring(file.lastIndexOf("/") + 1, dot);
		
		if (id == 0) {
			// raw resources are named after the CRC-32 of the path
			name = "f" + Integer.toHexString(crc32(file.getBytes()));
			id = resources.getIdentifier(name, "raw", packageName);
		}
		
		if (id == 0) {
			Log.w("Class.getResourceAsStream()", "[" + file + "] does not exist!");
		} else {
			Log.v("Class.getResourceAsStream()", "[" + file + "] " + name);
			is = new java.io.BufferedInputStream(resources.openRawResource(id), 32 * 1024);
		}
		
		return is;
	}
	
	/**
	 * Creates the MIDlet by reflection through its no-argument constructor; on failure the trace
	 * is printed and midlet stays null, so the lifecycle calls that check it do nothing.
	 */
	private void loadMidlet(final String className) {
		try {
			Class midletClass = Class.forName(className);
			midlet = (MIDlet) midletClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			if ( e.getCause() != null ) {
				e.getCause().printStackTrace();
			}
		}		
	}

	public static void repaintSurface() {
		if (surface != null)
			surface.repaint();
	}

	/**
	 * GameSurface calls this at the end of every onDraw; it shows the orientation last delivered
	 * to onConfigurationChanged.
	 */
	public void drawDebugInfo(Canvas canvas) 
	{
		Paint paint = new Paint(0);
		paint.setColor(0xFF00FF);
		
		if (configuration != null)
		{
			canvas.drawText("Orientation: " + configuration.orientation, 10, 10, paint);
		}
		else
		{
			canvas.drawText("Config is null", 10, 10, paint);			
		}
		
	}
	
	long pressStart = 0;
	
	/**
	 * setContentView must run on the UI thread, so the switch is posted as a ShowViewTask.
	 */
	public void showView(View view) {
		runOnUiThread(new ShowViewTask(this, view));
	}

	/**
	 * Reads the target app size and the scaling filter flag from string resources; a non-positive
	 * width or height means the full display size is used, e.g. app_width 0 on a 480x800 display
	 * gives 480x800.
	 */
	public boolean initDisplay() 
	{
		appWidth  = Integer.valueOf(getString(R.string.app_width));
		appHeight = Integer.valueOf(getString(R.string.app_height));
		boolean filterScreen = Boolean.valueOf(getString(R.string.app_filter));
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		displayWidth = displayMetrics.widthPixels;
		displayHeight = displayMetrics.heightPixels;
		
		if (appWidth <= 0 || appHeight <= 0) {
			appWidth  = displayWidth;
			appHeight = displayHeight;
		}
		
		if (appWidth > appHeight) {
			isLandscape = true;
		}
		
		// Cleared so the next touch event measures the surface's on-screen rectangle again.
		screenRect = null;
		
		return filterScreen;
	}

	/**
	 * Returns null while the MIDlet shows no screen or shows a Displayable that is not a
	 * KeyWorkerCanvas; every input handler checks for that.
	 */
	public KeyWorkerCanvas getCanvas() 
	{
	    KeyWorkerCanvas canvas = null;

		Displayable current = Display.getInstance(midlet).getCurrent();
		if (current != null && current instanceof KeyWorkerCanvas) {
		        canvas = (KeyWorkerCanvas)current;
		}
		return canvas;
	}

	public int getAppWidth() {
		return appWidth;
	}

	public int getAppHeight() {
		return appHeight;
	}	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) 
	{
		if (getCanvas() == null) {
			// no canvas is shown
			return true;
		}
		if (screenRect == null) {
			screenRect = new Rect();

			surface.getGlobalVisibleRect(screenRect);
		}

		int action = event.getAction();

		// Scales view coordinates into app space: with the surface spanning x 0..480 and appWidth
		// 240, a touch at x 240 maps to 240 / 480 * 240 = 120.
		int x = (int) ((event.getX() - screenRect.left) / (screenRect.right - screenRect.left) * appWidth);
		int y = (int) ((event.getY() - screenRect.top) / (screenRect.bottom - screenRect.top) * appHeight);

		// clip negative values
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;

		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				lastX = lastY = -1;
				getCanvas().handlePointerPressed(x, y);
				lastEventTime = 0;
				break;
			}
			case MotionEvent.ACTION_UP: {
				lastX = lastY = -1;
				getCanvas().handlePointerReleased(x, y);
				lastEventTime = 0;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				getCanvas().handlePointerDragged(x, y);

				// yield to drawing thread
				lastX = x;
				lastY = y;
				long now = System.currentTimeMillis();
				// Moves that arrive less than 50 ms apart block this thread for the rest of the
				// interval, e.g. a move 20 ms after the previous one sleeps 30 ms, which caps drag
				// events at about 20 per second.
				if (lastEventTime > 0) {
					final long delta = now - lastEventTime;
					final int interval = 50;
					
					if (delta < interval) {
						try {
							Thread.yield();
							Thread.sleep(interval - delta);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}
				}
				lastEventTime = System.currentTimeMillis();
				break;
			}
			default:
				break;
		}

		// super.dispatchTouchEvent is never called, so touch events do not reach the views.
		return true; // dispatch done
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		configuration = newConfig;
		
		orientation = newConfig.orientation;
		
		// initDisplay also clears screenRect, so touch mapping follows the new layout.
		initDisplay();
		
		Log.i("J2MEProxy", "app configuration changed!");
		Log.i("J2MEProxy", "size is: " + displayWidth + ", " + displayHeight);
		
		if (surface != null) 
		{
			// The display size goes to the canvas; the back buffer is rebuilt at app size on the
			// next draw.
			surface.resize(displayWidth, displayHeight);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		System.out.println("on create");
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("on destroy");
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Platform auto-repeat sends further onKeyDown calls with the same code; these are ignored
		// until onKeyUp clears lastKeyCode.
		if (lastKeyCode != keyCode) {
			lastKeyCode = keyCode;
			if (getCanvas()!= null)
			{
				getCanvas().queueKeyPress( mapKey(keyCode), 0 );				
			}
		}
		// Returning true consumes every key, including Back, so the system never handles them.
		return true;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) 
	{
		if (getCanvas() != null) {
			getCanvas().dispatchKeyRepeated(mapKey(keyCode));
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		lastKeyCode = 0;
		if (getCanvas()!= null)
		{
			getCanvas().queueKeyRelease( mapKey(keyCode), 0 );				
		}
		return true;
	}


	@Override
	protected void onPause() {
		super.onPause();
		
		System.out.println("on pause");

		if ( midlet != null ) {
			midlet.pause();
		}
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		
		System.out.println("on restart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		System.out.println("on resume");

		try {
			if ( midlet != null ) {
				midlet.resume();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	protected void onStart() {
		super.onStart();

		System.out.println("on start "+midlet);
		
		// Setup runs only on the first start in the process; later starts only resume the MIDlet.
		if (midlet == null) {
			instance = this;
			
			packageName = instance.getClass().getPackage().getName();
			
			midletClass = getString(R.string.app_class);
			
			boolean filterScreen = initDisplay();
			
			// Started before any trackball event arrives, so a held direction is released after
			// 150 ms without movement.
			Thread trackballThread = new Thread(new TrackballRepeater(this));
			trackballThread.setName("Trackball");
			trackballThread.start();			

			surface = new GameSurface(this, true, filterScreen);
					
			Log.i("J2MEProxy", "Starting MIDlet: " + midletClass);
			Log.i("J2MEProxy", "Display size is: " + displayWidth + "x" + displayHeight);
			Log.i("J2MEProxy", "App size is    : " + getAppWidth() + "x" + getAppHeight());
					
			// load the midlet
			loadMidlet(midletClass);
		}
		
		try {
			if ( midlet != null ) {
				midlet.resume();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}


	@Override
	protected void onStop() {
		super.onStop();
		System.out.println("on stop");
	}

	private int trackballCount;
	int trackDirection;
	long lastTrackballTime;
	boolean trackballMode;
	
	/**
	 * Two modes. By default a move presses and holds the direction key, TrackballRepeater releases
	 * it after 150 ms without moves, and a change of direction releases the old key first. With
	 * trackballMode set, a direction must be seen in more than three consecutive moves before one
	 * press and release pair is queued.
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		super.onTrackballEvent(event);
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Pressing or releasing the ball first releases any held direction, then sends code 8
			// down or up.
			if (!trackballMode && trackDirection != 0 && getCanvas() != null) {
				getCanvas().queueKeyRelease(trackDirection, 0);
				trackDirection = 0;
			}
			if (getCanvas() != null) {
				getCanvas().queueKeyPress(8, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!trackballMode && trackDirection != 0 && getCanvas() != null) {
				getCanvas().queueKeyRelease(trackDirection, 0);
				trackDirection = 0;
			}
			if (getCanvas() != null) {
				getCanvas().queueKeyRelease(8, 0);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float x = event.getX();
			float y = event.getY();

			// An offset under 0.01 counts as no movement on that axis.
			if (Math.abs(x) < 0.01f) {
				x = 0;
			}
			if (Math.abs(y) < 0.01f) {
				y = 0;
			}

			// game action codes: up 1, left 2, right 5, down 6
			int newDirection = 0;

			// The larger axis wins and ties go to the vertical axis, e.g. x -0.5 and y 0.2 give
			// left (2).
			if (Math.abs(x) > Math.abs(y)) {
				if (x < 0) {
					newDirection = 2;
				} else if (x > 0) {
					newDirection = 5;
				}
			} else {
				if (y < 0) {
					newDirection = 1;
				} else if (y > 0) {
					newDirection = 6;
				}
			}

			if (trackballMode) {
				if (newDirection != 0) {
					// A different direction resets the count, e.g. right, right, left leaves the
					// count at 0, and the next right starts again at 1.
					if (newDirection != trackDirection && trackDirection != 0) {
						trackballCount = 0;
						trackDirection = 0;
					} else {
						trackballCount++;
						trackDirection = newDirection;
					}
				}

				// Fires on the fourth matching move, then starts counting afresh.
				if (getCanvas() != null && trackballCount > 3) {
					if (newDirection != 0) {
						getCanvas().queueKeyPress(newDirection, 0);
						getCanvas().queueKeyRelease(newDirection, 50);
					}
					trackballCount = 0;
					trackDirection = 0;
				}
			} else {
				if (newDirection != 0 && getCanvas() != null) {
					// Refreshed on every move, so the repeater keeps the key held while the ball
					// keeps rolling.
					lastTrackballTime = System.currentTimeMillis();
					if (trackDirection != newDirection) {
						if (trackDirection != 0) {
							getCanvas().queueKeyRelease(trackDirection, 0);
						}

						System.out.println("track press: " + newDirection);
						getCanvas().queueKeyPress(newDirection, 0);
						trackDirection = newDirection;
					}
				}
			}
			break;
		}
		return true;	
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (midlet != null) {
			// Losing focus pauses the MIDlet and hides the canvas; regaining focus resumes the
			// MIDlet and shows the canvas, apart from onPause and onResume.
			if (!hasFocus) {
				midlet.pause();
				
				if (getCanvas() != null) {
					getCanvas().hide();
				}
				
			} else {
				try {
					midlet.resume();

					if (getCanvas() != null) {
						getCanvas().show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}	
}
