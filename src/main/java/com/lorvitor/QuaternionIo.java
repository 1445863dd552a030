package com.lorvitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Little-endian stream reads and writes, as StreamLink frames its packets, and the quaternion math
 * behind NodeTweener and Animation. Quaternions are (x, y, z, w). Reads declare no checked
 * exception: end of stream or an I/O error surfaces as a RuntimeException.
 */
public final class QuaternionIo {

  public static int readByte(InputStream is) {
    int value;
    try {
      value = is.read();
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
    if (value < 0) {
      throw new RuntimeException("End of stream");
    }
    return value;
  }

  /** 0 to 65535, low byte first. */
  public static int readShort(InputStream is) {
    return readByte(is) | (readByte(is) << 8);
  }

  public static int readInt(InputStream is) {
    return readShort(is) | (readShort(is) << 16);
  }

  public static float readFloat(InputStream is) {
    return Float.intBitsToFloat(readInt(is));
  }

  /** A length byte, then that many UTF-8 bytes. */
  public static String readString(InputStream is) {
    return readUtf8(is, readByte(is));
  }

  /** A length short, then that many UTF-8 bytes. */
  public static String readLongString(InputStream is) {
    return readUtf8(is, readShort(is));
  }

  private static String readUtf8(InputStream is, int length) {
    byte[] bytes = new byte[length];
    for (int i = 0; i < length; i++) {
      bytes[i] = (byte) readByte(is);
    }
    try {
      return new String(bytes, "UTF-8");
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  public static void writeByte(OutputStream os, int value) throws IOException {
    os.write(value);
  }

  public static void writeShort(OutputStream os, int value) throws IOException {
    os.write(value);
    os.write(value >> 8);
  }

  public static void writeInt(OutputStream os, int value) throws IOException {
    writeShort(os, value);
    writeShort(os, value >> 16);
  }

  public static void writeFloat(OutputStream os, float value) throws IOException {
    writeInt(os, Float.floatToIntBits(value));
  }

  public static void writeString(OutputStream os, String value) throws IOException {
    byte[] bytes = value.getBytes("UTF-8");
    writeByte(os, bytes.length);
    os.write(bytes);
  }

  public static void writeLongString(OutputStream os, String value) throws IOException {
    byte[] bytes = value.getBytes("UTF-8");
    writeShort(os, bytes.length);
    os.write(bytes);
  }

  /** The platform name and free of total memory, appended to error reports. */
  public static String readPlatformInfo() {
    Runtime runtime = Runtime.getRuntime();
    return "platform " + System.getProperty("microedition.platform") + ", memory "
        + runtime.freeMemory() + "/" + runtime.totalMemory();
  }

  /** The rotation part of a row-major 4x4 matrix as a unit quaternion. */
  public static void matrixToQuaternion(float[] m, float[] q) {
    float trace = m[0] + m[5] + m[10];
    float s;
    if (trace > 0) {
      s = (float) Math.sqrt(trace + 1) * 2;
      set(q, (m[9] - m[6]) / s, (m[2] - m[8]) / s, (m[4] - m[1]) / s, s / 4);
    } else if (m[0] > m[5] && m[0] > m[10]) {
      s = (float) Math.sqrt(1 + m[0] - m[5] - m[10]) * 2;
      set(q, s / 4, (m[1] + m[4]) / s, (m[2] + m[8]) / s, (m[9] - m[6]) / s);
    } else if (m[5] > m[10]) {
      s = (float) Math.sqrt(1 + m[5] - m[0] - m[10]) * 2;
      set(q, (m[1] + m[4]) / s, s / 4, (m[6] + m[9]) / s, (m[2] - m[8]) / s);
    } else {
      s = (float) Math.sqrt(1 + m[10] - m[0] - m[5]) * 2;
      set(q, (m[2] + m[8]) / s, (m[6] + m[9]) / s, s / 4, (m[4] - m[1]) / s);
    }
  }

  /** Spherical interpolation along the shorter arc: t 0 gives a, 1 gives b. */
  public static void slerp(float[] out, float[] a, float[] b, float t) {
    float dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
    float sign = 1;
    if (dot < 0) {
      dot = -dot;
      sign = -1;
    }
    float wa = 1 - t, wb = t;
    if (dot < 0.9995f) {
      float angle = acos(dot), sin = (float) Math.sin(angle);
      wa = (float) Math.sin(wa * angle) / sin;
      wb = (float) Math.sin(wb * angle) / sin;
    }
    wb *= sign;
    set(out, wa * a[0] + wb * b[0], wa * a[1] + wb * b[1], wa * a[2] + wb * b[2], wa * a[3] + wb * b[3]);
  }

  public static void normalize(float[] q) {
    float len = (float) Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
    if (len > 0) {
      set(q, q[0] / len, q[1] / len, q[2] / len, q[3] / len);
    }
  }

  /** The Hamilton product a*b. */
  public static void multiplyQuaternions(float[] out, float[] a, float[] b) {
    set(out,
        a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
        a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
        a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
        a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]);
  }

  /** Keeps the axis and multiplies the angle by s. */
  public static void scaleRotation(float[] q, float s) {
    float len = (float) Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2]);
    if (len == 0) {
      set(q, 0, 0, 0, 1);
      return;
    }
    float half = acos(Math.max(-1, Math.min(1, q[3]))) * s;
    float sin = (float) Math.sin(half) / len;
    set(q, q[0] * sin, q[1] * sin, q[2] * sin, (float) Math.cos(half));
  }

  /** q becomes q*r, r the turn by |rate|*dt radians about rate's axis. */
  public static void integrateRotation(float[] q, float[] rate, float dt) {
    float len = (float) Math.sqrt(rate[0] * rate[0] + rate[1] * rate[1] + rate[2] * rate[2]);
    if (len == 0) {
      return;
    }
    float half = len * dt / 2, sin = (float) Math.sin(half) / len;
    multiplyQuaternions(q, q, new float[] {rate[0] * sin, rate[1] * sin, rate[2] * sin, (float) Math.cos(half)});
  }

  public static void cross(float[] out, float[] a, float[] b) {
    float x = a[1] * b[2] - a[2] * b[1], y = a[2] * b[0] - a[0] * b[2], z = a[0] * b[1] - a[1] * b[0];
    out[0] = x;
    out[1] = y;
    out[2] = z;
  }

  private static void set(float[] q, float x, float y, float z, float w) {
    q[0] = x;
    q[1] = y;
    q[2] = z;
    q[3] = w;
  }

  /** CLDC 1.1 has no Math.acos: Abramowitz and Stegun 4.4.46, error below 2e-8. */
  private static float acos(float x) {
    double a = Math.abs(x);
    double r = Math.sqrt(1 - a) * (1.5707963050 + a * (-0.2145988016 + a * (0.0889789874 + a * (-0.0501743046
        + a * (0.0308918810 + a * (-0.0170881256 + a * (0.0066700901 + a * -0.0012624911)))))));
    return (float) (x < 0 ? Math.PI - r : r);
  }
}
