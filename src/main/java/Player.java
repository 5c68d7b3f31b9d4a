/*
 * Runs one step of the catch game for each update call and draws it in paint. The instance keeps
 * the state, pause and score, and screen changes go to DCVacas08 through setNextState. Each update
 * does these in order: apply a pending state, reload progress and score when loadData is set,
 * start play, handle pause, then move the figure and check for a catch. Leaving takes several
 * updates: action -1 queues 25, the next update applies it and asks for state 8, and the update
 * after loadData returns sets quit.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The play: a figure (sprite slot 0) moved by the keys catches a target (sprite slot 1) with fire.
 * State 0 starts, 42 is play and 25 is leaving; in play subState 0 runs and 1 is paused.
 */
public class Player
{

    /**
     * -1 means no change is pending; any other value replaces state at the start of the next update.
     */
    public static int pendingAction = -1;
    /**
     * While set, the next update reads progress and score back from slots 5 and 1.
     */
    public static boolean loadData = true;

    public int state;
    public int subState;
    /**
     * Turned into subState 1 by resume, which update calls on every frame after the start.
     */
    public boolean pauseRequested;
    public int progress;
    public int score;

    // Input, set by DCVacas08 from the keys

    public int dirX;
    public int dirY;
    public int action;
    public int keyNumber;

    private GameMidlet midlet;
    private Random random = new Random();

    public Player(GameMidlet midlet)
    {
        this.midlet = midlet;
    }

    public void resume()
    {
        if (pauseRequested)
        {
            subState = 1;
            pauseRequested = false;
        }
    }

    public void update()
    {
        if (pendingAction != -1)
        {
            // Leaving: DCVacas08's state 8 stores progress and score, then sets loadData.
            state = pendingAction;
            pendingAction = -1;
            DCVacas08.setNextState(8);
            return;
        }

        if (loadData)
        {
            progress = GameSystem.readValue(5);
            score = GameSystem.readValue(1);
            loadData = false;

            // state is 25 here only after a leave has gone through state 8, so quit is set on the
            // reload that follows the save.
            if (state == 25)
            {
                midlet.quit = true;
                return;
            }
        }

        if (state == 0)
        {
            // The title image first, then play.
            DCVacas08.setNextState(1);
            // >> 1 halves, so on a 240 by 320 screen the figure's top-left starts at 120, 160.
            GameSystem.sprites[0].setPosition(GameSystem.screenWidth() >> 1, GameSystem.screenHeight() >> 1);
            placeTarget();
            state = 42;
            return;
        }

        resume();

        if (state != 42)
        {
            return;
        }

        // Checked before the pause test, so leaving also works while paused.
        if (action == -1)
        {
            pendingAction = 25;
            return;
        }

        if (subState == 1)
        {
            // While paused, only action 1 or 2 resumes; movement is ignored.
            if (action == 1 || action == 2)
            {
                subState = 0;
            }

            return;
        }

        Sprite figure = GameSystem.sprites[0];
        Sprite target = GameSystem.sprites[1];
        int dx = dirX;
        int dy = dirY;

        // Keys 1, 3, 7 and 9 move diagonally, as they lie on the keypad.
        if (keyNumber == 1 || keyNumber == 3 || keyNumber == 7 || keyNumber == 9)
        {
            // Keys 1 and 7 leave remainder 1, so they go left, and 3 and 9 go right; 1 and 3,
            // below 5, go up. Key 7 gives dx -1, dy 1.
            dx = keyNumber % 3 == 1 ? -1 : 1;
            dy = keyNumber < 5 ? -1 : 1;
        }

        // Each step is 4 pixels, clamped so the sprite stays whole on screen; at x 2 moving left,
        // 2 - 4 = -2 becomes 0.
        figure.setPosition(
                Math.max(0, Math.min(GameSystem.screenWidth() - figure.getWidth(), figure.getX() + dx * 4)),
                Math.max(0, Math.min(GameSystem.screenHeight() - figure.getHeight(), figure.getY() + dy * 4)));

        // With false, collidesWith compares bounding rectangles, not pixels. A catch adds 1 to
        // progress and 10 to score, selects sound 6 and moves the target.
        if (action == 2 && figure.collidesWith(target, false))
        {
            progress++;
            score += 10;
            GameSystem.select(6);
            placeTarget();
        }
    }

    private void placeTarget()
    {
        Sprite target = GameSystem.sprites[1];
        // nextInt needs a positive bound, so the target must be smaller than the screen; x then
        // runs from 0 to screen width minus target width minus 1.
        target.setPosition(random.nextInt(GameSystem.screenWidth() - target.getWidth()),
                random.nextInt(GameSystem.screenHeight() - target.getHeight()));
    }

    public void paint(Graphics g)
    {
        int w = GameSystem.screenWidth();
        int h = GameSystem.screenHeight();

        g.setClip(0, 0, w, h);
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        // The target is painted first, so the figure covers it.
        GameSystem.sprites[1].paint(g);
        GameSystem.sprites[0].paint(g);
        g.setColor(0);
        g.drawString(Integer.toString(score), 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(Integer.toString(progress), w - 2, 2, Graphics.TOP | Graphics.RIGHT);

        if (subState == 1)
        {
            // The pause mark: two bars in the middle.
            g.fillRect((w >> 1) - 6, (h >> 1) - 8, 4, 16);
            g.fillRect((w >> 1) + 2, (h >> 1) - 8, 4, 16);
        }
    }
}
