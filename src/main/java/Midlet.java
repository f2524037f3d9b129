/*
 * Creates the game screen and its loop thread on first start, then serves it lines of bundled text
 * resources: texts.txt is read once, and levels.txt is read on each level request. Scores go to a
 * record store, where a new score's rank is counted against the scores already stored before it is
 * added.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Starts the game screen, serves its texts and levels, and keeps the ranking in the record store
 * "ranking", one score a record.
 */
public class Midlet extends MIDlet
{
  /**
   * Lines of /texts.txt, indexed by line number; the screens pick texts by that index.
   */
  public String[] texts;

  public String bestScore = "";

  public int totalScore;

  public int rank;

  public LevelScreen screen;

  public void startApp()
  {
    // startApp also runs when the midlet resumes, so the screen and its thread are created only
    // once, while setCurrent runs every time.
    if ( screen == null )
    {
      texts = readLines("/texts.txt");
      screen = new LevelScreen(this,
                               1);
      new Thread(screen).start();
    }
    Display.getDisplay(this).setCurrent(screen);
  }

  public void pauseApp()
  {
  }

  public void destroyApp(final boolean unconditional)
  {
  }

  public final String getLevel(final int level)
  {
    // The whole resource is read again on every call; an index past its last line throws
    // ArrayIndexOutOfBoundsException.
    return readLines("/levels.txt")[level];
  }

  /**
   * Adds score to the ranking. Its rank is 1 + the number of stored scores above it.
   */
  public final void saveScore(final String score)
  {
    try
    {
      final RecordStore store = RecordStore.openRecordStore("ranking",
                                                            true);
      final RecordEnumeration records = store.enumerateRecords(null,
                                                               null,
                                                               false);
      // score must be a decimal integer, or parseInt throws NumberFormatException, which this
      // catch does not cover.
      final int value = Integer.parseInt(score);
      rank = 1;
      while ( records.hasNextElement() )
      {
        // Only strictly higher scores count, so equal scores share a rank. Example: with 40
        // stored, 25 ranks 2 and 60 ranks 1.
        if ( Integer.parseInt(new String(records.nextRecord())) > value )
          ++rank;
      }
      final byte[] data = score.getBytes();
      store.addRecord(data,
                      0,
                      data.length);
      store.closeRecordStore();
    } catch (RecordStoreException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The rank of the last saved score, "0" while none was saved.
   */
  public final String getRank()
  {
    return "" + rank;
  }

  public final void confirm()
  {
    saveScore("" + totalScore);
  }

  /**
   * The lines of a UTF-8 resource.
   */
  public final String[] readLines(final String name)
  {
    final Vector lines = new Vector();
    final StringBuffer line = new StringBuffer();
    try
    {
      final InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream(name),
                                                             "UTF-8");
      int character;
      while ( (character = reader.read()) != -1 )
      {
        // Each \n ends a line and each \r is dropped, so CRLF files read the same; text after the
        // last \n becomes the final element, which is empty if the file ends with \n.
        if ( character == '\n' )
        {
          lines.addElement(line.toString());
          line.setLength(0);
        } else if ( character != '\r' )
          line.append((char) character);
      }
      reader.close();
    } catch (IOException e)
    {
      throw new RuntimeException(name);
    }
    lines.addElement(line.toString());
    final String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }
}
