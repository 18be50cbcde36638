import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs the game in MicroEmulator's headless host the way the phone's runtime does: the host loads
 * the MIDlet's classes, paints the canvas and delivers keys on its own event thread. Fields are
 * read from the classes the host loaded.
 */
final class Phone
{
	/**
	 * Negative codes stand for the arrow and fire keys. Digits, '*' and '#' pass as their
	 * characters.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	/** Starts the MIDlet with an empty record store. */
	static void startClean()
	{
		// The host keeps the file record store under this folder.
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		start();
	}

	/** Starts the MIDlet again; the record store kept on disk stays. */
	static void start()
	{
		start(new String[] {"--rms", "file", "Midlet"});
	}

	/** Starts the MIDlet in a host given these arguments. */
	static void start(String[] args)
	{
		// Kept so the wait below can tell the new MIDlet from the one that ran before.
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(args);
		// The host shows its launcher between a MIDlet's end and the next start.
		waitFor(() -> midlet() != before && midlet().getClass().getName().equals("Midlet") && Display.getDisplay(midlet()).getCurrent() != null, 10000);
	}

	/** Cuts the three splash phases short with '*' until the main menu shows. */
	static void skipSplash()
	{
		while (intOf("GameState", "screen") == 0)
		{
			press('*');
		}
	}

	static void press(int key)
	{
		hold(key, null);
	}

	/** Holds a key until the condition holds, as a player keeps it pressed; a press without one is short. */
	static void hold(int key, BooleanSupplier until)
	{
		// Waits until no chapter is loading, so the key is not pressed during a load.
		waitFor(() -> !(Boolean) get("GameCanvas", "loading"), 5000);
		display().keyPressed(key);
		if (until == null)
		{
			pause(60);
		}
		else
		{
			waitFor(until, 10000);
		}
		// A key that quits the MIDlet leaves no display to release it on.
		if (display() != null)
		{
			display().keyReleased(key);
		}
		// Keeps a gap after the release so that the next key counts as a new press.
		pause(60);
	}

	static void waitFor(BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		// The condition is tested at least once, even when millis is 0. A timeout throws the
		// AssertionError from fail.
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				fail("timed out");
			}
			pause(5);
		}
	}

	static void pause(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Writes the record the game keeps its settings and reached chapter in, as a save from an earlier run. */
	static void save(boolean sound, int level) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBoolean(sound);
		out.writeInt(level);
		try
		{
			// A fresh store gives the added record id 1, which savedLevel and the game read.
			RecordStore.deleteRecordStore("SET_STORE_NAME");
		}
		catch (RecordStoreNotFoundException e)
		{
			// no earlier save
		}
		RecordStore store = RecordStore.openRecordStore("SET_STORE_NAME", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
	}

	/** The reached chapter in the game's saved record. */
	static int savedLevel() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("SET_STORE_NAME", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// The boolean takes byte 0, so the level is the int in bytes 1 to 4 of the 5-byte record.
		return new DataInputStream(new ByteArrayInputStream(record, 1, 4)).readInt();
	}

	static MIDlet midlet()
	{
		return MIDletBridge.getCurrentMIDlet();
	}

	static Object canvas()
	{
		return get(midlet(), "canvas");
	}

	/** A static field when owner is a class name, else a field of the object. */
	static Object get(Object owner, String name)
	{
		try
		{
			Field field = field(owner, name);
			return field.get(owner instanceof String ? null : owner);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static int intOf(Object owner, String name)
	{
		return ((Number) get(owner, name)).intValue();
	}

	/** Element i of an int array field of the canvas. */
	static int at(String name, int i)
	{
		return Array.getInt(get(canvas(), name), i);
	}

	private static Field field(Object owner, String name) throws Exception
	{
		// A class name is loaded through the MIDlet's class loader, because the test's own copy of
		// the class would hold other statics.
		Class<?> type = owner instanceof String ? midlet().getClass().getClassLoader().loadClass((String) owner) : owner.getClass();
		// Only fields declared in the class itself are found, not those of its superclasses.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static org.microemu.DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
	}

	private static void delete(File file)
	{
		// listFiles gives null for a plain file or a missing path.
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				delete(child);
			}
		}
		file.delete();
	}
}
