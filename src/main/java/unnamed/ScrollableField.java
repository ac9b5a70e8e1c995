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

	protected void applyTheme()
	{
		itemType = MediaHelper.getChatFontSize();
		// lastIndex keeps the measured line height for getLastIndex.
		lastIndex = itemType;
		font = MediaHelper.getPlainFont(itemType);
		
		sliderReady = true;
	}
	
	protected void placeDefault()
	{
		if (enabled)
			placeAtStoredY();
	}

	protected boolean layoutWithin(BaseScreen screen)
	{
		int labelWidth = context.getLayoutHeight() - screen.getBottomBarHeight() - screen.getListTop() - 5;
		boolean result = placeAt(screen, labelWidth, 2);

		// Largest allowed x: screen width less two 5 pixel margins and 1 pixel.
		int dif = context.getLayoutWidth() - 5 - 1 - 5;

		if (super.x > dif)
			super.x = dif;
		
		if (layout == 3 && !enabled)
			width = context.getLayoutWidth() - 5 - 1 - 5 - super.x;
		else if (layout == 3 && enabled)
		{
			if (width < 2)
				width = 2;
		}
		else if (layout == 2)
		{
			if (width + super.x > dif)
			{
				// Shrinks width so width plus offset ends at dif, but never below 2. Example: dif 300,
				// offset 250, width 80 gives width 50.
				width -= width + super.x - dif;

				if (width < 2)
				{
					width = 2;
					return result;
				}
			}
		}

		return result;
	}

	public ScrollableField(MenuItem[] items, int x, MenuListener listener, BaseScreen parent, boolean visible,
			int row, int column)
	{
		 super(items, listener, parent, x, parent.getScreenWidth() - 2 * 10, null, visible, row, column);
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
