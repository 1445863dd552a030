package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import porting.Lang;

import unnamed.ItemList;
import unnamed.MenuItem;
import unnamed.PasswordField;
import unnamed.UiItem;

public final class MainScreen implements CommandListener {
    private boolean editing;
    private String text;
    private TextBox editBox;
    private Command okCommand;
    private Command cancelCommand;
    public static boolean useTextBox;
    public static Image tileImage;
    private int blinkTimer;
    private String inputBuffer;
    private String pendingText;
    private int scrollOffset;
    private int inputState;
    private int charIndex;
    private int lastKey;
    /**
     * Indexed [inputState][key]. Entries 0 to 9 hold the multi-tap letters for the digit keys, and
     * entry 10 holds the label shown after the input state changes.
     */
    private static String[][] charTables;
    private boolean secretInput;
    private int hintTimer;
    public ItemList headerPanel;
    private ItemList backgroundPanel;
    public ItemList itemPanel;
    public int state;

    static {
        MainScreen.useTextBox = true;
        MainScreen.tileImage = null;
        MainScreen.charTables = new String[][]{Lang.latinLowerKeys, Lang.latinUpperKeys, Lang.cyrillicLowerKeys, Lang.cyrillicUpperKeys};
    }

    MainScreen() {
        this.okCommand = new Command("OK", 4, 1);
        this.cancelCommand = new Command("Отмена", 1, 2);
        new Vector();
        this.pendingText = null;
        this.inputBuffer = new String();
        this.lastKey = -1;
        this.text = new String();
        this.editing = false;
        this.secretInput = false;
        this.hintTimer = 0;
        this.headerPanel = new ItemList();
        this.backgroundPanel = new ItemList();
        this.itemPanel = new ItemList();
        this.state = 0;
        try {
            if (MainScreen.tileImage == null) {
                MainScreen.tileImage = Image.createImage("/data/ui.png");
            }
        } catch (final Exception ex) {
        }
    }

    /**
     * The item panel is four fifths of the screen width, capped at 640 and rounded down to a
     * multiple of 8. A 176-pixel screen gives 140, then 136.
     */
    final void layout(final int n) {
        int n2;
        if ((n2 = GameCanvas.screenWidth) > 640) {
            n2 = 640;
        }
        this.itemPanel.width = (n2 << 2) / 5;
        this.itemPanel.width -= this.itemPanel.width % 8;
        this.backgroundPanel.top = GameCanvas.screenHeight;
    }

    /**
     * 66 selects the header panel, 67 the background panel stretched to the screen width, and
     * anything else the item panel.
     */
    final ItemList panelFor(final int n) {
        if (n == 66) {
            return this.headerPanel;
        }
        if (n == 67) {
            this.backgroundPanel.width = GameCanvas.screenWidth;
            return this.backgroundPanel;
        }
        return this.itemPanel;
    }

    public static void logError(final String s) {
        System.err.println(s);
    }

    public final synchronized void paint(final Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setFont(GameCanvas.fonts[0]);
        final MainScreen mainScreen = this;
        final Graphics graphics2 = graphics;
        mainScreen.headerPanel.paint(graphics2);
        // Fills everything below the background panel's top with 16-pixel tiles. Each clip plus
        // offset picks one cell of the ui.png sheet, and anchor 20 is TOP|LEFT.
        for (int i = mainScreen.backgroundPanel.top; i < GameCanvas.screenHeight; i += 16) {
            for (int j = 0; j < GameCanvas.screenWidth; j += 16) {
                graphics2.setClip(j, i, 16, 16);
                graphics2.drawImage(MainScreen.tileImage, j - 64, i - 16, 20);
            }
        }
        mainScreen.backgroundPanel.paint(graphics2);
        final MainScreen mainScreen2 = this;
        final Graphics graphics3 = graphics;
        final MainScreen mainScreen3 = mainScreen2;
        if (mainScreen2.itemPanel.items != null) {
            graphics3.setFont(GameCanvas.fonts[0]);
            graphics3.setColor(13163485);
            final int n = mainScreen3.itemPanel.left;
            final int n2 = mainScreen3.itemPanel.top;
            final int width = mainScreen3.itemPanel.width;
            final int height = mainScreen3.itemPanel.height;
            final int n3 = width;
            final int n4 = height;
            final int n5 = n;
            final Graphics graphics4 = graphics3;
            final MainScreen mainScreen4 = mainScreen3;
            // Four 16-pixel corner pieces sit just outside the panel rectangle.
            graphics4.setClip(n5 - 16, n2 - 16, 16, 16);
            graphics4.drawImage(MainScreen.tileImage, n5 - 16, n2 - 16, 20);
            graphics4.setClip(n5 + n3, n2 - 16, 16, 16);
            graphics4.drawImage(MainScreen.tileImage, n5 + n3 - 16, n2 - 16, 20);
            graphics4.setClip(n5 - 16, n2 + n4, 16, 16);
            graphics4.drawImage(MainScreen.tileImage, n5 - 16, n2 + n4 - 16, 20);
            graphics4.setClip(n5 + n3, n2 + n4, 16, 16);
            graphics4.drawImage(MainScreen.tileImage, n5 + n3 - 16, n2 + n4 - 16, 20);
            // Top and bottom edges. The last piece is clipped to whatever width remains.
            for (int k = 0; k < n3; k += 16) {
                final int min = Math.min(16, n3 - k);
                graphics4.setClip(k + n5, n2 - 16, min, 16);
                graphics4.drawImage(MainScreen.tileImage, k + (n5 - 16) - 16, n2 - 16 - 16, 20);
                graphics4.setClip(k + n5, n2 + n4, min, 16);
                graphics4.drawImage(MainScreen.tileImage, k + (n5 - 16) - 32, n2 + n4 - 16, 20);
            }
            final int n6 = n4;
            final int n7 = n3;
            final int n8 = n;
            final int n9 = n2;
            final Graphics graphics5 = graphics4;
            final MainScreen mainScreen5 = mainScreen4;
            final int n10 = n6;
            final int n11 = n7;
            final int n12 = n9;
            final int n13 = n8;
            final Graphics graphics6 = graphics5;
            final MainScreen mainScreen6 = mainScreen5;
            // Left and right edges plus the interior fill, drawn row by row over the panel height.
            // The last row is clipped short.
            for (int max = Math.max(n12, mainScreen6.itemPanel.top), min2 = Math.min(n12 + n10, mainScreen6.itemPanel.top + mainScreen6.itemPanel.height), n14 = max; n14 < min2; n14 += 16) {
                final int n15 = (min2 - n14 < 16) ? (min2 - n14) : 16;
                graphics6.setClip(n13 - 16, n14, 16, n15);
                graphics6.drawImage(MainScreen.tileImage, n13 - 16 - 32, n14, 20);
                graphics6.setClip(n13 + n11, n14, 16, n15);
                graphics6.drawImage(MainScreen.tileImage, n13 + n11 - 48, n14, 20);
                for (int l = 0; l < n11; l += 16) {
                    graphics6.setClip(l + n13, n14, (n11 - l < 16) ? (n11 - l) : 16, n15);
                    graphics6.drawImage(MainScreen.tileImage, l + n13 - 64, n14 - 16, 20);
                }
            }
            mainScreen4.itemPanel.paint(graphics3);
            final int n16 = -8 + (mainScreen4.itemPanel.left + mainScreen4.itemPanel.width / 2);
            final int n17 = -32 + mainScreen4.itemPanel.top;
            // The up arrow shows only when scrolled away from the top.
            if (mainScreen4.itemPanel.scrollOffset != 0) {
                graphics3.setClip(n16, n17, 16, 16);
                graphics3.drawImage(MainScreen.tileImage, n16 - 80, n17, 20);
            }
            // items must hold at least one entry here. The down arrow shows while the last item's
            // bottom lies below the visible height.
            final UiItem uiItem = mainScreen4.itemPanel.items[mainScreen4.itemPanel.items.length - 1];
            if (mainScreen4.itemPanel.scrollOffset < uiItem.y + uiItem.getHeight() - mainScreen4.itemPanel.height) {
                final int n18 = 16 + (mainScreen4.itemPanel.top + mainScreen4.itemPanel.height);
                graphics3.setClip(n16, n18, 16, 16);
                graphics3.drawImage(MainScreen.tileImage, n16 - 80, n18 - 16, 20);
            }
            // Close icon beside the top right corner. pointerPressed treats taps in that area as a
            // close request.
            final int n19 = 5 + (mainScreen4.itemPanel.left + mainScreen4.itemPanel.width);
            final int n20 = -21 + mainScreen4.itemPanel.top;
            graphics3.setClip(n19, n20, 16, 16);
            graphics3.drawImage(MainScreen.tileImage, n19 - 96, n20, 20);
        }
        if (this.editing) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(10526880);
            graphics.fillRect(0, GameCanvas.screenHeight - GameCanvas.lineHeights[0], GameCanvas.screenWidth, GameCanvas.lineHeights[0]);
            final int n21 = GameCanvas.screenHeight - GameCanvas.lineHeights[0];
            graphics.setColor(8404992);
            // In edit mode scrollOffset counts hidden leading characters, not pixels.
            graphics.drawString(PasswordField.mask(this.text.substring(this.scrollOffset), this.secretInput), 36, n21, 20);
            int n22 = 36 + GameCanvas.fonts[0].stringWidth(this.text.substring(this.scrollOffset));
            // Shifts one character per frame. It moves back when the caret falls left of
            // mid-screen, and forward below when the caret nears the right hint area.
            if (n22 < GameCanvas.screenWidth / 2 && this.scrollOffset > 0) {
                --this.scrollOffset;
            }
            // blinkTimer advances once per paint. The caret shows for 15 frames and hides for 15,
            // while a pending multi-tap letter is always drawn.
            if (this.blinkTimer / 15 % 2 == 0 || this.inputBuffer.length() > 0) {
                if (this.inputBuffer.length() > 0) {
                    graphics.setColor(10502144);
                    graphics.drawString(this.inputBuffer, n22, n21, 20);
                    n22 += GameCanvas.fonts[0].stringWidth(this.inputBuffer);
                } else {
                    graphics.setClip(n22 - 8, n21, 16, (GameCanvas.lineHeights[0] < 32) ? GameCanvas.lineHeights[0] : 32);
                    graphics.drawImage(MainScreen.tileImage, n22 - 8 - 64, n21 - 32, 20);
                }
            }
            if (n22 >= GameCanvas.screenWidth - 32 - 4) {
                ++this.scrollOffset;
            }
            ++this.blinkTimer;
            // After 30 frames without a key press the pending letter is committed, and commitText
            // resets the counter.
            if (this.blinkTimer >= 30) {
                this.commitText();
            }
            // 20 selects left hint cell 4 and right hint cell 1. 0 draws neither.
            drawKeyHints(graphics, 20);
        } else {
            drawKeyHints(graphics, 0);
        }
        // Shown for 100 frames after '#' changes the input state.
        if (this.hintTimer > 0) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(16777215);
            final int stringWidth = GameCanvas.fonts[0].stringWidth(MainScreen.charTables[this.inputState][10]);
            graphics.fillRect(GameCanvas.screenWidth - stringWidth, 0, stringWidth, GameCanvas.lineHeights[0]);
            graphics.setColor(0);
            graphics.drawString(MainScreen.charTables[this.inputState][10], GameCanvas.screenWidth - stringWidth, 0, 20);
            --this.hintTimer;
        }
    }

    /**
     * The low nibble picks the left soft-key icon and the high nibble the right one. Each counts
     * from 1, with 0 meaning none, and each step moves 32 pixels along the sheet.
     */
    private static void drawKeyHints(final Graphics graphics, final int i) {
        if ((i & 0xF) != 0x0) {
            graphics.setClip(0, GameCanvas.screenHeight - 16, 32, 16);
            graphics.drawImage(MainScreen.tileImage, -32 * ((i & 0xF) - 1), GameCanvas.screenHeight - 80, 20);
        }
        if ((i & 0xF0) != 0x0) {
            graphics.setClip(GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 16, 32, 16);
            graphics.drawImage(MainScreen.tileImage, GameCanvas.screenWidth - 32 - 32 * ((i >> 4) - 1), GameCanvas.screenHeight - 96, 20);
        }
    }

    /**
     * Acts only while a multi-tap letter is pending (lastKey >= 0). It appends that letter to text
     * and ends the pending state.
     */
    private void commitText() {
        if (this.lastKey >= 0) {
            this.text = new StringBuffer().append(this.text).append(this.inputBuffer).toString();
            this.lastKey = -1;
            this.inputBuffer = "";
            this.blinkTimer = 0;
        }
    }

    /**
     * Returns false only when no item list is shown.
     */
    public final boolean keyPressed(final int n) {
        if (this.itemPanel.items == null) {
            return false;
        }
        int gameAction = -1;
        try {
            gameAction = Main.canvas.getGameAction(n);
        } catch (final Exception ignored) {
            System.out.println("Cannot get gameAction.");
        }
        if (this.editing) {
            // The left soft key acts as backspace. It commits first, so a pending letter is the
            // one removed.
            if (n == GameCanvas.SOFTKEY_LEFT) {
                this.commitText();
                int length;
                if ((length = this.text.length()) > 0) {
                    this.text = this.text.substring(0, length - 1);
                }
            } else {
                int lastKey = -1;
                // Key codes 48 to 57 are the characters '0' to '9'.
                if (n == 48) {
                    lastKey = 0;
                } else if (n == 49) {
                    lastKey = 1;
                } else if (n == 50) {
                    lastKey = 2;
                } else if (n == 51) {
                    lastKey = 3;
                } else if (n == 52) {
                    lastKey = 4;
                } else if (n == 53) {
                    lastKey = 5;
                } else if (n == 54) {
                    lastKey = 6;
                } else if (n == 55) {
                    lastKey = 7;
                } else if (n == 56) {
                    lastKey = 8;
                } else if (n == 57) {
                    lastKey = 9;
                }
                if (lastKey >= 0) {
                    // A different digit commits the previous letter. Repeating the same digit
                    // cycles through its letters and wraps around.
                    if (this.lastKey != lastKey) {
                        this.commitText();
                        this.charIndex = 0;
                        this.lastKey = lastKey;
                    } else {
                        this.charIndex = (this.charIndex + 1) % MainScreen.charTables[this.inputState][this.lastKey].length();
                    }
                    this.inputBuffer = MainScreen.charTables[this.inputState][this.lastKey].substring(this.charIndex, this.charIndex + 1);
                    this.blinkTimer = 0;
                    return true;
                } else if (n == 35) {
                    this.commitText();
                    this.inputState = (this.inputState + 1) % MainScreen.charTables.length;
                    this.hintTimer = 100;
                    System.out.println(new StringBuffer().append("now inputState ").append(this.inputState).toString());
                }
                // Game action 8 is FIRE and 5 is RIGHT. All three inputs commit, but RIGHT keeps
                // editing open. FIRE and the right soft key store text into the selected item,
                // which must be a PasswordField.
                if (gameAction == 8 || gameAction == 5 || n == GameCanvas.SOFTKEY_RIGHT) {
                    this.commitText();
                    if (gameAction != 5) {
                        this.editing = false;
                        if (this.itemPanel.items != null) {
                            ((PasswordField) this.itemPanel.items[this.itemPanel.selectedIndex]).text = this.text;
                        }
                    }
                }
            }
            // Every key is consumed while editing.
            return true;
        }
        if (this.itemPanel.items.length == 0) {
            return true;
        }
        if (gameAction == 1) {
            int findPreviousSelectable;
            // Moves to the previous selectable item only if part of it is still on screen,
            // scrolling so its top is visible. Otherwise it scrolls up one line.
            if ((findPreviousSelectable = this.itemPanel.findPreviousSelectable()) != -1 && this.itemPanel.items[findPreviousSelectable].y - this.itemPanel.scrollOffset + this.itemPanel.items[findPreviousSelectable].getHeight() >= 0) {
                this.scroll(Math.min(0, this.itemPanel.items[findPreviousSelectable].y - this.itemPanel.scrollOffset));
                final ItemList itemList = this.itemPanel;
                itemList.selectedIndex = findPreviousSelectable;
            } else {
                this.scrollUp();
            }
        } else if (gameAction == 6) {
            int findNextSelectable;
            // Mirror case for DOWN (6). The next item must start within the panel, and its bottom
            // is scrolled into view.
            if ((findNextSelectable = this.itemPanel.findNextSelectable()) != -1 && this.itemPanel.items[findNextSelectable].y - this.itemPanel.scrollOffset <= this.itemPanel.height) {
                this.scroll(Math.max(0, this.itemPanel.items[findNextSelectable].y - this.itemPanel.scrollOffset + this.itemPanel.items[findNextSelectable].getHeight() - this.itemPanel.height));
                final ItemList itemList2 = this.itemPanel;
                itemList2.selectedIndex = findNextSelectable;
            } else {
                this.scrollDown();
            }
        } else if (gameAction == 8) {
            if (this.itemPanel.selectedIndex == -1) {
                return true;
            }
            final UiItem uiItem;
            if ((uiItem = this.itemPanel.items[this.itemPanel.selectedIndex]) instanceof PasswordField) {
                final String concat = ((PasswordField) uiItem).text;
                final int maxLength = ((PasswordField) uiItem).maxLength;
                final boolean b = ((PasswordField) uiItem).masked;
                final int socketSize = maxLength;
                final String string = concat;
                final MainScreen screen = this;
                final MainScreen screen2 = screen;
                System.out.println(new StringBuffer().append("Size ").append(string.length()).toString());
                screen2.text = null;
                if (MainScreen.useTextBox) {
                    screen2.editBox = null;
                    System.out.println(new StringBuffer().append("input ").append(b).append(" ").append(string.length()).toString());
                    String substring = string;
                    // TextBox rejects initial text longer than its maximum size, so the text is
                    // cut to maxLength first. 65536 is TextField.PASSWORD.
                    if (string.length() > socketSize) {
                        substring = string.substring(0, socketSize);
                    }
                    screen2.editBox = new TextBox("Редактирование", substring, socketSize, b ? 65536 : 0);
                    screen2.editBox.addCommand(screen2.okCommand);
                    screen2.editBox.addCommand(screen2.cancelCommand);
                    screen2.editBox.setCommandListener(screen2);
                    Main.display.setCurrent(screen2.editBox);
                } else {
                    // Without the native box, editing happens inline through the multi-tap
                    // handling above.
                    screen2.text = string;
                    screen2.editing = true;
                    screen2.secretInput = b;
                    screen2.blinkTimer = 0;
                    screen2.scrollOffset = 0;
                }
            } else if (uiItem instanceof MenuItem) {
                // FIRE on a menu item is passed on as a right soft-key press, which reaches the
                // item's handleKey.
                this.keyPressed(GameCanvas.SOFTKEY_RIGHT);
            }
        } else {
            if (n == GameCanvas.SOFTKEY_LEFT) {
                sendCloseRequest();
            } else {
                if (this.itemPanel.selectedIndex == -1) {
                    return true;
                }
                this.itemPanel.items[this.itemPanel.selectedIndex].handleKey(n);
            }
        }
        return true;
    }

    /**
     * A key release is delivered to the selected item's keyPressed.
     */
    public final boolean keyReleased(final int n) {
        if (this.itemPanel.items != null) {
            if (this.itemPanel.selectedIndex != -1) {
                this.itemPanel.items[this.itemPanel.selectedIndex].keyPressed(n);
            }
            return true;
        }
        return false;
    }

    public final boolean pointerPressed(final int n, final int n2) {
        if (this.itemPanel.items == null) {
            return this.headerPanel.pointerPressed(n, n2);
        }
        final int n3 = this.itemPanel.left;
        final int n4 = this.itemPanel.width;
        final int n5 = this.itemPanel.top;
        final int n6 = this.itemPanel.height;
        System.out.println(new StringBuffer().append("y ").append(n2).append(" ").append(GameCanvas.screenHeight).toString());
        // In the bottom 16-pixel strip, the left 32 pixels act as the left soft key, the right 32
        // as the right soft key, and the middle as key '8'.
        if (n2 > GameCanvas.screenHeight - 16) {
            if (n < 32) {
                this.keyPressed(GameCanvas.SOFTKEY_LEFT);
            } else if (n < GameCanvas.screenWidth - 32) {
                this.keyPressed(56);
            } else {
                this.keyPressed(GameCanvas.SOFTKEY_RIGHT);
            }
        } else if (n >= this.itemPanel.left + this.itemPanel.width && n2 < this.itemPanel.top + 16) {
            sendCloseRequest();
        } else if (n2 < n5) {
            this.scrollUp();
        } else if (n2 >= n5 + n6) {
            this.scrollDown();
        } else if (n < n3) {
            this.keyPressed(52);
        } else if (n >= n3 + n4) {
            this.keyPressed(54);
        } else if (!this.editing) {
            this.itemPanel.pointerPressed(n, n2);
        }
        return true;
    }

    /**
     * A drag is passed on as a pointer release.
     */
    public final boolean pointerDragged(final int n, final int n2) {
        if (this.itemPanel.items == null) {
            return this.headerPanel.pointerReleased(n, n2);
        }
        if (!this.editing) {
            this.itemPanel.pointerReleased(n, n2);
        }
        return true;
    }

    public final boolean hasItems() {
        return this.itemPanel.items != null;
    }

    /**
     * Both OK and Cancel return to the full-screen canvas, and other commands are ignored. OK
     * assumes the selected item is a PasswordField.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.cancelCommand) {
            this.editing = false;
        } else {
            if (command != this.okCommand) {
                return;
            }
            this.text = this.editBox.getString();
            if (this.itemPanel.items != null) {
                ((PasswordField) this.itemPanel.items[this.itemPanel.selectedIndex]).text = this.text;
            }
        }
        Main.display.setCurrent(Main.canvas);
        Main.canvas.setFullScreenMode(true);
    }

    /**
     * Adds i to the panel offset, then clamps it between 0 and the point where the last item's
     * bottom meets the panel bottom. The lower clamp runs last, so content shorter than the panel
     * ends at 0.
     */
    private void scroll(final int i) {
        System.out.println(new StringBuffer().append("ScrollA ").append(i).append(" ").append(this.itemPanel.scrollOffset).toString());
        final int scrollOffset = i;
        final MainScreen screen = this;
        final UiItem item = screen.itemPanel.items[screen.itemPanel.items.length - 1];
        final int scrollOffset2 = scrollOffset;
        final MainScreen screen2 = screen;
        final MainScreen screen3 = screen2;
        final ItemList itemList = screen2.itemPanel;
        itemList.scrollOffset += scrollOffset2;
        if (screen3.itemPanel.scrollOffset > item.y + item.getHeight() - screen3.itemPanel.height) {
            screen3.itemPanel.scrollOffset = item.y + item.getHeight() - screen3.itemPanel.height;
        }
        if (screen3.itemPanel.scrollOffset < 0) {
            screen3.itemPanel.scrollOffset = 0;
        }
        System.out.println(new StringBuffer().append("ScrollB ").append(scrollOffset2).append(" ").append(screen3.itemPanel.scrollOffset).append(" ").append(item.y).append(" ").append(screen3.itemPanel.height).append(" ").append(item.getHeight()).toString());
    }

    private void scrollUp() {
        this.scroll(-GameCanvas.lineHeights[0]);
    }

    private void scrollDown() {
        this.scroll(GameCanvas.lineHeights[0]);
    }

    /**
     * Splits on '\n', drops '\r', and wraps lines wider than max pixels in font n. A break falls
     * after the last space, which stays at the line end. Without a space, the last character moves
     * to the next line.
     */
    public static String[] wrapText(final int n, final String s, int max) {
        final Vector vector = new Vector();
        final int length = s.length();
        final char[] charArray = s.toCharArray();
        int lastIndex = 0;
        StringBuffer sb = new StringBuffer();
        for (int idx = 0; idx < charArray.length; ++idx) {
            if (charArray[idx] == '\n') {
                vector.addElement(sb.toString());
                sb = new StringBuffer();
                lastIndex = 0;
            } else {
                if (charArray[idx] != '\r') {
                    sb.append(charArray[idx]);
                }
                if (charArray[idx] == ' ') {
                    lastIndex = sb.length();
                }
                if (GameCanvas.fonts[n].stringWidth(sb.toString()) > max) {
                    int b = lastIndex;
                    if (lastIndex == 0) {
                        b = sb.length() - 1;
                    }
                    vector.addElement(sb.toString().substring(0, b));
                    sb = new StringBuffer(sb.toString().substring(b));
                    lastIndex = 0;
                }
            }
        }
        // Always returns at least one line, so "" gives [""]. A trailing '\n' adds no empty line.
        if (sb.length() > 0 || vector.size() == 0) {
            vector.addElement(sb.toString());
        }
        final String[] array = new String[vector.size()];
        for (int size2 = vector.size(), n6 = 0; n6 < size2; ++n6) {
            array[n6] = (String) vector.elementAt(n6);
        }
        return array;
    }

    public static void noop() {
    }

    // Sends command 1 carrying an empty string and a zero byte.
    private static void sendCloseRequest() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream;
            QuaternionIo.writeString(byteArrayOutputStream = new ByteArrayOutputStream(), "");
            QuaternionIo.writeByte(byteArrayOutputStream, 0);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            GameCanvas.connection.send((byte) 1, byteArray);
            byteArrayOutputStream.close();
        } catch (final Exception ex) {
        }
    }

}
