/*
 * Entry point of the application. The constructor loads the help text table and the story legend
 * table from resources, then creates the canvas, and startApp shows it. Both tables share one
 * format: an unsigned 16-bit count followed by that many modified UTF-8 strings, as read by
 * readUTF.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet{

	public final GameCanvas canvas;
	private final Display display;
	/**
	 * Overwritten by each loader, so after construction it holds the legend count.
	 */
	public static int stringCount;  
	/**
	 * Start index into legends of each story section: section i covers legends[pageOffsets[i]] up
	 * to, but not including, legends[pageOffsets[i+1]], so six sections are described.
	 */
	public static final int[] pageOffsets = {0, 29, 57, 81, 109, 123, 143};
	
	
	public static String[] menuItems = {"Продолжить","Новая игра","Настройки","Помощь","Об игре","Выход"};
	public static String[] texts;
	public static String[] legends;	
	
	
	public Midlet()
	{
		// A failure leaves the table being loaded unassigned or partly filled. If loadTexts fails,
		// loadLegends is skipped.
		try {
			loadTexts(this, "/text.png"); 
			loadLegends(this, "/legends.png");
		} 
		catch (IOException e) {
		}
		
		display = Display.getDisplay(this);
		canvas = new GameCanvas(this);				
	}
	public final void startApp() {
		display.setCurrent(canvas);	
	}
	public final void pauseApp() {		
	}
	/**
	 * Saves before notifying, so quitting from the main menu also stores the game.
	 */
	public final void destroyApp(boolean unconditional) {
		canvas.saveGame();
		notifyDestroyed();
	}

	public static final void loadTexts(Object owner, String path) throws IOException
	{
		InputStream is = owner.getClass().getResourceAsStream(path); 
		DataInputStream dis = new DataInputStream(is);
		try {
			stringCount = dis.readUnsignedShort();
			texts = new String[stringCount];
			for (int pos = 0; pos < stringCount; ++pos) {
				texts[pos] = dis.readUTF();
			}
		} finally {
			dis.close();
		}
	}
	
	public static final void loadLegends(Object owner, String path) throws IOException
	{
		InputStream is = owner.getClass().getResourceAsStream(path); 
		DataInputStream dis = new DataInputStream(is);
		try {
			stringCount = dis.readUnsignedShort();
			legends= new String[stringCount];
			for (int pos = 0; pos < stringCount; ++pos) {
				legends[pos] = dis.readUTF();
			}
		} finally {
			dis.close();
		}
	}
	
	


}
