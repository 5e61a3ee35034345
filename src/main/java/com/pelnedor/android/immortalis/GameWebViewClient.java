/*
 * Handles navigation for the game's WebView. It shows a blocking progress dialog while pages load,
 * exposes a JavaScript gateway only on pages under the configured game URL, and turns custom URL
 * schemes into native actions. shouldOverrideUrlLoading handles purchase and login links itself
 * and hands everything else to processURL. processURL dispatches on the URL prefix to tracker
 * events, preferences, the clipboard, sound playback, external intents, or a reload with extra
 * headers. Load errors replace the page with an empty document and offer retry or quit. The static
 * shouldPlayClickSE flag is re-armed by onPageFinished and consumed by processURL on a plain link.
 */
package com.pelnedor.android.immortalis;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.pelnedor.android.iab.IABManager;
import com.pelnedor.android.immortalis.lib.R;
import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.LogUtil;
import com.pelnedor.android.util.OAuth;
import com.pelnedor.android.util.UserID;
import com.pelnedor.android.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameWebViewClient extends WebViewClient {
	
	public static int iCurrentVolume=0;
	
	private Context mApplicationContext = null;
	private MainActivity mActivity = null;
    /**
     * Indeterminate, non-cancelable dialog shown from onPageStarted. It is dismissed in
     * onPageFinished, onReceivedError or onDestroy.
     */
    private ProgressDialog mLoadDialog = null;
    /**
     * Millisecond timestamp set when a timed page starts; onPageFinished subtracts it from the
     * current time to log the load duration.
     */
    private long mLoadTime = 0;
    
	// Command id of the pending in-app purchase
	private int cmdid=0;
    
	/**
	 * Keeps both the activity, used for dialogs, views and intents, and its application context,
	 * used for strings, preferences and the tracker. The load dialog is built once here and reused
	 * for every page.
	 */
	public GameWebViewClient(MainActivity context) {
		super();
		
		mActivity = context;
		mApplicationContext = mActivity.getApplicationContext();

		mLoadDialog = new ProgressDialog(mActivity);
		mLoadDialog.setIndeterminate(true);
		mLoadDialog.setCancelable(false);
		mLoadDialog.setMessage(mApplicationContext.getString(R.string.dialog_load_message));
	}
	
	/**
	 * Does nothing per resource; only page start and finish drive the dialog and the timing.
	 */
	@Override
	public void onLoadResource(WebView view, String url) {
	}

	@Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		LogUtil.d(this, "onPageStarted: " + url);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Android 19 (Kitkat 4.4): render the WebView without a layer
			view.setLayerType(View.LAYER_TYPE_NONE, null);
	    }

		// only the game's own pages get the gateway
		if(url.startsWith(GameProperties.getInstance().getProperty("game.url"))) {
			// The bridge is added or removed on every page start, so navigating to a URL that does
			// not begin with the game.url property drops it. The test is a plain string prefix
			// match, not a host comparison.
			view.addJavascriptInterface(new JavascriptGateway(this), "JavascriptGateway");
		} else {
			view.removeJavascriptInterface("JavascriptGateway");
		}
		
		// Skips show() while the dialog is already up, as when a redirect starts a new page before
		// the previous one finished.
		if(mActivity != null && mLoadDialog != null && mLoadDialog.isShowing() == false) {
			mLoadDialog.show();
		}

		// Tutorial tracking urls are not timed
		if(!url.startsWith("track-tutorial:") && !url.startsWith("track-tutorial-skip:")) {
			LogUtil.d(this, "start process url");
			
			mLoadTime = System.currentTimeMillis();
		}
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		LogUtil.d(this, "onPageFinished: " + url);

		super.onPageFinished(view, url);

		if(mLoadDialog != null && mLoadDialog.isShowing()) {
			mLoadDialog.dismiss();
		}
		// Makes the WebView visible if it is not currently shown, so content appears once a page
		// has finished.
		if(!view.isShown()) {
			view.setVisibility(View.VISIBLE);
		}

		// Tutorial tracking urls are not timed
		if(!url.startsWith("track-tutorial:") && !url.startsWith("track-tutorial-skip:")) {
			LogUtil.d(this, "finish process url");
			//Enable sound after click link
			shouldPlayClickSE = true;

                        int queryIndex = url.indexOf("?");
			if(queryIndex>0){
			  url.substring(0,queryIndex); 
			}
			
			// Elapsed time since the last timed onPageStarted. If that start was a tutorial
			// tracking URL, mLoadTime still holds the earlier value, and it is 0 before any timed
			// start.
			long loadTime = System.currentTimeMillis() - mLoadTime ;
			LogUtil.d(this, "Page load took (ms): " + loadTime);
		}
	}

	/**
	 * Returns true in each handled branch, which tells the WebView not to load the URL itself. It
	 * returns false when processURL says so, or when any exception is thrown; the exception is
	 * logged here rather than propagated.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		LogUtil.w(this, "shouldOverrideUrlLoading: " + url);

		boolean allow=true;
		
		GameProperties gameProps = GameProperties.getInstance();
		String gameUrl = gameProps.getProperty("game.url");
		try{
			
		    // Regex for Generic URL (breadth search)
		    Pattern patt = Pattern.compile("^([a-zA-Z]+)://([a-zA-Z0-9-_\\.]+)(/?.*)$");
		    Matcher m = patt.matcher(url);

		    // Login links are those whose URL contains /login/ anywhere but not /account/. Both
		    // tests are substring searches via find(), so the path position does not matter.
		    Pattern pattLogin = Pattern.compile("/login/");
		    Matcher mLogin = pattLogin.matcher(url);
		    
		    Pattern pattCommon = Pattern.compile("/account/");
		    Matcher mCommon = pattCommon.matcher(url);
			
			if(url.startsWith("purchaseitem://")) {
				// Stop the loading of ImmortalisWeb.
				if(view != null) view.stopLoading();
				
				UrlParser up = new UrlParser(url);
				
				// The command id is taken from the URL only while it is still 0, so once it is set
				// later purchase links keep the same id. A non-numeric _cmdid makes parseInt
				// throw, and the method then returns false.
				if(cmdid==0){
					cmdid	= Integer.parseInt(up.getParamValue("_cmdid"));
				}
				String productId = up.getParamValue("itemid");
				
				LogUtil.d("", "purchaseitem cmdid: " + cmdid);
				LogUtil.d("", "purchaseitem productId: " + productId);
				
				// Starts the purchase only if the billing service reports support; otherwise a
				// dialog says billing is unavailable.
				if(IABManager.getInstance().isBillingSupported()) {
					startPurchase(productId);			
				} else {
					
					LogUtil.d("", "billing not supported" );
					
					createBillingServiceDialog();
				}
				
				allow=true;			

			}else if(mLogin.find() && !mCommon.find()){
				LogUtil.d(this, "login/login");
	
				// Stop the loading of ImmortalisWeb.
				if(view != null) view.stopLoading();

				// Package info is read only for its versionName, which is sent as app_version. An
				// unknown package throws NameNotFoundException, which the catch below turns into a
				// false return.
				PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(gameProps.getProperty("game.package"), 
						PackageManager.GET_META_DATA);

				// The device UUID is encrypted with the configured game.encrypt_key, then
				// URL-encoded so it can go into the social_id query parameter.
				String social_id = Util.encryptString(gameProps.getProperty("game.encrypt_key"), UserID.getUUID(mActivity.getApplicationContext()));
				social_id = URLEncoder.encode(social_id,"UTF-8");  
				LogUtil.d(this, "ENCRYPTED UUID : " + social_id);
				String urlpara = URLEncoder.encode("login/login","UTF-8");  
				String loginUrl = gameUrl + "login/login/" + "?social_id=" + social_id+"&urlpara="+urlpara+"&app_version="+packageInfo.versionName;
				Map<String,String> oAuthHeaderMap = new HashMap<String,String>();
				// The Authorization header is computed from the complete login URL and the GET
				// method, so it is built only after the URL is final.
				oAuthHeaderMap.put("Authorization", OAuth.oAuthorizationHeader(loginUrl,"GET"));
		        view.loadUrl(loginUrl, oAuthHeaderMap);
				allow = true;
			}else{
	
				// Every other URL goes to processURL, whose boolean becomes the return value.
				allow = processURL(view,url);
			}
		  } catch (Exception e) {
		    LogUtil.e(this,e.getMessage(),e);
		    allow = false;
		  }
		return allow;
	}

	/**
	 * Tests URL prefixes in order, and the first matching branch wins; for example, any URL
	 * containing config: anywhere is caught before the scheme checks. It returns false only for
	 * URLs containing the twitter or facebook.com strings, which lets the WebView load those
	 * itself. Every other branch returns true. Parse and number-conversion exceptions propagate to
	 * shouldOverrideUrlLoading.
	 */
	public boolean processURL(WebView view, String url)  throws Exception
	{
	    LogUtil.d(this,"onCreate URLS: " + url);
	    boolean allow=true;
		/*check config. if pressed show a popup menu*/
		if(url.indexOf("config:")>=0){
			LogUtil.d(this, "config audio");
	
			// Stop the loading of ImmortalisWeb.
			if(view != null) view.stopLoading();
	
			
			createAudioDialog();
			allow = true;
		} else if(url.startsWith("ignite:")) {
			// Stop the loading of ImmortalisWeb.
				if(view != null) view.stopLoading();
				// The application context is cast to ImmortalisApp to reach its marketing tracker,
				// so the app's Application class must be of that type.
				ImmortalisApp app = (ImmortalisApp)mApplicationContext;
				app.getMarketingTracker().igniteLaunchDashboard();
				allow = true;
		} else if(url.startsWith("mailto:")) {
				
			// Stop the loading of ImmortalisWeb.
		        if(view != null) view.stopLoading();

		        // ACTION_SENDTO with the mailto: URI hands the address to a mail app.
		        Intent i = new Intent(Intent.ACTION_SENDTO,Uri.parse(url));
			mActivity.startActivity(i);
			allow = true;
		} else if(url.startsWith("track-register:")) {
			LogUtil.d(this,"Hasoffers: track-register");
		            
			// Stop the loading of ImmortalisWeb.
			if(view != null) view.stopLoading();
			
			((ImmortalisApp)mApplicationContext).getMarketingTracker().trackRegister();
			
			allow = true;
		} else if(url.startsWith("track-tutorial:") || url.startsWith("track-tutorial-skip:")) {

		    LogUtil.d(this,"Hasoffers: track-tutorial");
			LogUtil.d("onCreate","onCreate TrackTutorial: ");
			LogUtil.d(this,"onCreate TrackTutorial: ");
			// Stop the loading of ImmortalisWeb.
			if(view != null) view.stopLoading();

			ImmortalisApp app = (ImmortalisApp)mApplicationContext;
			if(url.startsWith("track-tutorial:")){
				app.getMarketingTracker().trackTutorialCompletion("no_skip");
				LogUtil.d(this,"onCreate TrackTutorial: "+ "complete_tutorial");
			}else if(url.startsWith("track-tutorial-skip:")){
				app.getMarketingTracker().trackTutorialCompletion("skip");
				LogUtil.d(this,"onCreate TrackTutorial: "+ "skip_tutorial");
			}
			allow = true;
		} else if(url.startsWith("track://")) {
		    
		    LogUtil.d(this,"Hasoffers: track-universal");               
			// Stop the loading of ImmortalisWeb.
			if(view != null) view.stopLoading();
			((ImmortalisApp)mApplicationContext).getMarketingTracker().trackUniversal(url.substring(url.lastIndexOf("track://") + 8)); //pass event name
			allow = true;
		} else if(url.startsWith("refid://")) {
		        
			// Stop the loading of ImmortalisWeb.
			if(view != null) view.stopLoading();
			String refUid = url.substring(url.lastIndexOf("refid://") + 8);
			LogUtil.d(this,"onProcessUrl refUid: " + refUid);
	
			String prefKey   = GameProperties.getInstance(mApplicationContext).getProperty("user.pref.key");
			SharedPreferences        oPrefs    = mApplicationContext.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
			SharedPreferences.Editor oPrefEdit = oPrefs.edit();
			oPrefEdit.putString("refuid", refUid);
			// commit() writes to disk synchronously on the calling thread and returns only when
			// done.
			oPrefEdit.commit();
	
			allow = true;
		} else if(url.startsWith("paste://")) {
	
			// Stop the loading of ImmortalisWeb.
			if(view != null) view.stopLoading();
	
			ClipboardManager clippy = (ClipboardManager) mApplicationContext.getSystemService(Context.CLIPBOARD_SERVICE);  
			String clip = url.split("=")[1];
			clippy.setText(clip);
	
			allow = true;
		}else if(url.startsWith("getscriptresults:///")) {
			// These two schemes return true without stopping the load or doing anything else.
			allow = true;
		}else if(url.startsWith("hitconversion:///")) {
			allow = true;
		} else if(url.startsWith("readresources://")) {
			LogUtil.d(this,"readresources:// ignored.");
	
			// Stop the loading of ImmortalisWeb.
			if(view != null) view.stopLoading();
	
			allow = true;
		} else if(url.startsWith("appspeed")) {
	
			// Stop the loading of ImmortalisWeb.
			if(view != null) view.stopLoading();
	
			allow = true;
		} else if(url.indexOf("twitter") >= 0) {
	
			// Returning false lets the WebView load the URL itself.
			allow = false;
		} else if(url.indexOf("facebook.com") >= 0) {

			// Shows the back button and pushes the WebView down 64 pixels to make room for it.
			// Pressing the button hides it, restores zero margins and steps the page history back
			// two entries.
			ImageButton backButton = (ImageButton)mActivity.findViewById(R.id.back_button);
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)view.getLayoutParams();
					lp.setMargins(0, 0, 0, 0);
					view.setLayoutParams(lp);
					view.loadUrl("javascript:window.history.go(-2);");
				}});
			
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)view.getLayoutParams();
			lp.setMargins(0, 64, 0, 0);
			view.setLayoutParams(lp);			
	
			allow = false;				
		} else{
			
			// Any other URL first hides the back button and resets the margins, undoing the
			// facebook.com layout.
			ImageButton backButton = (ImageButton)mActivity.findViewById(R.id.back_button);
			backButton.setVisibility(View.GONE);
			if(view != null) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)view.getLayoutParams();
				lp.setMargins(0, 0, 0, 0);
				view.setLayoutParams(lp);
			}
			
			boolean isSound=false;
			String scheme="";
			String host="";
			String path="";
			String query="";
			if (url.startsWith("sound:")){
				LogUtil.d(this,"Sound: url="+url);
				isSound=true;
				scheme="sound";
				int parmIdx = url.indexOf("?"); 
				if(parmIdx!=-1){
					query = url.substring(parmIdx+1);
				}else{
					query = url.substring(8);
				}
			}else{
				// parse any scheme (browser://, linepaste:///) as a URL
				URL aURL = new URL(null, url, new URLStreamHandler() {
					protected URLConnection openConnection(URL u) { return null; } });
			    scheme = aURL.getProtocol();
			    host = aURL.getHost();
			    path = Util.trim(aURL.getPath(),'/');
			    query = aURL.getQuery();
			}
		    LogUtil.d(this,"scheme: " + scheme);
		    LogUtil.d(this,"host: " + host);
		    LogUtil.d(this,"path: " + path);
		    LogUtil.d(this,"query: " + query);
			
			// se and bgm stay 0 when their parameters are absent, meaning no sound. numberOfLoop
			// is -1 when no loop parameter is given, and that value is passed to playBGM.
			Integer se=0; 
			Integer numberOfLoop=-1;
			Integer bgm =0;
			String accessURL=null;
		    if(query != null && !query.equals("")) {
				// Each &-separated pair is split on =. The se, bgm, after and loop values must be
				// integers, or Integer.valueOf throws. Any of those keys with no = throws on
				// values[1]. The after value is applied to Sound immediately as it is read.
				String[] parameters = query.split("&");
				
				for(String param : parameters){
					 String [] values = param.split("=");
					 if (values[0].equals("se")){
						 se = Integer.valueOf(values[1]); 
					 }
					 if (values[0].equals("bgm")){
						 bgm =Integer.valueOf(values[1]);
					 }
					 if (values[0].equals("after")){
						 Sound.getInstance().setAfterBGM(Integer.valueOf(values[1]));
					 }					 
	
					 if (values[0].equals("loop")){
						 numberOfLoop = Integer.valueOf(values[1]);
					 }
					 if (values[0].equals("paste")){
						 String pasteUrl = values[1];
					 }	
					 
					 if (values[0].equals("url")){
						 String	 urlString ="";
						 
						 
						 for(int i=1;i<values.length;i++){
							 if(i==1)
								 urlString = values[i];
							 else
								 urlString = urlString + "=" + values[i];
						 }
						 accessURL = urlString;
					 }
				}
			}
	
		    // Plays only positive ids, so an absent parameter (0) plays nothing.
		    if(se>0){
		    	Sound.getInstance().playSE(se);
		    }
		    if(bgm>0){
		    	Sound.getInstance().playBGM(bgm,numberOfLoop);
		    }		    
		  		    
		    if(url.startsWith("browser://")){
				LogUtil.d(this,"BROWSER LINK : " + accessURL);
				// Stop the loading of ImmortalisWeb.
				if(view != null) view.stopLoading();
	
				// Opens the url parameter in an external app via ACTION_VIEW, with the WebView's
				// own load stopped.
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(accessURL));
				mActivity.startActivity(i);
				allow = true;
		    } else if (url.startsWith("linepaste:///")){
		    	allow = true;
			} else if (isSound){
		    	allow = true;
			} else{
	
	                // Play the default click sound once per page
                        if( se==0 && shouldPlayClickSE ){
                                // se==0 means the link named no sound, so sound 1 plays as the
                                // click. Clearing the flag keeps later links silent until a timed
                                // onPageFinished re-arms it.
                                se=1;
                                Sound.getInstance().playSE(se);
                                shouldPlayClickSE = false;
                        }
	
				LogUtil.w(this,"Overridden url: " + url);
	
                                String charSet = "UTF-8";

                                Map<String,String> additionalHeaders = new HashMap<String,String>();
				additionalHeaders.put("Accept-Charset", charSet);
				additionalHeaders.put("Content-Type", "application/x-www-form-urlencoded;charset=" + charSet);
				additionalHeaders.put("Connection", "Keep-Alive");
				additionalHeaders.put("Accept-Encoding", "gzip,deflate");
				additionalHeaders.put("Content-Encoding", "gzip");
				additionalHeaders.put("User-Agent", "Android");
	
				// The URL is reloaded with these extra request headers. The method returns true so
				// the WebView does not also load it without them.
				view.loadUrl(url, additionalHeaders);
				allow = true;
			}
		}
		return allow;
	}
	
	/**
	 * Dismisses the load dialog and replaces the failed content with an empty HTML page. It then
	 * shows a non-cancelable alert: retry reloads failingUrl, and quit finishes the activity.
	 */
	@Override
	public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
		LogUtil.e(this, "Got error: " + description + ", URL=" + failingUrl);

		if(mLoadDialog.isShowing()) {
			mLoadDialog.dismiss();
		}
		view.setVisibility(View.VISIBLE);
		String emptyPageStr = "<!DOCTYPE html><html><head><title>webview error</title></head><body></body></html>";
		view.loadData(emptyPageStr,"text/html","UTF-8");
	
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
		alertDialogBuilder.setTitle(R.string.error_network_title);
		alertDialogBuilder.setMessage(R.string.error_network_message);
		alertDialogBuilder.setPositiveButton(R.string.error_retry_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							view.loadUrl(failingUrl);
						}
		});
		alertDialogBuilder.setNegativeButton(R.string.error_quit_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mActivity.finish();
						}
			});
		alertDialogBuilder.setCancelable(false);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setOwnerActivity(mActivity);
		alertDialog.show();
		
	}
	
	/**
	 * Dismisses the load dialog if it is showing; a dialog still open when its activity is
	 * destroyed leaks its window.
	 */
	public void onDestroy() {
        if(mLoadDialog != null && mLoadDialog.isShowing()) {
	        mLoadDialog.dismiss();
        }
	}

	/**
	 * Returns the device UUID URL-encoded as UTF-8. If encoding throws, the raw id is returned
	 * unencoded.
	 */
	public String getUUID() {
		String userId = UserID.getUUID(mApplicationContext);
		
		try {
			userId = URLEncoder.encode(userId, "UTF-8");
		} catch(UnsupportedEncodingException e) {
			LogUtil.e(this, e.getMessage(), e);
		}
		return userId;
	}
	
	/**
	 * A null result from IABManager.purchase is treated as billing being unavailable and reported
	 * in an alert with a single OK button.
	 */
	public void startPurchase(String productId) {
		if(IABManager.getInstance().purchase(productId,"inapp","") == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage(R.string.dialog_billing_not_available_message)
			.setPositiveButton(android.R.string.ok,null);
			builder.setCancelable(false);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * The checkbox starts from the saved audioState, which defaults to true when nothing is saved.
	 * Each change is saved at once and starts or pauses the sound player. Cancel only dismisses
	 * the dialog, since every change is already stored.
	 */
	public void createAudioDialog(){
		final Dialog aDialog = new Dialog(mActivity);
		aDialog.setContentView(R.layout.settingsdialog);
		aDialog.setTitle(R.string.dialog_settings);
		aDialog.setCancelable(true);

		/* checkbox audio */
		final CheckBox chkboxAudio = (CheckBox) aDialog.findViewById(R.id.chkAudio);
		//view saved preference in the view
		boolean vState = mActivity.getPreferences(Context.MODE_PRIVATE).getBoolean("audioState", true);	
		chkboxAudio.setChecked(vState);
		chkboxAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){ 

		    @Override
		    public void  onCheckedChanged(CompoundButton buttonView, boolean isChecked){
		    	//getPreferences return the phone saved preferences 
		      	SharedPreferences.Editor spe = mActivity.getPreferences(Context.MODE_PRIVATE).edit(); 	    
		        spe.putBoolean("audioState", isChecked);
		        spe.commit();
	
		    	if(isChecked){
		    		Sound.getInstance().startPlayer();
		    	}
		    	else {
		    		Sound.getInstance().pausePlayer();
		    	}	
		    }
	
		}); 
	
		/* Cancel Button */
	
		final Button btnCancel = (Button) aDialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener(){
	        public void onClick(final View v){
	        		        	
	        	aDialog.dismiss();
	        }    
		});
		aDialog.show();
	}
	

	/**
	 * Shows the billing-unavailable dialog, whose single button only dismisses it.
	 */
	public void createBillingServiceDialog(){
		final Dialog aDialog = new Dialog(mActivity);
		aDialog.setContentView(R.layout.billingservicedialog);
		aDialog.setTitle(R.string.dialog_billing);
		aDialog.setCancelable(true);
	
		/* cancel button */
		final Button btnCancel = (Button) aDialog.findViewById(R.id.btnBillingOK);
		btnCancel.setOnClickListener(new View.OnClickListener(){
	        public void onClick(final View v){
	        	aDialog.dismiss();
	        }    
		});
		aDialog.show();
	}
	
	/**
	 * Whether the next overridden page load plays the default click sound.
	 */
	public static boolean shouldPlayClickSE = true;
	
}
