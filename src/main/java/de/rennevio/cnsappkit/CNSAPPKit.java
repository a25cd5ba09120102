/*
 * Runs a Cordova activity that loads the configured start page and hands any link it was opened
 * with to the page's JavaScript handleOpenURL function. The link goes over when the page finishes
 * loading and again on each later resume. A custom splash dialog built around the SplashScreen
 * drawable covers the page until a timeout, and once the page finishes, a close button can be
 * placed on it. splashDialog and _rootSplash are shared between the splash, close-button and
 * removal methods, and all view work is posted to the UI thread.
 */
package de.rennevio.cnsappkit;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CordovaActivity;

public class CNSAPPKit extends CordovaActivity {

    /**
     * Stays true until the first onPause, so the first onResume leaves the link to the
     * onPageFinished path instead of sending it before the page exists.
     */
    private boolean _firstStart = true;
    /**
     * Kept so the close button can later be added next to the splash image, which is this layout's
     * child at index 0.
     */
    private RelativeLayout _rootSplash;
    /**
     * Non-null only while a splash is up; removeSplashScreen resets it, which stops onMessage from
     * adding a close button afterwards.
     */
    private Dialog splashDialog;
    /**
     * Set in onCreate, so getAppContext returns null until an instance has been created, and each
     * newer instance replaces it.
     */
    private static Context _context;

    public static Context getAppContext() {
        return _context;
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = this;
        Intent intent = getIntent();
        Uri intent_uri = intent.getData();        
        String calling_uri = launchUrl;
        // rebuild calling_uri with intent parameters
        if(intent_uri != null) {
            Uri.Builder builder = Uri.parse(calling_uri).buildUpon();
            calling_uri = builder.encodedQuery(intent_uri.getEncodedQuery()).toString();            
        }
        // 10000 ms is the longest the splash stays up unless the close button removes it sooner.
        loadUrl(calling_uri, 10000);
    }


    /**
     * Cordova 3.7 shows its own splash (SplashScreenInternal) instead of calling showSplashScreen;
     * this shows CNSAPPKit's splash, with the SplashScreen drawable, for time ms.
     */
    @Override
    public void loadUrl(String url, int time) {
        // A delay of 0 keeps SplashScreenInternal from showing its splash as well.
        preferences.set("SplashScreenDelay", 0);
        // getIdentifier gives 0 when the SplashScreen preference names no drawable, and then no
        // splash is shown at all.
        splashscreen = getResources().getIdentifier(preferences.getString("SplashScreen", ""), "drawable", getPackageName());
        if (splashscreen != 0) {
            showSplashScreen(time);
        }
        loadUrl(url);
    }

    @Override
    public void removeSplashScreen() {
        if (splashDialog != null && splashDialog.isShowing()) {
            splashDialog.dismiss();
        }
        // Cleared even when the dialog is already gone, so the timeout and a button click can both
        // call this without effect on the second call.
        splashDialog = null;
    }

    @Override
    public Object onMessage(String id, Object data) {
        // On each page finish the pending link is delivered with isResume false, and while the
        // splash is still up the close button is attached to it.
        if (id.equals("onPageFinished")) {
            handleIntentAsJavascript(false);
            if (this.splashDialog != null) {
                this.showCloseButtonForSplashScreen(_rootSplash);
            }
        }
        return super.onMessage(id, data);
    }

    @Override
    public void onPause() {
        _firstStart = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        if (!_firstStart) {
            handleIntentAsJavascript(true);
        }
        super.onResume();
    }

    private void handleIntentAsJavascript(boolean isResume) {
        Intent intent = getIntent();
        Uri intent_uri = intent.getData();
        // Needs both a link and a web view; otherwise the intent is left in place for a later page
        // finish or resume.
        if (intent_uri != null && appView != null) {
            String isResumeString = isResume ? "true" : "false";
            // Escape the URI so it cannot break out of the JavaScript string literal. The WebView
            // percent-decodes a javascript: URL, so % is escaped first and the URI arrives as it is.
            String escapedUri = intent_uri.toString().replace("%", "%25").replace("\\", "\\\\").replace("'", "\\'");
            appView.loadUrlIntoView("javascript:handleOpenURL('" + escapedUri + "', " + isResumeString + ");", false);
            // Replacing the intent with an empty one keeps the same link from being sent again on
            // the next resume or page finish.
            setIntent(new Intent());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Storing the new intent lets the onResume that follows read its link through getIntent
        // and pass it with isResume true.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void showSplashScreen(final int time) {
        Runnable runnable = new Runnable() {
            public void run() {
                // Get reference to display
                Display display = getWindowManager().getDefaultDisplay();

                // Create the layout for the dialog
                ImageView root = new ImageView(CNSAPPKit.this);
                root.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT, 0.0F));
                root.setImageResource(splashscreen);
                root.setScaleType(ImageView.ScaleType.FIT_CENTER);

                _rootSplash = new RelativeLayout(CNSAPPKit.this);
                // A minimum size equal to the display keeps the background colour covering the
                // whole screen around the fitted image.
                _rootSplash.setMinimumHeight(display.getHeight());
                _rootSplash.setMinimumWidth(display.getWidth());
                // Background colour comes from the SplashScreenBackgroundColor preference, black
                // when it is not set.
                _rootSplash.setBackgroundColor(preferences.getInteger("SplashScreenBackgroundColor", Color.BLACK));
                _rootSplash.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                _rootSplash.setGravity(Gravity.CENTER);
                _rootSplash.addView(root);

                splashDialog = new Dialog(CNSAPPKit.this, android.R.style.Theme_Translucent_NoTitleBar);
                // The dialog copies the activity's fullscreen flag so the splash does not show a
                // status bar that the activity hides.
                if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                    splashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                splashDialog.setContentView(_rootSplash);
                splashDialog.setCancelable(false);
                splashDialog.show();

                // Set Runnable to remove splash screen just in case
                Handler handler = new Handler();
                // Fallback dismissal after time ms, whether or not the close button was used.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        removeSplashScreen();
                    }
                }, time);
            }
        };
        this.runOnUiThread(runnable);
    }
    
     protected void showCloseButtonForSplashScreen(final RelativeLayout parentView)
    {
        // The preference value is an asset path for the button image; without it no button is
        // created.
        final String pathForRemoveSplashScreenButtonImage = preferences.getString("CloseSplashScreenButton", null);

        if (pathForRemoveSplashScreenButtonImage != null) {
            Runnable runnable = new Runnable() {
                public void run() {
                    // Create the button
                    Button removeSplashScreenButton = new Button(CNSAPPKit.this);

                    // Set layout rules
                    RelativeLayout.LayoutParams removeSplashScreenButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                    // Calculate the size dynamically according to the screen dpi
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    float density = metrics.density;

                    /*
                     * Find out the size and position of the splash screen image on the
                     * screen so that the button can be placed in relation to it
                     */

                    // Get the reference to the splash screen image and calculate its drawing rectangle
                    ImageView splashScreenView = (ImageView) parentView.getChildAt(0);

                    Rect splashScreenDrawingRect = new Rect();
                    splashScreenView.getDrawingRect(splashScreenDrawingRect);

                    // Get the original bitmap's width and height and calculate ratio
                    Drawable splashScreenDrawable = splashScreenView.getDrawable();
                    float splashScreenOriginalWidth =  splashScreenDrawable.getIntrinsicWidth();
                    float splashScreenOriginalHeight = splashScreenDrawable.getIntrinsicHeight();

                    // An unscrolled view's drawing rect starts at 0,0, so its right and bottom
                    // serve as the view's width and height.
                    float rectWidth = splashScreenDrawingRect.right;
                    float rectHeight = splashScreenDrawingRect.bottom;

                    float widthRatio = rectWidth / splashScreenOriginalWidth;
                    float heightRatio = rectHeight / splashScreenOriginalHeight;

                    int offsetButtonFromTop = 0;
                    int offsetButtonFromRight = 0;

                    // FIT_CENTER scales by the smaller ratio and splits the spare space on the
                    // other axis evenly; e.g. a 1080x1920 view and a 1080x1080 image give ratios 1
                    // and about 1.78, so heightDiff is 840 and the button moves 420 px down to the
                    // image's top edge. Equal ratios leave both offsets at 0.
                    if(heightRatio > widthRatio) {
                        float heightDiff = rectHeight - (splashScreenOriginalHeight * widthRatio);
                        offsetButtonFromTop =(int) (heightDiff / 2);
                    } else if(heightRatio < widthRatio) {
                        float widthDiff = rectWidth - (splashScreenOriginalWidth * heightRatio);
                        offsetButtonFromRight =(int) (widthDiff / 2);
                    }

                    int offsetFromTheSidesInDpi = 0;

                    removeSplashScreenButtonParams.topMargin = offsetFromTheSidesInDpi + offsetButtonFromTop;
                    removeSplashScreenButtonParams.rightMargin = offsetFromTheSidesInDpi + offsetButtonFromRight;

                    // Size
                    removeSplashScreenButtonParams.height = Math.round(25 * density);
                    removeSplashScreenButtonParams.width = Math.round(25 * density);

                    // Position
                    removeSplashScreenButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    removeSplashScreenButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                    removeSplashScreenButton.setLayoutParams(removeSplashScreenButtonParams);

                    // Set the image path specified in config.xml as the background for the button
                    try {
                        // If the asset cannot be opened the button is never added, and the splash
                        // then ends only by its timeout.
                        InputStream buttonImage = getAssets().open(pathForRemoveSplashScreenButtonImage);
                        Drawable buttonBackground = Drawable.createFromStream(buttonImage, null);
                        buttonImage.close();
                        // setBackground exists only from API 16, so older devices use
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            removeSplashScreenButton.setBackgroundDrawable(buttonBackground);
                        } else {
                            removeSplashScreenButton.setBackground(buttonBackground);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Remove the splash screen when the button is clicked
                    removeSplashScreenButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeSplashScreen();
                        }
                    });

                    // Added after the image, so the button draws on top of it at the image's
                    // top-right corner.
                    parentView.addView(removeSplashScreenButton);
                }
            };
            this.runOnUiThread(runnable);
        }
    }
}
