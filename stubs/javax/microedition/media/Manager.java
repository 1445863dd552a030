/*
 * Device stand-in for the phone's AMR audio: MicroEmulator's Manager has no AMR player, so this one
 * shadows it through the class-path order. Its players pass through their states and make no sound.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.midp.media.BasicPlayer;

public final class Manager {

    /** Reads the whole stream and returns a silent player for it. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n; (n = stream.read(buffer)) > 0; ) {
            data.write(buffer, 0, n);
        }
        return new SilentPlayer(type, data.size());
    }

    static final class SilentPlayer extends BasicPlayer {
        private final String type;
        private final int length;

        SilentPlayer(String type, int length) {
            this.type = type;
            this.length = length;
            setState(UNREALIZED);
        }

        public void realize() {
            setState(REALIZED);
        }

        public synchronized void start() throws MediaException {
            setState(PREFETCHED);
            super.start();
        }

        public void close() {
            setState(CLOSED);
        }

        public String getContentType() {
            return type;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public Control getControl(String controlType) {
            return null;
        }

        public String toString() {
            return "SilentPlayer " + type + ", " + length + " bytes";
        }
    }
}
