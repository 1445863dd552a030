package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import unnamed.Animation;
import unnamed.ImageTexture;

/**
 * Background resource loader and resource manager operating in separate thread.
 */
public final class Loader implements Runnable {
	public static final int Type_Mesh = 0;
	public static final int Type_Image = 1;
	public static final int Type_Animation = 2;
	/**
	 * Cache keys are type | (id << 8), so every type must fit in the low byte; 128 still does.
	 */
	public static final int Type_Texture = 128;
	public static final int Type_Audio = 15;
	/**
	 * Also marks "no server fetch in flight" in pendingType and pendingId.
	 */
	public static final int Type_Callback = -1;

	/**
	 * This one instance is both the queue monitor and the worker's Runnable.
	 */
	private static Loader lock = new Loader();

	private static LoadRequest queueHead;
	private static LoadRequest queueTail;

	/** Loaded objects cache. */
	private static Hashtable cache;

	private static boolean running;
	private static Thread thread;

	private static int pendingType;
	private static int pendingId;
	/** Set when the server answers the pending fetch that it cannot give the resource. */
	private static boolean fetchFailed;


	/**
	 * Appends at the tail under the lock while the worker consumes from the head.
	 */
	private static void enqueue(int type, int id, int arg, LoadListener listener) {
		synchronized (lock) {
			LoadRequest r = new LoadRequest(type, id, arg, listener);
			if (queueTail == null) {
				queueTail = r;
				queueHead = r;
			}
			else {
				queueTail.next = r;
				queueTail = queueTail.next;
			}
		}
	}


	public static void startLoader() {
		pendingType = Type_Callback;
		pendingId = Type_Callback;
		cache = new Hashtable();
		running = true;
		thread = new Thread(lock);
		// Minimum priority so loading yields to the render loop.
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	public final void run() {
		while (running) {
			try {
				// processNext returns false when drained or blocked; the 10 ms sleep paces the
				// retries.
				while (processNext()) {}
				Thread.sleep(10);
			}
			catch (OutOfMemoryError e) {
				// The failing request was not dequeued, so it is retried after collection.
				System.gc();
			}
			catch (Throwable e) {
				e.printStackTrace();
				GameCanvas.overlay.logError("Loader error: " + e);
			}
		}
	}

	/** Process the very next request of the queue. */
	private static boolean processNext() {
		if (queueHead == null) return false;

		Integer key;

		while (true) {
			if (queueHead.type == Type_Callback) {
				try {
					queueHead.listener.onLoad(Type_Callback, queueHead.arg, null);
				}
				catch (Exception e) {
					GameCanvas.overlay.logError("onLoad error " + e.getMessage() + " in " + queueHead.listener);
				}
			}
			else if (fetchFailed && pendingType == queueHead.type && pendingId == queueHead.id) {
				// The server cannot give this resource: the request is dropped and the fetch is over.
				fetchFailed = false;
				pendingType = Type_Callback;
				pendingId = Type_Callback;
			}
			else {
				// While the server fetch for this exact type and id is outstanding, the queue
				// stalls here without advancing.
				if (pendingType == queueHead.type && pendingId == queueHead.id) {
					return false;
				}

				// Example: type 2, id 5 gives 2 | 1280 = 1282.
				key = new Integer(queueHead.type | (queueHead.id << 8));
				Object refs = cache.get(key);

				// Load new resource
				if (queueHead.listener != null) {
					Object result;
					if (refs == null) {
						result = loadObject(queueHead.type, queueHead.id);
						// The request stays at the head and is retried after the worker's sleep.
						if (result == null) return false;

						// Only images and animations are kept in the reference counted cache
						if (queueHead.type == Type_Image || queueHead.type == Type_Animation) {
							cache.put(key, new Object[] {
									result,
									new Integer(1)
							});
						}
					}
					else {
						// Increase number of references for this resource
						Object[] values = (Object[])refs;
						Integer prev = (Integer)values[1];
						int n = prev.intValue() + 1;
						values[1] = new Integer(n);

						result = values[0];
					}

					try {
						queueHead.listener.onLoad(queueHead.type, queueHead.id, result);
					}
					catch (Exception e) {
						GameCanvas.overlay.logError("onLoad error " + e.getMessage() + " in " + queueHead.listener);
					}
				}
				else {
					// A null listener marks a release request.
					if (refs == null) {
						System.out.println("Loader. Error: type " + queueHead.type + " and id " + queueHead.id + " not found for removal!!!");
					}
					else {
						Object[] values = (Object[])refs;
						Integer prev = (Integer)values[1];
						int n = prev.intValue() - 1;
						if (n < 0) {
							System.out.println("Loader. Error: type " + queueHead.type + " and id " + queueHead.id + " has negative ref!!!");
						}
						// At zero the entry is dropped, so the next request loads the resource
						// again.
						if (n == 0) {
							cache.remove(key);
						}
						else {
							values[1] = new Integer(n);
						}
					}
				}
			}

			// The head advances only after the request is handled; both pointers change under the
			// lock because enqueue may be appending at the same time.
			synchronized (lock) {
				if (queueHead.next != null) {
					queueHead = queueHead.next;
				}
				else {
					queueHead = null;
					queueTail = null;
					break;
				}
			}
		}
		return false;
	}

	/**
	 * Load object of specific type from local or remote (server) storage.
	 */
	private static Object loadObject(int type, int id) {
		int t = type;
		// Textures are stored under the image type
		if (type == Loader.Type_Texture) t = Loader.Type_Image;
		// Example: image or texture 42 both read "/data/1-42".
		String path = "/data/" + t + "-" + id;
		try {
			// Read from bundled resources
			InputStream is = Main.canvas.getClass().getResourceAsStream(path);
			// A missing bundled resource raises an exception, at the latest in is.close(), and
			// falls through to local storage.
			Object result = parseObject(type, is);
			is.close();
			return result;
		}
		catch (Exception e) {
			try {
				// Read from local storage
				InputStream is = GameCanvas.loadRecord(type == Type_Texture ? Type_Image : type, id);
				if (is != null) {
					Object result = parseObject(type, is);
					is.close();
					return result;
				}
				else {
					// Send request to server
					synchronized (lock) {
						// Only one server fetch at a time; any other request gets null and stays
						// queued.
						if (pendingType != Type_Callback) {
							return null;
						}
						pendingType = type;
						pendingId = id;
					}

					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					// Message 4 body: type byte, then the id as an int.
					QuaternionIo.writeByte(buf, pendingType == Loader.Type_Texture ? Loader.Type_Image : pendingType);
					QuaternionIo.writeInt(buf, pendingId);
					GameCanvas.connection.send((byte) 4, buf.toByteArray());
					buf.close();
					return null;
				}
			}
			catch (Throwable err) {
				err.printStackTrace();
				GameCanvas.overlay.logError("Loader.readObject: " + type + " " + id + ", " + err);
				GameCanvas.connection.log("Loader.readObject: " + type + " " + id + ", " + err + ", " + QuaternionIo.readPlatformInfo());
				return null;
			}
		}
	}

	private static Object parseObject(int type, InputStream is) throws IOException {
		if (type == Loader.Type_Mesh) {
			return GameCanvas.scene.loadMesh(is);
		}
		if (type == Loader.Type_Image) {
			return Image.createImage(is);
		}
		if (type == Loader.Type_Animation) {
			return new Animation(is);
		}
		if (type == Loader.Type_Texture) {
			return new ImageTexture(is);
		}
		if (type == Loader.Type_Audio) {
			return GameCanvas.audioPlayer.createPlayer(is);
		}
		return null;
	}

	/**
	 * Receive network response and continue processing.
	 */
	public static void receiveNetwork(InputStream is) throws IOException {
		// Runs on the network thread; the lock guards the pending fields.
		synchronized (lock) {
			int error = QuaternionIo.readByte(is);
			int len = QuaternionIo.readShort(is);

			if ((error == 1) && (len == 0)) {
				System.out.println("Loader.networkData: cannot load type " + pendingType + ", id = " + pendingId);
				fetchFailed = pendingType != Type_Callback;
				return;
			}

			byte[] buf = new byte[len];
			is.read(buf);
			// Saved under the same type and id that loadObject reads from local storage.
			GameCanvas.saveRecord(pendingType == Loader.Type_Texture ? Loader.Type_Image : pendingType, pendingId, buf);

			// Clearing the pending fetch lets the stalled queue head retry and find the saved
			// record.
			pendingType = Type_Callback;
			pendingId = Type_Callback;
		}
	}

	/**
	 * Post listener with specific args to loader queue for load / callback.
	 */
	public static void request(int type, int id, int arg, LoadListener listener) {
		enqueue(type, id, arg, listener);
	}

	/**
	 * Request release of object from resource manager: decrease number of references.
	 */
	public static void requestRelease(int type, int id, Object object) {
		enqueue(type, id, Type_Callback, null);
	}

	/**
	 * Place request to loader that guarantees that it will be completed after all
	 * previous requests (e.g. loads or releases). The supplied listener will
	 * receive a call with type -1.
	 */
	public static void requestCallback(int arg, Object object, LoadListener listener) {
		// The listener receives onLoad(-1, arg, null).
		enqueue(Type_Callback, Type_Callback, arg, listener);
	}
}
