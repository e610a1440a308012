import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/* Starts the game headless in MicroEmulator, in this JVM, and presses its keys (design.md). */
public final class Phone
{
    public static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;
    /**
     * The digit keys double as directions: 2 is up, 4 left, 6 right and 8 down.
     */
    public static final int LEFT = '4', RIGHT = '6', UP = '2', DOWN = '8', HASH = '#';

    public static RallyCanvas canvas;

    /* Starts a new game process with the given MicroEmulator options and waits for its canvas. */
    public static RallyCanvas start(String jad, String... options) throws Exception {
        stop();
        // A phone starts each run in a new VM: drop what the last run left in the statics
        RallyCanvas.midlet = null;
        RallyCanvas.bufferImage = null;
        // With the system class loader the game classes are the ones these tests load, so the
        // tests read and set the game's statics directly.
        List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader"));
        args.addAll(Arrays.asList(options));
        args.addAll(Arrays.asList("--propertiesjad", jad, "Main"));
        org.microemu.app.Headless.main(args.toArray(new String[0]));
        waitFor(() -> RallyCanvas.midlet != null && RallyCanvas.midlet.canvas != null);
        return canvas = RallyCanvas.midlet.canvas;
    }

    public static RallyCanvas start() throws Exception {
        return start("Rally2005.jad");
    }

    /* Starts the game and passes the welcome screen to the main menu. */
    public static RallyCanvas toMenu() throws Exception {
        start();
        screen(0);
        press(FIRE);
        return screen(3);
    }

    public static void stop() throws Exception {
        if (canvas != null) {
            // After hiding the canvas, the game's thread gets 200 ms to react before the next run
            // starts.
            canvas.hideNotify();
            Thread.sleep(200);
            canvas = null;
        }
    }

    /* Presses a key until the game has taken it, then lets it go. */
    public static void press(int key) throws Exception {
        canvas.keyPressed(key);
        // The key is held until the game clears its action, at most 500 ms. A press released at
        // once could be missed.
        for (int i = 0; i < 50 && RallyCanvas.action != 0; i++)
            Thread.sleep(10);
        canvas.keyReleased(key);
        // The pause lets the next press count as a new one.
        Thread.sleep(50);
    }

    public static void hold(int key, long millis) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
    }

    public static void waitFor(BooleanSupplier condition) throws Exception {
        // A wait fails the test after 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(10))
            if (System.currentTimeMillis() > end)
                fail("timed out");
    }

    /* Waits until the game shows the screen with this number. */
    public static RallyCanvas screen(int screen) throws Exception {
        // nextScreen is -1 once no change of screen is pending.
        waitFor(() -> canvas.currentScreen == screen && canvas.nextScreen == -1);
        return canvas;
    }

    /* Moves the main menu cursor to a row and takes it. */
    public static void menu(int row) throws Exception {
        while (canvas.cursor != row)
            press(RIGHT);
        press(FIRE);
    }

    /* From the race screen: loads the level and waits through the countdown until the race runs. */
    public static GameBoard race() throws Exception {
        press(FIRE);
        waitFor(() -> RallyCanvas.screenId == 3 && RallyCanvas.subState == 5 && !canvas.paused);
        return RallyCanvas.manager;
    }

    /* The text of a line or a label, without the position byte that the code puts in front. */
    public static String text(byte[] line, boolean positioned) {
        return new String(line, positioned ? 1 : 0, line.length - (positioned ? 1 : 0)).trim();
    }

    public static Object get(Object target, String field) throws Exception {
        // Fields are always looked up on GameBoard. A null target reads or sets a static field.
        java.lang.reflect.Field f = GameBoard.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    public static void set(Object target, String field, Object value) throws Exception {
        java.lang.reflect.Field f = GameBoard.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }
}
