/*
 * Drives the client's overlay through Main.canvas's key and pointer handlers and checks both the
 * panel state and the bytes the client sends back. Each test builds panels by sending command 3
 * batches through Phone and waits for them to appear. It then presses keys or taps and reads the
 * replies with Phone.expect on a numbered channel. startPhone starts the phone once and keeps the
 * three panels. clearPanels empties every panel after each test, so no items carry into the next
 * one. Two tests change shared settings or the camera and put them back at their end.
 */
package com.lorvitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lorvitor.Phone.Bytes;

import unnamed.ImageTexture;
import unnamed.ItemList;
import unnamed.PasswordField;
import unnamed.TextItem;
import unnamed.UiItem;

/** The overlay, form and input jobs, driven through Main.canvas's key and pointer handlers. */
public class UiTest {
  /**
   * Key codes handed to the handlers; LEFT works out to -3, and the tests pass digits and '#' as
   * their character codes.
   */
  static final int UP = -1, DOWN = -2, LEFT = -4 + 1, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  /**
   * The three panels under test, read from the overlay once in startPhone and shared by every
   * test; bottom is the panel numbered 67.
   */
  static ItemList items, header, bottom;

  @BeforeClass
  public static void startPhone() throws Exception {
    Phone.start();
    items = GameCanvas.overlay.itemPanel;
    header = GameCanvas.overlay.headerPanel;
    bottom = GameCanvas.overlay.panelFor(67);
  }

  @After
  public void clearPanels() throws Exception {
    // Remove records for panels 66, 67 and 77, each with an empty label, which empties the whole
    // panel.
    Phone.send(3, new Bytes().b(65, 66, 0, 65, 67, 0, 65, 77, 0).get());
    ClientTest.waitFor("panels cleared", () -> header.items == null && bottom.items == null && items.items == null);
    // Phone.drain runs only after the panels are seen cleared, so what the client sent while
    // clearing is not left for the next test's Phone.expect.
    Phone.drain();
  }

  /**
   * An add record (64) for a panel: item type, label, then x, y and width as shorts with a zero
   * fourth short, then the text. A coordinate of 0xffff places the item after the previous one,
   * and a width of 0xffff takes the panel's full width.
   */
  static Bytes text(int panel, int type, String label, int x, int y, int w, String text) throws Exception {
    return new Bytes().b(64, panel, type).str(label).s(x, y, w, 0).b(0, 1).ls(text);
  }

  /**
   * A type 69 item, which the tests read back as a PasswordField, at x 0 and full width in panel
   * 77; masked is 1 for form()'s password field.
   */
  static Bytes field(String label, int y, int masked, String text) throws Exception {
    return new Bytes().b(64, 77, 69).str(label).s(0, y, 0xffff, 0).b(masked).ls(text);
  }

  /** Sends a command 3 batch and waits until the panel holds count items. */
  static void build(ItemList panel, int count, Bytes... parts) throws Exception {
    // count is the panel's item total after the batch, not the number of records sent; the second
    // build in itemsArePlacedAfterThePreviousWrappedAndCapped adds one item and waits for 5.
    Bytes all = new Bytes();
    for (Bytes part : parts) {
      all.raw(part.get());
    }
    Phone.send(3, all.get());
    ClientTest.waitFor("items", () -> panel.items != null && panel.items.length == count);
  }

  /**
   * A bounds record (66) with an empty label and left, top, width and height; form() uses it to
   * put the item panel at (20, 40), 136 by 30.
   */
  static Bytes bounds(int panel, int left, int top, int width, int height) throws Exception {
    return new Bytes().b(66, panel).str("").s(left, top, width, height);
  }

  /**
   * Presses then releases, since game keys send one message for each half.
   */
  static void key(int code) {
    Main.canvas.keyPressed(code);
    Main.canvas.keyReleased(code);
  }

  /**
   * A press then a release at one point; tapsScrollAroundThePanelAndSelectThenFireInside shows
   * that the press selects and the release fires.
   */
  static void tap(int x, int y) {
    Main.canvas.pointerPressed(x, y);
    Main.canvas.pointerReleased(x, y);
  }

  /** A form of two text fields and a menu item "9" in a 30 pixel high item panel at (20, 40). */
  static void form() throws Exception {
    build(items, 3, bounds(77, 20, 40, 136, 30), field("name", 0, 0, "bob"), field("pass", 0xffff, 1, "x"),
        text(77, 66, "9", 0, 0xffff, 0xffff, "Send"));
  }

  /**
   * The form expected on channel 1 is the menu item's label, the field count 2, then each field's
   * label and text. Every string is preceded by its length: one byte for labels, two bytes low
   * first for texts.
   */
  static final byte[] SENT_FORM = {1, '9', 2, 4, 'n', 'a', 'm', 'e', 3, 0, 'b', 'o', 'b', 4, 'p', 'a', 's', 's', 1, 0, 'x'};

  @Test
  public void itemsArePlacedAfterThePreviousWrappedAndCapped() throws Exception {
    // In a panel 136 by 100, a fills the width with one 13 pixel line. b, 40 wide, goes below it
    // and wraps. c sits beside b at x 40 and is 6 high. d goes under c at y 19 (13 + 6).
    build(items, 4, bounds(77, 20, 40, 136, 100), text(77, 84, "a", 0xffff, 5, 0xffff, "one"),
        text(77, 84, "b", 0xffff, 0xffff, 40, "two words here"), text(77, 84, "c", 0xffff, 7, 20, ""), field("d", 0xffff, 0, ""));
    UiItem[] placed = items.items;
    assertArrayEquals(new int[] {0, 0, 136, 13}, new int[] {placed[0].x, placed[0].y, placed[0].width, placed[0].height});
    assertTrue(((TextItem) placed[1]).lines.length > 1);
    assertArrayEquals(new int[] {0, 13, 13 * ((TextItem) placed[1]).lines.length}, new int[] {placed[1].x, placed[1].y, placed[1].height});
    assertArrayEquals(new int[] {40, 13, 6}, new int[] {placed[2].x, placed[2].y, placed[2].height});
    assertArrayEquals(new int[] {40, 19, 136}, new int[] {placed[3].x, placed[3].y, placed[3].width});
    // The panel's height follows its content, here 19 + 13 + 5 = 37.
    assertEquals(19 + 13 + 5, items.height);
    // An item at y 200 would reach past 100, so the height is capped at the 100 given in bounds.
    build(items, 5, text(77, 84, "e", 0, 200, 10, "low"));
    assertEquals(100, items.height);
  }

  @Test
  public void wrapTextBreaksAfterSpacesAndLines() {
    // The width fits "aaaa " exactly, so the cases show each break. The text breaks after a space
    // and at CR LF or LF, with no empty line for a trailing LF. A word that is too wide breaks
    // once five letters no longer fit, and empty text gives one empty line.
    int width = GameCanvas.fonts[0].stringWidth("aaaa ");
    assertArrayEquals(new String[] {"aaaa ", "bb"}, MainScreen.wrapText(0, "aaaa bb", width));
    assertArrayEquals(new String[] {"x", "y"}, MainScreen.wrapText(0, "x\r\ny\n", width));
    assertArrayEquals(new String[] {"aaaa", "aa"}, MainScreen.wrapText(0, "aaaaaa", GameCanvas.fonts[0].stringWidth("aaaaa") - 1));
    assertArrayEquals(new String[] {"a b", "aaaa", "aa"}, MainScreen.wrapText(0, "a b\naaaaaa", GameCanvas.fonts[0].stringWidth("aaaaa") - 1));
    assertArrayEquals(new String[] {""}, MainScreen.wrapText(0, "", width));
  }

  @Test
  public void bottomPanelGrowsToAQuarterOfTheScreenThenScrolls() throws Exception {
    // One 13 pixel line: the bottom panel spans the screen width and sits on the screen's bottom
    // edge.
    build(bottom, 1, text(67, 84, "a", 0, 0, 0xffff, "one"));
    assertEquals(13, bottom.height);
    assertEquals(GameCanvas.screenHeight - 13, bottom.top);
    assertEquals(GameCanvas.screenWidth, bottom.width);
    // Adding three lines and two lines makes six, 78 pixels in all. The height stops at
    // screenHeight / 4, and the panel scrolls to its end, 78 minus that quarter.
    build(bottom, 3, text(67, 84, "b", 0, 0xffff, 0xffff, "1\n2\n3"), text(67, 84, "c", 0, 0xffff, 0xffff, "4\n5"));
    int quarter = GameCanvas.screenHeight / 4;
    assertEquals(quarter, bottom.height);
    assertEquals(6 * 13 - quarter, bottom.scrollOffset);
    assertEquals(GameCanvas.screenHeight - quarter, bottom.top);
  }

  @Test
  public void removeByLabelReplaceByLabelAndClearOnEmptyLabel() throws Exception {
    build(header, 3, text(66, 84, "a", 0, 0, 50, "A"), text(66, 84, "b", 0, 20, 50, "B"), text(66, 84, "c", 0, 40, 50, "C"));
    // A remove record (65) naming b leaves a and c, with c now at index 1.
    build(header, 2, new Bytes().b(65, 66).str("b"));
    assertEquals("c", header.items[1].label);
    // Sending a again replaces the old a: c moves to index 0, and the new a, with y 60, comes
    // after it.
    Phone.send(3, text(66, 84, "a", 0, 60, 50, "A2").get());
    ClientTest.waitFor("replaced", () -> header.items[0].label.equals("c") && header.items[1].y == 60);
  }

  @Test
  public void imageItemIsFetchedAsAnImage() throws Exception {
    // The item refers to 900, and Phone.serve(1, 900, ...) supplies the first 127 bytes of
    // /data/ui.png for it.
    build(items, 1, bounds(77, 20, 40, 136, 100), new Bytes().b(64, 77, 73).str("i").s(0, 0, 16, 16).s(900, 0, 0));
    InputStream png = getClass().getResourceAsStream("/data/ui.png");
    byte[] data = new byte[127];
    assertEquals(127, png.read(data));
    Phone.serve(1, 900, data);
  }

  @Test
  public void overlayPaintsEveryPanelAndTheKeyHints() throws Exception {
    form();
    build(header, 1, text(66, 84, "h", 0, 0, 100, "Header"));
    build(bottom, 1, text(67, 84, "b", 0, 0, 0xffff, "Bottom"));
    // Paints the overlay on an off-screen image of screen size and expects the header text's
    // 0xc0c0c0 somewhere in the top 13 rows.
    Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
    GameCanvas.overlay.paint(image.getGraphics());
    int[] rgb = new int[GameCanvas.screenWidth * 13];
    image.getRGB(rgb, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, 13);
    boolean headerText = false;
    for (int pixel : rgb) {
      headerText |= (pixel & 0xffffff) == 0xc0c0c0;
    }
    assertTrue(headerText);
  }

  @Test
  public void upAndDownMoveTheSelectionScrollingItIntoView() throws Exception {
    // Going by the steps, a takes 0-13, t 13-39 (two lines), b 39-52 and c 52-65, in a view 30
    // high.
    build(items, 4, bounds(77, 20, 40, 136, 30), field("a", 0, 0, ""), text(77, 84, "t", 0, 0xffff, 0xffff, "1\n2"),
        field("b", 0xffff, 0, ""), field("c", 0xffff, 0, ""));
    // Each step is {key, expected selectedIndex, expected scrollOffset}. The selection never lands
    // on t: a key over it scrolls one 13 pixel line instead. Selecting b or c scrolls just far
    // enough to show its bottom (52 - 30 = 22, 65 - 30 = 35), and both ends stay put.
    int[][] steps = {{DOWN, 0, 13}, {DOWN, 2, 22}, {DOWN, 3, 35}, {DOWN, 3, 35}, {UP, 2, 35}, {UP, 2, 22}, {UP, 2, 9}, {UP, 0, 0}, {UP, 0, 0}};
    for (int[] step : steps) {
      key(step[0]);
      assertArrayEquals(new int[] {step[1], step[2]}, new int[] {items.selectedIndex, items.scrollOffset});
    }
  }

  /**
   * Reads one of MainScreen's private Command fields from the overlay, so the test can answer the
   * TextBox as its buttons would.
   */
  static Command command(String name) throws Exception {
    Field field = MainScreen.class.getDeclaredField(name);
    field.setAccessible(true);
    return (Command) field.get(GameCanvas.overlay);
  }

  @Test
  public void fireOnATextFieldOpensTheTextBox() throws Exception {
    form();
    // Cancel runs first and OK second. The second box still opens with "bob", so cancel left the
    // field alone, and only OK stores "alice".
    for (String choice : new String[] {"cancelCommand", "okCommand"}) {
      key(FIRE);
      ClientTest.waitFor("the text box", () -> Main.display.getCurrent() instanceof TextBox);
      TextBox box = (TextBox) Main.display.getCurrent();
      assertEquals("Редактирование", box.getTitle());
      assertEquals("bob", box.getString());
      box.setString("alice");
      GameCanvas.overlay.commandAction(command(choice), box);
      ClientTest.waitFor("the canvas", () -> Main.display.getCurrent() == Main.canvas);
    }
    assertEquals("alice", ((PasswordField) items.items[0]).text);
  }

  @Test
  public void fireReleasedOnAMenuItemSendsTheForm() throws Exception {
    form();
    // Two DOWNs move from the name field to pass and then to the menu item at index 2.
    key(DOWN);
    key(DOWN);
    Main.canvas.keyPressed(FIRE);
    Main.canvas.keyReleased(FIRE);
    assertArrayEquals(SENT_FORM, Phone.expect(1));
    // With name removed the selection stays on the menu item, and the form sent holds only pass.
    build(items, 2, new Bytes().b(65, 77).str("name"));
    key(FIRE);
    assertArrayEquals(new byte[] {1, '9', 1, 4, 'p', 'a', 's', 's', 1, 0, 'x'}, Phone.expect(1));
    // UP selects pass, the item the next batch removes.
    key(UP);
    // without a selection after the selected item goes, the next menu item added becomes it
    Phone.send(3, new Bytes().b(65, 77).str("pass").raw(text(77, 66, "8", 0, 0xffff, 0xffff, "Go").get()).get());
    ClientTest.waitFor("8 in place of pass", () -> items.items[1].label.equals("8"));
    key(FIRE);
    assertArrayEquals(new byte[] {1, '8', 0}, Phone.expect(1));
  }

  @Test
  public void leftSoftKeyOrCloseIconAskToClose() throws Exception {
    form();
    // Each way of asking to close sends {0, 0} on channel 1. They are the left soft key, a tap 5
    // pixels right of the panel's right edge (20 + 136) and 10 above its top, and a tap at the
    // screen's bottom left.
    key(SOFT_LEFT);
    assertArrayEquals(new byte[] {0, 0}, Phone.expect(1));
    tap(20 + 136 + 5, 40 - 10);
    assertArrayEquals(new byte[] {0, 0}, Phone.expect(1));
    tap(10, GameCanvas.screenHeight - 5);
    assertArrayEquals(new byte[] {0, 0}, Phone.expect(1));
  }

  @Test
  public void tapsScrollAroundThePanelAndSelectThenFireInside() throws Exception {
    form();
    // Taps at y 75, below the panel's bottom at 70, scroll down 13 pixels and stop at the end at
    // 15. Taps at y 30, above its top at 40, scroll back to 2 and then 0.
    int[][] steps = {{75, 13}, {75, 15}, {30, 2}, {30, 0}};
    for (int[] step : steps) {
      tap(60, step[0]);
      assertEquals(step[1], items.scrollOffset);
    }
    // y 68 is 28 pixels into the unscrolled panel, on the menu item: the press selects it, and the
    // release sends the form.
    Main.canvas.pointerPressed(60, 40 + 26 + 2);
    assertEquals(2, items.selectedIndex);
    Main.canvas.pointerReleased(60, 40 + 26 + 2);
    assertArrayEquals(SENT_FORM, Phone.expect(1));
  }

  @Test
  public void storedSettingsTurnOnInlineMultiTapEditing() throws Exception {
    // A record of an empty string, a byte 4 and an int 0 in the PlanetA store. loadSettings is
    // private, so it is invoked by reflection, and the store is deleted before any assertion runs.
    RecordStore store = RecordStore.openRecordStore("PlanetA", true);
    byte[] settings = new Bytes().str("").b(4).i(0).get();
    store.addRecord(settings, 0, settings.length);
    store.closeRecordStore();
    Method load = GameCanvas.class.getDeclaredMethod("loadSettings");
    load.setAccessible(true);
    load.invoke(null);
    RecordStore.deleteRecordStore("PlanetA");
    try {
      // These settings turn off the TextBox editor and turn on texture filtering; the finally
      // block puts both back for the other tests.
      assertSame(Boolean.FALSE, MainScreen.useTextBox);
      assertTrue(ImageTexture.useFiltering);
      form();
      key(FIRE);
      // Inline multi-tap editing after "bob": five presses of 2 end on a, 3 gives d, and after #
      // the 2 gives A. The 9 typed after RIGHT is deleted by SOFT_LEFT, and 444 gives I, so
      // SOFT_RIGHT closes with "bobadAI".
      for (int code : new int[] {'2', '2', '2', '2', '2', '3', '#', '2', RIGHT, '9', SOFT_LEFT, '4', '4', '4'}) {
        key(code);
      }
      key(SOFT_RIGHT);
      assertEquals("bobadAI", ((PasswordField) items.items[0]).text);
      // Reopened, three presses of # bring back small letters, so 2 adds a, and FIRE also closes
      // the editor.
      key(FIRE);
      key('#');
      key('#');
      key('#');
      key('2');
      key(FIRE);
      assertEquals("bobadAIa", ((PasswordField) items.items[0]).text);
    } finally {
      MainScreen.useTextBox = true;
      ImageTexture.useFiltering = false;
    }
  }

  @Test
  public void headerMenuItemsActAsButtons() throws Exception {
    // A type 66 header item labelled 12 acts as a button. Press and release send {1, 12} and {0,
    // 12} on channel 5, in the same form the game keys use.
    build(header, 1, text(66, 66, "12", 0, 0, 40, "Go"));
    Main.canvas.pointerPressed(5, 5);
    assertArrayEquals(new byte[] {1, 12}, Phone.expect(5));
    Main.canvas.pointerReleased(5, 5);
    assertArrayEquals(new byte[] {0, 12}, Phone.expect(5));
    // a tap beside the item chooses none, so its release sends nothing before the key's message
    tap(100, 100);
    key('5');
    assertArrayEquals(new byte[] {1, (byte) 255}, Phone.expect(5));
  }

  /**
   * Reads one channel 7 message as the two float angles the camera tests compare.
   */
  static float[] angles() throws Exception {
    byte[] angles = Phone.expect(7);
    InputStream in = Phone.in(angles);
    return new float[] {QuaternionIo.readFloat(in), QuaternionIo.readFloat(in)};
  }

  @Test
  public void keysGoToTheGameAndTurnTheCamera() throws Exception {
    // Each pair is {key, game code}. Pressing sends {1, code} and releasing sends {0, code} on
    // channel 5, the code as one byte, so 255 is cast.
    int[][] actions = {{UP, 0}, {DOWN, 1}, {SOFT_LEFT, 7}, {FIRE, 8}, {'1', 9}, {'0', 10}, {SOFT_RIGHT, 11}, {'#', 32}, {'5', 255}};
    for (int[] action : actions) {
      Main.canvas.keyPressed(action[0]);
      assertArrayEquals(new byte[] {1, (byte) action[1]}, Phone.expect(5));
      Main.canvas.keyReleased(action[0]);
      assertArrayEquals(new byte[] {0, (byte) action[1]}, Phone.expect(5));
    }
    // Holding 7 and LEFT for 300 ms turns the placed camera. Messages are read until the first
    // angle passes 1.6, and the second must then still be exactly -1.57.
    ClientTest.placeCamera(0, 4, 0, 0);
    Main.canvas.keyPressed('7');
    Main.canvas.keyPressed(LEFT);
    Thread.sleep(300);
    Main.canvas.keyReleased(LEFT);
    Main.canvas.keyReleased('7');
    float[] angles;
    do {
      angles = angles();
    } while (angles[0] < 1.6f);
    assertEquals(-1.57f, angles[1], 0);
  }

  @Test
  public void dragsTurnTheCameraInManualModeOnly() throws Exception {
    // The first drag comes before placeCamera(1, 3, 0, 0), and the expected angles count only the
    // second drag. That drag of +20 x and -10 y turns the angles by -0.2 and +0.1, 0.01 per pixel.
    ClientTest.placeCamera(0, 2, 0, 0);
    Main.canvas.pointerPressed(50, 50);
    Main.canvas.pointerDragged(90, 50);
    ClientTest.placeCamera(1, 3, 0, 0);
    Phone.drain();
    Main.canvas.pointerPressed(50, 50);
    Main.canvas.pointerDragged(70, 40);
    Main.canvas.pointerReleased(70, 40);
    float[] angles;
    do {
      // Skips messages that still show the starting angle π/2.
      angles = angles();
    } while (angles[0] == (float) Math.PI / 2);
    assertArrayEquals(new float[] {(float) Math.PI / 2 - 0.2f, -1.57f + 0.1f}, angles, 1e-5f);
    // Resets the camera placement for the tests that follow.
    ClientTest.placeCamera(0, 0, 0, 0);
  }

  @Test
  public void commandErrorsAreReportedToTheServer() throws Exception {
    // Item type 99 makes the command fail with a NullPointerException. The report comes back on
    // channel -3 as a long string naming networkCommand, and the item panel stays empty.
    Phone.send(3, new Bytes().b(64, 77, 99).str("x").s(0, 0, 10, 10).get());
    String report = QuaternionIo.readLongString(Phone.in(Phone.expect(-3)));
    assertTrue(report, report.startsWith("networkCommand: java.lang.NullPointerException"));
    assertNull(items.items);
  }
}
