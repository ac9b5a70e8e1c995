/*
 * Lists the smileys that SystemInfo provides as icon rows and hands the chosen code to the device
 * command listener. Only mode 1 has content: populateItems loads the codes, adds one CheckItem per
 * entry that loads, and sets a right hint, and the fire key sends the code at the screen's
 * selectedIndex. The right soft key sends null to the listener, and other modes show an empty
 * screen without hints.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ListScreen extends BaseScreen 
{
  private Vector smileyCodes = null;
  private int mode;

  public boolean onKeyPressed(int keyCode, int gameAction) {return false;}

  public void paintContent(Graphics g) {}

  public void onDialogClosed(MenuItem item) {}
  public int getMode() {
		return mode;
	}
  public ListScreen(int mode)
  {
    super();
    this.mode = mode;
    // Only mode 1 shows hints; every other mode hides them.
    switch (this.mode)
    {
			case 1:
      {
        hintVisible = true;
        break;
      }
      default: {
        hintVisible = false;
      }
    }
  }
  
  public void onLeftSoftKey() {}

  public void onRightSoftKey() {
    switch (mode)
    {
      case 1:
      {
        // A null command goes to the listener when leaving the list.
        DeviceContext.getCommandListener().onCommand(null);
        break;
      }
    }
  }

  public void onFireKey() {
    switch (mode)
    {
            case 1:
            {
              if (smileyCodes != null)
              {
                // This assumes the screen items match smileyCodes one for one, but an entry that fails
                // to load adds no item, which shifts the index.
                String command = (String) smileyCodes.elementAt(selectedIndex);
                if( DeviceContext.getCommandListener() != null )
                  DeviceContext.getCommandListener().onCommand(command);
              }
              break;
            }
    }
  }

  
  public void populateItems()
  {
    switch (mode)
    {
      case 1:
      {
        setMessage(TextUtil.fit(boldFont, screenWidth, SystemInfo.getText((short) 736)));
        // Codes are loaded first, then each entry by index; entry[1] names the icon and entry[0]
        // is passed to the CheckItem.
        smileyCodes = SystemInfo.loadItems(false);
        if (smileyCodes != null && smileyCodes.size() > 0)
        {
          for (int i = 0; i < smileyCodes.size(); i++)
          {
            String[] entry = SystemInfo.loadItem(i);
            if( entry != null )
            {
              addItem(new CheckItem(0, 20, 1, 0, 2, 2, 
                  this, mainFont, SystemInfo.loadIcon(entry[1]), null, null, entry[0]));
            }
          }
        }
        break;
      }
     
    }
    switch (mode)
    {
      case 1:
      {
        setLeftHint(null);
        setRightHint(SystemInfo.getText((short) 6));
        break;
      }
    }
  }


}
