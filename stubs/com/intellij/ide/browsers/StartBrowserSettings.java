// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ide.browsers;

public class StartBrowserSettings {
  private boolean mySelected;
  private String myBrowser;
  private String myUrl;
  private boolean myStartJavaScriptDebugger;

  public boolean isSelected() {
    return mySelected;
  }

  public void setSelected(boolean selected) {
    mySelected = selected;
  }

  /**
   * The browser is a plain string here, whereas the IDE's class holds a WebBrowser.
   */
  public String getBrowser() {
    return myBrowser;
  }

  public void setBrowser(String browser) {
    myBrowser = browser;
  }

  public String getUrl() {
    return myUrl;
  }

  public void setUrl(String url) {
    myUrl = url;
  }

  public boolean isStartJavaScriptDebugger() {
    return myStartJavaScriptDebugger;
  }

  public void setStartJavaScriptDebugger(boolean startJavaScriptDebugger) {
    myStartJavaScriptDebugger = startJavaScriptDebugger;
  }
}
