/*
 * Checks how Timer's tick advances the fraction of a single timer and of a chain of timers, each
 * timer carrying an Animation as its listener.
 */
package com.lorvitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import com.lorvitor.Phone.Bytes;

import unnamed.Animation;

public class TimerTest {

  private static Timer timer(int duration, boolean looping) throws Exception {
    Timer timer = new Timer(1, duration, looping);
    // loop 1000 ms, one translation key on a bone the tests never reach (no node source)
    timer.listener = new Animation(new ByteArrayInputStream(new Bytes().s(1000).b(1).b(255, 0).s(1).s(0).f(1, 2, 3).get()));
    return timer;
  }

  @Test
  public void chainedTimersTickFirstAndALoopEndingItsFadeDropsThem() throws Exception {
    Timer head = timer(500, true);
    head.next = timer(1000, false);
    // 250 ms is half of the 500 ms head and a quarter of the 1000 ms timer chained after it.
    head.tick(null, 250, null);
    assertEquals(0.5f, head.fraction, 0);
    assertEquals(0.25f, head.next.fraction, 0);
    // The head's loop reaches 1, and the timer behind it is dropped from the chain.
    head.tick(null, 250, null);
    assertEquals(1, head.fraction, 0);
    assertNull(head.next);
  }

  @Test
  public void nonLoopingRunReversesAfterTheLoopAndEndsBelowZero() throws Exception {
    Timer timer = timer(500, false);
    // Twice the duration leaves the fraction at 1; the next 250 ms brings it back to 0.5, and 300
    // ms more takes it below zero.
    timer.tick(null, 1000, null);
    assertEquals(1, timer.fraction, 0);
    timer.tick(null, 250, null);
    assertEquals(0.5f, timer.fraction, 0);
    timer.tick(null, 300, null);
    assertTrue(timer.fraction < 0);
  }
}
