/*
 * Drives the menus with key presses in the emulator and checks the resulting state, selection and
 * level data. It then calls the drawing, random and key helpers directly while holding the canvas
 * lock, so the game thread cannot tick or paint in between.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest extends PhoneTest
{
  @Test
  public void mainMenuMovesAndOpensRankingHelpAndNewGame() throws Exception
  {
    waitFor(() -> screen.currentState == 1);
    press(DOWN, DOWN, UP);
    // DOWN, DOWN, UP leaves the selection on text 1, the ranking entry.
    assertEquals(1, screen.selection);
    press(FIRE);
    assertEquals("Ranking", 7, screen.currentState);
    // SOFT moves the ranking to its prompt, and FIRE there returns to the main menu.
    press(SOFT, FIRE);
    waitFor(() -> screen.currentState == 1);
    press(DOWN, DOWN, FIRE);
    assertEquals("Help", 13, screen.currentState);
    press(DOWN);
    // One DOWN on the help screen moves the text up by one 16-pixel line from its starting offset
    // of 5.
    assertEquals(5 - 16, screen.scrollY);
    press(FIRE);
    waitFor(() -> screen.currentState == 1);
    // The main menu opens again on text 0, so FIRE picks New game.
    press(FIRE);
    assertEquals("New game", 9, screen.currentState);
    assertEquals(0, screen.currentLevel);
    assertEquals(midlet.texts[52], screen.dialogText);
  }

  @Test
  public void continueReturnsToTheLevelAsItWas() throws Exception
  {
    startLevel(1);
    final int[][] level = screen.tileMap;
    press(UP);
    waitFor(() -> !screen.moving);
    assertEquals("a tick of the loop walks the guy", "1,1", at());
    press(Canvas.KEY_NUM0);
    assertEquals("any other key opens the menu", 6, screen.currentState);
    // The in-game menu opens on text 5, whose choice resumes play.
    assertEquals(5, screen.selection);
    press(FIRE);
    assertEquals(2, screen.currentState);
    // The same array shows that entering play from the in-game menu skipped load.
    assertSame(level, screen.tileMap);
    assertEquals("1,1", at());
  }

  @Test
  public void theOtherInGameEntriesLeaveTheLevel() throws Exception
  {
    // The DOWN presses from text 5 reach texts 7, 8, 9 and 6, which should lead to ranking 12,
    // help 11, main menu 1 and the new-game dialog 9.
    final int[] entries = {2, 3, 4, 1};
    final int[] states = {12, 11, 1, 9};
    for ( int index = 0; index < entries.length; ++index )
    {
      startLevel(1);
      press(SOFT);
      for ( int step = 0; step < entries[index]; ++step )
        press(DOWN);
      press(FIRE);
      assertEquals(states[index], screen.currentState);
      // The test takes a null doors image as the sign that the level was unloaded.
      assertNull(screen.doorsImage);
      synchronized ( screen )
      {
        screen.setState((byte) 1);
      }
    }
    // The last round picked New game, which resets the level to 0.
    assertEquals(0, screen.currentLevel);
  }

  @Test
  public void drawingAndKeyHelpers() throws Exception
  {
    synchronized ( screen )
    {
      final Image picture = Image.createRGBImage(new int[] {0xFFFF0000, 0xFFFF0000, 0xFF0000FF, 0xFF0000FF},
                                                 4, 1, false);
      // The 4-by-1 picture of red, red, blue, blue lands mirrored at 10, 10.
      screen.drawRegion(picture, 10, 10, 4, 1, 0, 0);
      final int[] pixels = new int[4];
      screen.screenImage.getRGB(pixels, 0, 4, 10, 10, 4, 1);
      assertEquals("mirrored", 0x0000FF, pixels[0] & 0xFFFFFF);
      assertEquals("mirrored", 0xFF0000, pixels[3] & 0xFFFFFF);

      assertFalse(inkBelow(20));
      assertTrue(inkBelow(21));

      boolean zero = false, one = false;
      // Both values should appear in 200 draws; missing one of them has a chance of 2^-199.
      for ( int draw = 0; draw < 200; ++draw )
      {
        final int value = screen.random(0, 1);
        assertTrue(value == 0 || value == 1);
        zero |= value == 0;
        one |= value == 1;
      }
      assertTrue(zero && one);
    }
    // Each row pairs a number key with a game-action key code; both must match that row's
    // direction check and no other.
    final int[][] keys = {{Canvas.KEY_NUM2, UP}, {Canvas.KEY_NUM8, DOWN}, {Canvas.KEY_NUM4, LEFT},
                          {Canvas.KEY_NUM6, RIGHT}, {Canvas.KEY_NUM5, FIRE}};
    for ( int index = 0; index < keys.length; ++index )
      for ( final int key : keys[index] )
      {
        final boolean[] is = {screen.isUpKey(key), screen.isDownKey(key), screen.isLeftKey(key),
                              screen.isRightKey(key), screen.isFireKey(key)};
        for ( int kind = 0; kind < is.length; ++kind )
          assertEquals(key + " " + kind, kind == index, is[kind]);
      }
    // The test expects KEY_NUM0 to map to no game action.
    assertEquals("", screen.keyName(Canvas.KEY_NUM0));
  }

  /** Writes length characters in lines of 20 on black and tells whether a second line got ink. */
  private static boolean inkBelow(final int length)
  {
    // drawRegion above left a narrow clip; resetting it lets the fill and text reach the whole
    // area.
    screen.graphics.setClip(0, 0, screen.getWidth(), screen.getHeight());
    screen.graphics.setColor(0);
    screen.graphics.fillRect(0, 0, screen.getWidth(), 40);
    screen.drawWrappedText("WWWWWWWWWWWWWWWWWWWWWWWWW".substring(0, length), 0xFFFFFF, 0, (short) 0, (short) 20);
    final int[] pixels = new int[screen.getWidth() * 16];
    // Reads rows 16 to 31, where a second line of text would be drawn.
    screen.screenImage.getRGB(pixels, 0, screen.getWidth(), 0, 16, screen.getWidth(), 16);
    for ( final int pixel : pixels )
      if ( (pixel & 0xFFFFFF) != 0 )
        return true;
    return false;
  }
}
