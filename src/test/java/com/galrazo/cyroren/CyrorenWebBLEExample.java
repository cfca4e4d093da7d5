/*
 * A Robolectric example that has ReactHost create the React Native view and set its partner and
 * user props. It then prints the URL the view loaded and makes the view's WebView navigate.
 */
package com.galrazo.cyroren;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Start of the React Native plug-in. ReactHost stands in for React Native: it creates the view
 * through the package's manager and sets its props; the example prints the signed URL the view
 * loaded, makes the page navigate and prints what JavaScript received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReactHost.JavaOnlyArguments.class)
public class CyrorenWebBLEExample {
  @Test
  public void signedPartnerPage() {
    ReactHost host = new ReactHost();
    CyrorenWebBLEView view = host.createView(11);
    // Props are passed as alternating names and values.
    host.setProps(view,
        "baseUrl", "https://partner.example.com/connect",
        "partnerInfo", JavaOnlyMap.of("clientId", "client-1", "secret", "0123456789abcdef-partner-secret",
            "redirectUri", "https://app.example.com/done", "shortname", "example", "state", "s1"),
        "userInfo", JavaOnlyMap.of("email", "ann@example.com", "password", "pass", "locale", "en_US",
            "birthdate", 631152000, "gender", 1, "height", 170, "weight", 65.5));

    WebView page = ReactHost.page(view);
    System.out.println("loaded: " + shadowOf(page).getLastLoadedUrl());
    // Calls the client directly, as a link to the partner site's next step would, and the return
    // value is not used.
    shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://partner.example.com/step-2");
  }
}
