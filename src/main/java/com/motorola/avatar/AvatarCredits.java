/*
 * Activity that shows an HTML credits page in a WebView and scrolls it automatically. The
 * constructor builds a Runnable that every 33 ms moves the view down 2 pixels unless a finger is
 * down or the scroll position has reached 7857, and then reposts itself. onCreate starts that
 * Runnable and onDestroy removes it. The page comes from a file under the app's data directory
 * whose name is stored in the "lua.PREFS_ABOUT" preference, and that file's folder serves as the
 * base URI so relative references in the page resolve.
 */
package com.motorola.avatar;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class AvatarCredits extends CloudLockActivity {
    
    private final int scrollSpeed = 2;
    private final int scrollDelay = 33;
    private final int final_height = 7857; // TODO: replace hardcoded value;

    private Handler mHandler;
    private boolean mTouch;
    private Runnable mScrollDown;
    
    public AvatarCredits() {
        mHandler = new Handler();
        mTouch = false;
        mScrollDown = new Runnable()
        {
            @Override
            public void run() {    
                WebView webview = (WebView) findViewById(R.id.credit_text);
                // The Runnable keeps reposting after the end is reached, so scrolling resumes if
                // the user drags back above the limit.
                if(webview.getScrollY() < final_height && !mTouch) {
                    webview.scrollBy(0, scrollSpeed);
                }
                mHandler.postDelayed(this, scrollDelay);
            }
        };
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    
        Utils.disablePixelPipe(getWindow().getAttributes());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);
        WebView htmlTextView = (WebView) findViewById(R.id.credit_text);
        // The long click is consumed and then disabled, so a long press starts no selection or
        // context menu.
        htmlTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        htmlTextView.setLongClickable(false);
        
        htmlTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Returning false lets the WebView still handle the gesture, so the user can drag
                // by hand while auto-scrolling is paused.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    mTouch = true;
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    mTouch = false;
                }
                return false;
            }
        });

        String creditsFile = Prefs.get("lua.PREFS_ABOUT", null);
        String creditsFilePath = getApplicationContext().getApplicationInfo().dataDir + "/" + creditsFile;
        File f = new File(creditsFilePath);
        String creditsFileBaseUri = "file://" + f.getParent() + "/";
        String htmlText = readFileAsString(creditsFilePath);

        htmlTextView.loadDataWithBaseURL(creditsFileBaseUri, htmlText, "text/html", "utf-8", null);
        
        mHandler.postDelayed(mScrollDown, scrollDelay);
    }
    
    protected void onDestroy() {
        mHandler.removeCallbacks(mScrollDown);
        super.onDestroy();
    }
    
    /**
     * Lines are concatenated without separators. Any exception, such as a missing file, makes the
     * result null rather than partial text.
     */
    private String readFileAsString(String filePath) {
        String s = "";
        try {
            BufferedReader reader = new BufferedReader(new FileReader(filePath));
            String line;
            while ((line = reader.readLine()) != null) {
                s += line;
            }
            reader.close();
        } catch (Exception e) {
            s = null;
        }
        return s;
    }
}
