/*
 * Draws and drives a modal panel UI on the game canvas: a header panel, a tiled background below a
 * given top, and an item panel with a 16-pixel tiled frame, scroll arrows and a close icon, all
 * cut from the shared ui.png sheet. Key and pointer events go to the item panel while it has
 * items, otherwise to the header panel. PasswordField items are edited either in a native TextBox
 * when useTextBox is set, or inline with multi-tap digit entry drawn at the screen bottom. In
 * inline entry a pending letter is committed after a count of paint calls. Closing sends command 1
 * over GameCanvas.connection.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import porting.Lang;

import unnamed.ItemList;
import unnamed.MenuItem;
import unnamed.PasswordField;
import unnamed.UiItem;

public final class MainScreen implements CommandListener {
    /**
     * True while the inline multi-tap editor is open; the TextBox path never sets it.
     */
    private boolean editing;
    /**
     * Text being edited; null while the native TextBox is open, then set from it on OK.
     */
    private String text;
    private TextBox editBox;
    private Command okCommand;
    private Command cancelCommand;
    public static boolean useTextBox;
    public static Image tileImage;
    /**
     * Paint calls since the last key; drives caret blinking and the auto-commit of a pending
     * letter at 30.
     */
    private int blinkTimer;
    /**
     * Letter currently chosen by repeated presses of one digit key, drawn after text but not yet
     * part of it.
     */
    private String inputBuffer;
    private String pendingText;
    /**
     * Index of the first character of text shown inline, moved one step per paint to keep the
     * caret on screen.
     */
    private int scrollOffset;
    private int inputState;
    /**
     * Position of the chosen letter within the current digit's string.
     */
    private int charIndex;
    /**
     * Digit being cycled, or -1 when nothing is pending; commitText acts only when it is 0 or
     * more.
     */
    private int lastKey;
    /**
     * Rows are alphabets; entries 0 to 9 hold the letters for each digit key and entry 10 is the
     * label shown after switching.
     */
    private static String[][] charTables;
    private boolean secretInput;
    /**
     * Paint calls left for showing the alphabet label.
     */
    private int hintTimer;
    public ItemList headerPanel;
    private ItemList backgroundPanel;
    public ItemList itemPanel;
    public int itemPanelMaxHeight;

    static {
        MainScreen.useTextBox = true;
        MainScreen.tileImage = null;
        // The pound key steps through these four rows in this order, starting at row 0.
        MainScreen.charTables = new String[][]{Lang.latinLowerKeys, Lang.latinUpperKeys, Lang.cyrillicLowerKeys, Lang.cyrillicUpperKeys};
    }

    MainScreen() {
        this.okCommand = new Command("OK", Command.OK, 1);
        this.cancelCommand = new Command("Отмена", Command.SCREEN, 2);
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
        this.itemPanelMaxHeight = 0;
        try {
            // The sheet is static and loaded once for all instances; a load failure is ignored and
            // leaves it null.
            if (MainScreen.tileImage == null) {
                MainScreen.tileImage = Image.createImage("/data/ui.png");
            }
        } catch (final Exception ex) {
        }
    }

    /**
     * Caps width at 640, takes four fifths and rounds down to a multiple of 8: a 325-pixel screen
     * gives 260, then 256. Putting the background top at the screen height leaves no rows for
     * paint to tile.
     */
    final void layout(final int n) {
        int width = GameCanvas.screenWidth;
        if (width > 640) {
            width = 640;
        }
        this.itemPanel.width = width * 4 / 5;
        this.itemPanel.width -= this.itemPanel.width % 8;
        this.backgroundPanel.top = GameCanvas.screenHeight;
    }

    /**
     * Id 66 picks the header panel and 67 the background panel, which is first stretched to full
     * screen width; any other id yields the item panel.
     */
    final ItemList panelFor(final int panelId) {
        if (panelId == 66) {
            return this.headerPanel;
        }
        if (panelId == 67) {
            this.backgroundPanel.width = GameCanvas.screenWidth;
            return this.backgroundPanel;
        }
        return this.itemPanel;
    }

    public static void logError(final String s) {
        System.err.println(s);
    }

    /**
     * Draws the header, tiled background and background panel. When the item panel has items, its
     * frame, contents, scroll arrows and close icon follow. Then come the inline editor or plain
     * key hints, then the alphabet label. The clip is reset before the editor and the label
     * because tile drawing leaves a 16-pixel clip behind.
     */
    public final synchronized void paint(final Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setFont(GameCanvas.fonts[0]);
        this.headerPanel.paint(graphics);
        // Fills everything below the background panel's top with 16-pixel tiles. Each clip plus
        // offset picks one cell of the ui.png sheet.
        for (int i = this.backgroundPanel.top; i < GameCanvas.screenHeight; i += 16) {
            for (int j = 0; j < GameCanvas.screenWidth; j += 16) {
                graphics.setClip(j, i, 16, 16);
                graphics.drawImage(MainScreen.tileImage, j - 64, i - 16, Graphics.TOP | Graphics.LEFT);
            }
        }
        this.backgroundPanel.paint(graphics);
        if (this.itemPanel.items != null) {
            graphics.setFont(GameCanvas.fonts[0]);
            graphics.setColor(0xc8dcdd);
            final int left = this.itemPanel.left;
            final int top = this.itemPanel.top;
            final int width = this.itemPanel.width;
            final int height = this.itemPanel.height;
            // Corners sit 16 pixels outside each corner of the panel rectangle, so the whole frame
            // lies outside left, top, width and height.
            graphics.setClip(left - 16, top - 16, 16, 16);
            graphics.drawImage(MainScreen.tileImage, left - 16, top - 16, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(left + width, top - 16, 16, 16);
            graphics.drawImage(MainScreen.tileImage, left + width - 16, top - 16, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(left - 16, top + height, 16, 16);
            graphics.drawImage(MainScreen.tileImage, left - 16, top + height - 16, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(left + width, top + height, 16, 16);
            graphics.drawImage(MainScreen.tileImage, left + width - 16, top + height - 16, Graphics.TOP | Graphics.LEFT);
            // Edges go in 16-pixel steps with the last step narrowed to what remains: a width of
            // 40 gives steps of 16, 16 and 8.
            for (int k = 0; k < width; k += 16) {
                final int min = Math.min(16, width - k);
                graphics.setClip(k + left, top - 16, min, 16);
                graphics.drawImage(MainScreen.tileImage, k + left - 32, top - 32, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(k + left, top + height, min, 16);
                graphics.drawImage(MainScreen.tileImage, k + left - 48, top + height - 16, Graphics.TOP | Graphics.LEFT);
            }
            for (int rowY = top; rowY < top + height; rowY += 16) {
                // The last row is cut short the same way, so a height of 40 gives rows of 16, 16
                // and 8 pixels.
                final int rowHeight = (top + height - rowY < 16) ? (top + height - rowY) : 16;
                graphics.setClip(left - 16, rowY, 16, rowHeight);
                graphics.drawImage(MainScreen.tileImage, left - 16 - 32, rowY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(left + width, rowY, 16, rowHeight);
                graphics.drawImage(MainScreen.tileImage, left + width - 48, rowY, Graphics.TOP | Graphics.LEFT);
                for (int l = 0; l < width; l += 16) {
                    graphics.setClip(l + left, rowY, (width - l < 16) ? (width - l) : 16, rowHeight);
                    graphics.drawImage(MainScreen.tileImage, l + left - 64, rowY - 16, Graphics.TOP | Graphics.LEFT);
                }
            }
            this.itemPanel.paint(graphics);
            // Arrows are centred on the panel. Up shows whenever the panel is scrolled at all.
            // Down shows while the offset is below the largest value scroll allows: the last
            // item's bottom minus the panel height.
            final int arrowX = this.itemPanel.left + this.itemPanel.width / 2 - 8;
            final int upArrowY = this.itemPanel.top - 32;
            if (this.itemPanel.scrollOffset != 0) {
                graphics.setClip(arrowX, upArrowY, 16, 16);
                graphics.drawImage(MainScreen.tileImage, arrowX - 80, upArrowY, Graphics.TOP | Graphics.LEFT);
            }
            // The last item marks the content end, so this needs at least one item.
            final UiItem uiItem = this.itemPanel.items[this.itemPanel.items.length - 1];
            if (this.itemPanel.scrollOffset < uiItem.y + uiItem.getHeight() - this.itemPanel.height) {
                final int downArrowY = this.itemPanel.top + this.itemPanel.height + 16;
                graphics.setClip(arrowX, downArrowY, 16, 16);
                graphics.drawImage(MainScreen.tileImage, arrowX - 80, downArrowY - 16, Graphics.TOP | Graphics.LEFT);
            }
            // The icon is drawn right of the top corner; pointerPressed treats any press right of
            // the panel and above top plus 16 as a close.
            final int closeX = this.itemPanel.left + this.itemPanel.width + 5;
            final int closeY = this.itemPanel.top - 21;
            graphics.setClip(closeX, closeY, 16, 16);
            graphics.drawImage(MainScreen.tileImage, closeX - 96, closeY, Graphics.TOP | Graphics.LEFT);
        }
        if (this.editing) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(0xa0a0a0);
            graphics.fillRect(0, GameCanvas.screenHeight - GameCanvas.lineHeights[0], GameCanvas.screenWidth, GameCanvas.lineHeights[0]);
            final int textY = GameCanvas.screenHeight - GameCanvas.lineHeights[0];
            graphics.setColor(0x804000);
            // Text from scrollOffset onward goes through PasswordField.mask with secretInput
            // before drawing.
            graphics.drawString(PasswordField.mask(this.text.substring(this.scrollOffset), this.secretInput), 36, textY, Graphics.TOP | Graphics.LEFT);
            int caretX = 36 + GameCanvas.fonts[0].stringWidth(this.text.substring(this.scrollOffset));
            // While the caret is left of mid-screen this scrolls back one character per paint, and
            // further down one step forward once the caret nears the right edge, so long text
            // settles over several frames.
            if (caretX < GameCanvas.screenWidth / 2 && this.scrollOffset > 0) {
                --this.scrollOffset;
            }
            // The caret shows for paint counts 0 to 14 and hides for 15 to 29. A pending letter is
            // drawn every frame and moves the caret past itself.
            if (this.blinkTimer / 15 % 2 == 0 || this.inputBuffer.length() > 0) {
                if (this.inputBuffer.length() > 0) {
                    graphics.setColor(0xa04000);
                    graphics.drawString(this.inputBuffer, caretX, textY, Graphics.TOP | Graphics.LEFT);
                    caretX += GameCanvas.fonts[0].stringWidth(this.inputBuffer);
                } else {
                    graphics.setClip(caretX - 8, textY, 16, (GameCanvas.lineHeights[0] < 32) ? GameCanvas.lineHeights[0] : 32);
                    graphics.drawImage(MainScreen.tileImage, caretX - 8 - 64, textY - 32, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (caretX >= GameCanvas.screenWidth - 32 - 4) {
                ++this.scrollOffset;
            }
            ++this.blinkTimer;
            // After 30 paints without a key a pending letter is committed; with none pending,
            // commitText does nothing and the count keeps rising.
            if (this.blinkTimer >= 30) {
                this.commitText();
            }
            // 20 is 0x14: the low nibble 4 picks the left hint cell and the high nibble 1 the
            // right one.
            drawKeyHints(graphics, 20);
        } else {
            drawKeyHints(graphics, 0);
        }
        // The label stays in the top-right corner until hintTimer, decremented once per paint,
        // reaches 0.
        if (this.hintTimer > 0) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(0xffffff);
            final int stringWidth = GameCanvas.fonts[0].stringWidth(MainScreen.charTables[this.inputState][10]);
            graphics.fillRect(GameCanvas.screenWidth - stringWidth, 0, stringWidth, GameCanvas.lineHeights[0]);
            graphics.setColor(0);
            graphics.drawString(MainScreen.charTables[this.inputState][10], GameCanvas.screenWidth - stringWidth, 0, Graphics.TOP | Graphics.LEFT);
            --this.hintTimer;
        }
    }

    /**
     * A low nibble n draws the left 32 by 16 hint with the sheet shifted 32 times (n - 1) pixels
     * left; the high nibble does the same on the right; a zero nibble draws nothing. For 20 the
     * left shift is 96 and the right shift is 0.
     */
    private static void drawKeyHints(final Graphics graphics, final int hints) {
        if ((hints & 0xF) != 0x0) {
            graphics.setClip(0, GameCanvas.screenHeight - 16, 32, 16);
            graphics.drawImage(MainScreen.tileImage, -32 * ((hints & 0xF) - 1), GameCanvas.screenHeight - 80, Graphics.TOP | Graphics.LEFT);
        }
        if ((hints & 0xF0) != 0x0) {
            graphics.setClip(GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 16, 32, 16);
            graphics.drawImage(MainScreen.tileImage, GameCanvas.screenWidth - 32 - 32 * ((hints >> 4) - 1), GameCanvas.screenHeight - 96, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Moves the pending letter into text and clears the pending state; with no key pending it
     * changes nothing, not even blinkTimer.
     */
    private void commitText() {
        if (this.lastKey >= 0) {
            this.text = this.text + this.inputBuffer;
            this.lastKey = -1;
            this.inputBuffer = "";
            this.blinkTimer = 0;
        }
    }

    /**
     * Returns false only when the item panel has no items, leaving the key to the caller; every
     * other path returns true. While editing, keys feed the inline editor. Otherwise they move the
     * selection, open fields or go to the selected item.
     */
    public final boolean keyPressed(final int keyCode) {
        if (this.itemPanel.items == null) {
            return false;
        }
        int gameAction = -1;
        try {
            gameAction = Main.canvas.getGameAction(keyCode);
        } catch (final Exception ignored) {
            System.out.println("Cannot get gameAction.");
        }
        if (this.editing) {
            // The left soft key acts as backspace, and since the pending letter is committed
            // first, it is the one removed.
            if (keyCode == GameCanvas.SOFTKEY_LEFT) {
                this.commitText();
                final int length = this.text.length();
                if (length > 0) {
                    this.text = this.text.substring(0, length - 1);
                }
            } else {
                int lastKey = -1;
                if (keyCode == Canvas.KEY_NUM0) {
                    lastKey = 0;
                } else if (keyCode == Canvas.KEY_NUM1) {
                    lastKey = 1;
                } else if (keyCode == Canvas.KEY_NUM2) {
                    lastKey = 2;
                } else if (keyCode == Canvas.KEY_NUM3) {
                    lastKey = 3;
                } else if (keyCode == Canvas.KEY_NUM4) {
                    lastKey = 4;
                } else if (keyCode == Canvas.KEY_NUM5) {
                    lastKey = 5;
                } else if (keyCode == Canvas.KEY_NUM6) {
                    lastKey = 6;
                } else if (keyCode == Canvas.KEY_NUM7) {
                    lastKey = 7;
                } else if (keyCode == Canvas.KEY_NUM8) {
                    lastKey = 8;
                } else if (keyCode == Canvas.KEY_NUM9) {
                    lastKey = 9;
                }
                // Repeating a digit cycles its letters, wrapping at the string length: with "abc",
                // presses give a, b, c, then a again. A different digit commits the old letter and
                // starts at index 0.
                if (lastKey >= 0) {
                    if (this.lastKey != lastKey) {
                        this.commitText();
                        this.charIndex = 0;
                        this.lastKey = lastKey;
                    } else {
                        this.charIndex = (this.charIndex + 1) % MainScreen.charTables[this.inputState][this.lastKey].length();
                    }
                    this.inputBuffer = MainScreen.charTables[this.inputState][this.lastKey].substring(this.charIndex, this.charIndex + 1);
                    this.blinkTimer = 0;
                    // Returning here keeps a digit that getGameAction also maps to FIRE or RIGHT
                    // from committing the field.
                    return true;
                } else if (keyCode == Canvas.KEY_POUND) {
                    this.commitText();
                    // Commits under the old alphabet before switching, then shows the new label
                    // for 100 paints.
                    this.inputState = (this.inputState + 1) % MainScreen.charTables.length;
                    this.hintTimer = 100;
                    System.out.println("now inputState " + this.inputState);
                }
                // All three inputs commit, but RIGHT keeps editing open. FIRE and the right soft
                // key store text into the selected item, which must be a PasswordField.
                if (gameAction == Canvas.FIRE || gameAction == Canvas.RIGHT || keyCode == GameCanvas.SOFTKEY_RIGHT) {
                    this.commitText();
                    if (gameAction != Canvas.RIGHT) {
                        this.editing = false;
                        if (this.itemPanel.items != null) {
                            ((PasswordField) this.itemPanel.items[this.itemPanel.selectedIndex]).text = this.text;
                        }
                    }
                }
            }
            return true;
        }
        // An empty list swallows navigation before any indexing of the last or selected item.
        if (this.itemPanel.items.length == 0) {
            return true;
        }
        if (gameAction == Canvas.UP) {
            final int previous = this.itemPanel.findPreviousSelectable();
            // The previous item is taken only if its bottom is at or below the panel top. The
            // panel then scrolls up just enough to show its top: item y 10 with offset 30 gives
            // delta -20 and offset 10. Otherwise the panel scrolls one line.
            if (previous != -1 && this.itemPanel.items[previous].y - this.itemPanel.scrollOffset + this.itemPanel.items[previous].getHeight() >= 0) {
                this.scroll(Math.min(0, this.itemPanel.items[previous].y - this.itemPanel.scrollOffset));
                this.itemPanel.selectedIndex = previous;
            } else {
                this.scrollUp();
            }
        } else if (gameAction == Canvas.DOWN) {
            final int next = this.itemPanel.findNextSelectable();
            // Mirror case for DOWN. The next item must start within the panel, and its bottom is
            // scrolled into view.
            if (next != -1 && this.itemPanel.items[next].y - this.itemPanel.scrollOffset <= this.itemPanel.height) {
                // For item y 100, height 20, offset 0 and panel height 80, the delta is 40, which
                // puts the item's bottom at the panel bottom.
                this.scroll(Math.max(0, this.itemPanel.items[next].y - this.itemPanel.scrollOffset + this.itemPanel.items[next].getHeight() - this.itemPanel.height));
                this.itemPanel.selectedIndex = next;
            } else {
                this.scrollDown();
            }
        } else if (gameAction == Canvas.FIRE) {
            if (this.itemPanel.selectedIndex == -1) {
                return true;
            }
            final UiItem uiItem = this.itemPanel.items[this.itemPanel.selectedIndex];
            if (uiItem instanceof PasswordField) {
                final String fieldText = ((PasswordField) uiItem).text;
                final int maxLength = ((PasswordField) uiItem).maxLength;
                final boolean masked = ((PasswordField) uiItem).masked;
                System.out.println("Size " + fieldText.length());
                // On the TextBox path text stays null until the OK command fills it.
                this.text = null;
                if (MainScreen.useTextBox) {
                    this.editBox = null;
                    System.out.println("input " + masked + " " + fieldText.length());
                    String substring = fieldText;
                    // TextBox rejects initial text longer than its maximum size, so the text is
                    // cut to maxLength first.
                    if (fieldText.length() > maxLength) {
                        substring = fieldText.substring(0, maxLength);
                    }
                    // The TextBox replaces the canvas on screen; commandAction receives OK or
                    // cancel and brings the canvas back.
                    this.editBox = new TextBox("Редактирование", substring, maxLength, masked ? TextField.PASSWORD : TextField.ANY);
                    this.editBox.addCommand(this.okCommand);
                    this.editBox.addCommand(this.cancelCommand);
                    this.editBox.setCommandListener(this);
                    Main.display.setCurrent(this.editBox);
                } else {
                    // Inline editing starts from the field's full text, with blink and scroll
                    // reset and secrecy taken from the field.
                    this.text = fieldText;
                    this.editing = true;
                    this.secretInput = masked;
                    this.blinkTimer = 0;
                    this.scrollOffset = 0;
                }
            } else if (uiItem instanceof MenuItem) {
                // Re-enters with the right soft key code. Since editing is off, the code reaches
                // the selected item's handleKey unless the canvas maps it to UP, DOWN or FIRE.
                this.keyPressed(GameCanvas.SOFTKEY_RIGHT);
            }
        } else {
            if (keyCode == GameCanvas.SOFTKEY_LEFT) {
                sendCloseRequest();
            } else {
                // The remaining keys need a selection; with index -1 they are dropped.
                if (this.itemPanel.selectedIndex == -1) {
                    return true;
                }
                this.itemPanel.items[this.itemPanel.selectedIndex].handleKey(keyCode);
            }
        }
        return true;
    }

    /**
     * Release codes go to the selected item's keyPressed. Returns true whenever items exist, even
     * with no selection, and false otherwise.
     */
    public final boolean keyReleased(final int keyCode) {
        if (this.itemPanel.items != null) {
            if (this.itemPanel.selectedIndex != -1) {
                this.itemPanel.items[this.itemPanel.selectedIndex].keyPressed(keyCode);
            }
            return true;
        }
        return false;
    }

    /**
     * With no items the press goes to the header panel. Otherwise regions are tested in order: the
     * bottom strip, the close area, above or below the panel to scroll, left or right of it as
     * keys 4 and 6, and inside it to the panel unless editing.
     */
    public final boolean pointerPressed(final int x, final int y) {
        if (this.itemPanel.items == null) {
            return this.headerPanel.pointerPressed(x, y);
        }
        final int left = this.itemPanel.left;
        final int width = this.itemPanel.width;
        final int top = this.itemPanel.top;
        final int height = this.itemPanel.height;
        System.out.println("y " + y + " " + GameCanvas.screenHeight);
        // The bottom 16-pixel strip splits into a 32-pixel left soft key, a 32-pixel right soft
        // key and key 8 between them.
        if (y > GameCanvas.screenHeight - 16) {
            if (x < 32) {
                this.keyPressed(GameCanvas.SOFTKEY_LEFT);
            } else if (x < GameCanvas.screenWidth - 32) {
                this.keyPressed(Canvas.KEY_NUM8);
            } else {
                this.keyPressed(GameCanvas.SOFTKEY_RIGHT);
            }
        } else if (x >= this.itemPanel.left + this.itemPanel.width && y < this.itemPanel.top + 16) {
            sendCloseRequest();
        } else if (y < top) {
            this.scrollUp();
        } else if (y >= top + height) {
            this.scrollDown();
        } else if (x < left) {
            this.keyPressed(Canvas.KEY_NUM4);
        } else if (x >= left + width) {
            this.keyPressed(Canvas.KEY_NUM6);
        } else if (!this.editing) {
            this.itemPanel.pointerPressed(x, y);
        }
        return true;
    }

    public final boolean pointerReleased(final int x, final int y) {
        if (this.itemPanel.items == null) {
            return this.headerPanel.pointerReleased(x, y);
        }
        if (!this.editing) {
            this.itemPanel.pointerReleased(x, y);
        }
        return true;
    }

    public final boolean hasItems() {
        return this.itemPanel.items != null;
    }

    /**
     * Cancel clears editing, and OK copies the TextBox string into the selected PasswordField.
     * Both return to the canvas in full-screen mode; other commands leave the TextBox shown.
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
     * Adds delta to the panel offset, then clamps it between 0 and the point where the last item's
     * bottom meets the panel bottom. The lower clamp runs last, so content shorter than the panel
     * ends at 0.
     */
    private void scroll(final int delta) {
        System.out.println("ScrollA " + delta + " " + this.itemPanel.scrollOffset);
        final UiItem item = this.itemPanel.items[this.itemPanel.items.length - 1];
        this.itemPanel.scrollOffset += delta;
        if (this.itemPanel.scrollOffset > item.y + item.getHeight() - this.itemPanel.height) {
            this.itemPanel.scrollOffset = item.y + item.getHeight() - this.itemPanel.height;
        }
        if (this.itemPanel.scrollOffset < 0) {
            this.itemPanel.scrollOffset = 0;
        }
        System.out.println("ScrollB " + delta + " " + this.itemPanel.scrollOffset + " " + item.y + " " + this.itemPanel.height + " " + item.getHeight());
    }

    /**
     * One step is the line height of font 0.
     */
    private void scrollUp() {
        this.scroll(-GameCanvas.lineHeights[0]);
    }

    private void scrollDown() {
        this.scroll(GameCanvas.lineHeights[0]);
    }

    /**
     * Splits on '\n', drops '\r', and wraps lines wider than max pixels in font. A break falls
     * after the last space, which stays at the line end. Without a space, the last character moves
     * to the next line.
     */
    public static String[] wrapText(final int font, final String s, int max) {
        final Vector vector = new Vector();
        final char[] charArray = s.toCharArray();
        int lastIndex = 0;
        StringBuffer sb = new StringBuffer();
        // If "ab cd" becomes too wide at "ab c", the break falls after the space: "ab " is emitted
        // and "c" carries on. If "abcd" becomes too wide at the d, "abc" is emitted and "d"
        // carries on.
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
                if (GameCanvas.fonts[font].stringWidth(sb.toString()) > max) {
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
        // An empty input yields one empty string, and a trailing '\n' adds no empty last line:
        // "a\n" gives just "a".
        if (sb.length() > 0 || vector.size() == 0) {
            vector.addElement(sb.toString());
        }
        final String[] array = new String[vector.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = (String) vector.elementAt(i);
        }
        return array;
    }

    public static void noop() {
    }

    // Sends command 1 carrying an empty string and a zero byte.
    private static void sendCloseRequest() {
        // Any failure while encoding or sending is ignored.
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            QuaternionIo.writeString(byteArrayOutputStream, "");
            QuaternionIo.writeByte(byteArrayOutputStream, 0);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            GameCanvas.connection.send((byte) 1, byteArray);
            byteArrayOutputStream.close();
        } catch (final Exception ex) {
        }
    }

}
