/*
 * Drives the running MIDlet end to end through Phone, which plays the game server on a loopback
 * socket. Each test sends command packets, answers the client's resource requests with serve, then
 * polls the client's state with waitFor until the expected change shows. Apart from the test that
 * starts its own process, all tests share the one MIDlet booted in startPhone, so they share its
 * scene, camera and object table. Object and resource ids come from nextId so that no two tests
 * collide. State is read from M3G node transforms and, for the object table, by reflection on
 * GameClient.
 */
package com.lorvitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lorvitor.Phone.Bytes;

import unnamed.GroupedMesh;

/** The jobs of the running client, from the server's packet to its result. */
public class ClientTest {
  /**
   * Both the sine and the cosine of 45 degrees, so (0, 0, H, H) is a 90 degree turn about z.
   */
  static final float H = (float) Math.sqrt(0.5);
  /**
   * Resource payloads built once and served by several tests: mesh for model requests (type 0),
   * png for textures (type 1) and animation for type 2.
   */
  static byte[] mesh, png, animation;
  /**
   * Each addObject takes three consecutive ids (object, model, texture), so each object's model
   * and texture ids differ from every earlier test's.
   */
  private static int nextId = 100;

  @BeforeClass
  public static void startPhone() throws Exception {
    Phone.start();
    // A model payload the client parses into a textured node; addObject waits for that node, so a
    // payload the client cannot parse would time out every test that adds an object.
    mesh = new Bytes().b(4).s(0).f(0.01f, 0.5f).s(3).s(0, 0, 0, 100, 0, 0, 0, 100, 0).b(0, 0, 127, 0, 0, 127, 0, 0, 127)
        .s(0, 0, 1, 0, 0, 1).s(1).s(0, 1, 2).get();
    InputStream in = ClientTest.class.getResourceAsStream("/data/ui.png");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int b; (b = in.read()) >= 0; ) {
      out.write(b);
    }
    png = out.toByteArray();
    // loop 1000 ms: the node moves from the origin to (10, 20, 30)
    animation = new Bytes().s(1000).b(1).b(255, 0).s(2).s(0).f(0, 0, 0).s(1000).f(10, 20, 30).get();
  }

  /**
   * Checks the condition before each 20 ms sleep, so a condition that is already true returns at
   * once; after 10 s it fails with the given name instead of hanging.
   */
  static void waitFor(String what, Callable<Boolean> condition) throws Exception {
    for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
    }
  }

  /**
   * GameClient keeps its objects in a private Hashtable keyed by Integer id, read here by
   * reflection from GameCanvas.game; the result is null for an id never added or already removed.
   */
  static GameObject object(int id) throws Exception {
    Field meshes = GameClient.class.getDeclaredField("meshes");
    meshes.setAccessible(true);
    return (GameObject) ((Hashtable) meshes.get(GameCanvas.game)).get(new Integer(id));
  }

  /**
   * Copies the node's current transform into a fresh Transform; Transform.get fills the 16 floats
   * row by row.
   */
  static float[] matrix(Node node) {
    Transform transform = new Transform();
    float[] m = new float[16];
    node.getTransform(transform);
    transform.get(m);
    return m;
  }

  static float[] translation(Node node) {
    float[] m = matrix(node);
    // Elements 3, 7 and 11 form the last column of the row-major matrix, where the translation
    // sits.
    return new float[] {m[3], m[7], m[11]};
  }

  /** Subcommand 0 (or 10 with a parent) at a position, serving fresh mesh and texture ids; returns the object's id. */
  static int addObject(int parentId, float x, float y, float z) throws Exception {
    int id = nextId++, model = nextId++, texture = nextId++;
    // Subcommand 0 carries the object id alone; subcommand 10 adds the parent id and the slot byte
    // 255, which the parent test looks up with getGroup(255).
    Bytes b = parentId < 0 ? new Bytes().b(0).i(id) : new Bytes().b(10).i(id).i(parentId).b(255);
    // Both resource ids as shorts, then seven floats, of which the first three become the node's
    // translation.
    Phone.send(3, b.s(model, texture).f(x, y, z, 0, 0, 0, 1).get());
    // The client must ask for the mesh before the texture, because serve takes the next code 4
    // request in order and fails on any other type or id.
    Phone.serve(0, model, mesh);
    Phone.serve(1, texture, png);
    final GameObject object = object(id);
    // Also waiting for the x translation keeps later asserts from reading a node that has not been
    // placed yet.
    waitFor("the textured mesh", () -> object.node != null
        && ((GroupedMesh) object.node).getAppearance(0).getTexture(0) != null
        && translation(object.node)[0] == x);
    return id;
  }

  @Test
  public void startSaysHelloWithScreenSizeAndTwoLogLines() {
    // The hello is two fixed bytes, the width and the height as little-endian shorts, then a
    // zero-length string at offset 6, where the reconnect test later finds the user name.
    assertArrayEquals(new byte[] {7, 5, (byte) GameCanvas.screenWidth, (byte) (GameCanvas.screenWidth >> 8),
        (byte) GameCanvas.screenHeight, (byte) (GameCanvas.screenHeight >> 8), 0}, Phone.hello);
    assertTrue(GameCanvas.screenWidth > 100);
    assertTrue(Phone.logs[0], Phone.logs[0].startsWith("Platform MicroEmulator"));
    assertTrue(Phone.logs[1], Phone.logs[1].startsWith("Audio "));
  }

  @Test
  public void command0SetsTheTimeScale() throws Exception {
    // 2.5 and 1 are exact in float, so the equality polls can succeed; setting 1 again leaves the
    // shared client at normal speed for the other tests.
    Phone.send(0, new Bytes().f(2.5f).get());
    waitFor("time scale", () -> GameCanvas.game.timeScale == 2.5f);
    Phone.send(0, new Bytes().f(1).get());
    waitFor("time scale", () -> GameCanvas.game.timeScale == 1);
  }

  @Test
  public void commandMinus1OrALostConnectionEndsTheMidlet() throws Exception {
    // Round 0 ends the MIDlet with command -1 while the socket stays open, and round 1 only closes
    // the socket. Each round runs in a JVM of its own through PhoneProcess, so the MIDlet the
    // other tests share keeps running.
    for (int lose = 0; lose < 2; lose++) {
      try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
        Process phone = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"), PhoneProcess.class.getName(), "" + server.getLocalPort())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        try (Socket socket = server.accept()) {
          assertEquals(0x2a, socket.getInputStream().read());
          if (lose == 0) {
            // A frame made of the marker, code -1 and a zero little-endian length, with no
            // payload.
            socket.getOutputStream().write(new byte[] {0x2a, -1, 0, 0});
            // Waiting inside the try, before the socket closes, shows that command -1 alone ends
            // the MIDlet.
            assertTrue(phone.waitFor(15, TimeUnit.SECONDS));
          }
        }
        // In round 1 the try has closed the socket, and the lost connection must end the process
        // with exit code 0.
        assertTrue(phone.waitFor(15, TimeUnit.SECONDS));
        assertEquals(0, phone.exitValue());
      }
    }
  }

  @Test
  public void command2EmptiesTheSceneAndSaysHelloAgainAsTheNewUser() throws Exception {
    int id = addObject(-1, 1, 0, 0);
    Node node = object(id).node;
    // A command 3 that fills the header panel, so the reset can be seen clearing it below.
    Phone.send(3, new Bytes().b(64, 66, 84).str("7").s(0, 0, 40, 10).b(0, 1).ls("Hi").get());
    waitFor("header item", () -> GameCanvas.overlay.headerPanel.items != null);
    // Command 2 carries a host, a port and a user name; pointing it at the same Phone server makes
    // the client reconnect there, and the acceptor switches send to the new socket.
    Phone.send(2, new Bytes().str("localhost").s(GameCanvas.serverPort).str("tester").get());
    byte[] hello = Phone.expect(0);
    // Offset 6 skips the two fixed bytes and the two screen shorts of the hello.
    assertEquals("tester", QuaternionIo.readString(Phone.in(hello, 6)));
    waitFor("the scene emptied", () -> node.getParent() == null);
    assertNull(object(id));
    assertNull(GameCanvas.overlay.headerPanel.items);
    assertNull(GameCanvas.overlay.itemPanel.items);
  }

  @Test
  public void objectsHangInTheWorldOrOnAParentSlotAndLoadAgainFromRms() throws Exception {
    int id = addObject(-1, 2, 3, 4);
    GameObject object = object(id);
    assertSame(GameCanvas.scene.world, object.node.getParent());
    assertArrayEquals(new float[] {2, 3, 4}, translation(object.node), 1e-5f);
    // addObject took id, model and texture in a row and left nextId one past them: id 100 gives
    // model 101, texture 102 and nextId 103, and 103 - 2 = 101.
    int model = nextId - 2;
    // Opening with create set to false throws if the client did not store the model under the name
    // 0- plus its id.
    RecordStore.openRecordStore("0-" + model, false).closeRecordStore();
    // the same mesh and texture again: from RMS, with no request to the server
    Phone.send(3, new Bytes().b(0).i(nextId).s(model, model + 1).f(0, 0, 0, 0, 0, 0, 1).get());
    // The new object's id was nextId when the packet was built, so it is claimed now and no later
    // object reuses it.
    final int again = nextId++;
    // Nothing is served here, so the node can only appear if the client takes both mesh and
    // texture from RMS.
    waitFor("the mesh from RMS", () -> object(again) != null && object(again).node != null && object(again).node.getParent() != null);

    int child = addObject(id, 5, 0, 0);
    // Together with the line below this shows that slot 255 resolves to the parent's own parent,
    // here the world, so the child hangs beside its parent.
    assertSame(((GroupedMesh) object.node).getGroup(255), object(child).node.getParent());
    assertSame(object.node.getParent(), object(child).node.getParent());
  }

  @Test
  public void aMeshTheServerCannotGiveLetsTheTextureLoad() throws Exception {
    int id = nextId++, model = nextId++, texture = nextId++;
    Phone.send(3, new Bytes().b(0).i(id).s(model, texture).f(0, 0, 0, 0, 0, 0, 1).get());
    // The first byte of the request is the resource type, 0 for a mesh.
    assertEquals(0, Phone.expect(4)[0]);
    // Unlike serve's answers, which start with 0, this one starts with 1 and carries no data; the
    // client must still go on to ask for the texture.
    Phone.send(4, new Bytes().b(1).s(0).get());
    Phone.serve(1, texture, png);
    // Removes the half-loaded object so it does not stay in the shared scene.
    Phone.send(3, new Bytes().b(1).i(id).get());
  }

  @Test
  public void aStoredMeshThatFailsToParseIsRetriedAtTheLoadersPace() throws Exception {
    int id = nextId++, model = nextId++, texture = nextId++;
    // A one-byte record under the model's store name, which the client finds but cannot parse as a
    // mesh.
    RecordStore store = RecordStore.openRecordStore("0-" + model, true);
    int record = store.addRecord(new byte[] {4}, 0, 1);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      Phone.send(3, new Bytes().b(0).i(id).s(model, texture).f(0, 0, 0, 0, 0, 0, 1).get());
      Thread.sleep(500);
    } finally {
      System.setOut(out);
    }
    // Splitting on the log text gives one more part than there are occurrences, as long as some
    // text follows the last one.
    int tries = printed.toString().split("Log Loader.readObject: 0 " + model).length - 1;
    // At least one try shows the retry. Fewer than 100 tries in 500 ms means more than 5 ms
    // between tries on average, so the retries are paced and not a busy loop.
    assertTrue("tries " + tries, tries > 0 && tries < 100);
    // the phone keeps one store object, which the loader's tries close again and again
    RecordStore.openRecordStore("0-" + model, false).setRecord(record, mesh, 0, mesh.length);
    Phone.serve(1, texture, png);
    waitFor("the mesh", () -> object(id).node != null);
    // Drops what the client sent during the failed tries, so later expect calls start fresh.
    Phone.drain();
  }

  @Test
  public void subcommand1RemovesAndSubcommand2Retextures() throws Exception {
    int id = addObject(-1, 1, 1, 1);
    GameObject object = object(id);
    // Kept to compare by identity, because the poll below waits for a different texture object.
    Object texture = ((GroupedMesh) object.node).getAppearance(0).getTexture(0);
    Phone.send(3, new Bytes().b(2).i(id).s(nextId).get());
    Phone.serve(1, nextId++, png);
    waitFor("the new texture", () -> ((GroupedMesh) object.node).getAppearance(0).getTexture(0) != texture);
    // Two subcommands in one packet: remove the object, then move it.
    Phone.send(3, new Bytes().b(1).i(id).b(3).i(id).f(10, 0, 0).get());
    waitFor("the node gone", () -> object.node.getParent() == null);
    assertNull(object(id));
    // After 300 ms the removed node still sits at x 1, so the move sent after the removal changed
    // nothing.
    Thread.sleep(300);
    assertEquals(1, translation(object.node)[0], 0);
  }

  @Test
  public void subcommands3And4MoveAndTurnSmoothly() throws Exception {
    int id = addObject(-1, 0, 0, 0);
    GameObject object = object(id);
    Phone.send(3, new Bytes().b(3).i(id).f(10, 0, 0).b(4).i(id).f(0, 0, H, H).get());
    boolean between = false;
    // Samples x every 20 ms for up to 3 s; a value seen strictly between 0.5 and 9.5 shows the
    // move ran through in-between frames rather than jumping.
    for (long end = System.currentTimeMillis() + 3000; translation(object.node)[0] != 10 && System.currentTimeMillis() < end; Thread.sleep(20)) {
      float x = translation(object.node)[0];
      between |= x > 0.5f && x < 9.5f;
    }
    assertTrue("seen between", between);
    float[] m = matrix(object.node);
    // Row-major, a 90 degree turn about z has m[0] = cos 90 = 0, m[4] = sin 90 = 1 and m[5] = 0,
    // with the translation 10 in m[3].
    assertArrayEquals(new float[] {10, 0, 1, 0}, new float[] {m[3], m[0], m[4], m[5]}, 1e-5f);
  }

  static float[] camera() {
    return translation(GameCanvas.scene.world.getActiveCamera());
  }

  /** Subcommand 12 mode 0 or 1: the camera root at a point (not where it stands), looking down -z from it. */
  static void placeCamera(int mode, float x, float y, float z) throws Exception {
    // Subcommand 5 then moves the camera root to the same point, so the poll sees the exact
    // coordinates once both are applied.
    Phone.send(3, new Bytes().b(12, mode).f(x, y, z, (float) Math.PI / 2, -1.57f, 0, 0, 0.01f).b(5).f(x, y, z).get());
    waitFor("camera", () -> camera()[0] == x && camera()[1] == y && camera()[2] == z);
  }

  @Test
  public void cameraRootMovesTurnsAndFollowsModes() throws Exception {
    placeCamera(0, 1, 2, 3);
    Phone.send(3, new Bytes().b(5).f(4, 5, 6).get());
    waitFor("camera move", () -> camera()[0] == 4 && camera()[2] == 6);
    // (0, 0, 1, 0) is 180 degrees about z, so m[0] becomes cos 180 = -1; the poll allows 1e-3 for
    // rounding.
    Phone.send(3, new Bytes().b(6).f(0, 0, 1, 0).get());
    waitFor("camera turn", () -> Math.abs(matrix(GameCanvas.scene.world.getActiveCamera())[0] + 1) < 1e-3f);
    Phone.send(3, new Bytes().b(12, 2).f(7, 8, 9).get());
    waitFor("mode 2 tween", () -> camera()[0] == 7 && camera()[1] == 8 && camera()[2] == 9);
    // Turning back to the identity and placing the camera in mode 1 at the origin leaves the
    // shared camera unturned for later tests.
    Phone.send(3, new Bytes().b(6).f(0, 0, 0, 1).get());
    placeCamera(1, 0, 0, 0);
  }

  @Test
  public void subcommands7And11Animate() throws Exception {
    for (int subcommand : new int[] {7, 11}) {
      int id = addObject(-1, 0, 0, 0);
      GameObject object = object(id);
      Phone.send(3, new Bytes().b(subcommand).i(id).s(nextId).get());
      Phone.serve(2, nextId++, animation);
      // The animation runs from (0, 0, 0) to (10, 20, 30), so x above 1 and z above 3 both mean
      // more than a tenth of the way.
      waitFor("animated", () -> translation(object.node)[0] > 1 && translation(object.node)[2] > 3);
    }
  }

  @Test
  public void theGameGoesOnAfterAFrameFails() throws Exception {
    int id = addObject(-1, 0, 0, 0);
    GameObject object = object(id);
    // Clears older packets, so the expect(-3) below gets this frame's report and not an earlier
    // log line.
    Phone.drain();
    // a type 40 track uses keys 0 and 1: with one key, each frame that plays it throws
    Phone.send(3, new Bytes().b(11).i(id).s(nextId).get());
    Phone.serve(2, nextId++, new Bytes().s(100).b(1).b(255, 40).s(1).s(0).f(0, 0, 0, 1).get());
    // The client reports the failure as a code -3 packet that holds a long string.
    String report = QuaternionIo.readLongString(Phone.in(Phone.expect(-3)));
    assertTrue(report, report.startsWith("Run error: java.lang.ArrayIndexOutOfBoundsException"));
    // A later move still completes, so frames keep running after one of them throws.
    Phone.send(3, new Bytes().b(3).i(id).f(10, 0, 0).get());
    waitFor("the move", () -> translation(object.node)[0] == 10);
  }

  @Test
  public void subcommand8PlaysASound() throws Exception {
    int id = addObject(-1, 0, 0, 0);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      Phone.send(3, new Bytes().b(8).i(id).s(nextId).get());
      // A type 15 resource of five bytes; the emulator's player prints its content type and size
      // when it starts.
      Phone.serve(15, nextId++, new byte[] {1, 2, 3, 4, 5});
      waitFor("the sound started", () -> printed.toString().contains("Play: SilentPlayer audio/amr, 5 bytes"));
    } finally {
      System.setOut(out);
    }
  }

  /**
   * Returns the screen position of the first pixel in the label's color, or null if 25 renders
   * show none; the object is removed in both cases.
   */
  static int[] labelPixels(float z, int color) throws Exception {
    placeCamera(0, 0, 0, 0);
    int id = addObject(-1, 0, 0, z);
    // The color is sent as its low 16 bits in a short and bits 16 to 23 in a byte: 0xff0000 sends
    // 0x0000 and then 0xff.
    Phone.send(3, new Bytes().b(9).i(id).str("WWWW").s(color & 0xffff).b(color >> 16).f(0).get());
    Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
    int[] rgb = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
    for (int tries = 0; tries < 25; tries++) {
      synchronized (Main.canvas) { // holds off the canvas's own paint, which empties the label queue
        Thread.sleep(30);
        GameCanvas.scene.render(image.getGraphics());
      }
      image.getRGB(rgb, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      for (int i = 0; i < rgb.length; i++) {
        // Alpha is masked off, so only the exact RGB of the label matches.
        if ((rgb[i] & 0xffffff) == color) {
          Phone.send(3, new Bytes().b(1).i(id).get());
          // Pixels come row by row, so the index splits into x = i % width and y = i / width.
          return new int[] {i % GameCanvas.screenWidth, i / GameCanvas.screenWidth};
        }
      }
    }
    Phone.send(3, new Bytes().b(1).i(id).get());
    return null;
  }

  @Test
  public void subcommand9LabelsAnObjectInFrontOfTheCamera() throws Exception {
    // At z -3 the object is in front of the camera, which looks down -z.
    int[] pixel = labelPixels(-3, 0xff0000);
    // The label lies within 20 pixels of the horizontal center and in the 20 rows just above the
    // vertical center.
    assertTrue(Math.abs(pixel[0] - GameCanvas.screenWidth / 2) < 20);
    assertTrue(pixel[1] < GameCanvas.screenHeight / 2 && pixel[1] > GameCanvas.screenHeight / 2 - 20);
    // At z 3 the object is behind the camera, and no pixel of the label color appears.
    assertNull(labelPixels(3, 0x00ff00));
  }
}
