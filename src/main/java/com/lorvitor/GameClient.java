/*
 * Keeps a table of scene objects keyed by server id and rebuilds it from batched server commands
 * read in handleCommand, which also places UI items on overlay panels and sets camera parameters.
 * Each frame, update advances every object and the camera tween, then orients the active camera
 * around a root group from yaw and pitch, which key and pointer input change. Input goes back over
 * the connection: keys and item actions as command 5 or 1, and the camera angles as command 7
 * about once per scaled time unit while the view keeps changing. NodeTweener.tmpTransform is
 * shared scratch, so each use fills and consumes it within one step.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

import unnamed.ItemList;
import unnamed.ItemListener;
import unnamed.MenuItem;
import unnamed.PasswordField;
import unnamed.SelectorItem;
import unnamed.TextItem;
import unnamed.UiItem;

/**
 * Applies server commands to a table of objects keyed by id, drives the camera from yaw and pitch,
 * and sends input back to the server.
 */
public final class GameClient implements ItemListener {

  /**
   * Destroys every object before emptying the table, so none is left behind in the scene graph. It
   * also empties the header and item panels, and is used by command 2.
   */
  private void clearScene() {
    for (Enumeration enumeration = meshes.elements(); enumeration.hasMoreElements();) {
      ((GameObject) enumeration.nextElement()).destroy();
    }
    meshes.clear();
    GameCanvas.overlay.headerPanel.clear();
    GameCanvas.overlay.itemPanel.clear();
  }

  final synchronized void update(float delta) {
    for (Enumeration enumeration = meshes.elements(); enumeration.hasMoreElements();) {
      ((GameObject) enumeration.nextElement()).advance(delta);
    }
    // Reads running before advance because the tween's last step clears the flag; without this the
    // final pose would never reach the camera.
    boolean oldRunning = cameraTweener.running;
    cameraTweener.advance(delta);
    // The camera is rebuilt only when something moved it: a tween step, a pointer drag
    // (cameraDirty) or a held key.
    if (oldRunning || cameraDirty || this.moveInput != 0 || this.turnInput != 0) {
      // Each held key adds plus or minus delta radians per frame: left/right to yaw, keys 3/7 to
      // pitch.
      yaw += this.moveInput * delta;
      pitch += this.turnInput * delta;
      // Pitch is clamped to [-1.57, 1] radians; -1.57 is about -90 degrees.
      if (pitch < -1.57f) {
        pitch = -1.57f;
      } else if (pitch > 1) {
        pitch = 1;
      }
      // Any change lifts the -600 cooldown set after a send back to 0, so the new angles go out
      // once saveTimer reaches 1; a positive timer keeps counting.
      saveTimer = Math.max(saveTimer, 0);
      // Camera pose is the root transform, then yaw about z and pitch about x, converted from
      // radians to the degrees postRotate takes (yaw 0 gives -90 degrees), then an offset of
      // cameraHeight on y and cameraDistance on z in the rotated frame.
      cameraRoot.getTransform(NodeTweener.tmpTransform);
      NodeTweener.tmpTransform.postRotate(yaw * 180 / (float) Math.PI - 90, 0, 0, 1);
      NodeTweener.tmpTransform.postRotate(pitch * 180 / (float) Math.PI + 90, 1, 0, 0);
      NodeTweener.tmpTransform.postTranslate(0, cameraHeight, cameraDistance); 
      GameCanvas.scene.world.getActiveCamera().setTransform(NodeTweener.tmpTransform);
      cameraDirty = false;
    }
    // Counts scaled time, so with timeScale 2 a send comes after half as much delta.
    this.saveTimer += delta * this.timeScale;
    if (saveTimer >= 1) {
      try {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        QuaternionIo.writeFloat(byteArrayOutputStream, yaw);
        QuaternionIo.writeFloat(byteArrayOutputStream, pitch);
        GameCanvas.connection.send((byte) 7, byteArrayOutputStream.toByteArray());
        byteArrayOutputStream.close();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      // After a send the timer restarts at -600; if the view stays still, about 601 scaled time
      // units pass before the angles are sent again.
      saveTimer = -600;
    }
  }

  /**
   * While panel 77 is empty, any action sends command 5 with a flag (1 when i is 0) and the label
   * parsed as a number. While it holds items, only i == 1 does anything: it submits the panel's
   * input fields as command 1.
   */
  public final void onItemAction(UiItem uiitem, int i) {
    System.out.println("uiCommand " + uiitem + " " + i);
    ItemList items = GameCanvas.overlay.panelFor(77);
    if (items.items == null) {
      try {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        QuaternionIo.writeByte(byteArrayOutputStream, (i == 0) ? 1 : 0);
        // A label that isn't a number throws here; the exception is printed and nothing is sent.
        QuaternionIo.writeByte(byteArrayOutputStream, Integer.parseInt(uiitem.label));
        GameCanvas.connection.send((byte) 5, byteArrayOutputStream.toByteArray());
        byteArrayOutputStream.close();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    } else if (i == 1) {
      try {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        QuaternionIo.writeString(byteArrayOutputStream, uiitem.label);
        // The count isn't known until the loop ends, so a zero byte is reserved at pos and patched
        // in the copied array before sending.
        int pos = byteArrayOutputStream.size();
        QuaternionIo.writeByte(byteArrayOutputStream, 0);
        int valuesCount = 0;
        for (int cnt = 0; cnt < items.items.length; cnt++) {
          UiItem uiitem1;
          // Only password fields and selectors carry values; each is sent as its label followed by
          // its text.
          if ((uiitem1 = items.items[cnt]) instanceof PasswordField || uiitem1 instanceof SelectorItem) {
            QuaternionIo.writeString(byteArrayOutputStream, uiitem1.label);
            QuaternionIo.writeLongString(byteArrayOutputStream, uiitem1.getText());
            valuesCount++;
          }
        }
        byte[] data = byteArrayOutputStream.toByteArray();
        data[pos] = (byte) valuesCount;
        GameCanvas.connection.send((byte) 1, data);
        byteArrayOutputStream.close();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
  }

  /**
   * @param command Номер команды
   * @param inputStream Поток чтения
   * @return всегда -1
   */
  final int handleCommand(byte command, InputStream inputStream) {
    // Always returns -1. Any throwable is reported to the overlay and the server, and the rest of
    // the stream is left unread.
    System.out.println("Game.networkCommand " + command);
    try {
      if (command == -1) {
        Main.instance.quit();
      } else if (command == 0) {
        // Command 0 sets the scale that update and NodeTweener.advance apply to delta.
        this.timeScale = QuaternionIo.readFloat(inputStream);
      } else if (command == 2) {
        // Command 2 stores a new host, port and user, drops all objects and panels, and flags the
        // canvas to reconnect.
        GameCanvas.serverHost = QuaternionIo.readString(inputStream);
        GameCanvas.serverPort = QuaternionIo.readShort(inputStream);
        GameCanvas.userName = QuaternionIo.readString(inputStream);
        clearScene();
        GameCanvas.reconnect = true;
      } else if (command == 3) {
        // Command 3 is a batch of subcommands read until the stream reports no more bytes;
        // currentMeshId marks the object created last in this batch.
        this.currentMeshId = -1;
        while (inputStream.available() != 0) {
          int subcommand = QuaternionIo.readByte(inputStream);
          System.out.println("processCommand " + subcommand);
          // Subcommand 0 creates an object; 10 creates one attached to a parent id and slot, and
          // an unknown parent id leaves parent null. Both carry model, appearance, position and
          // rotation quaternion.
          if (((subcommand == 0) || (subcommand == 10))) {
            int id = QuaternionIo.readInt(inputStream);
            int parentSlot = -1;
            GameObject parent = null;
            if (subcommand == 10) {
              int parentId = QuaternionIo.readInt(inputStream);
              parent = (GameObject) meshes.get(new Integer(parentId));
              parentSlot = QuaternionIo.readByte(inputStream);
            }
            int modelId = QuaternionIo.readShort(inputStream);
            int appearanceId = QuaternionIo.readShort(inputStream);
            float px = QuaternionIo.readFloat(inputStream);
            float py = QuaternionIo.readFloat(inputStream);
            float pz = QuaternionIo.readFloat(inputStream);
            float rx = QuaternionIo.readFloat(inputStream);
            float ry = QuaternionIo.readFloat(inputStream);
            float rz = QuaternionIo.readFloat(inputStream);
            float rw = QuaternionIo.readFloat(inputStream);
            // An existing id is destroyed first and its table entry replaced, so resending an id
            // rebuilds the object instead of duplicating it.
            GameObject oldMesh = (GameObject) meshes.get(new Integer(id));
            if (oldMesh != null) {
              oldMesh.destroy();
            }
            GameObject mesh = new GameObject(id, parent, parentSlot, modelId, appearanceId);
            mesh.setPose(px, py, pz, rx, ry, rz, rw);
            meshes.put(new Integer(id), mesh);
            currentMeshId = id;
            System.out.println("Add mesh id=" + id + ", mesh=" + modelId
              + ", texture=" + appearanceId + " , px=" + px + " , py="
              + py + " , pz=" + pz);
          } else if (subcommand == 7) {
            // Subcommands 7 and 11 differ only in the last addAnimation flag; the object created
            // last in this batch gets 0 instead of 500.
            int id = QuaternionIo.readInt(inputStream);
            int animationId = QuaternionIo.readShort(inputStream);
            GameObject mesh = (GameObject) meshes.get(new Integer(id));
            if (mesh != null) {
              mesh.addAnimation(animationId, currentMeshId == id ? 0 : 500, false);
            }
          } else if (subcommand == 11) {
            int id = QuaternionIo.readInt(inputStream);
            int animationId = QuaternionIo.readShort(inputStream);
            GameObject mesh = (GameObject) meshes.get(new Integer(id));
            if (mesh != null) {
              mesh.addAnimation(animationId, currentMeshId == id ? 0 : 500, true);
            }
          } else if (subcommand == 3) {
            // Subcommands 3 and 4 tween an object's position or rotation, and 5 and 6 do the same
            // for the camera root; unknown ids are read and ignored.
            int id = QuaternionIo.readInt(inputStream);
            float px = QuaternionIo.readFloat(inputStream);
            float py = QuaternionIo.readFloat(inputStream);
            float pz = QuaternionIo.readFloat(inputStream);
            GameObject mesh = (GameObject) meshes.get(new Integer(id));
            if (mesh != null) {
              mesh.moveTo(px, py, pz);
            }
          } else if (subcommand == 4) {
            int id = QuaternionIo.readInt(inputStream);
            float rx = QuaternionIo.readFloat(inputStream);
            float ry = QuaternionIo.readFloat(inputStream);
            float rz = QuaternionIo.readFloat(inputStream);
            float rw = QuaternionIo.readFloat(inputStream);
            GameObject mesh = (GameObject) meshes.get(new Integer(id));
            if (mesh != null) {
              mesh.rotateTo(rx, ry, rz, rw);
            }
          } else if (subcommand == 5) {
            float px = QuaternionIo.readFloat(inputStream);
            float py = QuaternionIo.readFloat(inputStream);
            float pz = QuaternionIo.readFloat(inputStream);
            this.cameraTweener.moveTo(px, py, pz);
          } else if (subcommand == 6) {
            float rx = QuaternionIo.readFloat(inputStream);
            float ry = QuaternionIo.readFloat(inputStream);
            float rz = QuaternionIo.readFloat(inputStream);
            float rw = QuaternionIo.readFloat(inputStream);
            this.cameraTweener.rotateTo(rx, ry, rz, rw);
          } else if (subcommand == 2) {
            int id = QuaternionIo.readInt(inputStream);
            int textureId = QuaternionIo.readShort(inputStream);
            GameObject mesh = (GameObject) meshes.get(new Integer(id));
            if (mesh != null) {
              mesh.loadAppearance(textureId);
            }
          } else if (subcommand == 8) {
            int id = QuaternionIo.readInt(inputStream);
            int audioId = QuaternionIo.readShort(inputStream);
            GameObject mesh = (GameObject) meshes.get(new Integer(id));
            if (mesh != null) {
              mesh.loadAudio(audioId);
            }
          } else if (subcommand == 9) {
            int id = QuaternionIo.readInt(inputStream);
            String text = QuaternionIo.readString(inputStream);
            // The colour is 24-bit: the short gives the low 16 bits and the byte the top 8, so
            // short 0x3456 with byte 0x12 gives 0x123456.
            int color = QuaternionIo.readShort(inputStream);
            color |= QuaternionIo.readByte(inputStream) << 16;
            float height = QuaternionIo.readFloat(inputStream);
            GameObject mesh = (GameObject) meshes.get(new Integer(id));
            if (mesh != null) {
              mesh.setText(text, color, height);
            }
          } else if (subcommand == 12) {
            // Mode 0 or 1 places the camera root at once (1 turns on pointer control) and replaces
            // angles, offsets and sensitivity; mode 2 tweens the root to a position; higher modes
            // read nothing more.
            int mode = QuaternionIo.readByte(inputStream);
            if (mode < 2) {
              this.manualCamera = mode == 1;
              float px = QuaternionIo.readFloat(inputStream);
              float py = QuaternionIo.readFloat(inputStream);
              float pz = QuaternionIo.readFloat(inputStream);
              NodeTweener.tmpTransform.setIdentity();
              NodeTweener.tmpTransform.postTranslate(px, py, pz);
              this.cameraRoot.setTransform(NodeTweener.tmpTransform);
              // cameraDirty isn't set, so the new angles reach the camera on the next frame with a
              // tween step, held key or pointer drag.
              this.yaw = QuaternionIo.readFloat(inputStream);
              this.pitch = QuaternionIo.readFloat(inputStream);
              this.cameraHeight = QuaternionIo.readFloat(inputStream);
              this.cameraDistance = QuaternionIo.readFloat(inputStream);
              this.sensitivity = QuaternionIo.readFloat(inputStream);
            } else if (mode == 2) {
              float px = QuaternionIo.readFloat(inputStream);
              float py = QuaternionIo.readFloat(inputStream);
              float pz = QuaternionIo.readFloat(inputStream);
              this.cameraTweener.moveTo(px, py, pz);
            }
          } else if (subcommand == 1) {
            // Subcommand 1 removes an object; unknown ids are ignored.
            int id = QuaternionIo.readInt(inputStream);
            GameObject oldMesh = (GameObject) meshes.get(new Integer(id));
            if (oldMesh != null) {
              oldMesh.destroy();
              meshes.remove(new Integer(id));
            }
          } else if (subcommand == 65) {
            // Subcommand 65 empties the panel when the label is empty, otherwise removes the item
            // with that label.
            int ui = QuaternionIo.readByte(inputStream);
            String label = QuaternionIo.readString(inputStream);
            ItemList ui1 = GameCanvas.overlay.panelFor(ui);
            if (label.length() == 0) {
              ui1.clear();
            } else {
              ui1.removeItem(label);
            }
          } else if (subcommand == 64) {
            // Subcommand 64 adds an item; a non-empty label first removes any item with the same
            // label, so resending replaces it.
            int ui = QuaternionIo.readByte(inputStream);
            int type = QuaternionIo.readByte(inputStream);
            ItemList ui1 = GameCanvas.overlay.panelFor(ui);
            String label = QuaternionIo.readString(inputStream);
            if (label.length() != 0) {
              ui1.removeItem(label);
            }
            int x = QuaternionIo.readShort(inputStream);
            int y = QuaternionIo.readShort(inputStream);
            int w = QuaternionIo.readShort(inputStream);
            int h = QuaternionIo.readShort(inputStream);
            // Relative placement needs a previous item, so on an empty panel both coordinates fall
            // back to 0.
            if ((x == 0xffff || y == 0xffff) && ui1.items == null) {
              x = 0;
              y = 0;
            }
            // 0xffff means "place next to the previous item"
            if (x == 0xffff && y == 0xffff) {
              // Both relative: a new row at the left under the previous item; a previous item at y
              // 20 with height 12 gives x 0, y 32.
              UiItem uiitem2 = ui1.items[ui1.items.length - 1];
              x = 0;
              y = uiitem2.y + uiitem2.height;
            } else if (x == 0xffff) {
              // Only x relative: same row, right after the previous item.
              UiItem uiitem2 = ui1.items[ui1.items.length - 1];
              x = uiitem2.x + uiitem2.width;
              y = uiitem2.y;
            } else if (y == 0xffff) {
              // Only y relative: same column, below the previous item.
              UiItem uiitem2 = ui1.items[ui1.items.length - 1];
              x = uiitem2.x;
              y = uiitem2.y + uiitem2.height;
            }
            // Width 0xffff takes the whole panel width.
            if (w == 0xffff) {
              w = ui1.width;
            }
            UiItem item = null;
            // Type 84 is a text item and 66 a menu item, which also gets a highlight colour; the
            // font byte indexes palette.
            if (type == 84 || type == 66) {
              int font = QuaternionIo.readByte(inputStream);
              int alignment = QuaternionIo.readByte(inputStream);
              TextItem t;
              if (type == 84)
                t = new TextItem();
              else {
                t = new MenuItem();
              }
              t.label = label;
              t.x = x;
              t.y = y;
              t.width = w;
              t.height = h;
              t.color = palette[font];
              if (type == 66) {
                ((MenuItem) t).selectedColor = 0xff8000;
              }
              t.alignment = alignment;
              String text = QuaternionIo.readLongString(inputStream);
              // The sent height is replaced by line count times line height, e.g. 3 wrapped lines
              // at 14 gives 42; a single empty line gives half a line.
              t.lines = MainScreen.wrapText(0, text, w);
              if ((t.lines.length == 1) && (t.lines[0].length() == 0)) {
                t.height = GameCanvas.lineHeights[0] / 2;
              } else {
                t.height = GameCanvas.lineHeights[0] * t.lines.length;
              }
              item = t;
            } else if (type == 69) {
              // Type 69 is a PasswordField built from its text, 1024 and the masked flag; h is not
              // applied to it.
              int masked = QuaternionIo.readByte(inputStream);
              String text = QuaternionIo.readLongString(inputStream);
              PasswordField t = new PasswordField(text, 1024, masked == 1);
              t.label = label;
              t.x = x;
              t.y = y;
              t.width = w;
              item = t;
            } else if (type == 73) {
              // Type 73 is an image item with a texture id and padding.
              int textureId = QuaternionIo.readShort(inputStream);
              int paddingX = QuaternionIo.readShort(inputStream);
              int paddingY = QuaternionIo.readShort(inputStream);
              item = new ImageSprite(textureId, x, y, w, h, paddingX, paddingY);
            }
            System.out.println("Added ui " + ui + " " + type + " " + x + " " + y + " " + w + " " + h);
            item.listener = this;
            // Grows the array by one and appends, keeping earlier order, since relative placement
            // reads the last item.
            UiItem newItems[] = ui1.items;
            if (newItems == null) {
              newItems = new UiItem[1];
            } else {
              UiItem oldItems[] = newItems;
              newItems = new UiItem[newItems.length + 1];
              System.arraycopy(oldItems, 0, newItems, 0, oldItems.length);
            }
            newItems[newItems.length - 1] = item;
            ui1.items = newItems;
            // The first selectable item added becomes selected when nothing is.
            if ((ui1.selectedIndex == -1) && item.isSelectable()) {
              ui1.selectedIndex = ui1.items.length - 1;
            }
            // Panel 67 grows to its newest item's bottom, capped at a quarter of the screen, and
            // stays anchored to the screen bottom; when capped, scrollOffset keeps the newest item
            // visible. With screenHeight 320 and item bottom 100: height 80, scrollOffset 20, top
            // 240.
            if (ui == 67) {
              ui1.height = item.y + item.height;
              if (ui1.height > GameCanvas.screenHeight / 4) {
                ui1.height = GameCanvas.screenHeight / 4;
                ui1.scrollOffset = item.y + item.height - GameCanvas.screenHeight / 4;
              }
              ui1.top = GameCanvas.screenHeight - ui1.height;
            } else if (ui == 77) {
              // Panel 77's height is the item bottom plus 5, capped by overlay.itemPanelMaxHeight,
              // which subcommand 66 sets.
              ui1.height = Math.min(GameCanvas.overlay.itemPanelMaxHeight, item.y + item.getHeight() + 5);
            }
          } else if (subcommand == 66) {
            // With an empty label, subcommand 66 sets panel left, top, width and height, and for
            // panel 77 also the height cap used by subcommand 64; a non-empty label reads nothing
            // more.
            int ui = QuaternionIo.readByte(inputStream);
            String label = QuaternionIo.readString(inputStream);
            ItemList ui1 = GameCanvas.overlay.panelFor(ui);
            if (label.length() == 0) {
              int al[] = new int[4];
              al[0] = QuaternionIo.readShort(inputStream);
              al[1] = QuaternionIo.readShort(inputStream);
              al[2] = QuaternionIo.readShort(inputStream);
              al[3] = QuaternionIo.readShort(inputStream);
              ui1.left = al[0];
              ui1.top = al[1];
              ui1.width = al[2];
              if (ui == 77) {
                GameCanvas.overlay.itemPanelMaxHeight = al[3];
              }
              ui1.height = al[3];
            }
          }
        }
      } else if (command == 4) {
        // Command 4 hands the rest of the stream to Loader.
        Loader.receiveNetwork(inputStream);
      }
    } catch (Throwable throwable) {
      GameCanvas.overlay.logError("networkCommand: " + throwable.getMessage());
      GameCanvas.connection.log("networkCommand: " + throwable);
      throwable.printStackTrace();
    }
    System.out.println("Game.networkCommand done " + command);
    return -1;
  }

  /**
   * Left/right and keys 3/7 only set held camera input for update; any other key is sent as
   * command 5 with 1 for pressed and its code from keyToAction.
   */
  public final void onKeyPressed(int keyCode) {
    int gameAction = Main.canvas.getGameAction(keyCode);
    if ((keyCode == Canvas.KEY_NUM3)) {
      this.turnInput = 1;
    } else if ((keyCode == Canvas.KEY_NUM7)) {
      this.turnInput = -1;
    } else if (gameAction == Canvas.LEFT) {
      this.moveInput = 1;
    } else if (gameAction == Canvas.RIGHT) {
      this.moveInput = -1;
    } else {
      try {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        QuaternionIo.writeByte(byteArrayOutputStream, 1);
        QuaternionIo.writeByte(byteArrayOutputStream, keyToAction(keyCode));
        GameCanvas.connection.send((byte) 5, byteArrayOutputStream.toByteArray());
        byteArrayOutputStream.close();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
  }

  /**
   * Mirrors onKeyPressed with 0 for released. Releasing 3 or 7 clears turnInput even if the other
   * key is still held.
   */
  final void onKeyReleased(int keyCode) {
    int gameAction = Main.canvas.getGameAction(keyCode);
    if ((keyCode == Canvas.KEY_NUM3) || (keyCode == Canvas.KEY_NUM7)) {
      this.turnInput = 0;
    } else if (gameAction == Canvas.LEFT || (gameAction == Canvas.RIGHT)) {
      this.moveInput = 0;
    } else {
      try {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        QuaternionIo.writeByte(byteArrayOutputStream, 0);
        QuaternionIo.writeByte(byteArrayOutputStream, keyToAction(keyCode));
        GameCanvas.connection.send((byte) 5, byteArrayOutputStream.toByteArray());
        byteArrayOutputStream.close();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
  }

  /**
   * Moves the reference point without turning the camera, so the next onPointerMoved measures from
   * here.
   */
  final void setMousePosition(int x, int y) {
    this.mouseX = x;
    this.mouseY = y;
  }

  public static void initialize() {
  }

  /**
   * In manual mode the camera turns by pointer travel since the last position times sensitivity:
   * 100 pixels left at 0.001 adds 0.1 to yaw. The position is stored in every mode, so switching
   * manual mode on causes no jump.
   */
  public final void onPointerMoved(int x, int y) {
    if (manualCamera) {
      this.yaw += (this.mouseX - x) * sensitivity;
      this.pitch += (this.mouseY - y) * sensitivity;
      cameraDirty = true;
    }
    this.mouseX = x;
    this.mouseY = y;
  }

  /**
   * Переводит код клавиши в код действия для сервера.
   * 
   * @param key Код клавиши
   * @return Код действия или 255, если клавиша неизвестна.
   */
  private static int keyToAction(int key) {
    // getGameAction can throw for a key code with no mapping; ga then stays -1 and only the raw
    // key checks can match. Game actions are tested first, so a soft key that maps to a direction
    // returns the direction code.
    int ga = -1;
    try {
      ga = Main.canvas.getGameAction(key);
    } catch (Exception e) {
      System.out.println("Cannot get gameAction.");
    }
    if (ga == Canvas.UP) {
      return 0;
    } else if (ga == Canvas.DOWN) {
      return 1;
    } else if (ga == Canvas.LEFT) {
      return 2;
    } else if (ga == Canvas.RIGHT) {
      return 3;
    } else if (key == GameCanvas.SOFTKEY_LEFT) {
      return 7;
    } else if (ga == Canvas.FIRE) {
      return 8;
    } else if (key == Canvas.KEY_NUM1) {
      return 9;
    } else if (key == Canvas.KEY_NUM0) {
      return 10;
    } else if (key == GameCanvas.SOFTKEY_RIGHT) {
      return 11;
    } else if (key == Canvas.KEY_POUND) {
      return 32;
    } else {
      return 255;
    }
  }

  /**
   * Binds the camera tween to a fresh root group in the world, so tweens move the root and update
   * places the camera relative to it; the Loader starts last.
   */
  GameClient() {
    this.cameraTweener = new NodeTweener();
    this.currentMeshId = -1;
    this.meshes = new Hashtable();
    this.timeScale = 1f;
    this.sensitivity = 0.001f;
    this.manualCamera = false;
    this.cameraRoot = new Group();
    this.cameraDirty = false;
    GameCanvas.scene.updateCamera(0.25f, 1000, true);
    GameCanvas.scene.world.addChild(this.cameraRoot);
    this.cameraTweener.node = this.cameraRoot;
    Loader.startLoader();
  }

  /**
   * Moves cameraRoot; update reads its running flag to know when to rebuild the camera.
   */
  private NodeTweener cameraTweener;
  private int currentMeshId;
  /**
   * Integer server id to GameObject.
   */
  private Hashtable meshes;
  /**
   * Множитель времени
   */
  float timeScale;
  /**
   * Radians per pixel of pointer travel in manual mode, set by subcommand 12.
   */
  private float sensitivity;
  private int mouseX;
  private int mouseY;
  /**
   * Определяет движется камера в ручном режиме или фиксированном
   */
  private boolean manualCamera;
  private Node cameraRoot;
  /**
   * Scaled time since the angles changed or were sent; reaching 1 sends them, and a send resets it
   * to -600.
   */
  private float saveTimer;
  /**
   * Yaw and pitch are radians; update clamps pitch to [-1.57, 1].
   */
  private float yaw;
  private float pitch;
  /**
   * moveInput (left/right, plus or minus 1) drives yaw; turnInput (keys 3/7) drives pitch.
   */
  private float moveInput, turnInput;
  private float cameraHeight;
  private float cameraDistance;
  /**
   * Set by a pointer drag so the next update rebuilds the camera even with no key held.
   */
  private boolean cameraDirty;
  /**
   * Text colours indexed by the font byte of subcommand 64; ten entries, indexes 0 to 9.
   */
  private static int[] palette = new int[] {0xc0c0c0, 0xa0a0a0, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080, };
}
