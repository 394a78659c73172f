package au.com.belvivik.msign.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CustomWebView extends WebView {

    public CustomWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // keep parent views from intercepting touches meant for the web content
        requestDisallowInterceptTouchEvent(true);
        // Requested on every event because a parent clears the flag at the start of each new
        // gesture.
        return super.onTouchEvent(event);
    }
}
