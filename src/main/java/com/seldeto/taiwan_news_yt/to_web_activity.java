/*
 * A full-screen WebView activity that opens the "url" extra, or a bundled readme page when there
 * is none. When a "ckaddr" regex extra is given, links matching it are sent to video extractors
 * instead of being loaded normally. onCreate builds the pattern, the iframe hint and a StoredCache
 * keyed by the start URL. The link router, toolbar buttons and menu all share them. Pages that
 * match also push their HTML to the JavascriptInterface registered as MyHtmlViewer once loaded.
 * onDestroy releases the cache and clears cookies and WebView state.
 */
package com.seldeto.taiwan_news_yt;

import app.popup.QuickActionPopup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.source.CacheManager;
import app.source.KuyunParser;
import app.source.M3u8Parser;
import app.source.StoredCache;
import app.source.StreamPicker;
import app.source.VideoLauncher;
import app.source.VideoLinkFinder;
import app.source.WebSourceFetcher;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public class to_web_activity extends Activity{
	private Handler handler;
	private String startUrl;
	private WebView webView = null;
	private ProgressBar progressBar = null;

	/**
	 * Built from the "ckaddr" extra. While it is null, handleUrl loads every link in the WebView
	 * and records it.
	 */
	private Pattern ckPattern = null;
	private String ckIframe = null;
	/**
	 * Set only when "ckaddr" was supplied. It holds the last visited URL as its title, plus a list
	 * file and a tag.
	 */
	private StoredCache storedCache = null;
	private JavascriptInterface jsInterface = null;
	
	/**
	 * Same behaviour as the hardware Back key in onKeyDown.
	 */
	private void goBackOrFinish(View v) {
		if (webView!=null && webView.canGoBack()){
			webView.goBack();
		} else {
			finish();
		}
	}
	
	private void closeActivity(View v) {
		finish();
	}
	
	private void analyzeHtml(final DialogInterface dialogView, int id) {
		dialogView.dismiss();
		// The script gathers the page's html innerHTML and passes it to showHTML on MyHtmlViewer.
		// That interface is added only for a non-file start URL with a ckIframe.
		webView.loadUrl("javascript:window.MyHtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
	}
	
	private void showHtmlDialog(View v) {
		String movieList = null;
		if (jsInterface != null) {
			movieList = jsInterface.extractMediaUrls();
		}
		// When no media URLs were extracted, the dialog shows the pattern and iframe hint instead.
		// The copy button has a null listener, so it only closes the dialog.
		String htmlMessage = (movieList == null || movieList.length() == 0) ? ("ckaddr = " + ckPattern + "\nckiframe = " + ckIframe) : movieList;
		(new AlertDialog.Builder(this)).setTitle("HTML").setMessage(htmlMessage).setNeutralButton(R.string.copy_to_clipboard,null).setCancelable(false).setPositiveButton("Analysis", (dialogInterface, i) -> analyzeHtml(dialogInterface, i)).create().show();
	}
	
	/**
	 * Hides the banner and pushes the page HTML. onPageFinished shows the banner again after a
	 * delay on matching pages.
	 */
	private void hideBannerAndReadHtml(View v) {
		v.setVisibility(View.GONE);
		webView.loadUrl("javascript:window.MyHtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
	}

	/**
	 * Offers the cached candidate list again without reloading the page.
	 */
	private void onCandidatesClick(View v) {
		if (storedCache != null && storedCache.hasListFile()) {
			VideoLinkFinder linkLoader = new VideoLinkFinder(to_web_activity.this, ckIframe, storedCache);
			linkLoader.resetCandidates().showChoices(false);
		}
	}

	/**
	 * Reopens the URL that handleUrl last stored as the cache title, going through the same
	 * routing.
	 */
	private void onReloadClick(View v) {
		v.setVisibility(View.GONE);
		if (storedCache != null && storedCache.hasTitle()) {
			webView.stopLoading();
			String url = storedCache.getTitle();
			handleUrl(webView, url);
		}
	}

	private void setCacheTag(String tag) {
		storedCache.setTag(tag);
	}

	private void onPopupItemClick(QuickActionPopup source, int pos) {
		switch (pos) {
			case 3:	// Enlarge Font
			case 4: // Reduce Font	
				WebSettings webSettings = webView.getSettings();
				// Each step changes the text zoom by 3. Values of 5 or lower are neither applied
				// nor saved. Shrinking from 100 therefore goes 97, 94 … 7 and then stays at 7.
				int textZoom = webSettings.getTextZoom() + (pos == 3 ? 3 : -3);
				if (textZoom > 5) {
					webSettings.setTextZoom(textZoom);
					SharedPreferences.Editor e = AppUtils.getPreferencesEditor(to_web_activity.this);
					e.putInt("webView_font_size", textZoom);
					e.apply();
				}
				break;
			case 5:	// Player tool
				if (storedCache != null){
					// The tag chosen in the player tool dialog is written back into the cache
					// through setCacheTag.
					SettingActivity.showPlayerToolDialog(to_web_activity.this, storedCache.getTag(), this::setCacheTag);
				}
				break;
			case 6:	// Clear Cache Data
				if (storedCache != null)
					storedCache.clear();
				break;
			default:
				break;
		}		
	}
	
    /**
     * Returns true when this method has handled the URL, so the WebView must not load it; false
     * lets the default loading go ahead. The start URL always returns false.
     */
    private boolean handleUrl(WebView view, String url) {
    	if (url == null || startUrl.equals(url)) return false;
    	// Links that don't match are loaded explicitly and saved as the cache title, so Reload can
    	// return to them.
    	if (ckPattern == null || !ckPattern.matcher(url).find()) {
			if (storedCache != null) storedCache.setTitle(url);
			view.loadUrl(url);
			return true;
		}
		// Matching YouTube links go to VideoLauncher. If the parameters cannot be parsed, the
		// method falls through to return false.
		if (url.contains("youtube.com") || url.contains("youtu.be")){
			VideoLauncher vl = new VideoLauncher();
			HashMap<String,String> params = vl.parseVideoParams(url, true);
			if (params != null) {
				vl.launchPlayer(this,params, null);
				return true;
			}
		} else if (!VideoLinkFinder.loading) {
			VideoLinkFinder linkLoader;
			// The extractor is chosen by substrings of the URL, and the first match wins; the
			// generic VideoLinkFinder is the fallback. One branch uses StreamPicker, which loads
			// and returns on its own.
			if (url.contains("dayi.ca") || url.contains("tv8.fun")) linkLoader = new WebSourceFetcher(this, ckIframe);
			else if (url.contains("duboku")) {
				new StreamPicker(this, ckIframe, storedCache).load(url);
				return true;
			}
			else if (url.contains("kuyun")) linkLoader = new KuyunParser(this, ckIframe);
			else if (url.contains("vod-detail")) linkLoader = new M3u8Parser(this, ckIframe, storedCache);
			else linkLoader = new VideoLinkFinder(this,ckIframe, storedCache);
			linkLoader.expandOnLoad().load(url, view);
			return true;
		}
		return false;
	}
	
	private void showMenu() {
		// Item ids 3 to 6 match the cases in onPopupItemClick. The player tool item appears only
		// when a cache exists.
		final QuickActionPopup quickAction = new QuickActionPopup(this, 1);
		quickAction.addItemWithIconRes(3, R.string.enlarge, R.drawable.ic_zoom_in_white_24dp, true);
		quickAction.addItemWithIconRes(4, R.string.shrink, R.drawable.ic_zoom_out_white_24dp, true);
		if (storedCache != null) quickAction.addItemWithIcon(5, R.string.player_tool, R.drawable.ic_videocam_white_24dp);
		quickAction.addItemWithIcon(6, R.string.clear_video_cache, R.drawable.ic_clear_white_24dp);
		quickAction.setItemListener(this::onPopupItemClick);
		quickAction.showAt(findViewById(R.id.menuButton));
		quickAction.setAnimationIndex(5);
	}
	    
	@Override
	@android.webkit.JavascriptInterface
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_to_web);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Intent activityInt = getIntent();
		startUrl = activityInt.getStringExtra("url");
		// Without a url extra, a local asset is shown and the progress bar stays hidden and null.
		if (startUrl == null){
			startUrl = "file:///android_asset/readme.htm";
		} else {
			progressBar = findViewById(R.id.progressBar);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setMax(100);
			progressBar.setProgress(0);
		}

		String patternStr = activityInt.getStringExtra("ckaddr");
		if (patternStr != null) {
			ckPattern = Pattern.compile(patternStr);
			ckIframe = activityInt.getStringExtra("ckiframe");
			// The cache is looked up by start URL and handed back in onDestroy.
			storedCache = CacheManager.getInstance().getCache(startUrl);
		}
		ImageView backButton = findViewById(R.id.backButton);
		backButton.setOnClickListener(this::goBackOrFinish);
		ImageView closeButton = findViewById(R.id.closeButton);
		closeButton.setOnClickListener(this::closeActivity);
				
		if (AppUtils.debugMode) {
			ImageView htmlButton = findViewById(R.id.htmlButton);
			htmlButton.setVisibility(View.VISIBLE);
			htmlButton.setOnClickListener(this::showHtmlDialog);
		}

		// Created on the main thread, and used to show the banner again after a delay.
		handler = new Handler();
		ImageView showHtml = findViewById(R.id.show_htm);
		showHtml.setOnClickListener(this::hideBannerAndReadHtml);

		TextView candidates = findViewById(R.id.candidates);
		candidates.setOnClickListener(this::onCandidatesClick);
		// The candidates button appears only when the cache holds a list file.
		if (storedCache != null && storedCache.hasListFile()){
			Drawable img = ContextCompat.getDrawable(to_web_activity.this, R.drawable.ic_list_white_24dp);
			if (img != null) {
				int edge = (int) getResources().getDimension(R.dimen._24dp);
				img.setBounds(0, 0, edge, edge);
				candidates.setCompoundDrawables(img, null, null, null);
				candidates.setVisibility(View.VISIBLE);
			}
		}

		ImageView reload = findViewById(R.id.reload);
		reload.setOnClickListener(this::onReloadClick);
		if (storedCache != null && storedCache.hasTitle()){
			reload.setVisibility(View.VISIBLE);
		}
		
		webView = findViewById(R.id.webView);
		if (webView != null) {
			try{
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 			
				final WebSettings webSettings = webView.getSettings();
				webSettings.setBuiltInZoomControls(true); 
				webSettings.setDisplayZoomControls(false);
				webSettings.setJavaScriptEnabled(true);
				// Replaces the whole user agent with the bare language code from Locale, such as
				// "en".
				webSettings.setUserAgentString(Locale.getDefault().getLanguage());
						
				// A file: start page gets no interface and no custom clients, so its links skip
				// handleUrl.
				if (!startUrl.startsWith("file:")) {
					if (ckIframe != null){
						jsInterface = new JavascriptInterface(this, ckIframe, storedCache);
						webView.addJavascriptInterface(jsInterface,"MyHtmlViewer");
					}

					webView.setWebViewClient(new WebViewClient() {
						private void showView(View view){
							if (view != null) {
								try {
									view.setVisibility(View.VISIBLE);
								} catch (Exception e) {
								}
							}
						}

						@SuppressWarnings("deprecation")
						@Override
						public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
							Toast.makeText(to_web_activity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
						}

						@Override
						public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
							try {
								// Exceptions thrown while routing are swallowed, and the default
								// handling runs instead. The String overload below covers older
								// API levels.
								if (handleUrl(view, request.getUrl().toString()) == true) return true;
							} catch (Exception ex) {
							}
							return super.shouldOverrideUrlLoading(view, request);
						}

						@Override
						public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
							Toast.makeText(to_web_activity.this, "Oh no! " + error.getDescription().toString(), Toast.LENGTH_SHORT).show();
						}

						@SuppressWarnings("deprecation")
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							try {
								if (handleUrl(view, url) == true) return true;
							} catch (Exception ex) {
							}
							return super.shouldOverrideUrlLoading(view, url);
						}

						@Override
						public void onPageFinished (WebView view, String url){
							// Only matching pages with an iframe hint push their HTML. They hide
							// the banner and show it again 5000 ms later.
							if (ckIframe == null || ckPattern == null || !ckPattern.matcher(url).find())
								return;

							try {
								webView.loadUrl("javascript:window.MyHtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
								View showHtmView = findViewById(R.id.show_htm);
								if (showHtmView != null && showHtmView.getVisibility() == View.VISIBLE)
									showHtmView.setVisibility(View.GONE);

								handler.postDelayed(() -> showView(showHtmView),5000);
							}catch(Exception ex){
							}
						}
					});

					if (progressBar != null) {
						this.webView.setWebChromeClient(new WebChromeClient() {
							@Override
							public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
								// When the location permission is granted, or on API levels below
								// 23, the origin gets geolocation and the grant is not retained.
								if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(to_web_activity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
									androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(to_web_activity.this, Manifest.permission.ACCESS_FINE_LOCATION);
								} else {
									callback.invoke(origin, true, false);
								}
							}

							@Override
							public void onProgressChanged(WebView view, int progress) {
								progressBar.setProgress(progress);
								// The bar is hidden once progress passes 98.
								if (progress > 98) {
									progressBar.setVisibility(View.GONE);
								}
								super.onProgressChanged(view, progress);
							}
						});
					}
				}
				webView.loadUrl(startUrl);
				// A saved zoom is applied after loading starts. The default 0 means none was
				// saved, so the WebView keeps its own zoom.
				SharedPreferences pref = AppUtils.getAppPreferences(this);
				int zoom = pref.getInt("webView_font_size",0);
				if (zoom > 5) {
					webSettings.setTextZoom(zoom);
				}
			} catch(Exception ex) {
	    		// Any exception during WebView setup ends in this toast.
	    		Toast.makeText(this, R.string.vlc_not_found, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Clears all WebView cookies held by the app, not just those of this page.
		CookieManager.getInstance().removeAllCookie();
		if (webView != null) {
			// The clients are detached before the reference is dropped, so no more callbacks reach
			// this finishing activity.
			webView.setWebChromeClient(null);		
			webView.setWebViewClient(null);
    		webView.getSettings().setJavaScriptEnabled(false);
    		webView.clearCache(true);
			webView = null;
		}

		if (storedCache != null){
			CacheManager.getInstance().releaseCache(storedCache);
		}
		storedCache = null;
    	super.onDestroy();		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like the back button, and Menu opens the popup. Both are consumed here;
		// other keys go to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (webView!=null && webView.canGoBack()){
					webView.goBack();
				} else {
					finish();
				}
				return true;
	        } else if (keyCode == KeyEvent.KEYCODE_MENU){
	        	showMenu();
	        	return true;
	        }
		}
    	return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Calls VideoLinkFinder.reset on every resume, including the first one after onCreate.
		VideoLinkFinder.reset();
	}
	
}
