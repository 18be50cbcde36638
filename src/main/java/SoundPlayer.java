/*
 * Plays sound clips so that at most one sounds at a time. current tracks the last player started,
 * and play, toggleSound and setSoundEnabled each stop it first.
 */
import com.samsung.util.AudioClip;

public final class SoundPlayer
{
	  private static boolean soundEnabled = true;
	  private static SoundPlayer current = null;
	  private AudioClip clip = null;
	  
	  public static final boolean isSoundEnabled()
	  {
	    return soundEnabled;
	  }
	  
	  public static final void setSoundEnabled(boolean enable)
	  {
	    stopCurrent();	    
	    soundEnabled = enable;
	  }
	  
	  public static final void toggleSound()
	  {
	    stopCurrent();
	    soundEnabled = !soundEnabled;
	  }
	  
	  public SoundPlayer()
	  {
	  }
	  
	  /**
	   * If the clip can't be created, clip stays null and play does nothing.
	   */
	  public SoundPlayer(String resource)
	  {
	    try
	    {
	      clip=new AudioClip(1,resource);
	    }
	    catch (Exception e)
	    {
	    }
	  }
	  
	  public static final void stopCurrent()
	  {
	    if (current != null)
	    {
	      current.clip.stop();
	      current = null;
	    }
	  }
	  
	  public final void play()
	  {
	    if (!soundEnabled) return;    
	    if (clip == null) return;
	    stopCurrent();
	    clip.play(1,5);
	    current = this;

	  }

}
