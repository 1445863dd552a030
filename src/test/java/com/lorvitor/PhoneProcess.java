package com.lorvitor;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: the MIDlet in a JVM of its own, which exits 0 once the MIDlet has ended. */
public final class PhoneProcess {
  public static void main(String[] args) throws Exception {
    GameCanvas.serverHost = "localhost";
    GameCanvas.serverPort = Integer.parseInt(args[0]);
    Headless.main(new String[] {"--appclassloader", "system", "com.lorvitor.Main"});
    while (MIDletBridge.getMIDletContext(Main.instance) != null) {
      Thread.sleep(50);
    }
    System.exit(0);
  }
}
