package com.galrazo.cyroren;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Module without bridge methods. It only registers the name "CyrorenWebBLEModule".
 */
public class CyrorenWebBLEModule extends ReactContextBaseJavaModule {

  private static final String CLASS = "CyrorenWebBLEModule";


  public CyrorenWebBLEModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return CLASS;
  }
}
