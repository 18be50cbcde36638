/*
 * Drives the MIDlet through Phone, pressing keys and reading the game's fields by reflection.
 * Chapter supplies the scripted moves through chapter 1. The tests check the story screens, the
 * loaded chapter, the saved level, game over and pause. Each test begins from an empty record
 * store. The later-chapter test writes a save with Phone.save and continues it, so it can finish
 * chapters without playing the earlier ones.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs J7 to J11: new game, play, chapter complete, game over, pause and resume. */
public class ChapterTest
{
	@Before
	public void start()
	{
		// Deleting the emulator's storage first keeps a save made by one test from changing the
		// menu or the loaded chapter in the next.
		Phone.startClean();
	}

	@Test
	public void newGameShowsStorySectionsThenLoadsChapterOne()
	{
		Phone.skipSplash();
		// From the main menu's starting selection, one '5' is expected to open screen 6 at section
		// 0.
		Phone.press('5');
		assertEquals(6, Phone.intOf("GameState", "screen"));
		assertEquals(0, Phone.intOf("GameState", "sectionIndex"));
		// UP on the first scroll position stays at 0, so scrolling stops at the top; DOWN then
		// moves it to 1.
		Phone.press(Phone.UP);
		assertEquals(0, Phone.intOf("GameState", "scrollIndex"));
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.intOf("GameState", "scrollIndex"));
		// '5' moves to the next section and sets the scroll back to 0.
		Phone.press('5');
		assertEquals(1, Phone.intOf("GameState", "sectionIndex"));
		assertEquals(0, Phone.intOf("GameState", "scrollIndex"));
		// '5' is held until the canvas shows its message; waitForPlay then waits for screenState
		// 1.
		Phone.hold('5', () -> (Boolean) Phone.get(Phone.canvas(), "showMessage"));
		Chapter.waitForPlay();
		assertEquals(0, Phone.intOf("GameCanvas", "level"));
		// The byte at 20 * 32 + 1 = 641 of the loaded map is expected to be 18, which checks that
		// chapter 1's data was read.
		assertEquals(18, ((byte[]) Phone.get("GameCanvas", "levelData"))[20 * 32 + 1]);
		// The first character starts chapter 1 at x 56; later tests compare against 56 to tell
		// that a chapter was loaded from its start.
		assertEquals(56, Chapter.x(0));
		assertEquals(288, Phone.at("platformX", 0));
	}

	@Test
	public void keysWalkJumpClimbAndPassControl()
	{
		Chapter.newGame();
		Phone.hold('6', () -> Chapter.x(0) >= 90);
		Phone.hold('4', () -> Chapter.x(0) <= 80);
		// '3' lifts the first character above y 300, and the wait for y 320 checks that it lands
		// again.
		Phone.hold('3', () -> Chapter.y(0) < 300);
		Phone.waitFor(() -> Chapter.y(0) == 320, 2000);
		// At x 146 the character reaches the ladder's span, and '2' climbs it to y 240 or above.
		Phone.hold('6', () -> Chapter.x(0) >= 146);
		Phone.hold('2', () -> Chapter.y(0) <= 240);
		// Each '5' passes control to the next character, from 0 to 1 to 2 and back to 0.
		for (int next : new int[] {1, 2, 0})
		{
			Phone.press('5');
			assertEquals(next, Phone.intOf(Phone.canvas(), "activePlayer"));
		}
	}

	@Test
	public void chapterEndsWithAllThreeOnTheExitSavesAndLoadsTheNext() throws Exception
	{
		Chapter.newGame();
		Chapter.finish();
		// After finish, the canvas is expected to set levelEnded and then place the first
		// character back at x 56 in chapter index 1.
		Phone.waitFor(() -> (Boolean) Phone.get(Phone.canvas(), "levelEnded"), 1000);
		Phone.waitFor(() -> Chapter.x(0) == 56, 2000);
		assertEquals(1, Phone.intOf("GameCanvas", "level"));
		// savedLevel reads the int that follows the leading boolean in record 1.
		assertEquals(1, Phone.savedLevel());
		assertEquals(1, Phone.intOf(Phone.canvas(), "screenState"));
	}

	@Test
	public void storyComesAfterChaptersFourEightAndTwelve() throws Exception
	{
		// Index 3 is the fourth chapter; finishing it should show section 2 before index 4 loads.
		finishSavedChapter(3);
		assertStory(2);
		Phone.press('5');
		Chapter.waitForPlay();
		assertEquals(4, Phone.intOf("GameCanvas", "level"));
		// After index 7, sections 3 and 4 come before index 8. After index 11, section 5 leads
		// back to the main menu.
		finishSavedChapter(7);
		assertStory(3);
		Phone.press('5');
		assertStory(4);
		Phone.press('5');
		Chapter.waitForPlay();
		assertEquals(8, Phone.intOf("GameCanvas", "level"));
		finishSavedChapter(11);
		assertStory(5);
		Phone.press('5');
		assertEquals(1, Phone.intOf("GameState", "screen"));
		assertEquals(1, Phone.intOf("GameState", "firstItem"));
	}

	/** Starts again from a save of the chapter before, continues it and plays it to its end. */
	private static void finishSavedChapter(int level) throws Exception
	{
		// Phone.save replaces the record before the new MIDlet starts, so the new run reads this
		// level; UP and '5' then continue it.
		Phone.save(true, level);
		Phone.start();
		Phone.skipSplash();
		Phone.press(Phone.UP);
		Phone.press('5');
		Chapter.waitForPlay();
		Chapter.finish();
	}

	private static void assertStory(int section)
	{
		// screenState 0 alone is true on any menu screen, so the section index is also needed to
		// show which part of the story is up.
		Phone.waitFor(() -> Phone.intOf(Phone.canvas(), "screenState") == 0 && Phone.intOf("GameState", "sectionIndex") == section, 3000);
		assertEquals(6, Phone.intOf("GameState", "screen"));
	}

	@Test
	public void gameOverLeadsToTheMenuWhereContinueRestartsTheChapter()
	{
		Chapter.newGame();
		for (int player = 0; player < 3; player++)
		{
			Chapter.control(player);
			int faller = player;
			// Each character walks left until its fall count rises, so all three fall from the
			// chapter's start.
			Phone.hold('4', () -> Phone.at("fallCounts", faller) > 0);
		}
		Phone.waitFor(() -> (Boolean) Phone.get(Phone.canvas(), "gameOver"), 3000);
		Phone.waitFor(() -> Phone.intOf(Phone.canvas(), "screenState") == 0, 3000);
		assertEquals(1, Phone.intOf("GameState", "screen"));
		// With the first item in view and selected, the single '5' below picks it.
		assertEquals(0, Phone.intOf("GameState", "firstItem"));
		assertEquals(0, Phone.intOf("GameState", "selectedItem"));
		Phone.press('5');
		Chapter.waitForPlay();
		assertFalse((Boolean) Phone.get(Phone.canvas(), "gameOver"));
		// Three lives for the third character and x 56 for the first show that the chapter was
		// loaded again from its start.
		assertEquals(3, Chapter.lives(2));
		assertEquals(56, Chapter.x(0));
	}

	@Test
	public void pauseShowsTheMenuAndContinueResumesWhereLeft()
	{
		Chapter.newGame();
		Phone.hold(Phone.RIGHT, () -> Chapter.x(0) >= 100);
		int x = Chapter.x(0);
		// '#' during play is expected to set screenState to 0 with item 0 selected; '5' then
		// resumes play at the same x.
		Phone.press('#');
		assertEquals(0, Phone.intOf(Phone.canvas(), "screenState"));
		assertEquals(0, Phone.intOf("GameState", "selectedItem"));
		Phone.press('5');
		Chapter.waitForPlay();
		assertEquals(x, Chapter.x(0));
		Display display = Display.getDisplay(Phone.midlet());
		Object canvas = display.getCurrent();
		// Showing an empty Form hides the canvas, which is expected to stop play and show screen
		// 1.
		display.setCurrent(new Form(""));
		Phone.waitFor(() -> Phone.intOf(Phone.canvas(), "screenState") == 0, 2000);
		assertEquals(1, Phone.intOf("GameState", "screen"));
		display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
	}
}
