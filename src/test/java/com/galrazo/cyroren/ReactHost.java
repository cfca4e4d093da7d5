/*
 * Builds the minimal React Native environment the tests need in one constructor: a real activity
 * from Robolectric, a resumed React context, a themed context whose JavaScript modules are
 * recording proxies, and the package's first view manager. Tests then create views and push props
 * only through that manager, as React Native does, and read emitted events back as "tag name
 * payload" strings.
 */
package com.galrazo.cyroren;

import android.app.Activity;
import android.webkit.WebView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for React Native, which can't run here: an activity with its React contexts, the
 * package's view manager, props set the way React Native sets them, and in place of the
 * JavaScript runtime an event emitter that keeps and prints what it receives.
 */
public class ReactHost {

  /** React Native's native maps can't load on a JVM: Java-only maps stand in for them. */
  @Implements(Arguments.class)
  public static class JavaOnlyArguments {
    @Implementation
    public static WritableMap createMap() {
      return new JavaOnlyMap();
    }
  }

  public final List<String> events = new ArrayList<>();
  public final ReactApplicationContext reactContext;
  public final ThemedReactContext themedContext;
  public final ViewManager manager;

  public ReactHost() {
    // setup() drives the activity through create, start and resume so it can host views.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    reactContext = new ReactApplicationContext(activity);
    // Marks the host as resumed with this activity before any view is created from it.
    reactContext.onHostResume(activity);
    themedContext = new ThemedReactContext(reactContext, activity) {
      @Override
      @SuppressWarnings("unchecked")
      public <T extends JavaScriptModule> T getJSModule(Class<T> module) {
        // Any JavaScript module the view asks for is answered by a proxy. The proxy reads the
        // first three arguments as an event emitter's receive call would pass them: view tag,
        // event name and payload map.
        return (T) Proxy.newProxyInstance(module.getClassLoader(), new Class<?>[] {module},
            (proxy, method, args) -> {
              String event = args[0] + " " + args[1] + " " + args[2];
              System.out.println("JavaScript received: " + event);
              events.add(event);
              // Returning null is enough because event calls return nothing.
              return null;
            });
      }
    };
    // The first manager is taken to be the CyrorenWebBLE one, and the test checks its name.
    manager = new CyrorenWebBLEPackage().createViewManagers(reactContext).get(0);
  }

  public CyrorenWebBLEView createView(int reactTag) {
    // No initial props, state or responder handler are passed; props arrive later through
    // setProps.
    return (CyrorenWebBLEView) manager.createView(reactTag, themedContext, null, null, null);
  }

  public void setProps(CyrorenWebBLEView view, Object... keysAndValues) {
    // keysAndValues alternates key and value, and all pairs in one call are applied as a single
    // update, the same as one React render.
    manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(keysAndValues)));
  }

  /** The view's page, once all its props have made it load. */
  public static WebView page(CyrorenWebBLEView view) {
    // Before it loads, the view has at most one child, and the WebView is added as the second
    // child at index 1.
    return view.getChildCount() > 1 ? (WebView) view.getChildAt(1) : null;
  }
}
