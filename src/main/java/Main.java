public class Main extends javax.microedition.midlet.MIDlet
{
    // Variables
    public RallyCanvas canvas;
    public byte[][] actions;
    public byte[][] strings;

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
        actions = null;
        strings = null;
        canvas = null;
        System.gc();
        notifyDestroyed();
    }

    /* Load action texts and patch in version string */
    public final void loadActions() {
        int pos;
        byte[] input = null;

        try {
            int size;
            java.io.InputStream r = getClass().getResourceAsStream("/action.dat");
            input = new byte[size = (r.read() << 8) + r.read()];
            new java.io.DataInputStream(r).readFully(input);
            r.close();
        } catch (Exception e) {}

        if (input != null) {
            pos = 0;
            int count = input[pos++] & 0xFF;
            actions = new byte[count][];
            for (int idx = 0; idx < count; idx++) {
                int idx_size = ((input[pos++] & 0xFF) << 8) + (input[pos++] & 0xFF);
                if (idx >= 20 && idx <= 23) {
                    actions[idx] = new byte[idx_size + 1];
                    System.arraycopy(input, pos, actions[idx], 1, idx_size);
                    actions[idx][0] = (byte)((128 - TextFont.measure(actions[idx]) + TextFont.charWidths[0]) / 2);
                } else {
                    actions[idx] = new byte[idx_size];
                    System.arraycopy(input, pos, actions[idx], 0, idx_size);
                }
                pos += idx_size;
            }

            int strCount = input[pos++] & 0xFF;
            strings = new byte[strCount][];
            for (int idx = 0; idx < strCount; idx++) {
                int idx_size = input[pos++] & 0xFF;
                strings[idx] = new byte[idx_size];
                System.arraycopy(input, pos, strings[idx], 0, idx_size);
                pos += idx_size;
            }
        }

        String version = "1.0.1";
        try {
            version = getAppProperty("MIDlet-Version");
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] versionBytes = version.getBytes();
        System.arraycopy(versionBytes, 0, actions[0], 19, versionBytes.length);
        System.gc();
    }
}
