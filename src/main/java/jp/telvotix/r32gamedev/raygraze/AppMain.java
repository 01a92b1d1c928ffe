/*
 * Hosts the game: it loads the native library, builds a full-screen layout holding the GL surface
 * and a bottom-right banner ad, and on first start extracts bundled files into private storage
 * before starting the sound thread. Requests arrive as numbered messages on the handler, which
 * shows error and quit dialogs, switches screen-keep and banner state, drives rewarded videos and
 * runs save backup or restore. Startup runs in order: onCreate posts 8, startUnzip shows a spinner
 * and runs UnzipTask in the background, and its completion posts 3 so startMain hands soundPlayer
 * to the renderer. Lifecycle and ad events go on to native methods or to the renderer's command
 * queue.
 */
package jp.telvotix.r32gamedev.raygraze;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AppMain extends AppCompatActivity implements RewardedVideoAdListener {

	static {
		//Libraries import
		System.loadLibrary("ztkapp");
		
		// The library must load before any native method below is called, so it is loaded in the
		// static initializer, which runs when the class is first used; both flags start at 0 so
		// one-time setup runs.
		AppGlobals.bootFlag  = 0;
		AppMain.rebootFlag = 0;
		
	}
	
	//Tablet flag  1:Tablet   0:Other
	public static int isTablet  = 0;
	/**
	 * versionCode, deviceId and versionName are filled once by initDevice and then passed to nv00.
	 */
	public static int versionCode  = 0;
	public static long deviceId = 0;
	/**
	 * Private files directory with a trailing slash, set by initFiles only while rebootFlag is 0.
	 */
	public static String filesPath;
	public static String versionName;
	static String errorMessage;
	/**
	 * While this is 0, initDevice, initFiles and startUnzip do their one-time setup; exitApp sets
	 * it back to 0.
	 */
	public static int rebootFlag  = 0;
	
	GameSurfaceView glView;
	ztkGLRenderer          renderer;
	
	/**
	 * Created in initFiles and started in startMain; until then it is null, which is why the
	 * lifecycle methods check it before use.
	 */
	SoundCommandThread    soundPlayer = null;

	/**
	 * These three public fields are read by the handler: screenKeep by message 7, adVisible by 12
	 * and adRightMargin by 16, so a new value takes effect only when the matching message is
	 * posted.
	 */
	public int screenKeep    = 0;
	public int adVisible = 0;
	public int adRightMargin = 0;

	/**
	 * Music resumes only when windowFocus is 1 and paused is 0; onResume and onWindowFocusChanged
	 * each check the other flag, so whichever event comes last turns the sound back on.
	 */
	private int windowFocus      = 0;
	private int paused   = 0;
	/**
	 * 0 selects backup and 1 selects restore; set by messages 10 and 11 and read later by
	 * transferSaveData, possibly after a permission round trip.
	 */
	private int storageMode = 0;
	
	private Context appContext;
	private AdView adView        = null;
	RelativeLayout.LayoutParams adLayoutParams;

	/**
	 * Set to 1 by the banner's load listener; message 12 shows the banner only after this, so a
	 * request to show an unloaded ad leaves it hidden.
	 */
	private int adLoaded             = 0;
	
	private RewardedVideoAd rewardedVideoAd = null;
	
	RelativeLayout rootLayout = null;
	/**
	 * Bitmask of held hardware keys built by dispatchKeyEvent: menu 1, camera 2, back 4.
	 */
	private int keyState      = 0;	
	ProgressDialog progressDialog;

	 /**
	  * Holds the dialog currently on screen so its button and cancel handlers can dismiss it and
	  * clear the reference.
	  */
	 private AlertDialog alertDialog;

	/************************************************************************
	 * Message handler
	 ************************************************************************
	 */
	public Handler handler = new Handler() {
		// Runs on the thread that constructed the activity, so every case may touch views and
		// dialogs; the message code in what selects the action and unknown codes fall through
		// doing nothing.
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				//Native error
				case 0:
					// Both error paths reset the extraction marker first, so the next start
					// compares the bundled marker against the reset file and, on any mismatch,
					// extracts the files again.
					AppMain.this.resetSpfMarker();
					//Stop rendering
					AppMain.this.glView.onPause();
					AppMain.this.adView.pause();
				
					//display message
					AlertDialog.Builder nativeErrorDialog = new AlertDialog.Builder(AppMain.this);
					nativeErrorDialog.setTitle("sys error");
					nativeErrorDialog.setMessage(
							AppMain.nv08(0)
							);
					nativeErrorDialog.setPositiveButton("EXIT",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int i){
									AppMain.this.alertDialog.dismiss();
									AppMain.this.alertDialog = null;
									AppMain.this.handler.sendEmptyMessage(1);
								}
							});
				
					nativeErrorDialog.setOnCancelListener(new OnCancelListener() {
						public void onCancel(DialogInterface dialog){
							AppMain.this.alertDialog.dismiss();
							AppMain.this.alertDialog = null;
							AppMain.this.handler.sendEmptyMessage(1);
						}
					});
					AppMain.this.alertDialog = nativeErrorDialog.show();
					break;

				//Error with message text
				case 5:
					// Same flow as code 0, except the text comes from errorMessage, which
					// UnzipTask fills before it posts this code.
					AppMain.this.resetSpfMarker();
					//Stop rendering
					AppMain.this.glView.onPause();
					AppMain.this.adView.pause();
					
					//display message
					AlertDialog.Builder messageErrorDialog = new AlertDialog.Builder(AppMain.this);
					messageErrorDialog.setTitle("sys error");
					messageErrorDialog.setMessage(
							AppMain.errorMessage
							);
					messageErrorDialog.setPositiveButton("EXIT",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int i){
									AppMain.this.alertDialog.dismiss();
									AppMain.this.alertDialog = null;
									AppMain.this.handler.sendEmptyMessage(1);
								}
							});
				
					messageErrorDialog.setOnCancelListener(new OnCancelListener() {
						public void onCancel(DialogInterface dialog){
							AppMain.this.alertDialog.dismiss();
							AppMain.this.alertDialog = null;
							AppMain.this.handler.sendEmptyMessage(1);
						}
					});
					AppMain.this.alertDialog = messageErrorDialog.show();
					break;

			// First step of startup, posted at the end of onCreate so it runs after onCreate has
			// returned.
			case 8:
					AppMain.this.startUnzip();
					break;

				//Unzip finished
				case 3:
					// Posted by UnzipTask.onPostExecute even when extraction failed; an error
					// dialog, if any, follows as code 5.
					AppMain.this.startMain();
					break;				
				
				case 4:
					// progressShowing guards against dismissing the spinner twice, since onDestroy
					// checks the same flag.
					if (AppGlobals.progressShowing != 0) {
						AppGlobals.progressShowing = 0;
						AppMain.this.progressDialog.dismiss();
					}
					break;
				
				case 6:
					// Unlike code 1, this also resets the marker so the files are extracted again
					// on the next start.
					AppMain.this.resetSpfMarker();
					AppMain.this.exitApp();
					break;
				
				case 1:
					AppMain.this.exitApp();
					break;

				case 7: {
					// Applies screenKeep: 0 lets the screen sleep and any other value keeps it on.
					Window window = AppMain.this.getWindow();
					if (AppMain.this.screenKeep == 0)
						window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					else
						window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				break;

				case 12:
					// Hiding always works, but showing also needs adLoaded, so the banner never
					// appears before its first load.
					if (AppMain.this.adVisible == 0) {
						AppMain.this.adView.setVisibility(AdView.GONE);
					} else {
						if (AppMain.this.adLoaded == 1)
							AppMain.this.adView.setVisibility(AdView.VISIBLE);
					}
					break;

				case 16:
					// The banner is removed and added again so the changed margin takes effect;
					// when the margin is unchanged nothing is done.
					if (AppMain.this.adRightMargin != AppMain.this.adLayoutParams.rightMargin) {
						AppMain.this.rootLayout.removeView(AppMain.this.adView);
						AppMain.this.adLayoutParams.rightMargin = AppMain.this.adRightMargin;
						AppMain.this.rootLayout.addView(AppMain.this.adView, AppMain.this.adLayoutParams);
					}
					break;

				case 13:
					// An ad already loaded is kept as is and no second load is started.
					if (AppMain.this.rewardedVideoAd.isLoaded()) {
						return;
					}

					AppMain.this.loadRewardedVideo();
					break;

				case 14:
					// Shows a loaded ad; otherwise starts a load, whose result arrives through the
					// rewarded-video callbacks at the end of the class.
					if (AppMain.this.rewardedVideoAd.isLoaded())
						AppMain.this.rewardedVideoAd.show();
					else {
						AppMain.this.loadRewardedVideo();
					}
					break;

				case 15:
					// Opens the privacy policy page in whatever app handles ACTION_VIEW for that
					// address.
					Uri uri = Uri.parse("http://policy.example/privacypolicy/privacy.html");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					break;

				//Quit dialog
				case 2:
						// Rendering and the banner pause while the quit dialog is up; the yes
						// button posts 1 to exit, while no and cancel both resume them.
						AppMain.this.glView.onPause();
						AppMain.this.adView.pause();
						
						AlertDialog.Builder quitDialog = new AlertDialog.Builder(AppMain.this);
						quitDialog.setIcon(R.mipmap.ic_launcher);
						
						quitDialog.setTitle(AppMain.this.getString(R.string.quit_dlg_ttl));
						quitDialog.setMessage(AppMain.this.getString(R.string.quit_dlg_msg));
						quitDialog.setPositiveButton(AppMain.this.getString(R.string.quit_dlg_y),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int i){
								AppMain.this.alertDialog.dismiss();
								AppMain.this.alertDialog = null;
								AppMain.this.handler.sendEmptyMessage(1);
							}
						});

						quitDialog.setNegativeButton(AppMain.this.getString(R.string.quit_dlg_n),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								AppMain.this.alertDialog.dismiss();
								AppMain.this.alertDialog = null;
								AppMain.this.glView.onResume();
								AppMain.this.adView.resume();
							}
						});

						quitDialog.setOnCancelListener(new OnCancelListener() {
							public void onCancel(DialogInterface dialog){
								AppMain.this.alertDialog.dismiss();
								AppMain.this.alertDialog = null;
								AppMain.this.glView.onResume();
								AppMain.this.adView.resume();
							}
						});
						AppMain.this.alertDialog = quitDialog.show();
					break;

				//Savedata backup
				case 10:
					// Marks storage as busy before asking for permission; the flag returns to 0
					// only when the result dialog is confirmed or the permission is denied.
					AppMain.this.storageMode = 0;					
					AppGlobals.storageBusy = 1;
					AppMain.this.requestStoragePermission();
					break;

				//Savedata restore
				case 11:
					AppMain.this.storageMode = 1;
					AppGlobals.storageBusy = 1;
					AppMain.this.requestStoragePermission();
					break;
				
		        // Code 9 is accepted and ignored.
		        case 9:
					break;
			}
		}
	};
	
	/************************************************************************
	 * Life cycle events
	 ************************************************************************
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
	
		//System initialize
		super.onCreate(savedInstanceState);
		//Simplest and easiest way to access.
		AppGlobals.app = this;
		// AppGlobals.app must be set before anything else here, since setImmersive, the permission
		// dialogs and the unzip task reach the activity through it.
		AppGlobals.initializing = 1;
		AppGlobals.storageBusy = 0;
		
		//window flag setting
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Hides the system bars at once; it is called again after dialogs and on resume because
		// those can bring the bars back.
		AppMain.setImmersive(this, true);
		
		// Runs before the GL view is created so nv00 gets the device data first.
		initDevice();
		
		ActivityHook.attachActivity(this);
		
		new ActivityHook();
		
		//OpenGLESView instance
		glView = new GameSurfaceView(this);
		// The renderer comes from the surface view, and setActivity gives it a way back to this
		// activity.
		renderer = glView.renderer;
		renderer.setActivity(this);
		
		rootLayout = new RelativeLayout(AppMain.this);
		
		rootLayout.addView(glView);
		
		setContentView(rootLayout);

		// On API 28 and above the window draws into the display cutout on the short edges and uses
		// a translucent status bar.
		if (Build.VERSION.SDK_INT >= 28) {

			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode =WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(lp);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
        
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});
		
		adView = new AdView(this);

			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(nv07(1));
		
		// Passes the screen density and the banner's pixel width and height to native code,
		// measured on this device.
		nv09(this.getResources().getDisplayMetrics().density, AdSize.BANNER.getWidthInPixels(AppMain.this), AdSize.BANNER.getHeightInPixels(AppMain.this));
		
		// The banner sits at the bottom-right corner of the root layout; message 16 can later move
		// it left by changing rightMargin.
		adLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adLayoutParams.rightMargin = 0;
		
		rootLayout.addView(adView,adLayoutParams);
		
		setContentView(rootLayout);
		
		adView.requestLayout();
		// The banner stays hidden until it has loaded and message 12 asks for it.
		adView.setVisibility(AdView.GONE);
		
		adLoaded = 0;
		
		// The listener removes itself after the first load, so nv23(0) and the adLoaded change
		// happen only once.
		adView.setAdListener(new AdListener() {
			
			@Override public void onAdLoaded(){
				adLoaded = 1;
				nv23(0);
				adView.setAdListener(null);
			}
		});
		
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		//Reward AD
		
		rewardedVideoAd= MobileAds.getRewardedVideoAdInstance(this);
		// This activity receives every rewarded-video callback and turns each into a renderer
		// command.
		rewardedVideoAd.setRewardedVideoAdListener(this);

		loadRewardedVideo();
		// Queued rather than called, so startUnzip runs on a later pass of the message loop, after
		// the layout is in place.
		this.handler.sendEmptyMessage(8);

	}
	
	@Override
	public void onRestart(){
		super.onRestart();
		renderer.onResume();
	}
	
	@Override
	protected void onResume(){
		// The rewarded ad resumes before the superclass call and pauses first in onPause, so it
		// brackets the rest of the lifecycle work.
		if (this.rewardedVideoAd != null)
			this.rewardedVideoAd.resume(this);		
		super.onResume();
		this.glView.onResume();

		if (this.adView != null)
			adView.resume();
		
		// Lets the renderer run again; onPause sets this back to 0.
		renderer.running = 1;
		
		paused = 0;
		
		// Sound comes back here only if the window already has focus; otherwise
		// onWindowFocusChanged resumes it.
		if (windowFocus != 0) {
			if (soundPlayer != null) {
				//music resume
				soundPlayer.setActive(true);
			}
		}
		
		nv22();
		AppMain.setImmersive(this, true);
	}
	
	@Override
	protected void onPause(){

		if (this.rewardedVideoAd != null)
			this.rewardedVideoAd.pause(this);

		// The native side is told of the pause before sound, rendering and the banner stop.
		nv21();
		
		if (soundPlayer != null) {
			//music pause
			soundPlayer.setActive(false);
		}
		renderer.running = 0;
		if (this.adView != null)
			adView.pause();
		
		glView.onPause();
				
		//System finalize
		super.onPause();
		// Set after the superclass call; onWindowFocusChanged reads it to keep music silent while
		// paused.
		paused = 1;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		if (!hasFocus) {
			windowFocus = 0;
		} else {
			windowFocus = 1;
			// Gaining focus during a pause, for example under a dialog, does not restart music.
			if (paused == 0) {
				if (soundPlayer != null) {
					//music resume
					soundPlayer.setActive(true);
				}
			}
		}
	}
	
	@Override
	public void onDestroy(){
		if (this.rewardedVideoAd != null)
			this.rewardedVideoAd.destroy(this);

		// The spinner is dismissed if extraction is still running, so it does not outlive the
		// activity.
		if (AppGlobals.progressShowing != 0) {
			AppGlobals.progressShowing = 0;
			progressDialog.dismiss();
		}

        // The sound thread stops and is detached from the renderer before the renderer is reset.
        if (soundPlayer != null){
            soundPlayer.stopThread();
        }
        renderer.setCommandThread(null);

        if (this.adView != null)
            adView.destroy();

		super.onDestroy();
	    renderer.reset();
    }
	
	@Override
	public void onStart() {
		super.onStart();
	    nv04();
	}
	
	@Override
	public void onStop() {
		renderer.onPause();
		super.onStop();
	    nv05();
	}
	
	/**
	 * Receives the answer to the request made by requestStoragePermission with code 12401.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults){
		
		AppMain.setImmersive(AppGlobals.app, true);
		
		if (requestCode == 12401) {
			// An empty result counts as a denial; in that case storageBusy is cleared so the busy
			// state does not remain.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				transferSaveData();
			} else {
				AppGlobals.storageBusy = 0;
			}
		}		
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		int mcode  = 0;
		int motion = event.getAction();

		// Action codes map to 1 for down, 2 for up and 0 for anything else.
		if (motion == KeyEvent.ACTION_DOWN) {
			motion = 1;
		} else if (motion == KeyEvent.ACTION_UP) {
			motion = 2;
		} else {
			motion = 0;
		}
		
		// Only menu, back and camera are intercepted; other keys go on to the default handling.
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_MENU:
				mcode = 1;
				break;
			case KeyEvent.KEYCODE_BACK:
				mcode = 4;
				break;			
			case KeyEvent.KEYCODE_CAMERA:
				mcode = 2;
				break;
		}
		
		// Example: back down sets keyState to 4, then menu down makes it 5, then back up leaves 1;
		// the whole mask goes to the renderer each time.
		if (mcode != 0) {
			if (motion == 1) {
				keyState |=  mcode;
			} else if (motion == 2) {
				keyState &= ~mcode;
			}
			// Returning true here consumes the key, so back never reaches the default activity
			// handling.
			this.renderer.setTouchMode(keyState);
			return true;
		}

		return(super.dispatchKeyEvent(event));
	}

	/*********************************************************************
	 * Application dependent area
	 **********************************************************************/

	protected DialogResult getDialogResult() {
		return this.dialogResult;
	}

	protected DialogState getDialogState() {
		return this.dialogState;
	}

	protected String getDialogText() {
		return this.dialogText;
	}

	/**
	 * Defaults are Cancel, Hide and an empty text, returned by the getters above until something
	 * changes them.
	 */
	protected DialogResult dialogResult   = DialogResult.Cancel;
	protected DialogState dialogState = DialogState.Hide;
	protected String dialogText = "";

	protected enum DialogResult {
		Cancel,
		Done
	}

	protected enum DialogState {
		Hide,
		Visible,
		Close
	}
															/***********************************************************************
															 * Restore savedata from external storage
															 ************************************************************************
															 */
	  private int restoreFile(String src, String dst) {

		  // Copies an external file into private storage under dst and returns the byte count, or
		  // -1 and -2 for read failures and -3 and -4 for write failures.
		  FileInputStream  ipt;
		  FileOutputStream opt;
		  int  mlen;
		  byte[] mbin;

		  mbin = null;

		  //Read binary data
		  try {
			  ipt = new FileInputStream(src);
			  try {
				  // The buffer is sized from available() and filled by one read; the write then
				  // uses the count that read returned.
				  mbin = new byte[ipt.available()];
				  mlen = ipt.read(mbin);
			  } finally {
				  ipt.close();
			  }
		  } catch(FileNotFoundException e) {
			  return(-1);
		  } catch(IOException e) {
			  return(-2);
		  }

		  //Write binary data
		  try {
			  // MODE_PRIVATE replaces any existing file of the same name.
			  opt = AppGlobals.app.openFileOutput(dst, Context.MODE_PRIVATE);
			  try {
				  opt.write(mbin, 0, mlen);
			  } finally {
				  opt.close();
			  }

		  } catch(FileNotFoundException e) {
			  return(-3);
		  } catch(IOException e) {
			  return(-4);
		  }
		  return(mlen);
	  }


												 /***********************************************************************
												 * Backup savedata to external storage
												 ************************************************************************
												 */
	  private int backupFile(String spf, String alias) {

		  // Mirror of restoreFile: reads the private file spf and writes it to the path alias,
		  // with the same return codes.
		  FileOutputStream  opt;
		  FileInputStream  ipt;
		  int  mlen;
		  byte[] mbin;
		  
		  mbin = null;
		  
		  //Read binary data
		  try {
			  ipt = AppGlobals.app.openFileInput(spf);
			  try {
				  mbin = new byte[ipt.available()];
				  mlen = ipt.read(mbin);
			  } finally {
				  ipt.close();
			  }
		  } catch(FileNotFoundException e) {
			  return(-1);
		  } catch(IOException e) {
			  return(-2);
		  }

		  //Write binary data
		  try {
			  opt = new FileOutputStream(alias);
			  try {
				  opt.write(mbin, 0, mlen);
			  } finally {
				  opt.close();
			  }

		  } catch(FileNotFoundException e) {
			  return(-3);
		  } catch(IOException e) {
			  return(-4);
		  }
		  return(mlen);
		}

													/************************************************************************
													 * Set system UI visibility vs. immersive mode (API Level >= 11)
													 *************************************************************************
													 */
		public static void setImmersive(Activity target, boolean hidden) {
			// Picks the strongest hiding the API level allows: above 18 adds sticky immersive, 16
			// to 18 hides navigation and status bar, 14 and 15 hide navigation only, and otherwise
			// the bars are shown.
			int UI_TAG;
			if (hidden && Build.VERSION.SDK_INT > 18) {
				UI_TAG = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			} else if (hidden && Build.VERSION.SDK_INT > 15) { // Lv.16以上
				UI_TAG = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
			} else if (hidden && Build.VERSION.SDK_INT > 13) { // Lv.14以上 Lv.15以下
				UI_TAG = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			} else {
				UI_TAG = View.SYSTEM_UI_FLAG_VISIBLE;
			}
			target.getWindow().getDecorView().setSystemUiVisibility(UI_TAG);
		}

	  						/***********************************************
	  						 *   NDK setting
	  						 ***********************************************
	  						 */
				  			public static  native void nv00(String lang, int isTablet, int versionCode, String versionName, long deviceId, int apiLevel, Context context);
				  			public static  native int  nv01(String spfPath, Context context);
				  			public static  native void nv02();
				  			public static  native void nv03();
				  			public static  native void nv04();
				  			public static  native void nv05();
				  //JNI ad unit id getter
				  			public static  native String nv07(int idx);
								//JNI error message getter
							public static  native String nv08(int idx);
							//JNI display density and banner size setter
				  			public static  native void nv09(float density, int adWidth, int adHeight);

							//for onPause
				  			public static  native void nv21();
							//for onResume
							public static  native void nv22();

						public static native void nv23(int key);

												/************************************************************************
												 * Tablet judgment
												 *************************************************************************
												 */
												private void initDevice() {

												//for Tablat dertermination
												  
												  if (AppMain.rebootFlag == 0) {
													  
													  // isTablet becomes 1 only for an extra-large screen
													  // layout and otherwise keeps its 0.
													  if ((this.getResources().getConfiguration().screenLayout
													      & Configuration.SCREENLAYOUT_SIZE_MASK)
													      == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
														  AppMain.isTablet = 1;
													  }

													  //device id from build information

													  AppMain.deviceId = (Build.MODEL + Build.DEVICE + Build.MANUFACTURER).hashCode();
													  // hashCode is an int, so a negative hash would
													  // sign-extend into the long; masking keeps the low
													  // 32 bits, turning -1 into 4294967295, while a
													  // positive hash such as 100 stays unchanged.
													  AppMain.deviceId = AppMain.deviceId & 0xffffffffL;
													  
													  // If the package cannot be found, versionCode and
													  // versionName keep their previous values.
													  try {
														  String packageName     = this.getPackageName();
														  PackageInfo packageInfo = this.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
														  AppMain.versionCode    = packageInfo.versionCode;
														  AppMain.versionName = packageInfo.versionName;
													  } catch (PackageManager.NameNotFoundException e) {
													  }
													  
													  appContext = this.getApplicationContext();
													  // nv00 gets the language flag from resources
													  // together with the device data gathered above and
													  // the application context.
													  nv00(
																getString(R.string.lang_flag),
																AppMain.isTablet,
																AppMain.versionCode,
																AppMain.versionName,
																AppMain.deviceId,
																Build.VERSION.SDK_INT,appContext
				  																);
				  				  }  
				  											}

				  										/***********************************************************************
				  										* Files path and sound setup
				  										************************************************************************
				  										*/
				  										private void initFiles() {
				  											// The path is fixed once; a new sound thread object
				  											// is made on every call.
				  											if (AppMain.rebootFlag == 0) {
				   												AppMain.filesPath   = this.getFilesDir().getPath() + "/";
				  											}
				  											
				  											soundPlayer = new SoundCommandThread();
				  											
				  											return;
				  										}




				  //Device id getter
				  public static long vn09() {
				  	// Returns the masked 32-bit value computed in initDevice.
				  	return deviceId;
				  }

				  /**
				   * Background job that decides whether the bundled files must be extracted,
				   * extracts them into private storage, then reports back through the handler.
				   */
				  class UnzipTask extends AsyncTask<Void, Void, String> {

					/**
					 * markerData and markerLength hold the bundled marker read by checkMarker;
					 * writeMarker depends on them being filled first.
					 */
					private byte[] markerData;
					private int markerLength = 0;
					private AppMain owner;

					UnzipTask(AppMain activity) {
  							this.owner = activity;
  							return;
  						}

  						@Override
  						protected void onPreExecute() {
  						}

  						/**
  						 * Saves the bundled marker as the stored one so the next start finds them
  						 * equal; write errors are ignored.
  						 */
  						private int writeMarker() {
  							try {
  								FileOutputStream opt = this.owner.openFileOutput("bin_spf.tm", Context.MODE_PRIVATE);
  								opt.write(this.markerData, 0, this.markerLength);
  								opt.close();
  							} catch (IOException e) {
  							}
  							return 0;
  						}

  						/**
  						 * Returns 0 when extraction is needed, 1 when the stored marker matches
  						 * the bundled one, and 2 on a read error after setting errorMessage.
  						 */
  						private int checkMarker() {

  							try {
							// Failure to open the bundled marker falls to the outer catch and
							// returns 2.
							InputStream ist = this.owner.getResources().getAssets().open("zip/bin.tm");
							this.markerData = new byte[ist.available()];
							this.markerLength = ist.read(this.markerData);
																			ist.close();

																			String bundledMarker = new String(this.markerData);

																			FileInputStream i = null;

																			try {
																				// Only whether bgm.bin exists matters here; its
																				// first bytes are read and discarded.
																				i = this.owner.openFileInput("bgm.bin");
																				byte[] head = new byte[16];
																				i.read(head);
																				i.close();
																			} catch (FileNotFoundException fe) {

																				//When performing a new install.
																				//In this case, there is no "bgm.bin".
																				return (0);
																			} catch (IOException io1) {
																				AppMain.errorMessage = "File copy error! (40) " + io1.getMessage();
																				return (2);
																			}

																			try {
																				i = this.owner.openFileInput("bin_spf.tm");
																				byte[] storedBytes = new byte[i.available()];
																				int len = i.read(storedBytes);
																				i.close();
																				String storedMarker = new String(storedBytes);

																				// Both the byte count and the text must match; a
																				// length difference alone forces extraction.
																				if (this.markerLength != len || !bundledMarker.equals(storedMarker)) {
																					return (0);
																				}
																			} catch (FileNotFoundException fe) {
																				//When performing a new install.
																				//In this case, there is no "bin_spf.tm".
																				return (0);
																			} catch (IOException io1) {
																				AppMain.errorMessage = "File copy error! (41) " + io1.getMessage();
																				return (2);
																			}

																		} catch (IOException io) {
																			AppMain.errorMessage = "File copy error! (1) " + io.getMessage();
																			return (2);
																		}
																		return (1);
																	}

  								/***********************************************************************
  								* Unzip from assets/zip folder
  								************************************************************************
  								*/
  								private int unzip(String spfZip) {
  									// The buffer is larger than the 524288 bytes asked for in each
  									// read, so a read never overruns it.
  									byte[] byteBuffer = new byte[525312];
  									ZipInputStream zipInputStream = null;
  									FileOutputStream outputStream = null;
  									try {
  										// Streaming access suits the single forward pass the zip
  										// reader makes.
  										InputStream inputStream = this.owner.getResources().getAssets().open("zip/bin.zip",AssetManager.ACCESS_STREAMING);
										zipInputStream = new ZipInputStream(inputStream);
  										ZipEntry  zipEntry = zipInputStream.getNextEntry();

										while (zipEntry != null) {
  											String entryName = zipEntry.getName(); //File Checking
											// Each entry name becomes a private file of that name,
											// replacing any earlier copy.
											outputStream = this.owner.openFileOutput(entryName,Context.MODE_PRIVATE);
  											// Reading from the zip stream returns -1 at the end of
  											// the current entry, so this loop copies one file at a
  											// time.
  											BufferedInputStream bufferedInputStream = new BufferedInputStream(zipInputStream);
  											int readSize;
  											while ((readSize = bufferedInputStream.read(byteBuffer, 0, 524288)) > -1)
											 {
  												outputStream.write(byteBuffer,0,readSize);
  											}
  											outputStream.close();
											zipInputStream.closeEntry();
  											zipEntry = zipInputStream.getNextEntry();
  										}
										zipInputStream.close();
  									} catch (Exception e) {
										// Any failure, including a partly written file, returns 1
										// and leaves the stored marker unwritten, so the next
										// start tries again.
										AppMain.errorMessage = "File unzip error! " + e.getMessage();
										// Closing the zip stream closes the asset stream too.
										try {
											if (outputStream != null) outputStream.close();
											if (zipInputStream != null) zipInputStream.close();
										} catch (IOException ce) {}
										return (1);
									}
  									return 0;
  								}

  								@Override
  								protected String doInBackground(Void... params) { //zip/data.bin

  									// Extraction runs only when checkMarker returns 0. A 2 skips
  									// both unzip and marker write, and the error surfaces through
  									// errorMessage in onPostExecute.
  									// A message left by an earlier run in this process is not this run's.
  									AppMain.errorMessage = null;
  									// Extraction and the marker write run only on 0; a marker is
  									// saved only when unzip did not return 1.
  									int cmp = checkMarker();
  									if ( cmp == 0 ) {
										int uzip = unzip("bin.zip");
										if (uzip != 1) {
											writeMarker();
										}
  									}
  									return AppMain.errorMessage;
  								}

  								@Override
  								protected void onPostExecute(String message) {
									// Code 3 is posted before code 5, so startMain runs and then
									// the error dialog appears on top.
									this.owner.handler.sendEmptyMessage(3);
  									if (AppMain.errorMessage != null) {
  										AppGlobals.app.handler.sendEmptyMessage(5);
  									}
  								}
  							}
		
													/***********************************************************************
													 * Application main in initialize
													 ************************************************************************
													 */
													private void startUnzip() {
														// soundPlayer must exist before startMain calls
														// startThread() on it.
														initFiles();
														// The started flag is set even on the path that
														// skips extraction.
														AppGlobals.started = 1;
														// Only the first launch shows the spinner and runs
														// extraction; with rebootFlag set this path starts
														// no task and so posts no message 3.
														if (AppMain.rebootFlag == 0) {
															AppGlobals.initializing = 1;
															this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
															// The spinner cannot be cancelled and stays until
															// message 4 or onDestroy dismisses it.
															progressDialog = new ProgressDialog(this);
															progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
															progressDialog.setMessage(getString(R.string.unziping));
															progressDialog.setCancelable(false);
															progressDialog.show();
															AppGlobals.progressShowing = 1;
															// Must follow progressDialog.show(), because
															// startMain later updates that dialog's message.
															new UnzipTask(this).execute();
														} else {
															AppGlobals.initializing = 0;
															AppGlobals.progressShowing = 0;
														}
															return;
														}			
	
	/***********************************************************************
	 * Application main
	 ************************************************************************
	 */
														private void startMain() {
															
															// Relies on the progressDialog created in
															// startUnzip; it changes the text but leaves the
															// spinner showing.
															this.progressDialog.setMessage(getString(R.string.initialize));
															AppGlobals.initializing = 0;
															
														//Screen keep on off
                                                            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                                            AppMain.setImmersive(this, true);

															// Starts the thread created by initFiles and hands
															// it to the renderer as its command thread;
															// onDestroy undoes both.
															this.soundPlayer.startThread();
															this.renderer.setCommandThread(this.soundPlayer);

														}						
	
														/***********************************************************************
	 													* Application finish
	 													************************************************************************
	 													*/
														private void exitApp() {

															// Native shutdown runs first, then the flag is
															// cleared so a new start repeats the one-time setup.
															nv03();
															AppMain.rebootFlag = 0;
															this.finishAndRemoveTask();
														}

														/**
														 * The rewarded ad uses key index 2, while the banner
														 * took index 1 in onCreate.
														 */
														private void loadRewardedVideo() {
															String  key  = nv07(2);
															this.rewardedVideoAd.loadAd(key, new AdRequest.Builder().build());
														}

	/***********************************************************************
	* Startup check for WRITE_EXTERNAL_STORAGE (API Level >= 23)
	*************************************************************************
	*/
														private void requestStoragePermission() {

															// With permission already granted the copy runs at
															// once; otherwise an explanation dialog that cannot
															// be cancelled leads to the system request, and the
															// answer arrives in onRequestPermissionsResult.
															if(ContextCompat.checkSelfPermission
															(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
																			PackageManager.PERMISSION_GRANTED) {
																new AlertDialog.Builder(this)
																		.setTitle(getString(R.string.ext_acc_dlg1))
                                                                        .setMessage(getString(R.string.ext_acc_dlg2))
																		.setPositiveButton(
																			android.R.string.ok,
																			new DialogInterface.OnClickListener() {
																				public void onClick(DialogInterface dialog, int which) {
																					AppMain.setImmersive(AppGlobals.app, true);
																					String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
																					ActivityCompat.requestPermissions(AppGlobals.app, permissions, 12401);
																				}
																			}
																		)
																		.setCancelable(false)
																		.create()
																		.show();
															} else {
																transferSaveData();
															}
														}
														
														private void transferSaveData() {

															  // The file lives at the external storage root plus
															  // the suffix below, though the dialogs show only the
															  // suffix.
															  String       savePath  = Environment.getExternalStorageDirectory().getPath();
                                                              savePath += "/data/Raygraze.savdata";

															// Mode 0 copies the private svdt.dat out and mode 1
															// copies the external file back; any other value
															// shows no dialog and leaves storageBusy set.
															if (this.storageMode == 0)
															{
																// A negative return code means the copy failed.
																int ret = this.backupFile("svdt.dat",savePath);
																  
																  new AlertDialog.Builder(this)
													              .setTitle(ret < 0 ? "Savedata Backup Failed!" : "Savedata Backup!")
													              .setMessage("Backup to \n" + "    ["+"/data/Raygraze.savdata"+"]")
													              .setPositiveButton(
													                  android.R.string.ok,
													                  new DialogInterface.OnClickListener() {
													                    public void onClick(DialogInterface dialog, int which) {
																			AppMain.setImmersive(AppGlobals.app, true);
																			// storageBusy returns to 0 only when the user
																			// confirms the result dialog.
																			AppGlobals.storageBusy = 0;													  }
													                  }
													              )
													              .show();
												            }
														else if(this.storageMode == 1)
														{
															  // As with backup, a failed restore says so.
															  int ret = this.restoreFile(savePath , "svdt.dat");
															  new AlertDialog.Builder(this)
														      .setTitle(ret < 0 ? "Savedata Restore Failed!" : "Savedata Restore!")
														      .setMessage("Restore from \n" + "    ["+"/data/Raygraze.savdata"+"]")
														      .setPositiveButton(
														          android.R.string.ok,
														          new DialogInterface.OnClickListener() {
														            public void onClick(DialogInterface dialog, int which) {
																		AppMain.setImmersive(AppGlobals.app, true);

																		AppGlobals.storageBusy = 0;
														            }
														          }
														      )
														      .show();
														}
													}

	/**
	 * Each rewarded-video callback puts a one-element array in the renderer's commandQueue, with
	 * codes 1 to 8 in the order these methods appear.
	 */
	@Override
	public void onRewarded(RewardItem reward) {
		int[] event = {1};
		this.renderer.commandQueue.offer(event);
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {
		int[] event = {2};
		this.renderer.commandQueue.offer(event);
	}

	@Override
	public void onRewardedVideoAdClosed() {
		int[] event = {3};
		this.renderer.commandQueue.offer(event);
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		int[] event = {4};
		this.renderer.commandQueue.offer(event);
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		int[] event = {5};
		this.renderer.commandQueue.offer(event);
	}
	
	@Override
	public void onRewardedVideoAdOpened() {
		int[] event = {6};
		this.renderer.commandQueue.offer(event);
	}
	
	@Override
	public void onRewardedVideoStarted() {
		int[] event = {7};
		this.renderer.commandQueue.offer(event);
	}
	
	@Override
	public void onRewardedVideoCompleted()  {		
		int[] event = {8};
		this.renderer.commandQueue.offer(event);
	}

	/**
	 * Overwrites the stored marker with four zero bytes, so the next checkMarker compares the
	 * bundled marker against them and extracts again on any length or content difference; write
	 * errors are ignored.
	 */
	int resetSpfMarker() {
		try {
			byte[] bs = new byte[18];
			bs[0] = 0;
			FileOutputStream opt = this.openFileOutput("bin_spf.tm",Context.MODE_PRIVATE);
			opt.write(bs, 0, 4);
			opt.close();
		} catch(IOException e) {

		}
		return 0;
	}
}
