/*
 * Exercises the FGNApp activity and its JavaScript bridge under Robolectric: page loading, load
 * errors, the back key, dialogs, device information, location requests and toasts. Each test
 * starts from a fresh activity built in start(), with the bridge taken from the WebView shadow and
 * both location providers enabled. Tests drive the bridge or the WebViewClient, then inspect the
 * shadowed WebView, dialogs, toasts and location manager. Callbacks to the page are compared as
 * whole JavaScript strings built by callback() and read after the main looper has run pending
 * work. Calls that end in System.exit become a SecurityException under the class-level security
 * manager, so those tests assert the throw and then that the activity is finishing.
 */
package de.SolvaDex;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;
import java.security.Permission;
import java.time.Duration;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FGNAppTest {
  private FGNApp app;
  private WebView webView;
  /**
   * Bridge object registered on the WebView under "_fgnAndroid"; it is null if no interface was
   * registered under that name, which the first test asserts against.
   */
  private WebAppInterface bridge;
  /**
   * Shadow of the activity's LocationManager, used to switch providers, count registered listeners
   * and push simulated fixes.
   */
  private ShadowLocationManager locations;

  /** closeApp() and the error dialog call System.exit(0): refuse it so that the JVM stays. */
  @BeforeClass
  public static void refuseExit() {
    System.setSecurityManager(new SecurityManager() {
      // All other permission checks pass, so installing this manager blocks nothing except exit.
      @Override public void checkPermission(Permission permission) {}
      // The exception leaves the exit call, so the code under test stops there and the tests catch
      // it with assertThrows.
      @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    });
  }

  @AfterClass
  public static void allowExit() {
    // Removing the manager after the class lets later classes and the runner exit the JVM
    // normally.
    System.setSecurityManager(null);
  }

  @Before
  public void start() {
    app = Robolectric.buildActivity(FGNApp.class).setup().get();
    webView = app.findViewById(R.id.webView);
    bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("_fgnAndroid");
    // Both providers start enabled; individual tests disable them to reach the fallback and
    // disabled paths.
    locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    locations.setProviderEnabled(GPS_PROVIDER, true);
    locations.setProviderEnabled(NETWORK_PROVIDER, true);
  }

  private String lastJavascript() {
    // Bridge callbacks may be posted to the main looper, so pending work runs first; the result is
    // null when no JavaScript was evaluated.
    shadowOf(getMainLooper()).idle();
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  private static String callback(String function, String params) {
    // Builds the exact string the app evaluates for a callback, e.g. callback("answer", "2") gives
    // "var __cbFUNC__ = answer; __cbFUNC__(2);".
    return "var __cbFUNC__ = " + function + "; __cbFUNC__(" + params + ");";
  }

  /**
   * Fixed fix whose fields appear in this order in the expected onFix arguments: latitude,
   * longitude, altitude, accuracy, bearing, speed, time.
   */
  private static Location fix() {
    Location location = new Location(GPS_PROVIDER);
    location.setLatitude(52.5);
    location.setLongitude(13.25);
    location.setAltitude(34);
    location.setAccuracy(5);
    location.setBearing(90);
    location.setSpeed(1.5f);
    location.setTime(1000);
    return location;
  }

  @Test
  public void startShowsWaitImageUntilFirstPageAndLoadsAppURL() {
    View waitImage = app.findViewById(R.id.waitImage);
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertTrue(webView.getSettings().getDomStorageEnabled());
    assertTrue(webView.getSettings().getUserAgentString().endsWith("; FGNApp"));
    assertNotNull(bridge);
    assertEquals("http://localhost:8080/", shadowOf(webView).getLastLoadedUrl());
    assertEquals(View.VISIBLE, waitImage.getVisibility());

    WebViewClient client = shadowOf(webView).getWebViewClient();
    // Only the first finished page hides the wait image; a later page finish leaves it visible
    // after the test shows it again.
    client.onPageFinished(webView, "http://localhost:8080/");
    assertEquals(View.GONE, waitImage.getVisibility());
    waitImage.setVisibility(View.VISIBLE);
    client.onPageFinished(webView, "http://localhost:8080/next");
    assertEquals(View.VISIBLE, waitImage.getVisibility());

    // URLs on the app host stay in the WebView; any other URL is handed to a started activity with
    // the URL as its data.
    assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/next"));
    assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.com/"));
    assertEquals("http://example.com/", shadowOf(app).getNextStartedActivity().getDataString());
  }

  @Test
  public void loadErrorShowsErrorPageAndDialogThatClosesTheApp() {
    // The error code -2 and the description make the WebView show the error HTML and open a dialog
    // that cannot be cancelled.
    shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host not found", "http://localhost:8080/");
    assertEquals(app.getString(R.string.errorLoadingPageHTML), shadowOf(webView).getLastLoadData().data);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.errorLoadingPageTitle), shadowOf(dialog).getTitle());
    assertEquals(app.getString(R.string.errorLoadingPage), shadowOf(dialog).getMessage());
    assertFalse(shadowOf(dialog).isCancelable());
    Button close = dialog.getButton(BUTTON_POSITIVE);
    assertEquals("Schließen", close.getText().toString());
    // The click leads to exit, which throws here; the looper idle sits inside the lambda so that
    // an exit run from posted work is caught too.
    assertThrows(SecurityException.class, () -> {
      close.performClick();
      shadowOf(getMainLooper()).idle();
    });
    assertTrue(app.isFinishing());
  }

  @Test
  public void backKeyGoesBackInHistoryThenClosesTheApp() {
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    shadowOf(webView).setCanGoBack(true);
    // With history available, back is consumed and navigates back once without finishing.
    assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(app.isFinishing());

    shadowOf(webView).setCanGoBack(false);
    app.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    assertFalse(app.isFinishing());
    // Without history, back finishes the activity and goBack is not called again, so the count
    // stays at 1.
    app.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertTrue(app.isFinishing());
  }

  @Test
  public void closeAppClosesTheApp() {
    assertThrows(SecurityException.class, bridge::closeApp);
    assertTrue(app.isFinishing());
  }

  @Test
  public void dialogButtonsCallBackWithTheirNumber() {
    int[] buttons = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
    // Labels map in order to the positive, negative and neutral buttons, and clicking the n-th
    // reports n, e.g. "Später" on neutral yields answer(3).
    for (int n = 1; n <= 3; n++) {
      bridge.dialog("Frage", "Welche?", "Ja,Nein,Später", "answer");
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("Ja,Nein,Später".split(",")[n - 1], dialog.getButton(buttons[n - 1]).getText().toString());
      dialog.getButton(buttons[n - 1]).performClick();
      assertEquals(callback("answer", "" + n), lastJavascript());
      assertFalse(dialog.isShowing());
    }
  }

  @Test
  public void dialogWithoutCallbackOnlyCloses() {
    // A single label leaves the negative button hidden, and a null callback name means no
    // JavaScript is evaluated.
    bridge.dialog("Hinweis", "Gespeichert", "OK", null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(View.GONE, dialog.getButton(BUTTON_NEGATIVE).getVisibility());
    dialog.getButton(BUTTON_POSITIVE).performClick();
    assertNull(lastJavascript());
    assertFalse(dialog.isShowing());
  }

  @Test
  public void deviceInformationAnswersEachKeyAndUnknown() {
    // The Android ID is seeded so androidUUID has a known value; an unrecognised key answers
    // "UNKNOWN".
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    assertEquals(Build.MODEL, bridge.getDeviceInformation("deviceName"));
    assertEquals("NONE", bridge.getDeviceInformation("cordovaVersion"));
    assertEquals("1.0-20141017", bridge.getDeviceInformation("fgnAppVersion"));
    assertEquals(Build.VERSION.RELEASE, bridge.getDeviceInformation("androidVersion"));
    assertEquals("a1b2c3d4", bridge.getDeviceInformation("androidUUID"));
    assertEquals("UNKNOWN", bridge.getDeviceInformation("serial"));
  }

  @Test
  public void gpsReportsFirstLocationAndEndsRequest() {
    // In the options string the second field is the timeout in milliseconds (0 here, 5000 in the
    // timeout test) and a true third field shows the start toast, unlike the false case below.
    bridge.getGPS("onFix", "onError", "true,0,true");
    assertEquals("Starting GPS location", ShadowToast.getTextOfLatestToast());
    assertEquals(1, locations.getLocationUpdateListeners(GPS_PROVIDER).size());
    locations.simulateLocation(fix());
    assertEquals(callback("onFix", "52.5, 13.25, 34.0, 5.0, 90.0, 1.5, 1000"), lastJavascript());
    // After the first fix every listener is removed, so one request yields one callback.
    assertTrue(locations.getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void gpsFallsBackToNetworkWithoutToastWhenAsked() {
    // With GPS off, the request registers on the network provider instead.
    locations.setProviderEnabled(GPS_PROVIDER, false);
    bridge.getGPS("onFix", "onError", "true,0,false");
    assertEquals(1, locations.getLocationUpdateListeners(NETWORK_PROVIDER).size());
    assertEquals(0, ShadowToast.shownToastCount());
  }

  @Test
  public void gpsReportsLocationDisabled() {
    locations.setProviderEnabled(GPS_PROVIDER, false);
    locations.setProviderEnabled(NETWORK_PROVIDER, false);
    bridge.getGPS("onFix", "onError", "true,0,false");
    // With both providers off, the error callback is called immediately with code -1.
    assertEquals(callback("onError", "-1, 'Location disabled'"), lastJavascript());

    locations.setProviderEnabled(GPS_PROVIDER, true);
    // Disabling the provider after the request has started also reports -1, to the error callback
    // named in that request.
    bridge.getGPS("onFix", "onDisabled", "true,0,false");
    locations.setProviderEnabled(GPS_PROVIDER, false);
    assertEquals(callback("onDisabled", "-1, 'Location disabled'"), lastJavascript());
  }

  @Test
  public void gpsTimeoutEndsRequestUnlessLocationComesFirst() {
    bridge.getGPS("onFix", "onError", "true,5000,false");
    // After 4999 ms nothing has been reported; the last millisecond reaches the 5000 ms timeout,
    // which reports -2 and removes the listeners.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4999));
    assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(callback("onError", "-2, 'Location timeout'"), lastJavascript());
    assertTrue(locations.getLocationUpdateListeners().isEmpty());

    bridge.getGPS("onFix", "onError", "true,5000,false");
    // A fix before the deadline wins: idling past 5000 ms must not replace the onFix call with a
    // timeout error.
    locations.simulateLocation(fix());
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5000));
    assertTrue(lastJavascript().startsWith("var __cbFUNC__ = onFix;"));
  }

  @Test
  public void toastShowsMessage() {
    // The duration is passed through to the toast unchanged.
    bridge.toast("Gespeichert", Toast.LENGTH_LONG);
    assertEquals("Gespeichert", ShadowToast.getTextOfLatestToast());
    assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
  }
}
