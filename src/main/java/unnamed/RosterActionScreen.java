/*
 * Shows a message screen whose contents, soft-key labels and key behaviour are chosen by an
 * integer message type. The constructors store the type, roster item, message and listener, and
 * set the hint flag. populateItems then builds either a default CountdownDialog or a type-specific
 * layout: a presence picker, a checkbox notice, a progress bar or a countdown. It then sets the
 * soft-key texts through relayout and may schedule a ReconnectTask on a Timer. Key presses switch
 * on the same type to reach the listener, the manager, the settings or exit, while scrolling and
 * the scrollbar follow the open dialog.
 */
package unnamed;

import com.quabedor.Quabedor;
import com.quabedor.controller.datatypes.RosterItem;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public class RosterActionScreen
  extends BaseScreen
{
  /**
   * These check items are static, so every instance shares them. Each populateItems call for types
   * 8 to 10 replaces them, and onFireKey reads whichever were built last.
   */
  private static CheckItem tcpOption;
  private static CheckItem httpOption;
  private static CheckItem offlineOption;
  private static CheckItem rememberChoice;
  /**
   * Static like the presence options; it is built only for type 76 and read by onLeftSoftKey for
   * that type.
   */
  private static CheckItem dontShowAgain;
  /**
   * Created only when populateItems computes a nonzero delay; cancelTimer, dismissDialog and the
   * cancel keys stop it.
   */
  protected Timer timer;
  protected String message;
  private LabelItem promptLabel;
  private RosterItem rosterItem;
  private DialogListener listener;
  /**
   * The bar handed to the progress and countdown dialogs; getProgress reports its total width.
   */
  private SegmentBar progressIndicator;
  /**
   * Stays null until populateItems builds a dialog, so every method that touches it checks for
   * null first.
   */
  private CountdownDialog dialog;
  private LabelItem invisibleNote;
  private String title;
  /**
   * Every switch in this class dispatches on this value; onRightSoftKey and setMessageType change
   * it in place.
   */
  private int messageType;
  /** The scheduled auto-close task; ReconnectTask clears it once it has run. */
  TimerTask pendingTask;
  
  public boolean onKeyPressed(int keyCode, int gameAction)
  {
    return false;
  }
  
  public void onDialogClosed(MenuItem item) {}
  
  public void paintContent(Graphics graphics) {}
  
  /**
   * Delegates to the four-argument constructor, then sets the title; a title left null is replaced
   * in populateItems by text 0.
   */
  public RosterActionScreen(int type, RosterItem item, String titleText, String messageText, DialogListener actionListener)
  {
    this(type, item, messageText, actionListener);
    listener = actionListener;
    title = titleText;
  }
  
  public RosterActionScreen(int type, RosterItem item, String messageText, DialogListener actionListener)
  {
    messageType = type;
    rosterItem = item;
    // A null message becomes empty so that appending it for types 5 and 6 does not add the word
    // "null".
    if (messageText == null) {
      messageText = "";
    }
    message = messageText;
    listener = actionListener;
    

    // Must run after messageType is set, since the flag depends on it.
    updateFlags();
  }
  
  /**
   * Turns hintVisible on only for types 8, 9, 10 and 76, which build their own item lists;
   * onRightSoftKey calls it again after switching the type.
   */
  private void updateFlags()
  {
    switch (messageType)
    {
    case 8: 
    case 9: 
    case 10: 
    case 76: 
      hintVisible = true;
      break;
    default: 
      hintVisible = false;
    }
  }
  
  /**
   * Returns false for types 58 to 64 and 66 to 69; every other type, including unknown ones,
   * returns true.
   */
  public boolean isDismissable()
  {
    switch (messageType)
    {
    case 58: 
    case 59: 
    case 60: 
    case 61: 
    case 62: 
    case 63: 
    case 64: 
    case 66: 
    case 67: 
    case 68: 
    case 69: 
      return false;
    }
    return true;
  }
  
  /**
   * True only for the three presence-choice types 8, 9 and 10.
   */
  public boolean isActive()
  {
    switch (messageType)
    {
    case 8: 
    case 9: 
    case 10: 
      return true;
    }
    return false;
  }
  
  public boolean isDismissable2()
  {
    switch (messageType)
    {
    }
    return false;
  }
  
  public void cancelTimer()
  {
    if (timer != null) {
      timer.cancel();
    }
  }
  
  public void refreshDialog()
  {
    if (dialog != null) {
      dialog.refresh();
    }
  }
  
  /**
   * Cancels the timer first, so a pending ReconnectTask cannot fire on a dialog already marked
   * closed.
   */
  public void dismissDialog()
  {
    cancelTimer();
    if (dialog != null) {
      dialog.setClosed(true);
    }
  }
  
  /**
   * Keeps the title for a later populateItems and also updates a dialog that already exists.
   */
  public void setTitle(String text)
  {
    title = text;
    if (dialog != null) {
      dialog.setTitle(text);
    }
  }
  
  public void setLoading(boolean loading)
  {
    if (dialog != null) {
      dialog.setLoading(loading);
    }
  }
  
  /**
   * Only types 51, 52, 66, 67 and 77 own a progress dialog; for other types the value is ignored.
   */
  public void setProgress(int progress)
  {
    switch (messageType)
    {
    case 51: 
    case 52: 
    case 66: 
    case 67: 
    case 77: 
      if (dialog != null) {
        dialog.setProgress(progress);
      }
      break;
    }
  }
  
  /**
   * Returns the bar's total width as the maximum for progress types, and 0 for other types or
   * before the bar exists.
   */
  public int getProgress()
  {
    switch (messageType)
    {
    case 51: 
    case 52: 
    case 66: 
    case 67: 
    case 77: 
      if (progressIndicator != null) {
        return progressIndicator.getTotalWidth();
      }
      break;
    }
    return 0;
  }
  
  /**
   * Starts the dialog only for the progress and countdown types 51, 52, 59, 63, 66, 67 and 77; the
   * others are never started here.
   */
  public void startDialog()
  {
    switch (messageType)
    {
    case 51: 
    case 52: 
    case 59: 
    case 63: 
    case 66: 
    case 67: 
    case 77: 
      if (dialog != null) {
        dialog.start();
      }
      break;
    }
  }
  
  /**
   * While a dialog is open, scrolling measures the dialog's content instead of the screen's own
   * item list.
   */
  protected int getContentHeight()
  {
    if ((dialog != null) && (!dialog.isClosed())) {
      return dialog.getContentHeight();
    }
    return super.getContentHeight();
  }
  
  protected int getScrollOffset()
  {
    if ((dialog != null) && (!dialog.isClosed())) {
      return dialog.getScrollOffset();
    }
    return super.getScrollOffset();
  }
  
  /**
   * With an open dialog that has a header item, only a track line is drawn. It runs from three
   * pixels below the header down to the top of the bottom bar, so the scrollbar never overlaps the
   * header.
   */
  protected void drawScrollbar(Graphics graphics, int x)
  {
    if ((dialog == null) || (dialog.getHeaderItem() == null) || (dialog.isClosed())) {
      super.drawScrollbar(graphics, x);
    } else {
      graphics.drawLine(x, 
        listTop + dialog.getHeaderItem().getPreferredHeight() + 3, x, BaseScreen.screenHeight - bottomBarHeight);
    }
  }
  
  public int getThumbY()
  {
    if ((dialog == null) || (dialog.getHeaderItem() == null) || (dialog.isClosed())) {
      return super.getThumbY();
    }
    // The track excludes the header. For example, with listHeight 200 and a 15-pixel header,
    // trackHeight is 183.
    int trackHeight = listHeight - dialog.getHeaderItem().getPreferredHeight() - 2;
    
    // The scroll offset is scaled by track over content height. For example, with listTop 20, a
    // 15-pixel header, offset -50 and content height 400, thumbY is 38 - (-9150 / 400) = 38 + 22 =
    // 60, since integer division truncates.
    int thumbY = 
      listTop + dialog.getHeaderItem().getPreferredHeight() + 3 - 
      getScrollOffset() * trackHeight / getContentHeight();
    // If the thumb would reach past the bottom bar, it is lifted by one pixel only.
    if (thumbY + thumbHeight > BaseScreen.screenHeight - bottomBarHeight - 1) {
      return thumbY - 1;
    }
    return thumbY;
  }
  
  /**
   * Sets both soft-key labels from text ids by type; types not listed leave the current hints
   * unchanged.
   */
  public void relayout()
  {
    switch (messageType)
    {
    case 38: 
    case 1: 
    case 51: 
    case 52: 
    case 63: 
    case 67: 
    case 77: 
    case 80: 
      setLeftHint(null);
      setRightHint(AppContext.getText((short)14));
      break;
    case 5: 
    case 6: 
      setLeftHint(AppContext.getText((short)1));
      setRightHint(AppContext.getText((short)46));
      break;
    case 2: 
    case 3: 
    case 40: 
    case 45: 
    case 49: 
    case 68: 
    case 69: 
    case 70: 
    case 78: 
    case 81: 
      setLeftHint(AppContext.getText((short)60));
      setRightHint(null);
      break;
    case 7: 
    case 14: 
    case 32: 
    case 39: 
    case 43: 
    case 44: 
    case 46: 
    case 47: 
    case 48: 
    case 53: 
    case 54: 
      setLeftHint(AppContext.getText((short)96));
      setRightHint(AppContext.getText((short)59));
      break;
    case 16: 
    case 79: 
      setLeftHint(null);
      setRightHint(null);
      break;
    case 8: 
    case 9: 
    case 10: 
      setLeftHint(AppContext.getText((short)44));
      setRightHint(AppContext.getText((short)38));
      break;
    case 17: 
      setLeftHint(AppContext.getText((short)96));
      setRightHint(AppContext.getText((short)38));
      break;
    case 18: 
      setLeftHint(AppContext.getText((short)61));
      setRightHint(AppContext.getText((short)38));
      break;
    case 33: 
    case 82: 
      setLeftHint(null);
      setRightHint(AppContext.getText((short)38));
      break;
    case 11: 
    case 12: 
    case 13: 
    case 74: 
      setLeftHint(null);
      setRightHint(AppContext.getText((short)6));
      break;
    case 58: 
    case 61: 
    case 62: 
      setLeftHint(AppContext.getText((short)85));
      setRightHint(AppContext.getText((short)14));
      break;
    case 59: 
    case 60: 
    case 64: 
    case 66: 
      setLeftHint(null);
      setRightHint(AppContext.getText((short)87));
      break;
    case 76: 
      setLeftHint(AppContext.getText((short)60));
      setRightHint(AppContext.getText((short)14));
    }
  }
  
  /**
   * Presence choice for types 8 to 10. Transport 1 or 2 is stored only when the fourth box is
   * checked and the first or second option is selected. Unchecking it resets the transport to 0.
   */
  public void onFireKey()
  {
    switch (messageType)
    {
    case 8: 
    case 9: 
    case 10: 
      // The settings are saved before the selection is acted on, so the remember choice holds even
      // when the offline option is picked.
      AppSettings settings = AppContext.getSettings();
      if (rememberChoice.isChecked())
      {
        if (getSelectedItem() == tcpOption) {
          settings.transport = 1;
        }
        else if (getSelectedItem() == httpOption) {
          settings.transport = 2;
        }
      }
      else {
        settings.transport = 0;
      }
      AppContext.setSettings(settings);
      // The first and second options set transport 1 or 2 and return to the manager's screen. The
      // third continues offline. Any other selection does nothing after settings are saved.
      if (getSelectedItem() == tcpOption)
      {
        AppContext.getSession().setTransport(1);
        manager.showScreen(manager, true);
        
        return;
      }
      if (getSelectedItem() == httpOption)
      {
        AppContext.getSession().setTransport(2);
        manager.showScreen(manager, true);
      }
      else
      {
        if (getSelectedItem() != offlineOption) {
          return;
        }
        manager.continueOffline();
      }
      break;
    }
  }
  
  /**
   * Builds the screen's items for the current type. The title defaults first, then any earlier
   * timer is cancelled. Cases that build their own layout clear useDefaultDialog, while the others
   * only choose header and body text for the shared default dialog. relayout then sets the soft
   * keys, and an auto-close delay may be scheduled.
   */
  public void populateItems()
  {
    if (title == null) {
      title = AppContext.getText((short)0);
    }
    // The header is fitted to the screen width before any case replaces it, so a custom title is
    // used only by types that keep this header.
    String headerText = TextUtil.fitToWidth(mainFont, BaseScreen.screenWidth, title);
    
    String bodyText = message;
    
    // Every dialog is four pixels shorter than the list area.
    int dialogHeight = listHeight - 4;
    
    boolean useDefaultDialog = true;
    
    // Clearing the timer here means a screen rebuilt through this method never keeps the previous
    // scheduled task alongside the new one.
    cancelTimer();
    
    boolean isFatal = false;
    switch (messageType)
    {
    case 1: 
    case 38: 
    case 79: 
    case 80: 
      // Only these four types pass isFatal as true to the default dialog.
      isFatal = true;
      headerText = AppContext.getText((short)777);
      break;
    case 2: 
    case 3: 
    case 14: 
    case 11: 
    case 12: 
    case 13: 
    case 17: 
    case 18: 
    case 74: 
    case 49: 
      headerText = AppContext.getText((short)768);
      break;
    case 40: 
    case 33: 
    case 70: 
      headerText = AppContext.getText((short)765);
      break;
    case 16: 
      headerText = AppContext.getText((short)764);
      break;
    case 7: 
    case 43: 
    case 44: 
    case 46: 
    case 47: 
    case 48: 
    case 53: 
    case 54: 
    case 32: 
      headerText = AppContext.getText((short)772);
      break;
    case 39: 
      headerText = AppContext.getText((short)772);
      bodyText = AppContext.getText((short)388);
      break;
    case 45: 
      setMessage(TextUtil.fitToWidth(boldFont, BaseScreen.screenWidth, AppContext.getText((short)825)));
      headerText = AppContext.getText((short)768);
      break;
    case 68: 
      setMessage(TextUtil.fitToWidth(boldFont, BaseScreen.screenWidth, AppContext.getText((short)765)));
      headerText = AppContext.getText((short)768);
      
      bodyText = AppContext.getText((short)289);
      break;
    case 69: 
      setMessage(TextUtil.fitToWidth(boldFont, BaseScreen.screenWidth, AppContext.getText((short)765)));
      headerText = AppContext.getText((short)768);
      
      bodyText = AppContext.getText((short)292);
      break;
    case 61: 
      setMessage(TextUtil.fitToWidth(boldFont, BaseScreen.screenWidth, AppContext.formatText((short)727, rosterItem.getDisplayName())));
      headerText = AppContext.getText((short)768);
      
      bodyText = AppContext.getText((short)709);
      break;
    case 62: 
      setMessage(TextUtil.fitToWidth(boldFont, BaseScreen.screenWidth, AppContext.getText((short)724)));
      headerText = AppContext.getText((short)768);
      
      bodyText = AppContext.formatText((short)693, AppContext.getText((short)85));
      break;
    case 5: 
    case 6: 
      headerText = AppContext.getText((short)760);
      // The body is the formatted line with the display name, a blank line, then the stored
      // message.
      bodyText = new StringBuffer().append(AppContext.formatText((short)404, rosterItem.getDisplayName())).append("\n\n").append(message).toString();
      break;
    case 8: 
    case 9: 
    case 10: 
      String labelText;
      String firstText;
      String secondText;
      switch (messageType)
      {
      case 9: 
        labelText = AppContext.getText((short)380);
        firstText = AppContext.getText((short)402);
        secondText = AppContext.getText((short)413);
        break;
      case 10: 
        labelText = AppContext.getText((short)379);
        firstText = AppContext.getText((short)415);
        secondText = AppContext.getText((short)401);
        break;
      default: 
        labelText = AppContext.getText((short)344);
        firstText = AppContext.getText((short)415);
        secondText = AppContext.getText((short)413);
      }
      // Builds the presence picker: a label, three options, and a checkbox whose initial state
      // reflects whether a transport is already stored. onFireKey reads these static fields.
      promptLabel = new LabelItem(BaseScreen.screenWidth / 2, 17, 2, 0, 2, 2, this, labelText, mainFont);
      
      addItem(promptLabel);
      
      tcpOption = new CheckItem(0, 20, 4, 0, 2, 2, this, mainFont, MediaHelper.loadIcon("nimbuzzonline"), null, null, firstText);
      
      addItem(tcpOption);
      
      httpOption = new CheckItem(0, 20, 2, 0, 2, 2, this, mainFont, MediaHelper.loadIcon("nimbuzzonline"), null, null, secondText);
      
      addItem(httpOption);
      
      offlineOption = new CheckItem(0, 20, 2, 0, 2, 2, this, mainFont, MediaHelper.loadIcon("nimbuzzonline"), null, null, 
        AppContext.getText((short)95));
      
      addItem(offlineOption);
      
      rememberChoice = new CheckItem(0, 20, 8, 2, 2, 2, this, mainFont, 1, AppContext.getText((short)335));
      
      addItem(rememberChoice);
      // The remember box starts checked whenever a transport above 0 is already stored, so leaving
      // it checked keeps or changes that choice.
      if (AppContext.getSettings().transport > 0) {
        rememberChoice.setChecked(true);
      }
      useDefaultDialog = false;
      
      break;
    case 76: 
      setMessage(TextUtil.fitToWidth(boldFont, BaseScreen.screenWidth, AppContext.getText((short)768)));
      invisibleNote = new LabelItem(0, 20, 4, 4, 2, 2, this, AppContext.getText((short)336), mainFont);
      addItem(invisibleNote);
      
      dontShowAgain = new CheckItem(0, 20, 6, 2, 2, 2, this, mainFont, 1, AppContext.getText((short)351));
      addItem(dontShowAgain);
      useDefaultDialog = false;
      break;
    case 51: 
    case 52: 
    case 67: 
    case 77: 
    {
      // The bar is locked and does not notify for these transfer types. The title and text default
      // to ids 767 and 312, and types 52, 77 and 67 replace them.
      progressIndicator = new SegmentBar(0, 17, 2, 0, 6, 6, this, mainFont, null, mainFont.getHeight());
      
      progressIndicator.setLocked(true);
      progressIndicator.setNotifyOnChange(false);
      
      String dialogTitle = AppContext.getText((short)767);
      String dialogText = AppContext.getText((short)312);
      if (messageType == 52)
      {
        dialogTitle = AppContext.getText((short)759);
        dialogText = AppContext.getText((short)718);
      }
      else if (messageType == 77)
      {
        dialogTitle = AppContext.getText((short)774);
        dialogText = AppContext.getText((short)321);
      }
      else if (messageType == 67)
      {
        dialogTitle = AppContext.getText((short)766);
        dialogText = AppContext.getText((short)302);
      }
      dialog = new CountdownDialog(this, getScreenWidth() - 5, dialogHeight, mainFont, progressIndicator, true, 
        dialogTitle, dialogText);
      // Registers this screen as the one that receives progress while the transfer runs.
      AttachmentScreen.progressScreen = this;
      
      addItem(dialog);
      useDefaultDialog = false;
      break;
    }
    case 58: 
    {
      setMessage(TextUtil.fitToWidth(boldFont, BaseScreen.screenWidth, AppContext.formatText((short)727, rosterItem.getDisplayName())));
      
      String[] args = { AppContext.getText((short)85), rosterItem.getDisplayName(), 
        TextUtil.formatDuration(30000L) };
      headerText = AppContext.getText((short)776);
      bodyText = AppContext.formatTextArgs((short)719, args);
      break;
    }
    case 59: 
    case 63: 
    {
      String countdownTitle;
      if (messageType == 59) {
        countdownTitle = TextUtil.fitToWidth(boldFont, BaseScreen.screenWidth, 
          AppContext.formatText((short)727, rosterItem.getDisplayName()));
      } else {
        countdownTitle = TextUtil.fitToWidth(boldFont, BaseScreen.screenWidth, AppContext.getText((short)724));
      }
      setMessage(countdownTitle);
      progressIndicator = new SegmentBar(0, 17, 2, 0, 6, 6, this, mainFont, null, mainFont.getHeight());
      
      progressIndicator.setLocked(true);
      progressIndicator.setNotifyOnChange(false);
      
      // The dialog shows a visible timer that runs 30000 ms for type 59 and 5000 ms for type 63,
      // and its text is set bold and blinking.
      dialog = new CountdownDialog(this, getScreenWidth() - 5, dialogHeight, mainFont, progressIndicator, false, 
        countdownTitle, AppContext.getText((short)773));
      
      dialog.setTextColor(16711680);
      
      dialog.setBold(true);
      dialog.setBlinking(true);
      if (messageType == 59) {
        dialog.setDuration(30000L);
      } else {
        dialog.setDuration(5000L);
      }
      useDefaultDialog = false;
      dialog.setShowTimer(true);
      addItem(dialog);
      break;
    }
    case 60: 
    case 64: 
    {
      String countdownTitle;
      if (messageType == 60) {
        countdownTitle = TextUtil.fitToWidth(boldFont, BaseScreen.screenWidth, 
          AppContext.formatText((short)727, rosterItem.getDisplayName()));
      } else {
        countdownTitle = TextUtil.fitToWidth(boldFont, BaseScreen.screenWidth, AppContext.getText((short)724));
      }
      setMessage(countdownTitle);
      progressIndicator = new SegmentBar(0, 17, 2, 0, 6, 6, this, mainFont, null, mainFont.getHeight());
      
      progressIndicator.setLocked(true);
      progressIndicator.setNotifyOnChange(false);
      
      dialog = new CountdownDialog(this, getScreenWidth() - 5, dialogHeight, mainFont, progressIndicator, false, 
        countdownTitle, AppContext.getText((short)711));
      dialog.setShowTimer(true);
      
      // Types 60 and 64 take their countdown length from the manager, so the dialog resumes with
      // the time already left.
      long remaining = manager.getRemainingTime();
      dialog.setDuration(remaining);
      addItem(dialog);
      
      useDefaultDialog = false;
      break;
    }
    case 66: 
      useDefaultDialog = false;
      
      progressIndicator = new SegmentBar(0, 17, 2, 0, 6, 6, this, mainFont, null, mainFont.getHeight());
      
      progressIndicator.setLocked(true);
      // Unlike the transfer types, the bar for type 66 notifies on change.
      progressIndicator.setNotifyOnChange(true);
      
      dialog = new CountdownDialog(this, getScreenWidth() - 5, dialogHeight, mainFont, progressIndicator, false, AppContext.getText((short)771), 
        AppContext.formatText((short)713, rosterItem.getDisplayName()));
      AttachmentScreen.progressScreen = this;
      
      addItem(dialog);
      break;
    }
    // Reached by every type whose case did not clear the flag, including types not listed in the
    // switch.
    if (useDefaultDialog)
    {
      dialog = new CountdownDialog(true, 2, 2, this, getScreenWidth() - 5, dialogHeight, mainFont, 
        bodyText, null, false, true, null, isFatal, headerText);
      

      addItem(dialog);
    }
    long delay = 0L;
    
    // Called after the items exist, so the soft-key labels match the chosen layout.
    relayout();
    switch (messageType)
    {
    // Type 64 uses a fixed 6500 ms. Types 1, 79, 2, 16 and 80 scale their base through Intervals,
    // and type 80 waits three times the adjusted 60000 ms.
    case 64: 
      delay = 6500L;
      break;
    case 1: 
    case 79: 
      delay = Intervals.adjust(60000L);
      break;
    case 2: 
      delay = Intervals.adjustInt(2000);
      break;
    case 16: 
      delay = Intervals.adjustInt(10000);
      break;
    case 80: 
      delay = Intervals.adjust(60000L) * 3L;
      break;
    }
    // A delay of 0 means no timer is created. Otherwise one ReconnectTask runs once after the
    // delay and is kept in pendingTask.
    if (delay != 0L)
    {
      timer = new Timer();
      pendingTask = new ReconnectTask(this, null);
      timer.schedule(pendingTask, delay);
    }
  }
  
  /**
   * The types in the first group pass their own type to the listener as onValueChanged. The rest
   * either open a manager view or screen, update settings, or show a follow-up notice.
   */
  public void onLeftSoftKey()
  {
    switch (messageType)
    {
    case 2: 
    case 3: 
    case 7: 
    case 14: 
    case 17: 
    case 40: 
    case 44: 
    case 45: 
    case 46: 
    case 47: 
    case 48: 
    case 49: 
    case 53: 
    case 54: 
    case 58: 
    case 61: 
    case 62: 
    case 68: 
    case 69: 
    case 70: 
    case 78: 
    case 81: 
      if (listener != null) {
        listener.onValueChanged(messageType);
      }
      break;
    case 5: 
      manager.openContact(rosterItem);
      break;
    case 6: 
      manager.openTab(1);
      break;
    case 39: 
    {
      AppSettings settings = AppContext.getSettings();
      // Marks the notice as seen for the current version, so the stored version can be compared
      // later.
      settings.noticeShown = true;
      settings.version = Quabedor.getVersion();
      AppContext.setSettings(settings);
      
      manager.openView(null, 7);
      break;
    }
    case 32: 
    {
      AppSettings settings = AppContext.getSettings();
      settings.busy = true;
      AppContext.setSettings(settings);
      manager.openScreen(20);
      break;
    }
    case 43: 
      manager.openScreen(24);
      break;
    case 76: 
      // Settings are saved only when the checkbox differs from the stored value, which avoids
      // writing unchanged settings.
      if (AppContext.getSettings().hidden != dontShowAgain.isChecked())
      {
        AppContext.getSettings().hidden = dontShowAgain.isChecked();
        
        AppContext.saveSettings();
      }
      if (listener != null) {
        listener.onValueChanged(messageType);
      }
      break;
    case 8: 
      // Each presence type maps to its own notice: 8 to 13, 9 to 11 and 10 to 12.
      manager.showNotice(13, null, AppContext.getText((short)356), null);
      break;
    case 9: 
      manager.showNotice(11, null, AppContext.getText((short)356), null);
      break;
    case 10: 
      manager.showNotice(12, null, AppContext.getText((short)356), null);
      break;
    case 18: 
      // The timer and the header animation stop before the notice replaces this screen, so neither
      // keeps running behind it.
      if (timer != null) {
        timer.cancel();
      }
      if ((dialog != null) && (dialog.getHeaderItem() != null)) {
        dialog.getHeaderItem().stop();
      }
      manager.showNotice(8, null, AppContext.getText((short)376), null);
      break;
    }
  }
  
  public void onRightSoftKey()
  {
    switch (messageType)
    {
    // This cancel group stops the timer and the header animation before telling the listener
    // through onCountChanged, so no auto-close fires after the user has cancelled.
    case 1: 
    case 7: 
    case 14: 
    case 33: 
    case 38: 
    case 43: 
    case 44: 
    case 46: 
    case 47: 
    case 48: 
    case 51: 
    case 52: 
    case 53: 
    case 54: 
    case 58: 
    case 59: 
    case 60: 
    case 61: 
    case 62: 
    case 63: 
    case 64: 
    case 66: 
    case 67: 
    case 77: 
    case 80: 
      if (timer != null) {
        timer.cancel();
      }
      if ((dialog != null) && (dialog.getHeaderItem() != null)) {
        dialog.getHeaderItem().stop();
      }
      if (listener != null) {
        listener.onCountChanged(messageType);
      }
      break;
    case 5: 
    case 6: 
      manager.closeCurrent();
      break;
    case 74: 
    case 76: 
      manager.showMain();
      break;
    case 12: 
      manager.showNotice(10, null, null, null);
      break;
    case 11: 
      manager.showNotice(9, null, null, null);
      break;
    case 13: 
      manager.showNotice(8, null, null, null);
      break;
    case 32: 
    {
      AppSettings settings = AppContext.getSettings();
      settings.busy = true;
      AppContext.setSettings(settings);
      // The same screen is reused as type 39. updateFlags recomputes the hint flag for the new
      // type, and reset rebuilds it; the early return skips the switch's exit path.
      messageType = 39;
      updateFlags();reset();
      return;
    }
    case 39: 
    {
      AppSettings settings = AppContext.getSettings();
      settings.noticeShown = true;
      settings.version = Quabedor.getVersion();
      AppContext.setSettings(settings);
      
      manager.continueStartup();
      break;
    }
    case 8: 
    case 9: 
    case 10: 
    case 17: 
    case 18: 
    case 82: 
      // Every presence type and types 17, 18 and 82 exit the application from the right key.
      Quabedor.exit();
      break;
    }
  }

  /** Replaces the title line above the dialog (ReconnectTask after a timeout). */
  public void setStatusText(String text)
  {
    setMessage(text);
  }
  
  // Accessors used by ReconnectTask.
  static int getMessageType(RosterActionScreen screen)
  {
    return screen.messageType;
  }
  
  /**
   * Changes only the field; the hint flag and soft-key labels stay as they were until updateFlags
   * or relayout run.
   */
  static void setMessageType(RosterActionScreen screen, int type)
  {
    screen.messageType = type;
  }
  
  static CountdownDialog getDialog(RosterActionScreen screen)
  {
    return screen.dialog;
  }
  
  static AppController2 getActivityManager(RosterActionScreen screen)
  {
    return screen.manager;
  }
  
  /**
   * Returns its argument unchanged.
   */
  static RosterActionScreen getSession(RosterActionScreen screen)
  {
    return screen;
  }
  
  static DialogListener getListener(RosterActionScreen screen)
  {
    return screen.listener;
  }

  /*
   * Progress of a transfer (types 51, 52, 67, 77) or of a voice playback (66): UploadThread and
   * ProgressTimer drive the bar through these.
   */
  public int getMaxChunks()
  {
    // Both maximum accessors report the bar's total width, or 0 for types without a progress bar.
    return getProgress();
  }
  
  public int getMaxValue()
  {
    return getProgress();
  }
  
  public void onProgress(int value)
  {
    setProgress(value);
  }
  
  public void setValue(int value)
  {
    setProgress(value);
  }
  
  /** The last step fills the bar. */
  public void onDone()
  {
    // Setting the progress to the maximum that getProgress reports fills the bar completely.
    setProgress(getProgress());
  }
  
  public void onFinished()
  {
    onDone();
  }
}
