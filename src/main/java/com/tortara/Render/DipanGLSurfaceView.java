/*
 * Hosts an OpenGL ES 2.0 surface and passes touches, keyboard text, timer ticks, alert answers and
 * memory warnings to the NdkGLRenderer, each through queueEvent so the renderer runs them on the
 * GL thread. Static entry points reach the live instance through m_surfaceView or MainAct.surface,
 * and post keyboard, overlay and dialog work to the main thread through Handlers. A floating
 * EditText kept in the static params, rl and et fields is built by NdkCreateInput, moved or
 * removed by NdkResetInput, and reports its text back through inputRect. AlertBox chooses a
 * message or action per alert type, and its dialog answers the renderer, exits the app, or
 * downloads and installs a package.
 */
package com.tortara.Render;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortara.platform.DipanInputConnection;
import com.tortara.platform.NDKPlatform;
import com.tortara.rome.MainAct;
import com.tortara.rome.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A GLSurfaceView whose static fields and methods assume a single live instance, the last one
 * constructed.
 */
public class DipanGLSurfaceView extends GLSurfaceView {

	/**
	 * Assigned only if setEGLContextClientVersion returned normally; init and every queued
	 * runnable call into it.
	 */
	NdkGLRenderer mRenderer;

	/**
	 * Set in the constructor; static methods such as IMMControl and timerTick call through it.
	 */
	private static DipanGLSurfaceView m_surfaceView;

	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that first
	 * loads this class; it drives the engine timer.
	 */
	private static Handler handler = new Handler();

	/**
	 * Values returned by isWifiEnabled; AlertBox checks for CONNECT_WIFI.
	 */
	public final static int CONNECT_NULL = 0;
	public final static int CONNECT_WIFI = 1;
	public final static int CONNECT_MOBILE = 2;

	/**
	 * Any nonzero value counts as running; both timerTick and timerCome1 test it before doing
	 * anything.
	 */
	private static int m_nTimeControl = 0;// 0为停止，1为开启
	private static final int TIMER_INTERVAL_MS = 1000;// 引擎计时器的间隔
	public static String sAlertBoxTips = "";//弹出提示框AppAlert的提示语
	public static String sAlertBoxButton = "";//弹出提示框AppAlert的按钮语
	

	/**
	 * Like handler, it is bound to the looper of the thread that loads the class, so its runnables
	 * run there rather than on the GL thread.
	 */
	static final Handler mHandler = new Handler();//mHandler用于唤起主线程

	/**
	 * These three fields are set together by NdkCreateInput's posted runnable and cleared together
	 * by NdkResetInput type 1; null means no overlay exists.
	 */
	static FrameLayout.LayoutParams params = null;//用于EditText的绝对位置摆放
	static RelativeLayout rl = null;//用于创建EditText绝对布局
	static EditText et = null;//输入框

	
	/**
	 * Hex digits indexed by a 4-bit value, used by str2HexStr.
	 */
	private static final char[] mChars = "0123456789ABCDEF".toCharArray();
	
	/**
	 * The starting value 1 equals InputType.TYPE_CLASS_TEXT; onCreateInputConnection reads it and
	 * setInputType replaces it.
	 */
	private int m_nInputType = 1; //键盘样式类型
	private int m_nimeOptions = EditorInfo.IME_ACTION_DONE; //enter动作
	
	/**
	 * Must run before init, because init uses the renderer created here.
	 */
	public DipanGLSurfaceView(Context context) {
		super(context);

		try {
			// Requests an ES 2.0 context; GLSurfaceView requires this before setRenderer, which
			// happens later in init.
			setEGLContextClientVersion(2);
			mRenderer = new NdkGLRenderer();
		} catch (IllegalArgumentException ex) {
			Log.e("DipanGLSurfaceView", "IllegalArgumentException = " + ex.getMessage());
		}

		m_surfaceView = this;

		// On every layout pass it compares the visible window frame with the root view size; for
		// example, a root height of 1920 with a visible frame from 0 to 1200 gives heightDiff 720,
		// the part covered by the keyboard or system bars.
		m_surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new
			ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					//获取当前视图最外层的视图，就是最外层的frameLayout，如果Activity的xml布局文件最外层时LinearLayout做根布局的话获取到的会是LinearLayout。
					//getRootView()   获得到显示区域的最外层，进而获得到可见层的大小尺寸。
					//获取屏幕的高 ,getHeight() 为你要获取的视图的高（注意：这里获取的最外层的视图,就是说当中间的一部分有变化时，这个高还是不变的）
					Rect r = new Rect();
					m_surfaceView.getWindowVisibleDisplayFrame(r);
					int screenHeight = m_surfaceView.getRootView().getHeight();
					int screenHWidth = m_surfaceView.getRootView().getWidth();
					
					// r.bottom是输入法绘制之前的可见区域的底边位置即y轴值
					//获得输入法的高（注意：这里是获得虚拟键盘最外层视图的高度。当中间的视图变化时，键盘的高还是不变的意思）
					int heightDiff = screenHeight - (r.bottom - r.top);
					int widthDiff = screenHWidth - (r.right - r.left);
				}
			});

	}

	/**
	 * Builds a '^'-joined URL list: ntest 1 picks the test URL, 0 the regular one, and any other
	 * value returns an empty string. With a single entry no '^' is added.
	 */
	public static String getUpdateUrl(int ntest) {
		String downurl = "";
		List<String> listUrl = new ArrayList<String>();
		if (ntest == 1) {
			listUrl.add(NDKPlatform.updateTxtUrlTest); //利用URL去更新下载APK
		}
		else if (ntest == 0) {
			listUrl.add(NDKPlatform.updateTxtUrl); //利用URL去更新下载APK
		}
		for (int i = 0; i < listUrl.size(); i++) {
			if (i>0) {
				downurl += "^";
			}
			
			downurl += listUrl.get(i);
		}
		return downurl;
	}

	//设置输入类型
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		outAttrs.inputType = m_nInputType;
		outAttrs.imeOptions = m_nimeOptions;
		return new DipanInputConnection(this, false);
	}

	/**
	 * Must be called once, after construction and before drawing: GLSurfaceView allows setRenderer
	 * only once, and the pack path and size have to reach the renderer before its GL callbacks
	 * run.
	 */
	public void init(int x, int y, String packpath, String packname, String szmac, String sUserAgent) {
		mRenderer.SetPackPath(packpath, packname, szmac, sUserAgent);
		mRenderer.SetWH(x, y);
		this.setRenderer(mRenderer);
		// With RENDERMODE_WHEN_DIRTY a frame is drawn only when requestRender is called, which is
		// what render and renderscreen do.
		this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		this.setFocusable(true); //让游戏能获取到信息，开启其焦点
		this.setFocusableInTouchMode(true); //触碰到屏幕时，游戏画面也获取到信息焦点
	}

	/**
	 * Sends one engine tick to the renderer on the GL thread, and only while the timer flag is
	 * nonzero.
	 */
	public void timerCome1() {
		if (m_nTimeControl != 0) {
			queueEvent(new Runnable() {
					// This method will be called on the rendering
					// thread:
					public void run() {
						NdkGLRenderer.timerCome();
					}
				});
		}
	}

	/**
	 * Because the surface renders only when dirty, this call is what causes a new frame to be
	 * drawn.
	 */
	public void render() {
		queueEvent(new Runnable() {
				public void run() {
					requestRender();
				}
			});
	}

	/**
	 * Static entry point that goes through MainAct.surface rather than m_surfaceView.
	 */
	public static void renderscreen() {
		MainAct.surface.render();
	}

	/**
	 * Reschedules itself every TIMER_INTERVAL_MS for as long as m_nTimeControl is nonzero; once
	 * the flag is zero it stops reposting and the chain ends.
	 */
	private static Runnable timerTick = new Runnable() {
		public void run() {
			if (m_nTimeControl != 0) {
				m_surfaceView.timerCome1();
				handler.postDelayed(this, TIMER_INTERVAL_MS);
			}
		}
	};

	/**
	 * Sets the flag and restarts the tick chain. removeCallbacks runs first so that repeated
	 * starts do not stack chains: TimerControl(1) called twice still gives one tick per second,
	 * with the first tick 1000 ms after the last call.
	 */
	public static void TimerControl(int bControl) {
		m_nTimeControl = bControl;
		handler.removeCallbacks(timerTick);
		if (bControl != 0) {
			handler.postDelayed(timerTick, TIMER_INTERVAL_MS);
		}
	}
	
	/**
	 * Queued so the GL clear runs on the rendering thread, which holds the GL context; the logs
	 * mark its start and end there.
	 */
	public void OpenglClear(){
		queueEvent(new Runnable() {
				// This method will be called on the rendering
				// thread:
				public void run() {
					NDKPlatform.NDKPlatformLogs("before mRenderer.OpenglClear()");
					mRenderer.OpenglClear();
					NDKPlatform.NDKPlatformLogs("after mRenderer.OpenglClear()");
				}
			});
	}

	/**
	 * Hands text to the renderer on the GL thread; str and nType are captured as finals for the
	 * runnable.
	 */
	public void insertText(final String str, final int nType) {
		queueEvent(new Runnable() {
				// This method will be called on the rendering
				// thread:
				public void run() {
					mRenderer.InsertText(str, nType);
				}
			});

	}

	/**
	 * Shortcut that passes an empty datapath.
	 */
	public void AppAlertOK(final int nType, final int num, final String str) {
		AppAlertOKReal(nType, num, str, "");
	}
	public void AppAlertOKReal(final int nType, final int num, final String str, final String datapath) {
		queueEvent(new Runnable() {
				// This method will be called on the rendering
				// thread:
				public void run() {
					mRenderer.AppAlertOK(nType, num, str, datapath);
				}
			});

	}
	
	/**
	 * Unlike most forwarding methods here, the two screenshot calls run directly on the caller's
	 * thread and are not queued.
	 */
	public void setScreenshotOn()
	{
		mRenderer.setScreenshotOn();
	}
	
	public Bitmap getScreenshot()
	{
		return mRenderer.getScreenshot();
	}

	/**
	 * Posted to mHandler's thread. setInputType must run before restartInput so that the
	 * onCreateInputConnection call it triggers sees the new keyboard type; showSoftInput then
	 * forces the keyboard open.
	 */
	public static void IMMControl(final int nKeyType, final int nRetType, int bsecureTextEntry) {
		mHandler.post(new Runnable() {
				public void run() {
					m_surfaceView.setInputType(nKeyType, nRetType);
					m_surfaceView.requestFocus();
					InputMethodManager imm = (InputMethodManager) m_surfaceView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.restartInput(m_surfaceView);
					imm.showSoftInput(m_surfaceView, InputMethodManager.SHOW_FORCED);
				}
			});
	}

	public void MemoryWarning(final int ntype) { //释放一些内存
		queueEvent(new Runnable() {
				public void run() {
					mRenderer.MemoryWarning(ntype);
				}
			});
	}

	/**
	 * Reuses the touch channel to send the platform-button code, with pointer id 0 and zero
	 * coordinates.
	 */
	public void onBackClick() {
		queueEvent(new Runnable() {

				@Override
				public void run() {
					mRenderer.handleTouchEvent(DE_LISTEN_PLATFORM_button, 0, 0.0f, 0.0f);
				}
			});
	}

	/**
	 * Event codes passed to mRenderer.handleTouchEvent to say whether a pointer began, moved or
	 * ended.
	 */
	private int DE_LISTEN_TOUCH_BEGIN = 2;
	private int DE_LISTEN_TOUCH_MOVE = 8192;
	private int DE_LISTEN_TOUCH_END = 4;
	private int DE_LISTEN_PLATFORM_button = 1048576;
	
	
	/**
	 * Walks every pointer in the event and queues at most one renderer event per pointer. Ids and
	 * coordinates are copied into final locals because the runnables run later on the GL thread,
	 * after Android may have recycled the MotionEvent.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		boolean bRet = false;
		int				pointerNumber = event.getPointerCount();
		final int[]		ids = new int[pointerNumber];
		final float[] xs = new float[pointerNumber];
		final float[] ys = new float[pointerNumber];

		for (int i = 0; i < pointerNumber; i++) {
			ids[i] = event.getPointerId(i);
			xs[i] = event.getX(i);
			ys[i] = event.getY(i);
			
			if(pointerNumber <= 0)
			{
				return bRet;
			}
			
			final float xDown = xs[i];
			final float yDown = ys[i];
			final int nid = event.getPointerId(i);

			// ACTION_MASK removes the pointer-index bits: a second finger going down arrives as
			// 0x0105 and masks to ACTION_POINTER_DOWN (5). getActionIndex returns the removed
			// index.
			int nAction = event.getAction() & MotionEvent.ACTION_MASK;

			switch (nAction) {
				// ACTION_DOWN comes with only the first finger, so the loop sends a single BEGIN.
				case MotionEvent.ACTION_DOWN:
					queueEvent(new Runnable() {
							// This method will be called on the rendering
							// thread:
							public void run() {
								mRenderer.handleTouchEvent(DE_LISTEN_TOUCH_BEGIN, nid, xDown, yDown);
							}
						});
					break;
				// Every pointer still down gets a MOVE with its current position.
				case MotionEvent.ACTION_MOVE:
					queueEvent(new Runnable() {
							// This method will be called on the rendering
							// thread:
							public void run() {
								mRenderer.handleTouchEvent(DE_LISTEN_TOUCH_MOVE, nid, xDown, yDown);
							}
						});
					break;
				case MotionEvent.ACTION_UP:
				
					// At ACTION_UP only one pointer remains, so index 0 holds its position.
					final float xUp = xs[0];
					final float yUp = ys[0];

					queueEvent(new Runnable() {
							// This method will be called on the rendering
							// thread:
							public void run() {
								mRenderer.handleTouchEvent(DE_LISTEN_TOUCH_END, nid, xUp, yUp);
							}
						});
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_POINTER_UP:
					// Only the finger that went down or up begins or ends; the others stay.
					if (i == event.getActionIndex()) {
						final int nType = nAction == MotionEvent.ACTION_POINTER_DOWN ? DE_LISTEN_TOUCH_BEGIN : DE_LISTEN_TOUCH_END;
						queueEvent(new Runnable() {
								public void run() {
									mRenderer.handleTouchEvent(nType, nid, xDown, yDown);
								}
							});
					}
					break;
				// Every pointer gets END so the renderer releases all touches.
				case MotionEvent.ACTION_CANCEL:
					//当event未聚焦时，其激发action就是CANCEL ，跟UP处理一样
					queueEvent(new Runnable() {
							// This method will be called on the rendering
							// thread:
							public void run() {
								mRenderer.handleTouchEvent(DE_LISTEN_TOUCH_END, nid, xDown, yDown);
							}
						});
					break;
			}

		}

		// Returns true for every event, so the view keeps receiving the rest of the gesture.
		bRet = true;

		return bRet;
	}

	/**
	 * Maps nrt to the IME enter action, with DONE for any value not listed, and nt to the keyboard
	 * class. nt has no default case, so an unknown nt keeps the previous m_nInputType. Example:
	 * nt=7 and nrt=6 give an email keyboard with a Send key.
	 */
	public void setInputType(int nt, int nrt) { //刷新输入框
		
		switch (nrt)
		{
			case 0:
				m_nimeOptions = EditorInfo.IME_ACTION_DONE;
			break;
			case 1:
				m_nimeOptions = EditorInfo.IME_ACTION_SEARCH;
			break;
			case 2:
				m_nimeOptions = EditorInfo.IME_ACTION_DONE;
			break;
			case 3:
				m_nimeOptions = EditorInfo.IME_ACTION_NEXT;
			break;
			case 4:
				m_nimeOptions = EditorInfo.IME_ACTION_DONE;
			break;
			case 5:
				m_nimeOptions = EditorInfo.IME_ACTION_SEARCH;
			break;
			case 6:
				m_nimeOptions = EditorInfo.IME_ACTION_SEND;
			break;
			case 7:
				m_nimeOptions = EditorInfo.IME_ACTION_SEND;
			break;
			case 8:
				m_nimeOptions = EditorInfo.IME_ACTION_DONE;
			break;
			case 9:
				m_nimeOptions = EditorInfo.IME_ACTION_DONE;
			break;
			default:
				m_nimeOptions = EditorInfo.IME_ACTION_DONE;
			break;
		}

		switch (nt)
		{
			case 0:
				m_nInputType = EditorInfo.TYPE_CLASS_TEXT;
			break;
			case 1:
				m_nInputType = EditorInfo.TYPE_CLASS_TEXT;
			break;
			case 2:
				m_nInputType = EditorInfo.TYPE_CLASS_NUMBER;
			break;
			case 3:
				m_nInputType = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_URI;
			break;
			case 4:
				m_nInputType = EditorInfo.TYPE_CLASS_NUMBER;
			break;
			case 5:
				m_nInputType = EditorInfo.TYPE_CLASS_PHONE;
			break;
			case 6:
				m_nInputType = EditorInfo.TYPE_CLASS_TEXT;
			break;
			case 7:
				m_nInputType = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			break;
			
		}


	}

	/**
	 * Returns the PSS of the first running process whose name contains this package name,
	 * converted from KB to MB: 153600 KB gives 150.0. A name containing the package, such as one
	 * with a ":suffix", also matches. Returns 0 when no process matches.
	 */
	public static double GetMemory(int ntype) {
		ActivityManager am = (ActivityManager)MainAct.dipanMainAct.getSystemService(android.content.Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfo = am.getRunningAppProcesses();
		for(ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfo){
			if( runningAppProcessInfo.processName.indexOf( MainAct.dipanMainAct.getPackageName() ) == -1 )
			{
				continue;
			}
			int[] pids = {runningAppProcessInfo.pid};
			android.os.Debug.MemoryInfo[] self_mi = am.getProcessMemoryInfo(pids); 
			double tpss = self_mi[0].getTotalPss ();
			
			return tpss/1024.0f;
		}
	
		return 0;
	}

	/**
	 * Takes the overlay's geometry, style and text and posts its construction to mHandler. The
	 * teardown from NdkResetInput(…type 1…) is posted to the same handler first, so any old
	 * overlay is removed before the new one is built.
	 */
	public static void NdkCreateInput(int id, int type, int inputType, String font, int fontSize, int color, int isLine, int x, int y,
									  int w, int h, String text, String hint,int num ,int isEnter) {

		Log.i("nixiangbudaode","NdkCreateInput=" + type+","+inputType+","+font+","+fontSize+","+color+","+isLine+","+x+","+y+","+w+","+h+","+text+","+hint+","+num+","+isEnter);
		NdkResetInput(0, 1, 0, 0, 0, 0, "");

		final int ftype = type;
		final int finputType = inputType;
		final String ffont = font;
		final int ffontSize = fontSize;
		final int fcolor = color;
		final int fisLine = isLine;
		final int fx = x;
		final int fy = y;
		final int fw = w;
		final int fh = h;
		final String ftext = text;
		final String fhint = hint;
		final int fnum = num;
		final int fisEnter = isEnter;

		mHandler.post(new Runnable() {
				public void run() {

					// Margins place the box at absolute pixel coordinates; LEFT|TOP gravity makes
					// them count from the top-left corner.
					params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					params.topMargin = fy;
					params.leftMargin = fx;
					params.gravity = Gravity.LEFT | Gravity.TOP;
					rl = new RelativeLayout(MainAct.dipanMainAct);
					et = new EditText(MainAct.dipanMainAct);
					// IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening its full-screen edit
					// panel in landscape.
					et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
					// Unit 0 is TypedValue.COMPLEX_UNIT_PX, so fontSize is in raw pixels.
					et.setTextSize(0, ffontSize);
					et.setTextColor(fcolor);
					et.setWidth(fw);
					et.setHeight(fh);
					// The background is made fully transparent and the padding removed so the text
					// sits exactly inside the given rectangle over the GL view.
					et.getBackground().setAlpha(0);
					et.setPadding(0, 0, 0, 0);

					// A value of zero or less means no length limit.
					if (fnum > 0) {

						et.setFilters( new InputFilter[]{ new InputFilter.LengthFilter(fnum)});

					}

					// font is an asset path; an empty string keeps the default typeface.
					if (!ffont.equals(""))
					{
						Typeface type = Typeface.createFromAsset(MainAct.dipanMainAct.getAssets(), ffont);//字体对应的是解压包中的文件夹，例如：/assets/fonts/msyhbd.ttf
						et.setTypeface(type);
					}

					et.setGravity(Gravity.LEFT | Gravity.TOP);

					// Type 2 is a single-line password box. For type 1, inputType 7 gives email,
					// 2/4/5/6 give numbers, and 0/1 give text that is multi-line only when isLine
					// is 1. Any other combination keeps EditText's default input type.
					if (ftype == 2) {
						et.setSingleLine(true);
						et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					} else if (ftype == 1) {
						if (finputType == 7) {
							et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
						} else if (finputType == 2 || finputType == 4 || finputType == 5 || finputType == 6) {
							et.setInputType(InputType.TYPE_CLASS_NUMBER);
						} else if (finputType == 0 || finputType == 1) {

							if (fisLine == 1) {
								et.setSingleLine(false);
								et.setInputType(InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
							} else if (fisLine == 0) {
								et.setSingleLine(true);
							}

						}
					}
					rl.addView(et);
					// Every edit, including the setText below, is reported to the renderer as
					// inputRect type 1 with the box's current size and text.
					et.addTextChangedListener(new TextWatcher(){
							@Override
							public void afterTextChanged(Editable s) {
							}
							@Override
							public void beforeTextChanged(CharSequence s, int start,int count, int after) {
							}
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								if (et!=null) {

									Log.i("onTextChanged:", et.getWidth()+","+et.getHeight()+","+(s != null ? s.length() : 0));

									String str = "";
									if (s != null) {
										str = s.toString();
									}
									MainAct.surface.inputRect(1, et.getWidth(), et.getHeight(), str);

								}
							}
						});
					// When isEnter is 0 a hardware Enter key event is consumed and does nothing;
					// IME action buttons pass a null event and are not blocked.
					et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

								if (fisEnter==0 && event !=null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
									return true;
								}

								return false;
							}
						});
					// When the box loses focus, its final text goes to the renderer as inputRect
					// type 2.
					et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if(hasFocus){
									Log.i("focus:", "true");
								}else{
									Log.i("focus:", "false");

									MainAct.surface.inputRect(2,et.getWidth(),et.getHeight(),et.getText().toString());
								}
							}
						});
					// The view is added after its listeners are attached and before the hint and
					// text are set, so the initial setText already reaches the renderer.
					MainAct.dipanMainAct.addContentView(rl, params);

					if (!fhint.equals("")) {
						et.setHint(fhint);
					}
					if (!ftext.equals("")) {
						et.setText(ftext);
					}


					et.setFocusable(true);
					et.requestFocus();
					// The keyboard is opened only if requestFocus actually gave the box focus.
					onFocusChange(et.isFocused());
				}
			});
	}

	/**
	 * Acts after 100 ms on the calling thread's looper, giving the new view time to attach. It
	 * checks et again because the overlay may have been removed during the delay.
	 */
	private static void onFocusChange(final boolean hasFocus) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
				public void run() {
					if(et!=null){
						InputMethodManager imm = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						if(hasFocus){
							imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
						}else{
							imm.hideSoftInputFromWindow(et.getWindowToken(),0);
						}
					}
				}
			}, 100);
	}

	/**
	 * Precondition: an overlay must exist, since et is read without a null check. parm "0" clears
	 * the box after its text is read, and the clearing also fires the text watcher with an empty
	 * string.
	 */
	public static String NdkGetInput(int id, int type, String parm) {

		String str1 = et.getText().toString();

		if (parm.equals("0")) {
			et.setText("");
		}
		Log.i("NdkGetInput:", String.valueOf(str1.length()));

		return str1;

	}
	/**
	 * The null checks run once on the caller's thread and again inside the posted runnable,
	 * because the overlay can be created or removed between the two.
	 */
	public static void NdkResetInput(int id, int type, int x, int y, int w, int h, String stext) {
		//type: 1为删除输入框,2为修改输入框位置,3为修改输入框文本
		Log.i("nixiangbudaode", "type:" +type +" y="+y+" h="+h+" text="+stext);
		if (type == 1) {
			if (et != null) {
				if (rl != null) {
					if (params != null) {
						mHandler.post(new Runnable() {
								public void run() {
									if (et!=null && rl != null && params != null) {
                                        FrameLayout mContentView = (FrameLayout) MainAct.dipanMainAct.getWindow().getDecorView().findViewById(android.R.id.content);
                                        // 移除textview以前的布局
                                        mContentView.removeView(rl);
										rl = null;
										params = null;
										et.removeTextChangedListener(null);
										et = null;
										InputMethodManager imm = (InputMethodManager) MainAct.dipanMainAct.getSystemService(Context.INPUT_METHOD_SERVICE);
										// The keyboard is hidden through the GL surface's window
										// token, because et's token is gone by now.
										imm.hideSoftInputFromWindow(MainAct.surface.getWindowToken(), 0); //强制隐藏键盘
									}
								}
							});
					}
				}
			}
		}
		else if (type == 2 || type == 3) {
			if (et != null) {
				if (params != null) {
					final int fx = x;
					final int fy = y;
					final int fw = w;
					final int fh = h;
					final int ftype = type;
					final String fstext = stext;
					mHandler.post(new Runnable() {
							public void run() {
								// Changes the same LayoutParams object the overlay was added with,
								// so the new margins apply when it is next laid out.
								if (params != null) {
									params.topMargin = fy;
									params.leftMargin = fx;
								}
								if (et != null) {
									et.setWidth(fw);
									et.setHeight(fh);
									if (ftype == 3) {
										et.setText(fstext);
									}

								}
							}
						});
				}
			}
		}
	}

	/**
	 * Type 4 exits at once and never shows a dialog; types 2 and 3 either confirm straight away
	 * through AppAlertOK or hand off to NDKPlatform. Types 1, 5, a type 2 download prompt, and any
	 * type not listed reach showAlertDialog; an unlisted type reuses whatever strings an earlier
	 * call left in the static fields.
	 */
	public static void AlertBox(int ntype, int nnum1, int nnum2, int nnum3, String pszstr) {

		Log.d("nixiangbudaode", "AlertBox ntype" + ntype + " str:" + pszstr);

		//ntype: 1为网络错误, 2为下载确认, 3为版本检查, 4为退出游戏, 5为下载文件出错
		if (ntype == 1) {

			
			sAlertBoxTips = MainAct.dipanMainAct.getString(R.string.NetworkError);
			sAlertBoxButton = MainAct.dipanMainAct.getString(R.string.TryAgain);
		}
		else if (ntype == 2) {
			// nnum1 is a byte count. For example, 3145728 bytes gives 3072 KB, which is over 1024,
			// so the message says 3 MB. A prompt appears only off Wi-Fi and at 500 KB or more;
			// otherwise the download is confirmed at once.
			int nSize = nnum1/1024;
			boolean bIsWifi = false;
			if(isWifiEnabled() == CONNECT_WIFI){
				bIsWifi = true;
			}

			if (!bIsWifi && nSize >=500) {
			
				if(nSize>1024){
					nSize = nSize / 1024;
					sAlertBoxTips = MainAct.dipanMainAct.
						getString(R.string.NeedDownload)+String.valueOf(nSize) + "MB";
				}else{
					sAlertBoxTips = MainAct.dipanMainAct.
						getString(R.string.NeedDownload)+String.valueOf(nSize) + "KB";
				}
				sAlertBoxButton = MainAct.dipanMainAct.getString(R.string.Download);

				Log.d("nixiangbudaode", "AlertBox to sure down......................");
			}else{
				MainAct.surface.AppAlertOK(ntype, 0, "");
				return;
			}
		}
		else if (ntype == 3) {
			Log.d("nixiangbudaode", "ntype=3 nnum2=" + nnum2 + " str:" + pszstr);

			if(pszstr == null || pszstr.equals("")){
				MainAct.surface.AppAlertOK(ntype, 0, "");
				return;
			}

			// Expects three '*'-separated parts, each '^'-separated with its value at index 1:
			// latest version, minimum version, download URL. split takes a regex, so both
			// separators are escaped.
			String[] temp = pszstr.split("\\*");
			if(temp.length < 3){
				MainAct.surface.AppAlertOK(ntype, 0, "");
				return;
			}

			String[] version = temp[0].split("\\^");
			String[] msersion = temp[1].split("\\^");
			String[] androidurl = temp[2].split("\\^");

			float f = 0;
			try {
				ApplicationInfo info = MainAct.dipanMainAct.getPackageManager().getApplicationInfo(MainAct.dipanMainAct.getPackageName(),
						PackageManager.GET_META_DATA);
				f = info.metaData.getFloat("updateCode");
			} catch (PackageManager.NameNotFoundException e) {
				Log.d("nixiangbudaode","NameNotFoundException:"+e.getMessage());
				MainAct.surface.AppAlertOK(ntype, 0, "");
				return;
			}
			Log.i("nixiangbudaode","updateCode:"+f);
			try {
				// The installed updateCode meta-data float is compared first with the minimum
				// (forced update) and then with the latest (optional update). For example,
				// updateCode 1.2 with minimum 1.0 and latest 1.3 gives the optional update. A
				// value equal to the latest, or a malformed string, falls through to the
				// AppAlertOK below.
				if(f < Float.parseFloat(msersion[1])){
					Log.i("slg:","forceUpdate");
					NDKPlatform.CallConentToSocial(8,"0|"+androidurl[1]+"|Update|Please download the latest game installation package.");
					return;
				}else if(f < Float.parseFloat(version[1])){
					Log.i("slg:","canUpdate");
					NDKPlatform.CallConentToSocial(8, "1|"+androidurl[1]+"|Update|Please download the latest game installation package.");
					return;
				}else if(f > Float.parseFloat(version[1])){
					Log.i("not update","true");
					MainAct.surface.AppAlertOK(ntype, 0, "");
					return;
				}
			} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
				Log.d("nixiangbudaode", "bad version string: " + e.getMessage());
			}
			MainAct.surface.AppAlertOK(ntype, 0, "");
			return;

		}
		else if (ntype == 4) {//用于游戏退出界面按钮提示

			if (nnum1 == 1)
			{
				NDKPlatform.NDKPlatformLogs("before GameOver() @ AlertBox");
				MainAct.dipanMainAct.GameOver();
				NDKPlatform.NDKPlatformLogs("after GameOver() @ AlertBox");
			}
			else
			{
				NDKPlatform.NDKPlatformLogs("before GameExit() @ AlertBox");
				MainAct.dipanMainAct.GameExit();
				NDKPlatform.NDKPlatformLogs("after GameExit() @ AlertBox");
			}

			return;
		}
		else if(ntype==5){
			sAlertBoxTips = "Download files error";
			sAlertBoxButton = "close";
		}


		showAlertDialog(ntype, sAlertBoxTips, sAlertBoxButton, pszstr);

	}

	/// 判断网络状态
	public static int isWifiEnabled() {
		int nRet = CONNECT_NULL;
		try {
			ConnectivityManager connManager = (ConnectivityManager)
				MainAct.dipanMainAct.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNet = connManager.getActiveNetworkInfo();
			if (mNet != null) {
				if (mNet.getType() == ConnectivityManager.TYPE_WIFI && mNet.isConnected()) {
					nRet = CONNECT_WIFI;
				} else if (mNet.getType() == ConnectivityManager.TYPE_MOBILE && mNet.isConnected()) {
					nRet = CONNECT_MOBILE;
				}
			}
		} catch (RuntimeException ex) {
			Log.d("DIPANGL", "Get Wifi Enable Exception = " + ex.getMessage());
		}

		return nRet;
	}

	/**
	 * Builds and shows the dialog on the UI thread. The positive button acknowledges types 1 and
	 * 2, downloads for type 3 unless downUrl is empty or "0", and for types 4 and 5 clears GL,
	 * finishes the activity and ends the process.
	 */
	public static void showAlertDialog(final int type, final String content, final String btnTxt, final String downUrl) {
		MainAct.dipanMainAct.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainAct.dipanMainAct).setTitle("tips");
					builder.setMessage(content);
					builder.setPositiveButton(
						btnTxt,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (type == 1) {
									MainAct.surface.AppAlertOK(type, 0, "");
									Log.d("nixiangbudaode", "AppAlertOK type" + type);
								}else if (type == 2) {
									MainAct.surface.AppAlertOK(type, 0, "");
									Log.d("nixiangbudaode", "AppAlertOK type" + type);
								} else if (type == 3) {
									if(!"".equals(downUrl) && !"0".equals(downUrl)) {

										beginDownload(downUrl);
									}else{
										MainAct.surface.AppAlertOK(type, 0, "");
									}
									Log.d("nixiangbudaode", "AppAlertOK type" + type);
								} else if (type == 4 || type == 5) {
									NDKPlatform.NDKPlatformLogs("before MainAct.surface.OpenglClear() @ showAlertDialog");
									MainAct.surface.OpenglClear();
									NDKPlatform.NDKPlatformLogs("after MainAct.surface.OpenglClear() @ showAlertDialog");
									MainAct.dipanMainAct.finish();
									System.exit(0);
									android.os.Process.killProcess(android.os.Process.myPid());
									Log.d("nixiangbudaode", "AppAlertOK type" + type);
								}
							}
						});
					// Only type 4 can be dismissed with Back, and its second button has a null
					// listener, so it just closes the dialog; every other type has to be answered
					// with the positive button.
					if (type == 4) {
						builder.setCancelable(true); 
						builder.setNegativeButton("\u95b8\u6b10\u7257\u7ec9\ufffd",
												  null
												  );
					} else {
						builder.setCancelable(false); 
					}

					builder.show(); 
				}
			});
	}
	
	/** 开始下载 */
	public static void beginDownload(String url) {
		if (!"".equals(url)) {
			final String durl = url;
			new Thread() {
				@Override
				public void run() {
					try {
						downloadApktoappDir(durl, "NewSGCard.apk");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	// 获取程序的版本号

	public static int getVersionCode(Context context) {

		int versionCode = 0;

		try { // 获取软件版本号，对应AndroidManifest.xml下android:versionCode

			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			String aa = String.format("version code %d name=%s", pi.versionCode, pi.versionName);

			NDKPlatform.NDKPlatformLogs(aa);

			versionCode = pi.versionCode + 7;

		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();

		}

		return versionCode;

	}
	
	/**
	 * Streams the URL into the public Downloads directory in 8 KB chunks, replacing any existing
	 * file of that name, then starts the install. An IOException from any step propagates to the
	 * caller.
	 */
	public static void downloadApktoappDir(String path, String apkname) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		InputStream in = new URL(path).openStream();
		FileOutputStream out = new FileOutputStream(new File(dir, apkname));
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1; ) {
			out.write(buf, 0, n);
		}
		out.close();
		in.close();
		installApkFromLocalPath(apkname);
	}

	/**
	 * Opens the saved package with an ACTION_VIEW intent of the package-archive MIME type,
	 * pointing at a file URI under /sdcard/Download built from apkname. FLAG_ACTIVITY_NEW_TASK
	 * starts the installer in its own task.
	 */
	public static void installApkFromLocalPath(String apkname) {
		
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		String uparse = "file:///sdcard/Download/" + apkname;
		try {
			String command = "chmod 777 " + uparse;
			Runtime runtime = Runtime.getRuntime();
			runtime.exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.i("install----", uparse);

		intent.setDataAndType(Uri.parse(uparse), "application/vnd.android.package-archive");

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MainAct.dipanMainAct.startActivity(intent);

	}

	/**
	 * Encodes the string's bytes, in the platform default charset, as uppercase hex pairs
	 * separated by spaces: "Hi" gives 0x48 0x69, which becomes "48 69". The & 0xFF makes negative
	 * bytes unsigned before the shift, trim drops the trailing space, and an empty string gives
	 * "".
	 */
	public static String str2HexStr(String str) {  
        StringBuilder sb = new StringBuilder();  
        byte[] bs = str.getBytes();
        for (int i = 0; i < bs.length; i++) {  
            sb.append(mChars[(bs[i] & 0xFF) >> 4]);  
            sb.append(mChars[bs[i] & 0x0F]);  
            sb.append(' ');  
        }  
        return sb.toString().trim();  
    }  
    
	static public native void callJNIByte(byte[] str);
	
	/**
	 * Receives the overlay's text events (type 1 on each edit, type 2 on focus loss) and passes
	 * them to the renderer on the GL thread, logging the text length first.
	 */
	public void inputRect(final int type, final int w, final int h, final String text) {
		queueEvent(new Runnable() {
				// This method will be called on the rendering
				// thread:
				public void run() {	
					NDKPlatform.NDKPlatformLogs(String.valueOf(text.length()));
					mRenderer.inputRect(type, w, h, text);
				}
			});

	}
	

}
