package unnamed;

/**
 * Field whose line height and font come from MediaHelper; the ready flag and last index are
 * static, so all instances share them.
 */
public class ScrollableField extends MenuItem 
{

	/**
	 * Flag incidating whether the measuring process was finished
	 */
	private static boolean sliderReady = false;
	
	private static int lastIndex;

	protected void initLayout()
	{
		lineHeight = MediaHelper.getLineHeight();
		// lastIndex keeps the measured line height for getLastIndex.
		lastIndex = lineHeight;
		font = MediaHelper.getPlainFont(lineHeight);
		
		sliderReady = true;
	}
	
	protected void onUpdate()
	{
		if (dirty)
			redraw();
	}

	protected boolean updateScroll(BaseScreen screen)
	{
		int labelWidth = display.getWidth() - screen.getBottomBarHeight() - screen.getListTop() - 5;
		boolean result = measure(screen, labelWidth, 2);

		// Largest allowed offset: display height less two 5 pixel margins and 1 pixel.
		int dif = display.getHeight() - 5 - 1 - 5;

		if (super.offset > dif)
			super.offset = dif;
		
		if (layout == 3 && !dirty)
			gap = display.getHeight() - 5 - 1 - 5 - super.offset;
		else if (layout == 3 && dirty)
		{
			if (gap < 2)
				gap = 2;
		}
		else if (layout == 2)
		{
			if (gap + super.offset > dif)
			{
				// Shrinks gap so gap plus offset ends at dif, but never below 2. Example: dif 300,
				// offset 250, gap 80 gives gap 50.
				gap -= gap + super.offset - dif;

				if (gap < 2)
				{
					gap = 2;
					return result;
				}
			}
		}

		return result;
	}

	public ScrollableField(MenuItem[] style, int type, InputListener listener, BaseScreen parent, boolean visible,
			int row, int column)
	{
		 super(style, listener, parent, type, parent.getScreenWidth() - 2 * 10, null, visible, row, column);
	}

	public static void setReady(boolean sliderReady) 
	{
		ScrollableField.sliderReady = sliderReady;
	}

	public static int getLastIndex() 
	{
		return lastIndex;
	}

	public static boolean isReady() 
	{
		return sliderReady;
	}

}
