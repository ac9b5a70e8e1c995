/*
 * Draws a scrolling list of message and notification entries, and lets the user move a highlight
 * and open the highlighted entry. setItems stores the entries and derives the content height from
 * the fixed row height that the constructor computes. paint then draws each row that overlaps the
 * view, shifted by scrollOffset. selectItem and onKey share selectedIndex and scrollOffset: they
 * move the highlight and, when the new row is not fully visible, shift scrollOffset by whole rows,
 * clamped to the content. FIRE routes the entry to the controller by its notification type,
 * marking some types read first.
 */
package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageList extends ScreenItem
{
		/**
		 * Entries are cast to AppController2 wherever they are read; null until setItems is
		 * called.
		 */
		private Vector items;
		
		/**
		 * Passed through to every controller screen call; the value 5 also lets non-notification
		 * entries open a contact screen.
		 */
		private int mode;
		
		private Font plainFont;
		private Font boldFont;
		private Font smallFont;
		/**
		 * Icons start null and are loaded by paint the first time a row needs them, then reused.
		 */
		private Image unreadIcon;
		private Image newIcon;
		private Image readIcon;
		private Image voicemailIcon;
		private Image fileIcon;
		private Image authIcon;
				
		/**
		 * Height of a row's title band; the date line is drawn below it.
		 */
		private int headerHeight;
		private int rowHeight;
		/**
		 * Holds the font baseline from MediaHelper, not the full font height, so drawing at row
		 * top plus this value puts the glyph tops near the row top.
		 */
		private int boldFontHeight;
		private int smallFontHeight;
		
		/**
		 * -1 means nothing selected; getSelectedIndex and onKey turn it into 0 before use.
		 */
		private int selectedIndex = -1;

		/** Scroll offset of the rows (zero or negative), an extra row shift, and all rows' height. */
		private int scrollOffset, offsetY, contentHeight;

		/** The width given to the constructor. */
		private int contentWidth;

		/** The controller that opens the chosen entry. */
		private AppController2 controller = AppController2.getInstance();
			
		public int getViewHeight()
		{
			return height;
		}
		
		public boolean isCircular()
		{
			return false;
		}
		
		/**
		 * Updates the in-memory flag so the next paint uses the read icon and plain font, persists
		 * the state through AppController, then repaints.
		 */
		private void markAsRead(AppController2 item)
		{
			item.read = true;
			AppController.setRead(item.type, item.id, true);
			refresh();
		}
			
		/**
		 * True only when the whole row lies inside the view, e.g. rowHeight 40, height 120 and
		 * scrollOffset 0: row 2 spans 80 to 120 and counts, row 3 spans 120 to 160 and does not.
		 * offsetY is not included here.
		 */
		private boolean isVisible(int index)
		{
			int top = scrollOffset + index * rowHeight;
			if(top >= 0 && top + rowHeight <= height)
				return true;
			return false;
		}

		public int getSelectedIndex()
		{
			if(selectedIndex == -1)
				selectedIndex = 0;
		
			return selectedIndex;
		}

		/**
		 * A null or empty vector leaves contentHeight 0 but keeps the old selection and scroll
		 * position; a non-empty one resets both to the top.
		 */
		public void setItems(Vector messages) 
		{
			items = messages;
			contentHeight = 0;
			if(items != null && items.size() > 0)
			{
				contentHeight = items.size() * rowHeight;
				selectedIndex = 0;
				scrollOffset = 0;
			}
			refresh();
		}		
		
		public MessageList(int listWidth, int height, BaseScreen owner, int mode)
		{
			super(0, 20, 0, 0, 0, 0, owner);
			
			// width, height, top, left and clientWidth are inherited from ScreenItem.
			width = listWidth;
			contentWidth = width;
			saveOffset();
			
			this.height = height;
			this.mode = mode;
			
			Image message = MediaHelper.loadIcon("message");
			plainFont = MediaHelper.getPlainFont(MediaHelper.getMenuFontSize());
			boldFont = MediaHelper.getBoldFont(MediaHelper.getMenuFontSize());
			smallFont = MediaHelper.getPlainFont(MediaHelper.getMenuFontSize());
		
			boldFontHeight = MediaHelper.getBaseline(boldFont);
			smallFontHeight = MediaHelper.getBaseline(smallFont);
			
			// The header is the message icon height plus 4, raised to bold font height plus 4 when
			// smaller, e.g. icon 12 gives 16, but a bold font of 18 makes it 22; with a small font
			// of 14 the row is 22 + 4 + 14 = 40.
			if(message != null)
				headerHeight = message.getHeight() + 4;
			if(headerHeight < boldFont.getHeight())
				headerHeight = boldFont.getHeight() + 4;
			rowHeight = headerHeight + 4 + smallFont.getHeight();
		}
		
		 public void paint(Graphics g)
		 {
			if(items != null && items.size() > 0)
			{
				// Rows that overlap the view only partly are still drawn, so the first and last
				// visible rows can be clipped.
				int scanY = top + scrollOffset + offsetY;
				
				for (int i = 0; i < items.size(); i++) 
				{
					// Paint only rows inside the visible area
					if (scanY + rowHeight > top 
							&& scanY < top + height) 
					{
						AppController2 item = (AppController2)items.elementAt(i);
						
						// Unread rows use the bold font, read rows the plain one
						Font font = this.boldFont;
						
						int textX = 4;
						
						if(i == selectedIndex)
						{
							g.setColor(0x6699cc);
							g.fillRect(left + 1, scanY + 1, width - 2, rowHeight - 2);
						}
						
						int type = item.type;
						Image statusIcon = null;
						Image notificationTypeIcon = null;
						
						if(!item.read)
						{
							if(unreadIcon == null)
								unreadIcon = MediaHelper.loadIcon("message");
							statusIcon = unreadIcon;
						}
						else
						{
							if(readIcon == null)
								readIcon = MediaHelper.loadIcon("readmessage");
							statusIcon = readIcon;						
						}
						switch(item.type)
						{
						case 5:
							if(authIcon == null)
								authIcon = MediaHelper.loadIcon("notificationauth");
							notificationTypeIcon = authIcon;
							break;
						case 6:
							if(fileIcon == null)
								fileIcon = MediaHelper.loadIcon("notificationfile");
							notificationTypeIcon = fileIcon;
							break;
						case 7:
							if(voicemailIcon == null)
								voicemailIcon = MediaHelper.loadIcon("notificationvoicemail");
							notificationTypeIcon = voicemailIcon;
							break;
						}
						
						
						if(statusIcon != null)
						{
							g.drawImage(statusIcon, left + 2, scanY + (rowHeight - statusIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);						
							textX = statusIcon.getWidth() + 4;
							if(notificationTypeIcon != null)
							{
								// Anchored BOTTOM|RIGHT at the status icon's bottom-right corner,
								// so the type badge sits over that corner.
								g.drawImage(notificationTypeIcon, left + 2 + statusIcon.getWidth(), scanY + (rowHeight - statusIcon.getHeight()) / 2 + statusIcon.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);						
							}
						}
						
						if(!item.read)
						{
							if(newIcon == null)
								newIcon = MediaHelper.loadIcon("new");
							g.drawImage(newIcon, left + 2, scanY + (rowHeight - statusIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);						
						}
						
						if(i != selectedIndex)			
							g.setColor(0);
						else
							g.setColor(0xffffff);
						
						
						if(item.read)
							font = this.plainFont;
						
						g.setFont(font);						
						String msg = item.title;
						
						// The title width is clientWidth minus the icon offset, so it ends before
						// the right edge.
						g.drawString(TextUtil.truncate(font, clientWidth - textX, msg),
								left + 2 + textX,
								scanY + boldFontHeight + 2, Graphics.BASELINE
										| Graphics.LEFT);
						
						g.setFont(smallFont);
						// The date line's baseline sits below the header band, measured from the
						// row top.
						int smallFontY = headerHeight + smallFontHeight + 1;
						if(item.type != 5)
						{
							String dateTime = item.date + " " + item.time;
							g.drawString(TextUtil.truncate(smallFont, clientWidth - textX, dateTime),
									left + 2 + textX,
									scanY + smallFontY, Graphics.BASELINE
											| Graphics.LEFT);
						}
					}
					
					scanY += rowHeight;
				}		
			}
		}

		public synchronized void selectItem(AppController2 item) 
		{
			if(items != null)
			{
				int found = -1;

				for(int i = 0; i < items.size(); i++)
				{

					AppController2 row = (AppController2)items.elementAt(i);
					// An entry matches on id, source and time together; if none matches,
					// selectedIndex becomes -1.
					if(row.id == item.id && row.source.compareTo(item.source) == 0 && row.time.compareTo(item.time) == 0 )
					{
						found = i;
						break;
					}
				}
				
				// Get new index
				int oldIndex = selectedIndex;
				int newIndex = found;

				
				if (newIndex != -1) 
				{
					if (isVisible(newIndex) == false) 
					{
						int dY;
						if (newIndex > oldIndex) // New index is below old index
						{
							// Example: rowHeight 40, height 120, contentHeight 400, scrollOffset
							// 0, moving from row 0 to row 5 gives dY 200, max 280, so scrollOffset
							// becomes -200 and row 5 starts at the top of the view.
							int bottomOfVisibleContent = -scrollOffset + height;
							dY = ((newIndex - oldIndex) * rowHeight);
							int max = (contentHeight - bottomOfVisibleContent);
							if (dY > max)
								dY = max;
							scrollOffset -= dY;
						} 
						else if (newIndex < oldIndex) 
						{
							dY = rowHeight * (oldIndex - newIndex);
							// Scrolling up never passes the first row, so scrollOffset stops at 0.
							int max = -scrollOffset;
							if (dY > max)
								dY = max;
							scrollOffset += dY;
						}
					}
				}
				selectedIndex = found;
			}
		}

		/**
		 * y is compared against game actions and x against key codes, so a DOWN, UP or FIRE that
		 * comes from keys 8, 2 or 5 is not handled here and returns false.
		 */
		public boolean onKey(int x, int y) 
		{
			if(selectedIndex == -1)
				selectedIndex = 0;
			
			if (y == Canvas.DOWN && x != Canvas.KEY_NUM8 && items != null)
			{
				int dY = rowHeight;
				// Wrap around to the first row after the last one.
				int nextIndex = selectedIndex + 1;
				if (nextIndex >= items.size())
				{
					scrollOffset = 0;
					selectedIndex = 0;
					return true;
				} 
				else 
				{
					selectedIndex++;
					if (isVisible(nextIndex) == false) 
					{
						int bottomOfVisibleContent = -scrollOffset + height;
						// Clamp so the last row ends at the bottom of the view instead of leaving
						// blank space below it.
						int max = (contentHeight - bottomOfVisibleContent);
						if (dY > max)
							dY = max;
						scrollOffset -= dY;
					}
				}
				return true;
			}
			else if (y == Canvas.UP && x != Canvas.KEY_NUM2 && items != null) 
			{
				int dY = rowHeight;
				// Wrap around to the last row before the first one.
				int nextIndex = selectedIndex - 1;
				if (nextIndex < 0) 
				{
					// Shows the last page: with height 120 and contentHeight 400 this gives -280;
					// content shorter than the view gives a positive value, which is capped to 0.
					scrollOffset = height - contentHeight;					
					if(scrollOffset > 0)
						scrollOffset = 0;
					selectedIndex = items.size() - 1;
					return true;
				} 
				else 
				{
					selectedIndex--;
					if (isVisible(nextIndex) == false) 
					{
						int max = -scrollOffset;
						if (dY > max)
							dY = max;
						scrollOffset += dY;
					}
				}
				return true;
			}
			else if(y == Canvas.FIRE && x != Canvas.KEY_NUM5 && items != null && items.size() > 0)
			{
				// FIRE always returns false, even after it opens a screen.
				AppController2 message = (AppController2)items.elementAt(selectedIndex);
				if(message.isNotification() == false)
				{
					// Non-notification entries open a contact screen only in mode 5; in any other
					// mode FIRE does nothing for them.
					if(mode == 5)
					{
						AppController2 selectedMsg = (AppController2)items.elementAt(selectedIndex);
						RosterItem rosterItem = new RosterItem(selectedMsg.contactId, null, null, null, 8, null);
						controller.select(AppController2.getCurrent());			
						controller.showScreen(1, rosterItem, mode);
					}					
				}
				else
				{
					switch(message.type)
					{
					case 1:
						if(!message.read)
							markAsRead(message);
						controller.showScreen(message.type, message, mode);
						break;
					case 2:
						// Type 2 opens without being marked read.
						controller.showScreen(message.type, message, mode);
						break;
					case 7:
						AccountInfo account = AccountInfo.fromMessage(message);								
						if(!message.read)
							markAsRead(message);						
						controller.showDetails(14, account, message, mode);
						break;
					case 6:
						account = AccountInfo.fromMessage(message);
						// Persists the read state directly instead of through markAsRead; setRead
						// marks the listed event itself read, as the list holds the stored events.
						AppController.setRead(message.type, message.id, true);
						controller.showDetails(11, account, message, mode);
						break;
		
					default:
						break;
					}
				}
			}
			
			return false;
		}
	
		/**
		 * Reports the view height, not the content height; getContentSize gives the latter.
		 */
		public int getTotalHeight()
		{
			return getViewHeight();
		}

		public int getContentSize()
		{
			return contentHeight;
		}

		public int getScrollPos()
		{
			return scrollOffset;
		}

		public void prepare()
		{
			clearCache();
		}

		public void layout()
		{
			recalculate();
		}
}
