/*
 * Shows a web page in a WebView inside a Fragment, with a loading overlay, a home button, a back
 * button and photo upload for the page's file inputs. setUrl stores the home URL and a prefix;
 * onCreateView builds the views, attaches the WebView clients and listeners, then loads the home
 * URL. Page events switch the overlay and home button and count chained navigations, and a load
 * error or 19 navigations in a row clears the web state and leaves the view through the user
 * profile. A window opened by page script becomes a child WebView stacked on the main one, removed
 * by back, home, close or reset. A file chooser request is kept in a static callback and answered
 * from the camera, the gallery or with null, so the static helpers can answer it too.
 */
package app.whisk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.ReadingAdapterHost;
import com.soltetix.contour.it.R;

import java.io.File;
import java.io.IOException;

import app.chart.AppLogger;
import app.chart.PermissionHelper;

import app.analytics.AnalyticsTracker;

import model.UserProfile;

/**
 * A Fragment that also serves as a ReadingAdapterHost; its state lives in the fields below and is
 * reset by onDetach.
 */
@SuppressWarnings("deprecation")
public class WhiskFragment extends Fragment implements ReadingAdapterHost
{
    /**
     * Pending answer for the page's file input, static so the static camera and gallery helpers
     * can reach it. It is set by onShowFileChooser, answered by deliverCameraResult,
     * setFileChooserResult or cancelFileChooser, and cleared by cancelFileChooser and onDetach.
     */
    private static ValueCallback<Uri[]> fileCallback;
    /**
     * Home URL from setUrl, loaded by loadWhiskPage, the home button and the console-message
     * reload; null until setUrl and again after onDetach.
     */
    private String currentUrl = null;
    /**
     * The part of currentUrl before the first authPath; a started page whose URL begins with it
     * hides the home button, and any other page shows it.
     */
    private String baseUrl = null;
    private final String authPath = "/contourauth";
    private View rootView;
    private WebView webView;
    private OnyxTextView backButton;
    private OnyxTextView homeButton;
    /**
     * Child WebView for a script-opened window, added as the last child of webView; every removal
     * takes out the last child, so it must stay the last one added.
     */
    private WebView popupWebView;
    private RelativeLayout loadingLayout;
    private LinearLayout webpageLayout;
    /**
     * Content URI of the temp file the camera writes to, set by launchCamera and handed to the
     * page by deliverCameraResult.
     */
    private static Uri cameraImageUri;
    /**
     * Hosting activity, refreshed on each loadWhiskPage; it is cast to MainActivity for permission
     * checks and for starting the camera and gallery.
     */
    private Context context;
    private OnyxTextView galleryButton;
    private LinearLayout takePhotoView;
    /**
     * Built once by showPhotoDialog and reused; onDetach drops it so the next request builds a
     * fresh one.
     */
    private Dialog photoDialog;
    /**
     * User profile that receives error logs, the exit from this view and the request to open the
     * sliding menu.
     */
    private UserProfile navigator;
    private final String closeWindowMessage = "Scripts may close only the windows that were opened by it.";
    private int pendingResets;
    private final String redirectLimitMessage = "The page redirected too many times";
    /**
     * Set by the back and home buttons; the next finished page clears the back history and resets
     * it.
     */
    private boolean clearHistoryPending = false;
    /**
     * Consecutive navigations seen by the String overload of shouldOverrideUrlLoading.
     */
    private int pageRedirects = 0;
    /**
     * Consecutive navigations seen by the request overload of shouldOverrideUrlLoading.
     */
    private int requestRedirects = 0;
    /**
     * True while a navigation is being counted as a redirect; the next finished page clears it and
     * takes the loading overlay down.
     */
    private boolean redirecting = false;

    /**
     * Each overload passes its own count, so the limit applies to each count on its own. Example:
     * a 19th navigation in a row makes requestRedirects 19, both counts go back to 0 and a
     * redirect-loop error is reported.
     */
    private void checkRedirectLimit(int redirects)
    {
        // Max pages allowed is about 19
        if (redirects >= 19)
        {
            // Both counts restart before the report, so the next load is measured from zero.
            pageRedirects = 0;
            requestRedirects = 0;
            reportLoadError(WebViewClient.ERROR_REDIRECT_LOOP, redirectLimitMessage);
        }
    }

    /**
     * Removes every cookie, with no completion callback, then flushes so the removal is written to
     * storage; with a null context nothing is cleared.
     */
    private void clearCookies(Context context)
    {
        if (context != null)
        {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
    }

    /**
     * Stops the load, clears the cache including disk files, and clears cookies, then logs and
     * leaves the view through the profile. Without a profile only the clearing happens.
     */
    private void reportLoadError(int errorCode, String description)
    {
        webView.stopLoading();
        webView.clearCache(true);
        clearCookies(context);
        if (navigator != null)
        {
            // Logged at level 2 under the tag ANDROID with the id from errorCodeToStringId; a
            // timeout, for example, is logged with 691.
            navigator.logMessage(2, "ANDROID", errorCodeToStringId(errorCode), "Whisk page load error " + errorCode + ": " + description);
            navigator.exitWhiskView();
        }
    }

    /**
     * Loads the home URL if one is set; without one it only shows the overlay and the view stays
     * blank until setUrl and resetToHome.
     */
    private void loadWhiskPage()
    {
        if (currentUrl == null)
        {
            showLoading();
        }
        else
        {
            webView.loadUrl(currentUrl);
        }

        // The context is refreshed after starting the load; the page callbacks run later and read
        // it.
        context = getActivity();
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is inflated without attaching it, because the Fragment attaches the returned
        // view itself.
        rootView = inflater.inflate(R.layout.submenu_mealplan, container, false);
        initViews();
        return rootView;
    }
  
    /**
     * Answers the file input with the single photo file the camera was told to write.
     */
    public static void deliverCameraResult()
    {
        fileCallback.onReceiveValue(new Uri[] {cameraImageUri});
    }

    /**
     * Looks up the views, sets up the WebView and its two clients, the back-key handler and both
     * buttons, and starts the first load.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initViews()
    {
        navigator = AppContext.getInstance().getUserProfile();
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loading);
        webpageLayout = (LinearLayout) rootView.findViewById(R.id.webpage);
        webView = (WebView) rootView.findViewById(R.id.whiskpage);
        homeButton = (OnyxTextView) rootView.findViewById(R.id.home_button);
        backButton = (OnyxTextView) rootView.findViewById(R.id.back_button);
        // A new view starts its redirect counts from zero.
        pageRedirects = 0;
        requestRedirects = 0;
        // Hidden until a page outside baseUrl starts.
        homeButton.setVisibility(View.GONE);

        if (webView != null)
        {
            WebSettings settings = webView.getSettings();
            if (settings != null)
            {
                // Script is on, zoom is off, and file and content URLs may be read, so local photo
                // URIs can be used by the page.
                settings.setJavaScriptEnabled(true);
                settings.setSupportZoom(false);
                settings.setAllowFileAccess(true);
                settings.setAllowContentAccess(true);
                // Every load goes to the network rather than the cache.
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                // With both of these on, a window.open from script reaches onCreateWindow below
                // instead of replacing the main page.
                settings.setSupportMultipleWindows(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
            }
            // Handles new and closed windows, file inputs and console output for the main view,
            // and for popups too, since they reuse this client.
            webView.setWebChromeClient(new WebChromeClient()
            {
                public void onProgressChanged(WebView view, int progress)
                {
                    super.onProgressChanged(view, progress);
                }

                // Builds one child WebView for the new window and stacks it over the main page; a
                // second window replaces the reference to the first.
                public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg)
                {
                    // Create the new child web view
                    popupWebView = new WebView(context);
                    popupWebView.getSettings().setJavaScriptEnabled(true);
                    // The popup shares this client, so its own windows, file inputs and console
                    // messages take the same paths as the main page's.
                    popupWebView.setWebChromeClient(this);
                    webView.scrollTo(0,  0);
                    popupWebView.setWebViewClient(new WebViewClient()
                    {
                        public void onPageFinished(WebView view, String url)
                        {
                            super.onPageFinished(view,  url);
                        }

                        public void onPageStarted(WebView view, String url, Bitmap favicon)
                        {
                            super.onPageStarted(view, url, favicon);
                            // The same home-button rule as the main view: hidden on pages under
                            // baseUrl, shown elsewhere.
                            if (url.startsWith(WhiskFragment.this.baseUrl))
                            {
                                homeButton.setVisibility(View.GONE);
                            }
                            else
                            {
                                homeButton.setVisibility(View.VISIBLE);
                            }
                        }

                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
                        {
                            boolean result = super.shouldOverrideUrlLoading(view, request);
                            if (result)
                            {
                                // Keep the navigation inside the popup window
                                popupWebView.loadUrl(request.getUrl().toString());
                                return true;
                            }
                            return false;
                        }
                    });
                    popupWebView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // Back in the popup steps through its history; once there is none, the popup
                    // is destroyed and removed, returning to the main page.
                    popupWebView.setOnKeyListener(new View.OnKeyListener()
                    {
                        @Override public boolean onKey(View view, int keyCode, KeyEvent event)
                        {
                            if (event.getAction() == KeyEvent.ACTION_DOWN)
                            {
                                switch (keyCode)
                                {
                                    case KeyEvent.KEYCODE_BACK:
                                        if (popupWebView != null)
                                        {
                                            if (popupWebView.canGoBack())
                                            {
                                                popupWebView.goBack();
                                            }
                                            else
                                            {
                                                popupWebView.clearHistory();
                                                popupWebView.destroy();
                                                popupWebView = null;
                                                // The popup was the last child added, so the last
                                                // child is the one removed.
                                                webView.removeViewAt(webView.getChildCount() - 1);
                                                homeButton.setVisibility(View.GONE);
                                            }
                                        } return true;
                                }
                            }
                            return false;
                        }
                    });
                    // The popup is added first, then handed to the transport, and the message is
                    // sent so the WebView loads the new window into it.
                    webView.addView(popupWebView);
                    WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                    transport.setWebView(popupWebView);
                    resultMsg.sendToTarget();
                    // True reports that a window was created.
                    return true;
                }

                // Specifies what to do when the window is closed.
                public void onCloseWindow(WebView window)
                {
                    // Clears the reference and hides the home button before removing the last
                    // child, which is the closing popup, and destroying it.
                    popupWebView = null;
                    homeButton.setVisibility(View.GONE);
                    webView.removeViewAt(webView.getChildCount() - 1);
                    window.destroy();
                }

                // Keeps the callback for later and either shows the photo dialog or asks for
                // storage permission with request code 2.
                public boolean onShowFileChooser(WebView webView,
                                                 ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
                {
                    fileCallback = filePathCallback;
                    AnalyticsTracker.logEvent(context, "MyMealPlanner", "Add Recipe", "Add Photo");
                    PermissionHelper permissionHelper = PermissionHelper.getInstance((MainActivity)context);
                    if (permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        showPhotoDialog();
                    }
                    else
                    {
                        permissionHelper.requestPermission((MainActivity)context,
                                2,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    // True tells the WebView that this code will answer the callback itself.
                    return true;
                }

                public boolean onConsoleMessage(ConsoleMessage consoleMessage)
                {
                    // Every page console message is written to the debug log with its source and
                    // line.
                    String error = consoleMessage.message();
                    AppLogger.debug("Whisk Web Log ", error + " -- From line "
                            + consoleMessage.lineNumber() + " of "
                            + consoleMessage.sourceId());
                    if (error.contains(closeWindowMessage))
                    {
                        // The page tried to close a window it did not open; reload the current URL.
                        webView.loadUrl(currentUrl);
                    }
                    // True marks the message as handled.
                    return true;
                }
            });

        webView.setWebViewClient(new WebViewClient()
        {


            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                // Each finished page restarts both redirect counts, so only consecutive
                // navigations without a finished page count toward the limit of 19. They restart
                // before the checks below, so the page that a redirect ends on takes the overlay
                // down and ends the redirect.
                pageRedirects = 0;
                requestRedirects = 0;
                if (!WhiskFragment.this.redirecting)
                {
                    hideLoading();
                }
                if (WhiskFragment.this.redirecting)
                {
                    WhiskFragment.this.redirecting = false;
                    hideLoading();
                }
                // The page layer, hidden while loading from initViews or resetToHome, is shown
                // again once a page has finished.
                if (webpageLayout != null)
                {
                    webpageLayout.setVisibility(View.VISIBLE);
                }
                // Clearing only after the new page finishes leaves it as the only history entry,
                // so the back key finds nothing to go back to.
                if (clearHistoryPending)
                {
                    webView.clearHistory();
                    clearHistoryPending = false;
                }
                // Logged for every finished page, not only the home page.
                AnalyticsTracker.logEvent(context, "MyMealPlanner","WhiskHomePage","PageLoaded");
            }

            // Shows the home button only while the main view is on a page outside baseUrl.
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);

                if (url.startsWith(baseUrl))
                {
                    homeButton.setVisibility(View.GONE);
                }
                else
                {
                    homeButton.setVisibility(View.VISIBLE);
                }
            }

            // Any error passed to this overload ends the view.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                reportLoadError(errorCode, description);
            }

            // This overload fires for sub-resources as well as the main page; only a main page
            // error ends the view. The base method is not called, as it would hand a main page
            // error to the overload above and report it twice.
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                if (request.isForMainFrame())
                    reportLoadError(error.getErrorCode(), error.getDescription().toString());
            }
            
            // When the base method leaves the URL to the WebView, the navigation counts as one
            // more in a row and marks a redirect; when it takes over the URL, the count restarts
            // and the redirect mark is dropped.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                boolean result = super.shouldOverrideUrlLoading(view, request);
                if (!result)
                {
                    ++requestRedirects;
                    redirecting = true;
                }
                else
                {
                    requestRedirects = 0;
                    redirecting = false;
                }
                checkRedirectLimit(requestRedirects);
                // The base method has already run the String overload below once; calling it
                // again would count this navigation twice.
                return result;
            }

            // The same counting as above with its own counter, checked against the same limit.
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                boolean result = super.shouldOverrideUrlLoading(view, url);
                if (!result)
                {
                    ++pageRedirects;
                    redirecting = true;
                }
                else
                {
                    pageRedirects = 0;
                    redirecting = false;
                }
                checkRedirectLimit(pageRedirects);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    // On the main view, the back key first works on an open popup, then on the main history.
    webView.setOnKeyListener(new View.OnKeyListener()
    {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_BACK:
                        // A child view with a popup reference means a popup is showing.
                        if(webView.getChildCount() > 0 && popupWebView != null)
                        {
                            if (popupWebView.canGoBack())
                                popupWebView.goBack();
                            else
                            {
                                popupWebView.clearHistory();
                                popupWebView.destroy();
                                popupWebView = null;
                                webView.removeViewAt(webView.getChildCount() - 1);
                                homeButton.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if(webView.canGoBack())
                            {
                                webView.goBack();
                            }
                            else
                            {
                                // With nothing to go back to, history is cleared and the key is
                                // still consumed.
                                webView.clearHistory();
                            }
                        }
                        // Every back-key press is consumed here, so it is not passed on to the
                        // activity.
                        return true;
                }
            }
            return false;
        }
    });

        // The overlay stays up and the page stays hidden until onPageFinished.
        showLoading();
        if (webpageLayout != null)
        {
            webpageLayout.setVisibility(View.GONE);
        }
        loadWhiskPage();

        if (backButton != null)
        {
            // Opens the sliding menu and marks history for clearing after the next finished page;
            // it does nothing without a profile.
            backButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    if (navigator != null)
                    {
                        AnalyticsTracker.logEvent(context, "MyMealPlanner", "WhiskHomePage", "Back");
                        navigator.openSlidingMenu();
                        clearHistoryPending = true;
                    }
                }
            });
        }

        if (homeButton != null)
        {
            // Closes an open popup, puts up the overlay and reloads the home URL, clearing history
            // once it finishes; without a home URL the click is ignored.
            homeButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    if (currentUrl != null)
                    {
                        if (webView.getChildCount() > 0)
                        {
                            if (popupWebView != null)
                            {
                                popupWebView.clearHistory();
                                popupWebView.destroy();
                                popupWebView = null;
                                webView.removeViewAt(webView.getChildCount() - 1);
                            }
                        }

                        AnalyticsTracker.logEvent(context, "MyMealPlanner", "WhiskHomePage", "BackToWhiskHomePage");
                        showLoading();
                        webView.loadUrl(currentUrl);
                        clearHistoryPending = true;
                    }
                }
            });
        }
    }
 
    /**
     * Creates an empty temp file, gets a content URI for it, and starts the camera with request
     * code 1000 to write the photo there.
     */
    public static void launchCamera(Context context)
    {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // App-specific external storage; the folder is created if it is missing.
        File photoDirectory  = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (!photoDirectory.exists())
        {
            photoDirectory.mkdirs();
        }
        File photoFile = null;

        try
        {
            // Gives a unique name starting with capture and ending in .jpg.
            photoFile = File.createTempFile("capture", ".jpg", photoDirectory);
        }
        catch (IOException ex)
        {
            AppLogger.error("Whisk Web Log ", ex.getMessage());
            // Without a file there is no photo to take: the page gets no file.
            setFileChooserResult(null);
            return;
        }
        // The authority must match a provider declared by the app, or no URI can be built.
        cameraImageUri = FileProvider.getUriForFile(context, "com.soltetix.contour.it.provider", photoFile);
        // With EXTRA_OUTPUT the camera saves the full image to this URI instead of returning it in
        // the result.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        ((MainActivity)context).startActivityForResult(cameraIntent, 1000);
    }

    public static void openGallery(Context context)
    {
        // Starts the system picker over the shared image store with request code 1001.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ((MainActivity)context).startActivityForResult(pickPhoto, 1001);
    }
  
    /**
     * Drops the home URL, prefix, dialog and static file state; after reattaching, setUrl must run
     * again before a page can load.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        currentUrl = null;
        baseUrl = null;
        photoDialog = null;
        fileCallback = null;
        cameraImageUri = null;
    }

    /**
     * Hands the given URIs to the page as they are, where null means no file; the stored callback
     * is not cleared here.
     */
    public static void setFileChooserResult(Uri[] uri)
    {
        fileCallback.onReceiveValue(uri);
    }

    private void showLoading()
    {
        if (loadingLayout != null)
        {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    // Maps a WebViewClient error code to the id that is logged with the error
    private int errorCodeToStringId(int errorCode)
    {
        // Example: a failed host lookup gives 687, and any code not listed, such as ERROR_UNKNOWN,
        // falls through to 693.
        switch (errorCode)
        {
            case WebViewClient.ERROR_UNSAFE_RESOURCE:
                return 694;
            case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                return 692;
            case WebViewClient.ERROR_FILE_NOT_FOUND:
                return 686;
            case WebViewClient.ERROR_FILE:
                return 685;
            case WebViewClient.ERROR_BAD_URL:
                return 682;
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                return 684;
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                return 696;
            case WebViewClient.ERROR_REDIRECT_LOOP:
                return 690;
            case WebViewClient.ERROR_TIMEOUT:
                return 691;
            case WebViewClient.ERROR_IO:
                return 688;
            case WebViewClient.ERROR_CONNECT:
                return 683;
            case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                return 689;
            case WebViewClient.ERROR_AUTHENTICATION:
                return 681;
            case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                return 695;
            case WebViewClient.ERROR_HOST_LOOKUP:
                return 687;
        }
        return 693;
    }

    /**
    * Sets a default URL to be retrieved whenever the resetToHome() method is called.
    * @param url the URL
    */
    public void setUrl(String url)
    {
        // The URL is stored even when null; the prefix is updated only for a non-null URL.
        currentUrl = url;
        if (url != null)
        {
            // Splits on authPath and keeps the first piece; for X/contourauth/Y the prefix is X,
            // and a URL without authPath is kept whole.
            baseUrl = url.split(authPath)[0];
        }
        pendingResets = 0;
    }

    /**
     * Builds the dialog on first use and shows it; each choice dismisses it, and a back press or a
     * touch outside cancels it.
     */
    public void showPhotoDialog()
    {
        if (photoDialog == null)
        {
            // Needs context, which is set by loadWhiskPage in initViews.
            photoDialog = new Dialog(context);
            photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            photoDialog.setContentView(R.layout.submenu_mealplan_addphotodialog);
            photoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            photoDialog.setCancelable(true);
            photoDialog.setCanceledOnTouchOutside(true);
            // Cancelling the dialog answers the page with no file, so the input is not left
            // waiting.
            photoDialog.setOnCancelListener(new Dialog.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    cancelFileChooser();
                }
            });

            takePhotoView =  (LinearLayout) photoDialog.findViewById(R.id.takePhoto);
            galleryButton = (OnyxTextView) photoDialog.findViewById(R.id.accessGallery);
            // On a device with a camera this launches it, or asks for camera permission with
            // request code 1; without a camera it answers with no file.
            takePhotoView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AnalyticsTracker.logEvent(context, "MyMealPlanner", "Add Recipe", "Add Photo > TakePhoto");
                    // Without a camera the chooser is answered with no file.
                    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
                    {
                        PermissionHelper permissionHelper = PermissionHelper.getInstance((MainActivity)context);
                        if (permissionHelper.hasPermission(Manifest.permission.CAMERA))
                        {
                            launchCamera(context);
                        }
                        else
                        {
                            permissionHelper.requestPermission((MainActivity)context,
                                    1,
                                    Manifest.permission.CAMERA);
                        }
                    }
                    else
                    {
                        cancelFileChooser();
                    }
                    // Dismissing does not run the cancel listener, so the stored callback stays
                    // pending for the camera result.
                    photoDialog.dismiss();
                }
            });

            // Opens the gallery, or asks for storage permission with request code 2 if it is not
            // granted yet.
            galleryButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AnalyticsTracker.logEvent(context, "MyMealPlanner", "Add Recipe", "Photo > Library");
                    PermissionHelper permissionHelper =  PermissionHelper.getInstance((MainActivity)context);
                    if (permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        openGallery(context);
                    }
                    else
                    {
                        permissionHelper.requestPermission((MainActivity)context,
                                2,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    photoDialog.dismiss();
                }
            });
        }
        photoDialog.show();
    }

    /**
     * Puts up the overlay, hides the page and closes any popup, then reloads the home URL through
     * loadWhiskPage.
     */
    public void resetToHome()
    {
        showLoading();
        if (webpageLayout != null)
        {
            webpageLayout.setVisibility(View.GONE);

            // Remove any popup window that is still open.
            if (webView.getChildCount() > 0)
            {
                // The popup is removed only when the page layer exists.
                if (popupWebView != null)
                {
                    popupWebView.clearHistory();
                    popupWebView.destroy();
                    popupWebView = null;
                    webView.removeViewAt(webView.getChildCount() - 1);
                }
            }
        }
        loadWhiskPage();
    }

    /**
     * Answers the page with no file and then drops the callback, so it is not answered again
     * through this field; any open dialog is closed.
     */
    public void cancelFileChooser()
    {
        fileCallback.onReceiveValue(null);
        fileCallback = null;
        if (photoDialog != null)
        {
            photoDialog.dismiss();
        }
    }

    /**
     * Hides the overlay if it was found in the layout.
     */
    private void hideLoading()
    {
        if (loadingLayout != null)
        {
            loadingLayout.setVisibility(View.GONE);
        }
    }

}
