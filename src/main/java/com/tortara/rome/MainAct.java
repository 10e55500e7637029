/*
 * Hosts the native game engine: loads the YTEngine library, shows a fullscreen GL surface, and
 * wires in push, analytics, Facebook, Google sign-in and games, and in-app purchasing. onCreate
 * requests phone-state and storage permissions first. Continue then does the one-time setup,
 * either at once or after the permission result, and finally sets mInited, which the lifecycle
 * callbacks check before touching any SDK. The static dipanMainAct reference lets the static
 * helpers for preferences, storage paths and screenshots reach the activity from other classes.
 * Quitting goes through DestroyApp, which releases the SDKs and the GL surface and then ends the
 * process.
 */
package com.tortara.rome;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.PushService;
import com.facebook.appevents.AppEventsLogger;
import com.tortara.Render.DipanGLSurfaceView;
import com.tortara.platform.CrashHandler;
import com.tortara.platform.FaceBookSDK;
import com.tortara.platform.GUserSDKGames;
import com.tortara.platform.GUserSDKSignIn;
import com.tortara.platform.NDKPlatform;
import com.tortara.platform.NdkToJava;
import com.tortara.platform.Purchasing;
import com.tortara.platform.RepeatTaskScheduler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainAct extends FragmentActivity{

    static {
		// Runs once when the class is loaded, so the native library is present before any code in
		// this class runs.
		System.loadLibrary("YTEngine");
    }
	protected static final String TAG = "MainAct";
	/**
	 * Set in onCreate; the static helpers below dereference it, so calling them before onCreate
	 * throws NullPointerException, except getPrivateDataPath, which catches it.
	 */
	public static MainAct dipanMainAct;
    public static DipanGLSurfaceView surface = null;
	public static FaceBookSDK fbsdk = null;
    public static GUserSDKSignIn sGuserSignIn = null;
    public static GUserSDKGames sGuserGames = null;
    public static NdkToJava m_tojava =null;	
	
    public static AppEventsLogger m_fblogger=null;
	/**
	 * Created when the class is initialised, so posted runnables run on the looper of the thread
	 * that first loaded MainAct.
	 */
	static final Handler mHandler = new Handler();

	private static NDKPlatform m_ndk;
	private ServiceConnection mSc;
	/**
	 * Becomes 1 on the first pause after setup and is never reset, so every later resume tells the
	 * engine it is no longer paused.
	 */
	private int m_nGameStop=0;
	/**
	 * Keeps Continue from running twice and stops lifecycle callbacks from reaching SDK objects
	 * before they exist.
	 */
	private boolean mInited = false;
	
	public static void saveXMLData(String file, String key, String value)
	{
		// Preferences are opened by file name on each call; apply updates memory at once and
		// writes to disk in the background, so an immediate read sees the new value.
		SharedPreferences preferences = dipanMainAct.getSharedPreferences(file, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.apply();
	}

	public static void saveXMLInt(String file, String key, int value)
	{
		SharedPreferences preferences = dipanMainAct.getSharedPreferences(file, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	public static String readXMLData(String file, String key)
	{
		SharedPreferences preferences = dipanMainAct.getSharedPreferences(file, MODE_PRIVATE);
		// Missing keys read as "" here and as 0 in readXMLInt, so callers cannot tell an absent
		// key from a stored empty string or zero.
		return preferences.getString(key, "");
	}

	public static int readXMLInt(String file, String key)
	{
		SharedPreferences preferences = dipanMainAct.getSharedPreferences(file, MODE_PRIVATE);
		return preferences.getInt(key, 0);
	}

	public static String getPrivateDataPath()
	{
		// Any failure, including dipanMainAct not yet being set, returns "" instead of throwing.
		String strPath = "";
		try{
			strPath = dipanMainAct.getFilesDir().getPath();
		}
		catch (Exception e) {

		}
		return strPath;
	}

	private static String getSDCardPath()
	{
		String strPath="";

		boolean sdcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
		if(sdcardExist)
		{
			strPath = Environment.getExternalStorageDirectory().getPath();
		}
		// Returns "" when external storage is not mounted.
		return strPath;
	}

	//得到当前的数据存储路径
	public static String getCurDataSavePath() {
		String SavePath;
		// Without external write permission the app's private files directory is used; with it,
		// <external storage>/gametrendlogs/<package>/. Both results end in a slash, so a file name
		// can be appended directly.
		if(!dipanMainAct.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			SavePath = getPrivateDataPath() + "/";
		}
		else
		{
			SavePath = getSDCardPath() + "/gametrendlogs/" + dipanMainAct.getPackageName() + "/";
		}
		return SavePath;
	}
	/**
	 * A null argument logs the caller's own stack, taken from a newly created Throwable; each
	 * frame goes to both the native log and logcat.
	 */
	public static void printStackTrace(Throwable ex) {  
        NDKPlatform.NDKPlatformLogs(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>begin stack trace : ");
        Log.d("printStackTrace", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        StackTraceElement[] stackElements = null;  
        if (ex == null) {  
            Throwable throwable = new Throwable();  
            stackElements = throwable.getStackTrace();  
        } else {  
            stackElements = ex.getStackTrace();  
        }  
        if (stackElements != null) {  
            for (int i = 0; i < stackElements.length; i++) {  
			    NDKPlatform.NDKPlatformLogs("" + stackElements[i]);
                Log.d("printStackTrace", ">>>" + stackElements[i]);  
            }  
        } 
        NDKPlatform.NDKPlatformLogs(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>end stack trace : ");
        Log.d("printStackTrace", "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    }     
    public String GetResourceString(@StringRes int id) {
        return dipanMainAct.getResources().getString(id);
    }

    public boolean isGranted(String permission) {
        // Before API 23 permissions are granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.OK, okListener)
                .create()
                .show();
    }

    /**
     * Draws the decor view into a fixed 1080x1280 ARGB bitmap whatever the screen size, saves it
     * as a PNG named yyyy-MM-dd_HH-mm-ss.png under getCurDataSavePath, and returns that path; an
     * IOException while writing returns null.
     */
    @Nullable
    public static String makeScreenShot() {
        View view = dipanMainAct.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        Bitmap screenshot = Bitmap.createBitmap(1080, 1280, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screenshot));
        if (screenshot != null) {
            Log.d(TAG, "Get a screenshot");
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
                String fileName = getCurDataSavePath() + sdf.format(new Date()) + ".png";
                // Creates the directories on first use; mkdirs just returns false when they
                // already exist.
                new File(fileName).getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(fileName);
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                view.destroyDrawingCache();
                return fileName;
            } catch (IOException e) {
                Log.d(TAG, "save screenshot to sdcard failed : " + e.getMessage());
            }
        }
        view.destroyDrawingCache();
        return null;
    }
	    
	/**
	 * Returns false only when the permission is missing and no rationale is to be shown, or when
	 * the check throws; a granted permission, or a missing one that needs a rationale, returns
	 * true. A missing permission is added to permissionsList either way.
	 */
	private boolean addPermission(List<String> permissionsList, String permission) {
        boolean allow = false;
        try{
            if (!isGranted(permission)) {
                permissionsList.add(permission);
                // Check for Rationale Option
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
		    		return allow;
	            }
            }
            allow = true;
        }
        catch(Exception e){
        }
		return allow;
	}

    /**
     * Returns true when at least one permission is being requested, in which case Continue runs
     * later from onRequestPermissionsResult; false means all are granted and onCreate calls
     * Continue directly. Descriptions of permissions for which addPermission returned false are
     * joined, e.g. "<request text>A, B", into a dialog shown before the request.
     */
    private boolean   getPermission(){
        String message="";
		final List<String> permissionsNeeded = new ArrayList<String>();
        final List<String> permissionsList = new ArrayList<String>();
        boolean allow=addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE);
        if (!allow)
            permissionsNeeded.add(GetResourceString(R.string.access_read_contact));
        allow=addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!allow)
            permissionsNeeded.add(GetResourceString(R.string.access_readwrite_sdcard));        
        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                // Need Rationale
		    	message = GetResourceString(R.string.access_request) + permissionsNeeded.get(0);
                for (int i = 1; i < permissionsNeeded.size(); i++)
                    message = message + ", " + permissionsNeeded.get(i);

                // The request is sent only after the user taps OK, so setup waits for both the
                // dialog and the permission result.
                showMessageOKCancel(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(dipanMainAct,
                                permissionsList.toArray(new String[permissionsList.size()]),
                                0);
                    }
                });
            }
            else{
                ActivityCompat.requestPermissions(this,
                        permissionsList.toArray(new String[permissionsList.size()]),
                        0);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
            // Setup proceeds whether or not permissions were granted; a denial only adds a dialog
            // whose OK button calls Continue. An empty result array counts as no denial.
            boolean bDenied=false;
            for(int i=0;i<permissions.length;i++){
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, permissions[i] + " Permission Denied.");
                    bDenied=true;
                }
            }
            if (bDenied){
                showMessageOKCancel(GetResourceString(R.string.access_denied), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Continue();
                    }
                });
            }
            else
                Continue();
    }
    protected void Continue(){	
        // Makes setup run only once even if a permission result arrives after setup has already
        // finished.
        if (mInited) return;
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());		
		try
		{
			PackageManager pm = getPackageManager();
	        // GCM push is turned on only when the package holds the c2dm receive permission and
	        // Google Play services report SUCCESS; either caught exception just leaves it off.
	        boolean permission = (PackageManager.PERMISSION_GRANTED == pm.checkPermission("com.google.android.c2dm.permission.RECEIVE",

	                getApplication().getPackageName()));

	        if(permission)
	        {
			    if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(dipanMainAct)== ConnectionResult.SUCCESS){
				     Log.d("MainAct","GCM supported.enable gcm service!");
					 AVOSCloud.setGcmOpen(true);
				}
	        }
		}
		catch(NullPointerException e)
		{
			Log.w(TAG, "GCM is not Available @NullPointerException! " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		catch(SecurityException e)
		{
			Log.w(TAG, "GCM is not Available @SecurityException! " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		
        String packageName=getApplication().getPackageName();
		// The surface is initialised with the real screen size in pixels and becomes the whole
		// content view; NdkToJava's render setup runs after it exists.
		surface = new DipanGLSurfaceView(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// getApkPath returns "" if the package is not found.
		surface.init(dm.widthPixels, dm.heightPixels, getApkPath(packageName), packageName, "", "");
		setContentView(surface);

		m_tojava = new NdkToJava();
        m_tojava.InitRender(packageName);

		NDKPlatform.NDKPlatformInit();
        
		NDKPlatform.NDKPlatformLogs("start CloseNotifi");
		RepeatTaskScheduler.CloseNotifi(this, 1); 
        
		NDKPlatform.NDKPlatformLogs("start facebook new");
		// A VerifyError from the Facebook classes is logged and setup continues, leaving
		// m_fblogger null; onActivityResult checks fbsdk before using it.
		try
		{
			fbsdk = new FaceBookSDK();
			NDKPlatform.NDKPlatformLogs("start facebook init");
			fbsdk.initFacebookSDK();
 			AppEventsLogger.activateApp(getApplication());
			m_fblogger=AppEventsLogger.newLogger(this);
		}
		catch (VerifyError e)
		{
			Log.e(TAG, "Facebook init with verify error : "+e.getMessage());
		}

		NDKPlatform.NDKPlatformLogs("start GUserSDK new");
        sGuserSignIn = new GUserSDKSignIn();
        sGuserGames = new GUserSDKGames();
		NDKPlatform.NDKPlatformLogs("start Helpshift new");
		// Registers this activity class as the default callback target for push notifications.
		PushService.setDefaultPushCallback(this, getClass());
        
		// Must come after the surface exists, because the server dialog's handler calls
		// surface.AppAlertOKReal.
		offerTestServers();
		NDKPlatform.NDKPlatformLogs(
				"start offerTestServers");

		Purchasing.init(this);
        // Set last, so callbacks that test it only ever see a fully set-up activity; an unchecked
        // exception earlier leaves it false.
        mInited=true;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
        dipanMainAct = this;        
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
        //if need a non-title window, should call requestWindowFeature before setContentView;
        if (!getPermission())
            Continue();
	}
	/**
	 * Shown only when external storage is writable and gametrendlogs/test.txt exists there; the
	 * flag on NDKPlatform is set before the non-cancellable dialog appears. Items 0 and 2 set
	 * ntest=1 and the "__test_yt_" data path, and items 2 and 3 set noupdate=1, so item 2 gives
	 * ntest=1 and noupdate=1, while item 1 gives both as 0 and an empty path.
	 */
	private void offerTestServers(){
		if(isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			String pathSDCard=Environment.getExternalStorageDirectory().getPath();
			File oldfile = new File(pathSDCard+ "/gametrendlogs/test.txt");
			if(oldfile.exists()) 
			{
				NDKPlatform.m_nIsNeedWaitChooseServer=1;
				final CharSequence[] items = {GetResourceString(R.string.test_server),GetResourceString(R.string.of_server),
                    GetResourceString(R.string.test_server_no),GetResourceString(R.string.of_server_no) };

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.select_server);
				builder.setCancelable(false);
				builder.setItems(items, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int item) 
					{
						Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
                        int noupdate=0,ntest=0;
                        String datapath="";
                        if (item==0||item==2){
                            ntest=1;
                            datapath="__test_yt_";
                        }
                        if (item>=2)
                            noupdate=1;
                        String downurl=DipanGLSurfaceView.getUpdateUrl(ntest);
                        surface.AppAlertOKReal(1,noupdate,downurl,datapath);
					}
				});			    
				AlertDialog alert = builder.create();
				alert.show();		 
			}
        }
	}

	/**
	 * Every result goes to both Google helpers and to Purchasing; the base class sees it only when
	 * Purchasing returns 0, and Facebook gets it last if its SDK was created.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        sGuserSignIn.onActivityResult(requestCode, resultCode, data);
        sGuserGames.onActivityResult(requestCode, resultCode, data);
		int result=Purchasing.onActivityResult(requestCode, resultCode, data);
        if (result==0){
		    super.onActivityResult(requestCode, resultCode, data);
        }
		if(fbsdk != null){
			fbsdk.onActivityResult(requestCode, resultCode, data);
		} 
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
        // Resume work is skipped until setup has finished, e.g. while the permission dialog is
        // still open.
        if (!mInited) return;
		Log.i("nixiangbudaode","onResume");
		
		AppEventsLogger.activateApp(getApplication());
        NdkToJava.uploadnoluaLogs();
		RepeatTaskScheduler.CloseNotifi(this, 1);
		// Reports and clears any push hashes stored by AVOSReceiver.savePushHash.
		AVOSReceiver.PushOpenedHash(this);

		// m_nGameStop is set only in onPause, so the first resume after setup sends no unpause
		// call.
		if(m_nGameStop==1)
		{
			NDKPlatform.NDKPlatformAppOnPause(0);
			Log.i("onResume","NDKPlatformAppOnPause=0");
		}
	}

	@Override
	public void onPause() {
		Log.i("nixiangbudaode","onPause");
		super.onPause();
		if(!mInited)return;
		m_nGameStop=1;
		// Tells the engine it is paused; onResume sends 0 to undo this.
		NDKPlatform.NDKPlatformAppOnPause(1);
		Log.i("onPause","NDKPlatformAppOnPause=1");
		RepeatTaskScheduler.CloseNotifi(this, 0);
    }

	@Override
    public void onDestroy() {
        Log.i("nixiangbudaode","onDestroy");
        super.onDestroy();
        if (mInited){
	        NDKPlatform.NDKPlatformLogs("begin onDestroy : DestroyApp");
            DestroyApp();
        }
    }

	/**
	 * Releases notifications, sign-in, games, purchasing and the GL surface in that order; a
	 * RuntimeException is logged so the process still exits. mInited is cleared and the process is
	 * then ended with System.exit followed by killProcess.
	 */
	private void DestroyApp() {
		if (mInited){
			try {
			RepeatTaskScheduler.CloseNotifi(this, 0);
			if (sGuserSignIn!=null)
				sGuserSignIn.Disconnect();
			if (sGuserGames!=null)
				sGuserGames.Disconnect();
			Purchasing.onDestroy();
			NDKPlatform.NDKPlatformLogs("before surface.OpenglClear() @ DestroyApp");
		    if(surface!=null)
			{
					surface.OpenglClear();
			}
			NDKPlatform.NDKPlatformLogs("after surface.OpenglClear() @ DestroyApp");
		  }
			catch(RuntimeException e){
				Log.e(TAG, "DestroyApp Exception : "+e.getMessage());
			}
		}
		mInited = false;
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
    /**
     * Returns applicationInfo.sourceDir, the path of the installed APK.
     */
    private  String getApkPath(String packageName){
	    PackageManager packageManager = getApplication().getPackageManager();
	    String apkFilePath ="";
	    ApplicationInfo applicationInfo;
	    try {
		    applicationInfo = packageManager.getApplicationInfo(packageName, 0);
	    } catch (PackageManager.NameNotFoundException e) {
	    	return apkFilePath;
	    }
	    apkFilePath = applicationInfo.sourceDir;
	    Log.i("apk path------",apkFilePath);
	    return apkFilePath;
    } 
    
    /**
     * Posted to mHandler so DestroyApp runs on that handler's thread even when this is called from
     * another thread.
     */
    public void GameOver() {
    	mHandler.post(new Runnable() {
			public void run() {
				DestroyApp();
			}
		});
    }
    
    /**
     * The negative button is labelled "Yes" and quits through DestroyApp; the positive "No" button
     * only closes the dialog.
     */
    public void GameExit()
	{
        mHandler.post(new Runnable () {
            @Override
            public void run()
            {
		        new AlertDialog.Builder(dipanMainAct).setTitle("Title").setMessage("Quit the game?")
				.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                @Override
				public void onClick(DialogInterface dialog, int which) {
                NDKPlatform.NDKPlatformLogs("before DestroyApp() @ GameExit");
				DestroyApp();				
				NDKPlatform.NDKPlatformLogs("after DestroyApp() @ GameExit");
				}
				}).setPositiveButton("No",new DialogInterface.OnClickListener() {	
                       @Override					
						public void onClick(DialogInterface dialog, int whichButton) {				
				}					
				}).show();
			}});	
	}

    @Override 
    public void onBackPressed() {     
    	if (!mInited) return;
    	// An empty SIntoLuaType notice passes the back press to the surface; any stored value
    	// shows the quit dialog instead.
    	String sstandby = RepeatTaskScheduler.getNotice(RepeatTaskScheduler.SIntoLuaType, dipanMainAct);
    	if (sstandby.equals("")){
    		surface.onBackClick();
    	}
    	else{
    		GameExit();
    	}
   } 

	@Override
	public void onStop() {
	    Log.d(TAG, "onStop");
	      super.onStop();
	      if (!mInited) return;
	      if (sGuserSignIn!=null)
	    		  sGuserSignIn.onStop();
	      if (sGuserGames!=null)
	    	  	  sGuserGames.onStop();
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
	    super.onStart();
	    // The Google games helper gets onStart, like onStop above, only after setup; each start
	    // records an app open with the launching intent.
	    if (!mInited) return;
	    if (sGuserGames!=null)
	    	sGuserGames.onStart();
		AVAnalytics.trackAppOpened(getIntent());
	}
 }
