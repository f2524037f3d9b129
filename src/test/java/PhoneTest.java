import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game the way the phone does, in MicroEmulator's headless device, and hands keys to
 * it through the emulator's own event thread. Each test class runs in a JVM of its own.
 */
public abstract class PhoneTest
{
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;

  public static Midlet midlet;

  public static LevelScreen screen;

  public static Display display;

  public static DisplayAccess keys;

  @BeforeClass
  public static void startPhone() throws Exception
  {
    System.setProperty("java.awt.headless", "true");
    Headless.main(new String[] {"--appclassloader", "system", "Midlet"});
    waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Midlet);
    midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
    display = Display.getDisplay(midlet);
    keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    waitFor(() -> display.getCurrent() instanceof LevelScreen);
    screen = (LevelScreen) display.getCurrent();
  }

  /** Each test starts from the main menu, wherever the one before it ended. */
  @After
  public void backToMainMenu()
  {
    synchronized ( screen )
    {
      screen.setState((byte) 1);
    }
  }

  /** Presses and releases each key in turn, as a player does, and waits until the phone took them. */
  public static void press(final int... pressed) throws Exception
  {
    for ( final int key : pressed )
    {
      keys.keyPressed(key);
      keys.keyReleased(key);
      final CountDownLatch taken = new CountDownLatch(1);
      display.callSerially(taken::countDown);
      assertTrue(taken.await(10, TimeUnit.SECONDS));
    }
  }

  /** Plays keys written U, D, L, R and F, each step walked to its end by ticks of the game. */
  public static void play(final String keys) throws Exception
  {
    for ( final char key : keys.toCharArray() )
    {
      press(-1 - "UDLRF".indexOf(key));
      synchronized ( screen )
      {
        while ( screen.moving && screen.currentState == 2 )
          screen.updateTick();
      }
    }
  }

  /** The tile of the active character: the view keeps it at the centre. */
  public static String at()
  {
    return (screen.centerY - screen.mapY) + "," + (screen.centerX - screen.mapX);
  }

  public interface Condition
  {
    boolean holds() throws Exception;
  }

  public static void waitFor(final Condition condition) throws Exception
  {
    final long end = System.currentTimeMillis() + 20000;
    while ( !condition.holds() )
    {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  /** From the main menu, New game and the briefing dialog into play on the given level. */
  public static void startLevel(final int level) throws Exception
  {
    waitFor(() -> screen.currentState == 1);
    press(FIRE);
    synchronized ( screen )
    {
      screen.currentLevel = level;
    }
    press(FIRE, FIRE);
    waitFor(() -> screen.currentState == 2);
  }
}
