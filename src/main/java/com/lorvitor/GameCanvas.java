/*
 * Sets up the shared engine objects as static fields and drives the game from one loop thread. The
 * constructor builds the renderer, audio player, connection and overlay, loads stored settings,
 * and then starts the loop thread. That thread samples the screen size for about a second before
 * it initialises the 3D scene, creates the game client and connects. After that it repeats update,
 * optional reconnect and repaint. Key and pointer events go to the overlay first and reach the
 * game only when the overlay does not consume them. Each resource record store is named "type-id"
 * and holds a single record.
 */
package com.lorvitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import unnamed.ImageTexture;
import unnamed.SceneRenderer;

/**
 * Game canvas running the main loop.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/** 3D scene rendering engine. */
	public static SceneRenderer scene;

	/** Audio player. */
	public static AudioPlayer audioPlayer;

	/** Main screen with all overlays. */
	public static MainScreen overlay;

	/** Server connection. */
	public static StreamLink connection;

	/** Game server address. */
	static String serverHost = "game.example";

	/** Username to play. */
	static String userName = new String();

	/** Game server port. */
	static int serverPort = 12345;

	/** Current device screen width. */
	public static int screenWidth;

	/** Current device screen height. */
	public static int screenHeight;

	/** Small and medium bold device fonts. */
	public static Font[] fonts = new Font[] {
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
	};
	/** Heights for fonts. */
	public static int[] lineHeights = null;

	/** Game client logic. */
	public  static GameClient game;

	/** Soft keys. */
	static int SOFTKEY_LEFT = 0;
	/**
	 * Both soft key codes stay 0 until detectSoftKeys runs in the constructor.
	 */
	static int SOFTKEY_RIGHT = 0;

	private static boolean paused = false;

	/** Whether to reconnect. */
	static boolean reconnect = false;

	/**
	 * These hold the last frame's timings in milliseconds: update time is measured in run, paint
	 * time in paint, and deltaTime is the gap between loop iterations.
	 */
	private static long updateTimeMs = 0;
	private static long paintTimeMs = 0;
	private static long deltaTime = 0;
	
	public static int loadProgress = 0;
	
	/**
	 * The order matters here: the shared objects and settings must exist before the loop thread
	 * starts, because run uses overlay and scene right away.
	 */
	GameCanvas() {
		// Detect soft keys according to device
		detectSoftKeys();

		setFullScreenMode(true);

		// Each height is one pixel taller than its font and uses the same index as fonts.
		lineHeights = new int[] {
			fonts[0].getHeight() + 1,
			fonts[1].getHeight() + 1
		};

		scene = new SceneRenderer();
		audioPlayer = new AudioPlayer();
		connection = new StreamLink();
		overlay = new MainScreen();

		// Load game settings from local storage
		loadSettings();

		// Pause 3D engine initialization until we get true screen dimensions in several frames
		Thread t = new Thread(this);
		// The loop thread runs at maximum priority, while the resource loader thread runs at
		// minimum priority.
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
	}

	/**
	 * Connect to remote machine.
	 */
	private static void connect() {
		// When the link is closed, only a new writer thread is started. Otherwise the old link is
		// closed first and its threads are joined.
		if (connection.closed) {
			String path = "socket://" + serverHost + ":" + serverPort;
			connection.url = path;
			// Clearing the queue drops any messages left over from an earlier connection so they
			// are not sent on the new one.
			connection.outQueue.removeAllElements();
			connection.writer = new Thread(connection);
			connection.writer.start();
		}
		else {
			// Reconnect
			connection.close();
			// Both old threads must finish before a new writer thread reuses the same connection
			// object. A join failure is only printed, and the reconnect still goes ahead.
			try {
				System.out.println("Wait thread 1");
				connection.writer.join();
				System.out.println("Wait thread 2");
				connection.reader.join();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			String path = "socket://" + serverHost + ":" + serverPort;
			connection.url = path;
			connection.outQueue.removeAllElements();
			connection.writer = new Thread(connection);
			connection.writer.start();
		}

		// Send device capability to server
		try {
			// The capability message holds two leading bytes, then screen width and height as
			// shorts, then the user name, and it is sent as message type 0.
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			QuaternionIo.writeByte(buf, 7);
			QuaternionIo.writeByte(buf, 5);
			QuaternionIo.writeShort(buf, screenWidth);		// WIDTH
			QuaternionIo.writeShort(buf, screenHeight);		// HEIGHT
			QuaternionIo.writeString(buf, userName);		// USERNAME
			connection.send((byte) 0, buf.toByteArray());
			buf.close();
			connection.log("Platform " + System.getProperty("microedition.platform"));
			connection.log("Audio " + System.getProperty("audio.encodings"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Load settings from local store.
	 */
	private static void loadSettings() {
		RecordStore store = null;
		try {
			// Listing the stores only prints their names and does not affect loading.
			String[] list = RecordStore.listRecordStores();
			for (int i = 0; i < list.length; ++i) {
				System.out.println("Record store " + list[i]);
			}

			// Opening with create=false throws when the store is missing. The catch below is
			// empty, so the default settings stay in place.
			store = RecordStore.openRecordStore("PlanetA", false);
			RecordEnumeration e = store.enumerateRecords(null, null, false);
			if (e.hasNextElement()) {
				byte[] buf = e.nextRecord();
				ByteArrayInputStream is = new ByteArrayInputStream(buf);
				// Record layout: a string (skipped), a flag byte, then an int (skipped). Bit 0
				// turns on text boxes and bit 2 turns on texture filtering, so flags = 5 turns on
				// both.
				QuaternionIo.readString(is);
				int flags = QuaternionIo.readByte(is);
				MainScreen.useTextBox = (flags & 1) != 0;
				ImageTexture.useFiltering = (flags & 4) != 0;
				QuaternionIo.readInt(is);
				is.close();
			}
		}
		catch (Exception err) {
		}
		// Closing is tried even when opening failed, and any exception is ignored.
		try {
			store.closeRecordStore();
		}
		catch (Exception err) {
		}

	}

	public final void run() {
		// 100 passes with a 10 ms sleep each take at least one second, which gives the device time
		// to report its final full-screen size.
		for (int i = 100; i > 0; --i) {
			screenWidth = getWidth();
			screenHeight = getHeight();
			overlay.layout(-1);

			repaint();
			serviceRepaints();

			try {
				Thread.sleep(10);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The scene is initialised once with the last sampled size, and a later size change does
		// not reach it.
		scene.init(screenWidth, screenHeight);
		game = new GameClient();

		// The game client exists before connect, so incoming messages can find it.
		connect();

		long t0 = System.currentTimeMillis();
		long t1;
		
		while (true) {
			try {
				t1 = System.currentTimeMillis();
				// The update receives the gap in seconds, so 40 ms becomes 0.04f.
				deltaTime = t1 - t0;

				// Process one logic frame
				game.update((t1 - t0) * 0.001f);

				// The flag can be set from elsewhere, but the reconnect always runs on this loop
				// thread, and the flag is cleared only after connect returns.
				if (reconnect) {
					connect();
					reconnect = false;
				}

				updateTimeMs = System.currentTimeMillis() - t1;
				repaint();
				serviceRepaints();
				Thread.sleep(5);
				// t0 moves forward only when the iteration succeeds. After an exception, the next
				// delta also covers the failed iteration.
				t0 = t1;
			}
			catch (Exception e) {
				// Both exceptions and errors are logged locally and to the server, and the loop
				// keeps running.
				overlay.logError("Run error: " + e);
				connection.log("Run error: " + e + ", " + QuaternionIo.readPlatformInfo());
				e.printStackTrace();
			}
			catch (Throwable e) {
				overlay.logError("Run throw: " + e);
				connection.log("Run throw: " + e + ", " + QuaternionIo.readPlatformInfo());
				e.printStackTrace();
			}
		}
	}

	/**
	 * The scene is drawn first and the overlay on top of it. A failure is logged, and the paint
	 * time is still recorded.
	 */
	public final synchronized void paint(Graphics g)
	{
		long t0 = System.currentTimeMillis();
		try
		{
			// Render 3D scene
			scene.render(g);
			// Paint in non-3D world
			overlay.paint(g);
		}
		catch (Exception e)
		{
			overlay.logError("Paint error: " + e);
			e.printStackTrace();
		}

		paintTimeMs = System.currentTimeMillis() - t0;
	}

	/**
	 * A key reaches the game only when overlay.keyPressed returns false.
	 */
	public final void keyPressed(int keyCode)
	{
		try
		{
			System.out.println("keyPressed " + keyCode);

			// Pass event to nested UI
			if (!overlay.keyPressed(keyCode))
			{
				// Not consumed by overlay
				game.onKeyPressed(keyCode);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			overlay.logError("Key press error: " + e);
			connection.log("Key press error THR: " + e + ", " + QuaternionIo.readPlatformInfo());
		}
	}

	public final void keyReleased(int keyCode)
	{
		try
		{
			if (!overlay.keyReleased(keyCode))
			{
				game.onKeyReleased(keyCode);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			overlay.logError("Key release error: " + e);
			connection.log("Key release error THR: " + e + ", " + QuaternionIo.readPlatformInfo());
		}
	}

	public final void pointerPressed(int x, int y)
	{
		try
		{
			System.out.println("pointerPressed " + x + " " + y);
			// When the overlay does not consume the press, the game receives it as a mouse
			// position.
			if (!overlay.pointerPressed(x, y))
			{
				game.setMousePosition(x, y);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			overlay.logError("Pointer press error: " + e);
			connection.log("Pointer press error THR: " + e + ", " + QuaternionIo.readPlatformInfo());
		}
	}

	public final void pointerReleased(int x, int y)
	{
		try
		{
			System.out.println("pointerReleased " + x + " " + y);
			// When the overlay does not consume the release, GameClient.initialize is called.
			if (!overlay.pointerReleased(x, y)) {
				GameClient.initialize();
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			overlay.logError("Pointer release error: " + e);
			connection.log("Pointer release error THR: " + e + ", " + QuaternionIo.readPlatformInfo());
		}
	}

	public final void pointerDragged(int x, int y) {
		try {
			System.out.println("pointerDragged " + x + " " + y);

			// A drag reaches the game whenever the overlay has no items, whether or not the
			// overlay would have handled it.
			if (!overlay.hasItems()) {
				game.onPointerMoved(x, y);
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
			overlay.logError("Pointer drag error: " + e);
			connection.log("Pointer drag error THR: " + e + ", " + QuaternionIo.readPlatformInfo());
		}
	}

	private void detectSoftKeys() {
		// These defaults stay in place when none of the probes below matches.
		SOFTKEY_LEFT = -6;
		SOFTKEY_RIGHT = -7;

		try
		{
			// Siemens (SiemensCanvas)
			Class.forName("com.siemens.mp.lcdui.Image");
			// When that vendor class is present, these codes are used and the later probes are
			// skipped.
			SOFTKEY_LEFT = -1;
			SOFTKEY_RIGHT = -4;
			System.out.println("SOFTKEYS " + SOFTKEY_LEFT + " " + SOFTKEY_RIGHT);
			return;
		}
		catch (ClassNotFoundException ex){
		}
		try {
			// Sony Ericsson
			String s = System.getProperty("com.sonyericsson.imei");
			// A non-null vendor property keeps the default codes and ends detection.
			if (s != null) {
				SOFTKEY_LEFT = -6;
				SOFTKEY_RIGHT = -7;
				System.out.println("SOFTKEYS " + SOFTKEY_LEFT + " " + SOFTKEY_RIGHT);
				return;
			}
		}
		catch (Exception my_ex)
		{
		}

		// Probe key names for soft keys
		int[] keys = new int[] {
				-22,
				-21,
				21,
				22
		};

		// Each probe whose key name starts with SOFT1 or SOFT2 overrides the matching soft key, so
		// a later match wins. A getKeyName failure for an unknown code is ignored.
		for (int i = 0; i < keys.length; ++i)
		{
			try
			{
				String name = getKeyName(keys[i]);
				if (name.toUpperCase().startsWith("SOFT1"))
				{
					SOFTKEY_LEFT = keys[i];
				}
				else
					if (name.toUpperCase().startsWith("SOFT2"))
					{
						SOFTKEY_RIGHT = keys[i];
					}
			}
			catch (Exception e)
			{
			}
		}
		System.out.println("SOFTKEYS " + SOFTKEY_LEFT + " " + SOFTKEY_RIGHT);
	}

	// Load game record data
	static InputStream loadRecord(int type, int id)
	{
		RecordStore store = null;
		try
		{
			// The store name is "type-id", so type 1, id 42 gives "1-42". Only the first record is
			// returned. A missing store or an error gives null.
			String name = type + "-" + id;
			store = RecordStore.openRecordStore(name, false);
			RecordEnumeration e = store.enumerateRecords(null, null, false);
			if (e.hasNextElement())
			{
				byte[] buf = e.nextRecord();
				// The stream reads a byte array that has already been fetched, so closing the
				// store in finally does not affect it.
				return new ByteArrayInputStream(buf);
			}
			else
			{
				return null;
			}
		}
		catch (Exception err)
		{
			return null;
		}
		finally
		{
			try
			{
				if (store != null)
				{
					store.closeRecordStore();
				}
			}
			catch (Exception err)
			{
				overlay.logError("Load close error: " + err);
			}
		}
	}

	static void saveRecord(int type, int id, byte[] record)
	{
		RecordStore store = null;
		try
		{
			String name = type + "-" + id;
			// Deleting first makes the new store hold exactly one record. A failure, such as a
			// store that does not exist yet, is ignored.
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception err)
		{
		}

		try
		{
			// create=true makes the store again after the delete above.
			store = RecordStore.openRecordStore(type + "-" + id, true);
			store.addRecord(record, 0, record.length);

		}
		catch (Exception err)
		{
			overlay.logError("Save error: " + err);
			err.printStackTrace();
		}
		finally
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Exception err)
			{
				overlay.logError("Save close error: " + err);
			}
		}
	}
}
