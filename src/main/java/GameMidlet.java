import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Base class for the game MIDlet.
 */
public abstract class GameMidlet extends MIDlet
        implements Runnable
{

    /**
     * Stopwatch handling
     */
    private long lastTime;
    /**
     * Ring of 8 raw frame times, with timeAccum holding the sum of their values clamped to 500.
     */
    private int sampleIndex;
    private int[] frameTimes;
    private int timeAccum;

    private boolean started;
    private boolean initialized;
    public boolean quit;
    private boolean paused;
    private boolean forcedDestroy;
    private boolean resumeRequested;
    /**
     * Set while the frame loop has its next frame posted, so startApp posts no second one.
     */
    private boolean framePosted;

    private static GameMidlet instance;
    private static Thread gameThread;

    public abstract void render(Graphics g);

    public abstract void tick(int frameTime);

    public abstract void onKey(int key, int type);

    public abstract void onLifecycle(int event);

    public GameMidlet()
    {
        instance = this;

        GameSystem.attach(this);
    }

    public static GameMidlet getInstance()
    {
        return instance;
    }

    /**
     * Each run is one frame; the loop continues by reposting itself through callSerially, so
     * frames run serially with display events.
     */
    public void run()
    {
        try
        {
            if (!initialized)
            {
                frameTimes = new int[8];
                resetTiming();
                GameSystem.init();
                // Event 2 is sent once, after the first initialization only.
                onLifecycle(2);
                initialized = true;
            }

            if (resumeRequested)
            {
                // The resume event is sent before paused is cleared, so the tick further down runs
                // in the same call.
                onLifecycle(1);
                GameSystem.notifyEvent(1);
                paused = false;
                resumeRequested = false;
                GameSystem.refresh();
            }

            if (!paused && !quit)
            {
                tick(averageFrameTime());
                GameSystem.notifyEvent(2);
                GameSystem.refresh();
                GameSystem.flush();
            }

            Thread.yield();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            // Rescheduling sits in finally so an exception does not end the loop; a pause or quit
            // stops it, and startApp posts it again. A resume requested during this frame keeps it.
            synchronized (this)
            {
                framePosted = !quit && (!paused || resumeRequested);

                if (framePosted)
                {
                    Display.getDisplay(this).callSerially(this);
                }
            }
        }

        if (quit && !forcedDestroy)
        {
            GameSystem.stopAll();
            GameSystem.release();
            onLifecycle(3);
            notifyDestroyed();
        }
    }

    public void destroyApp(boolean forced)
            throws MIDletStateChangeException
    {
        GameSystem.stopAll();
        GameSystem.release();
        forcedDestroy = forced;
        quit = true;

        // On a forced destroy the end event is sent here, and run skips its own cleanup because
        // forcedDestroy is set.
        if (forced)
        {
            onLifecycle(3);
            try
            {
                if (gameThread != null)
                {
                    gameThread.join();
                    gameThread = null;
                }
            }
            catch (Exception exception)
            {
                return;
            }
        }
    }

    public void pauseApp()
    {
        // Guarded so repeated pause calls suspend and notify only once.
        if (!paused)
        {
            GameSystem.suspend();
            GameSystem.stopAll();
            onLifecycle(0);
            GameSystem.notifyEvent(0);
            paused = true;
        }
    }

    public synchronized void startApp()
            throws MIDletStateChangeException
    {
        if (started && paused)
        {
            // lastTime is reset so the time spent paused is not counted as the first frame after
            // resuming.
            lastTime = System.currentTimeMillis();
            resumeRequested = true;

            if (!framePosted)
            {
                framePosted = true;
                Display.getDisplay(this).callSerially(this);
            }
        }
        else if (!started)
        {
            GameSystem.startup(true);
            framePosted = true;
            Display.getDisplay(this).callSerially(this);
            started = true;
        }
    }


    /**
     * Records current timestamp in milliseconds and resets every frame sample to 40ms.
     */
    public final void resetTiming()
    {
        lastTime = System.currentTimeMillis();
        sampleIndex = 0;

        for (int i = 0; i < 8; i++)
        {
            frameTimes[i] = 40;
        }

        // 8 samples of 40 ms sum to 320.
        timeAccum = 320;
    }

    /**
     * Calculates the average frame time over the last 8 frames.
     * Each sample is clamped to 500ms to ignore large pauses.
     * Uses bit shifting to efficiently handle the rolling queue.
     *
     * @return The average frame time in milliseconds.
     */
    public final int averageFrameTime()
    {
        long now = System.currentTimeMillis();
        int delta = (int) (now - lastTime);
        lastTime = now;

        // Clamping the outgoing sample as well keeps timeAccum equal to the sum of clamped
        // samples; replacing 40 with a 600 ms delta gives 320 - 40 + 500 = 780, an average of 97.
        timeAccum -= Math.min(frameTimes[sampleIndex], 500);
        timeAccum += Math.min(delta, 500);

        frameTimes[sampleIndex] = delta;
        // The & 7 wraps the index over 0 to 7, which only works while the ring holds exactly 8
        // entries.
        sampleIndex = sampleIndex + 1 & 7;

        return timeAccum >> 3;
    }

    /**
     * Retrieves the duration of the most recently completed frame.
     *
     * @return The unclamped frame time in milliseconds.
     */
    public final int lastFrameTime()
    {
        int index = sampleIndex - 1;
        // Index 0 wraps back to slot 7; right after resetTiming this returns 40.
        return frameTimes[index < 0 ? 7 : index];
    }

    /**
     * Displays a Displayable object
     */
    public static void showScreen(Displayable displayable)
    {
        Display.getDisplay(instance).setCurrent(displayable);
    }
}
