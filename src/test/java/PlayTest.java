/*
 * Plays levels in the emulator with key strings, where F switches between the two characters. It
 * checks positions, door states, level ends, the time limit and the final ranking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest extends PhoneTest
{
  @Test
  public void levelZeroIsFinishedWithItsKeys() throws Exception
  {
    startLevel(0);
    play("DDDFDDDFDDD");
    // State 10 follows the last step with the level number already advanced, and the running loop
    // then moves on to dialog 9.
    assertEquals(10, screen.currentState);
    assertEquals(1, screen.currentLevel);
    waitFor(() -> screen.currentState == 9);
    assertEquals(midlet.texts[54], screen.dialogText);
  }

  @Test
  public void wallsAndClosedDoorsBlockAndAPlateHoldsItsDoorOpen() throws Exception
  {
    startLevel(1);
    final int[][] door = (int[][]) screen.pairs.elementAt(0);
    play("L");
    assertEquals("the wall stops the guy", "2,1", at());
    play("FRRRR");
    assertEquals("the closed door stops the girl", "3,3", at());
    play("FFUR");
    assertEquals("the guy on the red plate opens the door", 1, door[0][3]);
    play("FR");
    assertEquals("the girl walks into the door", "3,4", at());
    play("FFD");
    assertEquals("the guy off the plate closes it", 0, door[0][3]);
    play("U");
    press(SOFT);
    // SOFT opens the in-game menu, DOWN and FIRE pick New game, and two more FIREs pass its
    // dialogs into play.
    press(DOWN, FIRE, FIRE, FIRE);
    waitFor(() -> screen.currentState == 2);
    assertEquals("a new game keeps no token of the old level", 0, screen.pointTokens.size());
  }

  @Test
  public void releasingSixStopsAWalkToTheRight() throws Exception
  {
    startLevel(0);
    play("D");
    // press also releases the key, so the walk stops after one tile.
    press(Canvas.KEY_NUM6);
    synchronized ( screen )
    {
      while ( screen.moving )
        screen.updateTick();
    }
    assertEquals("2,2", at());
  }

  @Test
  public void timeUpUnloadsTheLevelAndShowsItsDialog() throws Exception
  {
    startLevel(0);
    synchronized ( screen )
    {
      // With 1 left, the next tick of the running loop runs out of time.
      screen.timeLeft = 1;
    }
    waitFor(() -> screen.currentState == 9);
    assertEquals(midlet.texts[70], screen.dialogText);
    assertNull(screen.doorsImage);
    press(FIRE);
    waitFor(() -> screen.currentState == 1);
  }

  @Test
  public void theNinthLevelEndsTheGameAndRanksItsScore() throws Exception
  {
    startLevel(8);
    play("FFUFURRRRDDRFUURRRRRFDRRRRURRDRRDDRFURURRRRFRRRRURFUR");
    assertEquals(9, screen.currentLevel);
    waitFor(() -> screen.currentState == 9);
    assertEquals(midlet.texts[71], screen.dialogText);
    // The final score becomes the best score and takes rank 1.
    assertEquals("" + screen.score, midlet.bestScore);
    assertEquals("1", midlet.getRank());
  }
}
