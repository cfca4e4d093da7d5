/*
 * Hosts a WebBluetoothView inside a React Native view and loads a URL built from three props. Each
 * setter stores its value and calls visitSource, which returns early until baseUrl, partnerInfo
 * and userInfo are all non-null. It then reads the maps into User and Partner objects and asks
 * UrlBuilder for the address. The first successful build creates and attaches the web view, and
 * later builds reload that same view. A wrapping WebViewClient reports each navigation to
 * JavaScript as onNavigationStateChange.
 */
package com.galrazo.cyroren;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.galrazo.R;
import com.galrazo.utils.BridgeUtils;
import static com.galrazo.cyroren.CyrorenWebBLEManager.ON_NAVIGATION_STATE_CHANGE;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.cyroren.library.webble.WebBluetoothView;

import java.util.HashMap;

public class CyrorenWebBLEView extends RelativeLayout {

  private FrameLayout rootView;
  private WebBluetoothView webBluetoothView;
  private ThemedReactContext context;

  private String baseUrl = null;
  private ReadableMap partnerInfo = null;
  private ReadableMap userInfo = null;

  public CyrorenWebBLEView(Context context) {
    super(context);
    init(context);
  }

  public void init(Context context) {
    // The cast holds because the manager constructs this view with a ThemedReactContext. The field
    // is needed later for getCurrentActivity and for sending events.
    this.context = (ThemedReactContext) context;
    // attachToRoot is false, so the inflated layout is returned rather than added, and addView
    // below attaches it exactly once.
    rootView = (FrameLayout) LayoutInflater.from(this.context)
        .inflate(R.layout.cyroren_web_ble, this, false);

    this.addView(rootView);
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;

    visitSource();
  }

  public void setPartnerInfo(ReadableMap partnerInfo) {
    this.partnerInfo = partnerInfo;

    visitSource();
  }

  public void setUserInfo(ReadableMap userInfo) {
    this.userInfo = userInfo;

    visitSource();
  }

  public void visitSource() {
    // Props arrive one setter at a time and in any order, so the first calls return here. Once all
    // three are set, every later prop change rebuilds the URL.
    if (userInfo == null || partnerInfo == null || baseUrl == null) {
      return;
    }

    // User
    String email = userInfo.hasKey("email") ? userInfo.getString("email") : "";
    String password = userInfo.hasKey("password") ? userInfo.getString("password") : "";
    String locale = userInfo.hasKey("locale") ? userInfo.getString("locale") : "";
    long birthdate =  userInfo.hasKey("birthdate") ? userInfo.getInt("birthdate") : 0;
    int gender = userInfo.hasKey("gender") ? userInfo.getInt("gender") : 0;
    int height = userInfo.hasKey("height") ? userInfo.getInt("height") : 0;
    double weight = userInfo.hasKey("weight") ? userInfo.getDouble("weight") : 0;

    User user = new User(email, password, locale, birthdate, gender, height, weight);

    // Partner Info
    String clientId = partnerInfo.hasKey("clientId") ? partnerInfo.getString("clientId") : "";
    String secret = partnerInfo.hasKey("secret") ? partnerInfo.getString("secret") : "";
    String redirectUri = partnerInfo.hasKey("redirectUri") ? partnerInfo.getString("redirectUri") : "";
    String shortname = partnerInfo.hasKey("shortname") ? partnerInfo.getString("shortname") : "";
    String state = partnerInfo.hasKey("state") ? partnerInfo.getString("state") : "";

    Partner partner = new Partner(clientId, secret, redirectUri, shortname, state);

    String webBleUrl = new UrlBuilder().buildUrl(user, partner, baseUrl);

    // A null result from buildUrl leaves the view unchanged, so nothing is created or loaded.
    if (webBleUrl != null) {
      if (webBluetoothView == null) {

        RelativeLayout.LayoutParams webBluetoothParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );

        webBluetoothView = new WebBluetoothView(context.getCurrentActivity());
        webBluetoothView.setLayoutParams(webBluetoothParams);
        webBluetoothView.setFocusable(true);
        webBluetoothView.setFocusableInTouchMode(true);
        webBluetoothView.loadUrl(webBleUrl);

        this.addView(webBluetoothView);
        // Set once, so each navigation sends one event; it hands every callback on to the
        // view's own client.
        webBluetoothView.setWebViewClient(
            new CustomWebViewClient(this, webBluetoothView.getWebViewClient()));
      } else {
        // Repeated prop changes reload the existing web view instead of adding another child.
        webBluetoothView.loadUrl(webBleUrl);
      }
    }
  }

  /**
   * Wraps the client the WebBluetoothView already had. The overridden callbacks are forwarded to
   * it, and the only addition is the navigation event.
   */
  private class CustomWebViewClient extends WebViewClient {
    private final CyrorenWebBLEView webBLEView;
    private final WebViewClient client;

    private CustomWebViewClient(CyrorenWebBLEView webBLEView, WebViewClient client) {
      this.webBLEView = webBLEView;
      this.client = client;
    }

    /**
     * Every navigation is reported to JavaScript with its url. The view's own client still
     * decides whether the WebView loads the page.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
      sendNavigationEvent(url);
      return client.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Both callbacks emit the same event.
      sendNavigationEvent(request.getUrl().toString());
      return client.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      client.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      client.onPageFinished(view, url);
    }

    /**
     * Builds a one-entry map with the key "url" and sends it with the outer view as the event's
     * source, under the onNavigationStateChange name.
     */
    private void sendNavigationEvent(final String url) {
      HashMap<String, Object> event = new HashMap<String, Object>() {{
        put("url", url);
      }};

      BridgeUtils.sendEventToJavascript(this.webBLEView, context, ON_NAVIGATION_STATE_CHANGE, event);
    }
  }
}
