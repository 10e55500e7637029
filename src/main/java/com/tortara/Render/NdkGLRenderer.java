/*
 * Connects a GLSurfaceView's render thread to a native engine through static native calls.
 * SetPackPath must run before the surface is created, because onSurfaceCreated passes those fields
 * to nativeOpenglInit. The first onSurfaceChanged after each surface creation fits the game size
 * to the surface, builds a loading-view XML string and starts the native update and game. For a
 * screenshot, setScreenshotOn raises a flag and requests a render; the next onDrawFrame captures
 * pixels into mLastScreenshot, and getScreenshot hands that bitmap over once. The remaining public
 * methods forward timer, touch, text, memory and alert events to native code.
 */
package com.tortara.Render;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import com.tortara.platform.NDKPlatform;
import com.tortara.platform.RepeatTaskScheduler;
import com.tortara.rome.MainAct;
import com.tortara.rome.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class NdkGLRenderer implements GLSurfaceView.Renderer {
	private int m_nWidth;
	private int m_nHeight;
	/**
	 * Set by setScreenshotOn and cleared by SavePixels once a frame has been captured, so each
	 * request yields a single capture.
	 */
	private boolean mScreenshot = false;
	private Bitmap mLastScreenshot;
	/**
	 * Static, so it is shared by every renderer instance; 0 means the loading and update sequence
	 * has not yet started for the current surface.
	 */
	private static int m_nShowUpdate = 0;
	private String m_sUserAgent;
	private String m_sPackPath;
	private String m_sPackName;
	private String m_swifimac;
	/**
	 * Initialised at construction, so MainAct.dipanMainAct must already be set when the renderer
	 * is created.
	 */
	private AssetManager assetManager = MainAct.dipanMainAct.getAssets();
	private static native void onNdkDrawFrame();
	
	private static native void onNdkSurfaceChanged(int w, int h, int nType);
	
	private static native void nativeStartUpdate(String loadviewxml,String downurl,String checking, String updating,
	int loadlocalsize, String bgpngdata, int sizetype, float fdesignwidth, float fdesignheigh, int nIsNeedWaitChooseServer);
	
	private static native void nativeStartGame(int islocal, int checkversion);

	private static native void nativeOpenglInit(String sdcard,String packagename,String wifimac,AssetManager at,String useragent);
	
	private static native void nativeOpenglClear();

	private static native void nativeHandleTouches(int ntype, int nid, float x, float y);

	private static native void nativeTimerCome();
	
	private static native void nativeInsertText(String txtcontent,int action);

	private static native void nativeInputRect(int action, int x, int y, byte[] content);

	private static native void nativeMemoryWarning(int nWarning);
	
	private static native void nativeAlertOK(int nType,int nkuaijieid,String str,String strdata);
	
	public void SetWH(int width,int height)
	{
		m_nWidth = width;
		m_nHeight = height;
	}
	
	public void SetPackPath(String sPath,String sName,String smac,String sUserAgent)
	{
		m_sPackPath = sPath;
		m_sPackName = sName;
		m_swifimac = smac;
		m_sUserAgent = sUserAgent;
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
		m_nShowUpdate = 0;
		// The values come from SetPackPath; if that was never called, they are still null here.
		nativeOpenglInit(m_sPackPath,m_sPackName,m_swifimac,assetManager,m_sUserAgent);
		
	}

	public void OpenglClear()
	{
		nativeOpenglClear();
	}
	
	// "1": app version changed, "2": stored version unreadable, "3": no stored md5 data, else the stored md5 data
    public String getMd5Data() {   	
    	String str = "2";
    	int curVersion = Build.VERSION.SDK_INT;
		// On SDK levels above 8 the preferences are opened with MODE_MULTI_PROCESS; otherwise mode
		// 0 is used.
		SharedPreferences md5Pref = MainAct.dipanMainAct.getSharedPreferences("md5_pre", (curVersion > 8) ? Context.MODE_MULTI_PROCESS : 0 );
		String sappVer = md5Pref.getString("md5_appver", "");
		SharedPreferences.Editor editor = md5Pref.edit();
		// The current version code is written and committed before the comparison, so a version
		// change reports "1" only once; the next call compares against the new value.
		editor.putString("md5_appver", String.valueOf(DipanGLSurfaceView.getVersionCode(MainAct.dipanMainAct)));
		
		no_return : {
			editor.commit();
	        try {
	            // An empty stored version gives "1". A non-numeric stored version makes parseInt
	            // throw, and the method returns the initial "2". Breaking out of the label skips
	            // the md5 lookup.
	            if(sappVer.equals("") || (Integer.parseInt(sappVer) != DipanGLSurfaceView.getVersionCode(MainAct.dipanMainAct))){
	            	str = "1";
	            	break no_return;
	            }   
	        } catch(NumberFormatException e){
	             return str;
	        }
	        
			str = md5Pref.getString("md5_data", "");
			if (str == null || "".equals(str)) {
				str = "3";
			}
		}
		
		return str;
	}

	private float g_game_w = 720;
	private float g_game_h = 1280;
	/**
	 * Returns the smaller of the two axis scales and widens the other game dimension to match the
	 * surface's aspect ratio. For a 1080x2400 surface from 720x1280: wscalex is 1.5 and hscaley is
	 * 1.875, so the result is 1.5 and g_game_h becomes floor(720/1080*2400) = 1600. For 2000x1280:
	 * the scale is 1 and g_game_w becomes 2000. The fields keep their adjusted values, so a later
	 * call starts from them rather than from 720x1280.
	 */
	private float changescreensize(float fwidth, float fheight)
	{
		float wscalex = fwidth / g_game_w;
		float hscaley = fheight / g_game_h;
		float ret = wscalex;
		if (wscalex > hscaley) //比例实际值小的为准
		{
			ret = hscaley;
			g_game_w = (float)Math.floor(g_game_h / fheight * fwidth);
		}
		else
		{
			ret = wscalex;
			g_game_h = (float)Math.floor(g_game_w / fwidth * fheight);
		}
		return ret;
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl10, int width, int height) {

		onNdkSurfaceChanged(width,height,0);
		
		// Runs once per surface creation, because onSurfaceCreated resets the flag to 0 and this
		// block sets it to 1.
		if (m_nShowUpdate == 0) {
			// 此处进行分析，是否需要更新（不更新，则是直接加载游戏
	        m_nShowUpdate = 1;
	        
	        //计算游戏的原始尺寸
	        float fdesignwidth = 1080;
	        float fdesignheigh = 1280;
	        float wscalex = changescreensize(width,height);
	        //其他的逻辑没有，只需要根据原始比例，没有填充到的部分，用黑色填充就OK了，那么计算
	        if (g_game_h > fdesignheigh)
	        {
	        	fdesignheigh = g_game_h;
	        	fdesignwidth = (float)Math.floor(1080 * g_game_h / 1280);
	        }
	        String sMusicVolume = RepeatTaskScheduler.getNotice(RepeatTaskScheduler.SMusicVolume, MainAct.dipanMainAct);
			// Stays at 1 when the stored value is empty or cannot be parsed.
			float fmusicvolume = 1f;
    		if (!sMusicVolume.equals("")) {
    			try {
    				fmusicvolume = Float.parseFloat(sMusicVolume);
    			} catch (NumberFormatException e) {
    				Log.d("NdkGLRenderer", "onSurfaceChanged Exception = " + e.getMessage());
    			}
    		} 
	        int nIsNeedWaitChooseServer = NDKPlatform.m_nIsNeedWaitChooseServer;
	        String checking = MainAct.dipanMainAct.GetResourceString(R.string.checking);
	        // The format arguments fill the placeholders in order: canvas and backdrop size,
	        // background image size, status text, two text widths and the volume. Locale.ENGLISH
	        // keeps a '.' decimal separator in the numbers.
	        String loadViewXml = String.format(Locale.ENGLISH,"<mx:Canvas id=\"load_view\" width=\"%.0f\" height=\"%.0f\" alpha=\"1\" systemload=\"1\">\n" +
	        		"<mx:Canvas width=\"%.0f\" height=\"%.0f\" backgroundColor=\"0x000000\" />\n" +
	        		"<mx:Image verticalCenter=\"0\" horizontalCenter=\"0\" width=\"%.0f\" height=\"%.0f\" source=\"assets/ui/load_bg01.png\"/>\n" +
	        		"<mx:Image x=\"23\" y=\"10\" source=\"assets/ui/loadico02.png\"/>\n" +
	        		"<mx:Canvas horizontalCenter=\"0\" bottom=\"45\" width=\"685\" height=\"25\">\n" +
	        		"<mx:Image width=\"685\" height=\"25\" mouseThrough=\"true\" source=\"assets/ui/process_bg03.png\" scaleGridLeft=\"80\" scaleGridRight=\"81\" scaleGridTop=\"12\" scaleGridBottom=\"13\"/>\n" +
	        		"<mx:Canvas id=\"__updateroll\" x=\"3\" y=\"2\" width=\"679\" height=\"17\">\n" +
	        		"<mx:Image id=\"load_bar\" x=\"0\" y=\"4\" mouseThrough=\"true\" source=\"assets/ui/process_bg06.png\"/>\n" +
	        		"</mx:Canvas>\n" +
	        		"<mx:Image width=\"679\" height=\"17\" mouseThrough=\"true\" source=\"assets/ui/process_bg01.png\" scaleGridLeft=\"70\" scaleGridRight=\"71\" scaleGridTop=\"8\" scaleGridBottom=\"9\"/>\n" +
	        		"</mx:Canvas>\n" +
	        		"<mx:Text id=\"__updatetext\" text=\"%s\" fontsize=\"16\" Stroke=\"3\" StrokeColor=\"0x1d332b\"  bottom=\"70\" width=\"%.0f\" textAlign=\"center\" />\n" +
	        		"<mx:Text id=\"__updatenumtext\" text=\"\" fontsize=\"16\" Stroke=\"3\" StrokeColor=\"0x1d332b\" bottom=\"15\" width=\"%.0f\" textAlign=\"center\"/>\n" +
	        		"<mx:sound id = \"sound_citybg\" Volume=\"%.2f\" source=\"assets/sound/bg/bg.ogg\" play=\"true\" loop=\"-1\"/></mx:Canvas>",g_game_w,g_game_h,g_game_w,g_game_h,fdesignwidth,fdesignheigh,checking,g_game_w,g_game_w,fmusicvolume);
	        Log.d("nixiangbudaode", loadViewXml);
	        String downurl = DipanGLSurfaceView.getUpdateUrl(0);
	        // The native side receives the update URL and the getMd5Data status code joined by
	        // '|'.
	        String httpUri = downurl + "|" +getMd5Data();
	        
	        // The same fitted scale is passed for both the design width and height arguments.
	        nativeStartUpdate(loadViewXml, httpUri,checking,MainAct.dipanMainAct.GetResourceString(R.string.updating),864,
	     		   "assets/arlrdbd.png",1,wscalex,wscalex,nIsNeedWaitChooseServer);		
	        nativeStartGame(0,1);	
		}
	}

	@Override
	public void onDrawFrame(GL10 gl10) {
		onNdkDrawFrame();
		// The capture reads the buffer just drawn by native code, over the full SetWH size, not
		// the size given to onSurfaceChanged.
		if (mScreenshot) {
			SavePixels(0,0,m_nWidth, m_nHeight, gl10);
		}
	}

	/**
	 * @param x			起始坐标X
	 * @param y			起始坐标Y
	 * @param w			抓取宽度
	 * @param h			抓取高度
	 * @param gl		获取的GL10参数
	 * @return			返回的bitmap数据
	 */
	 public Bitmap SavePixels(int x, int y, int w, int h, GL10 gl) {
	        int b[] = new int[w * h];
	        int bt[] = new int[w * h];
	        IntBuffer ib = IntBuffer.wrap(b);
	        ib.position(0);
	        // Each int holds one pixel's RGBA bytes as they lie in memory.
	        gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
	 
	        // OpenGL rows start at the bottom, so source row i is written to row h-i-1 to flip the
	        // image vertically; k always equals i.
	        for (int i = 0, k = 0; i < h; i++, k++) {//remember, that OpenGL bitmap is incompatible with Android bitmap
	            //and so, some correction need.        
	            for (int j = 0; j < w; j++) {
	                int pix = b[i * w + j];
	                // Swaps the lowest and third bytes and keeps the other two. For example,
	                // 0xFF112233 becomes 0xFF332211.
	                int pb = (pix >> 16) & 0xff;
	                int pr = (pix << 16) & 0x00ff0000;
	                int pix1 = (pix & 0xff00ff00) | pr | pb;
	                bt[(h - k - 1) * w + j] = pix1;
	            }
	        }
            // RGB_565 discards alpha and reduces colour depth.
            Bitmap sb = Bitmap.createBitmap(bt, w, h, Bitmap.Config.RGB_565);
	        mLastScreenshot=sb;
            // Clearing the flag stops onDrawFrame from capturing again until setScreenshotOn is
            // called.
            mScreenshot=false;
	        return sb;
	}

    private void TakeScreen(GL10 gl) {
        //从opengl缓冲区读取当前屏幕像素,converten rgb  
        int screenshotSize = m_nWidth * m_nHeight;  
        ByteBuffer   bb = ByteBuffer.allocateDirect(screenshotSize * 4);
        bb.order(ByteOrder.nativeOrder());  
        gl.glReadPixels(0, 0, m_nWidth, m_nHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);  
        int pixelsBuffer[] = new int[screenshotSize];   
        bb.asIntBuffer().get(pixelsBuffer);   
           
        //以下代码用于 将数组 转化为图片（负步长实现竖翻转）
        Bitmap bitmap = Bitmap.createBitmap(m_nWidth, m_nHeight, Bitmap.Config.RGB_565);
        bitmap.setPixels(pixelsBuffer, (screenshotSize - m_nWidth), -m_nWidth, 0, 0, m_nWidth, m_nHeight);
        
        //调准颜色 rgb位置关系  
        short sColor[] = new short[screenshotSize];   
        ShortBuffer sb = ShortBuffer.wrap(sColor);  
        bitmap.copyPixelsToBuffer(sb);  
       //Making created bitmap (from OpenGL points) compatible with Android bitmap  
        for (int i = 0; i < screenshotSize; ++i) {   
            short v = sColor[i];  
            sColor[i] = (short) (((v & 0x1f) << 11) |(v & 0x7e0) | ((v & 0xf800) >> 11));  
        }   
        sb.rewind();
        bitmap.copyPixelsFromBuffer(sb);  
		mLastScreenshot = bitmap; //bitmap 为图片  
        mScreenshot=false;
	}
    
    /**
     * The capture happens later on the GL thread, so getScreenshot may return null if it is called
     * before that frame is drawn.
     */
    public void setScreenshotOn() {
    	mScreenshot=true;
    	renderscreen();
    }
    
    public Bitmap getScreenshot() {   	
    	Bitmap ret = mLastScreenshot;
    	// Cleared on hand-off, so a second call returns null until another capture completes.
    	mLastScreenshot=null;
        return ret;
    }
    
    public static void renderscreen() 
    {
    	MainAct.surface.render(); 
    }

	/**
	 * Static, so it can be called without a renderer reference.
	 */
	public static void timerCome()
	{
		nativeTimerCome();
	}

	public void handleTouchEvent(int ntype,int nid,float x, float y)
	{
		nativeHandleTouches(ntype,nid,x,y);
	}
	
	public void InsertText(String strText,int number)
	{
		nativeInsertText(strText,number);
	}
	
	public void inputRect(int type,int x,int y, String strcontent) 
	{
		// getBytes encodes with the platform default charset.
		nativeInputRect(type,x,y,strcontent.getBytes());
	}
	
	public void MemoryWarning(int nWarning)
	{
		nativeMemoryWarning(nWarning);
	}
	
	public void AppAlertOK(int nType,int nkuaijieid,String str,String strdata)
	{
		nativeAlertOK(nType,nkuaijieid,str,strdata);
	}

}
