package org.velriren.ee.commons;

import java.net.HttpURLConnection;
import java.net.URL;

public class IDEUtils {

  private IDEUtils() {
  }

  /**
   * Returns the first IDE whose plugin answers, in declaration order. NONE is always available, so
   * it is the fallback.
   */
  public static IDE isPlugin() {
    for (IDE value : IDE.values()) {
      if (value.isAvailable()) {
        return value;
      }
    }
    return IDE.NONE;
  }

  public enum IDE {

    /**
     * NONE's port of -1 marks it available from construction, so it is never pinged.
     */
    ECLIPSE(18795), IDEA(18785), VISUALSTUDIO(18786), NONE(-1);

    int port;

    boolean available;

    IDE(int port) {
      this.port = port;
      if (port == -1) {
        this.available = true;
      }
    }

    public int getPort() {
      return port;
    }

    /**
     * Checks the plugin until it answers; a positive result is kept
     */
    public boolean isAvailable() {
      if (!available) {
        setAvailable(isPluginAvailable());
      }
      return available;
    }

    public void setAvailable(boolean available) {
      this.available = available;
    }

    private boolean isPluginAvailable() {
      try {
        URL url = new URL(String.format("http://127.0.0.1:%s/ping", port));
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // A 50 ms connect timeout and a 1 s read timeout keep the localhost probe short, and any
        // error counts as unavailable.
        con.setConnectTimeout(50);
        con.setReadTimeout(1000);
        con.setRequestMethod("GET");
        return con.getResponseCode() == 200;
      } catch (Exception e) {
      }
      return false;
    }

  }

}
