/*
 * Helpers for React Native native views. One builds the event-registration map that a view manager
 * exports, and the other emits an event from a view to JavaScript. The names passed to both must
 * match, or the JavaScript handler never receives the event.
 */
package com.galrazo.utils;

import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeUtils {

  /**
   * Registers each event name as a bubbling event whose JavaScript handler has the same name.
   */
  public static Map<String, Object> getEventMap(List<String> eventNames) {
    MapBuilder.Builder<String, Object> builder = MapBuilder.builder();
    for (String eventName : eventNames) {
      builder.put(eventName,
          MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", eventName)));
    }
    return builder.build();
  }

  /**
   * Sends the event to JavaScript for the view's id; each value goes as a string.
   */
  public static void sendEventToJavascript(View view, ThemedReactContext context, String eventName,
      HashMap<String, Object> event) {
    WritableMap payload = Arguments.createMap();
    for (Map.Entry<String, Object> entry : event.entrySet()) {
      // String.valueOf turns null into the text "null" and numbers into decimal text, so
      // JavaScript receives every value as a string.
      payload.putString(entry.getKey(), String.valueOf(entry.getValue()));
    }
    context.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), eventName, payload);
  }
}
