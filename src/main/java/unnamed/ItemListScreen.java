/*
 * Shows the stored templates from AppController as a selectable list and acts on them by mode:
 * mode 1 manages them (add, edit, delete one, clear all), and mode 2 hands the chosen one, or
 * null, to the ParserCallback. populateItems builds the list and menus, after which key and dialog
 * callbacks drive the work. onDialogClosed and onFireKey record selectedItem, editItem and
 * pendingAction, which onTextEntered and onScrollChanged later read to save, delete or clear, each
 * then calling reset.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemListScreen extends BaseScreen implements TextInputListener, DialogListener
{
	private AppController selectedItem;
	private AppController editItem;
	private int mode;
	private Vector bookmarks;
	private ChoiceList itemList;
	private boolean pendingAction;
	private ParserCallback listener;
	
	/**
	 * Zero until populateItems has created the list, which it does only when templates exist.
	 */
	protected int getContentHeight()
	{
		if (itemList != null)
			return itemList.getContentHeight();

		return 0;
	}
	
	protected int getScrollOffset()
	{
		if (itemList != null)
			return itemList.getScrollOffset();

		return 0;
	}
	
	public int getMode() 
	{
		return mode;
	}

	public void paintContent(Graphics g) 
	{
	}

	public ItemListScreen(int mode, ParserCallback listener) 
	{
		this.mode = mode;
		this.listener = listener;

		hintVisible = true;
	}

	
	public void onKeyReleased(int keyCode) 
	{
		manager.refresh();
	}

	
	public void onIndexChanged(int index) 
	{
		manager.repaint();
	}
	
	
	/**
	 * Event 2 only repaints; any other event deletes selectedItem, or clears every template when
	 * pendingAction was set by the clear-all menu command.
	 */
	public void onScrollChanged(int event) 
	{
		if (event == 2)
		{
			manager.repaint();
			return;
		}

		if (!pendingAction)
		{
			AppController.deleteTemplate(selectedItem);
			reset();
		}
		else
		{
			AppController.clearTemplates();
			reset();
		}				

		manager.refresh();
	}
	
	
	public boolean onKeyPressed(int keyCode, int type) 
	{
		return false;
	}

	
	/**
	 * A null or empty value saves nothing but still goes back. With no editItem a new template is
	 * created; otherwise the edited one changes in place before saving.
	 */
	public void onTextEntered(String value) 
	{
		if (value != null && value.length() > 0)
		{
			AppController bookmark;
			
			if (editItem == null)
				bookmark = new AppController("", value);
			else
			{
				bookmark = editItem;
				bookmark.text = value;
			}
			
			AppController.saveTemplate(bookmark);
			reset();
		}
		
		manager.back();
	}
	
	
	public void populateItems()
	{
		bookmarks = AppController.getTemplates();
		String[] items;

		// With no templates no list is made and hintVisible is cleared, so itemList stays null.
		if (bookmarks != null && bookmarks.size() > 0)
		{
			Image image = MediaHelper.loadIcon("template");

			itemList = new ChoiceList(screenWidth, listHeight, 0, this, image, image, mainFont);
			addItem(itemList);
			
			int count = bookmarks.size();
			items = new String[count];
			
			for (int i = 0; i < count; ++i)
				items[i] = ((AppController) bookmarks.elementAt(i)).text;
			
			itemList.setItems(items);			
		}
		else
			hintVisible = false;
		
		switch (mode) {
			case 1: {
				String message = TextUtil.wrap(boldFont, screenWidth, AppController.getString((short)828));
				setMessage(message);
				break;
			}
			case 2: {
				String message = TextUtil.wrap(boldFont, screenWidth, AppController.getString((short)827));
				setMessage(message);
				break;
			}
		}
		
		setRightHint(AppController.getString((short)6));
		
		if (mode == 1)
		{
			// The menu is set only when templates exist; its commands 1-3 map to the cases of
			// onDialogClosed, which therefore may use itemList without a null check.
			if (bookmarks != null && bookmarks.size() > 0)
			{
				MenuItem[] dialogs = new MenuItem[]
				{
					new MenuItem(1, AppController.getString((short)4)),
					new MenuItem(2, AppController.getString((short)28)),
					new MenuItem(3, AppController.getString((short)29)),
				};
				
				setDialogs(dialogs);
			}
			else
			{
				setDialogs(null);
				setLeftHint(AppController.getString((short)4));
			}
		}
		else
			setDialogs(null);
	}
	
	
	public void onFireKey() 
	{
		selectedItem = null;
		int index;

		if (bookmarks != null && bookmarks.size() > 0)
		{
			index = itemList.getSelected();
			
			// getSelected returns -1 with nothing selected; selectedItem then stays null, so mode
			// 1 does nothing and mode 2 reports null.
			if (index != -1)
				selectedItem = (AppController) bookmarks.elementAt(index);
		}

		switch (mode)
		{
			case 1:
				if (selectedItem != null)
				{
					editItem = selectedItem;

					manager.showForm(null, this, AppController.getString((short)689), editItem.text, 
							250, 0, false, null, null, false);
				}

				break;
			case 2:
				if (listener != null)
					listener.onParser(selectedItem);
				break;
		}
	}

	
	public void onLeftSoftKey() 
	{
		switch (mode)
		{
			case 1:
				// at most 50 bookmarks
				if (bookmarks == null || bookmarks.size() < 50)
				{
					editItem = null;
					manager.showForm(null, this, AppController.getString((short)689), null, 250, 0, 
							false, null, null, false);
				}
				
				break;
		}
	}

	
	public void onRightSoftKey() 
	{
		// Cleared first, so in mode 2 the listener always receives null here.
		selectedItem = null;
		
		switch (mode)
		{
			case 1:
				manager.openScreen(27);
				break;
			case 2:
				if (listener != null)
					listener.onParser(selectedItem);
				break;
		}
	}

	
	public void onDialogClosed(MenuItem item) {
		switch (item.command) {
			case 1: {
				if (bookmarks == null || bookmarks.size() < 50) {
					editItem = null;
					manager.showForm(null, this, AppController.getString((short)689), null, 250, 0, 
							false, null, null, false);
				} else {
					manager.showPrompt(3, null, AppController.getString((short)684), this);
				}
			
				break;
			}
			case 2: {
				pendingAction = false;
				int index = itemList.getSelected();
				if (index != -1) {
					selectedItem = (AppController) bookmarks.elementAt(index);

					manager.showPrompt(7, null, AppController.getString((short)683), this);					
				}
			
				break;
			}
			case 3: {
				pendingAction = true;
				manager.showPrompt(7, null, AppController.getString((short)682), this);
				break;
			}
		}
	}

}
