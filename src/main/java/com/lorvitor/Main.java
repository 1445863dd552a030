/*
 * MIDlet entry point: the constructor publishes itself, the display and a new GameCanvas as
 * statics for other classes, and startApp shows that canvas.
 */
package com.lorvitor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

  public final void quit() {
    destroyApp(false);
    notifyDestroyed();
  }

  public Main() {
    instance = this;
    display = Display.getDisplay(this);
    canvas = new GameCanvas();
  }

  public void pauseApp() {
  }

  public void startApp() {
    display.setCurrent(canvas);
  }

  protected void destroyApp(boolean unconditional) {
    Display.getDisplay(this).setCurrent(null);
  }

  static Main instance;
  static Display display;
  public static GameCanvas canvas;
}
