/*
 * Hosts one full-screen WebView that loads the appURL string resource and acts as a shell around
 * that web app. onCreate sets up a WebViewClient, configures the view, exposes a WebAppInterface
 * to page scripts as _fgnAndroid, and then starts loading. The client keeps same-origin navigation
 * inside the view, hands other links to outside activities, and swaps in an error screen when a
 * load fails. onKeyDown maps the back key onto the view's history before it closes the activity.
 */
package de.SolvaDex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

public class FGNApp extends Activity {
	private WebView appView;
	/**
	 * Set until the first page finishes loading, so onPageFinished hides the wait image only once
	 * and later navigations never touch it.
	 */
	private boolean start = true;
	/**
	 * Reported to page scripts by WebAppInterface.getDeviceInformation when they ask for
	 * fgnAppVersion.
	 */
	public String fgnAppVersion = "1.0" + "-" + "20141017";
  
	/** Called when the activity is first created. */
	@SuppressLint({ "InlinedApi", "SetJavaScriptEnabled" })
	@Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    
    appView = findViewById(R.id.webView);
    final ImageView imgView = findViewById(R.id.waitImage);
    
    appView.setWebViewClient(new WebViewClient() {
	      @Override
	      public void onPageFinished(WebView view, String url) {
	      	if (start) {
	      		start = false;
	      		imgView.setVisibility(View.GONE);
	      	}
	      }
	      
	      @Override
	      public boolean shouldOverrideUrlLoading(WebView view, String url) {
	      	Uri appUri = Uri.parse(getString(R.string.appURL)), uri = Uri.parse(url);
	      	if (appUri.getScheme().equals(uri.getScheme()) && appUri.getAuthority().equals(uri.getAuthority())) {
	      		return false;
	      	}
	      	// Outside links open through an ACTION_VIEW intent, and the exception is swallowed if
	      	// no activity handles it. Returning true in both cases stops the WebView from loading
	      	// the URL itself.
	      	try {
	      		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	      	}
	      	catch (ActivityNotFoundException ex) {
	      	}
	      	return true;
	      }
	      
	      @Override
	      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	          Log.d(getString(R.string.appName), "Failed to load page [" + failingUrl + "]. Error: [" + description + "]");
	          // The failed page is replaced by the built-in error HTML before the dialog appears,
	          // so no stale content stays behind it.
	          appView.loadData(getString(R.string.errorLoadingPageHTML), "text/html", null);
	          
	          AlertDialog.Builder builder = new AlertDialog.Builder(FGNApp.this);
	          builder.setTitle(getString(R.string.errorLoadingPageTitle));
	          builder.setMessage(getString(R.string.errorLoadingPage));
						// Back presses and outside taps cannot dismiss the dialog. Its only button
						// ends both the activity and the whole process.
						builder.setCancelable(false);
						builder.setPositiveButton("Schlie\u00dfen", new DialogInterface.OnClickListener() {
								@Override
	          	public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
	          			finish();
	          			System.exit(0);
								}
	          });
	          final AlertDialog dialog = builder.create();
	          dialog.show();
	      }
    });
    
    appView.getSettings().setJavaScriptEnabled(true);
    appView.getSettings().setDomStorageEnabled(true);
    appView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    // Every load bypasses the cache and is fetched from the network.
    appView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    // setLayerType exists only from API 11, so older devices skip this step.
    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
    	appView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    appView.setScrollbarFadingEnabled(true);
    appView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    // Page scripts reach WebAppInterface under the name _fgnAndroid. It receives this activity
    // both as its context and so it can finish the activity or read fgnAppVersion.
    appView.addJavascriptInterface(new WebAppInterface(this, this, appView), "_fgnAndroid");
    appView.setWebChromeClient(new WebChromeClient());
    // Appends ; FGNApp to the stock user agent, which gives the server a marker for requests from
    // this shell.
    appView.getSettings().setUserAgentString(appView.getSettings().getUserAgentString() + "; FGNApp");

    Log.d(getString(R.string.appName), "Starting: [" + getString(R.string.appURL) + "]");
    appView.loadUrl(getString(R.string.appURL));
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
	 	// Back walks the WebView history first, and closes the activity only when there is no
	 	// earlier page.
	 	if ((keyCode == KeyEvent.KEYCODE_BACK) && appView.canGoBack()) {
    	appView.goBack();
    	return true;
    }
	 	else if (keyCode == KeyEvent.KEYCODE_BACK) {
    	Log.d(getString(R.string.appName), "Closing App");
    	finish();
    }
    // Other keys fall through to default handling, as does back at the root after finish.
    return super.onKeyDown(keyCode, event);
  }
}
