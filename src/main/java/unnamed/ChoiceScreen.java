/*
 * Lets the user pick a language from MediaHelper.languageList through a radio-button ChoiceList.
 * populateItems builds the list, checks and highlights the row whose code matches the current
 * locale, and sets the soft-key hints; with no languages it shows a label instead. The left soft
 * key passes the first checked row to MediaHelper.setCurrentIndex and runs command 19. Mode 1
 * always offers Ok and Exit, while mode 2 enables confirmation only after onFireKey sees a
 * highlight different from the current language and goes back to screen 27.
 */
package unnamed;

import com.quabedor.Quabedor;

import javax.microedition.lcdui.Graphics;

public class ChoiceScreen extends BaseScreen {
  private ChoiceList list = null;
  private boolean hasSelection = true;
  private int mode=-1;

  /**
   * Content height and scroll offset come from the list's contentHeight and scrollY; zero before
   * populateItems has created it.
   */
  protected int getContentHeight() {
    if (list != null)
      return list.getRowCount();
    return 0;
  }

  protected int getScrollOffset() {
    if (list != null)
      return list.getRowsHeight();
    return 0;
  }

  public void onFireKey() 
  {
    if( list != null && mode == 2 )
    {
      // Re-selecting the current entry leaves nothing to confirm
      if (list.getSelected() == MediaHelper.getSelectedIndex()) {
        setLeftHint(null);
        hasSelection = false;
        return;
      }
      setLeftHint(SystemInfo.getText((short) 60));
      hasSelection = true;
    }
  }

  public void populateItems()
  {
    String header = null;
    int selection = -1;
    String emptyText = null;
    switch (mode)
    {
      case 1: // language choice
      {
        // In mode 1 the first language is checked when none matches the locale; mode 2 leaves
        // nothing checked.
        selection = 0;
        setMessage(TextUtil.fit(boldFont, screenWidth, "Languages"));
        header = TextUtil.fit(boldFont, screenWidth, "Choose your Language");
        emptyText = "There are no languages available.";
        break;
      }
      case 2:
      {
        setMessage(TextUtil.fit(boldFont, screenWidth, SystemInfo.getText((short) 738)));
        emptyText = SystemInfo.getText((short) 382);
        header = TextUtil.fit(boldFont, screenWidth, SystemInfo.getText((short) 866));
        hasSelection = false;
        break;
      }
    }
    
    if( MediaHelper.languageList != null && (MediaHelper.languageList.size() > 0) )
    {
      list = new ChoiceList(screenWidth, listHeight, 4, this, 2 /* radio button */, mainFont);
      list.setHeader(header,mainFont);
      addItem(list);
      String[] names = new String[MediaHelper.languageList.size()];
      
      String curEncoding = MediaHelper.getLocale();
      for (int i = 0; i < MediaHelper.languageList.size(); i++)
      {
        String[] item = (String[]) MediaHelper.languageList.elementAt(i);
        if( curEncoding != null )
        {
          // item[1] is compared with the locale and item[0] is shown as the row label.
          if( item[1].compareTo(curEncoding) == 0 )
            selection = i;
        }
        names[i] = item[0];
      }
      
      // Checks are set only after setItems, since setItems clears them.
      list.setItems(names);
      if (selection != -1) {
        list.setChecked(selection, true);
        list.setSelected(selection);
      } 
    }
    //...Nothing to choose from - show label
    else 
    {
      addItem(new LabelItem(getScreenWidth() / 2, 65, mainFont.getHeight() * 2, 0, 0, 0, this, emptyText, mainFont));
      hasSelection = false;
      // The empty screen hides hints and disables the left soft key action.
      hintVisible = false;
    }

    switch (mode)
    {
      case 1:
      {
        if (!hasSelection)
          setLeftHint(null);
        else
          setLeftHint("Ok");
        setRightHint("Exit");
        break;
      }
      case 2:
      {
        // Mode 2 starts without a left hint; onFireKey adds it once the user picks another
        // language.
        setLeftHint(null);
        setRightHint(SystemInfo.getText((short) 6));
        break;
      }
    }
    
    if (scrollBar != null)
      scrollBar.setVisible(false);

  }

  public void onRightSoftKey() {
    switch (mode)
    {
      case 1:
      {
        Quabedor.exitApp();
        break;
      }
      case 2:
      {
        //Back
        manager.showScreen(27);
        return;
      }
    }
  }
  
  public void onLeftSoftKey() {
    switch (mode)
    {
      case 1:
      case 2:
      {
        if (hasSelection){
          // firstChecked returns -1 when no row is checked.
          MediaHelper.setCurrentIndex(list.firstChecked());
          manager.runCommand((short) 19); 
        }
        break;
      }
    }
  }
  
  public void onDialogClosed(MenuItem item) {}
  
  public ChoiceScreen(int mode) {
    super();
    this.mode = mode;
    hintVisible = true;
  }
  
  public void paintContent(Graphics g) {}

  public boolean onKeyPressed(int key, int mode) {
    return false;
  }
}
