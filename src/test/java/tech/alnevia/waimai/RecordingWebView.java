package tech.alnevia.waimai;

import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView keeps only the last URL; this keeps every URL the app loads, in order
 * (robolectric.properties names it).
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<String> URLS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        URLS.add(url);
        super.loadUrl(url);
    }
}
