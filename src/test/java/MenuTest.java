/*
 * Tests the menus from the splash screens onward. The tests press keys through Phone and read
 * GameState's screen, item and page indexes, the texts Midlet loads, and the sound and vibration
 * settings. The settings test also opens the game's record store to check what was written. The
 * exit test runs this class's main in a child JVM. A host started with --quit ends its whole
 * process when the MIDlet is destroyed, so it cannot share a JVM with the test runner.
 */
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs J1 to J6: start, main menu, settings, help, about and exit. */
public class MenuTest
{
	@Before
	public void start()
	{
		Phone.startClean();
	}

	@Test
	public void startLoadsTextsAndShowsThreeTitlesThenTheMenu()
	{
		// The counts 20 and 143 check that both text arrays were loaded in full.
		assertEquals(20, ((String[]) Phone.get("Midlet", "texts")).length);
		assertEquals(143, ((String[]) Phone.get("Midlet", "legends")).length);
		assertSame(Phone.canvas(), Display.getDisplay(Phone.midlet()).getCurrent());
		assertSame(Phone.get("GameCanvas", "titleImage"), Phone.get("GameCanvas", "currentTitleImage"));
		Object logo = Phone.get("GameCanvas", "logoSound");
		// phaseStart is taken while the first title shows. The next phase has to start more than
		// 3000 ms later, so the first phase runs out its time when no key cuts it short.
		long firstShown = (Long) Phone.get("GameState", "phaseStart");
		Phone.waitFor(() -> Phone.intOf("GameState", "phase") == 2, 6000);
		assertTrue((Long) Phone.get("GameState", "phaseStart") - firstShown > 3000);
		assertSame(Phone.get("GameCanvas", "titleImage2"), Phone.get("GameCanvas", "currentTitleImage"));
		// The logo sound is expected to be the current sound while the second title shows.
		assertSame(logo, Phone.get("SoundPlayer", "current"));
		// Each '*' cuts the current phase short; the phase index goes from 2 to 1, and the next
		// '*' ends the splash at screen 1.
		Phone.press('*');
		Phone.waitFor(() -> Phone.intOf("GameState", "phase") == 1, 1000);
		assertSame(Phone.get("GameCanvas", "titleOzImage"), Phone.get("GameCanvas", "currentTitleImage"));
		Phone.press('*');
		Phone.waitFor(() -> Phone.intOf("GameState", "screen") == 1, 1000);
	}

	@Test
	public void selectionMovesAndWrapsBetweenFirstShownItemAndExit()
	{
		Phone.skipSplash();
		// With no save, the shown items begin at 1, and the selection starts there too.
		assertEquals(1, Phone.intOf("GameState", "firstItem"));
		assertEquals(1, Phone.intOf("GameState", "selectedItem"));
		// UP from the first shown item wraps to the last item, «Выход». '8' wraps forward again,
		// acting as DOWN, and '2' acts as UP.
		Phone.press(Phone.UP);
		assertEquals("Выход", ((String[]) Phone.get("Midlet", "menuItems"))[Phone.intOf("GameState", "selectedItem")]);
		Phone.press('8');
		assertEquals(1, Phone.intOf("GameState", "selectedItem"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press('2');
		assertEquals(2, Phone.intOf("GameState", "selectedItem"));
	}

	@Test
	public void settingsToggleSoundAndVibrationAndAreSavedOnLeaving() throws Exception
	{
		Phone.skipSplash();
		Phone.press(Phone.DOWN);
		// DOWN and '5' open screen 2. The next '5' sets label 0 to «Звук  Выкл.», and with that
		// setting playing the bonus sound leaves no current sound.
		Phone.press('5');
		assertEquals(2, Phone.intOf("GameState", "screen"));
		Phone.press('5');
		assertEquals("Звук  Выкл.", ((String[]) Phone.get("GameState", "toggleLabels"))[0]);
		Object bonus = Phone.get("GameCanvas", "bonusSound");
		// play is called by reflection because the sound's class comes from the host's class
		// loader.
		bonus.getClass().getMethod("play").invoke(bonus);
		assertNull(Phone.get("SoundPlayer", "current"));
		Phone.press(Phone.FIRE);
		assertEquals("Звук  Вкл.", ((String[]) Phone.get("GameState", "toggleLabels"))[0]);
		Phone.press('*');
		Phone.press(Phone.DOWN);
		Phone.press('5');
		assertFalse((Boolean) Phone.get("GameCanvas", "vibrationEnabled"));
		// '#' leaves for the main menu and writes record 1. Its first byte is the boolean that
		// Phone.save also writes first.
		Phone.press('#');
		assertEquals(1, Phone.intOf("GameState", "screen"));
		RecordStore store = RecordStore.openRecordStore("SET_STORE_NAME", false);
		assertEquals(0, store.getRecord(1)[0]);
		store.closeRecordStore();
	}

	@Test
	public void helpTurnsPagesWithinBounds()
	{
		Phone.skipSplash();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press('5');
		assertEquals(3, Phone.intOf("GameState", "screen"));
		// Paging stops at both ends: UP on page 0 stays at 0, and three DOWNs stop at page 2.
		Phone.press(Phone.UP);
		assertEquals(0, Phone.intOf("GameState", "pageIndex"));
		for (int i = 0; i < 3; i++)
		{
			Phone.press(Phone.DOWN);
		}
		assertEquals(2, Phone.intOf("GameState", "pageIndex"));
		Phone.press('2');
		assertEquals(1, Phone.intOf("GameState", "pageIndex"));
		Phone.press('#');
		assertEquals(1, Phone.intOf("GameState", "screen"));
	}

	@Test
	public void aboutShowsCreditsAndReturns()
	{
		Phone.skipSplash();
		for (int i = 0; i < 3; i++)
		{
			Phone.press(Phone.DOWN);
		}
		Phone.press('5');
		assertEquals(4, Phone.intOf("GameState", "screen"));
		Phone.press('#');
		assertEquals(1, Phone.intOf("GameState", "screen"));
	}

	@Test
	public void exitSavesAndTellsTheHost() throws Exception
	{
		File home = new File(System.getProperty("user.home"));
		// The child JVM shares this user.home, so it uses the same record store; its output goes
		// to host.log there.
		Process host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "MenuTest").redirectErrorStream(true).redirectOutput(new File(home, "host.log")).start();
		// The child ends within 30 s only if choosing the exit item destroys the MIDlet and the
		// host quits.
		assertTrue(host.waitFor(30, TimeUnit.SECONDS));
		// Opening without create throws when the store is missing; @Before deleted it, so this
		// shows that the child saved on exit.
		RecordStore.openRecordStore("SET_STORE_NAME", false).closeRecordStore();
	}

	/** Chooses «Выход» in a host that ends its process as soon as the MIDlet tells it it is destroyed. */
	public static void main(String[] args)
	{
		// No save exists here, so UP wraps the selection to «Выход».
		Phone.start(new String[] {"--rms", "file", "--quit", "Midlet"});
		Phone.skipSplash();
		Phone.press(Phone.UP);
		Phone.press('5');
	}
}
