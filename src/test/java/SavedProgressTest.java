/*
 * Changes settings and progress in one MIDlet run, then checks what a new run reads back.
 * Phone.start, unlike startClean, keeps the record store between runs.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** Job J12: the sound setting and the reached chapter are kept from one start to the next. */
public class SavedProgressTest
{
	@Before
	public void start()
	{
		Phone.startClean();
	}

	@Test
	public void soundSettingAndReachedChapterHoldOnTheNextStart()
	{
		Phone.skipSplash();
		Phone.press(Phone.DOWN);
		// '5' opens the settings, the next '5' changes the sound setting, and '#' leaves, writing
		// the record.
		Phone.press('5');
		Phone.press('5');
		Phone.press('#');
		Phone.press(Phone.UP);
		for (int i = 0; i < 3; i++)
		{
			Phone.press('5');
		}
		Chapter.waitForPlay();
		Chapter.finish();
		Phone.waitFor(() -> Phone.intOf("GameCanvas", "level") == 1, 3000);
		// From the pause menu, UP wraps from item 0 to the last item, «Выход», so '5' exits before
		// Phone.start begins a new run.
		Phone.press('#');
		Phone.press(Phone.UP);
		Phone.press('5');
		Phone.start();
		assertFalse((Boolean) Phone.get("SoundPlayer", "soundEnabled"));
		Phone.skipSplash();
		// firstItem 0 shows the new run read a reached chapter, so UP and '5' continue into
		// chapter index 1.
		assertEquals(0, Phone.intOf("GameState", "firstItem"));
		Phone.press(Phone.UP);
		Phone.press('5');
		Chapter.waitForPlay();
		assertEquals(1, Phone.intOf("GameCanvas", "level"));
		assertEquals(56, Chapter.x(0));
	}

	@Test
	public void continueStaysHiddenWithoutAChapterReached()
	{
		Phone.skipSplash();
		Phone.press(Phone.DOWN);
		Phone.press('5');
		Phone.press('#');
		Phone.start();
		Phone.skipSplash();
		// Only the settings were saved, with no chapter reached, so the shown items still begin at
		// 1.
		assertEquals(1, Phone.intOf("GameState", "firstItem"));
	}
}
