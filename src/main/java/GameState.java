/*
 * Holds the whole front-end menu as static state. screen selects which painter paintScreen runs,
 * and handleKey reads the same fields to move selections, pages and story scroll and to switch
 * screens. The splash advances through its phases on elapsed time, checked inside paintScreen, so
 * it only moves while painting happens. Help and story text are shown eight lines per page, with a
 * scroll thumb placed from the page index. Leaving the menu goes through canvas calls such as
 * setRestarted and saveGame, or through the MIDlet's destroyApp.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All menu state is static; screen is 0 splash, 1 main menu, 2 settings, 3 help, 4 credits, 6
 * story.
 */
public final class GameState
{  
	/**
	 * Entry 0 is rewritten by paintSettings from the current sound state on every paint.
	 */
	public static final String[] toggleLabels = {"Звук  Вкл.", "Вибро  Вкл."};
	public static final String[] creditLines = {"Разработчик:", "Pixel Forge:", "www.pixelforge.example",  "Издатель:", "Нордсофт", "www.nordsoft.example", "(с) Волшебник", "изумрудного города", "2006"};
	/**
	 * Bound when the class initialises, so Midlet.texts must already be loaded by then; pageCount
	 * is derived from it at the same moment.
	 */
	public static String[] helpLines = Midlet.texts;
	/**
	 * 0 or 1: which setting confirm acts on in the settings screen.
	 */
	private static int settingIndex = 0;
	public static GameCanvas canvas;
	public static int screen = 0;
	/**
	 * Splash phases run in the order 0, 2, 1, then the main menu; see updateTransition.
	 */
	public static int phase=0;
	/**
	 * Menu entries below firstItem are neither drawn nor reachable with up and down, so with 1 the
	 * entry at index 0 is hidden.
	 */
	public static int firstItem=1;
	public static int selectedItem=1;
	/**
	 * Start time of the current splash phase in milliseconds; confirm on the splash subtracts 3000
	 * so the phase ends at the next paint.
	 */
	public static long phaseStart = System.currentTimeMillis();
	public static int headerHeight=32;
	public static int footerHeight=48;
	/**
	 * Six with the shown menuItems. The up/down wrap in handleKey uses the literal 5, the last
	 * index.
	 */
	public static int itemCount=Midlet.menuItems.length;
	public static int lineHeight=16;
	public static int lineSpacing=0;	
	public static int pageIndex=0;
	/**
	 * Eight lines per page and pageIndex runs 0..pageCount, so the last page can be partial or
	 * empty, e.g. 20 lines give pages 0..2 with 4 lines on page 2.
	 */
	public static int pageCount=helpLines.length/8;	
	/**
	 * Help scroll track geometry, offset by entries 3 and 2 of the first scroll frame.
	 */
	public static final int listTop=16+GameCanvas.scrollFrames[0][3];
	public static final int listHeight =92-GameCanvas.scrollFrames[0][3];
	public  static final int listWidth=GameCanvas.scrollFrames[0][2]-1;
	
	public static int sectionIndex=0;
	
	/**
	 * Same track geometry for the story screen, four pixels taller than the help track.
	 */
	private static final int storyTop=16+GameCanvas.scrollFrames[0][3];
	private static final int storyHeight =96-GameCanvas.scrollFrames[0][3];
	private static final int storyWidth=GameCanvas.scrollFrames[0][2]-1;
	/**
	 * Last valid scrollIndex for the current story section. It is recomputed in paintStory, so
	 * handleKey uses the value from the latest paint.
	 */
	private static  int maxScroll;
	public static int scrollIndex=0;
	
	/**
	 * Screen 5 paints nothing, and the splash is the only screen whose paint also changes state.
	 */
	public static final void paintScreen(Graphics g) 
	{
		switch (screen)
		{
		
		case 0: //Splash screen
			updateTransition();
		    paintSplash(g);			
			break;

		case 1:
			paintMainMenu(g);
			paintSoftKeys(g,"Ок", "");
		    break;

		case 2:
			paintSettings(g);
		    paintSoftKeys(g,"Изменить", "Меню");
			break;
			
		case 3:
			paintHelp(g);
			paintSoftKeys(g,"", "Меню");
		    break;
			
		case 4:
			paintCredits(g);
			paintSoftKeys(g,"", "Меню");
		    break;
		case 5:
			break;
			
		case 6:
			paintStory(g);
		}
	}
	
	private static void paintMainMenu(Graphics g)
	{
			g.drawImage(GameCanvas.knobImage,0,0,Graphics.TOP|Graphics.LEFT);
			// The arrow sits 16 px per row below y 20: selectedItem 3 with firstItem 1 puts it at
			// y 52.
			g.drawImage(GameCanvas.arrowImage,112,20+lineHeight*(selectedItem-firstItem),Graphics.LEFT|Graphics.VCENTER);
			g.setClip(0,0,128,128);
			for (int pos=firstItem; pos<itemCount;++pos)
			{
				if (selectedItem!=pos)
				{
					g.setColor(0);
				}
				else 
				{
					g.setColor(0xFFFFFFFF);
				}
				
				GameCanvas.blackFont.drawString(g,Midlet.menuItems[pos],69,16+lineHeight*(pos-firstItem),Graphics.HCENTER|Graphics.TOP);
			}
	}
	
	/**
	 * Each phase ends once more than 3000 ms have passed. Phase 0 switches to the second title
	 * image and plays the logo sound. Phase 2 switches to the third title image. Phase 1 opens the
	 * main menu and drops every title image reference so the collector can reclaim them.
	 */
	private static void updateTransition()
	{
		switch (phase)
		{
		   case 0:
			   if (System.currentTimeMillis()-phaseStart>3000)
			   {
				   GameCanvas.currentTitleImage=GameCanvas.titleImage2;
				   phase=2;
				   phaseStart = System.currentTimeMillis();
				   GameCanvas.logoSound.play();
				   
			   }
			   break;
		   case 1:
			   if (System.currentTimeMillis()-phaseStart>3000)
			   {
				   screen=1;
				   GameCanvas.currentTitleImage=null;
					GameCanvas.titleImage =null;
					GameCanvas.titleImage2=null;
					GameCanvas.titleOzImage=null;
				   System.gc();
			   }
			  break;
		   case 2:
			   if (System.currentTimeMillis()-phaseStart>3000)
			   {
				   GameCanvas.currentTitleImage=GameCanvas.titleOzImage;   
				   phase=1;
				   phaseStart = System.currentTimeMillis();
			   }
			   break;
		}	
	}

    private static void paintSplash(Graphics g)
    {
		if (GameCanvas.currentTitleImage==null) return;
		g.setClip(0,0,128,128);
 		g.setColor(0);
		g.fillRect(0,0,128,128);
		GameCanvas.drawImage(g, GameCanvas.currentTitleImage , 64, 64, Graphics.HCENTER | Graphics.VCENTER ); 
		g.setColor(0xFFFFFFFF);
		GameCanvas.whiteFont.drawString(g,"Пропустить", 8, 126, Graphics.LEFT|Graphics.BOTTOM);
    }
    
    private static void paintSettings(Graphics g)
    {    	    
    	lineSpacing=12;
    	if (SoundPlayer.isSoundEnabled())
    	{
    		toggleLabels[0]="Звук  Вкл.";
    	}
    	else 
    	{
			toggleLabels[0]="Звук  Выкл.";			
		}
    	g.drawImage(GameCanvas.knobImage,0,0,Graphics.TOP|Graphics.LEFT);
		GameCanvas.blackFont.drawString(g,toggleLabels[0],64,64,Graphics.BOTTOM |Graphics.HCENTER);
    }
    
    private static void paintHelp(Graphics g)
    {
	   lineSpacing=(128-headerHeight-footerHeight-96)/9;
	   g.drawImage(GameCanvas.knobImage,0,0,Graphics.TOP|Graphics.LEFT);
	   g.setColor(0);
	   // Shows at most eight lines from index pageIndex*8, 12 px apart; the last page may show
	   // fewer.
	   for (int pos=0; pos<8 && (pos+pageIndex*8<helpLines.length);++pos)
		{
			GameCanvas.blackFont.drawString(g,helpLines[pos+pageIndex*8],16,16+12*pos,Graphics.TOP|Graphics.LEFT);
		}
	   g.setColor(0xbca377);
	   g.fillRect(122,listTop,listWidth,listHeight-9);
	   g.setColor(0x88734d);
	   g.drawRect(122,listTop,listWidth,listHeight-9);
	   GameCanvas.drawFrame(g,GameCanvas.scrollImage, GameCanvas.scrollFrames[0], 122, listTop-3, Graphics.TOP | Graphics.LEFT); 
	   GameCanvas.drawFrame(g,GameCanvas.scrollImage, GameCanvas.scrollFrames[2], 122, 98, Graphics.TOP | Graphics.LEFT);
	   // On the last page the thumb is pinned to the bottom of the track instead of using the
	   // proportional formula.
	   if (pageIndex==pageCount)
	   {
		   GameCanvas.drawFrame(g,GameCanvas.scrollImage, GameCanvas.scrollFrames[1], 122, listTop+listHeight-GameCanvas.scrollFrames[1][3]-9, Graphics.TOP | Graphics.LEFT);
		   return;
	   }
	   // Division happens before the multiply: for example, a listHeight of 60 with pageCount 2
	   // puts page 1's thumb at listTop+1+20.
	   GameCanvas.drawFrame(g,GameCanvas.scrollImage, GameCanvas.scrollFrames[1], 122, listTop+1+listHeight/(pageCount+1)*pageIndex, Graphics.TOP | Graphics.LEFT);
    }
    
    private static void paintCredits(Graphics g)
    {
 	   lineSpacing=12;
 	   g.drawImage(GameCanvas.knobImage,0,0,Graphics.TOP|Graphics.LEFT);
 	   g.setColor(0);
 	   for (int pos=0; pos<creditLines.length;++pos)
 		{
 			GameCanvas.blackFont.drawString(g,creditLines[pos],69,5+lineSpacing*pos,Graphics.HCENTER |Graphics.TOP);
 		}
    }
    
    /**
     * Passing "" omits that key. The left key is drawn at the bottom-left and the right key at the
     * bottom-right.
     */
    public static final void paintSoftKeys(Graphics g, String softKey1, String softKey2)
	{
		if (softKey1!="")
		{
            GameCanvas.drawFrame(g,GameCanvas.softsImage, GameCanvas.softKeyFrames[0], 0, 128, Graphics.BOTTOM | Graphics.LEFT);
            GameCanvas.whiteFont.drawString(g, softKey1, 18, 126, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (softKey2!="")
		{
			  GameCanvas.drawFrame(g,GameCanvas.softsImage, GameCanvas.softKeyFrames[1], 128, 128, Graphics.BOTTOM | Graphics.RIGHT);
			  GameCanvas.whiteFont.drawString(g, softKey2, 110, 126, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

    /**
     * Each action has a numeric code and a character alternative: up is KEY_NUM2 or -1, down is
     * KEY_NUM8 or -2, confirm is -5, '*' or '5', and '#' goes back. The left, right, '1' and '3'
     * cases are listed only to do nothing.
     */
    public static final void handleKey(int key)
    {
    	switch (key)
	     {
	     case Canvas.KEY_NUM2:
	     case -1:
	     {
	    	 switch (screen)
	    	 {
	    	 case 1:
	    	    if (selectedItem>firstItem)
	    	    {
		           selectedItem--;
	    	    }
	    	    else 
	    	    {
					// Up from the first visible entry wraps to the last entry, index 5; down from
					// 5 wraps back to firstItem.
					selectedItem=5;
				}
	    	    break;
	    	 case 2:
	    		 // abs(i-1) flips between 0 and 1, so up and down both just toggle between the two
	    		 // settings.
	    		 settingIndex=Math.abs(settingIndex-1);
	    	 	 break;
	    	 case 3:
	    		 if (pageIndex>0)
	    	    {
	    			 pageIndex--;
	    	    }
	    		 break;
	    	 case 6:
	    		 if (scrollIndex>0)
	    		 {            
                   scrollIndex--;
	    		 }
	    		 break;
	    	 }
	    	 break;
	     }	     
	     case Canvas.KEY_NUM8:
	     case -2:
	     {
	    	 switch (screen)
	    	 {
	    	 case 1:
	    	    if (selectedItem<5)
	    	    {
		          selectedItem++;
	    	    }
	    	    else 
	    	    {
					selectedItem=firstItem;
				}
	    	    break;
	    	 case 2:
	    		 settingIndex=Math.abs(settingIndex-1);
	    	 	 break;
	    	 case 3:
	    	    if (pageIndex<pageCount)
	    	    {
	    			 pageIndex++;
	    	    }
	    	    break;
	    	 case 6:
	    		 if (scrollIndex<maxScroll) scrollIndex++;
	    		 break;
	    	 }
	    	 break;
	     }
	     
	     case -5:
	     case '*':
	     case '5':
	     {
	     	switch (screen)
	    	 {
	    	 case 0:
	    		 // Moving the phase start back 3000 ms makes the next paint's elapsed-time check
	    		 // pass, skipping the rest of this phase.
	    		 phaseStart-=3000;
	    		 break;
	    	 case 1:
		     	switch (selectedItem)
		     	{
		     	case 0:
		     		canvas.setRestarted(false);
		     		break;
		     	case 1:
		     		screen=6;
		     		setSection(0);
		     		break;
		     	case 2:
		     		screen=2;
		     		break;
		     	case 3:
		     		screen=3;
		     		break;
		     	case 4:
		     		screen=4;
		     		break;
		     	case 5:
		     		// destroyApp saves the game before notifying the platform.
		     		GameCanvas.midlet.destroyApp(true);
		     		break;
		     	}
		     	break;
	    	 case 2:
	    		// Setting 0 toggles sound; setting 1 flips GameCanvas.vibrationEnabled.
	    		if (settingIndex==0)
	    		{
	    			SoundPlayer.toggleSound();
	    			break;
	    		}
	    		GameCanvas.vibrationEnabled=!GameCanvas.vibrationEnabled;
	    		break;
	    	 case 6:
	    		 // Confirm in story section 0 moves to section 1 and section 3 moves to 4; sections
	    		 // 1, 2 and 4 call setRestarted; section 5 returns to the main menu with the
	    		 // selection reset.
	    		 switch (sectionIndex)
	    		 {
		    		 case 0:
		    			 setSection(1);
			    		 break;
		    		 case 1:
		    			 canvas.setRestarted(true);
			    		 break;
		    		 case 2:
		    			 canvas.setRestarted(false);
			    		 break;
		    		 case 3:
		    			 setSection(4);
			    		 break;
		    		 case 4:
		    			 canvas.setRestarted(false);
			    		 break;
		    		 case 5:
		    			 firstItem=1;
		    			 selectedItem=1;
		    			 screen=1;
			    		 break;
	    		 }

	    		break;
	    	 }
	    	 break;
	     }
	     case Canvas.KEY_NUM6:
	     case -4:
			  break;
	     case Canvas.KEY_NUM4:
	     case -3:
	    	 break;
	     case '1':
	     case '3':
	    	 break;
	     case '#':
		     {
		     	switch (screen)
		    	 {
		    	 case 0:
		    		 break;
		    	 case 2:
		    		// Going back from settings saves the game; going back from help or credits
		    		// doesn't.
		    		canvas.saveGame();
		     		screen=1;
		    		 break;
		    	 case 3:
		    	 case 4:
		     		screen=1;
		    		 break;
		    	 case 6:
		    		 break;
		    	 }
		     	break;
		     }
	
	     }
    }    

    /**
     * Every section change restarts scrolling at the top.
     */
    public static final void setSection(int newIndex)
    {
    	sectionIndex=newIndex;
    	scrollIndex=0;
    }
  
    private static final void paintStory(Graphics g)
    {
 	   maxScroll=(Midlet.pageOffsets[sectionIndex+1]-Midlet.pageOffsets[sectionIndex])/8;
 	   lineSpacing=11;
 	   g.drawImage(GameCanvas.knobImage,0,0,Graphics.TOP|Graphics.LEFT);
 	   g.setColor(0);
 	   // Draws up to eight legend lines of the section, starting at scrollIndex*8 and stopping at
 	   // the section end.
 	   for (int pos=0; pos<8 && (pos+scrollIndex*8<Midlet.pageOffsets[sectionIndex+1]-Midlet.pageOffsets[sectionIndex]);++pos)
 		{
 			GameCanvas.blackFont.drawString(g,Midlet.legends[Midlet.pageOffsets[sectionIndex]+pos+scrollIndex*8],16,16+lineSpacing*pos,Graphics.TOP|Graphics.LEFT);
 		}
 	   g.setColor(0xbca377);
 	   g.fillRect(118,storyTop,storyWidth,storyHeight);
 	   g.setColor(0x88734d);
 	   g.drawRect(118,storyTop,storyWidth,storyHeight);
 	   GameCanvas.drawFrame(g,GameCanvas.scrollImage, GameCanvas.scrollFrames[0], 118, 16, Graphics.TOP | Graphics.LEFT); 
 	   GameCanvas.drawFrame(g,GameCanvas.scrollImage, GameCanvas.scrollFrames[2], 118, 112, Graphics.TOP | Graphics.LEFT);
 	   // As on the help screen, the last page pins the thumb to the bottom of the track.
 	   if (scrollIndex==maxScroll)
 	   {
 		   GameCanvas.drawFrame(g,GameCanvas.scrollImage, GameCanvas.scrollFrames[1], 118, storyTop+storyHeight-GameCanvas.scrollFrames[1][3], Graphics.TOP | Graphics.LEFT);
 	   }
 	   else GameCanvas.drawFrame(g,GameCanvas.scrollImage, GameCanvas.scrollFrames[1], 118, storyTop+1+storyHeight/(maxScroll+1)*scrollIndex, Graphics.TOP | Graphics.LEFT);
 	  // Only the last section, 5, shows the end label; confirm there returns to the main menu.
 	  if (sectionIndex<5)
	   {
		   paintSoftKeys(g,"Продолжить", "");
	   }
	   else 
	   {
		   paintSoftKeys(g,"Конец", "");
	   }
    }
}
