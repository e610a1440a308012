/**
 * Entry point of the application: the constructor loads the font, the texts and screens from
 * action.dat and the image descriptors, and startApp creates the canvas on first use and shows it.
 * Font loading comes first because laying out the centred texts measures them with the font
 * widths. destroyApp drops the loaded data before telling the platform the application is
 * finished.
 */
public class Main extends javax.microedition.midlet.MIDlet
{
    // Variables
    public RallyCanvas canvas;
    public byte[][] texts;
    public byte[][] screens;

    /* Constructor */
    public Main() {
        TextFont.load();
        loadActions();
        ImageLoader.loadDescriptors();
    }

    /* midlet.startApp */
    public final void startApp() {
        if (canvas == null)
            canvas = new RallyCanvas(this);
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
    }

    /* No-op */
    public final void pauseApp() {}

    /* midlet.destroyApp */
    public final void destroyApp(boolean unconditional) {
        texts = null;
        screens = null;
        canvas = null;
        System.gc();
        notifyDestroyed();
    }

    /* Load the texts and screens, and patch in the version string */
    public final void loadActions() {
        int pos;
        byte[] input = null;

        try {
            java.io.InputStream r = getClass().getResourceAsStream("/action.dat");
            // action.dat begins with a two-byte big-endian length of the data that follows.
            input = new byte[(r.read() << 8) + r.read()];
            new java.io.DataInputStream(r).readFully(input);
            r.close();
        } catch (Exception e) {}

        if (input != null) {
            pos = 0;
            // Layout: a one-byte text count, then each text with a two-byte length; then a
            // one-byte screen count, each screen with a one-byte length.
            int count = input[pos++] & 0xFF;
            texts = new byte[count][];
            for (int idx = 0; idx < count; idx++) {
                int size = ((input[pos++] & 0xFF) << 8) + (input[pos++] & 0xFF);
                // Texts 20 to 23 get one leading byte holding an x position that centres them
                // across 128 pixels; drawText reads it when called with x of -1.
                if (idx >= 20 && idx <= 23) {
                    texts[idx] = new byte[size + 1];
                    System.arraycopy(input, pos, texts[idx], 1, size);
                    // measure counts the still-zero first byte as a space, giving charWidths[0] +
                    // W + 1 for text width W, so this works out to (127 - W) / 2: W of 47 gives x
                    // of 40.
                    texts[idx][0] = (byte)((128 - TextFont.measure(texts[idx]) + TextFont.charWidths[0]) / 2);
                } else {
                    texts[idx] = new byte[size];
                    System.arraycopy(input, pos, texts[idx], 0, size);
                }
                pos += size;
            }

            int screenCount = input[pos++] & 0xFF;
            screens = new byte[screenCount][];
            for (int idx = 0; idx < screenCount; idx++) {
                // A one-byte length limits each screen to 255 bytes.
                int size = input[pos++] & 0xFF;
                screens[idx] = new byte[size];
                System.arraycopy(input, pos, screens[idx], 0, size);
                pos += size;
            }
        }

        String version = "1.0.1";
        try {
            // The descriptor's version replaces the built-in default when the property can be
            // read.
            version = getAppProperty("MIDlet-Version");
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] versionBytes = version.getBytes();
        // texts[0] must be at least 19 plus the version length bytes long, since the version
        // overwrites bytes starting at index 19.
        System.arraycopy(versionBytes, 0, texts[0], 19, versionBytes.length);
        System.gc();
    }
}
