/*
 * Keeps Bookmark items in a Vector ordered by case-insensitive name, inserting each one into place
 * rather than sorting afterward. add and setItems both go through insertSorted and set hasEntries;
 * remove does not clear it.
 */
package unnamed;

import java.util.Vector;

public class SortedItemList extends GroupBase
{
	private Vector items;
	/** The store holds contacts; cleared by the owner when the last one goes. */
	public boolean hasEntries;
	
	public Vector getItems() 
	{
		return items;
	}
	
	public int size()
	{
		if (items != null)
			return items.size();
		
		return 0;
	}

	public void remove(Object item)
	{
		if (items != null)
			items.removeElement(item);
	}
	
	public void add(Object item)
	{
		if (items == null)
			items = new Vector(50);

		insertSorted((Bookmark) item);
		hasEntries = true;
	}
	
	public void setItems(Object[] list)
	{
		if (items != null)
			items.removeAllElements();
		
		items = new Vector(list.length);
		
		for (int i = 0; i < list.length; ++i)
			insertSorted((Bookmark) list[i]);
		hasEntries = items.size() > 0;
	}
	
	public Bookmark find(Bookmark wanted)
	{
		if (items != null)
		{
			int count = items.size();
			
			for (int i = 0; i < count; ++i)
			{
				Bookmark bookmark = (Bookmark) items.elementAt(i);
				
				if (bookmark.matches(wanted))
					return bookmark;
			}
		}
		
		return null;
	}

	/**
	 * Inserts before the first entry whose lower-cased name is not smaller, so equal names put the
	 * newest first. Example: with alpha and delta listed, adding Beta compares beta above alpha
	 * and at or below delta, so it lands at index 1.
	 */
	private void insertSorted(Bookmark item)
	{
		boolean added = false;
		String text;
		Bookmark listed;
		
		int size = items.size();
		
		if (size == 0)
		{
			items.addElement(item);
			return;
		}
		
		for (int i = 0; i < size; ++i)
		{
			listed = (Bookmark) items.elementAt(i);
			text = listed.getName().toLowerCase();

			if (item.getName().toLowerCase().compareTo(text) <= 0)
			{
				items.insertElementAt(item, i);
				added = true;
				break;
			}
		}
		
		if (!added)
			items.addElement(item);
	}

	
	public SortedItemList(String name)
	{
		super(name);
	}

}
