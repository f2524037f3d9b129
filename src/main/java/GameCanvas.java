/*
 * Runs a MIDP game screen as a state machine: a thread loops in run, which under the canvas lock
 * either completes a pending switch or advances play by one tick, then repaints and sleeps.
 * Changes of state go through switchState, whose leave and enter keep one level loaded across play
 * and the in-game menu and hand other states to the subclass hooks. paint renders the current
 * state into screenImage through graphics and then copies the result out. keyPressed sends menu
 * keys to chooseEntry and play keys to handleMoveKey. The drawing and key helpers below are shared
 * with the subclass.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The engine under LevelScreen: the screen is drawn into an off-screen image that paint copies
 * out. States: 1 main menu, 2 play, 3 switch (the next tick leaves previousState and enters
 * nextState), 6 in-game menu, 11 and 13 help; 7, 9, 10 and 12 are LevelScreen's own. Ticks,
 * paints and keys are synchronized on the canvas, so they never interleave.
 */
public abstract class GameCanvas extends Canvas implements Runnable
{
  public Midlet midlet;

  /**
   * Off-screen buffer the size of the canvas; the helpers draw here, and paint copies it to the
   * display in a single call.
   */
  public Image screenImage;

  /**
   * Graphics of screenImage, shared by every drawing helper; its clip stays wherever the last call
   * set it.
   */
  public Graphics graphics;

  /**
   * Background image, filled once by drawBackground on first use and copied from then on.
   */
  public Image screenCache;

  public Image logoImage;

  /**
   * Entry counts of the main menu, whose texts start at index 0, and of the in-game menu, whose
   * texts start at 5; no code in this class assigns them.
   */
  public int menuItemCount;

  public int optionCount;

  /**
   * Text index of the highlighted entry, not its row, so the first in-game entry is 5.
   */
  public int selection;

  public int currentLevel;

  public int currentState;

  /**
   * State 3 is a pending switch: run completes it as switchState(previousState, nextState), so
   * both must be set before currentState becomes 3.
   */
  public int previousState;

  public int nextState;

  /**
   * Pixel offset added to the help text's y of 10; entering either menu resets it to 5.
   */
  public int scrollY;

  /**
   * Help text is cut at charsPerLine - 5 characters, which is 20 with this default.
   */
  public int charsPerLine = 25;

  /**
   * Cleared by the exit entry; run finishes its current pass and then ends.
   */
  public boolean running = true;

  public Random randomGenerator = new Random();

  public GameCanvas(final Midlet midlet, final int screenId)
  {
    this.midlet = midlet;
    setFullScreenMode(true);
    screenImage = Image.createImage(getWidth(),
                                    getHeight());
    graphics = screenImage.getGraphics();
    graphics.setFont(Font.getFont(Font.FACE_SYSTEM,
                                  Font.STYLE_PLAIN,
                                  Font.SIZE_SMALL));
    currentState = screenId;
    // 0 stands for the state left, and no branch of enter tests it, so a first state of 2 would
    // call load here.
    enter(screenId,
          0);
  }

  public abstract void updateTick();

  public abstract void paintState(int state);

  public abstract void enterState(int state);

  public abstract void leaveState(int state);

  public abstract void dispatchKey(int state, int key);

  public abstract void handleMoveKey(int key);

  public abstract void load();

  public abstract void unload();

  public abstract void renderFrame();

  public abstract void startNewGame();

  public abstract void openScores();

  public abstract void openGameMenu();

  public abstract void resumeGame();

  public void run()
  {
    while ( running )
    {
      synchronized ( this )
      {
        // A pending switch runs here under the lock, so no key or paint can see it half done;
        // updateTick is skipped on that pass.
        if ( currentState == 3 )
          switchState(previousState,
                      nextState);
        else if ( currentState == 2 )
          updateTick();
      }
      // Repainting happens outside the lock: serviceRepaints waits for paint, which needs the same
      // lock, so holding it here would stall both threads.
      repaint();
      serviceRepaints();
      try
      {
        // The 50 ms pause caps the loop at about 20 ticks a second; an interrupt only cuts one
        // pause short.
        Thread.sleep(50);
      } catch (InterruptedException e)
      {
      }
    }
  }

  public final void setState(final byte state)
  {
    previousState = currentState;
    switchState(previousState,
                state);
  }

  /**
   * leave runs while currentState still holds from, and enter runs after it holds to; each gets
   * the other end so it can tell the play and menu round trip apart from other moves.
   */
  public final void switchState(final int from, final int to)
  {
    leave(from,
          to);
    currentState = to;
    enter(to,
          from);
  }

  /**
   * The level stays loaded between play (2) and the in-game menu (6).
   */
  public final void leave(final int state, final int next)
  {
    // Examples: 2 to 6 and 6 to 2 keep the level, while 6 to 1 or 2 to 9 unload it; leaveState is
    // never called for 2 or 6.
    if ( state != 2 && state != 6 )
      leaveState(state);
    else if ( next != (state == 2 ? 6 : 2) )
      unload();
  }

  /**
   * Menus get no enterState call; they open on their first entry, text 0 or 5, with the help
   * offset reset. Play reloads the level unless it is coming back from the in-game menu.
   */
  public final void enter(final int state, final int left)
  {
    if ( state == 2 )
    {
      if ( left != 6 )
        load();
    } else if ( state == 1 || state == 6 )
    {
      selection = state == 1 ? 0 : 5;
      scrollY = 5;
    } else
      enterState(state);
  }

  protected synchronized void paint(final Graphics g)
  {
    // Each case only fills screenImage; the single copy at the end puts it on screen.
    switch ( currentState )
    {
      case 1:
      {
        drawMenu(0,
                 menuItemCount);
        break;
      }
      case 2:
      {
        renderFrame();
        break;
      }
      case 3:
      {
        // During a pending switch nothing is drawn, so the frame already in screenImage is shown
        // again.
        break;
      }
      case 6:
      {
        drawMenu(5,
                 optionCount);
        break;
      }
      case 11:
      case 13:
      {
        drawBackground();
        drawWrappedText(midlet.texts[10],
                        0xFFFFFF,
                        5,
                        (short) (10 + scrollY),
                        (short) (charsPerLine - 5));
        break;
      }
      default:
      {
        paintState(currentState);
      }
    }
    g.drawImage(screenImage,
                0,
                0,
                Graphics.TOP | Graphics.LEFT);
  }

  /**
   * The entries are texts first to first + count - 1, and selection holds the text index.
   */
  public final void drawMenu(final int first, final int count)
  {
    drawBackground();
    // Rows start at y 60 and are 20 pixels apart, centred on the screen. For example, in-game
    // entry 7 is the third row at y 100, drawn green with a "> " mark while selected.
    for ( int entry = first; entry < first + count; ++entry )
    {
      graphics.setColor(entry == selection ? 0x47E815 : 0xCAD7CA);
      graphics.drawString((entry == selection ? "> " : "") + midlet.texts[entry],
                          getWidth() / 2,
                          60 + (entry - first) * 20,
                          Graphics.HCENTER | Graphics.TOP);
    }
  }

  protected synchronized void keyPressed(final int key)
  {
    switch ( currentState )
    {
      case 1:
      case 6:
      {
        final int first = currentState == 1 ? 0 : 5;
        final int count = currentState == 1 ? menuItemCount : optionCount;
        // Up and down stop at the first and last entries instead of wrapping around; for example,
        // with an optionCount of 5 the in-game selection stays between 5 and 9.
        if ( isUpKey(key) && selection > first )
          --selection;
        else if ( isDownKey(key) && selection < first + count - 1 )
          ++selection;
        else if ( isFireKey(key) )
          chooseEntry(selection);
        break;
      }
      case 2:
      {
        // Direction and fire keys act in play; any other key opens the in-game menu.
        if ( isUpKey(key) || isDownKey(key) || isLeftKey(key) || isRightKey(key) ||
             isFireKey(key) )
          handleMoveKey(key);
        else
          openGameMenu();
        break;
      }
      case 3:
      {
        // Keys pressed during a pending switch are dropped.
        break;
      }
      default:
      {
        dispatchKey(currentState,
                    key);
      }
    }
  }

  /**
   * entry is the text index of the chosen entry: 0 to 3 in the main menu, 5 to 9 in the in-game
   * menu.
   */
  public final void chooseEntry(final int entry)
  {
    // Entries 0 and 6 both start a new game from level 0, and an index with no case, such as 4,
    // does nothing.
    switch ( entry )
    {
      case 0:
      case 6:
      {
        currentLevel = 0;
        startNewGame();
        break;
      }
      case 1:
      {
        setState((byte) 7);
        break;
      }
      case 2:
      {
        setState((byte) 13);
        break;
      }
      case 3:
      {
        // running is cleared before the midlet ends, so the loop thread stops after its current
        // pass.
        running = false;
        midlet.notifyDestroyed();
        break;
      }
      case 5:
      {
        resumeGame();
        break;
      }
      case 7:
      {
        openScores();
        break;
      }
      case 8:
      {
        // Leaving the in-game menu for any state but play unloads the level through leave, as here
        // and for entry 9.
        setState((byte) 11);
        break;
      }
      case 9:
      {
        setState((byte) 1);
        break;
      }
    }
  }

  /**
   * Only asks for a repaint: serviceRepaints from a key handler would wait for itself.
   */
  public final void refresh()
  {
    repaint();
  }

  /**
   * A missing or unreadable image becomes an unchecked exception that carries the resource name,
   * so callers need no try block.
   */
  public final Image loadImage(final String name)
  {
    try
    {
      return Image.createImage(name);
    } catch (IOException e)
    {
      throw new RuntimeException(name);
    }
  }

  public final void drawBackground()
  {
    if ( screenCache == null )
    {
      screenCache = Image.createImage(getWidth(),
                                      getHeight());
      final Graphics cache = screenCache.getGraphics();
      cache.setColor(0x1B2A3A);
      cache.fillRect(0,
                     0,
                     getWidth(),
                     getHeight());
    }
    // The clip is reset to the whole screen because drawRegion leaves it at its last rectangle;
    // without this, the background would cover only that part.
    graphics.setClip(0,
                     0,
                     getWidth(),
                     getHeight());
    graphics.drawImage(screenCache,
                       0,
                       0,
                       Graphics.TOP | Graphics.LEFT);
  }

  public final void drawLogo()
  {
    if ( logoImage != null )
      graphics.drawImage(logoImage,
                         getWidth() / 2,
                         getHeight() / 2,
                         Graphics.HCENTER | Graphics.VCENTER);
  }

  public final void drawTextAt(final String text, final int colour, final int x, final int y,
                               final int lineLength)
  {
    // Forwards to drawWrappedText for int callers; values outside the short range would wrap in
    // these casts.
    drawWrappedText(text,
                    colour,
                    x,
                    (short) y,
                    (short) lineLength);
  }

  /**
   * Cuts text into lines of lineLength characters, 16 pixels apart.
   */
  public final void drawWrappedText(final String text, final int colour, final int x,
                                    final short y, final short lineLength)
  {
    graphics.setColor(colour);
    // Text is cut by character count, not by pixel width. Example: 21 characters with a lineLength
    // of 20 give a 20-character line at y and a 1-character line at y + 16; empty text draws
    // nothing.
    for ( int start = 0; start < text.length(); start += lineLength )
      graphics.drawString(text.substring(start,
                                         Math.min(start + lineLength,
                                                  text.length())),
                          x,
                          y + start / lineLength * 16,
                          Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws the width by height part of image at srcX, srcY mirrored left-right at x, y.
   */
  public final void drawRegion(final Image image, final int x, final int y, final int width,
                               final int height, final int srcX, final int srcY)
  {
    // The clip keeps the draw inside the target rectangle and stays set afterwards.
    graphics.setClip(x,
                     y,
                     width,
                     height);
    // Example: a source row of red, red, blue, blue comes out as blue, blue, red, red.
    graphics.drawRegion(image,
                        srcX,
                        srcY,
                        width,
                        height,
                        Sprite.TRANS_MIRROR,
                        x,
                        y,
                        Graphics.TOP | Graphics.LEFT);
  }

  /**
   * min to max, both included.
   */
  public final int random(final int min, final int max)
  {
    // nextInt(n) gives 0 to n - 1, so n is the number of possible values; for example, random(0,
    // 1) calls nextInt(2). max must not be below min, because nextInt rejects an n of 0 or less.
    return min + randomGenerator.nextInt(max - min + 1);
  }

  public final String keyName(final int key)
  {
    // Keys whose game action has no case here yield the empty string.
    switch ( getGameAction(key) )
    {
      case UP:
        return "UP";
      case DOWN:
        return "DOWN";
      case LEFT:
        return "LEFT";
      case RIGHT:
        return "RIGHT";
      case FIRE:
        return "FIRE";
    }
    return "";
  }

  public final boolean isUpKey(final int key)
  {
    // Either the number key or the device's UP game action counts; the other four checks follow
    // the same pattern.
    return key == KEY_NUM2 || keyName(key).equals("UP");
  }

  public final boolean isDownKey(final int key)
  {
    return key == KEY_NUM8 || keyName(key).equals("DOWN");
  }

  public final boolean isLeftKey(final int key)
  {
    return key == KEY_NUM4 || keyName(key).equals("LEFT");
  }

  public final boolean isRightKey(final int key)
  {
    return key == KEY_NUM6 || keyName(key).equals("RIGHT");
  }

  public final boolean isFireKey(final int key)
  {
    return key == KEY_NUM5 || keyName(key).equals("FIRE");
  }
}
