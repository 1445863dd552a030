/*
 * Checks QuaternionIo on hand-built bytes and known rotations. The reads are tested against fixed
 * little-endian byte sequences and the writes by reading them back. The quaternion math is tested
 * against turns about z and x whose results are exact.
 */
package com.lorvitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class QuaternionIoTest {

  /**
   * Takes ints so that values such as 0xff need no cast; each keeps only its low 8 bits.
   */
  private static InputStream bytes(int... values) {
    byte[] data = new byte[values.length];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) values[i];
    }
    return new ByteArrayInputStream(data);
  }

  @Test
  public void readsLittleEndianUnsignedAndSigned() {
    assertEquals(0xff, QuaternionIo.readByte(bytes(0xff)));
    assertEquals(0x012c, QuaternionIo.readShort(bytes(0x2c, 0x01)));
    assertEquals(0xffff, QuaternionIo.readShort(bytes(0xff, 0xff)));
    // Bytes fe ff ff ff build the int 0xfffffffe, which is -2; bytes 0, 0, c0, 3f build
    // 0x3fc00000, the bits of 1.5f.
    assertEquals(-2, QuaternionIo.readInt(bytes(0xfe, 0xff, 0xff, 0xff)));
    assertEquals(0x04030201, QuaternionIo.readInt(bytes(1, 2, 3, 4)));
    assertEquals(1.5f, QuaternionIo.readFloat(bytes(0, 0, 0xc0, 0x3f)), 0);
  }

  @Test
  public void writesReadBackTheSameValues() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    QuaternionIo.writeByte(out, 200);
    QuaternionIo.writeShort(out, 300);
    QuaternionIo.writeInt(out, -123456);
    QuaternionIo.writeFloat(out, -0.25f);
    QuaternionIo.writeString(out, "Привет");
    QuaternionIo.writeLongString(out, "long text");
    byte[] data = out.toByteArray();
    // Byte 0 holds 200, so the short 300 = 0x012c starts at byte 1, low byte first.
    assertEquals(0x2c, data[1]);
    assertEquals(0x01, data[2]);
    // That length byte sits at offset 1 + 2 + 4 + 4 = 11.
    assertEquals(12, data[11]); // six Cyrillic letters take two UTF-8 bytes each
    InputStream in = new ByteArrayInputStream(data);
    assertEquals(200, QuaternionIo.readByte(in));
    assertEquals(300, QuaternionIo.readShort(in));
    assertEquals(-123456, QuaternionIo.readInt(in));
    assertEquals(-0.25f, QuaternionIo.readFloat(in), 0);
    assertEquals("Привет", QuaternionIo.readString(in));
    assertEquals("long text", QuaternionIo.readLongString(in));
  }

  @Test
  public void endOfStreamIsAnUncheckedError() {
    try {
      // One byte where a short needs two.
      QuaternionIo.readShort(bytes(1));
      fail("short read");
    } catch (RuntimeException expected) {
    }
    try {
      // The length says 3, but only one byte follows.
      QuaternionIo.readString(bytes(3, 'a'));
      fail("short string");
    } catch (RuntimeException expected) {
    }
  }

  private static final float H = (float) Math.sqrt(0.5);

  @Test
  public void matrixToQuaternionInvertsTheRotationMatrix() {
    // 90 degrees about z, row-major: x goes to y
    float[] q = new float[4];
    // The trace 0 + 0 + 1 = 1 is positive, so s = 2 * sqrt(2), w = s / 4 = H and z = (m[4] - m[1])
    // / s = 2 / s = H; the translation 5, 6, 7 in the last column is ignored.
    QuaternionIo.matrixToQuaternion(new float[] {0, -1, 0, 5, 1, 0, 0, 6, 0, 0, 1, 7, 0, 0, 0, 1}, q);
    assertArrayEquals(new float[] {0, 0, H, H}, q, 1e-5f);
    // 180 degrees about x: the trace is negative
    QuaternionIo.matrixToQuaternion(new float[] {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1}, q);
    assertArrayEquals(new float[] {1, 0, 0, 0}, q, 1e-5f);
  }

  @Test
  public void slerpRunsTheShorterArc() {
    float[] identity = {0, 0, 0, 1};
    float[] quarterZ = {0, 0, H, H};
    // Sixteen floats, of which slerp writes only the first four.
    float[] out = new float[16];
    QuaternionIo.slerp(out, identity, quarterZ, 0);
    assertArrayEquals(identity, new float[] {out[0], out[1], out[2], out[3]}, 1e-5f);
    QuaternionIo.slerp(out, identity, quarterZ, 1);
    assertArrayEquals(quarterZ, new float[] {out[0], out[1], out[2], out[3]}, 1e-5f);
    QuaternionIo.slerp(out, identity, quarterZ, 0.5f);
    // Half of a 90 degree turn is 45 degrees, whose quaternion holds the sine and cosine of half
    // that angle, 22.5 degrees or pi / 8.
    float s = (float) Math.sin(Math.PI / 8), c = (float) Math.cos(Math.PI / 8);
    assertArrayEquals(new float[] {0, 0, s, c}, new float[] {out[0], out[1], out[2], out[3]}, 1e-5f);
    // -q is the same turn: the half way point stays 22.5 degrees
    QuaternionIo.slerp(out, identity, new float[] {0, 0, -H, -H}, 0.5f);
    assertArrayEquals(new float[] {0, 0, s, c}, new float[] {out[0], out[1], out[2], out[3]}, 1e-5f);
  }

  @Test
  public void productScaleIntegrateNormalizeAndCross() {
    float[] quarterZ = {0, 0, H, H};
    float[] out = new float[4];
    // Two quarter turns about z make a half turn, (0, 0, 1, 0).
    QuaternionIo.multiplyQuaternions(out, quarterZ, quarterZ);
    assertArrayEquals(new float[] {0, 0, 1, 0}, out, 1e-5f);
    // x then y is not y then x
    QuaternionIo.multiplyQuaternions(out, new float[] {H, 0, 0, H}, new float[] {0, H, 0, H});
    // Each of x, y, z and w comes out as a single H * H = 0.5 term.
    assertArrayEquals(new float[] {0.5f, 0.5f, 0.5f, 0.5f}, out, 1e-5f);

    float[] half = {0, 0, 1, 0};
    // w = 0 gives acos(0) = pi / 2, scaled to pi / 4; with axis length 1 the result is (0, 0, sin
    // pi/4, cos pi/4) = (0, 0, H, H).
    QuaternionIo.scaleRotation(half, 0.5f);
    assertArrayEquals(quarterZ, half, 1e-5f);

    float[] q = {0, 0, 0, 1};
    // pi radians a second about z for 0.5 s is a quarter turn with half angle pi / 4, so the
    // identity times that turn is (0, 0, H, H).
    QuaternionIo.integrateRotation(q, new float[] {0, 0, (float) Math.PI}, 0.5f);
    assertArrayEquals(quarterZ, q, 1e-5f);

    float[] n = {0, 0, 3, 4};
    // The length is 5, so the parts become 3 / 5 and 4 / 5.
    QuaternionIo.normalize(n);
    assertArrayEquals(new float[] {0, 0, 0.6f, 0.8f}, n, 1e-6f);

    QuaternionIo.cross(out, new float[] {1, 0, 0}, new float[] {0, 1, 0});
    assertArrayEquals(new float[] {0, 0, 1}, new float[] {out[0], out[1], out[2]}, 0);
  }
}
