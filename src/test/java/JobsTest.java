/*
 * Plays the game end to end through Phone. Each test starts the game afresh, presses keys, waits
 * for numbered screens and checks what the canvas shows along with RallyCanvas statics such as
 * saveData, the score slots and the SoundPlayer flags. Canvas text is held as byte arrays, and
 * rows in items carry a position byte before their letters, which Phone.text drops. Tests write
 * saveData[3] and rebuild the menu to set up progress without playing. finish jumps the car's
 * distance straight to the end of the level. The game is stopped after each test.
 */
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/* One test a job, each on a freshly started game, driven with key presses. */
public class JobsTest
{
    @After
    public void stopGame() throws Exception {
        Phone.stop();
    }

    static String lines(byte[][] items) {
        StringBuilder all = new StringBuilder();
        // Keeps only rows that are not null, that hold more than the position byte and whose
        // position byte is not negative. It joins their text, each followed by one space, so
        // callers can match with startsWith or contains across row breaks.
        for (byte[] line : items)
            if (line != null && line.length > 1 && line[0] >= 0)
                all.append(Phone.text(line, true)).append(' ');
        return all.toString();
    }

    /* Leaves the main menu for options and comes back, so that the menu is built anew. */
    static void rebuildMenu() throws Exception {
        // Menu row 1 opens screen 6 and CLEAR returns to screen 3, which builds the main menu
        // again from saveData.
        Phone.menu(1);
        Phone.screen(6);
        Phone.press(Phone.CLEAR);
        Phone.screen(3);
    }

    @Test
    public void firstStartWelcomesThenShowsTheMenuAndAboutCarriesTheVersion() throws Exception {
        File jad = File.createTempFile("rally", ".jad");
        // The jad is copied to a temporary file with 1.0.1 replaced by 2.3.4, so the about
        // screen's VER. 2.3.4 can only come from the jad's attributes.
        String attributes = new String(Files.readAllBytes(Paths.get("Rally2005.jad"))).replace("1.0.1", "2.3.4");
        try (FileWriter out = new FileWriter(jad)) { out.write(attributes); }
        RallyCanvas c = Phone.start(jad.getPath());
        Phone.screen(0);
        assertEquals("WELCOME", Phone.text(c.titleText, false));
        assertTrue(lines(c.items).startsWith("WELCOME TO RALLY 2005!"));
        Phone.press(Phone.FIRE);
        Phone.screen(3);
        // Passing the welcome screen sets saveData[0] to 1. The record test below relies on this
        // flag, since after a restart it expects screen 3 directly.
        assertEquals(1, RallyCanvas.saveData[0]);
        assertEquals("NEW GAME", Phone.text(c.items[c.cursor], true));
        // Row 4 opens screen 5, the screen that carries the version.
        Phone.menu(4);
        Phone.screen(5);
        assertTrue(lines(c.items).contains("VER. 2.3.4"));
    }

    @Test
    public void mainMenuWrapsAndOffersContinueOnlyWithProgress() throws Exception {
        RallyCanvas c = Phone.toMenu();
        // Without progress the menu has six rows, and LEFT from row 0 wraps to the last one, EXIT.
        assertEquals(6, c.visibleRows);
        Phone.press(Phone.LEFT);
        assertEquals("EXIT", Phone.text(c.items[c.cursor], true));
        Phone.press(Phone.RIGHT);
        assertEquals(0, c.cursor);
        RallyCanvas.saveData[3] = 2;
        rebuildMenu();
        // With saveData[3] nonzero a seventh row appears, and it is row 6, CONTINUE, the row that
        // raceFrom(6) takes.
        assertEquals(7, c.visibleRows);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals("CONTINUE", Phone.text(c.items[c.cursor], true));
    }

    @Test
    public void optionsToggleSoundAndVibration() throws Exception {
        RallyCanvas c = Phone.toMenu();
        Phone.menu(1);
        Phone.screen(6);
        assertEquals("SOUND ON", Phone.text(c.items[0], true));
        assertEquals("VIBRA OFF", Phone.text(c.items[1], true));
        Phone.press(Phone.FIRE);
        // The label changes after the key is handled, so the test waits for it rather than
        // asserting at once.
        Phone.waitFor(() -> Phone.text(c.items[0], true).equals("SOUND OFF"));
        assertFalse(SoundPlayer.sound);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.text(c.items[1], true).equals("VIBRA ON"));
        assertTrue(SoundPlayer.vibration);
        // Sound off is stored as saveData[1] = 0, and vibration on as saveData[2] = 1.
        assertEquals(0, RallyCanvas.saveData[1]);
        assertEquals(1, RallyCanvas.saveData[2]);
        Phone.press(Phone.CLEAR);
        Phone.screen(3);
    }

    @Test
    public void helpScrollsAndLeadsToTheTip() throws Exception {
        RallyCanvas c = Phone.toMenu();
        Phone.menu(3);
        Phone.screen(4);
        assertEquals("HELP", Phone.text(c.titleText, false));
        // Help holds more rows than fit on screen, so DOWN and UP move scrollIndex one row per
        // press: two DOWNs give 2 and one UP gives 1.
        assertTrue(c.items.length > c.visibleRows);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, c.scrollIndex);
        Phone.press(Phone.UP);
        assertEquals(1, c.scrollIndex);
        Phone.press(Phone.FIRE);
        // FIRE in help leads to screen 10, the tip, which loads icon images, and its FIRE returns
        // to the menu.
        Phone.screen(10);
        assertEquals("TIP", Phone.text(c.titleText, false));
        assertNotNull("the first tip has its icon", RallyCanvas.iconImages);
        assertTrue(lines(c.items).contains("FILL UP AT EVERY"));
        Phone.press(Phone.FIRE);
        Phone.screen(3);
    }

    @Test
    public void newGameAsksBeforeDroppingProgressAndContinueLoadsTheSavedLevel() throws Exception {
        RallyCanvas c = Phone.toMenu();
        RallyCanvas.saveData[3] = 3;
        rebuildMenu();
        Phone.menu(0);
        Phone.screen(13);
        assertEquals("YES", Phone.text(c.leftText, false));
        // With progress saved, NEW GAME asks on screen 13. RIGHT_SOFT backs out and leaves
        // saveData[3] at 3, while LEFT_SOFT, labelled YES, clears it to 0 and opens screen 11.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(3);
        assertEquals(3, RallyCanvas.saveData[3]);
        Phone.menu(0);
        Phone.screen(13);
        Phone.press(Phone.LEFT_SOFT);
        Phone.screen(11);
        assertEquals(0, RallyCanvas.saveData[3]);
        Phone.press(Phone.CLEAR);
        Phone.screen(3);
        assertEquals("no CONTINUE without progress", 6, c.visibleRows);
        RallyCanvas.saveData[3] = 3;
        rebuildMenu();
        // CONTINUE loads the level whose index is the value in saveData[3], here 3.
        assertEquals(3, raceFrom(6).levelIndex);
    }

    /* Takes a main menu row that starts a race (0 new game, 6 continue) and waits until the race runs. */
    static GameBoard raceFrom(int menuRow) throws Exception {
        Phone.menu(menuRow);
        Phone.screen(11);
        return Phone.race();
    }

    /* Takes a row of the pause menu. */
    static void pauseMenu(RallyCanvas c, int row) throws Exception {
        while (c.cursor != row)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
    }

    static int distance(GameBoard board) throws Exception {
        return (Integer) Phone.get(board, "distance");
    }

    @Test
    public void raceShowsTheCountdownAndTheCarAccelerates() throws Exception {
        RallyCanvas c = Phone.toMenu();
        Phone.menu(0);
        Phone.screen(11);
        Phone.press(Phone.FIRE);
        StringBuilder shown = new StringBuilder();
        // Polls every 10 ms and appends the first row's text only when it differs from the last
        // text appended. It skips screen 2 and null rows, and it stops once screenId is 3 and
        // subState is 5.
        while (RallyCanvas.screenId != 3 || RallyCanvas.subState != 5) {
            byte[][] items = c.items;
            String text = items == null || RallyCanvas.screenId == 2 ? "" : Phone.text(items[0], true);
            if (!text.isEmpty() && !shown.toString().endsWith(text + " "))
                shown.append(text).append(' ');
            Thread.sleep(10);
        }
        assertEquals("LOADING READY STEADY GO! ", shown.toString());
        GameBoard board = RallyCanvas.manager;
        assertEquals(1, board.state);
        int start = distance(board);
        Phone.hold(Phone.UP, 300);
        // Holding UP for 300 ms must give the car speed and carry it forward.
        assertTrue((Integer) Phone.get(board, "speed") > 0);
        assertTrue(distance(board) > start);
    }

    static int clock(GameBoard board) {
        // Converts the race clock to tenths: 1:02.3 gives 600 + 20 + 3 = 623.
        return board.startMin * 600 + board.startSec * 10 + board.tenths;
    }

    @Test
    public void raceFramesLast71MsAndTheVibrationTextFitsTheMessageBox() throws Exception {
        RallyCanvas c = Phone.toMenu();
        GameBoard board = raceFrom(0);
        // Waits for the countdown text to clear, so that the clock is read while the race is
        // running.
        Phone.waitFor(() -> c.items == null);
        int start = clock(board);
        Thread.sleep(1000);
        int tenths = start - clock(board);
        // The clock runs down, so start minus the later reading is the number of tenths gone in
        // one second. The message counts each tenth as a frame, and at 71 ms a frame that is about
        // 14, inside the accepted 7 to 18.
        assertTrue(tenths + " frames in 1 s", tenths >= 7 && tenths <= 18);
        Phone.press('0');
        Phone.waitFor(() -> c.items != null);
        byte[] shown = c.items[0];
        // Key 0 shows the vibration state stored in saveData[2].
        assertEquals(RallyCanvas.saveData[2] == 1 ? "VIBRA ON" : "VIBRA OFF", Phone.text(shown, true));
        // shown[0] is the row's x. The right end is that x plus the measured width, less one space
        // width and one pixel, and the text must lie strictly between 23 and 103.
        int left = shown[0], right = left + TextFont.measure(shown) - TextFont.charWidths[0] - 1;
        assertTrue(left + ".." + right + " inside the box at 23..103", left > 23 && right < 103);
    }

    @Test
    public void pauseMenuCountsDownBackIntoTheRaceOrQuitsTheGame() throws Exception {
        RallyCanvas c = Phone.toMenu();
        GameBoard board = raceFrom(0);
        Phone.press(Phone.HASH);
        Phone.screen(25);
        // HASH brings up the pause menu. Its row 0 goes through screen 18, where subState 8 shows
        // a 3, and then back to running.
        assertTrue(c.paused);
        assertEquals("PAUSE", Phone.text(c.titleText, false));
        Phone.press(Phone.FIRE);
        Phone.screen(18);
        Phone.waitFor(() -> RallyCanvas.subState == 8);
        assertEquals("3", Phone.text(c.items[0], true));
        Phone.waitFor(() -> RallyCanvas.subState == 5 && !c.paused);
        int start = distance(board);
        Phone.hold(Phone.UP, 500);
        assertTrue(distance(board) > start);
        // RIGHT_SOFT pauses as well, and pause row 3 ends the race on screen 20, GAME OVER.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(25);
        pauseMenu(c, 3);
        Phone.screen(20);
        assertEquals("GAME OVER", Phone.text(c.titleText, false));
    }

    /* Puts the car just before the finish, drives over it and skips the bonus count. */
    static void finish(GameBoard board) throws Exception {
        // Forty short of levelLength, holding UP for half a second is enough to cross the finish
        // and reach state 5.
        Phone.set(board, "distance", (Integer) Phone.get(board, "levelLength") - 40);
        Phone.hold(Phone.UP, 500);
        Phone.waitFor(() -> board.state == 5);
        Phone.press(Phone.UP);
    }

    @Test
    public void levelDoneLeadsToTheNextLevelAndTheSeventhToCongratulations() throws Exception {
        RallyCanvas c = Phone.toMenu();
        // Progress 5 makes CONTINUE load level index 5. Finishing it stores 6, and finishing level
        // 6, the seventh, stores 7 and leads to screen 24.
        RallyCanvas.saveData[3] = 5;
        rebuildMenu();
        Phone.menu(6);
        Phone.screen(11);
        finish(Phone.race());
        Phone.screen(16);
        assertEquals("WELL DONE!", Phone.text(c.titleText, false));
        assertEquals(6, RallyCanvas.saveData[3]);
        GameBoard next = Phone.race();
        assertEquals(6, next.levelIndex);
        finish(next);
        Phone.screen(24);
        assertEquals(7, RallyCanvas.saveData[3]);
        assertTrue(lines(c.items).startsWith("CONGRATULATIONS!"));
    }

    /* Starts a race from the given menu row, gives it a score and quits it from the pause menu to the game over screen. */
    static void quitRaceWithScore(RallyCanvas c, int menuRow, int score) throws Exception {
        // The score is written straight onto the race's board before quitting, so the game over
        // screen ranks that number.
        raceFrom(menuRow).score = score;
        Phone.press(Phone.HASH);
        Phone.screen(25);
        pauseMenu(c, 3);
        Phone.screen(20);
    }

    @Test
    public void gameOverAsksForTheNameAndPutsItInPlace() throws Exception {
        RallyCanvas c = Phone.toMenu();
        int[] scores = { 500, 300, 100 };
        for (int i = 0; i < scores.length; i++) {
            // Fills slots 0 to 2 with 500, 300 and 100 and names A, B and C, each an eight-byte
            // name padded with zeros.
            RallyCanvas.writeSlotValue(i, scores[i]);
            c.writeSlotName(i, new byte[] { (byte) ('A' + i), 0, 0, 0, 0, 0, 0, 0 });
        }
        quitRaceWithScore(c, 0, 200);
        // A score of 200 falls between 300 and 100, so it takes place 3. The text uses the two
        // characters "/n" as written.
        assertTrue(new String(RallyCanvas.midlet.texts[11]).startsWith("SCORE   200/nPLACE: 3/n"));
        Phone.press(Phone.FIRE);
        Phone.screen(21);
        assertEquals("PLAYER", new String(c.nameBuffer, 0, c.nameLength));
        // The name starts as PLAYER, and each CLEAR deletes one letter, so six leave it empty.
        for (int i = 0; i < 6; i++)
            Phone.press(Phone.CLEAR);
        assertEquals(0, c.nameLength);
        // A second press of key 2 cycles the same letter to keyChars[2][1], while key 3 starts a
        // new letter at keyChars[3][0]. The final CLEAR leaves only the first letter.
        Phone.press('2');
        Phone.press('2');
        assertEquals(1, c.nameLength);
        assertEquals(TextFont.keyChars[2][1], c.nameBuffer[0]);
        Phone.press('3');
        assertEquals(2, c.nameLength);
        assertEquals(TextFont.keyChars[3][0], c.nameBuffer[1]);
        Phone.press(Phone.CLEAR);
        assertEquals(1, c.nameLength);
        Phone.press(Phone.FIRE);
        Phone.screen(22);
        assertEquals(2, c.cursor);
        // 200 is inserted at slot 2 with its one-letter name ended by a zero. 100 and C move down
        // to slot 3, and slot 4 stays 0. The new entry resets progress to 0.
        int[] table = { 500, 300, 200, 100, 0 };
        for (int i = 0; i < table.length; i++)
            assertEquals(table[i], RallyCanvas.readSlotValue(i));
        assertEquals(TextFont.keyChars[2][1], RallyCanvas.readSlotName(2)[0]);
        assertEquals(0, RallyCanvas.readSlotName(2)[1]);
        assertEquals('C', RallyCanvas.readSlotName(3)[0]);
        assertEquals(0, RallyCanvas.saveData[3]);

        // A score below the fifth entry takes no place; the menu keeps the progress to continue
        RallyCanvas.writeSlotValue(4, 50);
        RallyCanvas.saveData[3] = 2;
        Phone.press(Phone.FIRE);
        Phone.screen(3);
        quitRaceWithScore(c, 6, 10);
        // Ten is below the 50 in slot 4, so rank is -1, FIRE goes straight to the menu without a
        // name screen, and progress and the table stay as they were.
        assertEquals(-1, c.rank);
        Phone.press(Phone.FIRE);
        Phone.screen(3);
        assertEquals(2, RallyCanvas.saveData[3]);
        assertEquals("CONTINUE is kept and taken", 6, c.cursor);
        assertEquals(7, c.visibleRows);
        assertEquals(50, RallyCanvas.readSlotValue(4));
        assertEquals(100, RallyCanvas.readSlotValue(3));
    }

    @Test
    public void textWithBytesPastTheGlyphsIsMeasuredWrappedAndDrawnAsSpaces() throws Exception {
        Phone.toMenu();
        // Bytes 192 and 240 lie past the glyph widths and count as spaces in measuring, wrapping
        // and drawing. The drawText call passes as long as it throws nothing.
        byte[] text = { 'A', (byte) 192, (byte) 240, 'B' };
        int space = TextFont.charWidths[0] + 1;
        assertEquals(TextFont.charWidths[33] + 2 * space + TextFont.charWidths[34] + 1, TextFont.measure(text));
        byte[][] lines = TextFont.wrapText(text, 0, 120, 0, null);
        assertEquals("A  B", Phone.text(lines[0], true));
        TextFont.drawText(javax.microedition.lcdui.Image.createImage(128, 12).getGraphics(), 0, 0, text);
    }

    /* Reads the score back out of the two code rows, undoing RallyCanvas.buildCodeRows. */
    static int decode(byte[] row1, byte[] row2) {
        // Only the positions listed in at are read. Row 1's first three of them hold the 777
        // asserted below, so only its last six carry code digits, followed by the nine from row 2,
        // fifteen in all.
        int[] at = { 1, 2, 3, 5, 6, 7, 9, 10, 11 };
        int[] n = new int[15];
        for (int i = 0; i < 15; i++)
            n[i] = (i < 6 ? row1[at[i + 3]] : row2[at[i - 6]]) - '0';
        // Running from the end backwards, each digit has the already-decoded digit after it
        // subtracted modulo 10, and digit 14 is taken as it stands.
        for (int i = 13; i >= 0; i--)
            n[i] = (n[i] - n[i + 1] + 10) % 10;
        int[] relative = { 7, 12, 3, 10, 6, 13, 9, 0, 4, 1, 11, 5, 14, 8, 2 };
        // n[7] gives a start index into relative. The digit at that place, less the index modulo
        // 10, gives the digit count. The score's digits then follow at the next places, least
        // significant first, and past the end the walk wraps to place 1 so that place 0 is never
        // read.
        int index = n[relative[0]];
        int digits = (n[relative[index]] - index + 10) % 10;
        int score = 0;
        for (int j = 0, power = 1; j < digits; j++, power *= 10) {
            if (++index >= relative.length)
                index = 1;
            score += n[relative[index]] * power;
        }
        return score;
    }

    @Test
    public void highScoresShowTheTableAndTheCodeOfAPickedScore() throws Exception {
        RallyCanvas c = Phone.toMenu();
        Phone.menu(2);
        Phone.screen(22);
        // With every slot empty there is no CODE key.
        assertNull("no CODE key for an empty table", c.rightText);
        Phone.press(Phone.FIRE);
        Phone.screen(3);
        RallyCanvas.writeSlotValue(0, 4321);
        RallyCanvas.writeSlotValue(1, 250);
        c.writeSlotName(1, new byte[] { 'B', 'O', 'B', 0, 0, 0, 0, 0 });
        Phone.menu(2);
        Phone.screen(22);
        assertNull(c.titleText);
        // Row 5 is the first score row, 4321 padded to five characters. The titleText stays null
        // until CODE is pressed.
        assertEquals(" 4321", new String(c.items[5]));
        assertEquals("CODE", Phone.text(c.rightText, false));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("PICK A SCORE", Phone.text(c.titleText, false));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Picking moves only among rows that have a score, so two DOWNs stop at row 1, which holds
        // 250.
        assertEquals("only rows with a score", 1, c.cursor);
        Phone.press(Phone.FIRE);
        Phone.screen(23);
        assertEquals("777", new String(c.items[3], 1, 3));
        // Rows 3 and 4 of screen 23 hold the code, which decode turns back into 250, and row 5
        // holds the name.
        assertEquals(250, decode(c.items[3], c.items[4]));
        assertEquals("BOB", Phone.text(c.items[5], true));
        Phone.press(Phone.CLEAR);
        Phone.screen(22);
        Phone.press(Phone.FIRE);
        Phone.screen(3);
    }

    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception {
        Phone.toMenu();
        Main midlet = RallyCanvas.midlet;
        Phone.menu(5);
        // EXIT clears the canvas, saveData and texts, and the test waits until the canvas is gone.
        Phone.waitFor(() -> midlet.canvas == null);
        assertNull(RallyCanvas.saveData);
        assertNull(midlet.texts);
    }

    @Test
    public void theRecordKeepsOptionsAndProgressAcrossARestart() throws Exception {
        File store = new File(System.getProperty("user.home"), ".microemulator");
        // Empties every suite folder of MicroEmulator's file record store, so this run begins with
        // no saved record.
        for (File suite : store.exists() ? store.listFiles() : new File[0])
            for (File file : suite.listFiles())
                file.delete();
        RallyCanvas c = Phone.start("Rally2005.jad", "--rms", "file");
        Phone.screen(0);
        Phone.press(Phone.FIRE);
        Phone.screen(3);
        Phone.menu(1);
        Phone.screen(6);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> !SoundPlayer.sound);
        Phone.press(Phone.CLEAR);
        Phone.screen(3);
        GameBoard board = raceFrom(0);
        // Finishing level 0 stores progress 1. Pause row 4 then ends the midlet from inside the
        // next race.
        finish(board);
        Phone.screen(16);
        Phone.race();
        Phone.press(Phone.HASH);
        Phone.screen(25);
        pauseMenu(c, 4);
        Phone.waitFor(() -> RallyCanvas.midlet.canvas == null);
        // Sound is forced back on, so a false value after the restart can only come from the
        // record.
        SoundPlayer.sound = true;
        c = Phone.start("Rally2005.jad", "--rms", "file");
        // The restart goes straight to screen 3 without the welcome screen, and it shows CONTINUE
        // with the cursor on it.
        Phone.screen(3);
        assertFalse(SoundPlayer.sound);
        assertEquals(1, RallyCanvas.saveData[3]);
        assertEquals(7, c.visibleRows);
        assertEquals("CONTINUE", Phone.text(c.items[c.cursor], true));
    }
}
