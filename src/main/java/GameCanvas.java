/*
 * Runs the gameplay screen of a three-character tile platformer on a MIDP canvas, and also hands
 * painting and keys to GameState while the menu is shown. A background thread repaints in a loop,
 * and each paint in game mode is one tick: updatePlayers moves the characters and the camera, then
 * renderFrame draws every layer into the off-screen frameBuffer, resolves contacts and copies the
 * result to the screen. Level state lives in static images and in parallel int arrays, one set per
 * kind of object, filled by loadLevelData. loadLevel must run before redrawLevel or any game-mode
 * paint. Progress is kept in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  /**
   * Tile layer of 10 by 9 tiles, which is one tile wider and taller than the 128-pixel view.
   * drawBackdrop offsets it by scrollX and scrollY, and the scrollTiles methods shift it by whole
   * tiles as the camera moves.
   */
  private static Image backgroundImage;
  private static Graphics backgroundGraphics;
  /**
   * Composite of each whole frame, which paint copies to the screen. The scrollTiles methods also
   * use it as scratch space while shifting the background, which is harmless because renderFrame
   * redraws all of it every tick.
   */
  private static Image frameBuffer;
  private static Graphics frameGraphics;
  public static boolean vibrationEnabled = true;
  
  /**
   * Glyph advance widths for the white font image, handed to AnimationSet together with that
   * image.
   */
  public static int[] whiteGlyphWidths = { 6, 6, 6, 6, 6, 5, 6, 6, 3, 4, 6, 3, 9, 6, 6, 6, 6, 5, 6, 5, 6, 7, 9, 7, 7, 6, 3, 4, 3, 3, 
    2, 6, 5, 6, 6, 7, 6, 6, 6, 6, 6, 9, 7, 8, 7, 7, 7, 8, 8, 3, 6, 7, 6, 9, 8, 8, 7, 8, 8, 7, 7, 8, 9, 11, 8, 9, 
    7, 6, 7, 6, 6, 8, 6, 9, 6, 7, 7, 6, 7, 7, 6, 6, 6, 6, 6, 7, 7, 9, 7, 8, 6, 9, 10, 7, 8, 6, 6, 8, 6, 9, 6, 7, 
    6, 9, 7, 11, 7, 7, 7, 7, 7, 9, 8, 8, 8, 7, 8, 7, 8, 9, 8, 8, 8, 9, 10, 9, 9, 6, 8, 10, 8, 4, 4, 5, 5 };
  
  /**
   * Passed as the per-glyph table for the black font image. It has to stay the same length as the
   * glyph strip in that image.
   */
  public static int[] blackGlyphWidths = { 4, 4, 4, 4, 4, 3, 4, 4, 1, 2, 4, 1, 7, 4, 4, 4, 4, 3, 4, 3, 4, 5, 7, 5, 5, 4, 2, 3, 2, 2, 
    4, 4, 3, 4, 4, 5, 4, 4, 4, 4, 4, 7, 5, 6, 5, 5, 5, 6, 6, 1, 4, 5, 4, 7, 6, 6, 5, 6, 6, 5, 5, 6, 7, 9, 6, 7, 
    5, 4, 5, 4, 4, 6, 4, 7, 4, 5, 5, 4, 5, 5, 4, 4, 4, 4, 4, 5, 5, 7, 5, 6, 4, 7, 8, 5, 6, 4, 4, 6, 4, 7, 4, 5, 
    4, 7, 6, 8, 5, 5, 5, 5, 5, 7, 6, 6, 6, 5, 6, 5, 6, 7, 6, 6, 5, 7, 8, 7, 7, 4, 6, 8, 6, 3, 3, 4, 5 };
  
  public static AnimationSet blackFont = new AnimationSet("/GASbl12.png", blackGlyphWidths, (byte)0);
  public static final AnimationSet whiteFont = new AnimationSet("/GASwh12.png", whiteGlyphWidths, (byte)0);
  /**
   * Map column of the leftmost tile held in backgroundImage. toScreenX subtracts it times 16,
   * scrollRight stops once it plus 10 reaches 32, and scrollLeft stops at 0.
   */
  private static int cameraTileX = 5;
  private static int cameraTileY;
  /**
   * Tile map of 1024 bytes, read as 32 rows of 32 tiles with index (row << 5) + column. A nonzero
   * id is drawn from tileFrames[id - 1] and classified by tileKind.
   */
  private static byte[] levelData;
  private static Image tileSheet;
  private static Image player1Sprite;
  private static Image player2Sprite;
  private static Image player3Sprite;
  private static Image springImage;
  private static Image risingBlockImage;
  private static Image enemySprite;
  private static Image enemyBossSprite;
  private static Image hudImage;
  private static Image fireObjectImage;
  private static Image pickupImage;
  private static Image brickImage;
  private static Image trapImage;
  private static Image switchImage;
  private static Image keyImage;
  private static Image lockImage;
  private static Image fireImage;
  public static Image arrowImage;
  public static Image scrollImage;
  public static Image knobImage;
  public static Image softsImage;
  public static Image titleImage;
  public static Image titleImage2;
  public static Image titleOzImage;
  /**
   * Static initialisers run in textual order and titleImage is still null here, so this stays null
   * until loadMenuImages assigns the loaded title.
   */
  public static Image currentTitleImage = titleImage;
  /**
   * Source rectangles {x, y, width, height} in the first character's sheet. spriteFrame is
   * (facingDir << 4) plus a table offset, so entries 0-15 face one way and 16-30 the other. Entry
   * 14 (34x8) is the frame that state 7 selects through animationTable, and useSelectedItem uses
   * its size as the lying-body box.
   */
  private static short[][] player1Frames = { { 10, 0, 17, 31 }, { 0, 0, 10, 31 }, { 27, 0, 17, 30 }, { 0, 0, 10, 31 }, { 44, 3, 16, 28 },
    { 60, 7, 16, 24 }, { 108, 2, 16, 29 }, { 124, 0, 16, 30 }, { 140, 0, 13, 30 }, { 140, 31, 13, 31 }, { 76, 7, 16, 24 },
    { 60, 7, 16, 24 }, { 92, 7, 16, 24 }, { 60, 7, 16, 24 }, { 156, 24, 34, 8 }, new short[0], { 113, 32, 17, 30 },
    { 130, 32, 10, 30 }, { 96, 31, 17, 31 }, { 130, 32, 10, 30 }, { 80, 34, 17, 28 }, { 64, 38, 16, 24 },
    { 16, 33, 15, 29 }, { 0, 34, 15, 28 }, { 140, 0, 13, 30 }, { 140, 31, 13, 31 }, { 48, 38, 16, 24 }, { 64, 38, 16, 24 },
    { 32, 38, 16, 24 }, { 64, 38, 16, 24 }, { 156, 40, 34, 8 } };
  /**
   * The second character's table has two extra entries, 32 and 33. They are used directly for
   * state 7 as 32 + facingDir, in place of the usual (facingDir << 4) offset.
   */
  private static short[][] player2Frames = { { 14, 0, 15, 32 }, { 0, 0, 14, 32 }, { 31, 0, 15, 32 }, { 0, 0, 14, 32 }, { 46, 3, 20, 29 },
    { 66, 4, 22, 28 }, { 140, 0, 15, 32 }, { 155, 0, 14, 32 }, { 169, 0, 18, 32 }, { 188, 0, 19, 32 }, { 88, 4, 26, 28 },
    { 66, 4, 22, 28 }, { 114, 4, 26, 28 }, { 66, 4, 22, 28 }, { 207, 0, 17, 32 }, { 224, 0, 17, 32 }, { 173, 32, 16, 32 },
    { 189, 32, 12, 32 }, { 157, 32, 16, 32 }, { 189, 32, 12, 32 }, { 137, 35, 20, 29 }, { 115, 36, 22, 28 },
    { 48, 32, 15, 32 }, { 34, 33, 14, 31 }, { 169, 0, 18, 32 }, { 188, 0, 19, 32 }, { 89, 36, 25, 28 }, { 115, 36, 21, 28 },
    { 63, 36, 25, 28 }, { 115, 36, 21, 28 }, { 17, 32, 15, 32 }, { 0, 32, 17, 32 }, { 208, 40, 27, 12 },
    { 208, 52, 27, 12 } };
  /**
   * Horizontal shift per sprite frame, applied when drawing the third character and when testing
   * its attack against bricks. It is indexed by spriteFrame, so it needs an entry for each frame
   * index that character can reach (0-30).
   */
  private static int[] playerOffsetsX = { 1, 2, 5, 2, 6, 2, 6, 9, 0, 0, 3, 2, 2, 2, 1, 0, 0, 0, -5, 0, -4, -3, -5, -9, 0, 0, -2,
    -2, -2, -2, -4 };
  private static short[][] player3Frames = { { 18, 6, 22, 44 }, { 0, 6, 18, 44 }, { 40, 6, 27, 44 }, { 0, 6, 18, 44 }, { 126, 20, 19, 30 },
    { 67, 6, 19, 44 }, { 172, 0, 22, 49 }, { 145, 7, 27, 43 }, { 194, 3, 22, 46 }, { 194, 53, 22, 47 }, { 86, 6, 20, 44 },
    { 67, 6, 19, 44 }, { 106, 6, 19, 44 }, { 67, 6, 19, 44 }, { 126, 0, 19, 11 }, { 0, 0, 0, 0 }, { 153, 56, 22, 44 },
    { 176, 56, 18, 44 }, { 127, 56, 26, 44 }, { 176, 56, 18, 44 }, { 50, 70, 19, 30 }, { 108, 56, 19, 44 },
    { 0, 51, 22, 49 }, { 22, 57, 27, 43 }, { 194, 3, 22, 46 }, { 194, 53, 22, 47 }, { 88, 56, 20, 44 }, { 108, 56, 19, 44 },
    { 68, 56, 19, 44 }, { 108, 56, 19, 44 }, { 49, 53, 19, 11 } };
  /**
   * Indexed by player number. Entry [p][0], the first standing frame, supplies the width and
   * height of every player collision box in resolveContacts.
   */
  public static final short[][][] characterFrames = { player1Frames, player2Frames, player3Frames };
  /**
   * Horizontal step in pixels per tick on flat ground (actionState 4). updatePlayer adjusts it in
   * other states: player 0 goes from 8 to 6, players 1 and 2 are halved from 6 to 3, and player 2
   * gets 8 while speedTimer runs.
   */
  public static final int[] characterSpeeds = { 8, 6, 6 };
  /**
   * Indexed [player][playerState] as {first frame, frame count, loop flag}. Each frame is held for
   * four ticks, because spriteFrame adds animStep >> 2. For example, player 0 in state 1 {0, 4, 1}
   * steps animStep through 0-15, shows frames 0-3 and then wraps, because the flag is 1.
   */
  public static byte[][][] animationTable = { { { 1, 1, 0 }, { 0, 4, 1 }, { 4, 2, 0 }, { 6, 1, 0 }, { 7, 1, 0 }, { 8, 2, 1 }, { 10, 4, 1 },
    { 14, 1, 0 } }, { { 1, 1, 0 }, { 0, 4, 1 }, { 4, 2, 0 }, { 6, 2, 0 }, { 14, 2, 1 }, { 8, 2, 1 }, { 10, 4, 1 }, { 32, 1, 0 } },
    { { 1, 1, 0 }, { 0, 4, 1 }, { 4, 2, 0 }, { 6, 2, 1 }, { 7, 1, 0 }, { 8, 2, 1 }, { 10, 4, 1 }, { 14, 1, 0 } } };
  public static Midlet midlet;
  /**
   * Set by moveTowardX once the active player is within 10 pixels of the horizontal target. When
   * both flags are set, updateCamera drops the scroll step back to 4.
   */
  public boolean xReached = false;
  public boolean yReached = false;
  /**
   * Counts the frames of the level-complete caption. At 30 the next level is loaded or the menu is
   * shown.
   */
  public int chapterFrameTimer = 0;
  public int messageTimer = 0;
  /**
   * Pixels the camera scrolls per tick toward its target. switchPlayer raises it to 10 so the view
   * pans quickly to the newly selected character, and updateCamera returns it to 4 once both axes
   * are reached.
   */
  public int pressDelay = 4;
  /**
   * Counts the third character's state-3 ticks. updatePlayer bumps it once per updatePlayer call,
   * which is up to three times a frame, and ends the state after 22 counts, so the action lasts
   * about seven frames.
   */
  public int chargeFrames = 0;
  
  /**
   * Target screen X for the camera, indexed by moveDirection (0 = left, 1 = right, 4 = none).
   * updateCamera scrolls until the active player sits within 10 pixels of this value, so moving
   * right leads the view toward the right.
   */
  public int[] cameraTargetX = new int[] { 96, 32, 64, 64, 64, 64, 64 };
  /**
   * Target screen Y, indexed by actionState. Climbing up or jumping (2, 5) aims at 112, which
   * shows more space above. Climbing down or falling (3, 6) aims at 48, which shows more below.
   * Standing (4) aims at 98.
   */
  public int[] cameraTargetY = new int[] { 98, 98, 112, 48, 98, 112, 48 };
  
  /**
   * Pixels each rising block has moved up, from 0 to 48. The block's collision box and visible
   * part shrink to 48 - riseOffsets[i].
   */
  public int[] riseOffsets;
  /**
   * Index of the spring the third character carries, or -1 when it carries none. updateSpring
   * keeps the carried spring glued to that character.
   */
  public int heldItemIndex;
  public int levelTileIndex;
  private int[] objectDirs;
  /**
   * Per-shooter countdown. drawObjects fires when the count passes 30, so each shooter fires every
   * 31 frames. Start values are random from 0 to 20, which spreads out the moment each shooter
   * fires.
   */
  private int[] fireTimers;
  /**
   * Shared pickup animation frame, from 0 to 3, derived by advanceFrame from frameCounter >> 5.
   */
  private int animFrame = 0;
  private int frameCounter = 0;
  
  /**
   * Taking a pickup moves pickupX to -100, so no player box overlaps it again. pickupStates stays
   * 0 after loading.
   */
  private int[] pickupStates;
  private int[] pickupX;
  private int[] pickupY;
  private int[] pickupKinds;
  /**
   * 0 while the brick stands, 1 once the third character's attack has broken it. A broken brick no
   * longer blocks and is drawn with brickFrames[2].
   */
  private int[] brickBroken;
  private int[] brickX;
  private int[] brickY;
  /**
   * Per enemy: 0 heads toward maxX and 1 toward minX. It also picks the frame row, since
   * updateEnemyAnim adds 8 * facingLeft.
   */
  private int[] facingLeft;
  private int[] hitPoints;
  private int[] frameIndex;
  /**
   * Enemy tick counter from 0 to 15. Contact damage in resolveContacts is applied only when it
   * equals 12, so a touching enemy hurts at most once every 16 frames.
   */
  private int[] animTimer;
  private int[] minX;
  private int[] minY;
  private int[] maxX;
  private int[] maxY;
  /**
   * 0 patrols. 1 marks contact with a player for the current frame only, because updateEnemyAnim
   * resets it to 0. 2 means defeated: the enemy stops patrolling and colliding and shows frame 16
   * or 17.
   */
  private int[] enemyState;
  /**
   * 0 draws with enemyFramesA on enemySprite, and any other value draws with altEnemyFrames on
   * enemyBossSprite.
   */
  private int[] enemyVariant;
  private int[] enemyPosX;
  private int[] enemyPosY;
  /**
   * Twelve bullet slots. An X of -16 marks a free slot, and every path that removes a bullet
   * writes -16 back.
   */
  private int[] enemyBulletX;
  private int[] enemyBulletY;
  /**
   * Bullet direction: 0 moves 4 pixels left per frame and 1 moves 4 pixels right.
   */
  private int[] enemyBulletDir;
  private int[] objectX;
  private int[] objectY;
  /**
   * Fall speed in quarter pixels. A falling player drops jumpSpeeds >> 2 pixels per tick, and the
   * speed grows by 2 per tick up to 48 (12 pixels per tick). It is reset to 4 on landing or
   * climbing.
   */
  private int[] jumpSpeeds = new int[3];
  private int[] lifeCount = { 3, 3, 3 };
  
  private int[][] slotItems = new int[3][3];
  /**
   * Four inventory slots per player. -100 is empty, 0-5 are pickup kinds and 6-8 are keys stored
   * as 6 + key index. drawHud shows value v with icon 4 + v, or 13 + v when the slot is selected.
   */
  private int[][] hudSlots = new int[3][4];
  private int[] selectedSlot = new int[3];
  
  private int[] spriteFrame;
  private int[] animStep;
  /**
   * Per-player state, also the row into animationTable. 1 is set while a direction key walks, 3 by
   * the diagonal keys, 5 while moving on a ladder, 6 when walking from state 2, and 7 once lives
   * run out. A player in state 7 is skipped by switchPlayer and by most collisions.
   */
  private int[] playerState = { 0, 0, 0 };
  /**
   * World pixel position of each player's bottom-centre point, which is the anchor used for
   * drawing and for all tile probes. loadLevelData overwrites these start values.
   */
  private int[] playerX = { 130, 200, 350 };
  private int[] playerY = { 250, 100, 100 };
  /**
   * 0 after the right key and 1 after the left key. It selects the sprite half (facingDir << 4)
   * and the side on which a carried spring is held.
   */
  private int[] facingDir;
  /**
   * Only entry 2 is drawn, for a broken brick. An intact brick draws the whole brickImage.
   */
  private short[][] brickFrames = { { 0, 0, 13, 14 }, { 0, 14, 13, 16 }, { 0, 30, 13, 16 } };
  /**
   * Indexed by the shooter's objectDirs value in world index 1; bossFrames plays the same role in
   * world index 2.
   */
  private short[][] objectFrames = { { 0, 0, 16, 41 }, { 16, 0, 16, 41 } };
  private short[][] bossFrames = { { 0, 0, 48, 48 }, { 48, 0, 48, 48 } };
  private short[][] revivalFrames = { { 0, 0, 13, 15 }, { 27, 0, 14, 14 }, { 0, 0, 13, 15 }, { 13, 1, 14, 14 } };
  private short[][] speedFrames = { { 0, 26, 14, 9 }, { 0, 26, 14, 9 }, { 14, 26, 15, 9 }, { 31, 26, 15, 9 } };
  private short[][] keyFrames = { { 0, 0, 16, 16 }, { 16, 0, 16, 16 }, { 32, 0, 16, 16 } };
  /**
   * Indexed [level >> 2][0 while the trap is armed, 1 after the switch is pressed]. Entry
   * [world][1] also gives the switch hit box in pressSwitch.
   */
  private short[][][] switchFrames = { { { 0, 0, 7, 12 }, { 7, 0, 7, 16 } }, { { 0, 0, 7, 12 }, { 7, 0, 7, 16 } },
    { { 0, 0, 15, 16 }, { 16, 0, 15, 16 } } };
  public static short[][] scrollFrames = { { 0, 0, 5, 4 }, { 0, 4, 5, 6 }, { 0, 10, 5, 4 } };
  private int[] platformX;
  private int[] platformY;
  /**
   * Set to 1 when any player touches the block. updatePlatforms then raises it one pixel per frame
   * and clears the flag at 48.
   */
  private int[] platformHit;
  private int[] springX;
  private int[] springY;
  private int[] trapX;
  private int[] trapY;
  private int[] switchX;
  private int[] switchY;
  /**
   * 1 means armed and animated, 2 means retracting one pixel per frame, and 0 means gone. Players
   * are hurt while the value is not 0. Trap i is paired with switch i.
   */
  private int[] trapState;
  private int[] keyX;
  private int[] keyY;
  private int[] doorX;
  private int[] doorY;
  /**
   * 0 closed, 2 opening (doorAnim grows to 48), 1 open. Door i is opened by key i at lock i.
   */
  private int[] doorState;
  private int[] doorAnim;
  private int[] lockX;
  private int[] lockY;
  private short[][] altEnemyFrames;
  /**
   * Eighteen frames per enemy sheet. Entries 0-3 and 8-11 are the patrol cycle for each facing,
   * 4-7 and 12-15 the contact cycle, and 16-17 the defeated frames. This is the layout
   * updateEnemyAnim indexes.
   */
  private short[][] enemyFramesB = { { 0, 14, 27, 13 }, { 27, 18, 25, 9 }, { 52, 15, 27, 13 }, { 27, 18, 25, 9 }, { 79, 16, 25, 12 },
    { 79, 16, 25, 12 }, { 79, 16, 25, 12 }, { 79, 16, 25, 12 }, { 0, 0, 27, 13 }, { 27, 4, 25, 9 }, { 52, 0, 26, 13 },
    { 27, 4, 25, 9 }, { 79, 3, 25, 12 }, { 79, 3, 25, 12 }, { 79, 3, 25, 12 }, { 79, 3, 25, 12 }, { 104, 21, 25, 7 },
    { 104, 14, 25, 7 } };
  private short[][] flyerFrames = { { 0, 30, 26, 18 }, { 26, 24, 25, 24 }, { 0, 30, 26, 18 }, { 26, 24, 25, 24 }, { 0, 30, 26, 18 },
    { 26, 24, 25, 24 }, { 0, 30, 26, 18 }, { 26, 24, 25, 24 }, { 0, 6, 27, 18 }, { 26, 0, 25, 24 }, { 0, 6, 27, 18 },
    { 26, 0, 25, 24 }, { 0, 6, 27, 18 }, { 26, 0, 25, 24 }, { 0, 6, 27, 18 }, { 26, 0, 25, 24 }, { 0, 24, 26, 6 },
    { 0, 0, 26, 6 } };
  private short[][] magnetFrames = { { 40, 19, 15, 7 }, { 40, 10, 15, 9 }, { 40, 19, 15, 7 }, { 40, 10, 15, 9 } };
  private short[][] lifeFrames = { { 41, 0, 11, 10 }, { 46, 27, 9, 8 }, { 41, 0, 11, 10 }, { 46, 27, 9, 8 } };
  private short[][] freezeFrames = { { 0, 15, 14, 11 }, { 14, 15, 13, 11 }, { 0, 15, 14, 11 }, { 14, 15, 13, 11 } };
  private short[][] shieldFrames = { { 27, 14, 13, 11 }, { 27, 14, 13, 11 }, { 27, 14, 13, 11 }, { 27, 14, 13, 11 } };
  /**
   * Entry 0 is the 128x16 HUD bar and entries 1-3 the portraits of the active player. Entries 4-12
   * are inventory icons and 13-21 their selected versions. Entries 13, 15, 17 and 18 are also
   * reused as status marks above players' heads.
   */
  private short[][] hudIcons = { { 0, 0, 128, 16 }, { 45, 16, 12, 12 }, { 93, 16, 12, 12 }, { 69, 16, 12, 12 }, { 7, 17, 8, 4 },
    { 39, 16, 6, 6 }, { 29, 16, 10, 6 }, { 0, 17, 7, 5 }, { 15, 16, 8, 5 }, { 23, 16, 6, 6 }, { 88, 16, 5, 6 },
    { 81, 16, 5, 6 }, { 81, 22, 5, 6 }, { 7, 22, 8, 5 }, { 39, 22, 6, 6 }, { 29, 22, 9, 6 }, { 0, 22, 7, 5 },
    { 15, 22, 8, 6 }, { 23, 22, 6, 6 }, { 112, 16, 7, 7 }, { 105, 16, 7, 7 }, { 119, 16, 7, 7 } };
  private short[][] enemyFramesA;
  private short[][] enemyFramesC = { { 32, 3, 33, 24 }, { 0, 3, 32, 24 }, { 65, 3, 33, 24 }, { 0, 3, 32, 24 }, { 98, 5, 33, 22 },
    { 131, 0, 32, 27 }, { 98, 5, 33, 22 }, { 131, 0, 32, 27 }, { 98, 30, 33, 24 }, { 131, 30, 32, 24 }, { 65, 30, 33, 24 },
    { 131, 30, 32, 24 }, { 32, 33, 33, 21 }, { 0, 28, 32, 26 }, { 32, 33, 33, 21 }, { 0, 28, 32, 26 }, { 163, 16, 42, 11 },
    { 163, 43, 42, 11 } };
  private short[][] enemyFramesD = { { 0, 0, 12, 7 }, { 12, 0, 10, 8 }, { 0, 0, 12, 7 }, { 12, 0, 10, 8 }, { 0, 0, 12, 7 },
    { 12, 0, 10, 8 }, { 0, 0, 12, 7 }, { 12, 0, 10, 8 }, { 0, 7, 11, 8 }, { 11, 8, 11, 7 }, { 0, 7, 11, 8 }, { 11, 8, 11, 7 },
    { 0, 7, 11, 8 }, { 11, 8, 11, 7 }, { 0, 7, 11, 8 }, { 11, 8, 11, 7 }, { 11, 8, 11, 7 }, { 11, 8, 11, 7 } };
  /**
   * Two frames of an armed trap. drawTraps picks trapFrames2 >> 1, so the counter values 0-3 show
   * each frame for two ticks.
   */
  private static final short[][] trapFrames = { { 0, 0, 16, 48 }, { 16, 0, 16, 48 } };
  /**
   * Pixels a player has sunk into a pit, one per frame. Drawing clips the sprite by this amount,
   * and once it exceeds the frame height the player is put into state 7.
   */
  private int[] fallCounts = { 0, 0, 0 };
  /**
   * The value 4 means "not moving". It is also used as an index into cameraTargetX, so that array
   * needs at least five entries.
   */
  private int[] moveDirection = { 4, 4, 4 };
  /**
   * Vertical action per player: 2 climbs up, 3 climbs down, 4 is none, 5 is player 0's jump rise
   * and 6 is falling. It also indexes cameraTargetY, so every value used needs an entry there.
   */
  private int[] actionState = { 4, 4, 4 };
  /**
   * Ticks since the last life loss, capped at 30. takeDamage subtracts a life only at 30, and the
   * sprite blinks on even values below 30.
   */
  private int[] hurtTimers = new int[3];
  /**
   * Set when a player starts sinking into a pit. Input and movement are then limited, and only
   * resetPlayers clears it.
   */
  private boolean[] dead = new boolean[3];
  private boolean levelEnded;
  private boolean showMessage;
  private boolean gameOver;
  private boolean[] onLadder = new boolean[3];
  /**
   * Shared by all players. canEnterTile sets it when a probe lands on a pit tile and clears it on
   * most other tiles, so resolveContacts reads it right after probing the same player.
   */
  private boolean canFall;
  /**
   * Zero-based level. level >> 2 is the world index (0-2), which picks tiles, enemies, colours and
   * world-specific rules. Four levels make one world.
   */
  private static int level;
  private int activePlayer;
  /**
   * Horizontal offset of backgroundImage on screen, kept between -32 and 0. It sits at -16 when
   * the camera is centred on a tile boundary. scrollY works the same way vertically.
   */
  private int scrollX;
  private int scrollY;
  /**
   * Remaining rise ticks of player 0's jump, starting at 32. Each tick the player rises jumpTimer
   * >> 2 pixels, which adds up to at most 112 pixels when nothing blocks the way.
   */
  private int jumpTimer = 0;
  /**
   * 0 shows the menu through GameState, and 1 runs and draws the game.
   */
  private int screenState = 0;
  public static SoundPlayer doorSound = new SoundPlayer("/door.mmf");
  public static SoundPlayer hitSound = new SoundPlayer("/hit.mmf");
  public static SoundPlayer bonusSound = new SoundPlayer("/bonus.mmf");
  public static SoundPlayer playerHurtSound = new SoundPlayer("/hHurt.mmf");
  public static SoundPlayer enemyHurtSound = new SoundPlayer("/enHurt.mmf");
  public static SoundPlayer logoSound = new SoundPlayer("/logo.mmf");
  /**
   * Set once loadLevel finishes. When a resume (fromSave) finds it set, loadLevel keeps the
   * current map and object arrays, so the session continues where it stopped. Paths that return to
   * the menu for good clear it.
   */
  private boolean hasSave = false;
  private boolean fromSave = false;
  /**
   * Time of the previous paint. A gap longer than 4 s during play counts as a suspension and sends
   * the game to the menu.
   */
  private static long lastPaintTime = System.currentTimeMillis();
  
  private static final short[][] tileFrames = { { 0, 0, 16, 16 }, { 16, 0, 16, 16 }, { 32, 0, 16, 16 }, { 48, 0, 16, 16 }, { 64, 0, 16, 16 }, 
    { 80, 0, 16, 16 }, { 96, 0, 16, 16 }, { 112, 0, 16, 16 }, { 128, 0, 16, 16 }, { 144, 0, 16, 16 }, { 160, 0, 16, 16 }, 
    { 176, 0, 16, 16 }, { 192, 0, 16, 16 }, { 208, 0, 16, 16 }, { 224, 0, 16, 16 }, { 240, 0, 16, 16 }, { 0, 16, 16, 16 }, 
    { 16, 16, 16, 16 }, { 32, 16, 16, 16 }, { 48, 16, 16, 16 }, { 64, 16, 16, 16 }, { 80, 16, 16, 16 }, { 96, 16, 16, 16 }, 
    { 112, 16, 16, 16 }, { 128, 16, 16, 16 }, { 144, 16, 16, 16 }, { 160, 16, 16, 16 }, { 176, 16, 16, 16 }, { 192, 16, 16, 16 }, 
    { 208, 16, 16, 16 }, { 224, 16, 16, 16 }, { 240, 16, 16, 16 }, { 0, 32, 16, 16 }, { 16, 32, 16, 16 }, { 32, 32, 16, 16 }, 
    { 48, 32, 16, 16 }, { 64, 32, 16, 16 }, { 80, 32, 16, 16 }, { 96, 32, 16, 16 }, { 112, 32, 16, 16 }, { 128, 32, 16, 16 }, 
    { 144, 32, 16, 16 }, { 160, 32, 16, 16 }, { 176, 32, 16, 16 }, { 192, 32, 16, 16 }, { 208, 32, 16, 16 }, { 224, 32, 16, 16 }, 
    { 240, 32, 16, 16 } };
  private static final int[] bgColors = { 1067276, 8443258, 2302262 };
  /**
   * World index (level >> 2). It selects the background colour and the numbered image resources.
   */
  private static int bgColorIndex;
  /**
   * Per-frame X nudge, indexed [pickupKind][animFrame]. animFrame runs from 0 to 3, so each row
   * needs four entries.
   */
  public static final int[][] spriteOffsets = { { 0, 0, 0, 0 }, { 0, 5, 0, -4 }, { 0, -1, -1, -3 }, { 0, -2, 0, -2 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
  private int[] trapOffsets;
  /**
   * Animation counter of each armed trap, from 0 to 3, started at a random value so traps flicker
   * out of step.
   */
  private int[] trapFrames2;
  /**
   * Cycles from 0 to 70 each frame. Armed switches get their highlight while it is above 50, which
   * is 20 frames of every 71.
   */
  private int flashTimer = 0;
  public static short[][] softKeyFrames = { { 0, 0, 15, 12 }, { 15, 0, 15, 12 } };
  private short[][] lockFrames = { { 0, 0, 13, 15 }, { 13, 0, 13, 15 } };
  /**
   * Counts paints after a load. The fourth paint clears loading, so keys pressed while resources
   * load are dropped.
   */
  private int flashCounter = 0;
  private int endTimer = 0;
  /**
   * The power-up timers (shield, freeze, speed, magnet, bonus) use -100 for inactive and count
   * 0-400 while running. tickTimers runs once per updatePlayer call, so with three updates a frame
   * an effect lasts about 134 frames.
   */
  private int shieldTimer = -100;
  private int freezeTimer = -100;
  private int speedTimer = -100;
  private int magnetTimer = -100;
  private int bonusTimer = -100;
  public static boolean loading = false;
  private static final Random random = new Random(System.currentTimeMillis());
  
  public GameCanvas(Midlet paramMidlet) {
    midlet = paramMidlet;
    // GameState draws through this instance, so the link must be set before the repaint thread
    // starts.
    GameState.canvas = this;
    (new Thread(this)).start();
    // loadGame sets the static level from the record store, so it must run before the level check
    // below.
    loadGame();
    if ((recordStoreExists("SET_STORE_NAME")) && (level > 0)) {
      GameState.firstItem = 0;
    }
    loadMenuImages();
  }

  /**
   * true starts a new game at level 0 and discards any kept session. false resumes the current
   * level, reusing the in-memory map and objects when hasSave is set. Both rebuild the background
   * and switch to game mode.
   */
  public final void setRestarted(boolean paramBoolean)
  {
    if (paramBoolean) {
      fromSave = false;
      level = 0;
      hasSave = false;
      loadLevel(level);
      redrawLevel();
      screenState = 1;
    } else {
      fromSave = true;
      loadLevel(level);
      redrawLevel();
      screenState = 1;
    }
  }
  
  /**
   * loadImage returns null for a missing resource, so drawing goes through this null check.
   */
  public static final void drawImage(Graphics paramGraphics, Image paramImage, int paramInt1, int paramInt2, int paramInt3)
  {
    if (paramImage != null) {
      paramGraphics.drawImage(paramImage, paramInt1, paramInt2, paramInt3);
    }
  }
  
  /**
   * Draws the sub-image {sx, sy, width, height} of a sheet, using Graphics anchor bits. The clip
   * is narrowed to the frame's rectangle and the whole sheet is drawn offset so the frame lands
   * inside it. Example: frame {44, 3, 16, 28} with anchor 33 at (100, 80) gives the rectangle (92,
   * 52, 16, 28) and sheet origin (48, 49). Because clipRect intersects, a clip set by the caller
   * still trims the frame, which is how sinking players are cut off. The clip is then reset to the
   * full 160x144.
   */
  public static final void drawFrame(Graphics paramGraphics, Image paramImage, short[] paramArrayOfShort, int paramInt1, int paramInt2, int paramInt3)
  {
    if (paramImage == null) {
      return;
    }
    paramInt1 += alignX(paramArrayOfShort[2], paramInt3);
    paramInt2 += alignY(paramArrayOfShort[3], paramInt3);
    paramGraphics.clipRect(paramInt1, paramInt2, paramArrayOfShort[2], paramArrayOfShort[3]);
    if ((paramGraphics.getClipWidth() | paramGraphics.getClipWidth()) > 0) {
      paramGraphics.drawImage(paramImage, paramInt1 - paramArrayOfShort[0], paramInt2 - paramArrayOfShort[1], 0);
    }
    paramGraphics.setClip(0, 0, 160, 144);
  }
  
  /**
   * Called by the platform when the canvas is hidden and by paint after a long stall. The level
   * arrays stay in memory, so a resume through setRestarted(false) can continue the session.
   */
  public final void hideNotify()
  {
    SoundPlayer.stopCurrent();
    loadMenuImages();
    screenState = 0; 
    GameState.screen = 1; 
  }
  
  /**
   * While GameState.screen is 0, only key 42 ('*') is handled, and it cuts 3000 ms from
   * GameState.phaseStart. Input is ignored while loading, which paint() clears after a few frames.
   */
  public final void keyPressed(int paramInt)
  {
    if (GameState.screen == 0) {
      if (paramInt == Canvas.KEY_STAR) {
        GameState.phaseStart -= 3000L;
      }
      return;
    }
    if (loading) {
      return;
    }
    // In game mode keys go to handleKey, and in every other mode to the menu handler.
    if (screenState == 1) {
      handleKey(paramInt);
    } else {
      GameState.handleKey(paramInt);
    }
  }
  
  /**
   * Releasing a key stops the movement the press started. A player who is sinking into a pit (dead
   * but not yet state 7) ignores releases.
   */
  public final void keyReleased(int paramInt)
  {
    if (dead[activePlayer] && (playerState[activePlayer] != 7)) {
      return;
    }
    switch (paramInt)
    {
    case -4: 
    case Canvas.KEY_NUM6: 
      moveDirection[activePlayer] = 4;
      if (playerState[activePlayer] == 1)
      {
        setPlayerState(0, activePlayer);
        return;
      }
      if (playerState[activePlayer] == 6)
      {
        setPlayerState(2, activePlayer);
        // Jumps to the last step of the non-looping state-2 animation, so it shows its final frame
        // at once. For player 0 this is (2 << 2) - 1 = 7, which is frame 4 + (7 >> 2) = 5.
        animStep[activePlayer] = ((animationTable[activePlayer][playerState[activePlayer]][1] << 2) - 1);
      }
      break;
    case Canvas.KEY_NUM1: 
    case Canvas.KEY_NUM3: 
      moveDirection[activePlayer] = 4;
    case -3: 
    case Canvas.KEY_NUM4: 
      moveDirection[activePlayer] = 4;
      if (playerState[activePlayer] == 1)
      {
        setPlayerState(0, activePlayer);
        return;
      }
      if (playerState[activePlayer] == 6)
      {
        setPlayerState(2, activePlayer);
        animStep[activePlayer] = ((animationTable[activePlayer][playerState[activePlayer]][1] << 2) - 1);
        return;
      }
      break;
    case -2: 
    case Canvas.KEY_NUM8: 
      moveDirection[activePlayer] = 4;
      // A falling player (actionState 6) keeps falling. Otherwise releasing up or down ends
      // climbing.
      if (actionState[activePlayer] != 6) {
        actionState[activePlayer] = 4;
        return;
      }
      break;
    case -1: 
    case Canvas.KEY_NUM2: 
      moveDirection[activePlayer] = 4;
      if (actionState[activePlayer] != 6) {
        actionState[activePlayer] = 4;
        return;
      }
      break;
    default: 
      break;
    }
  }
  
  /**
   * Each game-mode paint is one game tick, so game speed follows the repaint rate of run.
   */
  public final void paint(Graphics paramGraphics)
  {
    // Paints are normally milliseconds apart, so a gap over 4000 ms means the program was
    // suspended; play is paused to the menu.
    if ((System.currentTimeMillis() - lastPaintTime > 4000L) && (screenState == 1)) {
      hideNotify();
    }
    lastPaintTime = System.currentTimeMillis();
    switch (screenState)
    {
    case 0: 
      // loading is cleared after four paints, so keyPressed ignores input until the new images
      // have been drawn.
      flashCounter += 1;
      if (flashCounter > 3)
      {
        loading = false;
        flashCounter = 0;
      }
      GameState.paintScreen(frameGraphics);
      paramGraphics.drawImage(frameBuffer, 0, 0, 0);
      break;
    case 1: 
      flashCounter += 1;
      if (flashCounter > 3)
      {
        loading = false;
        flashCounter = 0;
      }
      updatePlayers();
      renderFrame(paramGraphics);
      break;
    }
  }
  
  /**
   * serviceRepaints blocks until the requested paint completes, so each pass paints at most once.
   * yield and the 5 ms sleep leave time for the event and sound threads.
   */
  public final void run()
  {
    for (;;)
    {
      repaint();
      serviceRepaints();
      Thread.yield();
      try
      {
        Thread.sleep(5L);
      }
      catch (InterruptedException localInterruptedException) {}
    }
  }
  
  public final void showNotify() {}
  
  /**
   * Horizontal anchor offset: bit 1 (HCENTER) shifts left by half the width and bit 8 (RIGHT) by
   * the whole width; anything else is left-aligned. alignY does the same with bits 2 (VCENTER) and
   * 32 (BOTTOM).
   */
  private static int alignX(int paramInt1, int paramInt2)
  {
    if ((paramInt2 & 0x1) == 1) {
      return -(paramInt1 >>> 1);
    }
    if ((paramInt2 & 0x8) == 8) {
      return -paramInt1;
    }
    return 0;
  }
  
  private static int alignY(int paramInt1, int paramInt2)
  {
    if ((paramInt2 & 0x2) == 2) {
      return -(paramInt1 >>> 1);
    }
    if ((paramInt2 & 0x20) == 32) {
      return -paramInt1;
    }
    return 0;
  }
  
  /**
   * Scrolls by paramInt2 pixels until the active player's screen X is within 10 pixels of the
   * target. Example: target 32 and player at screen x 80, which is more than 42, so scrollRight(4)
   * lowers scrollX by 4 and the player appears at 76.
   */
  private void moveTowardX(int paramInt1, int paramInt2)
  {
    if (toScreenX(playerX[activePlayer]) < paramInt1 - 10) {
      scrollLeft(-paramInt2);
    } else if (toScreenX(playerX[activePlayer]) > paramInt1 + 10) {
      scrollRight(paramInt2);
    } else {
      xReached = true;
    }
  }
  
  private void moveTowardY(int paramInt1, int paramInt2)
  {
    if (toScreenY(playerY[activePlayer]) < paramInt1 - 10) {
      scrollUp(-paramInt2);
    } else if (toScreenY(playerY[activePlayer]) > paramInt1 + 10) {
      scrollDown(paramInt2);
    } else {
      yReached = true;
    }
  }
  
  /**
   * animStep is reset only on a real change, so repeated calls with the same state (held keys) do
   * not restart the animation.
   */
  private void setPlayerState(int paramInt1, int paramInt2)
  {
    if (playerState[paramInt2] != paramInt1)
    {
      animStep[paramInt2] = 0;
      playerState[paramInt2] = paramInt1;
    }
  }
  
  /**
   * Converts a world point to a map index. It tests y - 1, so feet resting exactly on a tile top
   * (y = 16k) probe the tile above the floor. Example: (40, 64) gives column 2, row 63 >> 4 = 3,
   * index 98. Inputs must stay within the 512x512-pixel map.
   */
  private static int tileIndex(int paramInt1, int paramInt2)
  {
    int i = tileCol(paramInt1);
    int j = tileRow(paramInt2 - 1);
    return (j << 5) + i;
  }
  
  /**
   * Maps a raw tile id to a behaviour class: 0 empty, 1 solid, 2 pit, 3 climbable, 4
   * world-specific solid, 5 special, 6 and 7 passable, with 7 also counting as the exit tile for
   * isExit.
   */
  private int tileKind(int paramInt)
  {
    switch (paramInt)
    {
    case 2: 
    case 3: 
      return 3;
    case 6: 
    case 7: 
    case 22: 
    case 23: 
    case 34: 
      return 1;
    case 18: 
    case 19: 
      return 2;
    case 17: 
      return 5;
    case 101: 
      return 6;
    case 8: 
    case 9: 
    case 24: 
    case 25: 
    case 40: 
    case 41: 
      return 7;
    case 10: 
    case 11: 
    case 12: 
    case 27: 
    case 28: 
    case 43: 
      return 4;
    case 149: 
      return 4;
    }
    return 0;
  }
  
  /**
   * Decides whether player paramInt2 (0-2) may occupy a tile, and updates its onLadder flag and the
   * shared canFall flag as a side effect. Caller 3 stands for projectiles and enemies, which are
   * blocked only by solid tiles.
   */
  private boolean canEnterTile(int paramInt1, int paramInt2)
  {
    switch (paramInt2)
    {
    case 0: 
    case 1: 
    case 2: 
      switch (tileKind(paramInt1))
      {
      case 4: 
        onLadder[paramInt2] = false;
        canFall = false;
        // Kind-4 tiles block only in world index 0. From world 1 on they can be walked through.
        if ((level >> 2) == 0) {
          return false;
        }
        return true;
      case 6: 
        return true;
      case 7: 
        return true;
      case 1: 
        onLadder[paramInt2] = false;
        canFall = false;
        return false;
      case 2: 
        onLadder[paramInt2] = false;
        // Pit tiles arm a fall for every player except player 0 while magnetTimer runs, so that
        // effect lets player 0 cross pits.
        if ((paramInt2 != 0) || (magnetTimer == -100)) {
          canFall = true;
        }
        return false;
      case 3: 
        onLadder[paramInt2] = true;
        canFall = false;
        return true;
      case 0: 
        canFall = false;
        // Leaving the top of a ladder while climbing up snaps the feet to the floor line and ends
        // the climb. Example: y = 100 gives ((100 - 5) >> 4 << 4) + 16 = 96.
        if (onLadder[paramInt2] && (actionState[paramInt2] == 2))
        {
          onLadder[paramInt2] = false;
          playerY[paramInt2] = (16 + (playerY[paramInt2] - 4 - 1 >> 4 << 4));
          setPlayerState(0, paramInt2);
          actionState[paramInt2] = 4;
          jumpSpeeds[paramInt2] = 4;
          jumpTimer = 0;
        }
        onLadder[paramInt2] = false;
        return true;
      }
      return false;
    // Enemies and bullets use caller 3 and are stopped only by solid tiles. They do not touch the
    // ladder or fall flags.
    case 3: 
      switch (tileKind(paramInt1))
      {
      case 1: 
        return false;
      }
      return true;
    }
    return false;
  }
  
  /**
   * Returns true when the point may be occupied, as decided by canEnterTile. A negative tile byte
   * counts as blocked. The probed index is kept in levelTileIndex.
   */
  private boolean checkTileCollision(int paramInt1, int paramInt2, int paramInt3)
  {
    levelTileIndex = tileIndex(paramInt1, paramInt2);
    byte b;
    if ((b = levelData[levelTileIndex]) < 0) {
      return false;
    }
    if (b >= levelData.length) {
      return false;
    }
    return canEnterTile(b, paramInt3);
  }
  
  /**
   * True when the tile under the point is kind 7. resolveContacts ends the level only when all
   * three players stand on such tiles.
   */
  private boolean isExit(int paramInt1, int paramInt2)
  {
    byte b;
    if ((b = levelData[tileIndex(paramInt1, paramInt2)]) < 0) {
      return false;
    }
    if (b >= levelData.length) {
      return false;
    }
    if (tileKind(b) == 7) {
      return true;
    }
    return false;
  }
  
  /**
   * Fills the first free slot (X == -16). A frozen field fires nothing, and when all twelve slots
   * are in use the shot is dropped. The start point depends on the world index, and the direction
   * copies the shooter's objectDirs.
   */
  private void spawnEnemyBullet(int paramInt)
  {
    if (freezeTimer != -100) {
      return;
    }
    for (int j = 0; j < enemyBulletX.length; j++) {
      if (enemyBulletX[j] == -16)
      {
        switch (level >> 2)
        {
        case 0: 
          enemyBulletY[j] = (objectY[paramInt] + 8);
          enemyBulletX[j] = objectX[paramInt];
          break;
        case 1: 
          enemyBulletY[j] = (objectY[paramInt] - 23 + 16);
          if (enemyBulletDir[j] == 1) {
            enemyBulletX[j] = (objectX[paramInt] + 8);
          } else {
            enemyBulletX[j] = objectX[paramInt];
          }
          break;
        case 2: 
          enemyBulletY[j] = (objectY[paramInt] - 2);
          enemyBulletX[j] = objectX[paramInt];
        }
        enemyBulletDir[j] = objectDirs[paramInt];
        return;
      }
    }
  }
  
  /**
   * When scrollY reaches -32 the buffer is one tile beyond centre, so it shifts by a row and
   * scrollY returns to -16 minus the overshoot. Example: -16 and scrollDown(20) gives -36,
   * overshoot 4, new scrollY -20. At the bottom of the map scrollY is held at -32.
   */
  private void scrollDown(int paramInt)
  {
    this.scrollY -= paramInt;
    if (this.scrollY <= -32)
    {
      if (cameraTileY + 9 >= 32)
      {
        this.scrollY = -32;
        return;
      }
      int i = Math.abs(this.scrollY + 32);
      scrollTilesDown();
      this.scrollY = -16;
      this.scrollY -= i;
    }
  }
  
  /**
   * Callers pass a negative amount to move the view left. Example: scrollX -4 and scrollLeft(-6)
   * gives 2, the buffer gains a new left column and scrollX becomes -14. At map column 0, scrollX
   * is held at 0.
   */
  private void scrollLeft(int paramInt)
  {
    this.scrollX -= paramInt;
    if (this.scrollX >= 0)
    {
      if (cameraTileX <= 0)
      {
        this.scrollX = 0;
        return;
      }
      int i = this.scrollX;
      scrollTilesLeft();
      this.scrollX = -16;
      this.scrollX += i;
    }
  }
  
  /**
   * The buffer holds ten columns, so the shift stops once cameraTileX + 10 reaches the 32-column
   * map width.
   */
  private void scrollRight(int paramInt)
  {
    this.scrollX -= paramInt;
    if (this.scrollX <= -32)
    {
      if (cameraTileX + 10 >= 32)
      {
        this.scrollX = -32;
        return;
      }
      int i = Math.abs(this.scrollX + 32);
      scrollTilesRight();
      this.scrollX = -16;
      this.scrollX -= i;
    }
  }
  
  private void scrollUp(int paramInt)
  {
    this.scrollY -= paramInt;
    if (this.scrollY >= 0)
    {
      if (cameraTileY <= 0)
      {
        this.scrollY = 0;
        return;
      }
      int i = this.scrollY;
      scrollTilesUp();
      this.scrollY = -16;
      this.scrollY += i;
    }
  }
  
  /**
   * Runs after the frame is drawn, so any pushback appears next frame. It checks, in order:
   * enemies against players, bricks, rising blocks, traps, doors, keys, bullets, pickups, pit
   * falls, and finally the end conditions. Obstacles push a player back 10 pixels, but only when
   * the tile there can be entered.
   */
  private void resolveContacts()
  {
    for (int i = 0; i < enemyPosX.length; i++) {
      if (enemyState[i] != 2)
      {
        short[][] arrayOfShort = enemyVariant[i] == 0 ? enemyFramesA : altEnemyFrames;
        // The third character's state-3 action hits an enemy it faces and overlaps. A life point
        // is removed only on animStep 7, a single tick of the animation, so one action removes at
        // most one point.
        if ((rectOverlaps(playerX[2] - (player3Frames[0][2] >> 1), playerY[2] - player3Frames[0][3], playerX[2] + (player3Frames[0][2] >> 1), playerY[2], enemyPosX[i] - (arrayOfShort[0][2] >> 1), enemyPosY[i] - arrayOfShort[0][3], enemyPosX[i] + (arrayOfShort[0][2] >> 1), enemyPosY[i])) && (playerState[2] == 3) && (((playerX[2] <= enemyPosX[i]) && (facingDir[2] == 0)) || (playerX[2] > enemyPosX[i]) && (facingDir[2] == 1))) {
          if (animStep[2] == 7)
          {
            hitPoints[i] -= 1;
            enemyHurtSound.play();
          }
          // A defeated enemy ends the action at once and is skipped for the rest of this pass.
          if (hitPoints[i] <= 0)
          {
            enemyState[i] = 2;
            animStep[2] = 0;
            playerState[2] = 0;
            continue;
          }
        }
        // The players are checked in the order 0, 1, 2 with else-if, so an enemy touching several
        // players only deals with the first of them in a frame.
        if ((playerState[0] != 7) && !dead[0] && (rectOverlaps(playerX[0] - (player1Frames[0][2] >> 1), playerY[0] - player1Frames[0][3], playerX[0] + (player1Frames[0][2] >> 1), playerY[0], enemyPosX[i] - (arrayOfShort[0][2] >> 1), enemyPosY[i] - arrayOfShort[0][3], enemyPosX[i] + (arrayOfShort[0][2] >> 1), enemyPosY[i])))
        {
          if ((playerX[0] < enemyPosX[i]) && (facingLeft[i] == 0)) {
            facingLeft[i] = 1;
          } else if ((playerX[0] > enemyPosX[i]) && (facingLeft[i] == 1)) {
            facingLeft[i] = 0;
          }
          enemyState[i] = 1;
          // Damage lands only on the tick animTimer equals 12, once per 16-frame cycle. The player
          // is then pushed 10 pixels away from the enemy if there is room.
          if (animTimer[i] == 12)
          {
            takeDamage(0);
            if (playerX[0] > enemyPosX[i])
            {
              if (checkTileCollision(playerX[0] + 10, playerY[0], 0)) {
                playerX[0] += 10;
              }
            }
            else if (checkTileCollision(playerX[0] - 10, playerY[0], 0)) {
              playerX[0] -= 10;
            }
          }
        }
        else if ((playerState[1] != 7) && !dead[1] && (rectOverlaps(playerX[1] - (player2Frames[0][2] >> 1), playerY[1] - player2Frames[0][3], playerX[1] + (player2Frames[0][2] >> 1), playerY[1], enemyPosX[i] - (arrayOfShort[0][2] >> 1), enemyPosY[i] - arrayOfShort[0][3], enemyPosX[i] + (arrayOfShort[0][2] >> 1), enemyPosY[i])))
        {
          // The second character in state 2 or 6, facing an enemy that walks toward it, takes no
          // damage. The enemy only switches to its contact frames.
          if (((playerState[1] == 2) || (playerState[1] == 6)) && (enemyPosX[i] < playerX[1]) && (facingLeft[i] == 0) && (facingDir[1] == 1))
          {
            facingLeft[i] = 0;
            enemyState[i] = 1;
          }
          else if (((playerState[1] == 2) || (playerState[1] == 6)) && (enemyPosX[i] >= playerX[1] + 5) && (facingLeft[i] == 1) && (facingDir[1] == 0))
          {
            facingLeft[i] = 1;
            enemyState[i] = 1;
          }
          else
          {
            if ((playerX[1] <= enemyPosX[i]) && (facingLeft[i] == 0)) {
              facingLeft[i] = 1;
            } else if ((playerX[1] > enemyPosX[i]) && (facingLeft[i] == 1)) {
              facingLeft[i] = 0;
            }
            enemyState[i] = 1;
            if (animTimer[i] == 12)
            {
              takeDamage(1);
              if (playerX[1] > enemyPosX[i])
              {
                if (checkTileCollision(playerX[1] + 10, playerY[1], 1)) {
                  playerX[1] += 10;
                }
              }
              else if (checkTileCollision(playerX[1] - 10, playerY[1], 1)) {
                playerX[1] -= 10;
              }
            }
          }
        }
        else if ((playerState[2] != 7) && !dead[2] && (rectOverlaps(playerX[2] - (player3Frames[0][2] >> 1) + 7, playerY[2] - player3Frames[0][3], playerX[2] + (player3Frames[0][2] >> 1) - 7, playerY[2], enemyPosX[i] - (arrayOfShort[0][2] >> 1), enemyPosY[i] - arrayOfShort[0][3], enemyPosX[i] + (arrayOfShort[0][2] >> 1), enemyPosY[i])))
        {
          if ((playerX[2] < enemyPosX[i]) && (facingLeft[i] == 0)) {
            facingLeft[i] = 1;
          } else if ((playerX[2] > enemyPosX[i]) && (facingLeft[i] == 1)) {
            facingLeft[i] = 0;
          }
          enemyState[i] = 1;
          if (animTimer[i] == 12)
          {
            takeDamage(2);
            if (playerX[2] > enemyPosX[i])
            {
              if (checkTileCollision(playerX[2] + 10, playerY[2], 2)) {
                playerX[2] += 10;
              }
            }
            else if (checkTileCollision(playerX[2] - 10, playerY[2], 2)) {
              playerX[2] -= 10;
            }
          }
          // When the third character runs out of lives, its carried spring is set 25 pixels lower,
          // back to its own ground level.
          if (lifeCount[2] <= 0) {
            if (heldItemIndex != -1)
            {
              springY[heldItemIndex] += 25;
              heldItemIndex = -1;
            }
          }
        }
        else
        {
          // Reached only when no player touches this enemy: touching a spring turns the enemy away
          // from it.
          for (int j = 0; j < springX.length; j++) {
            if (rectOverlaps(springX[j] - (springImage.getWidth() >> 1), springY[j] - springImage.getHeight(), springX[j] + (springImage.getWidth() >> 1), springY[j], enemyPosX[i] - (arrayOfShort[0][2] >> 1), enemyPosY[i] - arrayOfShort[0][3], enemyPosX[i] + (arrayOfShort[0][2] >> 1), enemyPosY[i])) {
              if ((enemyPosX[i] < springX[j]) && (facingLeft[i] == 0)) {
                facingLeft[i] = 1;
              } else if ((enemyPosX[i] >= springX[j]) && (facingLeft[i] == 1)) {
                facingLeft[i] = 0;
              }
            }
          }
        }
      }
    }
    for (int i = 0; i < brickX.length; i++) {
      if (brickBroken[i] != 1) {
        for (int j = 0; j < playerX.length; j++) {
          // The third character breaks a brick with its action on animStep 7. The box uses the
          // current frame's playerOffsetsX shift. A brick occupies 16x48 pixels above brickY.
          if ((j == 2) && (animStep[2] == 7) && (playerState[2] == 3) && (rectOverlaps(playerX[j] + playerOffsetsX[spriteFrame[2]] - (characterFrames[j][0][2] >> 1), playerY[j] - characterFrames[j][0][3], playerX[j] + playerOffsetsX[spriteFrame[2]] + (characterFrames[j][0][2] >> 1), playerY[j], brickX[i], brickY[i] - 48, brickX[i] + 16, brickY[i])))
          {
            brickBroken[i] = 1;
            animStep[2] = 0;
            playerState[2] = 0;
          }
          else if (rectOverlaps(playerX[j] - (characterFrames[j][0][2] >> 1), playerY[j] - characterFrames[j][0][3], playerX[j] + (characterFrames[j][0][2] >> 1), playerY[j], brickX[i], brickY[i] - 48, brickX[i] + 16, brickY[i])) {
            if (playerX[j] > brickX[i])
            {
              if (checkTileCollision(playerX[j] + 10, playerY[j], j))
              {
                playerX[j] += 10;
                scrollRight(10);
              }
            }
            else if (checkTileCollision(playerX[j] - 10, playerY[j], j))
            {
              playerX[j] -= 10;
              scrollLeft(-10);
            }
          }
        }
      }
    }
    for (int i = 0; i < platformX.length; i++) {
      for (int j = 0; j < playerX.length; j++) {
        // Touching a block starts it rising, and the player is pushed back while any part of it is
        // still in the way.
        if (rectOverlaps(playerX[j] - (characterFrames[j][0][2] >> 1), playerY[j] - characterFrames[j][0][3], playerX[j] + (characterFrames[j][0][2] >> 1), playerY[j], platformX[i], platformY[i], platformX[i] + 16, platformY[i] + 48 - riseOffsets[i]))
        {
          platformHit[i] = 1;
          if (playerX[j] > platformX[i])
          {
            if (checkTileCollision(playerX[j] + 10, playerY[j], j))
            {
              playerX[j] += 10;
              scrollRight(10);
            }
          }
          else if (checkTileCollision(playerX[j] - 10, playerY[j], j))
          {
            playerX[j] -= 10;
            scrollLeft(-10);
          }
        }
      }
    }
    for (int i = 0; i < trapX.length; i++) {
      // Traps hurt while armed or retracting, and stop only once trapState is 0.
      if (trapState[i] != 0) {
        for (int j = 0; j < playerX.length; j++) {
          if (rectOverlaps(playerX[j] - (characterFrames[j][0][2] >> 1), playerY[j] - characterFrames[j][0][3], playerX[j] + (characterFrames[j][0][2] >> 1), playerY[j], trapX[i], trapY[i], trapX[i] + 16, trapY[i] + 48 - trapOffsets[i]))
          {
            takeDamage(j);
            if (playerX[j] > trapX[i])
            {
              if (checkTileCollision(playerX[j] + 10, playerY[j], j))
              {
                playerX[j] += 10;
                scrollRight(10);
              }
            }
            else if (checkTileCollision(playerX[j] - 10, playerY[j], j))
            {
              playerX[j] -= 10;
              scrollLeft(-10);
            }
          }
        }
      }
    }
    for (int i = 0; i < doorX.length; i++) {
      for (int j = 0; j < playerX.length; j++) {
        if (rectOverlaps(playerX[j] - (characterFrames[j][0][2] >> 1), playerY[j] - characterFrames[j][0][3], playerX[j] + (characterFrames[j][0][2] >> 1), playerY[j], doorX[i], doorY[i], doorX[i] + 16, doorY[i] + 48 - doorAnim[i]))
        {
          if (playerX[j] > doorX[i])
          {
            if (checkTileCollision(playerX[j] + 10, playerY[j], j))
            {
              playerX[j] += 10;
              scrollRight(10);
            }
          }
          else if (checkTileCollision(playerX[j] - 10, playerY[j], j))
          {
            playerX[j] -= 10;
            scrollLeft(-10);
          }
        }
      }
    }
    for (int i = 0; i < keyX.length; i++) {
      for (int j = 0; j < playerX.length; j++) {
        // Keys are passed as 6 + key index, which takePickup stores directly in a slot.
        if (rectOverlaps(playerX[j] - (characterFrames[j][0][2] >> 1), playerY[j] - characterFrames[j][0][3], playerX[j] + (characterFrames[j][0][2] >> 1), playerY[j], keyX[i], keyY[i], keyX[i] + 16, keyY[i] + 16))
        {
          takePickup(j, 6 + i, true);
        }
      }
    }
    for (int i = 0; i < enemyBulletX.length; i++) {
      for (int j = 0; j < playerX.length; j++) {
        // Downed players are ignored. The bullet is removed after any contact, blocked or not. A
        // hit pushes the player 5 pixels along the bullet's path if the tile 10 pixels that way
        // can be entered.
        if ((playerState[j] != 7) && (rectOverlaps(playerX[j] - (characterFrames[j][0][2] >> 1), playerY[j] - characterFrames[j][0][3], playerX[j] + (characterFrames[j][0][2] >> 1), playerY[j], enemyBulletX[i], enemyBulletY[i] - 5, enemyBulletX[i] + 5, enemyBulletY[i])))
        {
          // the second player blocks bullets flying against the direction it faces while in state 2 or 6
          if ((j != 1) || ((playerState[1] != 2) && (playerState[1] != 6)) || (enemyBulletDir[i] != facingDir[1])) {
            if (enemyBulletDir[i] == 0)
            {
              if (checkTileCollision(playerX[j] - 10, playerY[j], j)) {
                playerX[j] -= 5;
              }
            }
            else if (checkTileCollision(playerX[j] + 10, playerY[j], j)) {
              playerX[j] += 5;
            }
            takeDamage(j);
          }
          enemyBulletX[i] = -16;
        }
      }
      // Bullets also stop at rising blocks, doors and traps, even after they have moved out of the
      // way.
      for (int j = 0; j < platformX.length; j++) {
        if (rectOverlaps(enemyBulletX[i], enemyBulletY[i] - 5, enemyBulletX[i] + 5, enemyBulletY[i], platformX[j], platformY[j], platformX[j] + 16, platformY[j] + 48 - riseOffsets[j])) {
          enemyBulletX[i] = -16;
        }
      }
      for (int j = 0; j < doorX.length; j++) {
        if (rectOverlaps(enemyBulletX[i], enemyBulletY[i] - 5, enemyBulletX[i] + 5, enemyBulletY[i], doorX[j], doorY[j], doorX[j] + 16, doorY[j] + 48 - doorAnim[j])) {
          enemyBulletX[i] = -16;
        }
      }
      for (int j = 0; j < trapX.length; j++) {
        if (rectOverlaps(enemyBulletX[i], enemyBulletY[i] - 5, enemyBulletX[i] + 5, enemyBulletY[i], trapX[j], trapY[j], trapX[j] + 16, trapY[j] + 48 - trapOffsets[j])) {
          enemyBulletX[i] = -16;
        }
      }
    }
    if (pickupX != null)
    {
      for (int i = 0; i < pickupX.length; i++) {
        for (int j = 0; j < playerX.length; j++) {
          if (rectOverlaps(playerX[j] - (characterFrames[j][0][2] >> 1), playerY[j] - characterFrames[j][0][3], playerX[j] + (characterFrames[j][0][2] >> 1), playerY[j], pickupX[i], pickupY[i], pickupX[i] + 16, pickupY[i] + 16)) {
            takePickup(j, i, false);
          }
        }
      }
    }
    // A player whose feet probe is blocked while canFall is set is over a pit. The player then
    // sinks one pixel per frame. Once the sunk depth exceeds the current frame's height, the
    // player goes to state 7 with no lives. Example: a 31-pixel standing frame is gone after 32
    // frames.
    for (int i = 0; i < playerX.length; i++)
    {
      if ((checkTileCollision(playerX[i], playerY[i] + 1, i)) || (!canFall) || (playerState[i] == 7)) {
        continue;
      }
      dead[i] = true;
      moveDirection[i] = 4;
      actionState[i] = 4;
      fallCounts[i] += 1;
      animStep[i] = 0;
      playerState[i] = 0;
      if (fallCounts[i] <= characterFrames[i][spriteFrame[i]][3]) {
        continue;
      }
      canFall = false;
      lifeCount[i] = 0;
      animStep[i] = 0;
      playerState[i] = 7;
    }
    // Reaching the exit has priority over game over, and each flag is raised only once until the
    // overlay that handles it clears it.
    if (isExit(playerX[0], playerY[0]) && isExit(playerX[1], playerY[1]) && isExit(playerX[2], playerY[2]) && (!levelEnded)) {
      levelEnded = true;
    } else if ((playerState[0] == 7) && (playerState[1] == 7) && (playerState[2] == 7) && (!gameOver)) {
      gameOver = true;
    }
  }
  
  /**
   * Puts the pickup into the first empty HUD slot of player paramInt1, and does nothing if that
   * player's slots are full. Pickup kinds 0-2 can be picked up only by the matching player (0 by
   * player 0, and so on). Kinds 3-5 can be picked up by anyone.
   */
  private void takePickup(int paramInt1, int paramInt2, boolean paramBoolean)
  {
    int i = -1;
    for (int j = 0; j < hudSlots[paramInt1].length; j++) {
      if (hudSlots[paramInt1][j] == -100)
      {
        i = j;
        break;
      }
    }
    if (i == -1) {
      return;
    }
    // Key pickups (value 6 and up) skip the pickup-kind checks because paramInt2 is not a
    // pickup index.
    if (paramBoolean && (paramInt2 >= 6)) {
      hudSlots[paramInt1][i] = paramInt2;
      keyX[paramInt2 - 6] = -100;
      bonusSound.play();
      return;
    }
    // Kinds 0-2 go only to their own player. A mismatch leaves the slot empty, because the second
    // switch has no cases for 0-2.
    switch (paramInt1)
    {
    case 0: 
      switch (pickupKinds[paramInt2])
      {
      case 0: 
        hudSlots[paramInt1][i] = 0;
        pickupX[paramInt2] = -100;
        bonusSound.play();
      }
      break;
    case 1: 
      switch (pickupKinds[paramInt2])
      {
      case 1: 
        hudSlots[paramInt1][i] = 1;
        pickupX[paramInt2] = -100;
        bonusSound.play();
      }
      break;
    case 2: 
      switch (pickupKinds[paramInt2])
      {
      case 2: 
        hudSlots[paramInt1][i] = 2;
        pickupX[paramInt2] = -100;
        bonusSound.play();
      }
      break;
    }
    switch (pickupKinds[paramInt2])
    {
    case 3: 
      hudSlots[paramInt1][i] = 3;
      pickupX[paramInt2] = -100;
      bonusSound.play();
      break;
    case 4: 
      hudSlots[paramInt1][i] = 4;
      pickupX[paramInt2] = -100;
      bonusSound.play();
      break;
    case 5: 
      hudSlots[paramInt1][i] = 5;
      pickupX[paramInt2] = -100;
      bonusSound.play();
    }
  }
  
  /**
   * Rebuilds the whole tile buffer, 10 columns by 9 rows from (cameraTileX, cameraTileY). Tile 0
   * is left as background colour. scrollY returns to -16, and scrollX keeps its value.
   */
  private void redrawLevel()
  {
    backgroundGraphics.setColor(bgColors[bgColorIndex]);
    backgroundGraphics.fillRect(0, 0, 160, 144);
    scrollY = -16;
    frameGraphics.setClip(0, 0, 160, 144);
    for (int i = 0; i < 9; i++) {
      for (int j = 0; j < 10; j++) {
        short tile;
        if ((tile = levelTile(cameraTileX + j, cameraTileY + i)) != 0) {
          drawFrame(backgroundGraphics, tileSheet, tileFrames[tile - 1], j << 4, i << 4, 0);
        }
      }
    }
  }
  
  /**
   * The buffer cannot be drawn onto itself, so it is drawn shifted one tile into frameBuffer,
   * copied back, and then only the new edge column is painted. The other three scrollTiles methods
   * follow the same steps for their edges.
   */
  private void scrollTilesLeft()
  {
    cameraTileX--;
    frameGraphics.setClip(0, 0, 160, 144);
    frameGraphics.drawImage(backgroundImage, 16, 0, 0);
    backgroundGraphics.drawImage(frameBuffer, 0, 0, 0);
    backgroundGraphics.setColor(bgColors[bgColorIndex]);
    backgroundGraphics.fillRect(0, 0, 16, 144);
    for (int i = 0; i < 9; i++) {
      short tile;
      if ((tile = levelTile(cameraTileX, cameraTileY + i)) != 0) {
        drawFrame(backgroundGraphics, tileSheet, tileFrames[tile - 1], 0, i << 4, 0);
      }
    }
  }
  
  private void scrollTilesRight()
  {
    cameraTileX++;
    frameGraphics.setClip(0, 0, 160, 144);
    frameGraphics.drawImage(backgroundImage, -16, 0, 0);
    backgroundGraphics.drawImage(frameBuffer, 0, 0, 0);
    backgroundGraphics.setColor(bgColors[bgColorIndex]);
    backgroundGraphics.fillRect(144, 0, 16, 144);
    for (int i = 0; i < 9; i++) {
      short tile;
      if ((tile = levelTile(cameraTileX + 10 - 1, cameraTileY + i)) != 0) {
        drawFrame(backgroundGraphics, tileSheet, tileFrames[tile - 1], 144, i << 4, 0);
      }
    }
  }
  
  private void scrollTilesUp()
  {
    cameraTileY--;
    frameGraphics.setClip(0, 0, 160, 144);
    frameGraphics.drawImage(backgroundImage, 0, 16, 0);
    backgroundGraphics.drawImage(frameBuffer, 0, 0, 0);
    backgroundGraphics.setColor(bgColors[bgColorIndex]);
    backgroundGraphics.fillRect(0, 0, 160, 16);
    for (int i = 0; i < 10; i++) {
      short tile;
      if ((tile = levelTile(cameraTileX + i, cameraTileY)) != 0) {
        drawFrame(backgroundGraphics, tileSheet, tileFrames[tile - 1], i << 4, 0, 0);
      }
    }
  }
  
  private void scrollTilesDown()
  {
    cameraTileY++;
    frameGraphics.setClip(0, 0, 160, 144);
    frameGraphics.drawImage(backgroundImage, 0, -16, 0);
    backgroundGraphics.drawImage(frameBuffer, 0, 0, 0);
    backgroundGraphics.setColor(bgColors[bgColorIndex]);
    backgroundGraphics.fillRect(0, 128, 160, 16);
    for (int i = 0; i < 10; i++) {
      short tile;
      if ((tile = levelTile(cameraTileX + i, cameraTileY + 9 - 1)) != 0) {
        drawFrame(backgroundGraphics, tileSheet, tileFrames[tile - 1], i << 4, 128, 0);
      }
    }
  }
  
  /**
   * Tiles are 16 pixels on a side. The arithmetic shift rounds negative coordinates down.
   */
  private static int tileCol(int paramInt)
  {
    return paramInt >> 4;
  }
  
  private static int tileRow(int paramInt)
  {
    return paramInt >> 4;
  }
  
  /**
   * Gravity for one player. The probe sits jumpSpeeds >> 2 pixels below the feet. While it is free
   * the player falls faster, up to 12 pixels a tick. When it is blocked during a fall, the feet
   * snap to the tile line: y 94 at speed 12 gives (94 + 3) >> 4 << 4 = 96. Player 0 has its own
   * branch that does not fall while holding a ladder. Players 1 and 2 restart state 0 every
   * falling tick, unless the third character carries a spring.
   */
  private void updatePlayerPhysics(int paramInt)
  {
    if (paramInt == 0)
    {
      if (checkTileCollision(playerX[paramInt], playerY[paramInt] + (jumpSpeeds[paramInt] >> 2), paramInt) && !onLadder[paramInt])
      {
        if (jumpSpeeds[paramInt] < 48) {
          jumpSpeeds[paramInt] += 2;
        }
        actionState[paramInt] = 6;
        return;
      }
      if (onLadder[paramInt] && ((playerState[paramInt] == 3) || (playerState[paramInt] == 4)))
      {
        if ((actionState[paramInt] != 2) && checkTileCollision(playerX[paramInt], playerY[paramInt] + (jumpSpeeds[paramInt] >> 2), paramInt))
        {
          if (jumpSpeeds[paramInt] < 48) {
            jumpSpeeds[paramInt] += 2;
          }
          actionState[paramInt] = 6;
          return;
        }
      }
      else if ((actionState[paramInt] == 6) && !checkTileCollision(playerX[paramInt], playerY[paramInt] + (jumpSpeeds[paramInt] >> 2), paramInt))
      {
        actionState[paramInt] = 4;
        playerY[paramInt] = playerY[paramInt] + (jumpSpeeds[paramInt] >> 2) >> 4 << 4;
        jumpSpeeds[paramInt] = 4;
        if (moveDirection[paramInt] != 4)
        {
          animStep[paramInt] = 0;
          playerState[paramInt] = 1;
          return;
        }
        animStep[paramInt] = 0;
        playerState[paramInt] = 0;
      }
      return;
    }
    if (checkTileCollision(playerX[paramInt], playerY[paramInt] + (jumpSpeeds[paramInt] >> 2), paramInt) && (!onLadder[paramInt] || (actionState[paramInt] == 6)))
    {
      if (jumpSpeeds[paramInt] < 48) {
        jumpSpeeds[paramInt] += 2;
      }
      actionState[paramInt] = 6;
      if ((paramInt == 2) && (heldItemIndex != -1))
      {
        playerState[paramInt] = 2;
        // A carrying third character keeps a fixed mid-animation step, count × 2. For state 2 {4,
        // 2, 0} that is step 4, frame 5.
        animStep[paramInt] = animationTable[paramInt][playerState[paramInt]][1] << 1;
        return;
      }
      animStep[paramInt] = 0;
      playerState[paramInt] = 0;
      return;
    }
    if (actionState[paramInt] == 6)
    {
      actionState[paramInt] = 4;
      playerY[paramInt] = playerY[paramInt] + (jumpSpeeds[paramInt] >> 2) >> 4 << 4;
      jumpSpeeds[paramInt] = 4;
      if (moveDirection[paramInt] != 4)
      {
        if ((paramInt == 2) && (heldItemIndex != -1))
        {
          playerState[paramInt] = 6;
          animStep[paramInt] = animationTable[paramInt][playerState[paramInt]][1] << 1;
          return;
        }
        animStep[paramInt] = 0;
        playerState[paramInt] = 1;
        return;
      }
      if ((paramInt == 2) && (heldItemIndex != -1))
      {
        playerState[paramInt] = 2;
        animStep[paramInt] = animationTable[paramInt][playerState[paramInt]][1] << 1;
        return;
      }
      animStep[paramInt] = 0;
      playerState[paramInt] = 0;
    }
  }
  
  /**
   * Has no effect while shieldTimer is running. A life is lost only after 30 invulnerable ticks,
   * which tickHurtTimer counts. At 0 lives the player switches to state 7 with its lying frame.
   */
  private void takeDamage(int paramInt)
  {
    if (shieldTimer != -100) {
      return;
    }
    if (hurtTimers[paramInt] >= 30)
    {
      playerHurtSound.play();
      lifeCount[paramInt] -= 1;
      hurtTimers[paramInt] = 0;
    }
    if (lifeCount[paramInt] <= 0)
    {
      animStep[paramInt] = 0;
      playerState[paramInt] = 7;
      // The second character's down frames are fixed entries, 32 or 33.
      if (paramInt == 1)
      {
        spriteFrame[1] = (32 + facingDir[paramInt]);
        return;
      }
      spriteFrame[paramInt] = ((facingDir[paramInt] << 4) + animationTable[paramInt][playerState[paramInt]][0]);
    }
  }
  
  private void tickJump()
  {
    // Called only while player 0 is active. The positive timer keeps actionState at 5, so
    // updatePlayer keeps lifting the player after physics has set a fall.
    if (jumpTimer > 0)
    {
      actionState[0] = 5;
      jumpTimer -= 1;
    }
  }
  
  private void drawBackdrop(Graphics paramGraphics)
  {
    // The play area is 128x128 below a 16-pixel HUD strip, and everything outside it is clipped.
    // Example: with scrollX -16, map column cameraTileX + 1 appears at screen x 0.
    paramGraphics.setClip(0, 0, 128, 128);
    drawImage(paramGraphics, backgroundImage, scrollX, 16 + scrollY, 0);
  }
  
  private void drawLevelTitle(Graphics paramGraphics)
  {
    // The caption stays for 31 frames, including the frame on which it is cleared.
    if (messageTimer < 30) {
      messageTimer += 1;
    } else {
      messageTimer = 0;
      showMessage = false;
    }
    whiteFont.drawString(paramGraphics, "ГЛАВА " + (level + 1), 64, 64, 33);
  }
  
  /**
   * advanceFrame runs once per pickup, so shared animation speeds up with the number of pickups in
   * the level.
   */
  private void drawPickups(Graphics paramGraphics) {
    if (pickupX == null) {
      return;
    }
    for (int i = 0; i < pickupX.length; i++) {
      advanceFrame();
      if (pickupStates[i] != -100)
      {
        switch (pickupKinds[i])
        {
        case 0: 
          // The magnet pickup's fourth frame is drawn one pixel left and three pixels lower.
          if (animFrame != 3) {
            drawFrame(paramGraphics, pickupImage, magnetFrames[animFrame], toScreenX(pickupX[i]), toScreenY(pickupY[i]), 33);
          } else {
            drawFrame(paramGraphics, pickupImage, magnetFrames[animFrame], toScreenX(pickupX[i] - 1), toScreenY(pickupY[i]) + 3, 33);
          }
          break;
        case 1: 
          drawFrame(paramGraphics, pickupImage, revivalFrames[animFrame], toScreenX(pickupX[i]) + spriteOffsets[pickupKinds[i]][animFrame], toScreenY(pickupY[i]), 33);
          break;
        case 2: 
          drawFrame(paramGraphics, pickupImage, speedFrames[animFrame], toScreenX(pickupX[i]) + spriteOffsets[pickupKinds[i]][animFrame], toScreenY(pickupY[i]), 36);
          break;
        case 3: 
          drawFrame(paramGraphics, pickupImage, lifeFrames[animFrame], toScreenX(pickupX[i]), toScreenY(pickupY[i]), 36);
          break;
        case 4: 
          drawFrame(paramGraphics, pickupImage, shieldFrames[animFrame], toScreenX(pickupX[i]), toScreenY(pickupY[i]), 36);
          break;
        case 5: 
          drawFrame(paramGraphics, pickupImage, freezeFrames[animFrame], toScreenX(pickupX[i]) + spriteOffsets[pickupKinds[i]][animFrame], toScreenY(pickupY[i]), 36);
        }
      }
    }
  }
  
  private void drawBricks(Graphics paramGraphics) {
    paramGraphics.setClip(0, 0, 128, 128);
    if ((brickX == null) || (brickBroken == null)) {
      return;
    }
    for (int i = 0; i < brickX.length; i++) {
      if (brickBroken[i] == 0) {
        paramGraphics.drawImage(brickImage, toScreenX(brickX[i]), toScreenY(brickY[i]), 36);
      } else {
        drawFrame(paramGraphics, brickImage, brickFrames[2], toScreenX(brickX[i]), toScreenY(brickY[i]), 36);
      }
    }
  }
  
  /**
   * Retracting traps move up one pixel per frame and disappear at 48. Armed traps cycle their
   * counter through 0-3.
   */
  private void updateTrapAnim() {
    for (int i = 0; i < trapX.length; i++)
    {
      if (trapState[i] == 2)
      {
        trapOffsets[i] += 1;
        if (trapOffsets[i] >= 48) {
          trapState[i] = 0;
        }
      }
      if (trapState[i] == 1) {
        if (trapFrames2[i] < 3) {
          trapFrames2[i] += 1;
        } else {
          trapFrames2[i] = 0;
        }
      }
    }
  }
  
  /**
   * Switch i is drawn beside trap i. The trap is drawn inside its own 16x48 clip, so a retracting
   * image slides up out of view. The play-area clip is restored after each trap.
   */
  private void drawTraps(Graphics paramGraphics) {
    flashTimer += 1;
    if (flashTimer > 70) {
      flashTimer = 0;
    }
    for (int i = 0; i < trapX.length; i++)
    {
      if (trapState[i] == 1)
      {
        drawFrame(paramGraphics, switchImage, switchFrames[(level >> 2)][0], toScreenX(switchX[i]), toScreenY(switchY[i]), 0);
        if (flashTimer > 50)
        {
          paramGraphics.setColor(16776960);
          paramGraphics.drawLine(toScreenX(switchX[i] + 8), toScreenY(switchY[i]) - 6, toScreenX(switchX[i] + 8), toScreenY(switchY[i]) + 6);
          paramGraphics.drawLine(toScreenX(switchX[i] + 4), toScreenY(switchY[i]), toScreenX(switchX[i] + 12), toScreenY(switchY[i]));
        }
      }
      else
      {
        drawFrame(paramGraphics, switchImage, switchFrames[(level >> 2)][1], toScreenX(switchX[i]), toScreenY(switchY[i]), 0);
      }
      paramGraphics.setClip(toScreenX(trapX[i]), toScreenY(trapY[i]), 16, 48);
      if (trapState[i] != 1) {
        paramGraphics.drawImage(trapImage, toScreenX(trapX[i]), toScreenY(trapY[i]) - trapOffsets[i], 0);
      } else {
        drawFrame(paramGraphics, trapImage, trapFrames[(trapFrames2[i] >> 1)], toScreenX(trapX[i]), toScreenY(trapY[i]), 0);
      }
      paramGraphics.setClip(0, 0, 128, 128);
    }
  }
  
  /**
   * An opening door slides one pixel per frame and becomes open after 48 frames.
   */
  private void updateDoors() {
    for (int i = 0; i < doorX.length; i++) {
      if (doorState[i] == 2) {
        doorAnim[i] += 1;
        if (doorAnim[i] >= 48) {
          doorState[i] = 1;
        }
      }
    }
  }
  
  /**
   * Key i, door i and lock i share an index. Collected keys sit at x -100, off screen.
   */
  private void drawKeys(Graphics paramGraphics) {
    for (int i = 0; i < keyX.length; i++)
    {
      drawFrame(paramGraphics, keyImage, keyFrames[i], toScreenX(keyX[i]), toScreenY(keyY[i]), 0);
      paramGraphics.setClip(toScreenX(doorX[i]), toScreenY(doorY[i]), 16, 48);
      paramGraphics.drawImage(risingBlockImage, toScreenX(doorX[i]), toScreenY(doorY[i]) - doorAnim[i], 0);
      paramGraphics.setClip(0, 0, 128, 128);
      drawFrame(paramGraphics, lockImage, lockFrames[i], toScreenX(lockX[i]), toScreenY(lockY[i]), 0);
    }
  }
  
  /**
   * After 30 frames the level number advances and is saved. Levels 4, 8 and 12 start a new world
   * and return to GameState with a section number instead of loading the next map.
   */
  private void drawLevelComplete(Graphics paramGraphics)
  {
    if (chapterFrameTimer < 30)
    {
      chapterFrameTimer += 1;
      whiteFont.drawString(paramGraphics, "Глава " + (level + 1) + " пройдена!", 64, 64, 33);
    } else {
      chapterFrameTimer = 0;
      levelEnded = false;
      level += 1;
      saveGame();
      hasSave = false;
      if (level == 4) {
        loadMenuImages();
        screenState = 0;
        GameState.screen = 6;
        GameState.setSection(2);
        return;
      }
      if (level == 8) {
        loadMenuImages();
        screenState = 0;
        GameState.screen = 6;
        GameState.setSection(3);
        return;
      }
      if (level == 12) {
        loadMenuImages();
        screenState = 0;
        GameState.screen = 6;
        GameState.setSection(5);
        System.out.println("aaaaaaaaa");
        return;
      }
      loadLevel(level);
      redrawLevel();
    }
  }
  
  /**
   * While sinking, the clip removes the part of the sprite below the pit surface as it is drawn
   * fallCounts lower, so it seems to sink. Alive players blink on even hurt ticks, and players in
   * state 7 are not drawn.
   */
  private void drawThirdPlayer(Graphics paramGraphics) {
    if (dead[2]) {
      if (playerState[2] != 7)
      {
        paramGraphics.setClip(toScreenX(playerX[2] + playerOffsetsX[((facingDir[2] << 4) + animationTable[2][playerState[2]][0] + (animStep[2] >> 2))]) - (player3Frames[spriteFrame[2]][2] >> 1), toScreenY(playerY[2]) + fallCounts[2] - player3Frames[0][3], player3Frames[spriteFrame[2]][2], player3Frames[spriteFrame[2]][3] - fallCounts[2]);
        drawFrame(paramGraphics, player3Sprite, player3Frames[spriteFrame[2]], toScreenX(playerX[2] + playerOffsetsX[((facingDir[2] << 4) + animationTable[2][playerState[2]][0] + (animStep[2] >> 2))]), toScreenY(playerY[2]) + fallCounts[2], 33);
      } else {
        return;
      }
    }
    else {
      if ((hurtTimers[2] < 30) && (hurtTimers[2] % 2 == 0) || (playerState[2] == 7)) {
        return;
      }
      drawFrame(paramGraphics, player3Sprite, player3Frames[spriteFrame[2]], toScreenX(playerX[2] + playerOffsetsX[spriteFrame[2]]), toScreenY(playerY[2]), 33);
    }
  }
  
  private void drawFirstPlayer(Graphics paramGraphics) {
    if (dead[0]) {
      if (playerState[0] != 7)
      {
        paramGraphics.setClip(toScreenX(playerX[0]) - (player1Frames[spriteFrame[0]][2] >> 1), toScreenY(playerY[0]) + fallCounts[0] - player1Frames[0][3], player1Frames[spriteFrame[0]][2], player1Frames[spriteFrame[0]][3] - fallCounts[0]);
        drawFrame(paramGraphics, player1Sprite, player1Frames[spriteFrame[0]], toScreenX(playerX[0]), toScreenY(playerY[0] + fallCounts[0]), 33);
      } else {
        return;
      }
    }
    else {
      if ((hurtTimers[0] < 30) && (hurtTimers[0] % 2 == 0) || (playerState[0] == 7)) {
        return;
      }
      drawFrame(paramGraphics, player1Sprite, player1Frames[spriteFrame[0]], toScreenX(playerX[0]), toScreenY(playerY[0]), 33);
    }
  }
  
  /**
   * Enemy movement and animation are advanced here, once per frame, before drawing.
   */
  private void drawEnemies(Graphics paramGraphics) {
    updateEnemyPatrol();
    for (int i = 0; i < enemyPosX.length; i++)
    {
      if (enemyVariant[i] == 0) {
        drawFrame(paramGraphics, enemySprite, enemyFramesA[frameIndex[i]], toScreenX(enemyPosX[i]), toScreenY(enemyPosY[i]), 33);
      } else {
        drawFrame(paramGraphics, enemyBossSprite, altEnemyFrames[frameIndex[i]], toScreenX(enemyPosX[i]), toScreenY(enemyPosY[i]), 33);
      }
    }
  }
  
  /**
   * Bullets are moved before they are drawn, so a bullet removed this tick is not shown.
   */
  private void drawEnemyBullets(Graphics paramGraphics) {
    updateEnemyBullets();
    for (int i = 0; i < enemyBulletX.length; i++) {
      if (enemyBulletX[i] != -16) {
        paramGraphics.drawImage(fireImage, toScreenX(enemyBulletX[i]), toScreenY(enemyBulletY[i]), 0);
      }
    }
  }
  
  /**
   * Shooters look different per world index. Each one fires through spawnEnemyBullet when its
   * timer passes 30.
   */
  private void drawObjects(Graphics paramGraphics)
  {
    drawEnemyBullets(paramGraphics);
    for (int i = 0; i < objectX.length; i++)
    {
      switch (level >> 2)
      {
      case 0: 
        paramGraphics.drawImage(fireObjectImage, toScreenX(objectX[i]), toScreenY(objectY[i]), 0);
        break;
      case 1: 
        drawFrame(paramGraphics, fireObjectImage, objectFrames[objectDirs[i]], toScreenX(objectX[i]), toScreenY(objectY[i]) + 16, 36);
        break;
      case 2: 
        drawFrame(paramGraphics, fireObjectImage, bossFrames[objectDirs[i]], toScreenX(objectX[i]), toScreenY(objectY[i]) + 16, 33);
      }
      if (fireTimers[i] < 30)
      {
        fireTimers[i] += 1;
      }
      else
      {
        spawnEnemyBullet(i);
        fireTimers[i] = 0;
      }
    }
  }
  
  /**
   * Layers are drawn back to front into frameBuffer, with the movement of platforms, traps, doors,
   * enemies and springs mixed in. Contacts are then resolved, and the HUD and captions are drawn
   * on top. The screen only ever receives the finished image.
   */
  private void renderFrame(Graphics paramGraphics)
  {
    drawBackdrop(frameGraphics);
    updatePlatforms();
    drawPlatforms(frameGraphics);
    drawBricks(frameGraphics);
    updateTrapAnim();
    drawTraps(frameGraphics);
    updateDoors();
    drawKeys(frameGraphics);
    drawPickups(frameGraphics);
    drawEnemies(frameGraphics);
    drawPlayers(frameGraphics);
    drawObjects(frameGraphics);
    if (gameOver) {
      drawGameOver(frameGraphics);
    }
    resolveContacts();
    drawHud(frameGraphics);
    if (showMessage) {
      drawLevelTitle(frameGraphics);
    }
    if (levelEnded) {
      drawLevelComplete(frameGraphics);
    }
    paramGraphics.drawImage(frameBuffer, 0, 0, 0);
  }
  
  /**
   * After 30 frames play returns to the main menu. hasSave is cleared so a later start reloads the
   * level.
   */
  private void drawGameOver(Graphics paramGraphics) {
    if (endTimer < 30) {
      endTimer += 1;
    } else {
      loadMenuImages();
      GameState.selectedItem = 0;
      screenState = 0;
      GameState.firstItem = 0;
      GameState.screen = 1;
      hasSave = false;
      endTimer = 0;
    }
    whiteFont.drawString(paramGraphics, "! ИГРА ОКОНЧЕНА !", 64, 64, 33);
  }
  
  /**
   * The active player is drawn last so it stays on top. The spring layer lies between the others.
   */
  private void drawPlayers(Graphics paramGraphics) {
    switch (activePlayer)
    {
    case 0: 
      drawSecondPlayer(paramGraphics);
      drawSprings(paramGraphics);
      drawThirdPlayer(paramGraphics);
      drawFirstPlayer(paramGraphics);
      break;
    case 1: 
      drawSprings(paramGraphics);
      drawThirdPlayer(paramGraphics);
      drawFirstPlayer(paramGraphics);
      drawSecondPlayer(paramGraphics);
      break;
    case 2: 
      drawFirstPlayer(paramGraphics);
      drawSecondPlayer(paramGraphics);
      drawSprings(paramGraphics);
      drawThirdPlayer(paramGraphics);
    }
  }
  
  /**
   * Player j's HUD column starts 42j pixels right. Its four slots form a 2x2 grid at x 23 or 34
   * and y 2 or 8; player 1's slot 2 is at (76, 2). Lives are red dots going upward, 5 pixels
   * apart. Status marks float above living players: the magnet only over player 0, speed only over
   * player 2, and freeze and shield over each living player.
   */
  private void drawHud(Graphics paramGraphics) {
    drawFrame(paramGraphics, hudImage, hudIcons[0], 0, 0, 0);
    paramGraphics.setColor(12831011);
    switch (activePlayer)
    {
    case 0: 
      paramGraphics.drawRect(6, 1, 13, 13);
      drawFrame(paramGraphics, hudImage, hudIcons[1], 7, 2, 0);
      break;
    case 1: 
      paramGraphics.drawRect(48, 1, 13, 13);
      drawFrame(paramGraphics, hudImage, hudIcons[2], 49, 2, 0);
      break;
    case 2: 
      paramGraphics.drawRect(91, 1, 13, 13);
      drawFrame(paramGraphics, hudImage, hudIcons[3], 92, 2, 0);
      break;
    }
    
    for (int j = 0; j < playerX.length; j++)
    {
      for (int k = 0; k < hudSlots[j].length; k++)
      {
        if (hudSlots[j][k] != -100)
        {
          int m;
          if ((j != activePlayer) || (selectedSlot[activePlayer] != k)) {
            m = 4 + hudSlots[j][k];
          } else {
            m = 13 + hudSlots[j][k];
          }
          switch (k)
          {
          case 0: 
            drawFrame(paramGraphics, hudImage, hudIcons[m], 23 + 42 * j, 2, 0);
            break;
          case 1: 
            drawFrame(paramGraphics, hudImage, hudIcons[m], 23 + 42 * j, 8, 0);
            break;
          case 2: 
            drawFrame(paramGraphics, hudImage, hudIcons[m], 34 + 42 * j, 2, 0);
            break;
          case 3: 
            drawFrame(paramGraphics, hudImage, hudIcons[m], 34 + 42 * j, 8, 0);
          }
        }
      }
      paramGraphics.setColor(16711680);
      for (int k = 0; k < lifeCount[j]; k++) {
        if (j != 2) {
          paramGraphics.fillRect(2 + 42 * j, 2 + 5 * (2 - k), 2, 2);
        } else {
          paramGraphics.fillRect(3 + 42 * j, 2 + 5 * (2 - k), 2, 2);
        }
      }
      if (lifeCount[j] > 0)
      {
        if ((magnetTimer != -100) && (j == 0)) {
          drawFrame(paramGraphics, hudImage, hudIcons[13], toScreenX(playerX[j]), toScreenY(playerY[j]) - characterFrames[j][spriteFrame[j]][3] - 2, 33);
        }
        if (freezeTimer != -100) {
          drawFrame(paramGraphics, hudImage, hudIcons[18], toScreenX(playerX[j]) - 12, toScreenY(playerY[j]) - characterFrames[j][spriteFrame[j]][3] - 2, 33);
        }
        if (shieldTimer != -100) {
          drawFrame(paramGraphics, hudImage, hudIcons[17], toScreenX(playerX[j]) + 12, toScreenY(playerY[j]) - characterFrames[j][spriteFrame[j]][3] - 2, 33);
        }
        if ((speedTimer != -100) && (j == 2)) {
          drawFrame(paramGraphics, hudImage, hudIcons[15], toScreenX(playerX[j]), toScreenY(playerY[j]) - characterFrames[j][spriteFrame[j]][3] - 2, 33);
        }
      }
    }
  }
  
  /**
   * Touched blocks rise one pixel per frame until they reach 48.
   */
  private void updatePlatforms() {
    for (int i = 0; i < platformX.length; i++)
    {
      if (platformHit[i] == 1)
      {
        riseOffsets[i] += 1;
        if (riseOffsets[i] >= 48) {
          platformHit[i] = 0;
        }
      }
    }
  }
  
  /**
   * Each block is drawn in a 16x48 clip, so the raised part disappears above its slot.
   */
  private void drawPlatforms(Graphics paramGraphics) {
    for (int i = 0; i < platformX.length; i++)
    {
      paramGraphics.setClip(toScreenX(platformX[i]), toScreenY(platformY[i]), 16, 48);
      paramGraphics.drawImage(risingBlockImage, toScreenX(platformX[i]), toScreenY(platformY[i]) - riseOffsets[i], 0);
      paramGraphics.setClip(0, 0, 128, 128);
    }
    paramGraphics.setClip(0, 0, 128, 128);
  }
  
  /**
   * A carried spring is hidden while the third character climbs or sinks.
   */
  private void drawSprings(Graphics paramGraphics) {
    updateSpring();
    for (int i = 0; i < springX.length; i++) {
      if ((heldItemIndex != i) || ((playerState[2] != 5) && !dead[2])) {
        paramGraphics.drawImage(springImage, toScreenX(springX[i]), toScreenY(springY[i]), 33);
      }
    }
  }
  
  private void drawSecondPlayer(Graphics paramGraphics)
  {
    if (dead[1]) {
      if (playerState[1] != 7)
      {
        paramGraphics.setClip(toScreenX(playerX[1]) - (player2Frames[spriteFrame[1]][2] >> 1), toScreenY(playerY[1]) + fallCounts[1] - player2Frames[0][3], player2Frames[spriteFrame[1]][2], player2Frames[spriteFrame[1]][3] - fallCounts[1]);
        drawFrame(paramGraphics, player2Sprite, player2Frames[spriteFrame[1]], toScreenX(playerX[1]), toScreenY(playerY[1] + fallCounts[1]), 33);
      } else {
        return;
      }
    }
    else {
      if ((hurtTimers[1] < 30) && (hurtTimers[1] % 2 == 0) || (playerState[1] == 7)) {
        return;
      }
      if (playerState[1] == 7)
      {
        drawFrame(paramGraphics, player2Sprite, player2Frames[spriteFrame[1]], toScreenX(playerX[1]), toScreenY(playerY[1]), 33);
        return;
      }
      drawFrame(paramGraphics, player2Sprite, player2Frames[spriteFrame[1]], toScreenX(playerX[1]), toScreenY(playerY[1]), 33);
    }
  }
  
  /**
   * The current player stops walking and climbing but keeps any fall. The camera pans at 10 pixels
   * per tick, and the selection moves to the next player not in state 7, wrapping from 2 to 0. The
   * search stops once gameOver is set.
   */
  private void switchPlayer()
  {
    moveDirection[activePlayer] = 4;
    if (actionState[activePlayer] != 6) {
      actionState[activePlayer] = 4;
    }
    jumpTimer = 0;
    if (playerState[activePlayer] == 1)
    {
      setPlayerState(0, activePlayer);
    }
    else if (playerState[activePlayer] == 6)
    {
      setPlayerState(2, activePlayer);
      animStep[activePlayer] = ((animationTable[activePlayer][playerState[activePlayer]][1] << 2) - 1);
    }
    xReached = false;
    yReached = false;
    pressDelay = 10;
    do
    {
      if (activePlayer > 2) {
        break;
      }
      if (gameOver) {
        break;
      }
      activePlayer += 1;
      if (activePlayer > 2) {
        activePlayer = 0;
      }
      if ((playerState[activePlayer] == 7) && (activePlayer < 2)) {
        activePlayer += 1;
      }
    } while (playerState[activePlayer] == 7);
  }
  
  /**
   * Row-major, 32 tiles per row, with no range check. Callers keep the camera tiles inside the
   * map.
   */
  private static short levelTile(int paramInt1, int paramInt2)
  {
    return (short)levelData[(paramInt2 << 5) + paramInt1];
  }
  
  /**
   * Converts world X to screen X using the buffer origin and scroll. Example: cameraTileX 5,
   * scrollX -16 and x 120 give 120 - 80 - 16 = 24.
   */
  private int toScreenX(int paramInt) {
    return paramInt - (cameraTileX << 4) + scrollX;
  }
  
  /**
   * Adds 16 for the HUD strip. Example: cameraTileY 2, scrollY -16 and y 100 give 68.
   */
  private int toScreenY(int paramInt) {
    return paramInt - (cameraTileY << 4) + scrollY + 16;
  }
  
  /**
   * Compares (left, top, right, bottom) boxes with inclusive edges, so boxes that only touch count
   * as overlapping.
   */
  private static boolean rectOverlaps(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8)
  {
    if (paramInt1 > paramInt7) {
      return false;
    }
    if (paramInt3 < paramInt5) {
      return false;
    }
    if (paramInt2 > paramInt8) {
      return false;
    }
    if (paramInt4 < paramInt6) {
      return false;
    }
    return true;
  }
  
  /**
   * Gameplay keys act on the active player only. Right and left set movement and facing, and also
   * drop a climbing player into a fall. Player 0 starts walking only from rest (actionState 4),
   * and player 1 always starts walking on the right key.
   */
  private void handleKey(int paramInt)
  {
    if (levelEnded) {
      return;
    }
    if ((dead[activePlayer] && (playerState[activePlayer] != 7)) || levelEnded) {
      return;
    }
    switch (paramInt)
    {
    case -5: 
    case Canvas.KEY_NUM9: 
      if (playerState[activePlayer] == 5) {
        return;
      }
      pressSwitch();
      return;
    case -4: 
    case Canvas.KEY_NUM6: 
      moveDirection[activePlayer] = 1;
      facingDir[activePlayer] = 0;
      onLadder[activePlayer] = false;
      if (playerState[activePlayer] == 5) {
        actionState[activePlayer] = 6;
      }
      if (playerState[activePlayer] == 5) {
        return;
      }
      switch (activePlayer)
      {
      case 0: 
        if ((playerState[activePlayer] == 2) || (playerState[activePlayer] == 6)) {
          setPlayerState(6, activePlayer);
        } else if (actionState[0] == 4) {
          setPlayerState(1, activePlayer);
        }
        break;
      case 1: 
        if ((playerState[activePlayer] == 2) || (playerState[activePlayer] == 6)) {
          setPlayerState(6, activePlayer);
        } else {
          setPlayerState(1, activePlayer);
        }
        break;
      case 2: 
        if (heldItemIndex != -1) {
          setPlayerState(6, activePlayer);
        } else {
          setPlayerState(1, activePlayer);
        }
        break;
      }
      return;
    case -3: 
    case Canvas.KEY_NUM4: 
      facingDir[activePlayer] = 1;
      moveDirection[activePlayer] = 0;
      onLadder[activePlayer] = false;
      if (playerState[activePlayer] == 5) {
        actionState[activePlayer] = 6;
      }
      if (playerState[activePlayer] == 5) {
        return;
      }
      switch (activePlayer)
      {
      case 0: 
        if ((playerState[activePlayer] == 2) || (playerState[activePlayer] == 6)) {
          setPlayerState(6, activePlayer);
        } else if (actionState[activePlayer] == 4) {
          setPlayerState(1, activePlayer);
        }
        break;
      case 1: 
        if ((playerState[activePlayer] == 2) || (playerState[activePlayer] == 6)) {
          setPlayerState(6, activePlayer);
        } else if (actionState[activePlayer] == 4) {
          setPlayerState(1, activePlayer);
        }
        break;
      case 2: 
        if (heldItemIndex != -1) {
          setPlayerState(6, activePlayer);
        } else if (actionState[activePlayer] == 4) {
          setPlayerState(1, activePlayer);
        }
        break;
      }
      return;
    case -2: 
    case Canvas.KEY_NUM8: 
      // While player 0 is jumping (state 3 or 4), the down key is ignored for every player.
      if ((playerState[0] == 3) || (playerState[0] == 4)) {
        return;
      }
      moveDirection[activePlayer] = 4;
      // On a ladder, down starts climbing down. Off a ladder, the third character with free hands
      // tries to lift a spring within 4 pixels of its centre, and the spring is then held 25
      // pixels above its feet.
      if (onLadder[activePlayer]) {
        actionState[activePlayer] = 3;
      }
      if ((activePlayer == 2) && (heldItemIndex == -1) && !onLadder[2])
      {
        for (int i = 0; i < springX.length; i++) {
          if (rectOverlaps(playerX[2] - 4, playerY[2] - player3Frames[0][3], playerX[2] + 4, playerY[2], springX[i] - (springImage.getWidth() >> 1), springY[i] - springImage.getHeight(), springX[i] + (springImage.getWidth() >> 1), springY[i])) {
            setPlayerState(2, 2);
            springY[i] = (playerY[2] - 25);
            heldItemIndex = i;
            return;
          }
          heldItemIndex = -1;
        }
        return;
      }
      setPlayerState(2, activePlayer);
      return;
    case -1: 
    case Canvas.KEY_NUM2: 
      moveDirection[activePlayer] = 4;
      // Up starts climbing when a ladder is reachable, ends state 2, and makes the third character
      // put down a carried spring.
      if (isClimbing(activePlayer)) {
        actionState[activePlayer] = 2;
      }
      if (playerState[activePlayer] == 2)
      {
        setPlayerState(0, activePlayer);
        actionState[activePlayer] = 4;
      }
      if ((activePlayer == 2) && (playerState[2] != 5) && (heldItemIndex != -1))
      {
        springY[heldItemIndex] += 25;
        heldItemIndex = -1;
        return;
      }
      break;
    case Canvas.KEY_POUND: 
      loadMenuImages();
      screenState = 0;
      GameState.screen = 1;
      GameState.selectedItem = 0;
      GameState.firstItem = 0;
      // After game over, leaving to the menu also drops the kept session.
      if (gameOver) {
        hasSave = false;
        return;
      }
      break;
    case Canvas.KEY_STAR: 
      return;
    case Canvas.KEY_NUM0: 
      if (selectedSlot[activePlayer] != -100) {
        useSelectedItem();
      }
      break;
    case Canvas.KEY_NUM1: 
      // The diagonal keys are ignored while falling. For player 0 they start a 32-tick jump only
      // from solid ground or from a ladder. For the others they only set state 3, which for the
      // third character is its attack and plays a sound.
      if (((playerState[activePlayer] == 5) && (activePlayer != 0)) || (actionState[activePlayer] == 6)) {
        break;
      }
      if (jumpTimer != 0) {
        return;
      }
      if (activePlayer != 0) {
        moveDirection[activePlayer] = 4;
      }
      if ((activePlayer == 2) && (heldItemIndex != -1)) {
        return;
      }
      // A jump by player 0 from the ground or a ladder gives a 32-tick boost that tickJump
      // converts into upward motion (actionState 5).
      if ((activePlayer == 0) && (!checkTileCollision(playerX[0], playerY[0] + 4, 0) || (onLadder[0] && (playerState[0] != 3) && (playerState[0] != 4))))
      {
        moveDirection[activePlayer] = 0;
        jumpTimer = 32;
      }
      setPlayerState(3, activePlayer);
      if (activePlayer == 2) {
        hitSound.play();
      }
      facingDir[activePlayer] = 1;
      return;
    case Canvas.KEY_NUM3: 
      if (activePlayer != 0) {
        moveDirection[activePlayer] = 4;
      }
      if ((playerState[activePlayer] == 5) && (activePlayer != 0)) {
        break;
      }
      if (actionState[activePlayer] == 6) {
        return;
      }
      if ((activePlayer == 2) && (heldItemIndex != -1)) {
        return;
      }
      if ((activePlayer == 0) && (!checkTileCollision(playerX[0], playerY[0] + 4, 0) || (onLadder[0] && (playerState[0] != 3) && (playerState[0] != 4))))
      {
        moveDirection[activePlayer] = 1;
        jumpTimer = 32;
      }
      setPlayerState(3, activePlayer);
      if (activePlayer == 2) {
        hitSound.play();
      }
      facingDir[activePlayer] = 0;
      return;
    case Canvas.KEY_NUM5: 
      switchPlayer();
      return;
    case Canvas.KEY_NUM7: 
      // Moves the selection forward to the next filled slot. It gives up after wrapping twice and
      // leaves slot 0 selected. Example: slots [0, empty, empty, 3] with slot 1 selected stop at
      // slot 3.
      int j = 0;
      do
      {
        if (selectedSlot[activePlayer] < 3) {
          selectedSlot[activePlayer] += 1;
        } else {
          selectedSlot[activePlayer] = 0;
          j++;
        }
        if (hudSlots[activePlayer][selectedSlot[activePlayer]] != -100) {
          return;
        }
      } while (j != 2);
      return;
    default: 
      break;
    }
  }
  
  private boolean isClimbing(int paramInt) {
    // The probe runs before onLadder is read, because checkTileCollision updates that flag. The
    // only caller passes activePlayer, so both indexes name the same player.
    if (((checkTileCollision(playerX[paramInt], playerY[paramInt] + 1, paramInt)) && onLadder[activePlayer]) || ((checkTileCollision(playerX[paramInt], playerY[paramInt] - 1, paramInt)) && onLadder[activePlayer])) {
      return true;
    }
    return false;
  }
  
  /**
   * Using an item clears its slot and presses the slot-cycle key so the selection moves on. The
   * life item is kept when lives are already full, and the revive item is kept when no downed
   * player is in reach.
   */
  private void useSelectedItem() {
    switch (hudSlots[activePlayer][selectedSlot[activePlayer]])
    {
    case 0: 
      magnetTimer = 0;
      hudSlots[activePlayer][selectedSlot[activePlayer]] = -100;
      handleKey(Canvas.KEY_NUM7);
      return;
    case 1: 
      // Kind 1 can only be held by player 1. It revives player 0 or player 2 when that player's
      // lying box, twice the width of frame 14, overlaps player 1's standing box.
      if ((playerState[0] == 7) && (rectOverlaps(playerX[0] - player1Frames[14][2], playerY[0] - player1Frames[14][3], playerX[0] + player1Frames[14][2], playerY[0], playerX[1] - (player2Frames[0][2] >> 1), playerY[1] - player2Frames[0][3], playerX[1] + (player2Frames[0][2] >> 1), playerY[1])))
      {
        setPlayerState(4, 1);
        playerState[0] = 0;
        lifeCount[0] = 3;
        hudSlots[activePlayer][selectedSlot[activePlayer]] = -100;
        handleKey(Canvas.KEY_NUM7);
        return;
      }
      if ((playerState[2] == 7) && (rectOverlaps(playerX[2] - player1Frames[14][2], playerY[2] - player1Frames[14][3], playerX[2] + player1Frames[14][2], playerY[2], playerX[1] - (player2Frames[0][2] >> 1), playerY[1] - player2Frames[0][3], playerX[1] + (player2Frames[0][2] >> 1), playerY[1]))) {
        setPlayerState(4, 1);
        playerState[2] = 0;
        lifeCount[2] = 3;
        hudSlots[activePlayer][selectedSlot[activePlayer]] = -100;
        handleKey(Canvas.KEY_NUM7);
        return;
      }
      break;
    case 2: 
      speedTimer = 0;
      hudSlots[activePlayer][selectedSlot[activePlayer]] = -100;
      handleKey(Canvas.KEY_NUM7);
      return;
    case 3: 
      if (lifeCount[activePlayer] < 3)
      {
        lifeCount[activePlayer] += 1;
        hudSlots[activePlayer][selectedSlot[activePlayer]] = -100;
        handleKey(Canvas.KEY_NUM7);
        return;
      }
      break;
    case 4: 
      shieldTimer = 0;
      hudSlots[activePlayer][selectedSlot[activePlayer]] = -100;
      handleKey(Canvas.KEY_NUM7);
      return;
    case 5: 
      freezeTimer = 0;
      hudSlots[activePlayer][selectedSlot[activePlayer]] = -100;
      handleKey(Canvas.KEY_NUM7);
      return;
    case 6: 
    case 7: 
    case 8: 
      int i = hudSlots[activePlayer][selectedSlot[activePlayer]] - 6;
      // A key opens its door only while the player's box overlaps the matching lock.
      if (rectOverlaps(playerX[activePlayer] - (characterFrames[activePlayer][0][2] >> 1), playerY[activePlayer] - characterFrames[activePlayer][0][3], playerX[activePlayer] + (characterFrames[activePlayer][0][2] >> 1), playerY[activePlayer], lockX[i], lockY[i], lockX[i] + 16, lockY[i] + 16))
      {
        doorState[i] = 2;
        hudSlots[activePlayer][selectedSlot[activePlayer]] = -100;
        doorSound.play();
        handleKey(Canvas.KEY_NUM7);
      }
      break;
    }
  }
  
  private void pressSwitch()
  {
    // Any of the three players can press a switch, not only the active one. Each is tested with
    // the third character's standing box. The sound plays only when the trap was still armed.
    for (int j = 0; j < switchX.length; j++) {
      for (int k = 0; k < 3; k++) {
        if (rectOverlaps(playerX[k] - (player3Frames[0][2] >> 1), playerY[k] - player3Frames[0][3], playerX[k] + (player3Frames[0][2] >> 1), playerY[k], switchX[j], switchY[j], switchX[j] + switchFrames[(level >> 2)][1][2], switchY[j] + switchFrames[(level >> 2)][1][3])) {
          if (trapState[j] == 1) {
            doorSound.play();
          }
          trapState[j] = 2;
        }
      }
    }
  }
  
  /**
   * Frees menu and level images and calls gc before loading, so the old and new images are never
   * held together. Unless a kept session is resumed, the map and objects are read again. Image
   * names carry the world index. World 1 has separate art for variant enemies; worlds 0 and 2
   * reuse one sheet. Frame tables are chosen to fit each sheet.
   */
  private void loadLevel(int paramInt)
  {
    loading = true;
    titleImage = null;
    titleImage2 = null;
    titleOzImage = null;
    currentTitleImage = null;
    arrowImage = null;
    knobImage = null;
    scrollImage = null;
    softsImage = null;
    logoSound = null;
    backgroundImage = null;
    backgroundGraphics = null;
    tileSheet = null;
    player1Sprite = null;
    player3Sprite = null;
    player2Sprite = null;
    enemySprite = null;
    enemyBossSprite = null;
    if (fromSave == false || (fromSave && hasSave == false)) { 
      levelData = null;
    }
    System.gc();
    hudImage = null;
    pickupImage = null;
    keyImage = null;
    lockImage = null;
    fireObjectImage = null;
    fireImage = null;
    pickupImage = null;
    brickImage = null;
    trapImage = null;
    switchImage = null;
    
    System.gc(); 
    System.out.println("MEMORY ----------->>> "+Runtime.getRuntime().freeMemory());
    
    bgColorIndex = (paramInt >> 2);
    if (fromSave == false || (fromSave && hasSave == false)) {
      loadLevelData(paramInt);
    }
    backgroundImage = Image.createImage(160, 144);
    backgroundGraphics = backgroundImage.getGraphics(); 
    tileSheet = loadImage("/t" + bgColorIndex + ".png");
    player3Sprite = loadImage("/dr.png");
    player1Sprite = loadImage("/el.png");
    player2Sprite = loadImage("/str.png"); 
    if (bgColorIndex != 2){
      enemySprite = loadImage("/enS" + bgColorIndex + ".png");
    }else {
      enemySprite = loadImage("/enB2.png");
    }
    if (bgColorIndex == 1) {
      enemyBossSprite = loadImage("/enB" + bgColorIndex + ".png");
    }else {
      enemyBossSprite = enemySprite;
    }
    switch (bgColorIndex)
    {
    case 0: 
      enemyFramesA = enemyFramesC;
      altEnemyFrames = enemyFramesC;
      break;
    case 1: 
      enemyFramesA = enemyFramesD;
      altEnemyFrames = enemyFramesB;
      break;
    case 2: 
      enemyFramesA = flyerFrames;
      altEnemyFrames = flyerFrames;
    }
    hudImage = loadImage("/pT.png");
       
    fireObjectImage = loadImage("/fOb" + bgColorIndex + ".png");
    risingBlockImage = loadImage("/prUp" + bgColorIndex + ".png");
    
    pickupImage = loadImage("/b.png");
    brickImage = loadImage("/br" + bgColorIndex + ".png");
    trapImage = loadImage("/j" + bgColorIndex + ".png");
    switchImage = loadImage("/jR" + bgColorIndex + ".png");
    keyImage = loadImage("/key.png");
    lockImage = loadImage("/z.png");
    fireImage = loadImage("/fire" + bgColorIndex + ".png");
    springImage = loadImage("/s" + bgColorIndex + ".png");
    hasSave = true;
  }
  
  /**
   * On a missing or unreadable resource it logs the error and returns null.
   */
  public static final Image loadImage(String paramString)
  {
    try {
      System.out.println("img > " + paramString);
      System.gc();
      System.out.println("M -->>> " + Runtime.getRuntime().freeMemory());
      return Image.createImage(paramString);
    } catch (IOException localIOException) {
      localIOException.printStackTrace(); }
    return null;
  }
  
  /**
   * The map is read from a combined resource: a 30-byte header, then 1024 bytes per level, so
   * level 2 starts at byte 2078. Objects are read from "/<level>a.png" as big-endian shorts. First
   * come the three start positions, then count-prefixed sections in a fixed order: blocks,
   * enemies, shooters, springs, traps, keys, bricks and pickups. Each section has its own try, so
   * a short stream leaves the later sections holding their previous arrays.
   */
  private void loadLevelData(int paramInt)
  {
    int i = 0;
    // Must come first, because it allocates the bullet arrays cleared below and resets players
    // before their positions are read.
    resetPlayers();
    Object localObject1;
    localObject1 = getClass().getResourceAsStream("/files.png");
    
    try
    {
      levelData = new byte[1024];
      ((InputStream)localObject1).skip(30 + 1024 * paramInt);
      for (i = 0; i < levelData.length; i++) {
        levelData[i] = ((byte)((InputStream)localObject1).read());
      }
      ((InputStream)localObject1).close();
    } catch (IOException localIOException4) {}
    
    localObject1 = getClass().getResourceAsStream("/" + paramInt + "a" + ".png");
    Object localObject2 = new DataInputStream((InputStream)localObject1);
    try
    {
      i = 0;
      while (i <= 2)
      {
        playerX[i] = ((DataInputStream)localObject2).readShort();
        playerY[i] = (((DataInputStream)localObject2).readShort() + 16);
        
        i++;
      }
      // The camera starts four tiles left of and above the active player and is clamped to the
      // map. Example: x 200 is tile 12, so cameraTileX is 8.
      cameraTileX = (playerX[activePlayer] >> 4) - 4;
      cameraTileY = (playerY[activePlayer] >> 4) - 4;
      if (cameraTileX < 0) {
        cameraTileX = 0;
      } else if (cameraTileX > 21) {
        cameraTileX = 21;
      }
      if (cameraTileY < 0) {
        cameraTileY = 0;
      } else if (cameraTileY > 22) {
        cameraTileY = 22;
      }
    }
    catch (IOException localIOException5) {}
    
    try
    {
      short s = ((DataInputStream)localObject2).readShort();
      platformX = new int[s];
      platformY = new int[s];
      riseOffsets = new int[s];
      platformHit = new int[s];
      for (i = 0; i < s; i++)
      {
        platformX[i] = ((DataInputStream)localObject2).readShort();
        platformY[i] = ((DataInputStream)localObject2).readShort();
        // Block and player Y values are stored with a 16-pixel shift against the raw data, in
        // opposite directions.
        platformY[i] -= 16;
        riseOffsets[i] = 0;
        platformHit[i] = 0;
      }
    } catch (IOException localIOException6) {}
    try {
      short s = ((DataInputStream)localObject2).readShort();
      enemyPosX = new int[s];
      enemyPosY = new int[s];
      minX = new int[s];
      minY = new int[s];
      maxX = new int[s];
      maxY = new int[s];
      enemyVariant = new int[s];
      facingLeft = new int[s];
      frameIndex = new int[s];
      animTimer = new int[s];
      enemyState = new int[s];
      hitPoints = new int[s];
      for (i = 0; i < s; i++)
      {
        minX[i] = ((DataInputStream)localObject2).readShort();
        minY[i] = ((DataInputStream)localObject2).readShort();
        maxX[i] = ((DataInputStream)localObject2).readShort();
        maxY[i] = ((DataInputStream)localObject2).readShort();
        enemyVariant[i] = ((DataInputStream)localObject2).readShort();
        enemyPosX[i] = minX[i];
        enemyPosY[i] = minY[i];
        hitPoints[i] = 1;
      }
    } catch (IOException localIOException7) {}
    try {
      short s = ((DataInputStream)localObject2).readShort();
      objectX = new int[s];
      objectY = new int[s];
      objectDirs = new int[s];
      fireTimers = new int[s];
      for (i = 0; i < s; i++)
      {
        objectX[i] = ((DataInputStream)localObject2).readShort();
        objectY[i] = ((DataInputStream)localObject2).readShort();
        objectDirs[i] = ((DataInputStream)localObject2).readShort();
        fireTimers[i] = randomRange(0, 20);
      }
      for (i = 0; i < 12; i++)
      {
        enemyBulletX[i] = -16;
        enemyBulletY[i] = 0;
      }
    } catch (IOException localIOException8) {}
    try {
      short s = ((DataInputStream)localObject2).readShort();
      springX = new int[s];
      springY = new int[s];
      for (i = 0; i < s; i++)
      {
        springX[i] = ((DataInputStream)localObject2).readShort();
        springY[i] = ((DataInputStream)localObject2).readShort();
      }
    } catch (IOException localIOException9) {}
    try {
      short s = ((DataInputStream)localObject2).readShort();
      trapX = new int[s];
      trapY = new int[s];
      switchX = new int[s];
      switchY = new int[s];
      trapState = new int[s];
      trapOffsets = new int[s];
      trapFrames2 = new int[s];
      for (i = 0; i < s; i++)
      {
        trapX[i] = ((DataInputStream)localObject2).readShort();
        trapY[i] = ((DataInputStream)localObject2).readShort();
        switchX[i] = ((DataInputStream)localObject2).readShort();
        switchY[i] = ((DataInputStream)localObject2).readShort();
        trapState[i] = 1;
        trapOffsets[i] = 0;
        trapFrames2[i] = randomRange(0, 3);
      }
    } catch (IOException localIOException10) {}
    try {
      short s = ((DataInputStream)localObject2).readShort();
      keyX = new int[s];
      keyY = new int[s];
      doorX = new int[s];
      doorY = new int[s];
      doorState = new int[s];
      doorAnim = new int[s];
      lockX = new int[s];
      lockY = new int[s];
      for (i = 0; i < s; i++)
      {
        keyX[i] = ((DataInputStream)localObject2).readShort();
        keyY[i] = ((DataInputStream)localObject2).readShort();
        doorX[i] = ((DataInputStream)localObject2).readShort();
        doorY[i] = ((DataInputStream)localObject2).readShort();
        lockX[i] = ((DataInputStream)localObject2).readShort();
        lockY[i] = ((DataInputStream)localObject2).readShort();
        doorState[i] = 0;
        doorAnim[i] = 0;
      }
    } catch (IOException localIOException11) {}
    try {
      short s = ((DataInputStream)localObject2).readShort();
      brickX = new int[s];
      brickY = new int[s];
      brickBroken = new int[s];
      for (i = 0; i < s; i++)
      {
        brickX[i] = ((DataInputStream)localObject2).readShort();
        brickY[i] = ((DataInputStream)localObject2).readShort();
        brickBroken[i] = 0;
      }
    } catch (IOException localIOException12) {}
    try {
      short s = ((DataInputStream)localObject2).readShort();
      pickupX = new int[s];
      pickupY = new int[s];
      pickupStates = new int[s];
      pickupKinds = new int[s];
      for (i = 0; i < s; i++)
      {
        pickupX[i] = ((DataInputStream)localObject2).readShort();
        pickupY[i] = ((DataInputStream)localObject2).readShort();
        pickupKinds[i] = ((DataInputStream)localObject2).readShort();
        pickupStates[i] = 0;
      }
    } catch (IOException localIOException13) {}
    try {
      ((DataInputStream)localObject2).close();
    } catch (IOException localIOException14) {}
  }
  
  /**
   * Restores each player's per-level state: three lives, empty inventory, no timers and twelve
   * empty bullet slots. The level caption is armed to show.
   */
  private void resetPlayers()
  {
    showMessage = true;
    activePlayer = 0;
    scrollX = -16;
    scrollY = -16;
    activePlayer = 0;
    animStep = new int[3];
    spriteFrame = new int[3];
    facingDir = new int[3];
    canFall = false;
    jumpTimer = 0;
    for (int i = 0; i < playerX.length; i++)
    {
      jumpSpeeds[i] = 4;
      onLadder[i] = false;
      dead[i] = false;
      animStep[i] = 0;
      playerState[i] = 0;
      
      for (int j = 0; j < 3; j++) {
        slotItems[i][j] = -100;
      }
      selectedSlot[i] = 0;
      
      for (int j = 0; j < 4; j++) {
        hudSlots[i][j] = -100;
      }
      lifeCount[i] = 3;
      hurtTimers[i] = 0;
      fallCounts[i] = 0;
      dead[i] = false;
    }
    heldItemIndex = -1;
    enemyBulletX = new int[12];
    enemyBulletY = new int[12];
    enemyBulletDir = new int[12];
    gameOver = false;
    levelEnded = false;
    shieldTimer = -100;
    freezeTimer = -100;
    speedTimer = -100;
    magnetTimer = -100;
    bonusTimer = -100;
  }
  
  /**
   * Frees level images and recreates frameBuffer, then loads the menu art. Title images load only
   * for GameState screen 0. At levels 4, 8 and 12 the matching GameState section is chosen.
   */
  private void loadMenuImages()
  {
    loading = true;
    tileSheet = null;
    player1Sprite = null;
    player2Sprite = null;
    player3Sprite = null;
    backgroundImage = null;
    backgroundGraphics = null;
    frameBuffer = null;
    frameGraphics = null;
    frameBuffer = Image.createImage(160, 144);
    frameGraphics = frameBuffer.getGraphics(); 
    if (GameState.screen == 0)
    {
      titleImage = loadImage("/l.png");
      titleImage2 = loadImage("/l1.png");
      titleOzImage = loadImage("/lOZ.png");
      currentTitleImage = titleImage;
    }
    arrowImage = loadImage("/strelka.png");
    knobImage = loadImage("/kn.png");
    loadImage("/sStr.png");
    scrollImage = loadImage("/scroll.png");
    softsImage = loadImage("/softs.png");
    if (level == 4) {
      GameState.setSection(2);
    } else if (level == 8) {
      GameState.setSection(3);
    } else if (level == 12) {
      GameState.setSection(5);
    }
  }
  
  /**
   * frameCounter cycles from 0 to 127, and each animFrame lasts 32 calls. drawPickups calls this
   * once per pickup, so with four pickups the frame changes every eight frames.
   */
  private void advanceFrame()
  {
    if (frameCounter < 127) {
      frameCounter++;
    } else {
      frameCounter = 0;
    }
    animFrame = (frameCounter >> 5);
  }
  
  private void updateCamera() {
    if ((xReached) && (yReached)) {
      pressDelay = 4;
    }
    // The horizontal target depends on moveDirection and the vertical one on actionState; both are
    // read from the active player.
    moveTowardX(cameraTargetX[moveDirection[activePlayer]], pressDelay);
    moveTowardY(cameraTargetY[actionState[activePlayer]], pressDelay);
  }
  
  /**
   * A frozen field stops enemies from moving and animating. Patrolling enemies step 2 pixels
   * between minX and maxX and turn at each bound. Defeated enemies in world index 1, and variant-1
   * enemies in world index 2, sink one pixel per frame until a solid tile stops them.
   */
  private void updateEnemyPatrol()
  {
    if (freezeTimer != -100) {
      return;
    }
    for (int i = 0; i < enemyPosX.length; i++)
    {
      if (enemyState[i] == 0)
      {
        if (facingLeft[i] == 0)
        {
          if (enemyPosX[i] < maxX[i]) {
            enemyPosX[i] += 2;
          } else {
            facingLeft[i] = 1;
          }
        }
        else if (enemyPosX[i] > minX[i]) {
          enemyPosX[i] -= 2;
        } else {
          facingLeft[i] = 0;
        }
      } else if ((enemyState[i] == 2) && (((level >> 2 == 1) || ((level >> 2 == 2) && (enemyVariant[i] == 1))) && (checkTileCollision(enemyPosX[i], enemyPosY[i] + 1, 3)))) {
        enemyPosY[i] += 1;
      }
      updateEnemyAnim(i);
    }
  }
  
  /**
   * Frames are (animTimer >> 2) + 8 * facingLeft for patrol and 4 more for contact. Contact lasts
   * one frame, since state 1 falls back to 0 here. Defeated enemies return early, so they stay in
   * state 2.
   */
  private void updateEnemyAnim(int paramInt) {
    if (animTimer[paramInt] < 15) {
      animTimer[paramInt] += 1;
    } else {
      animTimer[paramInt] = 0;
    }
    if (enemyState[paramInt] == 0)
    {
      frameIndex[paramInt] = ((animTimer[paramInt] >> 2) + 8 * facingLeft[paramInt]);
    }
    else
    {   
      if (enemyState[paramInt] != 1) {
        frameIndex[paramInt] = (16 + facingLeft[paramInt]);
        return;
      }
      frameIndex[paramInt] = (4 + (animTimer[paramInt] >> 2) + 8 * facingLeft[paramInt]);
    }
    enemyState[paramInt] = 0;
  }
  
  /**
   * Bullets move 4 pixels a frame. They are freed on entering a solid tile or leaving the 0-512
   * range, which is the map's width in pixels.
   */
  private void updateEnemyBullets()
  {
    for (int i = 0; i < enemyBulletX.length; i++) {
      if (enemyBulletX[i] != -16)
      {
        if (checkTileCollision(enemyBulletX[i], enemyBulletY[i], 3)) {
          switch (enemyBulletDir[i])
          {
          case 0: 
            enemyBulletX[i] -= 4;
            break;
          case 1: 
            enemyBulletX[i] += 4;
          }
        } else {
          enemyBulletX[i] = -16;
        }
        if ((enemyBulletX[i] > 512) || (enemyBulletX[i] < 0)) {
          enemyBulletX[i] = -16;
        }
      }
    }
  }
  
  /**
   * All three players get a tick each frame, so inactive ones still fall and keep walking if their
   * direction is still set.
   */
  private void updatePlayers()
  {
    for (int i = 0; i < 3; i++) {
      updatePlayer(i);
    }
    updateCamera();
  }
  
  private void updatePlayer(int paramInt)
  {
    tickHurtTimer(paramInt);
    if (gameOver) {
      return;
    }
    // If the active player is down, control passes on and the rest of this player's tick is
    // skipped.
    if (playerState[activePlayer] == 7)
    {
      switchPlayer();
      return;
    }
    // Downed players keep dropping 4 pixels per tick until they land.
    if ((playerState[paramInt] == 7) && (checkTileCollision(playerX[paramInt], playerY[paramInt] + 4, paramInt))) {
      playerY[paramInt] += 4;
    }
    if (playerState[2] == 3)
    {
      chargeFrames += 1;
      if (chargeFrames > 21)
      {
        animStep[2] = 0;
        playerState[2] = 0;
        chargeFrames = 0;
      }
    }
    else
    {
      chargeFrames = 0;
    }
    // Starting to climb makes the third character put down its spring, 20 pixels lower.
    if ((paramInt == 2) && (heldItemIndex != -1) && (playerState[2] == 5))
    {
      springY[heldItemIndex] += 20;
      heldItemIndex = -1;
    }
    updatePlayerPhysics(paramInt);
    if (activePlayer == 0) {
      tickJump();
    }
    // Example: the third character on the ground with speedTimer running moves 6 + 2 = 8 pixels a
    // tick.
    int i = 0;
    switch (paramInt)
    {
    case 0: 
      if (actionState[0] != 4) {
        i = characterSpeeds[0] - 2;
      } else {
        i = characterSpeeds[0];
      }
      break;
    case 1: 
      if (actionState[1] == 4) {
        i = characterSpeeds[1];
      } else {
        i = characterSpeeds[1] >> 1;
      }
      break;
    case 2: 
      if (actionState[2] == 4)
      {
        if (speedTimer == -100) {
          i = characterSpeeds[2];
        } else {
          i = characterSpeeds[2] + 2;
        }
      }
      else {
        i = characterSpeeds[2] >> 1;
      }
      break;
    }
    switch (moveDirection[paramInt])
    {
    case 0: 
      // The probe sits at the leading edge: half the width of the state's first frame plus the
      // step. Player 0 walking right tests x + 8 + 8. The camera scrolls by the same step only
      // when the move succeeds.
      if (checkTileCollision(playerX[paramInt] - (characterFrames[paramInt][animationTable[paramInt][playerState[paramInt]][0]][2] >> 1) - i, playerY[paramInt], paramInt))
      {
        playerX[paramInt] -= i;
        scrollLeft(-i);
      }
      break;
    case 1: 
      if (checkTileCollision(playerX[paramInt] + (characterFrames[paramInt][animationTable[paramInt][playerState[paramInt]][0]][2] >> 1) + i, playerY[paramInt], paramInt))
      {
        playerX[paramInt] += i;
        scrollRight(i);
      }
      break;
    }
    switch (actionState[paramInt])
    {
    case 2: 
      if ((checkTileCollision(playerX[paramInt], playerY[paramInt] - 4, paramInt)) && onLadder[paramInt])
      {
        playerY[paramInt] -= 4;
        scrollUp(-4);
        setPlayerState(5, paramInt);
        jumpSpeeds[paramInt] = 4;
      }
      else if (playerState[paramInt] == 5)
      {
        setPlayerState(0, paramInt);
      }
      break;
    case 3: 
      if ((checkTileCollision(playerX[paramInt], playerY[paramInt] + 4, paramInt)) && onLadder[paramInt])
      {
        playerY[paramInt] += 4;
        scrollDown(4);
        setPlayerState(5, paramInt);
        jumpSpeeds[paramInt] = 4;
      }
      else if (playerState[paramInt] == 5)
      {
        setPlayerState(0, paramInt);
      }
      break;
    case 5: 
      // The jump needs room at both the feet and at head height (31 pixels up) before rising
      // jumpTimer >> 2 pixels.
      if ((checkTileCollision(playerX[paramInt], playerY[paramInt] - (jumpTimer >> 2), paramInt)) && (checkTileCollision(playerX[paramInt], playerY[paramInt] - player1Frames[0][3] - (jumpTimer >> 2), paramInt)))
      {
        playerY[paramInt] -= (jumpTimer >> 2);
        scrollUp(-(jumpTimer >> 2));
      }
      break;
    case 6: 
      if (paramInt == 0) {
        setPlayerState(4, paramInt);
      }
      playerY[paramInt] += (jumpSpeeds[paramInt] >> 2);
      // Only the active player's fall drags the camera down.
      if (paramInt == activePlayer) {
        scrollDown(jumpSpeeds[paramInt] >> 2);
      }
      break;
    }
    updateAnim(paramInt);
    tickTimers();
  }
  
  private void tickTimers()
  {
    if (magnetTimer != -100) {
      if (magnetTimer < 400) {
        magnetTimer += 1;
      } else {
        magnetTimer = -100;
      }
    }
    if (speedTimer != -100) {
      if (speedTimer < 400) {
        speedTimer += 1;
      } else {
        speedTimer = -100;
      }
    }
    if (shieldTimer != -100) {
      if (shieldTimer < 400) {
        shieldTimer += 1;
      } else {
        shieldTimer = -100;
      }
    }
    if (freezeTimer != -100) {
      if (freezeTimer < 400) {
        freezeTimer += 1;
      } else {
        freezeTimer = -100;
      }
    }
    if (bonusTimer != -100) {
      if (bonusTimer < 400) {
        bonusTimer += 1;
      } else {
        bonusTimer = -100;
      }
    }
  }
  
  private void updateAnim(int paramInt) {
    if (moveDirection[paramInt] == 4)
    {
      if (playerState[paramInt] == 1)
      {
        playerState[paramInt] = 0;
        spriteFrame[paramInt] = 0;
      }
      else if (playerState[paramInt] == 6)
      {
        playerState[paramInt] = 0;
        spriteFrame[paramInt] = 0;
      }
    }
    // Steps the animation until count × 4 − 1. It then wraps only for looping rows, and climbing
    // (state 5) loops only while moving up or down. Example: player 1 in state 1 {0, 4, 1}, facing
    // 1 at step 9, shows frame 16 + 0 + 2 = 18.
    if (animStep[paramInt] < (animationTable[paramInt][playerState[paramInt]][1] << 2) - 1) {
      animStep[paramInt] += 1;
    } else if ((animationTable[paramInt][playerState[paramInt]][2] == 1) && ((playerState[paramInt] != 5) || ((playerState[paramInt] == 5) && ((actionState[paramInt] == 2) || (actionState[paramInt] == 3))))) {
      animStep[paramInt] = 0;
    }
    if ((paramInt == 1) && (playerState[1] == 7)) {
      spriteFrame[1] = (32 + facingDir[paramInt]);
    } else {
      spriteFrame[paramInt] = ((facingDir[paramInt] << 4) + animationTable[paramInt][playerState[paramInt]][0] + (animStep[paramInt] >> 2));
    }
  }
  
  private void tickHurtTimer(int paramInt) {
    if (hurtTimers[paramInt] < 30) {
      hurtTimers[paramInt] += 1;
    }
  }
  
  /**
   * The carried spring sits 25 pixels above the third character's feet, shifted half its width
   * toward the side the character faces.
   */
  private void updateSpring()
  {
    if (heldItemIndex == -1) {
      return;
    }
    springY[heldItemIndex] = (playerY[2] - 25);
    if (facingDir[2] == 0) {
      springX[heldItemIndex] = (playerX[2] + (springImage.getWidth() >> 1));
    } else {
      springX[heldItemIndex] = (playerX[2] - (springImage.getWidth() >> 1));
    }
  }

  private static int randomRange(int paramInt1, int paramInt2) {
    // Masking the sign bit keeps the remainder non-negative, so the result lies in [paramInt1,
    // paramInt2] inclusive. (0, 3) yields 0 to 3.
    return paramInt1 + (random.nextInt() & 0x7FFFFFFF) % (paramInt2 - paramInt1 + 1);
  }

  /**
   * Deletes and recreates the store so the data always sits in record 1, which loadGame reads. It
   * saves the sound flag followed by the level number. Failures are ignored.
   */
  public final void saveGame()
  {
    try
    {
      RecordStore localRecordStore;
      try
      {
        if (recordStoreExists("SET_STORE_NAME")) {
          RecordStore.deleteRecordStore("SET_STORE_NAME");
        }
      }
      catch (RecordStoreException localRecordStoreException) {}
      localRecordStore = RecordStore.openRecordStore("SET_STORE_NAME", true);
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream(50);
      DataOutputStream localDataOutputStream;
      (localDataOutputStream = new DataOutputStream(localByteArrayOutputStream)).writeBoolean(SoundPlayer.isSoundEnabled());
      localDataOutputStream.writeInt(level);
      localRecordStore.addRecord(localByteArrayOutputStream.toByteArray(), 0, localByteArrayOutputStream.size());
      localRecordStore.closeRecordStore();
      return;
    }
    catch (Exception localException) {}
  }
  
  /**
   * Reads the sound flag and level in the order saveGame wrote them. Any error leaves level
   * unchanged and closes the store.
   */
  private static void loadGame()
  {
    RecordStore localRecordStore = null;
    try
    {
      if (recordStoreExists("SET_STORE_NAME"))
      {
        localRecordStore = RecordStore.openRecordStore("SET_STORE_NAME", false);
        ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(localRecordStore.getRecord(1));
        DataInputStream localDataInputStream;
        SoundPlayer.setSoundEnabled((localDataInputStream = new DataInputStream(localByteArrayInputStream)).readBoolean());
        level = localDataInputStream.readInt();
        localRecordStore.closeRecordStore();
      }
      return;
    }
    catch (Exception localException)
    {
      try
      {
        if (localRecordStore != null) {
          localRecordStore.closeRecordStore();
        }
        return;
      }
      catch (RecordStoreException localRecordStoreException) {}
    }
  }
  
  /**
   * Opening without create fails when the store does not exist. Any failure is reported as absent.
   */
  public static final boolean recordStoreExists(String paramString)
  {
    try
    {
      RecordStore localRecordStore;
      (localRecordStore = RecordStore.openRecordStore(paramString, false)).closeRecordStore();
      return true;
    }
    catch (Exception localException) {}
    return false;
  }
}
