/*
 * Runs one screen of a tile-based puzzle game in which three characters take turns stepping across
 * a grid until all of them stand on tiles of value 13 before a countdown runs out. A level arrives
 * as one delimited string that loadLevel splits into start positions, a tile grid and a list of
 * linked pairs; startLevel loads images and state in a fixed order, and unloadAll releases them. A
 * step sets moveDir and moving, and updateTick then calls updateMovement each tick until the new
 * tile is reached. Tiles above 8 are tied to pairs by group: placePair and consumePair flip a pair
 * side's field 3, which canMoveTo reads as blocking. States 7, 9, 10 and 12, plus the key-only
 * states 11 and 13, are routed through the paint, enter, leave and key switch methods.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScreen extends GameCanvas
{
  /**
   * Sheet of 24 by 17 cells, four per row, from which drawTiles picks one cell per tile value.
   */
  public Image tilesImage;

  /**
   * Sheet read by drawPairs in 12-pixel columns, one column per group.
   */
  public Image doorsImage;

  /**
   * Portrait of the active character, drawn at the top right by drawStatusBar; its width also sets
   * where the hint strip ends and where hint text starts.
   */
  public Image portraitImage;

  /**
   * During play this holds the noise image from loadNoise; the dialog and rank screens load the
   * caption panel into the same field, so each loader replaces the other's image.
   */
  public Image panelImage;

  public Image noiseImage;

  /**
   * Marker sheet for point tokens, 10 pixels per group column.
   */
  public Image pointsImage;

  /**
   * Indexes into characters in painting order; sortDrawOrder keeps it sorted by row so sprites
   * lower on the map are drawn later.
   */
  public int[] drawOrder = new int[]
  {
      0,
      1,
      2
  };

  /**
   * Three sprites indexed by character number 0 to 2; the same number selects step speed, portrait
   * and the block of ten hint texts.
   */
  public Sprite[] characters;

  /**
   * Indexed as [row][column], that is [tileY][tileX]. 0 is open floor, 1 to 8 block movement,
   * values above 8 are group tiles, and 13 is the goal checked by checkLevelComplete.
   */
  public int[][] tileMap;

  /**
   * Cycles 1, 2, 0 over successive drawCharacters calls; renderScene and drawStatusBar act only
   * when it is 1.
   */
  public int animTick;

  /**
   * Toggled on every movement tick of character 2 to alternate the one-pixel wobble.
   */
  public boolean flipped;

  /**
   * True from the moment a step starts until updateMovement commits the new tile; while true,
   * handleMoveKey starts no new step or character switch.
   */
  public boolean moving;

  /**
   * Pixels the view scrolls per updateMovement call: 5, 3 or 2 for characters 0, 1 and 2.
   */
  public int moveSpeed;

  /**
   * Direction of the current step: 0 down (row + 1), 1 right (column + 1), 2 left, 3 up.
   */
  public int moveDir;

  /**
   * Last roll of random(0, 2) in drawStatusBar; 1 shows a noise image in the portrait slot, any
   * other value shows the portrait.
   */
  public int randomFlag;

  /**
   * One counter per group, indexes 0 to 3 for tile values 9 to 12; raised by placePair and lowered
   * by consumePair.
   */
  public int[] pairCounts;

  /**
   * The four pressed flags record the most recent direction key; updateMovement uses them to chain
   * steps and keyReleased clears them.
   */
  public boolean upPressed;

  public boolean downPressed;

  public boolean rightPressed;

  public boolean leftPressed;

  /**
   * How many whole tiles fit across and down the canvas, set by loadTiles.
   */
  public int tilesAcross;

  public int tilesDown;

  /**
   * Tile shift applied to the map: a cell at column c is drawn at (c + mapX) * tileWidth + offsetX
   * pixels.
   */
  public int mapX;

  public int mapY;

  public int tileHeight;

  public int tileWidth;

  /**
   * Index of the character the keys move, 0 to 2.
   */
  public int activeChar;

  /**
   * Shared pixel scroll of the whole map during a step, back to 0 when the step ends.
   */
  public int offsetY;

  public int offsetX;

  /**
   * Screen tile on which the active character is kept, the middle of the visible grid.
   */
  public int centerX;

  public int centerY;

  /**
   * Half of the extra width, in pixels, of the widest stripe drawn around each sprite by
   * renderScene; 5 normally, random during the animation.
   */
  public int highlightInset;

  /**
   * Counts renderScene calls until the level-complete animation hands off to the dialog.
   */
  public int frameCounter;

  /**
   * Each element is an int[2][5]: two sides of column, row, group, blocking flag (field 3, 0
   * blocks) and layout switch (field 4).
   */
  public Vector pairs;

  /**
   * Each element is an int[3] of column, row and group, added by placePair on the cell just
   * entered.
   */
  public Vector pointTokens;

  /**
   * Timer value at level start; checkLevelComplete scores startTime - timeLeft.
   */
  public int startTime;

  /**
   * Remaining timer units; drawTimer subtracts one every 21 calls and calls onTimeUp at zero or
   * below.
   */
  public int timeLeft;

  /**
   * Calls to drawTimer since the last timer unit.
   */
  public int tickCount;

  /**
   * Which of the four timer bars is drawn dark, 0 to 3.
   */
  public int blinkIndex;

  /**
   * Accumulated across levels by checkLevelComplete; the help handlers set it to 100.
   */
  public int score;

  public String dialogText;

  public String hintText;

  /**
   * Index into midlet.texts of the current story page; the value 99 marks a page after which fire
   * returns to state 1.
   */
  public int stringIndex;

  /**
   * Typewriter position for drawTextBox; reset to 0 whenever a new text starts.
   */
  public int charIndex;

  /**
   * 0 for the first page of a story dialog, 1 for the second, which changes layout and what fire
   * does.
   */
  public int dialogPhase;

  /**
   * Index of the text shown as hint, kept so consumePair can tell whether the hint is the matching
   * placement line.
   */
  public int textIndex;

  /**
   * Current x of the scrolling hint text, moved left by drawHint.
   */
  public int textX;

  /**
   * Base offset for every index into midlet.texts in this class.
   */
  public int stringBase = 13;

  /**
   * Position, animation frame and sheet of one character; frame and state together pick the sheet
   * cell to show.
   */
  private static class Sprite
  {
    /**
     * Column on the map.
     */
    public int tileX = 0;

    /**
     * Row on the map.
     */
    public int tileY = 0;

    /**
     * Column of the sheet cell being shown, 0 to 2.
     */
    public int frame = 0;

    /**
     * Size of one sheet cell, set from the image so a sheet is 3 cells wide and 4 high.
     */
    public int frameWidth = 0;

    public int frameHeight = 0;

    public Image image;

    /**
     * Selects the sheet row and frame rule in drawCharacters: 0 down, 1 right, 2 left, 3 up, 4
     * inactive, 5 active and standing.
     */
    public int state = 0;

    /**
     * Pixel shift of this sprite from its tile; updateMovement moves it against the shared scroll
     * so the active sprite holds still on screen.
     */
    public int offsetY = 0;

    public int offsetX = 0;

    /**
     * Instances are made only as anonymous subclasses inside createCharacters.
     */
    private Sprite()
    {
    }
  }

  public LevelScreen(final Midlet midlet, final int screenId)
  {
    super(midlet, screenId);
    flipped = false;
    activeChar = 1;
    offsetY = 0;
    offsetX = 0;
    centerX = 0;
    centerY = 0;
    highlightInset = 5;
    // A tile is 24 pixels wide and 17 high; loadTiles divides the canvas size by these values.
    tileWidth = 24;
    tileHeight = 17;
    pairs = new Vector();
    moveSpeed = 4;
    frameCounter = 0;
    // Four counters, one for each group formed by tile values 9 to 12.
    pairCounts = new int[4];
    mapY = 0;
    menuItemCount = 4;
    startTime = 0;
    score = 0;
    pointTokens = new Vector();
    // stringBase still holds its initializer value 13 here, so stringIndex starts at 46;
    // stringBase becomes 19 at the end of the constructor.
    stringIndex = stringBase + 33;
    blinkIndex = 0;
    charIndex = 0;
    dialogText = "";
    dialogPhase = 0;
    tickCount = 0;
    timeLeft = 0;
    textIndex = 3;
    textX = 10;
    hintText = "";
    // Slots stay null until createCharacters fills them; resetLevel, isOccupied and the painters
    // read every slot, so startLevel runs createCharacters first.
    characters = new Sprite[3];
    // one more menu entry when SMS messaging is available
    try
    {
      // Class.forName throws when the class is absent, so the increment happens only on runtimes
      // that provide the messaging API; otherwise the count stays 4.
      Class.forName("javax.wireless.messaging.MessageConnection");
      menuItemCount++;
    } catch (Exception e)
    {
    }
    optionCount = 5;

    // Every text lookup after construction, including startNewGame's reset of stringIndex, adds to
    // this value of 19.
    stringBase = 19;
  }

  /**
   * Called every tick; with moving false it does nothing, so only a step started by a move method
   * produces animation.
   */
  public final void updateTick()
  {
    if ( moving )
      updateMovement();
  }

  /**
   * Expects 'active;row0;col0;row1;col1;row2;col2;rows;columns¤grid¤pairs'. Each field is parsed
   * with Integer.parseInt and narrowed to a byte, so values outside -128 to 127 wrap. For example
   * '1;4;2;...' makes character 1 active and puts character 0 at row 4, column 2. A missing
   * delimiter makes indexOf return -1 and substring throw, so the load stops part way.
   */
  public final void loadLevel(final String data)
  {
    activeChar = (byte) Integer.parseInt(data.substring(0,
                                                       data.indexOf(";")));
    String rest = data.substring(data.indexOf(";") + 1,
                                 data.length());
        // Called after activeChar is read because it uses activeChar to give that sprite state 5;
        // it also needs all three sprites to exist.
        resetLevel();
        // Each character's row comes before its column in the data.
        characters[0].tileY = (byte) Integer.parseInt(rest.substring(0,
                                                                     rest.indexOf(";")));
        rest = rest.substring(rest.indexOf(";") + 1,
                              rest.length());
        characters[0].tileX = (byte) Integer.parseInt(rest.substring(0,
                                                                     rest.indexOf(";")));
        rest = rest.substring(rest.indexOf(";") + 1,
                              rest.length());
        characters[1].tileY = (byte) Integer.parseInt(rest.substring(0,
                                                                     rest.indexOf(";")));
        rest = rest.substring(rest.indexOf(";") + 1,
                              rest.length());
        characters[1].tileX = (byte) Integer.parseInt(rest.substring(0,
                                                                     rest.indexOf(";")));
        rest = rest.substring(rest.indexOf(";") + 1,
                              rest.length());
        characters[2].tileY = (byte) Integer.parseInt(rest.substring(0,
                                                                     rest.indexOf(";")));
        rest = rest.substring(rest.indexOf(";") + 1,
                              rest.length());
        characters[2].tileX = (byte) Integer.parseInt(rest.substring(0,
                                                                     rest.indexOf(";")));
        rest = rest.substring(rest.indexOf(";") + 1,
                              rest.length());
        final byte rows = (byte) Integer.parseInt(rest.substring(0,
                                                                 rest.indexOf(";")));
        rest = rest.substring(rest.indexOf(";") + 1,
                              rest.length());
        // The column count ends at '¤' rather than ';', which closes the header.
        final byte columns = (byte) Integer.parseInt(rest.substring(0,
                                                                    rest.indexOf("¤")));
        rest = rest.substring(rest.indexOf("¤") + 1,
                              rest.length());
        // Dropping the old grid before parseGrid lets the runtime reclaim it before the new array
        // is allocated.
        tileMap = null;
        System.gc();
        System.out.println(rest);
        // The grid text is everything up to the next '¤'; what follows is the pair list.
        tileMap = parseGrid(rows,
                            columns,
                            rest.substring(0,
                                           rest.indexOf("¤")));
        rest = rest.substring(rest.indexOf("¤") + 1,
                              rest.length());
        System.out.println(rest);
        parsePairs(rest);
  }

  /**
   * Each pair is two sides of five comma-terminated integers, the sides separated by text up to a
   * ';' and pairs closed by text up to a '¤', for example '3,5,0,0,0,;4,5,0,0,0,¤'. The fields are
   * column, row, group, the blocking flag and the layout switch. Pairs are appended, so pairs must
   * be emptied first, as resetLevel does.
   */
  public final void parsePairs(final String data)
  {
    String rest = data;
        // reads pairs until the data runs out and parsing fails
        while ( true )
        {
          // The loop has no count: the first exception from substring or parseInt, for example on
          // empty remaining text, ends it. A pair is added only after all ten fields parse, so an
          // incomplete last pair is dropped.
          try {
			final int[] first = new int[5];
			final int[] second = new int[5];
			int field;
			for ( field = 0; field < 5; ++field )
			{
			  first[field] = Integer.parseInt(rest.substring(0,
			                                                 rest.indexOf(",")));
			  rest = rest.substring(rest.indexOf(",") + 1,
			                        rest.length());
			}
			  // Skips the rest of the first side through its ';'; with no ';', indexOf gives -1
			  // and the text stays as it is.
			  rest = rest.substring(rest.indexOf(";") + 1,
			                        rest.length());

			for ( field = 0; field < 5; ++field )
			{
			  second[field] = Integer.parseInt(rest.substring(0,
			                                                  rest.indexOf(",")));
			  rest = rest.substring(rest.indexOf(",") + 1,
			                        rest.length());
			}
			pairs.addElement(new int[][]
			{
			    first,
			    second
			});
			// With no '¤', indexOf gives -1 and the next pass starts right after the tenth comma.
			rest = rest.substring(rest.indexOf("¤") + 1,
			                      rest.length());
          } catch (Exception e)
          {
            break;
          }
    }
  }

  /**
   * Builds a rows by columns array from lines ending in ';', each holding comma-terminated
   * integers, so '1,0,;0,13,;' with 2 and 2 gives {{1,0},{0,13}}. Extra fields or lines are
   * ignored, and a line with fewer fields than columns throws from substring. Every row has the
   * same length, which drawTiles relies on when it reads tileMap[0].length.
   */
  public final int[][] parseGrid(final byte rows, final byte columns, String data)
  {
    final int grid[][] = new int[rows][columns];
    byte row = 0;
    while ( row < rows )
    {
      String line = data.substring(0,
                                   data.indexOf(";"));
      int column = 0;
      while ( column < columns )
      {
        grid[row][column] = Integer.parseInt(line.substring(0,
                                                            line.indexOf(",")));
        line = line.substring(line.indexOf(",") + 1,
                              line.length());
        ++column;
      }
      data = data.substring(data.indexOf(";") + 1,
                            data.length());
      ++row;
    }
    return grid;
  }

  /**
   * Only states 7, 9, 10 and 12 paint here; any other value draws nothing, and the break in case 7
   * ends the switch just as the returns do.
   */
  public final void paintState(final int state)
  {
    switch ( state )
    {
      case 7:
      {
        drawMessage();
        break;
      }
      case 9:
      {
        drawDialog();
        return;
      }
      case 10:
      {
        renderScene();
        return;
      }
      case 12:
      {
        drawTextBox();
        return;
      }
    }
  }

  /**
   * Each case releases what the matching enterState case loaded: the logo, the dialog images,
   * every level resource or the panel. Every one of these paths also clears screenCache.
   */
  public final void leaveState(final int state)
  {
    switch ( state )
    {
      case 7:
      {
        hideLogo();
        break;
      }
      case 9:
      {
        clearDialogs();
        return;
      }
      case 10:
      {
        unloadAll();
        return;
      }
      case 12:
      {
        clearPanel();
        return;
      }
    }
  }

  /**
   * Each case loads what its state paints and then draws one frame at once; for state 10 that is
   * startLevel, which builds the level for currentLevel.
   */
  public final void enterState(final int state)
  {
    switch ( state )
    {
      case 7:
      {
        showLogo();
        break;
      }
      case 9:
      {
        enterGuyDialog();
        drawDialog();
        return;
      }
      case 10:
      {
        load();
        renderScene();
        return;
      }
      case 12:
      {
        showScoreDialog();
        drawTextBox();
        return;
      }
    }
  }

  /**
   * Any key leaves the prompt for state 12; only the fire key also calls midlet.confirm first.
   */
  public final void handlePromptKey(final int key)
  {
    if ( isFireKey(key) )
      midlet.confirm();
    setState((byte) 12);
  }

  /**
   * Routes keys for states 7, 9, 11, 12 and 13; any other state ignores the key here, and movement
   * keys are handled by handleMoveKey.
   */
  public final void dispatchKey(final int state, final int key)
  {
    switch ( state )
    {
      case 7:
      {
        handlePromptKey(key);
        break;
      }
      case 9:
      {
        handleDialogKey(key);
        return;
      }
      case 11:
      {
        handleGameHelpKey(key);
        return;
      }
      case 12:
      {
        handleRankKey(key);
        return;
      }
      case 13:
      {
        handleMenuHelpKey(key);
        return;
      }
    }
  }

  public final void unload()
  {
    unloadAll();
  }

  /**
   * A new step or character switch starts only while moving is false, so keys pressed during a
   * step never interrupt it. The second chain of checks runs in both cases and records the latest
   * direction; updateMovement reads it to chain the next step when the current one ends.
   */
  public final void handleMoveKey(final int key)
  {
    if ( !moving )
    {
      if ( isUpKey(key) )
      {
        moveUp();
        upPressed = true;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
      }
      if ( isDownKey(key) )
      {
        moveDown();
        upPressed = false;
        downPressed = true;
        leftPressed = false;
        rightPressed = false;
      }
      if ( isLeftKey(key) )
      {
        moveLeft();
        upPressed = false;
        downPressed = false;
        leftPressed = true;
        rightPressed = false;
      }
      if ( isRightKey(key) )
      {
        moveRight();
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = true;
      }
      if ( isFireKey(key) )
      {
        // switch to the next character
        characters[activeChar].state = 4;
        // Cycles 0, 1, 2, 0. The old character drops to state 4, the state every inactive sprite
        // has after resetLevel, and the new one takes state 5.
        activeChar = activeChar < 2 ? activeChar + 1 : 0;
        characters[activeChar].state = 5;
        // With mapY = centerY - tileY the active character's row lands on screen row centerY; for
        // example centerY 6 and tileY 10 give mapY -4, and row 10 is drawn at (10 - 4) * 17 = 102
        // pixels.
        mapY = centerY - characters[activeChar].tileY;
        mapX = centerX - characters[activeChar].tileX;
        // Each character owns a block of ten texts: entry 1 of the block introduces it, entries 2
        // to 5 are used by placePair and 6 to 9 by consumePair. With stringBase 19, character 1
        // starts at 30.
        textIndex = stringBase + 1 + activeChar * 10;
        textX = getWidth() - portraitImage.getWidth();
        hintText = midlet.texts[textIndex];

        // A 17-pixel vertical step ends once the scroll passes a full tile, so it takes 4, 6 and 9
        // ticks at speeds 5, 3 and 2; a 24-pixel horizontal step takes 5, 9 and 13.
        switch ( activeChar )
        {
          case 0:
          {
            moveSpeed = 5;
            break;
          }
            case 1:
            {
              moveSpeed = 3;
              break;
            }
            case 2:
            {
              moveSpeed = 2;
              break;
            }
        }

        // The old portrait is released before the new one loads, so one portrait is held at a
        // time; loadPortrait also resets textX so the new hint scrolls in from its start position.
        unloadPortrait();
        loadPortrait();
      }
    }
    // Runs even during a step, so a key pressed mid-step is remembered and chained when the step
    // ends.
    if ( isUpKey(key) )
    {
      upPressed = true;
      downPressed = false;
      leftPressed = false;
      rightPressed = false;
    } else if ( isDownKey(key) )
    {
      upPressed = false;
      downPressed = true;
      leftPressed = false;
      rightPressed = false;
    } else if ( isLeftKey(key) )
    {
      upPressed = false;
      downPressed = false;
      leftPressed = true;
      rightPressed = false;
    } else if ( isRightKey(key) )
    {
      upPressed = false;
      downPressed = false;
      leftPressed = false;
      rightPressed = true;
    }
  }

  public final void load()
  {
    startLevel();
  }

  public final void createCharacters()
  {
	  // Each sheet is cut into 3 columns by 4 rows; for example a 72 by 96 image gives 24 by 24
	  // cells. The instance initializer loads the image and sets the cell size before the sprite
	  // is stored.
	  characters[0] = new Sprite() {
		    {
		      image = loadImage("/guy.png");
		      frameHeight = image.getHeight() / 4;
		      frameWidth = image.getWidth() / 3;
		    }
		  };
		  
    // Draws each sprite 8 pixels above its tile's top edge so it stands on the tile.
    characters[0].offsetY = -8;

    characters[1] = new Sprite()
    {
      {
        image = loadImage("/girl.png");
        frameHeight = image.getHeight() / 4;
        frameWidth = image.getWidth() / 3;
      }
    };
    characters[1].offsetY = -8;
    characters[2] = new Sprite()
    {
      {
        image = loadImage("/robot.png");
        frameHeight = image.getHeight() / 4;
        frameWidth = image.getWidth() / 3;
      }
    };
    characters[2].offsetY = -8;
  }

  /**
   * Empties the level's map, pairs and point tokens and sets sprite states so only activeChar has
   * state 5; positions are left for loadLevel to overwrite.
   */
  public final void resetLevel()
  {
    tileMap = null;
    pairs.removeAllElements();
    pointTokens.removeAllElements();
    for ( int index = 0; index < characters.length; ++index )
    {
      if ( index == activeChar )
        characters[index].state = 5;
      else
        characters[index].state = 4;
    }
    System.gc();
  }

  /**
   * Moves hintText left by 2 pixels per call inside a strip from x 10 that stops at the portrait's
   * width from the right, and stops drawing once textX is -400 or less. On calls where random(0,
   * 5) returns 4 the text is neither moved nor drawn. portraitImage must be loaded.
   */
  public final void drawHint()
  {
    if ( random(0,
                5) != 4 && textX > -400 )
    {
      textX -= 2;
      graphics.setClip(10,
                       20,
                       getWidth() - portraitImage.getWidth(),
                       33);
      graphics.setColor(0x47E815);
      graphics.drawString(hintText,
                          textX,
                          20,
                          0);
    }
  }

  /**
   * Must run after loadTiles and createCharacters: it reads centerX and centerY and writes into
   * the sprites. The clock starts at 199 and startTime keeps that value for scoring. Pair counts
   * are zeroed because placePair and consumePair only add to or subtract from them.
   */
  public final void initLevelState()
  {
    timeLeft = 199;
    int index;
    for ( index = 0; index < pairCounts.length; ++index )
    {
      pairCounts[index] = 0;
    }
    loadLevel(midlet.getLevel(currentLevel));
    startTime = timeLeft;
    upPressed = false;
    downPressed = false;
    rightPressed = false;
    leftPressed = false;
    moving = false;
    textIndex = (stringBase + 1) + activeChar * 10;
    // A fixed 58 is used here; loadPortrait, which startLevel calls next, replaces it using the
    // portrait's actual width.
    textX = getWidth() - 58;
    hintText = midlet.texts[textIndex];
    mapY = centerY - characters[activeChar].tileY;
    mapX = centerX - characters[activeChar].tileX;

    switch ( activeChar )
    {
      case 0:
      {
        moveSpeed = 5;
        return;
      }
      case 1:
      {
        moveSpeed = 3;
        return;
      }
      case 2:
      {
        moveSpeed = 2;
        break;
      }
    }
  }

  public final void loadDoors()
  {
    doorsImage = loadImage("/doors.png");
  }

  public final void unloadDoors()
  {
    doorsImage = null;
    System.gc();
  }

  public final void unloadTiles()
  {
    tilesImage = null;
    System.gc();
  }

  public final void clearCharacters()
  {
    characters[0] = null;
    characters[1] = null;
    characters[2] = null;
  }

  /**
   * An activeChar outside 0 to 2 loads nothing and keeps the previous portraitImage, which is null
   * after unloadPortrait, so getWidth would then throw.
   */
  public final void loadPortrait()
  {
    switch ( activeChar )
    {
      case 0:
      {
        portraitImage = loadImage("/scr_guy.png");
        break;
      }
      case 1:
      {
        portraitImage = loadImage("/scr_girl.png");
        break;
      }
      case 2:
      {
        portraitImage = loadImage("/scr_robot.png");
        break;
      }
    }

    textX = getWidth() - portraitImage.getWidth();
  }

  /**
   * Both fill the portrait slot when drawStatusBar rolls for noise; panelImage is shared with the
   * dialog and rank screens, which load a different image into it.
   */
  public final void loadNoise()
  {
    panelImage = loadImage("/scr_noise.png");
    noiseImage = loadImage("/scr_noise2.png");
  }

  public final void unloadNoise()
  {
    panelImage = null;
    noiseImage = null;
    System.gc();
  }

  public final void unloadPortrait()
  {
    portraitImage = null;

    System.gc();
  }

  /**
   * Works out how many whole tiles fit on the canvas and the middle tile; for example 176 by 208
   * pixels gives 7 by 12 tiles and a centre at column 3, row 6.
   */
  public final void loadTiles()
  {
    tilesImage = loadImage("/tiles.png");
    tilesDown = getHeight() / tileHeight;
    tilesAcross = getWidth() / tileWidth;
    centerY = tilesDown / 2;
    centerX = tilesAcross / 2;
  }

  /**
   * Loads both dialog images, since drawDialog shows panelImage on the first page and
   * portraitImage on the second, and starts at the first page.
   */
  public final void enterGuyDialog()
  {
    portraitImage = loadImage("/scr_guy.png");
    panelImage = loadImage("/scr_capt.png");
    dialogPhase = 0;
    clearScreen();
    refresh();
  }

  public final void resumeGame()
  {
    setState((byte) 2);
  }

  public final void clearScreen()
  {
    screenCache = null;
    System.gc();
  }

  /**
   * A non-zero rank n becomes text 72, then n, then text 73, joined by spaces with stringBase 19;
   * rank 0 uses text 74 alone. getRank must return a decimal number, or parseInt throws before the
   * text is set.
   */
  public final void showScoreDialog()
  {
    panelImage = loadImage("/scr_capt.png");
    final int rank = Integer.parseInt(midlet.getRank());
    if ( rank != 0 )
      dialogText = midlet.texts[stringBase + 53] + " " + rank + " " +
                   midlet.texts[stringBase + 54];
    else
      dialogText = midlet.texts[stringBase + 55];
    clearScreen();
    refresh();
  }

  public final void clearPanel()
  {
    panelImage = null;
    clearScreen();
    System.gc();
  }

  public final void clearDialogs()
  {
    portraitImage = null;
    panelImage = null;
    clearScreen();
    System.gc();
  }

  /**
   * Paints the countdown box in the bottom-left corner: four small bars placed left, top, right
   * and bottom of a cross, the bar at blinkIndex in the darker green, and the remaining time to
   * their right.
   */
  public final void drawTimer()
  {
    graphics.setClip(0,
                     0,
                     getWidth(),
                     getHeight());
    graphics.setColor(0xFEF7CB);
    graphics.fillRoundRect(3,
                           getHeight() - 23,
                           43,
                           19,
                           3,
                           3);
    graphics.setColor(dotColor(0));
    graphics.fillRoundRect(5,
                           getHeight() - 15,
                           5,
                           3,
                           1,
                           1);
    graphics.setColor(dotColor(1));
    graphics.fillRoundRect(10,
                           getHeight() - 21,
                           3,
                           5,
                           1,
                           1);
    graphics.setColor(dotColor(2));
    graphics.fillRoundRect(13,
                           getHeight() - 15,
                           5,
                           3,
                           1,
                           1);
    graphics.setColor(dotColor(3));
    graphics.fillRoundRect(10,
                           getHeight() - 11,
                           3,
                           5,
                           1,
                           1);
    // tickCount is compared before it is incremented, so the body runs on every 21st call: values
    // 0 to 19 fail and 20 passes and resets it. Each pass rotates the dark bar one place and takes
    // one unit off the clock, so 199 units last 4179 calls.
    if ( tickCount++ == 20 )
    {
      ++blinkIndex;
      tickCount = 0;
      --timeLeft;
      if ( timeLeft <= 0 )
        onTimeUp();
    }
    // After the bottom bar, index 3, the dark bar returns to the left one.
    if ( blinkIndex >= 4 )
      blinkIndex = 0;
    // The number is drawn twice, one pixel apart, for a shadow, centred on x.
    graphics.setColor(0x111111);
    graphics.drawString("" + timeLeft,
                        33,
                        getHeight() - 21,
                        Graphics.HCENTER | Graphics.TOP);
    graphics.setColor(0x317E22);
    graphics.drawString("" + timeLeft,
                        32,
                        getHeight() - 21,
                        Graphics.HCENTER | Graphics.TOP);
  }

  /**
   * Shows the time-up text stringBase + 51 with stringIndex 99, which handleDialogKey answers on
   * fire with state 1. The state fields are set directly: the current state is recorded,
   * currentState becomes 3 and nextState 9, the same hand-off renderScene and the help and rank
   * handlers use.
   */
  public final void onTimeUp()
  {
    dialogText = midlet.texts[stringBase + 51];
    stringIndex = 99;
    scrollY = 5;
    charIndex = 0;
    dialogPhase = 0;
    previousState = currentState;
    nextState = 9;
    currentState = 3;
  }

  /**
   * Only the bar whose index equals blinkIndex gets the darker green; the other three stay light.
   */
  public final int dotColor(final int dot)
  {
    if ( blinkIndex == dot )
    {
      return 0x317E22;
    }
    return 0x54BB40;
  }

  /**
   * Shows the rank text with a typewriter reveal inside a frame of four nested rectangles, each 1
   * pixel further in, with panelImage at the top left.
   */
  public final void drawTextBox()
  {
    graphics.setClip(0,
                     0,
                     getWidth(),
                     getHeight());
    graphics.setColor(0x6F7890);
    graphics.fillRect(5,
                      17,
                      getWidth() - 10,
                      getHeight() - 25);
    graphics.setColor(0xCAD7CA);
    graphics.fillRect(6,
                      18,
                      getWidth() - 12,
                      getHeight() - 27);
    graphics.setColor(0x6F7890);
    graphics.fillRect(7,
                      19,
                      getWidth() - 14,
                      getHeight() - 29);
    graphics.setColor(0x2E3539);
    graphics.fillRect(8,
                      20,
                      getWidth() - 16,
                      getHeight() - 31);
    graphics.drawImage(panelImage,
                       0,
                       0,
                       0);
    graphics.setColor(0x47E815);
    // The clip starts at x 45, right of the panel image, so text never draws over it.
    graphics.setClip(45,
                     25,
                     getWidth() - 65,
                     getHeight() - 10);
    // each visible-length lookup reveals one more character of the text
    int end;
    if ( charIndex < this.dialogText.length() )
    {
      end = charIndex;
      ++charIndex;
    } else
    {
      end = this.dialogText.length();
    }
    drawWrappedText(dialogText.substring(0,
                                         end),
                    0x47E815,
                    45,
                    (short) (25 + scrollY),
                    ((short) (charsPerLine - 5)));
    // With this second advance, and a third one below at line ends, the revealed text grows by 2
    // characters per call, or 3 when the check lands on a whole line; the very first call draws an
    // empty string.
    if ( charIndex < this.dialogText.length() )
    {
      end = charIndex;
      ++charIndex;
    } else
    {
      end = this.dialogText.length();
    }
    // charsPerLine - 5 is the wrap width given to drawWrappedText. When the revealed length is a
    // whole number of lines and the next length passes three lines, the text moves up 16 pixels;
    // with a width of 25 this first happens at 75 characters.
    if ( dialogText.substring(0,
                              end).length() % (this.charsPerLine - 5) == 0 )
    {
      int nextEnd;
      if ( charIndex < this.dialogText.length() )
      {
        nextEnd = charIndex;
        ++charIndex;
      } else
      {
        nextEnd = this.dialogText.length();
      }

      if ( dialogText.substring(0,
                                nextEnd).length() > (charsPerLine - 5) * 3 )
        scrollY -= 16;
    }
  }

  /**
   * Paints a story page: the background, the same four-rectangle frame as drawTextBox but from y
   * 10, then the layout chosen by dialogPhase. The whole text shows at once; only scrollY, changed
   * by handleDialogKey, moves it.
   */
  public final void drawDialog()
  {
    this.drawBackground();
    graphics.setClip(0,
                     0,
                     getWidth(),
                     getHeight());
    graphics.setColor(0x6F7890);
    graphics.fillRect(5,
                      10,
                      getWidth() - 10,
                      getHeight() - 20);
    graphics.setColor(0xCAD7CA);
    graphics.fillRect(6,
                      11,
                      getWidth() - 12,
                      getHeight() - 22);
    graphics.setColor(0x6F7890);
    graphics.fillRect(7,
                      12,
                      getWidth() - 14,
                      getHeight() - 24);
    graphics.setColor(0x2E3539);
    graphics.fillRect(8,
                      13,
                      getWidth() - 16,
                      getHeight() - 26);
    graphics.setColor(0x47E815);
    // Phase 0 shows panelImage at the top left with text from x 45. Phase 1 anchors portraitImage
    // at the bottom right and starts the text at x 10.
    if ( dialogPhase == 0 )
    {
      graphics.drawImage(panelImage,
                         0,
                         0,
                         0);
      graphics.setClip(45,
                       10,
                       getWidth() - 5,
                       getHeight() - 20);
      drawWrappedText(dialogText,
                      0x47E815,
                      45,
                      (short) (10 + scrollY),
                      ((short) (charsPerLine - 5)));
    } else
    {
      graphics.drawImage(portraitImage,
                         getWidth(),
                         getHeight(),
                         Graphics.RIGHT | Graphics.BOTTOM);
      graphics.setClip(5,
                       10,
                       getWidth() - 45,
                       getHeight() - 20);
      drawWrappedText(dialogText,
                      0x47E815,
                      10,
                      (short) (10 + scrollY),
                      ((short) (charsPerLine - 5)));
    }
  }

  /**
   * loadTiles sets centerX and centerY and createCharacters fills the sprite slots before
   * initLevelState reads them, and loadPortrait follows initLevelState because it picks the image
   * from the newly read activeChar.
   */
  public final void startLevel()
  {
    loadTiles();
    loadDoors();
    createCharacters();
    initLevelState();
    loadPortrait();
    loadNoise();
    pointsImage = loadImage("/button_points.png");
    refresh();
  }

  /**
   * Releases what startLevel loaded. tileMap and pointTokens are left as they are; resetLevel
   * clears them on the next load.
   */
  public final void unloadAll()
  {
    unloadDoors();
    unloadTiles();
    clearCharacters();
    pairs.removeAllElements();
    unloadPortrait();
    unloadNoise();
    pointsImage = null;
    clearScreen();
  }

  /**
   * Checks only the two characters that are not active, so the active one never blocks its own
   * target; every slot is read, so all three sprites must exist.
   */
  public final boolean isOccupied(final int row, final int column)
  {
    int index = 0;
    while ( index < characters.length )
    {
      if ( (index != activeChar) && (characters[index].tileY == row) &&
           (characters[index].tileX == column) )
        return true;
      ++index;
    }

    return false;
  }

  /**
   * Runs after every movement tick so sprites further down the map are painted later and overlap
   * those above. Each pass moves the largest remaining row to the end; with 3 indices that is at
   * most 3 comparisons per call.
   */
  public final void sortDrawOrder()
  {
    // bubble sort by row; the active character is drawn last within its row
    int length = drawOrder.length;
    while ( --length >= 0 )
    {
      for ( int index = 0; index < length; index++ )
      {
        if ( (characters[drawOrder[index]].tileY >
              characters[drawOrder[(index + 1)]].tileY) ||
             ((activeChar == drawOrder[index]) &&
              (characters[drawOrder[index]].tileY ==
               characters[drawOrder[(index + 1)]].tileY)) )
        {
          final int swap = drawOrder[index];
          drawOrder[index] = drawOrder[(index + 1)];
          drawOrder[(index + 1)] = swap;
        }
      }
    }
  }

  /**
   * Paints one gameplay frame back to front: grey fill, the inherited background, tiles, pairs,
   * characters and point tokens, then the timer, status bar and hint on top. drawCharacters
   * advances animTick before drawStatusBar reads it in the same frame.
   */
  public final void renderFrame()
  {
    graphics.setClip(0,
                     0,
                     getWidth(),
                     getHeight());
    graphics.setColor(0x333333);
    graphics.fillRect(0,
                      0,
                      getWidth(),
                      getHeight());
    this.drawBackground();
    drawTiles();
    drawPairs();
    drawCharacters();
    drawPointTokens();
    drawTimer();
    drawStatusBar();
    drawHint();
  }

  /**
   * Plays the level-complete animation over a normal frame. Each character gets four nested
   * vertical stripes, white, blue, light blue and white, from the top of the screen to one cell
   * height below its tile's top, each narrower and centred on the sprite; with inset 5 and a
   * 24-pixel cell they are 34, 32, 18 and 8 pixels wide.
   */
  public final void renderScene()
  {
    int index = 0;
    this.renderFrame();
    while ( index < characters.length )
    {
      graphics.setClip(0,
                       0,
                       getWidth(),
                       getHeight());
      graphics.setColor(0xFFFFFF);
      graphics.fillRect((mapX + characters[index].tileX) * tileWidth -
                        highlightInset,
                        0,
                        characters[index].frameWidth + highlightInset * 2,
                        (mapY + characters[index].tileY) * tileHeight +
                        characters[index].frameHeight);
      graphics.setColor(0x2F52BC);
      graphics.fillRect((mapX + characters[index].tileX) * tileWidth -
                        highlightInset + 1,
                        0,
                        characters[index].frameWidth + highlightInset * 2 - 2,
                        (mapY + characters[index].tileY) * tileHeight +
                        characters[index].frameHeight);
      graphics.setColor(0x63B2C9);
      graphics.fillRect((mapX + characters[index].tileX) * tileWidth -
                        highlightInset + 8,
                        0,
                        characters[index].frameWidth + highlightInset * 2 - 16,
                        (mapY + characters[index].tileY) * tileHeight +
                        characters[index].frameHeight);
      graphics.setColor(0xFFFFFF);
      graphics.fillRect((mapX + characters[index].tileX) * tileWidth -
                        highlightInset + 13,
                        0,
                        characters[index].frameWidth + highlightInset * 2 - 26,
                        (mapY + characters[index].tileY) * tileHeight +
                        characters[index].frameHeight);
      ++index;
    }

    // Repainted so the status bar and hint stay above the stripes.
    drawStatusBar();
    drawHint();
    // On calls where animTick is 1 the stripe widths change, taking the inset from random(2, 8).
    if ( animTick == 1 )
      highlightInset = random(2,
                              8);
    // frameCounter is compared before it is incremented, so the white flash and hand-off come on
    // the 51st call; the inset and counter are reset for the next run.
    if ( frameCounter++ >= 50 )
    {
      graphics.setClip(0,
                       0,
                       getWidth(),
                       getHeight());
      graphics.setColor(0xFFFFFF);
      graphics.fillRect(0,
                        0,
                        getWidth(),
                        getHeight());
      highlightInset = 5;
      frameCounter = 0;
      // For currentLevel 9 or more, already raised by checkLevelComplete, the closing text is
      // shown with stringIndex 99 and the score is recorded. bestScore takes score when it is
      // empty or lower, and a bestScore that does not parse is left unchanged.
      if ( currentLevel >= 9 )
      {
        dialogText = midlet.texts[stringBase + 52];
        stringIndex = 99;

        try
        {
          if ( midlet.bestScore.equals("") || Integer.parseInt(midlet.bestScore) < score )
            midlet.bestScore = score + "";
        } catch (Exception e)
        {
        }
        midlet.totalScore += score;
        midlet.saveScore("" + score);
      } else
      {
        // Otherwise the next story entry is shown; handleDialogKey advances stringIndex once more
        // for the second page, so each between-level dialog uses two consecutive entries.
        dialogText = midlet.texts[++stringIndex];
      }

      scrollY = 5;
      charIndex = 0;
      dialogPhase = 0;
      previousState = currentState;
      nextState = 9;
      currentState = 3;
    }
  }

  /**
   * Each sprite is drawn by clipping to its screen cell and drawing the whole sheet shifted left
   * by frame columns and up by rows, so only one cell shows. The row comes from state: 0 row 0, 1
   * row 1, 3 row 2, 4 row 3, and 2 uses row 1 through drawRegion. The position adds the map shift,
   * the sprite's own offset and the shared scroll.
   */
  public final void drawCharacters()
  {
    int index;
    // animTick counts 1, 2, 0 over three calls because it wraps above 2, and frames advance only
    // on the call where it is 1, so animation runs at a third of the paint rate.
    animTick = animTick + 1;
    index = 0;
    while ( index < characters.length )
    {
      if ( animTick > 2 )
        animTick = 0;
      switch ( characters[drawOrder[index]].state )
      {
        case 0:
        {
          // For example, with 24 by 24 cells and frame 2, the sheet is drawn 48 pixels left of the
          // clip, exposing column 2; states 1, 3 and 4 also move it up 1, 2 or 3 cell heights.
          graphics.setClip((mapX + characters[drawOrder[index]].tileX) *
                           tileWidth + characters[drawOrder[index]].offsetX + offsetX,
                           (mapY + characters[drawOrder[index]].tileY) * tileHeight +
                           characters[drawOrder[index]].offsetY + offsetY,
                           characters[drawOrder[index]].frameWidth,
                           characters[drawOrder[index]].frameHeight);
          graphics.drawImage(characters[drawOrder[index]].image,
                             (mapX + characters[drawOrder[index]].tileX) * tileWidth -
                             characters[drawOrder[index]].frame *
                             characters[drawOrder[index]].frameWidth +
                             characters[drawOrder[index]].offsetX + offsetX,
                             (mapY + characters[drawOrder[index]].tileY) * tileHeight +
                             characters[drawOrder[index]].offsetY + offsetY,
                             0);
          if ( animTick == 1 )
            characters[drawOrder[index]].frame = characters[drawOrder[index]].frame <
                                                 2 ?
                                                 characters[drawOrder[index]].frame +
                                                 1 :
                                                 0;
          break;
        }
        case 1:
        {
          graphics.setClip((mapX + characters[drawOrder[index]].tileX) *
                           tileWidth + characters[drawOrder[index]].offsetX + offsetX,
                           (mapY + characters[drawOrder[index]].tileY) * tileHeight +
                           characters[drawOrder[index]].offsetY + offsetY,
                           characters[drawOrder[index]].frameWidth,
                           characters[drawOrder[index]].frameHeight);
          graphics.drawImage(characters[drawOrder[index]].image,
                             (mapX + characters[drawOrder[index]].tileX) * tileWidth -
                             characters[drawOrder[index]].frame *
                             characters[drawOrder[index]].frameWidth +
                             characters[drawOrder[index]].offsetX + offsetX,
                             (mapY + characters[drawOrder[index]].tileY) * tileHeight -
                             characters[drawOrder[index]].frameHeight +
                             characters[drawOrder[index]].offsetY + offsetY,
                             0);
          if ( animTick == 1 )
            characters[drawOrder[index]].frame = characters[drawOrder[index]].frame <
                                                 2 ?
                                                 characters[drawOrder[index]].frame +
                                                 1 :
                                                 0;
          break;
        }
        case 2:
        {
          // The inherited drawRegion is given the source cell's x and y, frame column and row 1,
          // instead of a clip and shifted draw.
          drawRegion(characters[drawOrder[index]].image,
                     (mapX + characters[drawOrder[index]].tileX) *
                     tileWidth + characters[drawOrder[index]].offsetX +
                     offsetX,
                     (mapY + characters[drawOrder[index]].tileY) *
                     tileHeight +
                     characters[drawOrder[index]].offsetY + offsetY,
                     characters[drawOrder[index]].frameWidth,
                     characters[drawOrder[index]].frameHeight,
                     characters[drawOrder[index]].frame *
                     characters[drawOrder[index]].frameWidth,
                     1 * characters[drawOrder[index]].frameHeight);
          if ( animTick == 1 )
            characters[drawOrder[index]].frame = characters[drawOrder[index]].frame <
                                                 2 ?
                                                 characters[drawOrder[index]].frame +
                                                 1 :
                                                 0;
          break;
        }
        case 3:
        {
          graphics.setClip((mapX + characters[drawOrder[index]].tileX) *
                           tileWidth + characters[drawOrder[index]].offsetX + offsetX,
                           (mapY + characters[drawOrder[index]].tileY) * tileHeight +
                           characters[drawOrder[index]].offsetY + offsetY,
                           characters[drawOrder[index]].frameWidth,
                           characters[drawOrder[index]].frameHeight);
          graphics.drawImage(characters[drawOrder[index]].image,
                             (mapX + characters[drawOrder[index]].tileX) * tileWidth -
                             characters[drawOrder[index]].frame *
                             characters[drawOrder[index]].frameWidth +
                             characters[drawOrder[index]].offsetX + offsetX,
                             (mapY + characters[drawOrder[index]].tileY) * tileHeight -
                             characters[drawOrder[index]].frameHeight * 2 +
                             characters[drawOrder[index]].offsetY + offsetY,
                             0);
          if ( animTick == 1 )
            characters[drawOrder[index]].frame = characters[drawOrder[index]].frame <
                                                 2 ?
                                                 characters[drawOrder[index]].frame +
                                                 1 :
                                                 0;
          break;
        }
        case 4:
        {
          graphics.setClip((mapX + characters[drawOrder[index]].tileX) *
                           tileWidth + characters[drawOrder[index]].offsetX + offsetX,
                           (mapY + characters[drawOrder[index]].tileY) * tileHeight +
                           characters[drawOrder[index]].offsetY + offsetY,
                           characters[drawOrder[index]].frameWidth,
                           characters[drawOrder[index]].frameHeight);
          graphics.drawImage(characters[drawOrder[index]].image,
                             (mapX + characters[drawOrder[index]].tileX) * tileWidth -
                             characters[drawOrder[index]].frame *
                             characters[drawOrder[index]].frameWidth +
                             characters[drawOrder[index]].offsetX + offsetX,
                             (mapY + characters[drawOrder[index]].tileY) * tileHeight -
                             characters[drawOrder[index]].frameHeight * 3 +
                             characters[drawOrder[index]].offsetY + offsetY,
                             0);
          // State 4 cycles only frames 0 and 1.
          if ( animTick == 1 )
            characters[drawOrder[index]].frame = characters[drawOrder[index]].frame <
                                                 1 ?
                                                 characters[drawOrder[index]].frame +
                                                 1 :
                                                 0;
          break;
        }
        case 5:
        {
          // Frame 0 shows column 0 of row 0; any other frame shows column 2 of row 3.
          if ( characters[drawOrder[index]].frame == 0 )
          {
            graphics.setClip((mapX + characters[drawOrder[index]].tileX) *
                             tileWidth + characters[drawOrder[index]].offsetX +
                             offsetX,
                             (mapY + characters[drawOrder[index]].tileY) * tileHeight +
                             characters[drawOrder[index]].offsetY + offsetY,
                             characters[drawOrder[index]].frameWidth,
                             characters[drawOrder[index]].frameHeight);
            graphics.drawImage(characters[drawOrder[index]].image,
                               (mapX + characters[drawOrder[index]].tileX) * tileWidth +
                               characters[drawOrder[index]].offsetX + offsetX,
                               (mapY + characters[drawOrder[index]].tileY) * tileHeight +
                               characters[drawOrder[index]].offsetY + offsetY,
                               0);
          } else
          {
            graphics.setClip((mapX + characters[drawOrder[index]].tileX) *
                             tileWidth + characters[drawOrder[index]].offsetX +
                             offsetX,
                             (mapY + characters[drawOrder[index]].tileY) * tileHeight +
                             characters[drawOrder[index]].offsetY + offsetY,
                             characters[drawOrder[index]].frameWidth,
                             characters[drawOrder[index]].frameHeight);
            graphics.drawImage(characters[drawOrder[index]].image,
                               (mapX + characters[drawOrder[index]].tileX) * tileWidth -
                               2 * characters[drawOrder[index]].frameWidth +
                               characters[drawOrder[index]].offsetX + offsetX,
                               (mapY + characters[drawOrder[index]].tileY) * tileHeight -
                               3 * characters[drawOrder[index]].frameHeight +
                               characters[drawOrder[index]].offsetY + offsetY,
                               0);

          }
          // Toggles between 0 and 1, so a frame of 2 left by a walking state becomes 0 on the next
          // toggle.
          if ( animTick == 1 )
             characters[drawOrder[index]].frame = characters[drawOrder[index]].frame == 0 ? 1 : 0;
          break;
        }
      }
      ++index;
    }
  }

  /**
   * Draws both sides of every pair from doorsImage, each through a clip so one cell shows; the
   * source column is group times 12. Field 4 of 0 gives 12 by 18 cells, side 0 in the left half of
   * its tile and side 1 in the right half. Other values give 12 by 9 cells in the right half, side
   * 0 on top and side 1 below it.
   */
  public final void drawPairs()
  {
    int pairIndex = 0;
    System.out.println(pairs.size());
    while ( pairIndex < pairs.size() )
    {
      int side = 0;
      final int[][] pair = ((int[][]) pairs.elementAt(pairIndex));
      while ( true )
      {
          if ( side >= 2 )
          {
              // done with pair
              ++pairIndex;
              break;
          }
        System.out.println(pair[side][0] + ", " + pair[side][1] + "," + side + "," + pairIndex);
        // Here the source y is 27 for either side when field 3 is 0, otherwise 45 for side 0 and
        // 63 for side 1; each cell starts 1 pixel above the tile's top.
        if ( pair[side][4] == 0 )
          if ( side == 0 )
          {
            graphics.setClip((pair[side][0] + mapX) * tileWidth + offsetX,
                             (pair[side][1] + mapY) * tileHeight - 1 + offsetY,
                             12,
                             18);
            graphics.drawImage(doorsImage,
                               (pair[side][0] + mapX) * tileWidth -
                               pair[side][2] * 12 + offsetX,
                               (pair[side][1] + mapY) * tileHeight -
                               (pair[side][3] == 0 ? 27 : 45) -
                               1 + offsetY,
                               0);
          } else
          {
            graphics.setClip((pair[side][0] + mapX) * tileWidth + 12 + offsetX,
                             (pair[side][1] + mapY) * tileHeight - 1 + offsetY,
                             12,
                             18);
            graphics.drawImage(doorsImage,
                               (pair[side][0] + mapX) * tileWidth + 12 -
                               pair[side][2] * 12 + offsetX,
                               (pair[side][1] + mapY) * tileHeight -
                               (pair[side][3] == 0 ? 27 : 63) -
                               1 + offsetY,
                               0);
          }
        else if ( side == 0 )
        {
          // In this layout the source y is 0 when field 3 is 0, otherwise 9 for side 0 and 18 for
          // side 1.
          graphics.setClip((pair[side][0] + mapX) * tileWidth + 12 + offsetX,
                           (pair[side][1] + mapY) * tileHeight - 1 + offsetY,
                           12,
                           9);
          graphics.drawImage(doorsImage,
                             (pair[side][0] + mapX) * tileWidth + 12 -
                             pair[side][2] * 12 + offsetX,
                             (pair[side][1] + mapY) * tileHeight -
                             (pair[side][3] == 0 ? 0 : 1) * 9 - 1 +
                             offsetY,
                             0);
        } else
        {
          graphics.setClip((pair[side][0] + mapX) * tileWidth + offsetX +
                           12,
                           (pair[side][1] + mapY) * tileHeight - 1 + offsetY +
                           9,
                           12,
                           9);
          graphics.drawImage(doorsImage,
                             (pair[side][0] + mapX) * tileWidth + 12 -
                             pair[side][2] * 12 + offsetX,
                             (pair[side][1] + mapY) * tileHeight + 9 -
                             (pair[side][3] == 0 ? 0 : 2) * 9 - 1 + offsetY,
                             0);
        }
          ++side;
      }
      }
  }

  /**
   * Draws the top bar with the same four nested rectangles as the text box, 24 pixels high from y
   * 17, then one image anchored at the top-right corner.
   */
  public final void drawStatusBar()
  {
    graphics.setClip(0,
                     0,
                     getWidth(),
                     getHeight());
    graphics.setColor(0x6F7890);
    graphics.fillRect(5,
                      17,
                      getWidth() - 10,
                      24);
    graphics.setColor(0xCAD7CA);
    graphics.fillRect(6,
                      18,
                      getWidth() - 12,
                      22);
    graphics.setColor(0x6F7890);
    graphics.fillRect(7,
                      19,
                      getWidth() - 14,
                      20);
    graphics.setColor(0x2E3539);
    graphics.fillRect(8,
                      20,
                      getWidth() - 16,
                      18);
    // A new random choice, made when animTick is 1, decides whether the top right shows the
    // portrait or one of the two noise images.
    if ( animTick == 1 )
      randomFlag = random(0,
                          2);
    // randomFlag keeps its value between rolls, so the portrait or noise choice lasts until the
    // next animTick of 1, while the pick between the two noise images is rolled again on every
    // call.
    if ( randomFlag == 1 )
    {
      if ( random(0,
                  1) == 1 )
        graphics.drawImage(panelImage,
                           getWidth(),
                           0,
                           Graphics.RIGHT | Graphics.TOP);
      else
        graphics.drawImage(noiseImage,
                           getWidth(),
                           0,
                           Graphics.RIGHT | Graphics.TOP);
    } else
      graphics.drawImage(this.portraitImage,
                         getWidth(),
                         0,
                         Graphics.RIGHT | Graphics.TOP);
  }

  /**
   * Draws a 10 by 8 marker for each token, taken from pointsImage at x group times 10, 6 pixels in
   * from the tile's left edge and 17 pixels, one tile height, above its top.
   */
  public final void drawPointTokens()
  {
    int tokenIndex = 0;
    while ( true )
    {
      if ( tokenIndex >= pointTokens.size() )
        return;
      final int[] token = ((int[]) pointTokens.elementAt(tokenIndex));
      graphics.setClip(offsetX + (token[0] + mapX) * tileWidth + 6,
                       offsetY + (token[1] + mapY) * tileHeight - 17,
                       10,
                       8);
      graphics.drawImage(pointsImage,
                         offsetX + (token[0] + mapX) * tileWidth -
                         token[2] * 10 +
                         6,
                         offsetY + (token[1] + mapY) * tileHeight - 17,
                         0);
        ++tokenIndex;
    }
  }

  /**
   * A positive value v draws cell v - 1 of the 4-column sheet, so 13 shows column 0, row 3 and 6
   * shows column 1, row 1; 0 draws column 1, row 3, and negative values draw nothing.
   */
  public final void drawTiles()
  {
    if ( tileMap != null )
    {
      int row = 0;
      while ( row < tileMap.length )
      {
        int column = 0;
        while ( column < tileMap[0].length )
        {
          if ( tileMap[row][column] > 0 )
          {
            graphics.setClip(offsetX + (column + mapX) * tileWidth,
                             offsetY + (row + mapY) * tileHeight,
                             tileWidth,
                             tileHeight);
            graphics.drawImage(tilesImage,
                               (column + mapX) * tileWidth + offsetX -
                               ((tileMap[row][column]-1) % 4) * tileWidth,
                               (row + mapY) * tileHeight -
                               ((tileMap[row][column]-1) / 4) * tileHeight + offsetY,
                               0);
          } else if ( tileMap[row][column] == 0 )
          {
            graphics.setClip(offsetX + (column + mapX) * tileWidth,
                             offsetY + (row + mapY) * tileHeight,
                             tileWidth,
                             tileHeight);
            graphics.drawImage(tilesImage,
                               (column + mapX) * tileWidth + offsetX - tileWidth,
                               (row + mapY) * tileHeight - 3 * tileHeight + offsetY,
                               0);
          }
          ++column;
        }
        ++row;
      }

    }
  }

  /**
   * Moves the shared scroll by moveSpeed each call while the active sprite's offset moves by the
   * same amount the other way, so the sprite holds still on screen and the map slides. Once more
   * than a full tile has passed, the offset is folded back, tile and map coordinates move by one,
   * and the scroll returns to 0.
   */
  public final void updateMovement()
  {
    // the robot wobbles while it moves
    if ( activeChar == 2 )
    {
      // Starting with +1 and alternating each call, the shared offset across the direction of
      // travel moves 1 pixel: offsetX for vertical steps 0 and 3, offsetY for horizontal ones.
      flipped = !flipped;
      if ( !flipped )
      {
        if ( moveDir != 1 && moveDir != 2 )
          offsetX--;
        else
          offsetY--;
      } else
      {
        if ( moveDir != 1 && moveDir != 2 )
        ++offsetX;
        else
          ++offsetY;
      }
    }

    switch ( moveDir )
    {
      case 0:
      {
        offsetY -= moveSpeed;
        characters[activeChar].offsetY += moveSpeed;
        // At speed 5, offsetY reaches -20 after 4 calls and the sprite's offsetY has gone from -8
        // to 12; adding offsetY brings it back to -8, tileY rises by 1 and mapY drops by 1. The
        // map ends one 17-pixel tile up, settling 3 pixels back from the 20 it scrolled.
        if ( offsetY < -tileHeight )
        {
          moving = false;
          characters[activeChar].offsetY = characters[activeChar].offsetY +
                                           offsetY;
          characters[activeChar].state = 5;
          ++characters[activeChar].tileY;
          // Runs as soon as the tile coordinate changes and may send the screen to state 10.
          checkLevelComplete();
          --mapY;
          offsetY = 0;
        }
        break;
      }
      case 1:
      {
        offsetX -= moveSpeed;
        characters[activeChar].offsetX += moveSpeed;
        if ( offsetX < -tileWidth )
        {
          moving = false;
          characters[activeChar].offsetX = characters[activeChar].offsetX +
                                           offsetX;
          ++characters[activeChar].tileX;
          checkLevelComplete();
          characters[activeChar].state = 5;
          --mapX;
          offsetX = 0;
        }
        break;
      }
      case 2:
      {
        offsetX += moveSpeed;
        characters[activeChar].offsetX -= moveSpeed;
        if ( offsetX > tileWidth )
        {
          moving = false;
          characters[activeChar].offsetX = characters[activeChar].offsetX +
                                           offsetX;
          --characters[activeChar].tileX;
          this.checkLevelComplete();
          characters[activeChar].state = 5;
          ++mapX;
          offsetX = 0;
        }
        break;
      }
      case 3:
      {
        offsetY += moveSpeed;
        characters[activeChar].offsetY -= moveSpeed;
        if ( offsetY > tileHeight )
        {
          moving = false;
          characters[activeChar].offsetY = characters[activeChar].offsetY +
                                           offsetY;
          --characters[activeChar].tileY;
          this.checkLevelComplete();
          characters[activeChar].state = 5;
          ++mapY;
          offsetY = 0;
        }
        break;
      }
      default:
      {
        break;
      }
    }

    // When a step finishes, a direction still held starts the next step at once, checked in the
    // order up, down, left, right.
    if ( !moving )
    {
      if ( upPressed )
        moveUp();
      else
      {
        if ( downPressed )
          this.moveDown();
        else
        {
          if ( leftPressed )
            this.moveLeft();
          else
          {
            if ( rightPressed )
              this.moveRight();
          }
        }
      }
    }

    sortDrawOrder();
  }

  /**
   * tileMap is indexed by each sprite's row and column, so every sprite must be inside the grid.
   * On success the time used is added to score (199 down to 150 adds 49), score is added to
   * midlet.totalScore, and the screen goes to state 10 with currentLevel raised.
   */
  public final void checkLevelComplete()
  {
    // the level is complete once every character stands on a tile of type 13
    boolean complete = true;
    int index = 0;
    while ( index < characters.length )
    {
      if ( tileMap[characters[index].tileY][characters[index].tileX] != 13 )
        complete = false;
      ++index;
    }
    if ( complete )
    {
      score += startTime - timeLeft;
      midlet.totalScore += score;
      previousState = currentState;
      nextState = 10;
      currentState = 10;
      ++currentLevel;
    }
  }

  /**
   * The '2', '8' and '5' number keys are accepted alongside the named game keys. Up scrolling
   * stops at 5. Down scrolling is allowed while scrollY is above minus 16 pixels per ten
   * characters, which is -400 for a 250-character text.
   */
  public final void handleDialogKey(final int key)
  {
    if ( (key == KEY_NUM2 || keyName(key).equals("UP")) && scrollY < 5 )
      scrollY += 16;
    if ( (key == KEY_NUM8 || keyName(key).equals("DOWN")) && scrollY > -(dialogText.length() / 10 * 16) )
      scrollY = scrollY - 16;
    // Fire on the first page resets reveal and scroll and shows the next text as the second page,
    // unless stringIndex is 99, which goes to state 1. Fire on the second page flashes the screen
    // white and goes to state 2.
    if ( key == KEY_NUM5 || keyName(key).equals("FIRE") )
    {
      if ( dialogPhase == 0 )
      {
        scrollY = 5;
        charIndex = 0;
        if ( stringIndex == 99 )
          setState((byte) 1);
        else
        {
          dialogText = midlet.texts[++stringIndex];
          dialogPhase = 1;
        }
      } else
      {
        graphics.setColor(0xFFFFFF);
        graphics.setClip(0,
                         0,
                         getWidth(),
                         getHeight());
        graphics.fillRect(0,
                          0,
                          getWidth(),
                          getHeight());
        setState((byte) 2);
      }
    }
  }

  /**
   * Scrolls with the same limits as handleDialogKey; fire releases the panel image and hands off
   * through state 3 to state 1.
   */
  public final void handleRankKey(final int key)
  {
    if ( (key == KEY_NUM2 || keyName(key).equals("UP")) && scrollY < 5 )
      scrollY += 16;
    if ( (key == KEY_NUM8 || keyName(key).equals("DOWN")) && scrollY > -(dialogText.length() / 10 * 16) )
      scrollY -= 16;
    if ( key == KEY_NUM5 || keyName(key).equals("FIRE") )
    {
      clearPanel();
      refresh();
      previousState = currentState;
      nextState = 1;
      currentState = 3;
    }
  }

  /**
   * The scroll limit comes from the length of text stringBase + 33 rather than dialogText. Fire
   * sets score to 100 and hands off through state 3 to state 1.
   */
  public final void handleMenuHelpKey(final int key)
  {
    if ( (key == KEY_NUM2 || keyName(key).equals("UP")) && scrollY < 5 )
      scrollY += 16;
    if ( (key == KEY_NUM8 || keyName(key).equals("DOWN")) && scrollY > -(midlet.texts[stringBase + 33].length() / 10 * 16) )
      scrollY -= 16;
    if ( key == KEY_NUM5 || keyName(key).equals("FIRE") )
    {
      score = 100;
      previousState = currentState;
      nextState = 1;
      currentState = 3;
    }
  }

  /**
   * Same checks and hand-off as handleMenuHelpKey, reached from state 11 where that one serves
   * state 13.
   */
  public final void handleGameHelpKey(final int key)
  {
    if ( (key == KEY_NUM2 || keyName(key).equals("UP")) && scrollY < 5 )
      scrollY += 16;
    if ( (key == KEY_NUM8 || keyName(key).equals("DOWN")) && scrollY > -(midlet.texts[stringBase + 33].length() / 10 * 16) )
      scrollY -= 16;
    if ( key == KEY_NUM5 || keyName(key).equals("FIRE") )
    {
      score = 100;
      previousState = currentState;
      nextState = 1;
      currentState = 3;
    }
  }

  /**
   * Clears only the flag for the released direction, so updateMovement stops chaining steps that
   * way; the number keys 2, 8, 4 and 6 count as up, down, left and right.
   */
  public final void keyReleased(final int key)
  {
    if ( key == KEY_NUM2 || keyName(key).equals("UP") )
      upPressed = false;
    else
    {
      if ( key == KEY_NUM8 || keyName(key).equals("DOWN") )
        downPressed = false;
      else
      {
        if ( key == KEY_NUM4 || keyName(key).equals("LEFT") )
          leftPressed = false;
        else if ( key == KEY_NUM6 || keyName(key).equals("RIGHT") )
          rightPressed = false;
      }
    }
  }

  /**
   * A pair side at the cell with field 3 of 0 blocks it, as does another character; tile 0 is open
   * and tiles of 8 or below are closed. A tile above 8 is allowed whatever placePair finds, and
   * placePair runs as a side effect, so this is called only when the step will start, as the move
   * methods do. The grid lookup has no bounds check, so map data must wall in every reachable
   * cell.
   */
  public final boolean canMoveTo(final int row, final int column)
  {
    int index = 0;
    while ( index < pairs.size() )
    {
      final int[][] pair = ((int[][]) pairs.elementAt(index));
      if ( (pair[0][0] != column || pair[0][1] != row || pair[0][3] != 0) &&
           (pair[1][0] != column || pair[1][1] != row || pair[1][3] != 0) )
      {
        ++index;
        continue;
      }
      return false;
    }
    if ( isOccupied(row,
                    column) )
      return false;
    if ( tileMap[row][column] == 0 )
      return true;
    if ( tileMap[row][column] <= 8 )
      return false;
    this.placePair(row,
                   column);
    return true;
  }

  /**
   * Starts a downward step when canMoveTo allows it; state 0 picks the walking row and moveDir 0
   * the direction. Leaving a tile above 8 then runs consumePair on the current cell after
   * canMoveTo ran placePair on the target, so a group count can rise and fall in one step.
   */
  public final void moveDown()
  {
    if ( this.canMoveTo(characters[activeChar].tileY + 1,
                        characters[activeChar].tileX) )
    {
      moving = true;
      characters[activeChar].state = 0;
      moveDir = 0;
      if ( this.tileMap[characters[activeChar].tileY][characters[activeChar].tileX] >
           8 )
        this.consumePair(characters[activeChar].tileY,
                         characters[activeChar].tileX);
    }
  }

  /**
   * Same pattern as moveDown, with state 3 and moveDir 3 for the row above.
   */
  public final void moveUp()
  {
    if ( this.canMoveTo(characters[activeChar].tileY - 1,
                        characters[activeChar].tileX) )
    {
      moving = true;
      characters[activeChar].state = 3;
      moveDir = 3;
      if ( this.tileMap[characters[activeChar].tileY][characters[activeChar].tileX] >
           8 )
        this.consumePair(characters[activeChar].tileY,
                         characters[activeChar].tileX);
    }
  }

  /**
   * Same pattern as moveDown, with state 2 and moveDir 2 for the column to the left.
   */
  public final void moveLeft()
  {
    if ( this.canMoveTo(characters[activeChar].tileY,
                        characters[activeChar].tileX - 1) )
    {
      moving = true;
      characters[activeChar].state = 2;
      moveDir = 2;
      if ( this.tileMap[characters[activeChar].tileY][characters[activeChar].tileX] >
           8 )
        this.consumePair(characters[activeChar].tileY,
                         characters[activeChar].tileX);
    }
  }

  /**
   * Same pattern as moveDown, with state 1 and moveDir 1 for the column to the right.
   */
  public final void moveRight()
  {
    if ( this.canMoveTo(characters[activeChar].tileY,
                        characters[activeChar].tileX + 1) )
    {
      moving = true;
      characters[activeChar].state = 1;
      moveDir = 1;
      if ( this.tileMap[characters[activeChar].tileY][characters[activeChar].tileX] >
           8 )
        this.consumePair(characters[activeChar].tileY,
                         characters[activeChar].tileX);
    }
  }

  /**
   * Undoes a placement for the group of the tile being left, tile value - 9. In a pair with both
   * sides in the group, side 0 returns to 0 if it is 1 and fewer than 3 are counted, otherwise
   * side 1 does when the count is 1. In a pair with one side in the group, that side returns to 0
   * only when the count is 1.
   */
  public final void consumePair(final int row, final int column)
  {
    final int group = this.tileMap[row][column] - 9;
    boolean found = false;
    int index = 0;
    while ( index < pairs.size() )
    {
      final int[][] pair = ((int[][]) pairs.elementAt(index));
      if ( pair[0][2] == group && pair[1][2] == group )
      {
        if ( pair[0][3] == 1 && this.pairCounts[group] < 3 )
        {
          pair[0][3] = 0;
          found = true;
        } else if ( this.pairCounts[group] == 1 )
        {
          pair[1][3] = 0;
          found = true;
        } else if ( this.pairCounts[group] >= 3 )
        {
          found = true;
        }
      }
      else if ( pair[0][2] == group && this.pairCounts[group] == 1 )
      {
        pair[0][3] = 0;
        found = true;
      } else if ( pair[1][2] == group && this.pairCounts[group] == 1 )
      {
        pair[1][3] = 0;
        found = true;
      } else if ( pair[0][2] == group || pair[1][2] == group )
        found = true;
      ++index;
    }

    // A pair with only one side in the group always counts as found; a pair with both sides counts
    // only through one of its three branches. Without a match neither the count, the tokens nor
    // the hint change.
    if ( !found )
      return;
    --this.pairCounts[group];
    index = 0;
    while ( index < pointTokens.size() )
    {
      final int[] token = ((int[]) pointTokens.elementAt(index));
      if ( token[0] == column && token[1] == row )
      {
        pointTokens.removeElementAt(index);
      }
      ++index;
    }

    // The leaving hint is entry +4 after the entry placePair shows, for example 46 after 42 with
    // stringBase 19, character 2 and group 1. If the hint is not that placement line, the new line
    // is appended after ' ... '; otherwise it replaces the hint and scrolls in again.
    if ( textIndex != (stringBase + 2) + activeChar * 10 + group )
    {
      textIndex = (stringBase + 2) + activeChar * 10 + group + 4;
      hintText = hintText + " ... " + midlet.texts[textIndex];
    } else
    {
      textIndex = (stringBase + 2) + activeChar * 10 + group + 4;
      textX = getWidth() - portraitImage.getWidth();
      hintText = midlet.texts[textIndex];
    }
  }

  public final void showLogo()
  {
    refresh();
    logoImage = loadImage("/logo.png");
  }

  /**
   * The same text is drawn white at 6,6 and then dark grey at 5,5, so the dark text sits on a
   * light 1-pixel shadow.
   */
  public final void drawMessage()
  {
    drawBackground();
    drawLogo();
    drawTextAt(midlet.texts[stringBase + 56],
               0xFFFFFF,
               6,
               6,
               charsPerLine);
    drawTextAt(midlet.texts[stringBase + 56],
               0x333333,
               5,
               5,
               charsPerLine);
  }

  public final void hideLogo()
  {
    clearScreen();
    logoImage = null;
  }

  /**
   * Starts the story at entry stringBase + 33, which is 52 with stringBase 19; state 9 then pages
   * through from there.
   */
  public final void startNewGame()
  {
    stringIndex = stringBase + 33;
    dialogText = midlet.texts[stringIndex];
    setState((byte) 9);
  }

  public final void openScores()
  {
    setState((byte) 12);
  }

  public final void openGameMenu()
  {
    setState((byte) 6);
  }

  /**
   * Sets field 3 to 1 on the pair sides of the target tile's group, so canMoveTo stops treating
   * them as blocking. In a pair with both sides in the group, side 0 is marked first and side 1
   * only once side 0 already is; in a pair with one side in the group, that side is marked.
   * canMoveTo ignores the returned value.
   */
  public final boolean placePair(final int row, final int column)
  {
    int index = 0;
    // Tile values 9 to 12 give groups 0 to 3, the valid indexes of pairCounts.
    int group = this.tileMap[row][column] - 9;
    boolean found = false;
    while ( index < pairs.size() )
    {
      final int[][] pair = ((int[][]) pairs.elementAt(index));
      if ( pair[0][2] == group && pair[1][2] == group )
        if ( pair[0][3] != 1 )
        {
          pair[0][3] = 1;
          found = true;
        } else
        {
          pair[1][3] = 1;
          found = true;
        }
      else if ( pair[0][2] == group )
      {
        pair[0][3] = 1;
        found = true;
      } else if ( pair[1][2] == group )
      {
        pair[1][3] = 1;
        found = true;
      }
      ++index;
    }

    // On a match the group count rises, a token is left on the entered cell, and the hint becomes
    // entry stringBase + 2 + 10 per character + group, for example 42 for character 2 and group 1.
    if ( found )
    {
      ++this.pairCounts[group];
      pointTokens.addElement(new int[]
          {
              column,
              row,
              group
          });
      this.textIndex = (stringBase + 2) + activeChar * 10 + group;
      textX = getWidth() - this.portraitImage.getWidth();
      hintText = midlet.texts[this.textIndex];
      return true;
    } else
      return false;
  }
}
