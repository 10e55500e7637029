/*
 * Connects the game engine to the Facebook Android SDK. Static methods start login, profile and
 * friend queries, feed posts, link and photo shares, and game requests, and each outcome goes back
 * through NDKPlatform.SendToEngineSocialtoLua under a fixed numeric code per action. All state is
 * static. initFacebookSDK must run first, because it creates the shared CallbackManager that the
 * login callback and every dialog register with, and onActivityResult must pass the activity's
 * results to it. When an action finds no access token, haveLoginToken stores the action and its
 * raw parameter string and starts a login; the login callback then replays that action or reports
 * cancel or error under the action's code.
 */
package com.tortara.platform;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.tortara.rome.MainAct;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceBookSDK 
{
	private static final String TAG = "FaceBookSDK";

	// command to resume once a pending login completes
	private enum CommandType {
	    /**
	     * Means no command is pending; the login callback's switches have no case for it, so a
	     * login that finishes in this state reports nothing to the engine.
	     */
	    EM_COMMAND_NULL,
	    EM_COMMAND_LOGIN,
	    EM_COMMAND_GAMEINVITE,
	    EM_COMMAND_SHARELINK,
	    EM_COMMAND_GETFRIENDS,
	    EM_COMMAND_SHAREPHOTO,
	    EM_COMMAND_PUBLISH_NODIALOG,
	}
	
	/**
	 * Makes initFacebookSDK run its setup only once; the request methods return silently,
	 * reporting nothing, while this is false.
	 */
	private static boolean                                  mSDKInited                      = false;
	private static CallbackManager                          callbackManager                 = null;
	/**
	 * Together with mLastCommandParam this holds the one pending action. Only haveLoginToken sets
	 * them, when no token exists, and each branch of the login callback resets them to
	 * EM_COMMAND_NULL and null after acting.
	 */
	private static CommandType                              mLastCommand                    = CommandType.EM_COMMAND_NULL;
	private static String                                   mLastCommandParam               = null;
	private final static String                             GRAPHAPI_VERSION				= "v2.8";
	/**
	 * Read permissions asked for by every login that haveLoginToken starts; the publish permission
	 * is asked for separately in requestPublishNoDialog.
	 */
	private static final List<String> 						PUBLISH_PERMISSIONS 			= Arrays.asList("email", "public_profile", "user_friends");
	
	
    /**
     * Logins, dialogs and the share screens all take the activity from the static
     * MainAct.dipanMainAct field rather than from a caller.
     */
    private static MainAct getActivity()
    {
        return MainAct.dipanMainAct;
    }
    
    public  FaceBookSDK()
    {
    }
    
    /**
     * Passes activity results to the shared CallbackManager; the login and dialog callbacks fire
     * only through this call. callbackManager is set only in initFacebookSDK, so that method has
     * to have run first.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    
    public void initFacebookSDK()
    {
        if( mSDKInited == false )
        {
        	// Set up Facebook 
        	FacebookSdk.setGraphApiVersion(GRAPHAPI_VERSION);
        	NDKPlatform.NDKPlatformLogs("facebook sdkInitialize");
        	
        	callbackManager = CallbackManager.Factory.create();
            NDKPlatform.NDKPlatformLogs("facebook callbackManager callbackManager");
        	
            // A single login callback serves every login started by haveLoginToken, so it picks
            // its action from mLastCommand, not from the login result.
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() 
		            {
		                @Override
		                public void onSuccess(LoginResult loginResult) 
		                {
		                    Log.i(TAG, "FacebookCallback:onSuccess");
		                    
		                    // Replays the stored action now that a token exists; each replayed
		                    // method parses the stored raw string again. For EM_COMMAND_GETFRIENDS
		                    // the string is the decimal event code, so "103" becomes
		                    // requestFriends(103).
		                    switch( mLastCommand )
		                    {
		                    case EM_COMMAND_LOGIN:
		                    	// A plain login reports only its status under 99; profile data
		                    	// under 100 needs a later loginFacebookSDK call that finds the
		                    	// token.
		                    	NDKPlatform.SendToEngineSocialtoLua(99, 1, "loggedin",1);
		                    	break;
		                    case EM_COMMAND_SHARELINK:
		                    	requestShareLink(mLastCommandParam);
		                    	break;
		                    case EM_COMMAND_SHAREPHOTO:
		                    	requestSharePhoto(mLastCommandParam);
		                    	break;
							case EM_COMMAND_GAMEINVITE:
								requestGameInvite(mLastCommandParam);
		                    	break;
		                    case EM_COMMAND_GETFRIENDS:
		                    	requestFriends(Integer.valueOf(mLastCommandParam));
		                    	break;
		                    case EM_COMMAND_PUBLISH_NODIALOG:
		                    	requestPublishNoDialog(mLastCommandParam);
		                    	break;
		                    }
		                    
		                    // Cleared after the switch so that a later, unrelated login does not
		                    // replay this action a second time.
		                    mLastCommand = CommandType.EM_COMMAND_NULL;
		                    mLastCommandParam = null;
		                }
		                @Override
		                public void onCancel() 
		                {
		                    Log.i(TAG, "FacebookCallback:onCancel");
		                    
		                    // Cancel is reported under the code the pending action uses itself,
		                    // for example 109 with status 0 for a share link. Friends use the
		                    // stored code parsed back to an int.
		                    switch( mLastCommand )
		                    {
		                    case EM_COMMAND_LOGIN:
		                    	NDKPlatform.SendToEngineSocialtoLua(99, 0, "Cancel",1);
		                    	break;
		                    case EM_COMMAND_SHARELINK:
		                    	NDKPlatform.SendToEngineSocialtoLua(109, 0, "Cancel",0);
		                    	break;
		                    case EM_COMMAND_SHAREPHOTO:
		                    	NDKPlatform.SendToEngineSocialtoLua(106, 0, "Cancel",0);
		                    	break;
		                    case EM_COMMAND_GAMEINVITE:
		                    	NDKPlatform.SendToEngineSocialtoLua(104, 0, "Cancel",0);
		                    	break;
		                    case EM_COMMAND_GETFRIENDS:
		                    	NDKPlatform.SendToEngineSocialtoLua(Integer.valueOf(mLastCommandParam), 0, "Cancel",0);
		                    	break;
		                    case EM_COMMAND_PUBLISH_NODIALOG:
		                    	NDKPlatform.SendToEngineSocialtoLua(108, 0, "Cancel",0);
		                    	break;
		                    }
		                    
		                    mLastCommand = CommandType.EM_COMMAND_NULL;
		                    mLastCommandParam = null;
		                }
		                @Override
		                public void onError(FacebookException exception) 
		                {
		                    Log.i(TAG, "FacebookCallback:onError:" + exception.getMessage());
		                    
		                    // Same mapping as onCancel, with the SDK's error message added to the
		                    // text sent for each action.
		                    switch( mLastCommand )
		                    {
		                    case EM_COMMAND_LOGIN:
		                    	NDKPlatform.SendToEngineSocialtoLua(99, 0, "facebook Error : " + exception.getMessage(),1);
		                    	break;
		                    case EM_COMMAND_SHARELINK:
		                    	NDKPlatform.SendToEngineSocialtoLua(109, 0, "facebook Error : " + exception.getMessage(),0);
		                    	break;
		                    case EM_COMMAND_SHAREPHOTO:
		                    	NDKPlatform.SendToEngineSocialtoLua(106, 0, "facebook Error : " + exception.getMessage(),0);
		                    	break;
		                    case EM_COMMAND_GAMEINVITE:
		                    	NDKPlatform.SendToEngineSocialtoLua(104, 0, "facebook Error : " + exception.getMessage(),0);
		                    	break;
		                    case EM_COMMAND_GETFRIENDS:
		                    	NDKPlatform.SendToEngineSocialtoLua(Integer.valueOf(mLastCommandParam), 0, "facebook Error : " + exception.getMessage(),0);
		                    	break;
		                    case EM_COMMAND_PUBLISH_NODIALOG:
		                    	NDKPlatform.SendToEngineSocialtoLua(108, 0, "facebook Error : " + exception.getMessage(),0);
		                    	break;
		                    }
		                    
		                    mLastCommand = CommandType.EM_COMMAND_NULL;
		                    mLastCommandParam = null;
		                }
		            });
            
            // Set only after the callback is registered, so a later call neither creates a second
            // CallbackManager nor registers again.
            mSDKInited = true;
        }
    }
    
    public static void destroyFacebookSDK()
    {
    }
    
    public static void checkFacebookInit()
    {
        // With no token this also starts a login with EM_COMMAND_LOGIN pending. The engine gets
        // status 0 under 99 now and, if that login succeeds, a second report with status 1 from
        // the login callback.
        if( haveLoginToken(CommandType.EM_COMMAND_LOGIN, null) )
    	{
    		NDKPlatform.SendToEngineSocialtoLua(99,1,"loggedin",1);
    	}
	    else
	    {
	    	NDKPlatform.SendToEngineSocialtoLua(99,0,"no accessToken",1);
	    }
    }
    
    // Starts a login and remembers the command to resume when no access token exists yet
    private static boolean haveLoginToken(CommandType nCommand, String CommandParam )
    {
    	// Returns false whenever a login had to be started; callers stop there and rely on the
    	// login callback to resume them. A RuntimeException while starting the login is only
    	// logged, and the pending command stays stored.
    	if(AccessToken.getCurrentAccessToken() == null)
        {
    		mLastCommand = nCommand;
    		mLastCommandParam = CommandParam;
    		try{
    			LoginManager.getInstance().logInWithReadPermissions(getActivity(), PUBLISH_PERMISSIONS);
        	}catch(RuntimeException e){
        		Log.d(TAG, "FacebookSDK Login Excepetion : " + e.getMessage());
        	}
    		return false;
        }
        return true;
    }
    
    public static void loginFacebookSDK()
    {
        // The init check comes first and short-circuits, so no login starts before the callback
        // exists. Without a token the method returns after starting a login, and the /me data
        // below is fetched only on a call made once a token exists.
        if( !mSDKInited || !haveLoginToken(CommandType.EM_COMMAND_LOGIN, null) )
        {
            return;
        }
        //login with accessToken
        GraphRequest request = new GraphRequest(
        	    AccessToken.getCurrentAccessToken(),
        	    "/me",
        	    null,
        	    HttpMethod.GET,
        	    new GraphRequest.Callback() 
        	    { 
        	    	@Override
        	        public void onCompleted(GraphResponse response) 
        	        {  
        	    		Log.e("facebook", "fblogin");  
        	            
        	            if( response.getError() == null )
	        	        {
	        	        	// Get facebook data from the JSON object
	        	    		JSONObject myResponse = response.getJSONObject();
	        	    		String suid = null;
	        	    		String semail = null;
	        	    		String sname = null;
	        	    		
	        	    		try 
	        	    		{
	        	    			// A missing email is sent as "0", so id 42, name Ann and no email
	        	    			// give "42|0|Ann". A missing id or name throws, and "JSON error"
	        	    			// is sent under 100 instead.
	        	    			suid = myResponse.getString("id");
	        	    			
	        	    			if(!myResponse.has("email")){
	        	    				semail = "0";
	        	    				
	        	    			} else{
	        	    				semail = myResponse.getString("email");
	        	    				
	        	    			}
	        	    			
	        	    			sname = myResponse.getString("name");
	        	    			
	        				} 
	        	    		catch (JSONException e) 
	        	    		{
	        	    			NDKPlatform.SendToEngineSocialtoLua(100, 0, "JSON error",1);
	        					Log.i("JSON error ", e.getMessage());
	        					return;
	        				}
	        	    		
	        	    		String str = suid + "|" + semail + "|" + sname; 
	        	    		Log.d("Facebook", "Login Data Back : " + str);
	        	    		NDKPlatform.NDKPlatformLogs("Facebook Login Data Back To Lua : " + str);
	        	    		NDKPlatform.SendToEngineSocialtoLua(100, 1, str,1);
	        	        }
	        	        else
	        	        {
	        	        	// A Graph error is passed through as text with status 0 under the same
	        	        	// code 100 used for profile data.
	        	        	String strError = response.getError().getErrorMessage();
	        	        	Log.d("Facebook", "Login Error : " + strError);
	        	        	NDKPlatform.NDKPlatformLogs("Facebook Login Error : " + strError); 
		                	NDKPlatform.SendToEngineSocialtoLua(100, 0, strError,1);
		                	
	        	        }
        	        }
        	    }
        	);
		request.executeAsync();
		
    }
    
    
    public static void logoutFacebookSDK()
    {
    	LoginManager.getInstance().logOut();
    }
    
    public static void requestGameInvite(String conent)
    {
    	NDKPlatform.NDKPlatformLogs("requestGameInvite");
		if ( !mSDKInited ) 
		{ 
			return;
		}
		
		//resolve the parameters
		String[] sArray = conent.split("\\|");
		// Fields are checked before any login, so bad input is reported under 104 without starting
		// one. String.split drops trailing empty fields, so "123|hi|send|" yields three fields and
		// fails here.
		if( sArray.length < 4 )//parameter: receiver|message|type|objectid
		{
			NDKPlatform.SendToEngineSocialtoLua(104, 0, "param error",1);
			return;
		}
		
		// The whole raw string is stored as the pending parameter, so a replay after login parses
		// it again from the start.
		if( haveLoginToken(CommandType.EM_COMMAND_GAMEINVITE, conent) )
		{
	    	String id = sArray[0];
	    	String message = sArray[1];
	    	String action_type = sArray[2];
	    	String object_id = sArray[3];
	    	
	    	// Any type other than "askfor" or "turn" falls back to SEND.
	    	GameRequestContent.ActionType actionType = GameRequestContent.ActionType.SEND;
			if( action_type.equals("askfor")) {
				actionType = GameRequestContent.ActionType.ASKFOR;
			} 
			else if( action_type.equals("turn")) {
				actionType = GameRequestContent.ActionType.TURN;
			}
			
			// Receivers are comma-separated ids: "11,22|Join me|askfor|obj7" sends an ASKFOR
			// request for obj7 to 11 and 22.
			String recipientsArray[] = id.split(",");
	    	
			
	    	try 
	    	{
	    		GameRequestDialog requestDialog = new GameRequestDialog(getActivity());
		        // Registered on the shared CallbackManager, so the outcome arrives only once
		        // onActivityResult passes the dialog's result on.
		        requestDialog.registerCallback(callbackManager,
		            new FacebookCallback<GameRequestDialog.Result>() {
		                @Override
		                public void onSuccess(GameRequestDialog.Result result) 
		                {
		                	result.getRequestId();
		                	
		                	Log.i(TAG, "requestDialog:onSuccess");
		                	
		                	NDKPlatform.SendToEngineSocialtoLua(104, 1, "succ",1);
		                	Toast.makeText(MainAct.dipanMainAct.getApplicationContext(), 
		                			"send requests success", 
		                			Toast.LENGTH_SHORT).show();
		                }
		                @Override
		                public void onCancel() 
		                {
		                	Log.i(TAG, "requestDialog:onCancel");
		                	
		                	NDKPlatform.SendToEngineSocialtoLua(104, 0, "Cancel",1);
		                	Toast.makeText(MainAct.dipanMainAct.getApplicationContext(), 
		                			"send requests cancel", 
		                			Toast.LENGTH_SHORT).show();
		                }
		                @Override
		                public void onError(FacebookException error) 
		                {
		                	Log.i(TAG, error.getMessage());
		                	
		                	NDKPlatform.SendToEngineSocialtoLua(104, 0, "failed",1);
		                	Toast.makeText(MainAct.dipanMainAct.getApplicationContext(), 
		                			"send requests failed", 
		                			Toast.LENGTH_SHORT).show();
		                }
		            });
		        GameRequestContent content = new GameRequestContent.Builder()
		                .setMessage(message)
		                .setRecipients(Arrays.asList(recipientsArray))
		                .setActionType(actionType)
		                .setObjectId(object_id)
		                .build();
		        requestDialog.show(content);
	    	}
	    	catch( RuntimeException e )
	    	{
	    		// A RuntimeException while building or showing the dialog is reported under 104
	    		// with status 0 and also shown as a toast.
	    		Log.i(TAG, e.getMessage());
	    		NDKPlatform.SendToEngineSocialtoLua(104, 0, "exception : " + e.getMessage(),1);	
	    		Toast.makeText(getActivity().getApplicationContext(), 
	    				"send requests exception : " + e.getMessage(), 
	    				Toast.LENGTH_SHORT).show();
	    	}
		}
    }
    
    public static void requestPlayedFriends()
    {
    	// Friend list results are reported under code 103.
    	requestFriends(103);
    }
    
    /**
     * nSocialtype is both the code that results are reported under and, as a decimal string, the
     * pending parameter. A login replay, cancel or error therefore reports under that same code.
     */
    private static void requestFriends(final int nSocialtype)
    {
        if( !mSDKInited || !haveLoginToken(CommandType.EM_COMMAND_GETFRIENDS, Integer.toString(nSocialtype)) )
        {
             return;
        }
        
        String sRequestType = "/me/friends";

        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
        sRequestType,
        null,
        HttpMethod.GET,
        new GraphRequest.Callback() 
        {
            @Override
            public void onCompleted(GraphResponse response) 
            {
                Log.d(TAG, "requestFriends:onCompleted");
                // A Graph error stops here and its message is sent with status 0 under
                // nSocialtype.
                if( response.getError() != null )
                {
                    String strError = response.getError().getErrorMessage();
                    NDKPlatform.SendToEngineSocialtoLua(nSocialtype, 0, strError,1);
                    return;
                }
                
                // Get facebook data from the JSON object
				JSONObject myResponse = response.getJSONObject();
				
				try 
				{
					// A response without a "data" key is reported as "no data" under nSocialtype.
					if( !myResponse.has("data"))
					{
						NDKPlatform.SendToEngineSocialtoLua(nSocialtype, 0, "no data",1);
						return;
	    			}

					JSONArray jsa = myResponse.getJSONArray("data");    	    
					if ( null == jsa ) 
					{
				 		return;
				 	}
				 	
				 	String suid = "";
				 	String uid = "";
				 	String name = "";
				 	// Builds comma-separated id|name pairs: two friends give "1|Ann,2|Bob". An
				 	// empty array sends an empty string with status 1.
				 	for (int i=0; i < jsa.length(); i++) 
				 	{
				 		JSONObject dataObject = (JSONObject) jsa.get(i);
				 		uid = dataObject.getString("id");
				 		name = dataObject.getString("name");
				 		
				 		if(i > 0){
				 			suid = suid + ",";
				 		}
				 		suid = suid + uid;
				 		suid = suid + "|" + name;
    	    		}
				 	
				 	Log.d(TAG, "request friends : " + suid);
				 	NDKPlatform.nativePlatLogs("suid : " + suid);
				 	NDKPlatform.SendToEngineSocialtoLua(nSocialtype, 1, suid,1);
				}
				catch (JSONException e) 
				{
					// A friend entry without "id" or "name" aborts the whole list, and only "JSON
					// error" is sent.
					NDKPlatform.SendToEngineSocialtoLua(nSocialtype, 0, "JSON error",1);
					Log.i("JSON error ", e.getMessage());
		
				}
            }
        }
        );
        request.executeAsync();
    }
    
    public static void requestPublishNoDialog(String conent)
    {
		if ( !mSDKInited ) 
		{  
			return;
		}
		
		//resolve the parameters
		String[] sArray = conent.split("\\|");
		// Expects message|link|picture. Because split drops trailing empty fields, "hi||" gives
		// one field and is rejected, so a field to omit has to be passed as "0", as in "hi|0|0".
		if( sArray.length < 3 )//parameter: message | link | picture
		{
			NDKPlatform.SendToEngineSocialtoLua(108, 0, "param error",1);
			return;
		}
		
		if( haveLoginToken(CommandType.EM_COMMAND_PUBLISH_NODIALOG, conent) )
		{
	    	final String message = sArray[0];
	    	final String link = sArray[1];
	    	final String picture = sArray[2];
	    	
	    	// A token without publish_actions only starts a publish-permission login. Nothing is
	    	// posted by this call and no pending command is stored here.
	    	if (!AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions")) 
		    {
	    		LoginManager.getInstance().logInWithPublishPermissions(getActivity(),
	                    Arrays.asList("publish_actions"));
	        }
	    	else
	    	{
	    		Bundle params = new Bundle();
	    		params.putString("message", message);
	    		// "0" or an empty field leaves the parameter out: "Hello|0|P" posts the message
	    		// with picture P and no link.
	    		if( !picture.equals("0") && !picture.equals("") )
	    		{
	    		    params.putString("picture", picture);
	    		}
	    		
	    		if( !link.equals("0") && !link.equals("") )
	    		{
	    		    params.putString("link", link);
	    		}
	    		
	    		// Posts straight to the user's feed with no dialog. The result is reported under
	    		// 108 and also shown as a toast.
	    		GraphRequest request = new GraphRequest(
	            AccessToken.getCurrentAccessToken(),
	            "/me/feed",
	            params,
	            HttpMethod.POST,
	            new GraphRequest.Callback() 
	            {
	                @Override
	                public void onCompleted(GraphResponse response) 
	                {  
	                    Log.e("facebook", "fb_publish");
	                    
	                    if( response.getError() == null )
	                    {
	                    	NDKPlatform.SendToEngineSocialtoLua(108, 1, "succ",1);
	                    	Toast.makeText(getActivity().getApplicationContext(), 
		                			"send share success", 
		                			Toast.LENGTH_SHORT).show();
	                    }
	                    else
	                    {
	                    	NDKPlatform.SendToEngineSocialtoLua(108, 0, response.getError().getErrorMessage(),1);
	                    	Toast.makeText(getActivity().getApplicationContext(), 
		                			"send share failed", 
		                			Toast.LENGTH_SHORT).show();
	                    }
	                }
	            }
	        );
	        request.executeAsync();
	        }
		}
    }

    public static void requestShareLink(String conent)
    {
    	if ( !mSDKInited ) 
		{ 
			return;
		}
		
		//resolve the parameters; the link is the third field
		String[] sArray = conent.split("\\|");
		// Only the third field is read, as the URL; the first two must be present but are not
		// used, so "t|d|U" shares U.
		if( sArray.length < 3 )
		{
			NDKPlatform.SendToEngineSocialtoLua(109, 0, "param error",0);
			return;
		}
		
		// The raw string is stored as the pending parameter, so after a login the replay checks
		// the field count and parses the URL again.
		if( haveLoginToken(CommandType.EM_COMMAND_SHARELINK, conent) )
		{
			ShareLinkContent content = null;
			if( sArray.length >= 4)
			{
				content = new ShareLinkContent.Builder()
	            .setContentUrl(Uri.parse(sArray[2]))
				.build();
			}
			else
			{
				content = new ShareLinkContent.Builder()
	            .setContentUrl(Uri.parse(sArray[2]))
				.build();
			}
			
			ShareDialog dialog = new ShareDialog(getActivity());
	        // Share-link results use code 109 and pass 0 as the last argument, as the login
	        // callback does for this action.
	        dialog.registerCallback(callbackManager,
			new FacebookCallback<Sharer.Result>() 
			{
				@Override
				public void onSuccess(Sharer.Result result) 
				{
					Log.d(TAG, "requestShareLink:onSuccess");
					
					NDKPlatform.SendToEngineSocialtoLua(109, 1, "succ",0);
				}
				@Override
				public void onCancel() 
				{
					Log.d(TAG, "requestShareLink:onCancel");
					
					NDKPlatform.SendToEngineSocialtoLua(109, 0, "cancle",0);
				}
				@Override
				public void onError(FacebookException error) 
				{
					Log.d(TAG, "requestShareLink:onError" + error.getMessage() );
					
					NDKPlatform.SendToEngineSocialtoLua(109, 0, "error : " + error.getMessage(),0);
				}
			});
			// If the SDK says the dialog cannot show this content, a failure is reported under 109
			// rather than showing nothing.
			if (dialog.canShow(content)) 
			{
			    dialog.show(content);
			}
			else
			{
				NDKPlatform.SendToEngineSocialtoLua(109, 0, "cannot show share link content",0);
			}
		}
    }
    
    public static void requestSharePhoto(String photopath) 
    { 
    	if ( !mSDKInited ) 
		{ 
			return;
		}
		
		// The photo path, possibly empty, is stored as the pending parameter, so a replay after
		// login still falls back to a screenshot.
		if( haveLoginToken(CommandType.EM_COMMAND_SHAREPHOTO, photopath) )
		{
			try
			{
				String sphotopath  = photopath;
		    	// if the photopath parameter is empty(nil), we will share screenshot automatically
		    	if( sphotopath == null || sphotopath.equals("") )
		    	{
		    		sphotopath = MainAct.makeScreenShot(); 
		    	} 
		    	
		    	// decodeFile returns null for a missing or undecodable file, and that case is
		    	// reported as "photo path error" before any dialog is made.
		    	Bitmap image = BitmapFactory.decodeFile(sphotopath); 
		    	
		    	if(image == null)
		    	{
		    		NDKPlatform.SendToEngineSocialtoLua(106, 0, "photo path error",0);
		    		return;
		    	}
		    	
		    	SharePhoto photo = new SharePhoto.Builder()
				.setBitmap(image)
				.build();
		        final SharePhotoContent content = new SharePhotoContent.Builder()
		                .addPhoto(photo)
		                .build();
		        ShareDialog dialog = new ShareDialog(getActivity());
		        dialog.registerCallback(callbackManager,
		        new FacebookCallback<Sharer.Result>() 
				{
					@Override
					public void onSuccess(Sharer.Result result) 
					{
						Log.d(TAG, "requestSharePhoto:onSuccess");
						
						NDKPlatform.SendToEngineSocialtoLua(106, 1, "succ",0);
					}
					@Override
					public void onCancel() 
					{
						Log.d(TAG, "requestSharePhoto:onCancel");
						
						NDKPlatform.SendToEngineSocialtoLua(106, 0, "cancle",0);
					}
					@Override
					public void onError(FacebookException error) 
					{
						Log.d(TAG, "requestSharePhoto:onError" + error.getMessage() );
						
						NDKPlatform.SendToEngineSocialtoLua(106, 0, "error : " + error.getMessage(),0);
					}
				});
		        if (dialog.canShow(content)) 
		        {
					// AUTOMATIC lets the SDK choose how the share dialog is presented.
					dialog.show(content, ShareDialog.Mode.AUTOMATIC);
				}
				else
				{
					NDKPlatform.SendToEngineSocialtoLua(106, 0, "cannot show share photo content",0);
				}
			}
			catch( RuntimeException e ){
				// A RuntimeException while building or showing the photo share is reported under
				// 106 with its message, not passed on to the caller.
				NDKPlatform.SendToEngineSocialtoLua(106, 0, "cannot show share photo content : "+e.getMessage() ,0);
				Log.d(TAG, "requestSharePhoto:RuntimeException" + e.getMessage() );
			}
		}
	}
    
}
