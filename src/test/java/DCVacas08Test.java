/*
 * Starts DCVacas08 once in a headless MicroEmulator with an in-memory record store. It samples the
 * loading bar through the private stages array and keeps the midlet, its Player and the emulator's
 * key entry in static fields. The step tests then drive the game with key presses and read its
 * state back: loading, the title image, moving and catching, pause and resume, then leaving with
 * the saved values checked. waitFor polls every 10 ms and fails after five seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game run once in MicroEmulator without a display, from loading to leaving; the tests share
 * that run and go in the order of their names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DCVacas08Test
{

    static DCVacas08 midlet;
    static Player player;
    static MIDletAccess phone;
    static DisplayAccess keys;

    static void start(List<Integer> steps) throws Exception
    {
        // With the system class loader, the cast below and the static fields the tests read belong
        // to the same classes the game runs.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DCVacas08"});
        midlet = (DCVacas08) GameMidlet.getInstance();
        phone = MIDletBridge.getMIDletAccess(midlet);
        keys = phone.getDisplayAccess();
        Field field = DCVacas08.class.getDeclaredField("stages");
        field.setAccessible(true);
        int stages[] = (int[]) field.get(midlet);

        // The bar steps once a frame; sampled well inside a frame, each step is seen.
        for (long end = System.currentTimeMillis() + 10000; DCVacas08.state == 0 && System.currentTimeMillis() < end; )
        {
            if (steps != null && (steps.isEmpty() || steps.get(steps.size() - 1) != stages[1]))
            {
                steps.add(stages[1]);
            }
            Thread.sleep(2);
        }
        field = DCVacas08.class.getDeclaredField("player");
        field.setAccessible(true);
        player = (Player) field.get(midlet);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception
    {
        for (long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep(10))
        {
            // The check runs after each failed call, so a condition that never holds fails with
            // "timed out" once five seconds pass.
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * Holds the key until the condition is met.
     */
    static void press(int code, Callable<Boolean> condition) throws Exception
    {
        keys.keyPressed(code);
        waitFor(condition);
        keys.keyReleased(code);
    }

    static List<Integer> steps = new ArrayList<Integer>();

    @BeforeClass
    public static void startGame() throws Exception
    {
        start(steps);
    }

    @Test
    public void step1StartAndLoad() throws Exception
    {
        // Step 0 may pass before sampling starts.
        if (steps.get(0) == 0)
        {
            steps.remove(0);
        }
        assertEquals("[10, 25, 60, 70, 100]", steps.toString());
        assertNotNull(GameSystem.sprites[0]);
        assertNotNull(GameSystem.sprites[13]);
        // Loading ends at DCVacas08 state 1, with the Player already in play, state 42.
        waitFor(() -> DCVacas08.state == 1 && player.state == 42);
    }

    @Test
    public void step2TitleImageEndsOnKey() throws Exception
    {
        Field field = DCVacas08.class.getDeclaredField("images");
        field.setAccessible(true);
        assertNotNull(((Object[]) field.get(midlet))[0]);
        long shown = System.currentTimeMillis();
        press('5', () -> DCVacas08.state == 2);
        // The image must end on the key, well before 3 seconds.
        assertTrue(System.currentTimeMillis() - shown < 3000);
    }

    @Test
    public void step3PlayMovesAndCatches() throws Exception
    {
        Sprite figure = GameSystem.sprites[0];
        Sprite target = GameSystem.sprites[1];
        int x = figure.getX();
        // -4 is the emulator's right key (mapKey gives '6' for it), so x must grow.
        press(-4, () -> figure.getX() > x);

        // With the target on the figure, the fire press is a sure catch: progress 1, score 10.
        target.setPosition(figure.getX(), figure.getY());
        press('5', () -> player.progress == 1);
        assertEquals(10, player.score);
    }

    @Test
    public void step3UpLeftKeyStopsAtTheCorner() throws Exception
    {
        // Without the clamp y, 2 more than a multiple of the 4-pixel step, would pass 0.
        press('1', () -> GameSystem.sprites[0].getX() == 0 && GameSystem.sprites[0].getY() == 0);
    }

    @Test
    public void step4PauseAndResume() throws Exception
    {
        // '6' is held through the pause, so a dirX of 0 afterwards shows the held direction was
        // dropped.
        keys.keyPressed('6');
        Thread.sleep(200);
        Display display = Display.getDisplay(midlet);
        // Paused and resumed between two frames, while the next frame is already queued.
        display.callSerially(() ->
        {
            phone.pauseApp();
            try
            {
                phone.startApp();
            }
            catch (MIDletStateChangeException exception)
            {
                throw new IllegalStateException(exception);
            }
        });
        waitFor(() -> player.subState == 1);
        assertEquals(0, player.dirX);

        keys.keyReleased('6');
        // -6 is the left soft key, which reaches the game as key 1 of type 3.
        press(-6, () -> player.subState == 0);

        // One frame loop runs one frame, a 4-pixel step, between two calls posted one after the other.
        Sprite figure = GameSystem.sprites[0];
        int x = figure.getX();
        int steps[] = {-1, -1};
        keys.keyPressed('6');
        waitFor(() -> figure.getX() > x);
        display.callSerially(() ->
        {
            steps[0] = figure.getX();
            display.callSerially(() -> steps[1] = figure.getX());
        });
        waitFor(() -> steps[1] != -1);
        keys.keyReleased('6');
        // The two chained calls run one frame apart, so the figure moved exactly one 4-pixel step.
        assertEquals(4, steps[1] - steps[0]);
    }

    @Test
    public void step5LeaveAndSave() throws Exception
    {
        // -7 is the right soft key. The midlet's context becomes null once the emulator has
        // destroyed it.
        press(-7, () -> MIDletBridge.getMIDletContext(midlet) == null);
        assertEquals(25, player.state);
        assertTrue(midlet.quit);

        RecordStore store = RecordStore.openRecordStore("values", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // Only the first six saved ints are read: slot 1 holds score 10 and slot 5 progress 1 from
        // the single catch.
        int values[] = new int[6];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = in.readInt();
        }
        assertEquals(10, values[1]);
        assertEquals(1, values[5]);
        assertEquals(1, player.progress);
    }

    @Test
    public void mapKeyGivesKeypadKeysForGameActions()
    {
        // These are the emulator's game-action codes; '1' has no game action, so it comes back
        // unchanged.
        assertEquals('2', GameSystem.mapKey(-1));
        assertEquals('8', GameSystem.mapKey(-2));
        assertEquals('4', GameSystem.mapKey(-3));
        assertEquals('6', GameSystem.mapKey(-4));
        assertEquals('5', GameSystem.mapKey(-5));
        assertEquals('1', GameSystem.mapKey('1'));
    }
}
