/*
 * Picks the fourth main-menu entry and waits for the loop to stop and the emulator to drop the
 * midlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends PhoneTest
{
  @Test
  public void exitEndsTheLoopAndTheMidlet() throws Exception
  {
    waitFor(() -> screen.currentState == 1);
    press(DOWN, DOWN, DOWN);
    keys.keyPressed(FIRE);
    waitFor(() -> !screen.running && MIDletBridge.getCurrentMIDlet() != midlet);
  }
}
