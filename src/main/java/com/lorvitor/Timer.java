/*
 * Drives an animation listener along a chain: tick first ticks the next timer, then advances this
 * one's elapsed time and position and passes the listener the old and new elapsed times and
 * position as a fraction of duration.
 */
package com.lorvitor;

import unnamed.Context;
import unnamed.NodeSource;

public final class Timer {

  public final void tick(NodeSource source, int delta, Context context) {
    if (next != null) {
      next.tick(source, delta, context);
    }
    int tmpElapsed = elapsed;
    elapsed += delta;
    if (listener == null) {
      return;
    }
    if (forward) {
      position += delta;
    } else {
      position -= delta;
    }
    // Looping wraps elapsed by loopLength; otherwise it holds at loopLength and position starts
    // counting back down.
    while (elapsed >= listener.loopLength) {
      if (looping) {
        elapsed -= listener.loopLength;
      } else {
        elapsed = listener.loopLength;
        forward = false;
        if (position > duration) {
          position = duration;
        }
        break;
      }
    }
    // Position 250 of duration 500 gives 0.5; a negative fraction skips the listener.
    fraction = position >= duration ? 1 : (float) position / (float) duration;
    if ((fraction == 1) && looping) {
      next = null;
    }
    if (fraction < 0) {
      return;
    }
    listener.animate(source, tmpElapsed, elapsed, fraction, context);
  }

  Timer next;
  private int duration = 500;
  public boolean looping = false;
  public float fraction = 0;
  public int index = -1;
  public unnamed.Animation listener;
  private int position, elapsed;
  private boolean forward = true;

  public Timer(int index, int duration, boolean looping) {
    this.index = index;
    this.duration = duration;
    this.looping = looping;
  }
}
