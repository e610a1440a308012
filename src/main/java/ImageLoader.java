/**
 * Loads the images of one numbered set on a background thread, cutting each image out of one
 * packed resource blob. loadDescriptors must run first: it creates the shared loader instance and
 * reads the per-set index lists and the byte offsets. startLoad records the set and starts run()
 * on that instance. run() frees images the set does not use, reads the blob once if it is not
 * held, and decodes each missing image of the set. After each stage it raises
 * RallyCanvas.dirtyFlags[7] and sleeps until the flag is cleared again, advancing progress towards
 * 25600 and clearing loading at the end.
 */
public final class ImageLoader implements Runnable
{
    // Variables
    public static ImageLoader loader;
    /**
     * Four rows of image indices, one per set; both loops in run() walk a row alongside 0..61, so
     * the indices must be ascending.
     */
    public static byte[][] indexData;
    /**
     * Byte offsets into graphData: image i spans offsets[i] up to offsets[i + 1], which is why
     * there is one more entry than the 62 images.
     */
    public static int[] offsets;
    public static int currentSet;
    public static boolean loading;
    /**
     * Kept on the shared instance between loads, so later sets skip re-reading graph.dat unless
     * memory ran low.
     */
    public byte[] graphData;
    /**
     * Progress added per image: with a set of 10 indices, 25600 / 10 = 2560.
     */
    public int step;
    public static javax.microedition.lcdui.Image[] images;
    /**
     * Runs from 0 to 25600 during a load and is reset to 0 afterwards.
     */
    public static int progress;

    // Constructor
    public ImageLoader() {
    }

    /* Release image loader resources and arrays */
    public static final void release() {
        indexData = null;
        offsets = null;
        // Reads through loader, so loadDescriptors must have created it before this is called.
        loader.graphData = null;
        images = null;
        loader = null;
        System.gc();
    }

    /* Load image descriptor data from ROM */
    public static final void loadDescriptors() {
        int i;

        // Created once; startLoad hands this same instance to every new thread, so graphData and
        // step are shared across loads.
        if (loader == null) loader = new ImageLoader();
        indexData = new byte[4][];
        offsets = new int[63];
        try {
            // desc.dat holds four rows, each prefixed by a one-byte length, followed by 63
            // two-byte offsets; a read failure is swallowed, leaving the arrays partly filled.
            java.io.DataInputStream r = new java.io.DataInputStream("".getClass().getResourceAsStream("/desc.dat"));

            for (i = 0; i < 4; i++) {
                indexData[i] = new byte[r.read()];
                r.readFully(indexData[i]);
            }

            for (i = 0; i < 63; i++)
                offsets[i] = (r.read() << 8) + r.read();

            r.close();
        } catch (Exception e) { }
    }

    /* Start asynchronous image loading for given set */
    public static final void startLoad(int set)
    {
        currentSet = set;
        loading = true;
        // A new thread is started on each call.
        new Thread(loader).start();
    }

    /* run */
    public final void run() {
        int j, k;
        try {
            // Wait until the canvas has cleared the flag
            while (RallyCanvas.dirtyFlags[7]) Thread.sleep(10);
            j = 0;
            k = 0;
            if(images == null)
                images = new javax.microedition.lcdui.Image[62];
            progress = 0;
            // An empty set makes this divide by zero; the exception is caught at the end, so
            // loading stays true.
            step = 25600 / indexData[currentSet].length;

            for (int i = 0; i < 62; i++) {
                // Discard images that this set does not need
                if ((!(j < indexData[currentSet].length) || i != indexData[currentSet][j])) {
                    images[i] = null;
                } else {
                    j++;
                }
            }
            System.gc();

            // Raising the flag and waiting until it is cleared holds the loader back until the
            // flag's other user has acted on the new state.
            RallyCanvas.dirtyFlags[7] = true;
            Thread.yield();
            while (RallyCanvas.dirtyFlags[7]) Thread.sleep(10);
            if (graphData == null) {
                // Replaced on the next line; if the resource cannot be read, this small array
                // stays and the image decodes below fail and are skipped.
                graphData = new byte[62];
                try {
                    java.io.InputStream r = getClass().getResourceAsStream("/graph.dat");
                    // graph.dat starts with a two-byte big-endian length, read before the data
                    // itself.
                    graphData = new byte[(r.read() << 8) + r.read()];
                    new java.io.DataInputStream(r).readFully(graphData);
                    r.close();
                } catch (Exception ex) { }
            }

            for (int i = 0; i < 62; i++) {
                // Stops as soon as every index in the set has been matched.
                if (k >= indexData[currentSet].length || i != indexData[currentSet][k]) {
                    if (k >= indexData[currentSet].length) {
                        break;
                    }
                } else {
                    k++;
                    if (images[i] == null) {
                        // Load it if it is not loaded yet
                        try {
                            // offsets 300 and 1250 decode 950 bytes starting at byte 300.
                            images[i] = javax.microedition.lcdui.Image.createImage(graphData, offsets[i], offsets[i + 1] - offsets[i]);
                        } catch (Exception e) { }
                    }
                    progress += step;
                    RallyCanvas.dirtyFlags[7] = true;
                    Thread.yield();
                    while (RallyCanvas.dirtyFlags[7]) Thread.sleep(10);
                }
            }

            System.gc();
            // Set to the full value because integer division in step can leave the sum short, e.g.
            // 3 images give 3 × 8533 = 25599.
            progress = 25600;
            RallyCanvas.dirtyFlags[7] = true;
            Thread.yield();
            while (RallyCanvas.dirtyFlags[7]) Thread.sleep(10);
            // If less than 30000 bytes are free, clear graphic data from memory
            if (Runtime.getRuntime().freeMemory() < 30000) { 
                // Dropping the blob makes the next run re-read graph.dat through the null check
                // above.
                graphData = null;
                System.gc();
            }
            progress = 0;
            loading = false;
        } catch (Exception ex) { }
    }
}
