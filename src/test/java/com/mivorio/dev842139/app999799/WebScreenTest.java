/*
 * Exercises the web screen Facebook69040 through its WebViewClient, WebChromeClient, download
 * listener, menu and back key, with Robolectric's shadow standing in for the WebView. setUp builds
 * the screen and takes the client it installed. open passes a URL to shouldOverrideUrlLoading,
 * where true means the screen handled the link itself and false leaves the load to the WebView.
 * installApp registers a fake activity with an intent filter so that startActivity finds a taker,
 * and nextStarted reads the intent the screen started, or null. Without installApp nothing
 * matches, so tests can check the screen's toast for each kind of link.
 */
package com.mivorio.dev842139.app999799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The web screen as the launcher starts it: start page, link routing, errors, refresh, back, downloads, geolocation. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
   /**
    * An ordinary http page URL; no server is needed because the shadow WebView only records loads.
    */
   private static final String PAGE = "http://127.0.0.1:8080/page.html";

   private Application app;
   private Facebook69040 screen;
   private WebView webView;
   private ShadowWebView shadowWebView;
   private WebViewClient client;

   @Before
   public void setUp() {
      app = RuntimeEnvironment.getApplication();
      // startActivity throws ActivityNotFoundException when no app takes the intent, as on a device
      shadowOf(app).checkActivities(true);
      // setup runs create through resume, and during it the screen loads its start page, which
      // startPageIsRequestedOnCreate relies on.
      screen = Robolectric.buildActivity(Facebook69040.class).setup().get();
      webView = screen.webView;
      shadowWebView = shadowOf(webView);
      // The client the screen installed; tests call it directly where a real WebView would.
      client = shadowWebView.getWebViewClient();
   }

   /** Installs an app whose activity takes action on links of the scheme (and of the MIME type, when given). */
   private void installApp(String action, String scheme, String... type) throws Exception {
      // The same component is reused on every call. addActivityIfNotPresent keeps one entry and
      // each call adds another filter to it, as viewLinksStartActionView does for four schemes.
      ComponentName c = new ComponentName("org.example.other", "org.example.other.Handler");
      shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
      IntentFilter filter = new IntentFilter(action);
      // CATEGORY_DEFAULT is required for a filter to match the implicit intents passed to
      // startActivity.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      filter.addDataScheme(scheme);
      for (String t : type) {
         filter.addDataType(t);
      }
      shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
   }

   private boolean open(String url) {
      return client.shouldOverrideUrlLoading(webView, url);
   }

   private Intent nextStarted() {
      // Takes the oldest started intent off the queue, so each call uses up one; null when none is
      // left.
      return shadowOf(app).getNextStartedActivity();
   }

   @Test
   public void startPageIsRequestedOnCreate() {
      assertEquals(screen.getString(R.string.Facebook69040_webview_content), shadowWebView.getLastLoadedUrl());
      assertTrue(shadowWebView.getLastLoadedUrl().startsWith("file:///android_asset/"));
   }

   @Test
   public void navigationPageExtraLoadsThatAssetPage() {
      Intent start = new Intent(app, Facebook69040.class)
            .putExtra("com.mivorio.dev842139.app999799.NAVIGATION_PAGE", "/index.html");
      Facebook69040 other = Robolectric.buildActivity(Facebook69040.class, start).setup().get();
      assertEquals("file:///android_asset/Facebook69040/index.html", shadowOf(other.webView).getLastLoadedUrl());
   }

   @Test
   public void telOpensTheDialerWithTheNumber() throws Exception {
      installApp(Intent.ACTION_DIAL, "tel");
      assertTrue(open("tel:+1 555-0100"));
      Intent dial = nextStarted();
      assertEquals(Intent.ACTION_DIAL, dial.getAction());
      // Spaces and dashes are dropped from the number, so tel:+1 555-0100 dials +15550100.
      assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
   }

   @Test
   public void viewLinksStartActionView() throws Exception {
      String[] urls = { "mailto:info@example.com", "geo:52.5,13.4", "market://details?id=org.example", "vnd.youtube:abc123" };
      for (String url : urls) {
         // One filter per scheme is added to the same component in each pass.
         installApp(Intent.ACTION_VIEW, Uri.parse(url).getScheme());
         assertTrue(url, open(url));
         Intent view = nextStarted();
         assertEquals(url, Intent.ACTION_VIEW, view.getAction());
         assertEquals(url, view.getDataString());
      }
   }

   @Test
   public void linksNoAppTakesShowTheirOwnToast() {
      String[] urls = { "tel:5550100", "mailto:info@example.com", "geo:52.5,13.4", "market://details?id=org.example", "vnd.youtube:abc123" };
      int[] messages = { R.string.dialer_not_available, R.string.no_email_clients_configured,
            R.string.no_app_found_to_open_map_location, R.string.no_app_found_to_open_market_link, R.string.no_app_found_to_open_url };
      // Each link kind has its own message, and vnd.youtube falls back to the generic no-app
      // message.
      for (int i = 0; i < urls.length; i++) {
         assertTrue(urls[i], open(urls[i]));
         // With checkActivities on, the start throws, so nothing is recorded as started.
         assertNull(urls[i], nextStarted());
         assertEquals(urls[i], screen.getString(messages[i]), ShadowToast.getTextOfLatestToast());
      }
   }

   @Test
   public void smsGoesToTheExternalIntent() throws Exception {
      installApp(Intent.ACTION_SENDTO, "smsto");
      assertTrue(open("smsto:5550100"));
      Intent sms = nextStarted();
      assertEquals(Intent.ACTION_SENDTO, sms.getAction());
      assertEquals("smsto:5550100", sms.getDataString());
   }

   @Test
   public void smsWithoutAppToastsNoAppFound() {
      // sms:, unlike smsto:, has no installed taker here, so the generic message is expected.
      assertTrue(open("sms:5550100"));
      assertEquals(screen.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void ordinaryLinkStaysInTheWebView() {
      // false leaves the load to the WebView, and no activity is started.
      assertFalse(open(PAGE));
      assertNull(nextStarted());
   }

   @Test
   public void aboutBlankReplaysTheLastUrl() throws Exception {
      open(PAGE);
      // about:blank is intercepted and replaced by the last URL given to open, here PAGE.
      assertTrue(open("about:blank"));
      assertEquals(PAGE, shadowWebView.getLastLoadedUrl());

      installApp(Intent.ACTION_DIAL, "tel");
      open("tel:5550100");
      nextStarted();
      // After an external link the last URL is tel:, so replaying it starts the dialer again
      // instead of loading a page.
      assertTrue(open("about:blank"));
      assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
   }

   @Test
   public void internalLinkOpensItsScreen() {
      // The mivorio scheme names a screen of the app by its class name.
      assertTrue(open("mivorio://Audio557078"));
      Intent opened = nextStarted();
      assertEquals(Audio557078.class.getName(), opened.getComponent().getClassName());
   }

   @Test
   public void internalLinkToNoScreenToasts() {
      assertTrue(open("mivorio://NoSuchScreen"));
      assertNull(nextStarted());
      // The toast message carries the URL that failed.
      assertEquals(screen.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen"), ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void loadErrorShowsBlankPageAndRetryLoadsThePageAgain() {
      client.onPageStarted(webView, PAGE, null);
      // A failure on the URL of the page being loaded swaps in about:blank and opens a retry
      // dialog.
      client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", PAGE);
      assertEquals("about:blank", shadowWebView.getLastLoadedUrl());

      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      // Once the main looper runs the click, the positive button loads the failed page again.
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      ShadowLooper.idleMainLooper();
      assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
   }

   @Test
   public void subresourceErrorIsIgnored() {
      client.onPageStarted(webView, PAGE, null);
      // The error names an image, not the page from onPageStarted, so no dialog opens and the
      // start page stays the last load.
      client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", "http://127.0.0.1:8080/image.png");
      assertEquals(screen.getString(R.string.Facebook69040_webview_content), shadowWebView.getLastLoadedUrl());
      assertNull(ShadowDialog.getLatestDialog());
   }

   @Test
   public void refreshReloadsTheLastUrl() {
      client.onPageStarted(webView, PAGE, null);
      // The refresh menu item reloads the URL from the last onPageStarted, not the start page.
      assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
      assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
   }

   @Test
   public void backGoesBackInTheWebViewHistory() {
      shadowWebView.pushEntryToHistory(PAGE);
      shadowWebView.pushEntryToHistory("http://127.0.0.1:8080/next.html");
      // With two history entries, back is consumed by goBack, which leaves PAGE current.
      assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
      assertEquals(1, shadowWebView.getGoBackInvocations());
      assertEquals(PAGE, webView.getOriginalUrl());

      // With the renderer gone, back is the screen's own
      assertTrue(client.onRenderProcessGone(webView, null));
      assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
      // The goBack count stays at 1 while onKeyDown still returns true. onRenderProcessGone
      // returning true tells the WebView that the app handled the renderer's loss.
      assertEquals(1, shadowWebView.getGoBackInvocations());
   }

   @Test
   public void downloadIsOfferedToAnAppForItsMimeType() throws Exception {
      installApp(Intent.ACTION_VIEW, "http", "audio/mpeg");
      String url = "http://127.0.0.1:8080/track.mp3";
      // A download is offered as ACTION_VIEW with its URL and MIME type, so only an app filtering
      // http with audio/mpeg takes it.
      shadowWebView.getDownloadListener().onDownloadStart(url, "agent", "attachment", "audio/mpeg", 1234);
      Intent offer = nextStarted();
      assertEquals(Intent.ACTION_VIEW, offer.getAction());
      assertEquals(url, offer.getDataString());
      assertEquals("audio/mpeg", offer.getType());
   }

   @Test
   public void geolocationPromptIsRefusedWhileGeolocationIsOff() {
      WebChromeClient chrome = shadowWebView.getWebChromeClient();
      final Object[] answer = new Object[3];
      // The callback records the screen's answer. It is called at once, before the asserts, and no
      // prompt is shown.
      chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1:8080", (origin, allow, retain) -> {
         answer[0] = origin;
         answer[1] = allow;
         answer[2] = retain;
      });
      assertEquals("http://127.0.0.1:8080", answer[0]);
      // allow and retain are both false: the origin is refused, and the refusal is not remembered.
      assertEquals(false, answer[1]);
      assertEquals(false, answer[2]);
   }
}
