/*
 * Runs the game as a numbered state machine driven once per frame by the midlet loop: tick applies
 * any pending state change, checks the save countdown, then loads, runs a timed splash screen, or
 * updates the player, and render draws the matching screen. State 0 steps a loader through
 * stages[1] from 0 to 100, then asks for state 2. States 1, 3, 4, 5 and 7 show one image until
 * 3000 ms pass or a key is pressed. State 2 hands update, paint and key input to the player. Every
 * state change goes through nextState and takes effect only at the start of the next tick.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCVacas08 extends GameMidlet
{

    // Fields

    public static int state;
    /**
     * -1 means no change pending; setNextState stores a state and enterNextState applies it at the
     * next tick, then sets this back to -1.
     */
    public static int nextState = -1;
    /**
     * Starts at 0 by default and -1 marks it spent; the first tick in state 8 with it at 0 saves
     * progress and score, and any other value is just set to -1.
     */
    private static int countdown;
    /**
     * Holds a single image made in loadImages; its entry is set to null when the splash ends so
     * drawImage stops drawing it.
     */
    private Image images[];
    private int imageIndex = 0;
    private int pressFlags;
    /**
     * 1 << 4 is 16; updateTimer treats any nonzero pressFlags as a key press, whatever the bit.
     */
    private int pressMask = 1 << 4;
    /**
     * stages[1] is both the loader step selector and the percentage shown by the loading bar;
     * stages[0] is set to 1 once resources are loaded.
     */
    private int stages[] = new int[9];
    /**
     * Milliseconds spent on the splash, reset to 0 on entering state 0 or 1.
     */
    private int elapsedTime;
    public boolean redraw;
    private Player player;

    // Input handling

    public DCVacas08()
    {
        player = new Player(this);
    }

    /**
     * Type 0 sets input, type 1 clears all of it, and type 3 sets action to 1 for key 1 and to -1
     * for any other key.
     */
    public final void onKey(int key, int type)
    {
        switch (state)
        {
            case 1:
                if (type == 0)
                {
                    pressFlags |= pressMask;
                }
                // Calling updateTimer here lets a key press end the splash at once, without
                // waiting for the next tick.
                updateTimer();
                break;
            case 2:
                // While the player is in state 25, all input is ignored and held values stay as
                // they were.
                if (player.state == 25)
                {
                    return;
                }

                if (type == 0)
                {
                    // The mapped key sets direction or action, while the raw key code sets
                    // keyNumber: digits 1 to 9 map to themselves, 0 to 10, * to 11 and # to 12.
                    switch (GameSystem.mapKey(key))
                    {
                        case 50: // '2'
                            player.dirY = -1;
                            break;
                        case 52: // '4'
                            player.dirX = -1;
                            break;
                        case 53: // '5'
                            player.action = 2;
                            break;
                        case 54: // '6'
                            player.dirX = 1;
                            break;
                        case 56: // '8'
                            player.dirY = 1;
                            break;
                        default:
                            break;
                    }

                    switch (key)
                    {
                        case 35: // '#'
                            player.keyNumber = 12;
                            break;
                        case 42: // '*'
                            player.keyNumber = 11;
                            break;
                        case 48: // '0'
                            player.keyNumber = 10;
                            break;
                        case 49: // '1'
                            player.keyNumber = 1;
                            break;
                        case 50: // '2'
                            player.keyNumber = 2;
                            break;
                        case 51: // '3'
                            player.keyNumber = 3;
                            break;
                        case 52: // '4'
                            player.keyNumber = 4;
                            break;
                        case 53: // '5'
                            player.keyNumber = 5;
                            break;
                        case 54: // '6'
                            player.keyNumber = 6;
                            break;
                        case 55: // '7'
                            player.keyNumber = 7;
                            break;
                        case 56: // '8'
                            player.keyNumber = 8;
                            break;
                        case 57: // '9'
                            player.keyNumber = 9;
                            break;
                        default:
                            break;
                    }
                }

                // Releasing any key clears every direction, action and key number, so with two
                // keys held, letting go of one stops both.
                if (type == 1)
                {
                    player.dirX = 0;
                    player.dirY = 0;
                    player.action = 0;
                    player.keyNumber = 0;
                }

                if (type == 3)
                {
                    if (key == 1)
                    {
                        player.action = 1;
                    }
                    else
                    {
                        player.action = -1;
                    }

                    return;
                }

                break;
        }
    }

    /**
     * The midlet sends 0 from pauseApp, 1 when a resume is handled in run, 2 once at first run and
     * 3 on quit.
     */
    public final void onLifecycle(int event)
    {
        switch (event)
        {
            case 0:
                Player.pendingAction = -1;
                if (player.subState == 0 && player.state == 42)
                {
                    player.pauseRequested = true;
                }
                break;
            case 1:
                // Held input is cleared on resume, so a key released while paused does not stay
                // active.
                pressFlags = 0;
                player.dirX = 0;
                player.dirY = 0;
                player.action = 0;
                player.keyNumber = 0;

                if (DCVacas08.state == 2)
                {
                    player.resume();
                }

                if (DCVacas08.state == 2)
                {
                    Player.pendingAction = -1;
                }
                break;
            case 2:
            default:
                break;
            case 3:
                return;
        }
    }

    // Main loop

    public final void tick(int frameTime)
    {
        try
        {

            // Applied before the state switch, so a change made during the last tick or by key
            // input runs its setup before this frame's work.
            if (DCVacas08.nextState != -1)
            {
                enterNextState();
            }

            // State 8 has no case in the switch below; only this countdown acts on it.
            tickCountdown();

            switch (state)
            {
                case 0:
                    loadStage();
                    break;

                case 1:
                case 3:
                case 4:
                case 5:
                case 7:
                    updateTimer();
                    break;

                case 2:
                    player.update();
                    break;
            }

            // Pads each frame to about 100 ms using the 8-frame average: an average of 40 ms
            // sleeps 60 ms, and 120 ms skips the sleep.
            int wait = 100 - frameTime;
            if (wait <= 0)
            {
                return;
            }

            try
            {
                Thread.sleep(wait);
            }
            catch (Exception exception)
            {
                return;
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

    }

    public static final void setNextState(int state)
    {
        DCVacas08.nextState = state;
    }

    private void tickCountdown()
    {

        // Only the first tick in state 8 with countdown at 0 saves; afterwards countdown is -1 and
        // this check fails.
        if (countdown != -1 && state == 8)
        {
            if (countdown == 0)
            {
                countdown = -1;
                setNextState(2);
                Player.loadData = true;
                // Setting state to -1 makes the switch in tick do nothing for the rest of this
                // frame; the next tick then enters state 2 through nextState.
                DCVacas08.state = -1;
                // Slots 5 and 1 are cleared before progress and score are stored in them.
                GameSystem.clearValue(5, 0);
                GameSystem.clearValue(1, 0);
                GameSystem.storeValue(5, player.progress);
                GameSystem.storeValue(1, player.score);
                return;
            }

            countdown = -1;
        }
    }

    private void enterNextState()
    {
        // States 0 and 1 reset splash time, pending presses, frame timing (8 samples of 40 ms) and
        // GameSystem; state 0 also restarts the loader at step 0.
        switch (nextState)
        {
            case 0:
                stages[1] = 0;
                elapsedTime = 0;
                pressFlags = 0;
                GameMidlet.getInstance().resetTiming();
                GameSystem.reset();
                break;

            case 1:
                elapsedTime = 0;
                pressFlags = 0;
                GameMidlet.getInstance().resetTiming();
                GameSystem.reset();
                break;

            default:
                break;
        }
        state = nextState;
        nextState = -1;
    }

    // Update

    private void updateTimer()
    {
        // lastFrameTime is not clamped, so one long stall can pass the 3000 ms limit at once.
        elapsedTime += GameMidlet.getInstance().lastFrameTime();

        // At 40 ms per frame the splash lasts about 75 frames unless a key is pressed first.
        if (elapsedTime >= 3000 || pressFlags != 0)
        {
            images[imageIndex] = null;
            setNextState(2);
            pressFlags = 0;
        }
    }


    // Load

    private void loadStage()
    {
        // One step per tick, so render can draw the bar between steps: 0, 10, 25, 60, 70, 100,
        // then state 2 is asked for while stages[1] stays at 100.
        switch (stages[1])
        {
            case 0:
                stages[1] = 10;
                return;

            case 10:
                // Prepare and select come before images and sprites are loaded.
                GameSystem.prepare(3);
                GameSystem.select(3);
                loadImages();
                initSprites();
                // The returned fonts are not kept.
                Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                stages[1] = 25;
                return;

            case 25:
                // Reset runs before the six resources load, all within this one tick.
                resetStage();

                loadResources();


                stages[0] = 1;
                stages[1] = 60;
                return;

            case 60:
                stages[1] = 70;
                return;

            case 70:
                stages[1] = 100;
                return;

            case 100:
                setNextState(2);
                return;
        }
    }

    // Render

    public final void render(Graphics g)
    {
        try
        {
            int barWidth;
            int barX;
            int barY;
            int progress;

            switch (state)
            {
                case 0:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, GameSystem.screenWidth(), GameSystem.screenHeight());
                    // With a 240-pixel screen, barWidth is 240 - 60 = 180 and barX is (240 - 180)
                    // >> 1 = 30, since subtraction binds before the shift; at step 25 the fill is
                    // 25 * 180 / 100 = 45 pixels.
                    barWidth = GameSystem.screenWidth() - (GameSystem.screenWidth() >> 2);
                    barX = GameSystem.screenWidth() - barWidth >> 1;
                    barY = GameSystem.screenHeight() >> 1;
                    progress = stages[1] * barWidth / 100;
                    g.setColor(0);
                    // The outline sits 2 pixels outside the 6-pixel-high fill.
                    g.drawRect(barX - 2, barY - 2, barWidth + 3, 9);
                    g.fillRect(barX, barY, progress, 6);
                    break;

                case 1:
                case 3:
                case 4:
                case 5:
                case 7:
                    drawImage(g);
                    break;
                case 2:
                    player.paint(g);
                    break;

                default:
                    break;
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

    }

    private void drawImage(Graphics g)
    {
        int imgX;
        int imgY;
        int screenW;
        int screenH;

        screenW = GameSystem.screenWidth();
        screenH = GameSystem.screenHeight();

        // After the splash clears the image, nothing is drawn here, not even the white fill.
        if (images[imageIndex] != null)
        {
            // The clip is reset to the full screen before clearing, so a clip left by earlier
            // drawing does not limit the fill.
            g.setClip(0, 0, screenW, screenH);
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenW, screenH);
            imgX = screenW >> 1;
            imgY = screenH >> 1;
            g.drawImage(images[imageIndex], imgX, imgY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public static final void initSprites()
    {

        GameSystem.loadSprite(1, 9, null, 0);
        GameSystem.loadSprite(0, 10, null, 0);
        GameSystem.loadSprite(2, 11, null, 0);
        GameSystem.loadSprite(5, 12, null, 2);
        GameSystem.loadSprite(6, 13, null, 3);
        GameSystem.loadSprite(7, 14, null, 2);
        GameSystem.loadSprite(9, 15, null, 2);
        GameSystem.loadSprite(13, 16, null, 2);

    }


    private void loadImages()
    {
        // The array holds one slot and imageIndex stays 0, so only that slot is ever used.
        images = new Image[1];
        images[imageIndex] = GameSystem.loadImage(0x10000);

    }


    private static final void loadResources()
    {
        GameSystem.loadResource(0x30006);
        GameSystem.loadResource(0x30007);

        GameSystem.loadResource(0x30008);
        GameSystem.loadResource(0x30009);

        GameSystem.loadResource(0x3000a);
        GameSystem.loadResource(0x3000b);
    }

    private static final void resetStage()
    {
        GameSystem.reset();
    }
}
