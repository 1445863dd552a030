/*
 * Wraps an M3G world that has one camera, renders it, and then draws text labels at the screen
 * positions of queued 3D points. It also parses a binary mesh stream into scene nodes. init must
 * run before render or updateCamera, and render does nothing until then. Labels are queued with
 * addLabel into a reused pool of 16 slots and are cleared after every render, so they must be
 * queued again for each frame. loadMesh reads a header and scale factors, and readMesh picks the
 * vertex layout from the format value and builds a GroupedMesh, BoneSkinnedMesh or EmptyGroup;
 * applyTexture later puts a texture on the result.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

import com.lorvitor.GameCanvas;
import com.lorvitor.QuaternionIo;

public final class SceneRenderer {
	/**
	 * Null until init runs; render checks it, so a render call before init paints nothing.
	 */
	private Graphics3D graphics3D = null;
	
	public World world;
	
	private int width;
	private int height;
	// each item: { float[4] position, String nick or Image sprite sheet, int[] { color or sprite index, anchor flags } }
	private Object[][] items = new Object[16][];
	/**
	 * Number of labels queued since the last render; render sets it back to zero.
	 */
	private int count = 0;
	
	private static Font font;
	private static int fontHeight;
	static { 
		// The height of this small font lifts each nick, so the text ends at its projected point.
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = font.getHeight();
	}
	
	/**
	 * Scratch matrices refilled on each render; M3G Transform.get writes them row-major, which the
	 * projection loop indexes in rows of four.
	 */
	private float[] viewMatrix = new float[16];
	private float[] projMatrix = new float[16];
	
	public final synchronized void init(int width, int height) {
		this.width  = width;
		this.height = height;
		
		graphics3D = Graphics3D.getInstance();
		world = new World();
		Background back = new Background();
		back.setColor(0x00000000);
		world.setBackground(back);
		
		// One camera is added and made active; updateCamera and render fetch it through
		// getActiveCamera.
		Camera camera = new Camera();
		world.addChild(camera);
		world.setActiveCamera(camera);
		GameCanvas.loadProgress += 2;
	}

	public final synchronized void render(Graphics g) {
		if (graphics3D == null) return;
		
		try {
			// releaseTarget sits in finally so the Graphics is released even if rendering throws,
			// and the label drawing below then goes straight to g.
			graphics3D.bindTarget(g);
			graphics3D.setViewport(0, 0, width, height);
			graphics3D.render(world);
		} finally {
			graphics3D.releaseTarget();
		}
		
		if (count == 0) return;
		
		try {
			Camera camera = world.getActiveCamera();
			Transform camTr = new Transform();
			Transform inv = new Transform();
			Transform cameraToWorld = new Transform();
			// The view matrix is the inverse of the camera's world transform; the projection comes
			// from the perspective set in updateCamera.
			camera.getCompositeTransform(cameraToWorld);
			camera.getProjection(camTr);
			inv.set(cameraToWorld);
			inv.invert();
			inv.get(viewMatrix);
			
			camTr.get(projMatrix);
			
			float x, y, z;
			for (int i = 0; i < count; i ++) {
				Object[] item = items[i];
				float[] pos = (float[]) item[0];
				// A row-major multiply by the view matrix with an implied w of 1, giving
				// camera-space x, y and z.
				x = pos[0] * viewMatrix[ 0] + pos[1] * viewMatrix[ 1] + pos[2] * viewMatrix[ 2] + viewMatrix[ 3];
				y = pos[0] * viewMatrix[ 4] + pos[1] * viewMatrix[ 5] + pos[2] * viewMatrix[ 6] + viewMatrix[ 7];
				z = pos[0] * viewMatrix[ 8] + pos[1] * viewMatrix[ 9] + pos[2] * viewMatrix[10] + viewMatrix[11];
				// The projected result overwrites the queued position in place, with w in pos[3];
				// addLabel rewrites x, y and z before the slot is used again.
				pos[0] = x * projMatrix[ 0] + y * projMatrix[ 1] + z * projMatrix[ 2] + projMatrix[ 3];
				pos[1] = x * projMatrix[ 4] + y * projMatrix[ 5] + z * projMatrix[ 6] + projMatrix[ 7];
				pos[2] = x * projMatrix[ 8] + y * projMatrix[ 9] + z * projMatrix[10] + projMatrix[11];
				pos[3] = x * projMatrix[12] + y * projMatrix[13] + z * projMatrix[14] + projMatrix[15];
				// Perspective divide, then a mapping from -1..1 to pixels with y flipped: at width
				// 240, x/w 0.5 gives 0.5*120+120 = 180; at height 320, y/w 0.5 gives 160-80 = 80.
				int screenX = (int) (pos[0]/pos[3] * (width >> 1) + (width >> 1)),
				    screenY = (int) ((height >> 1) - pos[1] / pos[3] * (height >> 1));
				// Points whose clip-space z, not divided by w, lies outside 0 to 10 are skipped.
				if (!(pos[2] <= 10 && pos[2] >= 0)) continue;
				Object icon = item[1];
				// A String icon is drawn as a nick in the colour held in item[2][0], clipped to
				// the viewport and centred horizontally above the point.
				if (icon instanceof String) {
					// Nick
					g.setColor(((int[]) item[2])[0]);
					g.setClip(0, 0, width, height);
					g.drawString((String) icon, screenX, screenY - fontHeight, Graphics.HCENTER | Graphics.TOP);
					continue;
				}
				// Sprite icon
				int arrowOrient = ((int[]) item[2])[1]; 
				// Anchor flags: bit 1 moves the 16 px cell 8 px left to centre it; 0x20 moves it
				// up a full 16 px, and otherwise bit 2 moves it up 8 px.
				if ((arrowOrient & 1) != 0) screenX -= 8; 
				if ((arrowOrient & 0x20) != 0) screenY -= 16; 
				else if ((arrowOrient & 2) != 0) screenY -= 8;
				int spriteNum = ((int[]) item[2])[0];
				// The sheet is a grid of 16 px cells read left to right. With a 64 px wide image
				// there are 4 per row, so sprite 6 is column 2, row 1, and the image is drawn 32
				// px left and 16 px up so that only this cell falls inside the clip.
				g.setClip(screenX, screenY, 16, 16);
				g.drawImage((Image) item[1], screenX - ((spriteNum % (
						((Image) item[1]).getWidth() / 16)) << 4), screenY - ((spriteNum / (
						((Image) item[1]).getWidth() / 16)) << 4), Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {e.printStackTrace();GameCanvas.overlay.logError("Nicks render error " + e.getMessage());}
		// Runs after every render, including one that hit an error, so labels must be queued again
		// for each frame.
		count = 0;
	}

	public final void addLabel(float x, float y, float z, String icon, int color) {
		// Labels beyond the sixteenth in a frame are dropped.
		if (count < 16) {
			if (items[count] == null) {
				// The first use of a slot allocates its arrays, and later uses overwrite them; the
				// anchor flags are set to 0 either way.
				items[count] = new Object[] { new float[] { x, y, z, 1.f }, icon, new int[] { color, 0 } };
			} else {
				float[] pos = (float[]) items[count][0];
				pos[0] = x; pos[1] = y; pos[2] = z;
				items[count][1] = icon;
				int[] iconList = (int[]) items[count][2];
				iconList[0] = color;
				iconList[1] = 0;
			}
			count ++;
		}
	}
	
	public final void updateCamera(float near, float far, boolean is) {
		Camera camera = world.getActiveCamera();
		// Sets a 60 degree field of view, an aspect ratio from the viewport (240 by 320 gives
		// 0.75), near 0.25 and far 1000; the camera must already exist from init.
		camera.setPerspective(60, (float) width / height, 0.25f, 1000.0f);
	}
	
	public final NodeSource loadMesh(InputStream is) {
		// Format values of 0x10 and above carry an extra int before the short, and both are stored
		// in skinned.
		int type = QuaternionIo.readByte(is);
		int[] skinned = new int[2];
		if (type >= NEW_SKINNED_DATA) skinned[0] = QuaternionIo.readInt(is);
		skinned[1] = QuaternionIo.readShort(is);
		
		System.out.println("Loading mesh");
		float va, vb;
		// Formats 0 and 1 store each scale as the reciprocal of a byte, so a byte of 4 gives 0.25;
		// the other formats store floats. va scales positions and vb scales texture coordinates.
		if (type < 2) {
			va = 1.0f / QuaternionIo.readByte(is);
			vb = 1.0f / QuaternionIo.readByte(is);
		} else {
			va = QuaternionIo.readFloat(is);
			vb = QuaternionIo.readFloat(is);
		}
		
		NodeSource ret;
		// Both bone formats read a root mesh in format 4 and hang it under a new root group, then
		// read a transform and one child mesh for each bone.
		if (type == NEW_NORMALS_1_INFL || type == NEW_NOVERTCOLOR_NORMALS_1_INFL) {
			GroupedMesh left = (GroupedMesh) readMesh(is, 0x4, va, vb);
			Group pelvis = new Group();
			pelvis.addChild(left);
			left.boneRoot = pelvis;
			int count = QuaternionIo.readByte(is);
			left.bones = new Group[count];
			left.children = new GroupedMesh[count];
			for (int i = 0; i < count; i ++) {
				left.bones[i] = new Group();
				int parent = QuaternionIo.readByte(is);
				// A parent index below i attaches the bone to an earlier bone, and any other value
				// makes it a child of the root group, so parents must come before their children
				// in the stream.
				if (parent < i) left.bones[parent].addChild(left.bones[i]);
				else pelvis.addChild(left.bones[i]);
				readTransform(left.bones[i], is);
				// Format 0x1A reads fresh skin values for each bone, while 0x0A keeps the header
				// values.
				if (type == NEW_NOVERTCOLOR_NORMALS_1_INFL) {
					skinned[0] = QuaternionIo.readInt(is);
					skinned[1] = QuaternionIo.readShort(is);
				}
				GroupedMesh child = (GroupedMesh) readMesh(is, 0x4, va, vb);
				child.setBoneIndices(skinned);
				left.children[i] = child;
				left.bones[i].addChild(child);
			}
			ret = left;
		} else {
			ret = readMesh(is, type, va, vb);
		}
		return ret;
	}
	
	private static final int NEW_SKINNED_DATA = 0x10;
	
	private static final int BASIC_8 = 0x0;
	private static final int NORMALS_8 = 0x2;
	private static final int BASIC_FIXED = 0x4;
	private static final int BASIC_FIXED_EXTERN_BLEND = 0x6;
	private static final int BASIC_FIXED_EXTERN_BLEND_MOD = 0x8;
	private static final int BASIC_FIXED_EXTERN_AE = 0x7;
	private static final int BASIC_FIXED_EXTERN_AE_MOD = 0x9;
	private static final int NEW_NORMALS_1_INFL = 0xA;
	private static final int NEW_NOVERTCOLOR_NORMALS_1_INFL = 0x1A;

	private NodeSource readMesh(InputStream is, int type, float va, float vb) {
		try {
			// only the low four bits select the vertex format
			type %= 16;
			// The vertex count is a byte for formats 0 and 1 and a short otherwise; the triangle
			// count and the indices follow the same rule.
			int count = type < 2 ? QuaternionIo.readByte(is) : QuaternionIo.readShort(is);
			
			Object positionData = null;
			// Formats 4, 5, 7 and 9 to 15 store positions as shorts, and 0 to 3, 6 and 8 store
			// them as bytes, three per vertex.
			if (type >= 4 && type != 6 && type != 8) {
				short[] positions = new short[count * 3];
				for (int i = 0; i < positions.length; i ++) {
					positions[i] = (short) QuaternionIo.readShort(is);
				}
				positionData = positions;
			} else {
				byte[] positions = new byte[count * 3];
				if (is.read(positions) != positions.length) throw new IOException("mesh error 1");
				positionData = positions;
			}
			
			// Three normal bytes per vertex are consumed here so that the fields after them are
			// read from the right offset.
			byte[] normals = new byte[3 * count];
			if (is.read(normals) != normals.length) throw new IOException("mesh error 2");
			Object texCoords = readVertexData(is, type, count);
			
			int tris = type < 2 ? QuaternionIo.readByte(is) : QuaternionIo.readShort(is);
			
			// Each triangle becomes its own three-index strip, so 2 triangles give lengths {3,3}
			// and 6 indices.
			int[] stripLength = new int[tris];
			for (int i = 0; i < stripLength.length; i ++) stripLength[i] = 3;
			
			int[] polygons = new int[tris * 3];
			if (type < 2)
				for (int i = 0; i < polygons.length; i ++) polygons[i] = QuaternionIo.readByte(is);
			else
				for (int i = 0; i < polygons.length; i ++) {
					polygons[i] = QuaternionIo.readShort(is);
					// After the third index of each triangle, any repeated index, such as 5,5,7,
					// aborts loading.
					if (i % 3 == 2) {
						if (polygons[i - 2] == polygons[i]
						 || polygons[i - 2] == polygons[i - 1]
						 || polygons[i - 1] == polygons[i])
							throw new Exception("Found same indices");
					}
				}
			
			Group[] partGroups = null;
			short[] boneGrouping = null;
			// Every format except 0, 2 and 4 carries a part hierarchy and a bone grouping.
			if (type != BASIC_8 && type != NORMALS_8 && type != BASIC_FIXED) {
				partGroups = new Group[QuaternionIo.readByte(is)];
				for (int i = 0; i < partGroups.length; i ++) {
					partGroups[i] = new Group();
					int parent = QuaternionIo.readByte(is);
					// A parent index at or above i leaves the group unattached, as a root of its
					// own.
					if (parent < i) partGroups[parent].addChild(partGroups[i]);
					readTransform(partGroups[i], is);
				}
				// Four values per entry: two bytes, then two more bytes for formats below 4 or two
				// shorts otherwise; a count of 3 gives 12 values.
				boneGrouping = new short[QuaternionIo.readByte(is) << 2];
				for (int i = 0; i < boneGrouping.length; ) {
					boneGrouping[i ++] = (short) QuaternionIo.readByte(is);
					boneGrouping[i ++] = (short) QuaternionIo.readByte(is);
					if (type < BASIC_FIXED) {
						boneGrouping[i ++] = (short) QuaternionIo.readByte(is);
						boneGrouping[i ++] = (short) QuaternionIo.readByte(is);
					} else {
						boneGrouping[i ++] = (short) QuaternionIo.readShort(is);
						boneGrouping[i ++] = (short) QuaternionIo.readShort(is);
					}
				}
				
				// Formats 6 to 9 keep their raw data in an EmptyGroup instead of building a vertex
				// buffer.
				if (type == BASIC_FIXED_EXTERN_BLEND || type == BASIC_FIXED_EXTERN_AE
				 || type == BASIC_FIXED_EXTERN_BLEND_MOD || type == BASIC_FIXED_EXTERN_AE_MOD) {
					byte[] blendList = null;
					byte[][] mods = null; 
					boolean doModifiers = type == BASIC_FIXED_EXTERN_AE_MOD || type == BASIC_FIXED_EXTERN_BLEND_MOD;
					// When available() reports nothing left, the optional sections are treated as
					// absent: the blend list is empty and the modifier array stays null.
					if (is.available() == 0) {
						blendList = new byte[0];
					} else {
						// Only the modifier formats 8 and 9 read a blend list, and formats 6 and 7
						// leave it null here.
						if (doModifiers) {
							// 13 bytes per blend list entry
							blendList = new byte[QuaternionIo.readByte(is) * 13];
							new DataInputStream(is).readFully(blendList);
						}
						if (is.available() == 0) {
							mods = new byte[0][];
						} else {
							int modCount = QuaternionIo.readByte(is);
							System.err.println("Mod count " + modCount);
							mods = new byte[modCount][];
							for (int i = 0; i < modCount; i ++) {
								int id = QuaternionIo.readByte(is);
								// Each modifier keeps its id in byte 0, followed by eight bytes
								// per counted entry: a count of 2 gives 17 bytes, 16 of them read
								// from the stream.
								mods[i] = new byte[(QuaternionIo.readShort(is) << 3) + 1];
								mods[i][0] = (byte) id;
								new DataInputStream(is).readFully(mods[i], 1, mods[i].length - 1);
							}
						}
					}
					return new EmptyGroup(va, vb,
							count, positionData, texCoords, polygons, partGroups, boneGrouping,
							doModifiers, blendList, mods);
				}
			}
			
			TriangleStripArray sar = new TriangleStripArray(polygons, stripLength);
			// Formats 0, 2 and 4 become a plain GroupedMesh, and the rest become a BoneSkinnedMesh
			// that carries the part groups and the bone grouping.
			if (type == BASIC_8 || type == NORMALS_8 || type == BASIC_FIXED) {
				return new GroupedMesh(createVertexBuffer(va, vb, positionData, texCoords),
						sar, createAppearance());
			} else {
				return new BoneSkinnedMesh(createVertexBuffer(va, vb, positionData, texCoords),
						sar, createAppearance(), partGroups, boneGrouping);
			}
		} catch (Throwable thrown) {
			// Every failure, including the format checks above, leaves through sneakyThrow, so the
			// caller receives the original exception although the method declares none.
			throw sneakyThrow(thrown);
		}
	}

	private static Object readVertexData(InputStream is, int type, int count) throws IOException {
		Object value;
		// Two texture coordinates per vertex, as bytes for formats below 4 and as shorts
		// otherwise; 10 vertices give 20 values.
		if (type < 4) {
			byte[] data = new byte[count << 1];
			if (is.read(data) != (count << 1)) throw new IOException("mesh error 3");
			value = data;
		} else {
			short[] data = new short[count << 1];
			for (int i = 0; i < data.length; i ++) data[i] = (short) QuaternionIo.readShort(is);
			value = data;
		}
		return value;
	}

	private static void readTransform(Group root, InputStream is) {
		Transform tr = new Transform();
		// Seven floats in stream order: translation x, y and z, then the quaternion. Java
		// evaluates the arguments left to right, so that order holds. Translating first and then
		// rotating means points are rotated before they are moved.
		tr.postTranslate(
				QuaternionIo.readFloat(is),
				QuaternionIo.readFloat(is),
				QuaternionIo.readFloat(is));
		tr.postRotateQuat(
				QuaternionIo.readFloat(is),
				QuaternionIo.readFloat(is),
				QuaternionIo.readFloat(is),
				QuaternionIo.readFloat(is));
		root.setTransform(tr);
	}

	private static VertexBuffer createVertexBuffer(float va, float vb, Object positions, Object texCoords) {
		VertexArray verts;
		VertexArray tex;
		// Byte positions pair with byte texture coordinates and shorts with shorts, giving
		// component sizes 1 and 2; readMesh's format rules keep the two kinds equal for every
		// format that reaches here.
		if (positions instanceof byte[]) {
			verts = new VertexArray(((byte[]) positions).length / 3, 3, 1);
			verts.set(0, ((byte[]) positions).length / 3, (byte[]) positions);
			tex = new VertexArray(((byte[]) texCoords).length / 2, 2, 1);
			tex.set(0, ((byte[]) texCoords).length / 2, (byte[]) texCoords);
		} else {
			verts = new VertexArray(((short[]) positions).length / 3, 3, 2);
			verts.set(0, ((short[]) positions).length / 3, (short[]) positions);
			tex = new VertexArray(((short[]) texCoords).length / 2, 2, 2);
			tex.set(0, ((short[]) texCoords).length / 2, (short[]) texCoords);
		}
		VertexBuffer vb_;
		vb_ = new VertexBuffer();
		// va and vb are the scale factors, and a null bias adds no offset.
		vb_.setPositions(verts, va, null);
		vb_.setTexCoords(0, tex, vb, null);
		return vb_;
	}

	/**
	 * Each mesh gets its own Appearance with perspective-correct texturing and no texture until
	 * applyTexture sets one.
	 */
	private static Appearance createAppearance() {
		Appearance appearance_;
		appearance_ = new Appearance();
		PolygonMode polygonMode_ = new PolygonMode();
		polygonMode_.setPerspectiveCorrectionEnable(true);
		appearance_.setPolygonMode(polygonMode_);
		return appearance_;
	}

	public static void applyTexture(NodeSource node , int type, ImageTexture tex) {
		if (node instanceof GroupedMesh) {
			// For bone-format meshes, every child mesh is textured before the node itself.
			if (((GroupedMesh) node).children != null) {
				GroupedMesh[] vertGroups = ((GroupedMesh) node).children;
				for (int i = 0; i < vertGroups.length; i ++) {
					vertGroups[i].getAppearance(0).setTexture(0, tex);
				}
			}
		}
		((Mesh) node).getAppearance(0).setTexture(0, tex);
	}

	// rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
