/*
 * Wraps the MIDP canvas, record store and media players behind static calls. attach and startup
 * install the single canvas, and its paint and key callbacks forward to the midlet's render and
 * onKey. Saved values live in an eight-int array that is mirrored as record 1 of the "values"
 * store; storeValue writes through the store that init opens. Sounds are realized into a
 * sixteen-slot table by number. select only marks a sound, and notifyEvent(2) starts it at the end
 * of the frame unless the game is suspended.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Layer between the game and the phone: the one screen, keys, saved values, images, sprites and
 * sounds. A resource id is group << 16 | number, its file is named by the id in hex; images are
 * group 1 and sounds group 3.
 */
public class GameSystem extends Canvas
{

    private static GameMidlet midlet;
    private static GameSystem screen;
    /**
     * Set by suspend, cleared by the resume event; while set no key reaches the game and no chosen
     * sound starts.
     */
    private static boolean suspended;
    private static RecordStore store;
    /**
     * Eight saved ints. init loads them from record 1 and storeValue rewrites them all; a slot
     * outside 0 to 7 throws.
     */
    private static int values[] = new int[8];
    public static Sprite sprites[] = new Sprite[16];
    /**
     * Indexed by the number part (low 16 bits) of a group 3 id, so the same number works for
     * prepare, select and loadResource.
     */
    private static javax.microedition.media.Player sounds[] = new javax.microedition.media.Player[16];
    /**
     * The sound to start at the end of the frame, -1 for none.
     */
    private static int selected = -1;

    public static void attach(GameMidlet gameMidlet)
    {
        midlet = gameMidlet;
    }

    public static void startup(boolean fullScreen)
    {
        screen = new GameSystem();
        screen.setFullScreenMode(fullScreen);
        GameMidlet.showScreen(screen);
    }

    // Screen

    protected void paint(Graphics g)
    {
        midlet.render(g);
    }

    protected void keyPressed(int code)
    {
        if (suspended)
        {
            return;
        }

        // The soft keys, -6 left and -7 right, arrive as keys 1 and 2 of type 3.
        if (code == -6 || code == -7)
        {
            midlet.onKey(code == -6 ? 1 : 2, 3);
        }
        else
        {
            midlet.onKey(code, 0);
        }
    }

    protected void keyReleased(int code)
    {
        if (!suspended)
        {
            // The raw code goes out with type 1, soft keys included, so a soft-key release is not
            // renamed the way its press is.
            midlet.onKey(code, 1);
        }
    }

    public static int screenWidth()
    {
        return screen.getWidth();
    }

    public static int screenHeight()
    {
        return screen.getHeight();
    }

    public static void refresh()
    {
        screen.repaint();
    }

    public static void flush()
    {
        screen.serviceRepaints();
    }

    /**
     * Gives the game actions UP, LEFT, FIRE, RIGHT and DOWN as the keypad keys '2', '4', '5', '6'
     * and '8', and any other code as it is.
     */
    public static int mapKey(int code)
    {
        // Which raw codes carry these game actions depends on the phone's key layout.
        switch (screen.getGameAction(code))
        {
            case UP:
                return '2';
            case LEFT:
                return '4';
            case FIRE:
                return '5';
            case RIGHT:
                return '6';
            case DOWN:
                return '8';
            default:
                return code;
        }
    }

    // Lifecycle

    public static void suspend()
    {
        suspended = true;
    }

    /**
     * 0 pause, 1 resume, 2 the end of a frame.
     */
    public static void notifyEvent(int event)
    {
        if (event == 1)
        {
            suspended = false;
        }

        // Only the last select of a frame plays. While suspended, the choice is kept and plays at
        // the first frame end after resume.
        if (event == 2 && selected != -1 && !suspended)
        {
            try
            {
                // A failing start, or an empty slot, is dropped here; selected is cleared either
                // way, so it is not retried.
                sounds[selected].start();
            }
            catch (Exception exception) { }
            selected = -1;
        }
    }

    public static void init()
    {
        try
        {
            store = RecordStore.openRecordStore("values", true);

            // With no record, every slot stays zero. A record shorter than 32 bytes ends the loop
            // with an exception, which keeps the slots read so far.
            if (store.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

                for (int i = 0; i < values.length; i++)
                {
                    values[i] = in.readInt();
                }
            }
        }
        catch (Exception exception) { }
    }

    public static void release()
    {
        for (int i = 0; i < sounds.length; i++)
        {
            if (sounds[i] != null)
            {
                // Nulling the slot lets prepare load the sound again later.
                sounds[i].close();
                sounds[i] = null;
            }
        }

        try
        {
            if (store != null)
            {
                store.closeRecordStore();
                store = null;
            }
        }
        catch (Exception exception) { }
    }

    public static void reset()
    {
        System.gc();
    }

    // Saved values

    public static void clearValue(int slot, int value)
    {
        // Writes the given value, not zero, and saves it to the store the same way storeValue
        // does.
        storeValue(slot, value);
    }

    /**
     * Sets the slot and writes all slots to the store at once, so they outlive a restart.
     */
    public static void storeValue(int slot, int value)
    {
        // The array changes first, so readValue sees the new value even if the write below fails.
        values[slot] = value;

        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            // Eight ints make the 32-byte record that init reads back.
            for (int i = 0; i < values.length; i++)
            {
                out.writeInt(values[i]);
            }

            byte record[] = bytes.toByteArray();

            // The first save adds the record, which gets id 1 in a new store; later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0)
            {
                store.addRecord(record, 0, record.length);
            }
            else
            {
                store.setRecord(1, record, 0, record.length);
            }
        }
        catch (Exception exception) { }
    }

    public static int readValue(int slot)
    {
        return values[slot];
    }

    // Resources

    public static Image loadImage(int id)
    {
        try
        {
            // For example, id 0x10003 reads /10003.png; a missing or bad file gives null.
            return Image.createImage("/" + Integer.toHexString(id) + ".png");
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    public static void loadSprite(int slot, int n, Image source, int transform)
    {
        // With no source image, number n comes from group 1; n 2 reads /10002.png.
        sprites[slot] = new Sprite(source != null ? source : loadImage(0x10000 | n));
        sprites[slot].setTransform(transform);
    }

    /**
     * Loads a sound into a realized player kept by its number; one the phone cannot play stays
     * silent.
     */
    public static void loadResource(int id)
    {
        try
        {
            javax.microedition.media.Player sound = Manager.createPlayer(
                    GameSystem.class.getResourceAsStream("/" + Integer.toHexString(id) + ".wav"), "audio/x-wav");
            sound.realize();
            // The low 16 bits pick the slot, so 0x30006 lands in slot 6. A failed create or
            // realize leaves the slot as it was.
            sounds[id & 0xffff] = sound;
        }
        catch (Throwable throwable) { }
    }

    public static void prepare(int n)
    {
        if (sounds[n] == null)
        {
            loadResource(0x30000 | n);
        }

        try
        {
            // Prefetch makes the later start at frame end quicker. A failure, including a slot
            // still empty after a failed load, is ignored.
            sounds[n].prefetch();
        }
        catch (Exception exception) { }
    }

    public static void select(int n)
    {
        // A later select in the same frame replaces this one; nothing plays until notifyEvent(2).
        selected = n;
    }

    public static void stopAll()
    {
        for (int i = 0; i < sounds.length; i++)
        {
            try
            {
                // Each player is stopped in its own try, so one failure doesn't skip the rest;
                // players stay loaded and selected is kept.
                if (sounds[i] != null)
                {
                    sounds[i].stop();
                }
            }
            catch (Exception exception) { }
        }
    }
}
