/*
 * Moves a bound M3G node from a start pose to a target pose over one unit of scaled time,
 * interpolating position linearly and rotation by quaternion slerp. moveTo and rotateTo set a
 * target, taking the start from the node's current transform when a node is bound; advance, called
 * each frame, steps progress and writes the blended transform. Both targets share one progress, so
 * either call restarts the other's tween from the current pose.
 */
package com.lorvitor;

import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public class NodeTweener {
  public NodeTweener() {
    // Identity quaternions (w = 1) until a pose is set.
    startRot[3] = 1;
    endRot[3] = 1;

  }

  public final void setPose(float px, float py, float pz, float rx, float ry, float rz, float rw) {
    startPos[0] = px;
    startPos[1] = py;
    startPos[2] = pz;
    endPos[0] = px;
    endPos[1] = py;
    endPos[2] = pz;

    startRot[0] = rx;
    startRot[1] = ry;
    startRot[2] = rz;
    startRot[3] = rw;
    endRot[0] = rx;
    endRot[1] = ry;
    endRot[2] = rz;
    endRot[3] = rw;
  }

  private final void snapshotStart() {
    Transform tmpT = new Transform();
    node.getTransform(tmpT);
    tmpT.get(tmpMatrix);
    // Transform.get fills a row-major matrix, so elements 3, 7 and 11 are the translation.
    startPos[0] = tmpMatrix[3];
    startPos[1] = tmpMatrix[7];
    startPos[2] = tmpMatrix[11];
    QuaternionIo.matrixToQuaternion(tmpMatrix, startRot);
  }

  public final void moveTo(float px, float py, float pz) {
    if (node != null) {
      snapshotStart();
    } else {
      startPos[0] = endPos[0];
      startPos[1] = endPos[1];
      startPos[2] = endPos[2];
    }
    endPos[0] = px;
    endPos[1] = py;
    endPos[2] = pz;
    this.progress = 0;
    this.running = true;
  }

  public final void rotateTo(float rx, float ry, float rz, float rw) {
    if (node != null) {
      snapshotStart();
    } else {
      startRot[0] = endRot[0];
      startRot[1] = endRot[1];
      startRot[2] = endRot[2];
      startRot[3] = endRot[3];
    }
    endRot[0] = rx;
    endRot[1] = ry;
    endRot[2] = rz;
    endRot[3] = rw;
    this.progress = 0;
    this.running = true;
  }

  public synchronized void advance(float dt) {
    if (!running) {
      return;
    }
    // With timeScale 1 and dt 0.25 the tween ends on the fourth call; the last step clamps to 1
    // and clears running.
    this.progress += dt * GameCanvas.game.timeScale;
    if (progress > 1) {
      progress = 1;
      running = false;
    }
    if (node != null) {
      float px = startPos[0] * (1 - progress) + endPos[0] * progress;
      float py = startPos[1] * (1 - progress) + endPos[1] * progress;
      float pz = startPos[2] * (1 - progress) + endPos[2] * progress;
      QuaternionIo.slerp(tmpQuat, startRot, endRot, progress);
      QuaternionIo.normalize(tmpQuat);
      tmpTransform.setIdentity();
      tmpTransform.postTranslate(px, py, pz);
      tmpTransform.postRotateQuat(tmpQuat[0], tmpQuat[1], tmpQuat[2], tmpQuat[3]);
      node.setTransform(tmpTransform);
    }
  }
  public Node node;
  private float[] startPos = new float[3], endPos = new float[3];
  private float[] startRot = new float[4], endRot = new float[4];
  private float progress = 0;
  protected boolean running = false;
  private static float[] tmpQuat = new float[4];
  /**
   * Shared scratch also used by GameClient; each caller fills and consumes it within one step.
   */
  static Transform tmpTransform = new Transform();
  static float[] tmpMatrix = new float[16];
}
