public final class NameEntry
{
	public static int mode=1;
	private static boolean centered;
	
	// characters cycled by the keys 0-9, one group per key
	private static String keyChars="01ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ9";
	/**
	 * Group widths per key; the running offsets are 0,1,2,6,10,14,18,22,27,31, so key 7 cycles
	 * "PQRS7" from offset 22.
	 */
	private static int[] cellWidths=new int[]{1,1,4,4,4,4,4,5,4,5};
	
	private static int[] cellOffsets;

	private static int originX,originY;

	public static int cursor;
	private static char[] chars=new char[7];

	private static int frame;
	public static String result;
	public static int lastKey;
	public static int lastKeyTime;
	public static int repeatCount;
	
	private static UiElement savedMenu;
	public static boolean hasChars=false; 

	/**
	 * Starts name entry.
	 *
	 * @param defChars	Initial text, up to 6 characters are used
	 * @param cvs		Canvas whose menu is switched while entering
	 * @param centerText	Whether the text is centered on x
	 * @param fontMode	Font mode used for drawing
	 */
	public static final void init(String maxChars, int x, int y, String defChars, Canvas2 cvs, boolean centerText, int fontMode)
	{
		mode=fontMode;
		centered=centerText;

		if ((defChars==null || defChars.length()==0))
		{
			defChars=".";
			result="";
		}
		originX=x;
		originY=y;

		// Defchars
		int initLength=Math.min(6,defChars.length());
		for (int i=0;i<initLength;i++)
		{
			char c=Character.toUpperCase(defChars.charAt(i));
			if ((c<'A' || c>'Z') && (c<'0' || c>'9')) c='.';
			chars[i]=c;
		}
		// The cursor ends on a '.' placeholder cell. With six initial characters it lands on index
		// 6, the last slot of chars.
		cursor=Math.max(0,initLength-1);
		if (chars[cursor]!='.')
			chars[++cursor]='.';

		lastKeyTime=(int)System.currentTimeMillis()-1000;
		repeatCount=0;
		int current=0;
		cellOffsets=new int[cellWidths.length];
		for (int i=0;i<cellOffsets.length;i++)
		{
			cellOffsets[i]=current;
			current+=cellWidths[i];
		}

		cvs.showTime=true;
		
		if (cursor>0 && ((cvs.menu!=null && cvs.menu.imageIndex!=56) || cvs.menu==null))
		{
			savedMenu=cvs.menu;
			cvs.menu=new UiElement(0,56,null);
			cvs.menu.imageIndex=56;
			cvs.updateMenu();
		}
	}

	public static final boolean handleKey(int keyCode,Canvas2 cvs)
	{
		// digit key
		if (keyCode>='0' && keyCode<='9')
		{
			lastKeyTime=(int)System.currentTimeMillis();
			// NEW CHAR
			if (lastKey!=keyCode && repeatCount>0)
			{
				// A different key commits the cycled character and opens a new placeholder cell.
				repeatCount=0;
				if (cursor<6)
					chars[++cursor]='.';
			}

			// show the entry menu
			if (cursor>=0 && ((cvs.menu!=null && cvs.menu.imageIndex!=56) || cvs.menu==null))
			{
				// Saved only when the entry menu (imageIndex 56) is not already shown, so
				// savedMenu never holds the entry menu.
				savedMenu=cvs.menu;
				cvs.menu=new UiElement(0,56,null);
				cvs.menu.imageIndex=56;
				cvs.updateMenu();
			}

			// At cursor 6, six characters are entered and further digits are ignored.
			if (cursor<6)
			{
				lastKey=keyCode;

				int referenceIndex=keyCode-'0', baseIndex=cellOffsets[referenceIndex];
				// Repeats cycle within the key's group; three presses of 2 give A, B, C.
				chars[cursor]=keyChars.charAt(baseIndex+(repeatCount%cellWidths[referenceIndex]));
				repeatCount++;
			}

			return true;
		}
		switch (keyCode)
		{
			case 21: // confirm
			// A trailing '.' is the unfilled placeholder and is left out of the result.
			int length=cursor+1;
			if (chars[cursor]=='.')
				length--;
			result=new String(chars,0,length);
			return false;
			case 22: // delete
			hasChars=(cursor!=0 || chars[0]!='.');
			if (hasChars==false) return false; // couldn't delete anything
			// Step back off the placeholder so the last entered character is erased.
			if (cursor>0 && chars[cursor]=='.') cursor--;
			chars[cursor]='.';
			repeatCount=0;
			lastKeyTime=0;
			
			// restore the saved menu
			if (cursor==0)
			{
				cvs.menu=savedMenu;
				cvs.updateMenu();
			}
			
			return true;
		}
		return true;
	}
	public static final String getResult()
	{
		return result;
	}
	public static final void render()
	{
		// Check timer to move on
		int timeDifference=(int)System.currentTimeMillis()-lastKeyTime;
		// After 1000 ms without a key, the cycled character is committed.
		if (repeatCount>0 && timeDifference>1000 && cursor<6)
		{
			cursor++;
			repeatCount=0;
			chars[cursor]='.';
		}

		// Flash cursor
		int renderedChars=cursor;
		// The cursor cell is drawn in 5 of every 8 frames.
		if (((++frame)&7)>2) renderedChars++;

		// Draw
		int realX=originX;
		// The width of cursor+1 cells is used in either flash state, so centred text does not
		// shift.
		if (centered)
			realX-=ClassUtil.charsWidth(mode,chars,0,cursor+1)/2;
		
		ClassUtil.drawChars(mode,chars,0,renderedChars,realX,originY,36);
	}
}
