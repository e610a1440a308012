/*
 * Checks the race rules of GameBoard one tick at a time, on boards that the tests build themselves
 * rather than on the board of the running game. The class setup starts a real game through Phone
 * and leaves it paused, and the teardown stops it. Between the two, each test builds a board with
 * board(), sets private fields through Phone's reflection, calls tick and reads the fields back.
 * The field mode is static and is read and written with a null target, so a value that one test
 * leaves in it is seen by every board after it.
 */
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/* The race rules, on boards of their own while the started game waits in its pause menu. */
public class GameRulesTest
{
    @BeforeClass
    public static void pausedRace() throws Exception {
        // Main menu row 0 leads to screen 11. There race() presses FIRE and waits through the
        // countdown, and HASH then brings up screen 25, the screen that JobsTest finds titled
        // PAUSE.
        Phone.toMenu();
        Phone.menu(0);
        Phone.screen(11);
        Phone.race();
        Phone.press(Phone.HASH);
        Phone.screen(25);
    }

    @AfterClass
    public static void stopGame() throws Exception {
        Phone.stop();
    }

    /* A board of level 0 past its intro, as the game starts the race, with the car standing still. */
    static GameBoard board() throws Exception {
        GameBoard board = new GameBoard();
        // advanceIntro returns false while the intro lasts, and advanceScroll is called after each
        // false result.
        board.startLevel(0);
        while (!board.advanceIntro())
            board.advanceScroll();
        Phone.set(board, "animTick", 5);
        return board;
    }

    static int get(GameBoard board, String field) throws Exception {
        // Reads an int field by reflection. With a null board it reads a static field, such as
        // mode.
        return (Integer) Phone.get(board, field);
    }

    /* The road's left edge beside the car, in the car's x. */
    static int leftEdge(GameBoard board, int y) throws Exception {
        // Subtracting y from distance picks the road row shown at screen y, so leftEdge(board, 88)
        // gives the edge in row 88, the row these tests treat as the car's.
        return board.leftEdgeAt(get(board, "distance") - y);
    }

    @Test
    public void aFastCarCrashesAtTheRoadEdgeAndASlowOneIsPushedBack() throws Exception {
        GameBoard board = board();
        Phone.set(board, "speed", 10);
        // Eight to the left of the edge puts the car off the road.
        Phone.set(board, "playerX", leftEdge(board, 88) - 8);
        board.tick();
        // At speed 10 the tank loses 20 of the 100 that the slow case below keeps, the speed falls
        // to 0 and the shared mode becomes 3.
        assertEquals(80, get(board, "fuel"));
        assertEquals(0, get(board, "speed"));
        assertEquals(3, get(null, "mode"));

        board = board();
        Phone.set(board, "speed", 3);
        Phone.set(board, "playerX", leftEdge(board, 88) - 8);
        board.tick();
        assertEquals(100, get(board, "fuel"));
        // At speed 3 no fuel is lost, and the car is set back to two past the edge.
        assertEquals(leftEdge(board, 88) + 2, get(board, "playerX"));
    }

    @Test
    public void hittingACarCostsFuelUnlessShielded() throws Exception {
        // In mode 2 a hit costs 20 of the 100 fuel, and in mode 4 it costs none.
        for (int mode : new int[] { 2, 4 }) {
            GameBoard board = board();
            Phone.set(null, "mode", mode);
            int[][] items = (int[][]) Phone.get(board, "items");
            // The item's x is stored relative to the road edge at its own row 80, so playerX minus
            // that edge places it at the car's x.
            items[0] = new int[] { get(board, "playerX") - leftEdge(board, 80), 80, 0, 1, 18, 0 };
            Phone.set(board, "itemCount", 1);
            board.tick();
            assertEquals(mode == 2 ? 80 : 100, get(board, "fuel"));
        }
    }

    /* Puts a pickup of track A, B or C right under the car. */
    static void pickupUnderCar(GameBoard board, String track, int drift) throws Exception {
        // The pickup sits at row 88, but its offset is taken from the edge drift rows higher up.
        // The callers pass 7, 6 and 5 for tracks A, B and C.
        int y = 88 - drift;
        Phone.set(board, "pos" + track, 88);
        Phone.set(board, "offset" + track, get(board, "playerX") - leftEdge(board, y));
    }

    @Test
    public void pickupsFillTheTankGiveABonusAndAShield() throws Exception {
        GameBoard board = board();
        // A tank pickup taken from 70 must end at 100.
        Phone.set(board, "fuel", 70);
        pickupUnderCar(board, "A", 7);
        board.tick();
        assertEquals("the tank holds 100", 100, get(board, "fuel"));

        board = board();
        int score = board.score;
        pickupUnderCar(board, "B", 6);
        board.tick();
        assertEquals(score + 100, board.score);
        // Track B adds 100 to the score and marks itself collected, while track C sets the shared
        // mode to 4, the mode in which a hit costs no fuel.
        assertTrue((Boolean) Phone.get(board, "collectedB"));

        board = board();
        pickupUnderCar(board, "C", 5);
        board.tick();
        assertEquals(4, get(null, "mode"));
    }

    @Test
    public void outOfFuelAndTimeUpEndTheRace() throws Exception {
        GameBoard board = board();
        Phone.set(board, "fuel", 0);
        // With an empty tank one tick moves the state to 3. Within 50 further ticks the state must
        // reach 7, and by then the score is stored where readSlotValue(-1) reads it.
        board.tick();
        assertEquals(3, board.state);
        for (int i = 0; i < 50 && board.state != 7; i++)
            board.tick();
        assertEquals(7, board.state);
        assertEquals(board.score, RallyCanvas.readSlotValue(-1));

        board = board();
        // A clock at 0:00.0 makes the next tick set state 4.
        board.startMin = board.startSec = board.tenths = 0;
        board.tick();
        assertEquals(4, board.state);
    }

    @Test
    public void theFinishCountsTheTimeLeftIntoTheScore() throws Exception {
        GameBoard board = board();
        int score = board.score;
        // Two short of the level length at speed 5, a single tick crosses the finish and sets
        // state 2.
        Phone.set(board, "distance", get(board, "levelLength") - 2);
        Phone.set(board, "speed", 5);
        board.startMin = 1;
        board.startSec = 0;
        board.tenths = 5;
        board.tick();
        assertEquals(2, board.state);
        // The bonus count is given up to 500 ticks to reach state 8.
        for (int i = 0; i < 500 && board.state != 8; i++)
            board.tick();
        assertEquals(8, board.state);
        // 1:00.4 left, 604 tenths * 31 * 80 / 1180
        assertEquals(score + 1269, board.score);
        assertEquals(board.score, RallyCanvas.readSlotValue(-1));
    }
}
