/*
 * Drives the package's module, view manager and view through ReactHost the way React Native would,
 * checking registration, when the page loads, what the loaded URL carries and which events reach
 * JavaScript. Props are set one at a time in a chosen order to show that the page stays unloaded
 * until base URL, partner and user are all present, and that it reloads whenever one of them
 * changes. The signed user data is read back by decrypting query parameters with AES-GCM in
 * signedParams, so any change to the key, IV or tag layout makes these tests fail.
 */
package com.galrazo.cyroren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.JavaOnlyMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReactHost.JavaOnlyArguments.class)
public class CyrorenWebBLETest {
  /**
   * The loaded URL must equal this once its query is cleared, so it carries no query of its own.
   */
  private static final String BASE = "https://partner.example.com/connect";
  /**
   * The first 16 characters of secret are the AES key that signedParams decrypts with, while
   * clientId, redirectUri and state come back as plain query parameters.
   */
  private final JavaOnlyMap partner = JavaOnlyMap.of("clientId", "client-1", "secret", "0123456789abcdef-secret",
      "redirectUri", "https://app.example.com/done", "shortname", "example", "state", "s1");
  /**
   * Height and weight check the measures conversion: 170 comes back as 170, but 65.5 comes back as
   * 6550, so weight is scaled by 100.
   */
  private final JavaOnlyMap user = JavaOnlyMap.of("email", "ann@example.com", "password", "pass",
      "locale", "en_US", "birthdate", 631152000, "gender", 1, "height", 170, "weight", 65.5);
  /**
   * JUnit builds a new instance for each test, so every test gets a fresh host and its own empty
   * event list.
   */
  private final ReactHost host = new ReactHost();

  @Test
  public void packageRegistersTheModuleAndTheManagerWithBubblingEvents() {
    assertEquals("CyrorenWebBLEModule",
        new CyrorenWebBLEPackage().createNativeModules(host.reactContext).get(0).getName());
    assertEquals("CyrorenWebBLE", host.manager.getName());
    Map<String, Object> events = host.manager.getExportedCustomBubblingEventTypeConstants();
    for (String name : List.of("onFinish", "onNavigationStateChange")) {
      // Each exported entry must have exactly this shape, with the bubbled registration name equal
      // to the event name.
      assertEquals(Map.of("phasedRegistrationNames", Map.of("bubbled", name)), events.get(name));
    }
  }

  @Test
  public void loadsTheSignedPageOnceAllPropsAreSetAndReloadsOnChange() throws Exception {
    CyrorenWebBLEView view = host.createView(5);
    host.setProps(view, "userInfo", user);
    // This partner has only a short secret and no client fields, and even after baseUrl is added
    // the page stays unloaded.
    host.setProps(view, "partnerInfo", JavaOnlyMap.of("secret", "too short"));
    assertNull(ReactHost.page(view));
    host.setProps(view, "baseUrl", BASE);
    assertNull(ReactHost.page(view));
    // This is the first point where all three props are valid, so this call creates and loads the
    // page.
    host.setProps(view, "partnerInfo", partner);
    Uri url = Uri.parse(shadowOf(ReactHost.page(view)).getLastLoadedUrl());
    // Clearing the query shows that the base URL is used unchanged, with the parameters appended
    // to it.
    assertEquals(BASE, url.buildUpon().clearQuery().build().toString());
    assertEquals(List.of("client-1", "https://app.example.com/done", "s1"), List.of(url.getQueryParameter("client_id"),
        url.getQueryParameter("redirect_uri"), url.getQueryParameter("state")));
    JSONObject params = signedParams(url);
    assertEquals("ann@example.com 1a1dc91c907325c69271ddf0c944bc72 en_US 631152000 1 example",
        String.join(" ", params.getString("email"), params.getString("password"), params.getString("preflang"),
            params.getString("birthdate"), params.getString("gender"), params.getString("shortname")));
    JSONArray measures = new JSONArray(params.getString("measures"));
    assertEquals(170, measures.getJSONObject(0).getInt("value"));
    // 65.5 × 100 = 6550, read back as an integer.
    assertEquals(6550, measures.getJSONObject(1).getInt("value"));

    // Changing a single prop on a loaded view reloads it with the new base, and client_id stays
    // the first parameter.
    host.setProps(view, "baseUrl", "https://partner.example.com/other");
    assertTrue(shadowOf(ReactHost.page(view)).getLastLoadedUrl().startsWith("https://partner.example.com/other?client_id=client-1&"));
    // A userInfo without a password still reloads the page rather than leaving it unloaded.
    host.setProps(view, "userInfo", JavaOnlyMap.of("email", "ann@example.com"));
    assertEquals("d47674ac2c7e54972b55dccb0338e717", // MD5 of an empty password
        signedParams(Uri.parse(shadowOf(ReactHost.page(view)).getLastLoadedUrl())).getString("password"));
  }

  /**
   * The IV is the raw UTF-8 bytes of the iv parameter, while signature and tag are Base64. Java's
   * GCM decryption expects the 128-bit tag appended to the ciphertext, which is why tag is written
   * after signature. doFinal throws if the key, IV or tag do not match, and that fails the calling
   * test.
   */
  private static JSONObject signedParams(Uri url) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.UTF_8), "AES"),
        new GCMParameterSpec(128, url.getQueryParameter("iv").getBytes(StandardCharsets.UTF_8)));
    ByteArrayOutputStream sealed = new ByteArrayOutputStream();
    sealed.write(Base64.getDecoder().decode(url.getQueryParameter("signature")));
    sealed.write(Base64.getDecoder().decode(url.getQueryParameter("tag")));
    return new JSONObject(new String(cipher.doFinal(sealed.toByteArray()), StandardCharsets.UTF_8));
  }

  @Test
  public void eachNavigationSendsOneEventAndTheLibraryClientStillRuns() throws Exception {
    CyrorenWebBLEView view = host.createView(42);
    // Setting all three props in one update loads the page at once.
    host.setProps(view, "baseUrl", BASE, "partnerInfo", partner, "userInfo", user);
    // The second update reloads the page, and the event list asserted below shows that neither
    // load sends a navigation event.
    host.setProps(view, "baseUrl", BASE + "/again");
    WebView page = ReactHost.page(view);
    WebViewClient client = shadowOf(page).getWebViewClient();
    // The return value for an ordinary https URL is not checked, only the event it sends.
    client.shouldOverrideUrlLoading(page, "https://partner.example.com/step-2");
    // The client claims the custom scheme by returning true, yet the navigation is still reported.
    assertTrue(client.shouldOverrideUrlLoading(page, "cyroren-bd2://open"));
    assertEquals(List.of("42 onNavigationStateChange {url=https://partner.example.com/step-2}",
        "42 onNavigationStateChange {url=cyroren-bd2://open}"), host.events);
    // Starting a page makes the client evaluate the polyfill.js asset exactly as stored. It is
    // compared here with the asset bytes decoded in the platform's default charset.
    client.onPageStarted(page, BASE, null);
    String polyfill = new String(RuntimeEnvironment.getApplication().getAssets().open("polyfill.js").readAllBytes());
    assertEquals(polyfill, shadowOf(page).getLastEvaluatedJavascript());
  }
}
