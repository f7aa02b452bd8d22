/*
 * A single-screen viewer for up to 16 camera streams drawn onto one SurfaceView, either one camera
 * at full size or a 2x2 group, with PTZ touch overlays, snapshots and a connect/disconnect flow.
 * Connecting runs ConnectTask, which asks the native layer for a port and starts one thread per
 * camera slot, each calling nativeStartConnect. The static On* methods then feed in camera status,
 * frame bytes, source sizes and label text. All of these paths share static state: screenStart,
 * the 1-based current camera; drAry and srAry, the per-camera destination and source rectangles;
 * the activeAry and ptzAry flags; and the inSplits, inPTZ, inScreen and inChange mode flags.
 * Layout uses absolute positions from a 320x480 portrait base, rescaled in onCreate for other
 * displays.
 */
package com.welvetor.gViewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	/**
	 * Used as the wake lock tag.
	 */
	private static final String TAG = MainActivity.class.getName();
	
	/**
	 * leftLabel shows the version while disconnected and the time from OnShowTime once connected;
	 * rightLabel shows the host or a camera name; siteLabel shows the site name.
	 */
	private static TextView leftLabel;
	private static TextView rightLabel;
	private static TextView siteLabel;
	
	/**
	 * All frame drawing goes through lockCanvas/unlockCanvasAndPost on this holder of mainView.
	 */
	private static SurfaceHolder sholder;
	private static SurfaceView mainView;
	private static ImageView ptzViewH;
	private static ImageView ptzViewL;
	/**
	 * 1-based index of the shown camera; array code uses screenStart - 1. In split mode its group
	 * starts at (screenStart - 1) / 4 * 4, so screenStart 7 gives index 6 and group start 4.
	 */
	private static int screenStart = 1;
	/**
	 * Set true only by OnSetConnected; cleared when ConnectTask starts and when the user
	 * disconnects.
	 */
	private static Boolean isConnected = false;
	/**
	 * Touch-down position; ACTION_UP compares its x against px to detect a swipe.
	 */
	private static int px;
	private static int py;
	/**
	 * True while the 2x2 group is shown; rotation relayout is skipped then.
	 */
	private static Boolean inSplits = false;
	/**
	 * True while a PTZ overlay is placed on screen rather than parked below it.
	 */
	private static boolean inPTZ = false;
	/**
	 * True in landscape, which selects ptzViewH and mainRectB over ptzViewL and mainRect.
	 */
	private static boolean inScreen = false;
	private static ConnectTask ctask;
	private ImageButton connectButton;
	private static ImageButton ptzButton;
	private static ImageButton snapshotButton;
	private static ImageButton splitButton;
	private ImageButton settingButton;
	private static Context ctxt;
	private static Handler mHandler = new Handler();
	/**
	 * Per-camera arrays indexed 0-15, matching buttons CH01..CH16.
	 */
	private static ImageButton[] cbAry = new ImageButton[16];
	/**
	 * Destination of each camera's frame on the surface; offRect marks a hidden camera.
	 * OnImageUpdate reads its width to tell a quadrant (under 300) from a full view (over 300).
	 */
	private static Rect[] drAry = new Rect[16];
	/**
	 * Source area within each decoded frame, replaced by OnUpdateLayer.
	 */
	private static Rect[] srAry = new Rect[16];
	private static Paint paint = new Paint();
	private static boolean[] activeAry = new boolean[16];
	private static boolean[] ptzAry = new boolean[16];
	/**
	 * Last frame bytes handed in by OnSetBuffer, decoded again by OnRedrawFrames whenever the
	 * layout changes.
	 */
	private static byte[][] byteAry = new byte[16][];
	/**
	 * Raised while onCameraButton and onSplitButton rewrite drAry, so OnImageUpdate draws nothing
	 * with a half-changed layout.
	 */
	private static boolean inChange = false;
	/**
	 * Off-screen w x h bitmap where four quadrant frames are composed before one copy to the
	 * surface, so the other quadrants keep their last frame.
	 */
	private static Bitmap splitBmp;
	private static Canvas splitCanvas = new Canvas();
	/**
	 * Full view in portrait; onCreate replaces this and mainRectB when the display is not 320x480.
	 */
	private static Rect mainRect = new Rect(0, 0, 320, 240);
	private static Rect mainRectB = new Rect(0, 0, 480, 320);
	/**
	 * Lies wholly left of x = 0, so drawing into it shows nothing. Its width of 320 still passes
	 * the over-300 test in OnImageUpdate.
	 */
	private static Rect offRect = new Rect(-321, 0, -1, 240);
	/**
	 * Quadrants top-left, top-right, bottom-left, bottom-right, with a one-pixel gap on the inner
	 * edges.
	 */
	private static Rect[] rectAry = new Rect[4];
	/**
	 * May have the form "host:port"; snapshot directories join the two parts with "_".
	 */
	private static String CHost;
	private static String CSiteName;
	private Thread[] threadAry = new Thread[16];
	private static String version = "1.0.11.0318";
	private static Boolean changed = false;
	private static PowerManager.WakeLock wl;
	/**
	 * Portrait position and size of mainView, recomputed in onCreate for non-base displays.
	 */
	private static int mainY = 120;
	private static int mainW = 320;
	private static int mainH = 240;
	/**
	 * w and h size the split bitmap and quadrants; w2 and h2 are their halves.
	 */
	private static int w2 = 160, h2 = 120, w = 320, h = 240;
	/**
	 * Display size, normalized in onCreate so width is always the short side.
	 */
	private static int width = 320;
	private static int height = 480;
	/**
	 * ptzl* place the portrait overlay ptzViewL; ptzh* below place the landscape overlay ptzViewH.
	 */
	private static int ptzlx = 3;
	private static int ptzly = 182;
	private static int ptzlw = 315;
	private static int ptzlh = 116;
	private static int ptzhx = 36;
	private static int ptzhy = 84;
	private static int ptzhw = 409;
	private static int ptzhh = 151;

	
  /**
   * A non-zero color only sets the view background. Zero, the value of Color.TRANSPARENT, clears
   * the background and paints camera cam's destination rectangle black on the surface itself.
   */
  public void clearSurface(int cam, int color) {
    if (color != 0)
        mainView.setBackgroundColor(color);
    else {
      mainView.setBackgroundColor(Color.TRANSPARENT);
      Canvas canvas = sholder.lockCanvas(null);
      Paint mPaint = new Paint();
      mPaint.setColor(Color.BLACK);
			canvas.drawRect(drAry[cam], mPaint);
			
      sholder.unlockCanvasAndPost(canvas);
		}
  }
	
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
  	super.onConfigurationChanged(newConfig);
    if (inSplits)
      return;

    Configuration config = getResources().getConfiguration();
    if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Back to the portrait video area; the current camera is redrawn into mainRect from
			// here on.
			mainView.setLayoutParams(new AbsoluteLayout.LayoutParams(mainW, mainH, 0, mainY));
  		drAry[screenStart - 1] = mainRect;
  		if (inPTZ) {
  			// A y of height, the long side, places the overlay below the visible screen, which hides it.
  			ptzViewH.setLayoutParams(new AbsoluteLayout.LayoutParams(ptzhw, ptzhh, 3, height));
  			ptzViewL.setLayoutParams(new AbsoluteLayout.LayoutParams(ptzlw, ptzlh, ptzlx, ptzly));
			}
  		inScreen = false;

  	} else
  		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
  			// Landscape gives the long side (height) as the view width so video fills the screen.
  			mainView.setLayoutParams(new AbsoluteLayout.LayoutParams(height, width, 0, 0));
  			drAry[screenStart - 1] = mainRectB;
  			if (inPTZ) {
  				// Parks the portrait overlay below the screen while the landscape one is centered.
  				ptzViewL.setLayoutParams(new AbsoluteLayout.LayoutParams(ptzlw, ptzlh, 3, height));
  				ptzViewH.setLayoutParams(new AbsoluteLayout.LayoutParams(ptzhw, ptzhh, ptzhx, ptzhy));
				}
  		inScreen = true;
  	}
  }
	
    @Override
	protected void onCreate(Bundle savedInstanceState){
		// Steps run in this order: wake lock, fullscreen, layout inflation, native library load,
		// then display measuring and scaling.
		super.onCreate(savedInstanceState);

		ctxt = getApplicationContext();

		PowerManager pm = (PowerManager) ctxt.getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
		wl.setReferenceCounted(false);

  	Util.setFullscreenWorkaround(this);

		setContentView(R.layout.main);
		
		// Must run before any native method is called, and every listener that calls one is
		// attached later in this method.
		System.loadLibrary("H263Decode");	
		// The wake lock is released while paused (onResume takes it again), by a long click while
		// disconnected and by the back key.
		wl.acquire();
		
	  Display display = ((WindowManager) getSystemService(
		            Context.WINDOW_SERVICE)).getDefaultDisplay();
		width = display.getWidth(); 
		height = display.getHeight();
			
		// A landscape start forces portrait and swaps the sizes so later maths can assume
		// portrait.
		if (width > height) {
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			int t = width;
			width = height;
			height = t;
		}
		
		// Scaling runs only for displays other than 320x480; otherwise the layout's own positions
		// and the field defaults stand.
		if ((height != 480) || (width != 320)) {
			if (height > width) {
				// Sets a 4:3 video area as wide as the screen. For width 480 this gives h = 360,
				// w2 = 240 and h2 = 180.
				h = width * 3 / 4;
				w = width;
				h2 = h / 2;
				w2 = w / 2;
				// sw scales widths from the 320 base. sh scales the vertical space left after the
				// video and the 60*sw bottom bar, over a base of 180. For 480x800: sw = 1.5, sh =
				// (800 - 360 - 90) / 180 ≈ 1.94.
				float sw = (float)(width / 320.0);
				float sh = (float)((height - h - 60 * sw) / 180.0);
				ptzlw = (int)(315 * sw); ptzlh = (int)(116 * sw);
				int th, tw;
				// Header height; two rows of eight camera buttons, each t high, follow beneath it.
				th = (int)(sh * 40);
				ptzhw = (int)(409 * sw); ptzhh = (int)(151 * sw);
				View v = findViewById(R.id.Header);
				v.setLayoutParams(new AbsoluteLayout.LayoutParams(width, th, 0, 0));
			
				v = findViewById(R.id.CONNECT);
				v.setLayoutParams(new AbsoluteLayout.LayoutParams((int)(sw * 35), (int)(sh * 28), (int)(sw * 276), (int)(sh * 6)));
				
				tw = width / 8;
				int t = (int)(sh * 40);
				for (int i = 0; i < 8; i++) {
					// This relies on the ids CH01..CH16 being consecutive, the same as the id
					// arithmetic in onCameraButton.
					View v1 = findViewById(R.id.CH01 + i);
					v1.setLayoutParams(new AbsoluteLayout.LayoutParams(tw, t, tw * i, th));
					v1 = findViewById(R.id.CH01 + i + 8);
					v1.setLayoutParams(new AbsoluteLayout.LayoutParams(tw, t, tw * i, th + t));		
				}
				// th now marks the top of the video area.
				th += t * 2;
				mainY = th;
				mainW = width;
				mainH = h;
				// Centers the portrait overlay in the video area. The landscape values center it
				// on the rotated screen, where height is the horizontal extent.
				ptzly = (h - ptzlh) / 2 + th;
				ptzlx = (width - ptzlw) / 2;
				ptzhy = (width - ptzhh) / 2;
				ptzhx = (height - ptzhw) / 2;
				v = findViewById(R.id.Main);
				v.setLayoutParams(new AbsoluteLayout.LayoutParams(width, h, 0, th));
				
				// th now marks the bottom of the video area; the black view fills the rest of the
				// screen.
				th += h;
				
				v = findViewById(R.id.BlackView);
				v.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height - th, 0, th));
				
				v = findViewById(R.id.leftLabel);
				v.setLayoutParams(new AbsoluteLayout.LayoutParams((int)(sw * 115), (int)(sh * 22), (int)(sw * 200), th + (int)(sh * 5)));
				
				v = findViewById(R.id.rightLabel);
				v.setLayoutParams(new AbsoluteLayout.LayoutParams((int)(sw * 195), (int)(sh * 22), (int)(sw * 5), th + (int)(sh * 5)));
				
				v = findViewById(R.id.siteLabel);
				v.setLayoutParams(new AbsoluteLayout.LayoutParams((int)(sw * 310), (int)(sh * 22), (int)(sw * 5), th + (int)(sh * 32)));
				// Bottom bar of four buttons, each 80*sw wide and 60*sw high, anchored to the
				// screen bottom.
				th = (int)(sw * 60);
				tw = (int)(sw * 80);
				v = findViewById(R.id.SPLIT);
				v.setLayoutParams(new AbsoluteLayout.LayoutParams(tw, th, 0, height - th));
			
				v = findViewById(R.id.SNAPSHOT);
				v.setLayoutParams(new AbsoluteLayout.LayoutParams(tw, th, tw, height - th));
				
				v = findViewById(R.id.PTZ);
				v.setLayoutParams(new AbsoluteLayout.LayoutParams(tw, th, tw * 2, height - th));
				
				v = findViewById(R.id.SETTING);
				v.setLayoutParams(new AbsoluteLayout.LayoutParams(tw, th, tw * 3, height - th));
				
				mainRect = new Rect(0, 0, width, h);
				mainRectB = new Rect(0, 0, height, width);
			}
		}
	
		// Quadrants are built after any rescaling so they match the final w and h.
		rectAry[0] = new Rect(0, 0, w2-1, h2-1);
		rectAry[1] = new Rect(w2, 0, w, h2-1);
		rectAry[2] = new Rect(0, h2, w2-1, h);
		rectAry[3] = new Rect(w2, h2, w,  h);
		
		splitBmp =  Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);  	
		
		splitCanvas.setBitmap(splitBmp);
		
		mainView = (SurfaceView) findViewById(R.id.Main); 
		// Disconnected, a long click releases the wake lock and closes the activity. Connected in
		// landscape, it toggles the PTZ overlay.
		mainView.setOnLongClickListener(new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			if (!isConnected) {
				wl.release();
				finish();
			} else
				if (inScreen)
					onPTZButton();
			
			return true;
			}
		});
		
		mainView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int cm = screenStart - 1;
				// Returning false leaves the event to the view, which keeps long-click detection
				// working.
				if (!isConnected)
          return false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					px = (int)event.getX(); py=(int)event.getY();
					if (inSplits) {
						// In split mode a tap on an active quadrant selects that camera and
						// returns to single view. changed = true stops the following ACTION_UP
						// from counting as a swipe.
						int k = cm / 4 * 4;
				 		for (int j = 0; j < 4; j++) {
			 				if (activeAry[k + j] && drAry[k + j].contains(px, py)) {
					            onCameraButton(cbAry[k + j]);
					            onSplitButton();
					            changed = true;
					            return true;
				 			}
				 		}					
					}
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
					int x = (int)event.getX();
					int d;
					// Dragging right steps to a lower camera index, dragging left to a higher one.
					if (x - px > 0) d = -1;
					else d = 1;
					// a horizontal swipe switches to the next or previous active camera
					if (!inSplits && !changed)
						if ((Math.abs(x - px) > 20)) {
							changed = false;
							int k = cm;
				 			// Tries up to 15 other slots, wrapping around; the +16 keeps the index
				 			// non-negative when d = -1. From cm = 0 with d = -1, the first slot
				 			// tried is 15.
				 			for (int j = 1; j <= 15; j ++) {
				 				k = (k + d +16) % 16;
				 				if (activeAry[k]) {
				 					onCameraButton(cbAry[k]);
				 					return true;
				 				}
				 			}
						}
					// Reset so the next gesture can swipe again.
					changed = false;
					break;
				} 
				return false;
			}
		});
		
		ptzViewL = (ImageView) findViewById(R.id.ptzViewL); 
		// 170 out of 255 leaves the video visible through the overlay.
		ptzViewL.setAlpha(170);
		ptzViewL.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
        int cm = screenStart - 1;
				int x, y;
				// Scales touch points to the 320-wide base before sending them. On a 480-wide
				// display a touch at x 240 becomes 160.
				x = (int)event.getX() * 320 / width;
				y = (int)event.getY() * 320 / width;
				// Touches reach the native side only when the current camera is active and has
				// PTZ.
				if (activeAry[cm] && ptzAry[cm]) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						nativePTZL(x, y); break;
					case MotionEvent.ACTION_MOVE:
						break;
					case MotionEvent.ACTION_UP:
						break;
          } 
        } 
        return true;
		  }
		});
	
		ptzViewH = (ImageView) findViewById(R.id.ptzViewH); 
		ptzViewH.setAlpha(170);
		ptzViewH.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
        int cm = screenStart - 1;
				if (activeAry[cm] && ptzAry[cm]) {
					int x = (int)event.getX() * 320 / width;
					int y = (int)event.getY() * 320 / width;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						nativePTZH(x, y); break;
					case MotionEvent.ACTION_MOVE:
						break;
					case MotionEvent.ACTION_UP:
						break;
          } 
        } 
        return true;
		  }
		});
	
		leftLabel = (TextView)findViewById(R.id.leftLabel);
		rightLabel = (TextView)findViewById(R.id.rightLabel);
		siteLabel = (TextView)findViewById(R.id.siteLabel);
		
		sholder = mainView.getHolder();
		
		// Every camera starts inactive without PTZ and is mapped to the full view.
		for (int i = 0; i < 16; i++) {
				drAry[i] = mainRect;
				srAry[i] = mainRect;
				activeAry[i] = false;
				ptzAry[i] = false;
				// Relies on CH01..CH16 having consecutive ids.
				cbAry[i] = (ImageButton) findViewById(R.id.CH01+i); 

			cbAry[i].setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		          onCameraButton(v);
		      }
			});
		}

		snapshotButton = (ImageButton)findViewById(R.id.SNAPSHOT);
	  snapshotButton.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	          onSnapshotButton();
	      }
		});
		
		connectButton = (ImageButton)findViewById(R.id.CONNECT);
		connectButton.setOnClickListener(new View.OnClickListener() {
		   	public void onClick(View v) {
       		onConnectButton();
		   	}
		});

		settingButton = (ImageButton)findViewById(R.id.SETTING);
		settingButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
          onSettingButton();
      }
		});
		
		ptzButton = (ImageButton)findViewById(R.id.PTZ);
		ptzButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
          onPTZButton();
      }
		});
		
		splitButton = (ImageButton)findViewById(R.id.SPLIT);
		splitButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
          onSplitButton();
      }
		});
	}
  
  @Override
  protected void onResume() {
  	// Takes back the wake lock released in onPause.
  	super.onResume();
  	wl.acquire();
  	
    Data.Initialize(this);
    
    // Host and site settings are reloaded only while disconnected, so values from SettingsActivity
    // take effect without breaking a live session.
    if (!isConnected) {
        CHost = Data.getCHost();
        CSiteName = Data.getCSiteName();
        rightLabel.setText(CHost);
        siteLabel.setText(CSiteName);
        leftLabel.setText(version);
        // A "host:port" value gives a directory named host_port; OnResetSnapshot writes into the
        // same path.
        String[] ary = CHost.split(":");
    		File sddir;
    		if(ary.length>1)
    			sddir = new File("/sdcard/gViewer/"+ary[0]+"_"+ary[1]);
    		else
    			sddir = new File("/sdcard/gViewer/"+CHost);
    		sddir.mkdirs();    	
    }
    
  	// Same orientation layout as onConfigurationChanged, reapplied because it may have changed
  	// while paused.
  	if (!inSplits) {
  		Configuration c = getResources().getConfiguration();  
  		if (c.orientation == Configuration.ORIENTATION_PORTRAIT) {
  			mainView.setLayoutParams(new AbsoluteLayout.LayoutParams(mainW, mainH, 0, mainY));
  			if (inPTZ) {
  				ptzViewH.setLayoutParams(new AbsoluteLayout.LayoutParams(ptzhw, ptzhh, 35, height));
  				ptzViewL.setLayoutParams(new AbsoluteLayout.LayoutParams(ptzlw, ptzlh, ptzlx, ptzly));
  			}
  			inScreen = false;
  		} else
  			if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
  			if (inSplits)
  				mainView.setLayoutParams(new AbsoluteLayout.LayoutParams(mainW, mainH, 0, mainY));
  			else {
  				mainView.setLayoutParams(new AbsoluteLayout.LayoutParams(height, width, 0, 0));
  				if (inPTZ) {
  					ptzViewL.setLayoutParams(new AbsoluteLayout.LayoutParams(ptzlw, ptzlh, 3, height));
  					ptzViewH.setLayoutParams(new AbsoluteLayout.LayoutParams(ptzhw, ptzhh, ptzhx, ptzhy));
    			}
  			inScreen = true;
  			}

		}
  	
  	// White background marks the disconnected state.
  	if (!isConnected)
  		mainView.setBackgroundColor(Color.WHITE);
  	}
  }
  
  @Override
  protected void onPause() {
  	super.onPause();
  	// Lets the screen turn off while the activity is not in front.
  	wl.release();
  }

  @Override
  protected void onDestroy(){
      super.onDestroy();
  }

  void onConnectButton() {
	  // When connected this tears down. Otherwise it starts a new ConnectTask.
	  if (isConnected) {
	    isConnected = false;
	    nativeStopConnect();

	    for (int i = 0; i < 16; i++) {
	    		// Each camera's button drawables form a block of five consecutive ids starting at
	    		// ch01_disable. Offset 0 is disabled, +1 marks a shown camera and +3 an active but
	    		// hidden one. For example, camera index 2 shown uses ch01_disable + 11.
	    		cbAry[i].setBackgroundResource(R.drawable.ch01_disable + 5*i);
	    		activeAry[i] = false;
	    		ptzAry[i] = false;
	    		// Every camera is hidden except index 0, which gets the full view back for the
	    		// next session.
	    		drAry[i] = offRect;
	    }
	    drAry[0] = mainRect;
	    
	    if (inPTZ) {
	    	inPTZ = false;
				ptzViewL.setLayoutParams(new AbsoluteLayout.LayoutParams(ptzlw, ptzlh, 3, height));
	    }
		  clearSurface(0, Color.WHITE);
		  leftLabel.setText(version);
		  connectButton.setImageResource(R.drawable.connect);
		  // Saves the site name, which OnShowSiteName may have updated during the session.
		  Data.setCSiteName(CHost, CSiteName);
		  rightLabel.setText(CHost);
		  siteLabel.setText(CSiteName);
		  ptzButton.setBackgroundResource(R.drawable.ptz_disable);
		  snapshotButton.setBackgroundResource(R.drawable.snapshot_disable);
		  splitButton.setBackgroundResource(R.drawable.split4_disable);
		  inSplits = false;
		  return;
	  }
	
	  // Each new session starts on camera 1 with no overlay.
	  screenStart = 1;
	  inPTZ = false;
	  clearSurface(0, 0);
	  ctask =  new ConnectTask();
	  // Arguments are host, port and a timeout in milliseconds, all strings parsed in
	  // doInBackground.
	  ctask.execute(Data.getCHost(), "18083", "30000");
  }
  
  void onCameraButton(View v) {
  	// Button ids are consecutive, so the id offset from CH01 is the camera index; inactive cameras
  	// are ignored.
  	int c = v.getId() - R.id.CH01;
  	if (activeAry[c]) {
  		inChange = true;
  		if (inSplits) {
  			int cm = (screenStart - 1) / 4 * 4;
  			int cw = c / 4 * 4;
  			// In split mode only a change of group relayouts: the old four get the hidden icon
  			// (+3) and offRect, the new four get quadrants and the shown icon (+1). Within the
  			// same group only screenStart changes.
  			if (cm != cw) {
  				int j;
  		  	for (j = 0; j < 4; j++) {
  		  		drAry[cm + j] = offRect;
  		  		cbAry[cm + j].setBackgroundResource(R.drawable.ch01_disable + 5*(cm + j) + 3);
  		  	}
  	  	
  		  	screenStart = c + 1;

  		  	for (j = 0; j < 4; j++) {
  		  		drAry[cw + j] = rectAry[j];
  		  		cbAry[cw + j].setBackgroundResource(R.drawable.ch01_disable + 5*(cw + j) + 1);
  		  	}
  		  	OnRedrawFrames(cw);
  		  }
  		} else {
  			// An overlay is parked below the screen when the new camera has no PTZ.
  			if (inPTZ && !ptzAry[c]) {
  			  if (inScreen)
  				  ptzViewH.setLayoutParams(new AbsoluteLayout.LayoutParams(ptzlw, ptzlh, ptzlx, height));
  			  else
  			  	ptzViewL.setLayoutParams(new AbsoluteLayout.LayoutParams(ptzlw, ptzlh, ptzlx, height));
  		  	inPTZ = false;
  			}
  		  // Single view hides the old camera and gives the new one the full rectangle for the
  		  // current orientation.
  		  drAry[screenStart - 1] = offRect;
  		  cbAry[screenStart - 1].setBackgroundResource(R.drawable.ch01_disable + 5*(screenStart - 1) + 3);
  		  if (inScreen)
  		  	drAry[c] = mainRectB;
  		  else
  		  	drAry[c] = mainRect;
  		  cbAry[c].setBackgroundResource(R.drawable.ch01_disable + 5*c + 1);
  		  OnRedrawFrames(c);
  		}
  		
  	  screenStart = c + 1;
  		// Tells the native side the new 1-based current camera.
  		nativeSetScreenStart(screenStart);
  		inChange = false;
  	}
  }
  
  void onPTZButton() {
  	// Acts only when connected, in single view and with an active PTZ camera. A y of height hides
  	// the overlay; the computed centers show it.
  	if (isConnected && !inSplits) {
  		int cm = screenStart - 1;
  		if (activeAry[cm] && ptzAry[cm]) {
  			if (inPTZ) {
  			  if (inScreen)
  				  ptzViewH.setLayoutParams(new AbsoluteLayout.LayoutParams(ptzhw, ptzhh, 35, height));
  			  else
  			  	ptzViewL.setLayoutParams(new AbsoluteLayout.LayoutParams(ptzlw, ptzlh, 3, height));
   				inPTZ = false;
  			} else {
  			  if (inScreen)
  				  ptzViewH.setLayoutParams(new AbsoluteLayout.LayoutParams(ptzhw, ptzhh, ptzhx, ptzhy));
  			  else
  			  	ptzViewL.setLayoutParams(new AbsoluteLayout.LayoutParams(ptzlw, ptzlh, ptzlx, ptzly));
  				inPTZ = true;
  			}
  		}
  	}
  }
  
  void onSplitButton() {
  	if (isConnected) {
  		// Start of the current group; screenStart 6 gives index 5 and group start 4, so cameras
  		// 4-7 are shown.
  		int cm = (screenStart - 1) / 4 * 4;
  		if (inSplits) {
  			// Leaving split mode keeps only the current camera, at mainRect, and marks the other
  			// three hidden.
  			inChange = true;
  		  for (int j = 0; j < 4; j++) {
  		  	if (screenStart == cm + j + 1)
  		  		drAry[cm + j] = mainRect;
  		  	else {
  		  		drAry[cm + j] = offRect;
  		  		cbAry[cm + j].setBackgroundResource(R.drawable.ch01_disable + 5*(cm + j) + 3);
  		  	}
  		  }
  		  inSplits = false;
  		  OnRedrawFrames(screenStart - 1);
  			splitButton.setBackgroundResource(R.drawable.split4);
  			inChange = false;
  		  // The native side learns of the mode after the Java layout and redraw are done.
  		  nativeSetInSplit(inSplits ? 1 : 0);
  		} else {
  			inChange = true;
    		for (int j = 0; j < 4; j++) {
    			drAry[cm + j] = rectAry[j];
    			cbAry[cm + j].setBackgroundResource(R.drawable.ch01_disable + 5*(cm +j) + 1);
    		}
    		inSplits = true;
    	  OnRedrawFrames(cm);
    		splitButton.setBackgroundResource(R.drawable.split1);
    		inChange = false;
    	  nativeSetInSplit(inSplits ? 1 : 0);
  	  }
    } 
  }
  
  void onSnapshotButton() {
	  // The pressed icon stays until OnResetSnapshot restores it.
	  if (isConnected && !inSplits && activeAry[screenStart - 1]) {
	  	snapshotButton.setBackgroundResource(R.drawable.snapshot_down);
		  // The native side writes a bitmap at this path; OnResetSnapshot converts it to JPEG.
		  nativeSetFileNow(Data.RootDir + CHost + ".bmp");
	  }	
  }
  
  void onSettingButton() {
  	// Settings open only while disconnected.
  	if (!isConnected) {
  		Intent intent = new Intent(this, SettingsActivity.class);
  		startActivity(intent);
  	}
  }
  
  
  /**
   * A connection attempt ends in one of three ways. The timer cancels it after the timeout, the
   * user cancels the dialog, or OnSetConnected cancels it on success. cancel(true) interrupts the
   * sleep in doInBackground.
   */
  private class ConnectTask extends AsyncTask<String, Integer, Boolean> {
  	/**
  	 * Self-reference that lets the nested listener and timer classes cancel the task.
  	 */
  	private ConnectTask task = this;
    private ProgressDialog progressDialog;

    private class MyTimerTask extends TimerTask {
      public void run() {
     	  task.cancel(true);
      }
    };
    private Timer timer; 


    @Override
		protected void onPreExecute() {
			connectButton.setImageResource(R.drawable.connect1);
		  isConnected = false;

		  progressDialog = ProgressDialog.show(MainActivity.this,
          Data.seq[0], Data.getCSiteName(), true, true);
			progressDialog.setButton("cancel", new DialogInterface.OnClickListener() {
	     	public void onClick(DialogInterface dialog, int i) {
	     		dialog.cancel();
	     	}
	  	});
		  progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
		  	public void onCancel(DialogInterface dialog){
		  		task.cancel(true);
		  	}
		  });
	  }    
    
		protected Boolean doInBackground(String... key) {
		  timer = new Timer();
		  // Arms the timeout, 30000 ms as passed by onConnectButton.
		  timer.schedule(new MyTimerTask(), Integer.parseInt(key[2]));

		  try {
	      nativeFetchPort(key[0], Integer.parseInt(key[1]));

		    // Credentials are sent as "user password". When both are empty the string is a single
		    // space and guest credentials are used instead.
		    final String up = Data.getCUserName() + " " +  Data.getCPassword();

		    for (int i=0; i<16; i++) {
		    	// Native slots are 1-based, so thread i serves screen i + 1.
		    	final int threadIndex = i+1;
		    	
		      threadAry[i] = new Thread(new Runnable(){
		  	    public void run() {
		  	    	if (up.compareTo(" ")==0)
		  	    		nativeStartConnect(threadIndex, "guest guest");
		  	    	else
		  	    		nativeStartConnect(threadIndex, up);
		  	    }
		  	  });
	        threadAry[i].start();
		    }
		    // Keeps the task alive longer than the 30000 ms timeout, so one of the cancel paths
		    // normally ends it first by interrupting this sleep.
		    Thread.sleep(60000);
		  } catch (InterruptedException e) { }
			return isConnected;
		}

		/**
		 * AsyncTask calls onCancelled instead of onPostExecute after cancel, so forwarding here
		 * runs the same cleanup on every ending.
		 */
		protected void onCancelled() {
		  onPostExecute(false);
		}

    /**
     * Reads isConnected rather than result, so a success cancelled by OnSetConnected still shows
     * the connected icon.
     */
    protected void onPostExecute(Boolean result) {
      timer.cancel();
      progressDialog.dismiss();
        if (isConnected) {
          connectButton.setImageResource(R.drawable.connect2);
        } else {
        	nativeStopConnect();
        	connectButton.setImageResource(R.drawable.connect);
          clearSurface(0, Color.WHITE);
          leftLabel.setText(version);
        }
    }
  }

	public static void OnSetBuffer(int c, byte[] bmpfile_bytes) {
		// Keeps the array reference as given; OnRedrawFrames decodes it later.
		byteAry[c] = bmpfile_bytes;	
	}
	
  /**
   * Posts to the main thread and redraws from stored bytes, skipping the wait for new frames. In
   * split mode cam must be a group start and all four of its buffers must be set.
   */
  public void OnRedrawFrames(final int cam) {
	  mHandler.post(new Runnable() {
	    public void run() {
		  	Bitmap bmp;
		  	Canvas canvas = sholder.lockCanvas();
	
		  	if (inSplits) {
		  		splitCanvas.drawColor(Color.TRANSPARENT);
		  		for (int j = 0; j < 4; j++) {
		  			// Decoding starts two bytes into each buffer, with a fixed length.
		  			bmp = BitmapFactory.decodeByteArray(byteAry[cam + j], 2, 291894);
		  			splitCanvas.drawBitmap(bmp, srAry[cam + j], drAry[cam + j], null);
		  		}
		  		canvas.drawBitmap(splitBmp, mainRect, mainRect, null);  	  	
		  	} else {
		        canvas.drawBitmap(BitmapFactory.decodeByteArray(byteAry[cam], 2, 291894), srAry[cam], drAry[cam], null);
		  	}

		  	sholder.unlockCanvasAndPost(canvas);
	    }
	  });
  }

  public static void OnImageUpdate(int cam, byte[] bmpfile_bytes) {
		// Draws at once on the caller's thread rather than posting.
		Bitmap bmp;

		// Frames are dropped while a relayout is in progress or for inactive cameras.
		if (!inChange)
			if (activeAry[cam]) {
				Canvas canvas = sholder.lockCanvas();

		  	if (inSplits) {
		  		// The width test keeps a frame in its current mode. At the default size a quadrant
		  		// is 159 wide and the full view 320.
		  		if (drAry[cam].width() < 300) {
		  			bmp = BitmapFactory.decodeByteArray(bmpfile_bytes, 2, 291894);
		  		  splitCanvas.drawBitmap(bmp, srAry[cam], drAry[cam], null);
		  		  // The whole composed bitmap is copied so the other quadrants keep their last
		  		  // frames.
		  		  canvas.drawBitmap(splitBmp, mainRect, mainRect, null);
		  		}
		  	} else {
		  		if (drAry[cam].width() > 300) {
		  			bmp = BitmapFactory.decodeByteArray(bmpfile_bytes, 2, 291894);
		  			canvas.drawBitmap(bmp, srAry[cam], drAry[cam], null);
		  		}
		  	}
		  	sholder.unlockCanvasAndPost(canvas);
			}
  }

  public static void OnShowTime(final String t) {
		// Ignored while disconnected so the label keeps the version text.
		if (isConnected)
	  	mHandler.post(new Runnable() {
	  		public void run() {
	  			leftLabel.setText(t); }
	  	});
  }
  
  public static void OnShowCameraName(final String t) {
  	mHandler.post(new Runnable() {
  		public void run() {
  			rightLabel.setText(t); }
	  });
  }
  
  /**
   * Also updates CSiteName, which the disconnect path saves through Data.
   */
  public static void OnShowSiteName(final String t) {
  	mHandler.post(new Runnable() {
  		public void run() {
  			siteLabel.setText(t);
  			CSiteName = t;
  		}
	  });
  }
  
	public static void OnSetCamera(final int cam, final int status, final int ptz) {
		if (isConnected) {
			// Marks the camera active and records PTZ when ptz is 1. status picks an offset within
			// the camera's five-drawable block.
			activeAry[cam] = true;
			ptzAry[cam] = ptz == 1;
    	mHandler.post(new Runnable() {
    		  public void run() {
    			    cbAry[cam].setBackgroundResource(R.drawable.ch01_disable + 5*cam + status);
    		  }
    	});
		}
	}

	public static void OnResetSnapshot(final String fname) {
		mHandler.post(new Runnable() {
      public void run() {
  			// Converts the bitmap written for nativeSetFileNow into a quality-100 JPEG named fname
  			// in the host directory from onResume.
  			FileOutputStream out = null;
  			try {
  				String[] hosts = CHost.split(":");
  				if(hosts.length > 1)
  					out = new FileOutputStream("/sdcard/gViewer/"+hosts[0]+"_"+hosts[1]+"/"+fname+".jpg");
  				else
  					out = new FileOutputStream("/sdcard/gViewer/"+CHost+"/"+fname+".jpg");
    			BitmapFactory.decodeFile(Data.RootDir + CHost + ".bmp").compress(Bitmap.CompressFormat.JPEG, 100, out);
    			out.flush();    			
    			out.close();
  			} catch (Exception e) {
  				// A failed decode or compress skipped the close above.
  				try { if (out != null) out.close(); } catch (Exception x) {}
  			}

  			// The icon is restored whether or not the conversion succeeded.
  			snapshotButton.setBackgroundResource(R.drawable.snapshot_normal);
      }
		});
	}
	
	public static void OnUpdateLayer(int c, int x, int y) {
		// A few specific widths and heights are lowered before use; others pass unchanged. For
		// example x 368 and y 304 give Rect(0, 0, 360, 296).
		if (x == 368)
			x  = 360;
		else if (x == 192)
			x = 180;
		if (y == 128)
			y = 120;
		else if (y == 304)
			y = 296;
		else if (y == 208)
			y = 200;
		else if (y == 192)
			y = 180;
		else if (y == 272)
			y = 268;
		srAry[c] = new Rect(0, 0, x, y);
	}

	public static void OnSetConnected() {
 	  // The flag is set before cancelling so onPostExecute takes the connected path.
 	  isConnected = true;
	  ctask.cancel(true);
  	mHandler.post(new Runnable() {
  		public void run() {
		    ptzButton.setBackgroundResource(R.drawable.ptz);
		    snapshotButton.setBackgroundResource(R.drawable.snapshot_normal);
		    splitButton.setBackgroundResource(R.drawable.split4);
  		}
  	});
	}

  /**
   * None of these may be called before onCreate has loaded the native library.
   */
  public static native void nativeStartConnect(int screen_id, String up);
  public static native void nativeStopConnect();
  public static native void nativeSetFileNow(String filename);
  public static native void nativeSetScreenStart(int n);
  public static native void nativeSetInSplit(int n);
  public static native int nativeFetchPort(String host, int port);
  public static native void nativePTZL(int x, int y);
  public static native void nativePTZH(int x, int y);
  
	@Override  
  public boolean onKeyDown(int keyCode, KeyEvent msg) {
    // Back releases the wake lock and ends the whole process, discarding all static state.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
    	wl.release();
    	System.exit(0);
    	return true;
    } else {
  		return super.onKeyDown(keyCode, msg);
    }
	}

}
