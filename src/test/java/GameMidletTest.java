/*
 * Checks that destroying the app from the phone side stops the frame loop: elapsedTime, read by
 * reflection, must stay the same for 300 ms after destroyApp, and quit must be set. It then checks
 * averageFrameTime on the stopped midlet after resetTiming and one 600 ms wait.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/**
 * A run of its own, ended by the phone.
 */
public class GameMidletTest
{

    @Test
    public void forcedDestroyStopsTheLoop() throws Exception
    {
        DCVacas08Test.start(null);
        DCVacas08Test.waitFor(() -> DCVacas08.state == 1);
        Field field = DCVacas08.class.getDeclaredField("elapsedTime");
        field.setAccessible(true);
        DCVacas08 midlet = DCVacas08Test.midlet;

        DCVacas08Test.phone.destroyApp(true);
        // The first 200 ms lets any frame still running finish before the value is read.
        Thread.sleep(200);
        Object elapsed = field.get(midlet);
        Thread.sleep(300);
        assertEquals(elapsed, field.get(midlet));
        assertTrue(midlet.quit);

        // A 600 ms frame after eight of 40 ms: its sample is clamped to 500, (320 - 40 + 500) / 8.
        midlet.resetTiming();
        Thread.sleep(600);
        assertEquals(97, midlet.averageFrameTime());
    }
}
