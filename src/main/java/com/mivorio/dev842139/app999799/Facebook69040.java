/*
 * Shows web content in a WebView and decides, link by link, whether the WebView loads a URL,
 * another app opens it through an intent, or an internal-link handler takes it. The first page
 * comes from an intent extra, saved state or a string resource. PageViewClient records the last
 * target in its own currentUrl, while the activity's lastUrl (set on each page start except
 * about:blank) drives both the refresh menu item and the retry dialog shown after a load error.
 * ChromeClient answers geolocation prompts and parks the callback and origin in fields until
 * onRequestPermissionsResult, keyed on request code 1, delivers the user's answer. Lifecycle
 * callbacks pause and resume the WebView and cookie syncing and keep the resumed flag that gates
 * the error dialog.
 */
package com.mivorio.dev842139.app999799;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook69040 extends MivorioActivity {
    /**
     * When true, sms and smsto links also pass the scheme checks in handleUrl, and web links not
     * meant for the WebView open in a browser; it starts false and nothing here changes it.
     */
    private boolean openLinksExternally = false;
    /**
     * True between onPageStarted and onPageFinished, so a menu built mid-load can start the
     * refresh animation at once.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and whether ChromeClient can grant
     * location at all; when false every prompt is denied without asking the user.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds the four zoom and viewport settings in onCreate; the on-screen zoom buttons stay
     * hidden either way.
     */
    private boolean zoomEnabled = true;
    
    /**
     * -1 means not yet resolved; onCreate fills it once from ThemeHelper.
     */
    int adLayoutMode = -1;
    
    
    /**
     * Static, so one checker is shared by every instance of this activity; used only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    final class PageViewClient extends WebViewClient {
        /**
         * Starts empty; holds the last address handed to handleUrl or its launch helpers, and the
         * about:blank branch of handleUrl replays it.
         */
        String currentUrl = "";
        
        /**
         * Records the URI before trying, so currentUrl changes even when the launch fails; any
         * exception yields false plus a toast, unless the message id is 0, in which case it fails
         * silently.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageResId) {
            currentUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception e) {
                if (errorMessageResId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
        
        /**
         * Like launchIntent, but the intent is built by IntentHelper from the URI and its scheme,
         * and a failure always shows the same no-app toast.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            currentUrl = uri.toString();
            try {
                Intent i = IntentHelper.createIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), com.mivorio.dev842139.app999799.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        
        /**
         * The result follows shouldOverrideUrlLoading: true means the URL was consumed here, false
         * lets the WebView load it. Checks run in a fixed order: internal links, then tel, then
         * the sms gate, then the specific schemes, then external web handling, and finally plain
         * WebView loading.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            
            // Internal links are consumed even when opening fails; only a toast reports the
            // failure.
            if (UrlHelper.isInternalLink(uri)) {
                if (!IntentHelper.openInternalLink(Facebook69040.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(com.mivorio.dev842139.app999799.R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                currentUrl = uri.toString();
                return true;
            }
            
            // tel is checked before the sms gate, so dialing never depends on openLinksExternally.
            if ("tel".equals(scheme)) {
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlHelper.normalize(uri), 5432), com.mivorio.dev842139.app999799.R.string.dialer_not_available);
                return true;
            } 
            
            if (openLinksExternally || (!"sms".equals(scheme) && !"smsto".equals(scheme))) {
                if ("mailto".equals(scheme)) {
                    launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), com.mivorio.dev842139.app999799.R.string.no_email_clients_configured);
                    return true;
                } 
                if ("geo".equals(scheme)) {
                    launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), com.mivorio.dev842139.app999799.R.string.no_app_found_to_open_map_location);
                    return true;
                } 
                if ("market".equals(scheme)) {
                    launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), com.mivorio.dev842139.app999799.R.string.no_app_found_to_open_market_link);
                    return true;
                } 
                if ("vnd.youtube".equals(scheme)) {
                    launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), com.mivorio.dev842139.app999799.R.string.no_app_found_to_open_url);
                    return true;
                } 
                // Reached only with openLinksExternally on and a scheme not matched above, such as
                // http.
                if (openLinksExternally) {
                    String webUrl = null;
                    Uri webUri = null;
                    try {
                        // URLs the helper marks for the WebView are let through unchanged.
                        if (UrlHelper.shouldLoadInWebView(uri)) {
                            currentUrl = url;
                            return false;
                        }
                        
                        // Everything else is converted to a web address and handed to a browser; a
                        // missing browser gives a toast, but the URL is still consumed.
                        webUri = IntentFactory.toWebUri(uri);
                        webUrl = webUri.toString();
                        
                        try {
                            IntentHelper.openInBrowser(view.getContext(), webUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), com.mivorio.dev842139.app999799.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        currentUrl = webUrl;
                        return true;
                        
                    } catch (Exception e) {
                        // The toast is chosen by how far the work got: a non-null webUri means the
                        // conversion succeeded, so the message names the converted address and
                        // currentUrl keeps it.
                        if (UrlHelper.shouldLoadInWebView(uri)) {
                            Toast.makeText(getApplicationContext(), getString(com.mivorio.dev842139.app999799.R.string.failed_to_open_url, UrlHelper.formatForDisplay(UrlHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        } else if (webUri != null) {
                            Toast.makeText(getApplicationContext(), getString(com.mivorio.dev842139.app999799.R.string.failed_to_open_url, UrlHelper.getDisplayUrl(webUri)), Toast.LENGTH_SHORT).show();
                            currentUrl = webUrl;
                            return true;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(com.mivorio.dev842139.app999799.R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        }
                        currentUrl = url;
                        return true;
                    }
                } 
                // This asset directory URL loads in the WebView without touching currentUrl.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
                
                // A blank page replays the last URL, re-dispatching it if it used a special scheme
                if ("about:blank".equalsIgnoreCase(url)) {
                    boolean openExternal = false;
                    Uri currentUri = Uri.parse(currentUrl);
                    if (currentUri != null) {
                        String currentScheme = currentUri.getScheme();
                        if (!"mivorio".equals(currentScheme) && !"tel".equals(currentScheme)
                                && !"mailto".equals(currentScheme) && !"geo".equals(currentScheme)
                                && !"market".equals(currentScheme) && !"vnd.youtube".equals(currentScheme)
                                && !"sms".equals(currentScheme) && !"smsto".equals(currentScheme)) {
                            openExternal = false;
                        } else {
                            openExternal = true;
                        }
                    }
                    if (openExternal) {
                        handleUrl(view, currentUri);
                    } else {
                        view.loadUrl(currentUrl);
                    }
                    return true;
                }
                
                // An ordinary link: remember it and let the WebView load it.
                currentUrl = url;
                return false;
            } else {
                // Only sms and smsto with openLinksExternally false reach here.
                launchExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
        }
        
        /**
         * The deprecated string overload. A null or empty URL is consumed (true) so nothing loads,
         * and it is still stored as currentUrl.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            } else {
                currentUrl = url;
            }
            return true;
        }
        
        /**
         * The request overload passes the request's Uri straight to handleUrl, without the empty
         * check of the string overload.
         */
        @Override
        @android.annotation.TargetApi(android.os.Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
        
        /**
         * Acts only when the failing URL equals lastUrl, that is, the page itself rather than one
         * of its resources. It swaps in about:blank, which onPageStarted does not store, so Retry
         * still reloads the page that failed. No dialog is built while the activity is paused or
         * finishing.
         */
        private void handleLoadError(WebView view, String url) {
            if (lastUrl != null && lastUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (!resumed || isFinishing()) {
                    return;
                }
                
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook69040.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        if (lastUrl != null) {
                            view.loadUrl(lastUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Both error overloads go to handleLoadError keyed on the failing URL alone; the error
            // code plays no part in the handling.
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag and collapses the refresh action view that
            // startRefreshAnimation expanded.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Pushes in-memory cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            // After an error swap to about:blank, the history is cleared, so canGoBack in
            // onKeyDown no longer leads back into the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps the real target in lastUrl for Retry and refresh.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }
            pageLoading = true;
            startRefreshAnimation();
        }
        /**
         * Destroys and drops the crashed WebView. Returning true reports the crash as handled, and
         * the null checks in onKeyDown, onSaveInstanceState, the refresh item and
         * invokeWebViewMethod then skip the missing view.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
    }
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimate regardless of the current quota: an estimate of 5 MB
            // yields a 10 MB quota.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }
        
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse location must already be held to grant at once.
                // retain=false makes the WebView ask again on the next prompt.
                if (PackageManager.PERMISSION_GRANTED == android.support.v4.content.ContextCompat.checkSelfPermission(Facebook69040.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        PackageManager.PERMISSION_GRANTED == android.support.v4.content.ContextCompat.checkSelfPermission(Facebook69040.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored for onRequestPermissionsResult and the dialog listeners; a second
                    // prompt before the answer overwrites them.
                    locationCallback = callback;
                    locationOrigin = origin;
                    // Shows a rationale dialog first when the system advises one for either
                    // permission; otherwise it asks directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook69040.this, Manifest.permission.ACCESS_FINE_LOCATION) || 
                            ActivityCompat.shouldShowRequestPermissionRationale(Facebook69040.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(com.mivorio.dev842139.app999799.R.string.location_permission_request);
                        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Negative denies the origin; positive starts the system request
                                // with code 1, the code onRequestPermissionsResult checks.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        locationCallback.invoke(locationOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Facebook69040.this, locationPermissions, 1);
                                    break;
                                    default:
                                        break;
                                }
                                
                            }
                        };
                        
                        new android.support.v7.app.AlertDialog.Builder(Facebook69040.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, onClick)
                            .setNegativeButton(android.R.string.cancel, onClick)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Dismissing the dialog with back or an outside touch denies,
                                    // the same as the negative button.
                                    locationCallback.invoke(locationOrigin, false, false);
                                }
                            })
                            .create().show();
                    } else {

                        ActivityCompat.requestPermissions(Facebook69040.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }
    
    /*package*/ WebView webView;
    /**
     * Null until onCreateOptionsMenu runs; both animation paths check for null first.
     */
    MenuItem refreshItem;
    /**
     * Last page started other than about:blank; null until the first page starts.
     */
    private String lastUrl;
    /**
     * True between onResume and onPause; handleLoadError reads it before showing its dialog.
     */
    private boolean resumed;
    
    /**
     * Requested together; onRequestPermissionsResult grants only if every entry comes back
     * granted.
     */
    private static String[] locationPermissions = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;
    
    private int requestCode = -1;
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other codes, or with no pending prompt, go to the superclass.
        if (requestCode != 1 || locationCallback == null || locationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Grants only if the array is non-empty and every entry is granted. [GRANTED, DENIED]
        // gives false, and an empty array, such as one from an interrupted request, also denies.
        // The fields are cleared afterward, so a later stray result goes to super.
        boolean granted = true;
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        } else {
            granted = false;
        }
        
        locationCallback.invoke(locationOrigin, granted, false);
        locationCallback = null;
        locationOrigin = null;
    }
    
    /**
     * Looks up a public no-argument WebView method by name and calls it. Lookup or call failures
     * are swallowed, so an unavailable method simply has no effect; it is used for onPause and
     * onResume.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                
            } catch (IllegalAccessException e) {
                
            } catch (InvocationTargetException e) {
                
            }
        }
    }
    
    /**
     * Expanding the refresh item's action view is the loading indicator; onPageFinished collapses
     * it.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }
    
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }
    
    protected boolean isDetailActivity() {
        return false;
    }
    
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev842139.app999799.R.array.activity_000_classes);
    }
    
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev842139.app999799.R.string.Facebook69040_activity_title);
    }
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }
    
    /**
     * Supplies the layout whose webView1 and contentAdLayout ids onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev842139.app999799.R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved only when still -1, so a value already set is kept.
        if (adLayoutMode == -1) {
            adLayoutMode = ThemeHelper.getLayoutMode(this);
        }
        setToolbarTitle(com.mivorio.dev842139.app999799.R.string.Facebook69040_activity_title);
        
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(com.mivorio.dev842139.app999799.R.id.webView1);
        // Both clients are attached before any loadUrl below, so the first navigation already
        // passes through handleUrl.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        
        // Mixed-content mode and third-party cookies are set only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Offers the download to any app that handles its MIME type; if none exists, the URL opens
        // in a browser instead.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openInBrowser(Facebook69040.this.webView.getContext(), url);
                }
            }
        });
        
        // Precedence is navigation extra, then saved state, then the default URL resource. The
        // extra is appended to the asset folder prefix with no separator, so "/page.html" yields
        // that prefix followed by "/page.html". A missing extra leaves baseUrl null, which the
        // check below covers.
        String baseUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            baseUrl = intent.getStringExtra("com.mivorio.dev842139.app999799.NAVIGATION_PAGE");
        }
        
        if (baseUrl != null && !baseUrl.equals("")) {
            
            StringBuilder sb = new StringBuilder();
            sb.append("file:///android_asset/Facebook69040").append(baseUrl);
            
            webView.loadUrl(sb.toString());
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(com.mivorio.dev842139.app999799.R.string.Facebook69040_webview_content));
        }
        
        final LinearLayout adLayout = (LinearLayout) findViewById(com.mivorio.dev842139.app999799.R.id.contentAdLayout);
        
        // onDelayedAdLoad repeats this same load into the same layout.
        AdLoader.loadAd(this, adLayout, AdConfig.Placement.CONTENT, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(com.mivorio.dev842139.app999799.R.id.contentAdLayout);
        
        AdLoader.loadAd(this, adLayout, AdConfig.Placement.CONTENT, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history; only with no history does the key reach the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView and cookie sync are paused here, and resumed turns false so handleLoadError
        // shows no dialog while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: the WebView and cookie sync restart and resumed turns true.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the WebView history so onCreate's restoreState branch can rebuild it when no
            // navigation extra is present.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev842139.app999799.R.menu.webview_options_menu, menu);
        // If a page is still loading when the menu is built, the animation starts at once.
        refreshItem = menu.findItem(com.mivorio.dev842139.app999799.R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == com.mivorio.dev842139.app999799.R.id.refresh) {
            if (webView != null) {
                // Reloads lastUrl rather than the current page, because after an error the current
                // page is about:blank; reload is used only before any page has started.
                if (lastUrl != null) {
                    webView.loadUrl(lastUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
