/*
 * A WebView configured for the game page, with JavaScript, DOM storage, file access and an app
 * cache in the application's cache directory. When the page hits the cache cap, the quota is
 * doubled. Page console output goes to the verbose log, and touches pull focus to the view.
 * onMeasure either fills the space offered on narrow, low-density screens or fixes the view at 320
 * dp wide and 568 dp (or 480 dp) high, scaling it on tall screens.
 */
package com.pelnedor.android.immortalis;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

public class GameWebView extends WebView {
    @SuppressWarnings("deprecation")
	public GameWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.requestFocus(View.FOCUS_DOWN);
        // set WebView's default behavior to focus when a user select / click the screen
        this.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    // Returning false lets the WebView still handle the touch after focus is
                    // requested.
                    return false;
                }
            });

        setInitialScale(1);

        WebSettings webSettings = getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setJavaScriptEnabled(true); 
        webSettings.setDomStorageEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		webSettings.setUseWideViewPort(false);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// The initial cap is 1024*1024*5 = 5242880 bytes.
		webSettings.setAppCacheMaxSize(1024*1024*5);
		webSettings.setAppCachePath(context.getApplicationContext().getCacheDir().getAbsolutePath());
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        
        setBackgroundColor(Color.BLACK);
        
		this.setWebChromeClient(new WebChromeClient() {
            
            @Override
            public void onReachedMaxAppCacheSize(long requiredStorage,
            		long quota, WebStorage.QuotaUpdater quotaUpdater) {
            	// The new quota is twice the requested size. For example, a request of 6000000
            	// bytes gets a quota of 12000000.
            	quotaUpdater.updateQuota(requiredStorage * 2);
            }        	
        	
        	@Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                  Log.v("ChromeClient"
                        ,cm.message() + " -- From line "+ cm.lineNumber()
                        + " of "+ cm.sourceId());
                  // Returning true marks the message as handled after it is logged.
                  return true;
            }
        });
    }
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		
		float density = this.getResources().getDisplayMetrics().density;
		// The ratio uses pixel sizes. For example, 720x1280 at density 1.5 gives 0.5625, which is
		// below 0.6, so the view takes the full offered size.
		if((float)width/height < 0.6f && density<2.0f){			
			    Log.v("ChromeClient", "Ratio:"+(float)width/height);
        		setMeasuredDimension(width, height);
        } else{
				// fixed 320 x 568 dp layout, 480 dp high when the screen is shorter
			    Log.v("ChromeClient", "w:"+MeasureSpec.getSize(widthMeasureSpec)+",h:"+MeasureSpec.getSize(heightMeasureSpec));
				
				// At density 2, 568 dp is 1136 px. If only 1000 px are offered, the height drops
				// to 480 dp, which is 960 px.
				int heightDP = (int)(this.getResources().getDisplayMetrics().density*568.0f);
				if (heightDP>height) {
					heightDP = (int)(480.0f*this.getResources().getDisplayMetrics().density);
				}
				int widthDP = (int)(320.0f*this.getResources().getDisplayMetrics().density);
				if (height>568) {
					// The scale is the offered height over 568 dp in pixels. For example, 1920 px
					// at density 3 gives 1920/1704 ≈ 1.127.
					float scale = height/(568.0f*density);
					this.setScaleX(scale);
					this.setScaleY(scale);
	        		Log.v("ChromeClient", "scale:"+scale+"| density:"+density);
				}
				// Reports the fixed pixel size, while any scale set above only changes how the
				// view is drawn.
				setMeasuredDimension(widthDP, heightDP);
        }
	}
}
