/*
 * Exposes the native CyrorenWebBLEView to React Native as a component. createViewInstance builds
 * the view, and the three prop setters forward baseUrl, partnerInfo and userInfo to whichever view
 * instance React passes in. It also declares the two bubbling event names, onFinish and
 * onNavigationStateChange, that views may send to JavaScript.
 */
package com.galrazo.cyroren;

import com.galrazo.utils.BridgeUtils;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * View manager registered as "CyrorenWebBLE". Each prop setter forwards to the view, which starts
 * loading only once all three props have been set.
 */
public class CyrorenWebBLEManager extends SimpleViewManager<CyrorenWebBLEView> {

  private static final String REACT_CLASS = "CyrorenWebBLE";

  /**
   * Holds only the most recently created view; the prop setters use their view argument instead,
   * so separate instances keep separate props.
   */
  private CyrorenWebBLEView cyrorenWebBLEView;

  static final String ON_FINISH = "onFinish";
  static final String ON_NAVIGATION_STATE_CHANGE = "onNavigationStateChange";

  @Override
  protected CyrorenWebBLEView createViewInstance(ThemedReactContext themedReactContext) {
    cyrorenWebBLEView = new CyrorenWebBLEView(themedReactContext);
    return cyrorenWebBLEView;
  }

  @ReactProp(name = "baseUrl")
  public void setBaseUrl(CyrorenWebBLEView view, String baseUrl) {
    view.setBaseUrl(baseUrl);
  }

  @ReactProp(name = "partnerInfo")
  public void setPartnerInfo(CyrorenWebBLEView view, ReadableMap partnerInfo) {
    view.setPartnerInfo(partnerInfo);
  }

  @ReactProp(name = "userInfo")
  public void setUserInfo(CyrorenWebBLEView view, ReadableMap userInfo) {
    view.setUserInfo(userInfo);
  }

  @Nullable
  @Override
  public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
    // BridgeUtils turns this name list into the event map React reads. ON_NAVIGATION_STATE_CHANGE
    // is also the name the view sends on each navigation.
    return BridgeUtils.getEventMap(Arrays.asList(
        ON_FINISH,
        ON_NAVIGATION_STATE_CHANGE
    ));
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

}
