/*
 * Acts as a bridge that page JavaScript calls to close the app, show native dialogs, read device
 * facts, request a location fix and show toasts. Asynchronous results return to the page through
 * callbackJS, which runs a caller-supplied JavaScript function expression with a raw argument list
 * on the WebView's thread. The bridge shares the activity's WebView and keeps the activity so it
 * can finish it and read its version string. In getGPS, a LocationManager listener and a
 * main-looper Handler timeout each cancel the other when they fire.
 */
package de.SolvaDex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

public class WebAppInterface {
  private Context appContext;
  private FGNApp activity;
  private WebView appView;

  public WebAppInterface(Context appContext, FGNApp activity, WebView appView) {
    this.appContext = appContext;
    this.activity = activity;
    this.appView = appView;
  }
  
  /**
   * callbackFunction may be any JavaScript expression that evaluates to a function. params is
   * pasted in unquoted, so string arguments must carry their own quotes, as in -1, 'Location
   * disabled'. Posting to the view moves the call onto the UI thread, because bridge methods run
   * on another thread.
   */
  private void callbackJS(final String callbackFunction, final String params) {
  	appView.post(new Runnable() {
				public void run() {
		      Log.d(appContext.getString(R.string.appName), "Calling callback [" + callbackFunction + "] with parameter [" + params + "]");
					// evaluateJavascript exists only from KitKat, so earlier versions run the same
					// script through a javascript: URL.
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {	
						appView.loadUrl("javascript: var __cbFUNC__ = " + callbackFunction + "; __cbFUNC__(" + params + ");");
					}
					else {
						appView.evaluateJavascript("var __cbFUNC__ = " + callbackFunction + "; __cbFUNC__(" + params + ");", null);
					}
				}
			});
  }
  
  @JavascriptInterface
  public void closeApp() {
    Log.d(appContext.getString(R.string.appName), "Closing App");
    activity.finish();
    // finish alone would leave the process running, so System.exit ends it right after.
    System.exit(0);
  }

  @JavascriptInterface
  public void dialog(String title, String message, String buttons, final String callbackFunction) {
  	// Labels arrive as one comma-separated string: the first becomes the positive button, the
  	// second the negative, and any further one the neutral. AlertDialog holds only one neutral
  	// button, so with OK,Cancel,Help,More only More stays in that slot.
  	String[] labels = buttons.split(",");
  	
  	AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
    builder.setTitle(title);
    builder.setMessage(message);
		builder.setCancelable(false);
		for (int nButton = 0 ;nButton < labels.length; nButton++) {
			final int n = nButton;
			switch(nButton) {
				case 0:
				  builder.setPositiveButton(labels[nButton], new DialogInterface.OnClickListener() {
							@Override
          	public void onClick(DialogInterface dialog, int which) {
							if (callbackFunction != null) {
								// The callback receives the 1-based position of the pressed label,
								// e.g. 2 for Cancel in OK,Cancel. n is copied on each iteration
								// because the listener cannot capture the changing loop variable.
								callbackJS(callbackFunction, "" + (n + 1));
							}
							dialog.dismiss();
						}
	          });
	          break;
				case 1:
	      	builder.setNegativeButton(labels[nButton], new DialogInterface.OnClickListener() {
						@Override
          	public void onClick(DialogInterface dialog, int which) {
							if (callbackFunction != null) {
								callbackJS(callbackFunction, "" + (n + 1));
							}
							dialog.dismiss();
						}
	          });
	          break;
			  default:
	      	builder.setNeutralButton(labels[nButton], new DialogInterface.OnClickListener() {
						@Override
          	public void onClick(DialogInterface dialog, int which) {
							if (callbackFunction != null) {
								callbackJS(callbackFunction, "" + (n + 1));
							}
							dialog.dismiss();
						}
	          });
	          break;
			}
		}

    final AlertDialog dialog = builder.create();
    dialog.show();
	}

  @JavascriptInterface
  public String getDeviceInformation(String what) {
  	// Keys are matched exactly and case-sensitively. Any other key returns UNKNOWN, and
  	// cordovaVersion always returns NONE.
  	String value = "UNKNOWN";
  	if (what.compareTo("deviceName") == 0) value = android.os.Build.MODEL;
  	if (what.compareTo("cordovaVersion") == 0) value = "NONE";
  	if (what.compareTo("fgnAppVersion") == 0) value = activity.fgnAppVersion;
  	if (what.compareTo("androidVersion") == 0) value = android.os.Build.VERSION.RELEASE;
  	if (what.compareTo("androidUUID") == 0) value = android.provider.Settings.Secure.getString(appContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
  	return value;
  }

  @JavascriptInterface
  public void getGPS(final String callbackOK, final String callbackError, String options) {
  	boolean fast = true;
  	boolean showtoast = true;
  	int timeout = 0;
  	
  	// Options take the form fast,timeout,showtoast; e.g. true,10000,false asks for GPS with a 10 s
  	// timeout and no toast. An empty string splits into one empty field, which sets fast to false
  	// and leaves timeout at 0 and showtoast true. A non-numeric timeout makes parseInt throw.
  	String[] opt = options.split(",");
  	if(opt.length > 0) {
  		fast = (opt[0].compareTo("true") == 0);
  	}
  	if(opt.length > 1) {
  		timeout = Integer.parseInt(opt[1]);
  	}
  	if(opt.length > 2) {
  		showtoast = (opt[2].compareTo("true") == 0);
  	}
  	
  	final LocationManager locationManager = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
  	final Handler timeoutHandler = new Handler(Looper.getMainLooper());
  	
  	final LocationListener locationListener = new LocationListener() {
			// The first fix goes to the page as latitude, longitude, altitude, accuracy, bearing,
			// speed, time. The listener then unregisters and clears the pending timeout, so
			// neither later updates nor the timeout report again.
			public void onLocationChanged(Location location) {
				callbackJS(callbackOK,
						location.getLatitude() + ", "
						+ location.getLongitude() + ", "
						+ location.getAltitude() + ", "
						+ location.getAccuracy() + ", "
						+ location.getBearing() + ", "
						+ location.getSpeed() + ", "
						+ location.getTime());
      	locationManager.removeUpdates(this);
      	timeoutHandler.removeCallbacksAndMessages(null);
			}
			
			public void onProviderEnabled(String provider) {
				Log.d(appContext.getString(R.string.appName), "PROVIDER " + provider + " ENABLED");
			}
			
			public void onProviderDisabled(String provider) {
				callbackJS(callbackError, "-1, 'Location disabled'");
				locationManager.removeUpdates(this);
				timeoutHandler.removeCallbacksAndMessages(null);
			}
			
			public void onStatusChanged(String provider, int status, Bundle extras) {
				Log.d(appContext.getString(R.string.appName), "PROVIDER " + provider + " CHANGED STATUS " + status);
			}
		};
		
		boolean gpsEnabled = false;
		boolean networkEnabled = false;
		
		// A failure in isProviderEnabled is treated as that provider being off.
		try {
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch (Exception ex) {
		}
		try {
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch (Exception ex) {
		}
		  
		// When both providers are off, the error fires but no listener is registered and no
		// timeout is armed, because neither request branch nor the timeout condition below
		// applies.
		if ((!gpsEnabled) && (!networkEnabled)) {
			callbackJS(callbackError, "-1, 'Location disabled'");
		}
 
		// GPS is used only when fast is set and GPS is on. Otherwise network location is tried,
		// even when GPS is available.
		if (fast && gpsEnabled) {
  		Log.d(appContext.getString(R.string.appName), "Starting GPS location");
  		if (showtoast) toast("Starting GPS location", Toast.LENGTH_SHORT);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		}
		else {
			if (networkEnabled) {
	  		Log.d(appContext.getString(R.string.appName), "Starting Network location");
  			if (showtoast) toast("Starting Network location", Toast.LENGTH_SHORT);
    		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			}
		}

		// The timeout, in milliseconds, is armed only when a request was actually made above. If
		// it fires first, it removes the listener and sends the page error code -2.
		if ((timeout > 0) && ((fast && gpsEnabled) || networkEnabled)) {
			timeoutHandler.postDelayed(new Runnable() {
				public void run() {
					locationManager.removeUpdates(locationListener);
					callbackJS(callbackError, "-2, 'Location timeout'");
				}
			}, timeout);
		}
  }

  @JavascriptInterface
  public void toast(String message, int duration) {
    // Page scripts can call this too, and duration goes to Toast unchanged.
    Toast.makeText(appContext, message, duration).show();
  }
}
