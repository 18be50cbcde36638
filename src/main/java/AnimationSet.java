/*
 * Draws text with a bitmap font whose glyphs sit side by side in one horizontal strip image loaded
 * from a resource. The constructor builds glyphTable by pairing each character of charset, in
 * order, with its width and a running x offset. drawString and getStringWidth look characters up
 * there and advance the same way. drawChar cuts a glyph's column out of the strip through
 * drawSprite, which handles anchor alignment and clipping.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationSet 
{
	private Image image;
	private int[] charWidths;
	private int[] charOffsets;
	private Hashtable glyphTable = new Hashtable();
	/**
	 * Character order here must match glyph order in the strip image; only the first
	 * charWidths.length characters get table entries.
	 */
	private String charset = "abcdefghijklmnopqrstuvwxyz:,.! 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZабвгдежзийклмнопрстуфхцчшщъыьэюяАБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ()\"-";
	private char[] charArray;

	
	private int penX = 0;
	private int penY = 0;

	
	/**
	 * charWidths.length must not exceed the charset length, or charArray[i] throws. Offsets
	 * accumulate the widths, so widths {3,4,5} give offsets {0,3,7}.
	 */
	public AnimationSet(String resource, int[] charWidths, byte colorIndex)
	{
	    charArray =charset.toCharArray();
	    loadImage(resource, colorIndex);
	    this.charWidths=new int[charWidths.length];
	    charOffsets=new int[charWidths.length];
	    for (int i=0;i<charWidths.length;++i)
	    {
	    	this.charWidths[i]=charWidths[i];
	    	if (i!=0)
	    	{	      
	    	  charOffsets[i]=charOffsets[i-1]+this.charWidths[i-1];
	    	}
	    }
	    	for (int i=0;i<charWidths.length;++i)
	    	{
	    	  // Each entry is {x offset in the strip, glyph width}, keyed by the one-character
	    	  // string.
	    	  glyphTable.put(String.valueOf(charArray[i]), new Integer[]{new Integer(charOffsets[i]), new Integer(this.charWidths[i])});
	    	}
	}
	
	/**
	 * Characters missing from glyphTable are skipped and don't move the pen. Each drawn glyph
	 * advances by its width plus one spacing pixel, matching getStringWidth. Anchors not listed in
	 * the switch draw as LEFT|TOP. BASELINE is treated like BOTTOM, lifting the text by the full
	 * strip height.
	 */
	public final void drawString(Graphics g, String str, int x, int y, int anchor)
	{
		
		if (str==null) return;
		
		// Saved so the caller's clip can be restored before every glyph, because drawSprite resets
		// the clip to the full 128x128 area after each draw.
		int clipX=g.getClipX();
		int clipY=g.getClipY();
		int clipW=g.getClipWidth();
		int clipH=g.getClipHeight();
		Integer[] glyph=null;
		
	    char[] toDraw = str.toCharArray();
	    
	    penX = x;
	    penY = y;

		switch (anchor)
		{
		case Graphics.LEFT | Graphics.TOP:
			break;
		case Graphics.HCENTER | Graphics.TOP:
		{
			// Half the width rounded down: a string 21 wide moves the pen left by 10.
			penX -= getStringWidth(str)>>1;
			break;
		}
		
		case Graphics.RIGHT | Graphics.TOP:
		{
			penX -= getStringWidth(str);
			break;
		}
		
		case Graphics.HCENTER | Graphics.BOTTOM:
		{
			penX -= getStringWidth(str)>>1;
			penY -= this.getCharHeight();
			break;
		}
		
		case Graphics.RIGHT | Graphics.BOTTOM:
		case Graphics.RIGHT | Graphics.BASELINE:
		{
			penX -= this.getStringWidth(str);
			penY -= this.getCharHeight();
			break;
		}
		
		case Graphics.LEFT | Graphics.BOTTOM:
		case Graphics.LEFT | Graphics.BASELINE:
		{
			penY-=this.getCharHeight();			
			break;
		}
		}
		 
		for(int i=0; i<toDraw.length;++i)
		{
			if (glyphTable.containsKey(String.valueOf(toDraw[i])))
		    {
				g.setClip(clipX, clipY, clipW, clipH);
				drawChar(g, toDraw[i], penX, penY, Graphics.LEFT | Graphics.TOP);
			glyph=(Integer[])glyphTable.get(String.valueOf(toDraw[i]));
			penX+=1+glyph[1].intValue();
		    }
		}

	}
	
	/**
	 * c must be in glyphTable, otherwise clip is null; drawString only calls this for characters
	 * it has found there. The source rectangle spans the whole strip height.
	 */
	public final void drawChar(Graphics g, char c, int x, int y, int anchor)
	{
	    Integer[] clip= (Integer[])glyphTable.get(String.valueOf(c));
	    drawSprite(g,image, new int[]{clip[0].intValue(), 0, clip[1].intValue(), image.getHeight()}, x, y, anchor);
    }
	
	/**
	 * clip holds {source x, source y, width, height}. clipRect narrows the current clip to the
	 * destination rectangle, and the whole image is drawn shifted back by the source origin, so
	 * only that region shows. Afterwards the clip is set to 0,0,128,128 whatever it was before.
	 */
	public final static void drawSprite(Graphics g, Image image, int[] clip, int x, int y, int anchor)
	{
	    if (image == null) return;

	    x += alignX(clip[2], anchor);
	    y += alignY(clip[3], anchor);

	    g.clipRect(x, y, clip[2], clip[3]);
	    if (g.getClipWidth() > 0)
	    {
	      g.drawImage(image, x - clip[0], y - clip[1], Graphics.TOP | Graphics.LEFT);
	    }
	    
	    g.setClip(0,0,128,128);
	}
	
	/**
	 * HCENTER is tested before RIGHT: width 7 centred gives -3, right-aligned gives -7, anything
	 * else gives 0.
	 */
	private static int alignX(int width, int anchor)
	{
	    if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
	    {
	      return -(width >>> 1);
	    }
	    
	    if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
	    {
	      return -width;
	    }

	    return 0;
	}

	/**
	 * VCENTER is tested before BOTTOM; BASELINE matches neither test and gives 0.
	 */
	private static int alignY(int height, int anchor)
	{
	    if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
	    {
	      return -(height >>> 1);
	    }
	    
	    if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
	    {
	      return -height;
	    }

	    return 0;
	}
	
	/**
	 * Reads exactly 1754 bytes; a read failure is ignored and leaves the unread part of the buffer
	 * zero. Only the first 1712 bytes are decoded as the image. The 13-byte blocks beyond them are
	 * source data for colorIndex, so the 1754-byte buffer keeps colorIndex 1 or 2 in range.
	 */
	private void loadImage(String path, byte colorIndex)
	{
		System.gc();
		byte[] tempBuffer = new byte[1754];
	    InputStream is = getClass().getResourceAsStream(path);
	    try
	    {
	      new DataInputStream(is).readFully(tempBuffer);
	    }
	    
	    catch (IOException e)
	    {
	    }
	    try
	    {
	      is.close();
	    }
	    catch (IOException e)
	    {
	    }
	    // overwrite 13 bytes of the image data with the variant stored for colorIndex
	    if (colorIndex!=0)
		{for (int offset = 0; offset < 13; offset++)
	    {
	    	// colorIndex 1 copies bytes 1728 to 1740 onto bytes 94 to 106.
	    	tempBuffer[94+offset] = tempBuffer[1715+offset+13*colorIndex];
	    }}
	    try
	    {
	      image = Image.createImage(tempBuffer, 0, 1712);
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    System.gc();
	}
	
	/**
	 * Adds width plus one for each known character, so "ab" with widths 3 and 4 gives 9. Unknown
	 * characters add nothing, and null gives 0.
	 */
	public final int getStringWidth(String str)
	{
		int stringWidth=0;
		Integer[] glyph=null;		    	
		if (str==null) return 0;
		char[] toDraw = str.toCharArray();
		   for(int i=0; i<str.length();++i)
			{
				if (glyphTable.containsKey(String.valueOf(toDraw[i])))
				{
					glyph=(Integer[])glyphTable.get(String.valueOf(toDraw[i]));
					stringWidth+=(1+glyph[1].intValue());
				}			    	    
			}
		   return stringWidth;
	}
	/**
	 * The full strip height, used as the line height for bottom-anchored text.
	 */
	public final int getCharHeight() 
	{  
		return image.getHeight();
	}
}
