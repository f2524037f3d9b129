/*
 * Checks the ranking screen: SOFT there only shows text 74, while FIRE saves the totalScore just
 * set and shows its rank between texts 72 and 73. Totals of 40, 25 and 60 rank 1, 2 and 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RankingTest extends PhoneTest
{
  @Test
  public void fireOnThePromptRanksTheTotalAndAnyOtherKeyOnlyShowsTheRank() throws Exception
  {
    waitFor(() -> screen.currentState == 1);
    press(DOWN, FIRE);
    assertEquals(7, screen.currentState);
    press(SOFT);
    assertEquals(12, screen.currentState);
    assertEquals(midlet.texts[74], screen.dialogText);
    final int[] totals = {40, 25, 60};
    final int[] ranks = {1, 2, 1};
    for ( int index = 0; index < totals.length; ++index )
    {
      press(FIRE);
      waitFor(() -> screen.currentState == 1);
      midlet.totalScore = totals[index];
      press(DOWN, FIRE, FIRE);
      assertEquals(midlet.texts[72] + " " + ranks[index] + " " + midlet.texts[73], screen.dialogText);
    }
  }
}
