/*
 * One screen class serves three forms, chosen by the static type given to the constructor:
 * registration (2), login (3) and phone code request (4 to 7). populateItems builds the items of
 * the current form and relayout puts that form's labels on the soft keys. The soft key and fire
 * key handlers then check the input and hand it to AppController. The captcha flow runs in steps:
 * onProgressStart requests a 100 by 30 captcha and records the step in pendingAction, onImage
 * stores the image and shows that step's message, and onProgress on state 6 saves the account and
 * opens the main screen. Static fields carry the type, error text, captcha image and last typed
 * username across instances, so a rebuilt form shows them again.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Handles UserAccount related stuff, Registration, RegistrationConfirmation, Login...
 *
 */
public class AccountScreen extends BaseScreen implements DataListener, DialogListener, CommandListener {
    
    /**
     * Static, so the value set by the last constructed instance is what relayout, the key handlers
     * and populateItems of every instance read.
     */
    private static int type;
    /**
     * Progress step whose captcha is loading (1, 7, 8, 9 or 10). onImage picks its message from it
     * and then resets it to 0, and 0 makes onImage hide view 2 instead.
     */
    private static int pendingAction;
    /**
     * Shown as a red label by populateItems. On the registration form, layoutVariant decides
     * whether it sits under the username field (0) or under the captcha code field (1).
     */
    private static String errorText;
    private static short layoutVariant;
    private AccountInfo account;
    /**
     * Last captcha image passed to onImage; the registration form adds the image and the code
     * field only once one has arrived.
     */
    private static Image backgroundImage;
    
    private TextInputItem usernameField;
    private TextInputItem passwordField;
    private LabelItem statusLabel;
    private CheckItem rememberToggle;
    private CheckItem onlineOption;
    private CheckItem awayOption;
    private CheckItem busyOption;
    private CheckItem invisibleOption;
    private CheckItem primaryLink;
    private CheckItem secondaryLink;

    /**
     * Username typed on the registration form, put back into the username field when the form is
     * rebuilt; the login form clears it.
     */
    private static String lastUsername;
    private TextInputItem confirmField;
    private ImageLabelItem avatarImage = null;
    /**
     * Stays null until the registration form is built with a captcha image, which is why
     * onLeftSoftKey checks it for null before asking for a code.
     */
    private TextInputItem codeField = null;
    /**
     * Created only when populateItems builds the registration form; onKeyPressed (with the code
     * field selected), onBack and onClose use it without a null check, so they need that form to
     * be built.
     */
    private AppController popup;

    private TextInputItem phoneField;

    /**
     * Returns the static type, so it reflects the most recently constructed instance.
     */
    public int getType() {
        return type;
    }

    public void onBytes(byte[] data) { }

    public void onList(Vector data) { }

    public void onDialogClosed(MenuItem menuitem) { }

    /**
     * Puts the received command text into the captcha code field, which exists only on a
     * registration form built with a captcha image.
     */
    public synchronized void onCommand(String command) {

        codeField.setText(command);

    }

    public AccountScreen(int type) {

        popup = null;
        // Written to the static field, so constructing any instance changes the form that every
        // instance builds and handles.
        AccountScreen.type = type;
        // Each new screen starts without an error, dropping any text set for an earlier instance.
        errorText = null;
        hintVisible = true;

    }

    /**
     * Sets the error message.
     */
    public void setErrorText(String errorMessage) {
        
        errorText = errorMessage;

    }

    /**
     * Sets layout variant.
     */
    public void setLayoutVariant(short variant) {

        // Read only by the registration form: 0 puts the error under the username field, 1 under
        // the captcha code field.
        layoutVariant = variant;

    }

    /**
     * Paints content.
     * @param g Graphics object used for drawing.
     */
    public void paintContent(Graphics g) {

        // Draw the captcha popup together with its own soft key bar
        if (popup != null && popup.isShowing()) {

            // The popup paints first, then the soft key bar is drawn over the bottom strip with
            // the popup's title right-aligned and its message, when not empty, left-aligned.
            popup.paint(g);

            MediaHelper.drawSelectionBar(g, 0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);

            g.setColor(0xFFFFFF);
            // The baseline sits textBaseline + 1 pixels below the top of the bottom bar. Example:
            // screen height 320, bar 20 and textBaseline 15 give y = 316.
            g.drawString(popup.getTitle(), screenWidth - 3, 0 + screenHeight - bottomBarHeight + textBaseline + 1, Graphics.RIGHT | Graphics.BASELINE);

            String msg = popup.getMessage();

            if (msg.compareTo("") != 0) {

                g.drawString(msg, 2, 0 + screenHeight - bottomBarHeight + textBaseline + 1, Graphics.LEFT | Graphics.BASELINE);

            }

        }

    }

    public boolean onKeyPressed(int keyCode, int gameAction) {

        // Only the captcha code field routes keys to the popup, and selecting anything else
        // dismisses a visible popup. The method returns false in both cases, so a key is never
        // reported as consumed.
        if (getSelectedItem() != codeField) {

            if (popup != null && popup.isShowing()) {

                popup.dismiss();

            }

            return false;

        }

        popup.handleKey(keyCode, gameAction);

        manager.repaint();

        return false;

    }

    public synchronized void onBack() {

        // onBack shrinks the list by the popup's height and onClose adds it back, so the two calls
        // must pair up or listHeight drifts by one popup height each time.
        super.listHeight -= popup.getHeight();

    }

    public synchronized void onClose() {

        super.listHeight += popup.getHeight();

    }

    private void showMain() {

        // Switches the manager to screen 3, refreshes it and shows this screen. It runs after a
        // login, after registration state 6 and when action 76 arrives.
        manager.setScreen((short) 3);
        manager.refreshScreen();
        manager.show(this, true);

    }

    public void clearNotifications() {

        // Detaches the notification listener before removing the eight stored notification lists,
        // then empties the manager cache and closes the session. A finished registration and a
        // login as a different account both call this.
        AppController.setListener(null);

        AppController.removeNotification("NInbx");
        AppController.removeNotification("NSnt");
        AppController.removeNotification(SystemInfo.PHONE_BOOK_STORE);
        AppController.removeNotification("NBtCnt");
        AppController.removeNotification("NSubscReq");
        AppController.removeNotification(SystemInfo.ROOMS_STORE);
        AppController.removeNotification("NIncomingFile");
        AppController.removeNotification("NVcclps");

        manager.clearCache();
        manager.getSession().close();

    }

    public void onIndexChanged(int index) {
        
        manager.updateView();

    }

    public void onKeyReleased(int keyCode) {
        
        manager.updateView();

    }

    public void onScrollChanged(int action) {

        manager.updateView();

        // 76 is also the dialog id onLeftSoftKey shows for an invisible login; this action opens
        // the main screen.
        if (action == 76) {

            showMain();

        }

    }

    public void onProgress(int sessionProgress) {

        switch (sessionProgress) {

            // State 6 ends registration. The username is stored lowercased with the password, an
            // empty domain and no auto login, the state is saved, old notifications and the
            // session are dropped, and the main screen opens.
            case 6:
                AppController.addAccount(new AccountInfo(usernameField.getText().toLowerCase(), passwordField.getText(), "", false));

                manager.saveState();

                clearNotifications();

                showMain();

                break;

            default:
                break;

        }

    }

    public void onProgressStart(int sessionProgress) {

        // Every captcha requested here is 100 by 30, because the second pair of stores replaces
        // the 120 by 50 written first.
        int[] captchaDimension = new int[2];
        captchaDimension[0] = 120;
        captchaDimension[1] = 50;
        captchaDimension[0] = 100;
        captchaDimension[1] = 30;

        switch (sessionProgress) {

            // Steps 1 and 10 call setScreen with true and leave lastUsername as it is, while steps
            // 7, 8 and 9 record the typed username. Each step stores itself in pendingAction for
            // onImage.
            case 1:
                manager.setScreen((short) 10, true);
                manager.clearStack();

                AppController.loadCaptcha(captchaDimension[0], captchaDimension[1], this);

                pendingAction = 1;

                break;

            case 7:
                manager.setScreen((short) 10);
                manager.clearStack();

                lastUsername = usernameField.getText();

                AppController.loadCaptcha(captchaDimension[0], captchaDimension[1], this);

                pendingAction = 7;
                return;

            case 8:
                manager.setScreen((short) 10);
                manager.clearStack();

                lastUsername = usernameField.getText();

                AppController.loadCaptcha(captchaDimension[0], captchaDimension[1], this);

                pendingAction = 8;
                return;

            case 9:
                manager.setScreen((short) 10);
                manager.clearStack();

                AppController.loadCaptcha(captchaDimension[0], captchaDimension[1], this);

                lastUsername = usernameField.getText();

                pendingAction = 9;
                return;

            case 10:
                manager.setScreen((short) 10, true);
                manager.clearStack();

                AppController.loadCaptcha(captchaDimension[0], captchaDimension[1], this);

                pendingAction = 10;
                return;

            default:
                break;

        }

    }

    public void onImage(Image image) {

        // Stored statically, so the next registration form that is built adds this image along
        // with the code field.
        backgroundImage = image;

        switch (pendingAction) {

            case 1:
                // Each step shows view 2 with its own resource text; only step 8 passes 1 as the
                // last argument.
                manager.showMessage(2, 
                    AppController.getResource((short) 296), (short) 0);
                
                break;

            case 7:
                manager.showMessage(2, 
                    AppController.getResource((short) 517), (short) 0);
                
                break;

            case 8:
                manager.showMessage(2, 
                    AppController.getResource((short) 834), (short) 1);
                
                break;

            case 9:
                manager.showMessage(2, 
                    AppController.getResource((short) 409), (short) 0);
                
                break;

            case 10:
                manager.showMessage(2, 
                    AppController.getResource((short) 296), (short) 0);
                
                break;
            default:
                // pendingAction 0, as set by the login screen's registration link, hides view 2
                // instead of showing a message.
                manager.hideView(2);

                break;
        }

        // Reset so that a later image with no step pending only hides view 2.
        pendingAction = 0;

    }

    public void relayout() {
        
        // Puts the form's action label on the left soft key (through setTitle) and its exit label
        // on the right. Types outside 2 to 7 leave both hints unchanged.
        switch (type) {

            case 2:
                setTitle(AppController.getResource((short) 26));
                setRightHint(AppController.getResource((short) 14));
                return;

            case 3:
                setTitle(AppController.getResource((short) 81));
                setRightHint(AppController.getResource((short) 38));
                break;

            case 4:
            case 5:
            case 6:
            case 7:
                setTitle(AppController.getResource((short) 74));
                setRightHint(AppController.getResource((short) 6));
                return;

            default:
                break;
        
        }

    }

    public void onRightSoftKey() {

        switch (type) {

            case 2:
                // On registration the right key first cancels a visible captcha popup; only when
                // none is showing does it close view 3.
                if (popup != null && popup.isShowing()) {
                    popup.cancel();
                    return;
                }
                manager.hideView(3);
                return;

            case 3:
                // The login form's right key quits the application.
                Quabedor.quit();
                return;

            case 4:
                manager.hideView(3);
                return;

            case 5:
                manager.hideView(3);
                break;

            case 6:
                manager.hideView(3);
                return;

            case 7:
                // Type 7 closes view 2, where types 4 to 6 close view 3.
                manager.hideView(2);
                return;

            default:
                break;

        }

    }

    public void onLeftSoftKey() {

        switch (type) {

            case 2: //submitRegistrate

                // A visible captcha popup takes the left key as accept, and the form is not
                // submitted.
                if (popup != null && popup.isShowing()) {
                    popup.accept();
                    return;
                }

                // Each check throws an exception carrying the first failing rule's message, in
                // this order: username empty (141 naming field 152), trimmed username under 3
                // characters or rejected (836), password blank (141 naming 143), password under 5
                // or rejected by the same TextUtil.isValidUsername test (146), confirmation empty
                // (141 naming 145), texts differ (144), code field present but blank (835).
                // Example: username "ab" stops at 836.
                try {

                    if (usernameField.getText().length() == 0) {

                        String target = AppController.getResource((short) 152);
                        throw new Exception(AppController.getResource((short) 141, target));

                    } else if (usernameField.getText().trim().length() < 3
                            || !TextUtil.isValidUsername(usernameField.getText().trim())) {

                        throw new Exception(AppController.getResource((short) 836));

                    } else if (passwordField.getText().trim().length() == 0) {

                        String target = AppController.getResource((short) 143);
                        
                        throw new Exception(AppController.getResource((short) 141, target));

                    } else if (passwordField.getText().trim().length() < 5
                            || !TextUtil.isValidUsername(passwordField.getText().trim())) {

                        throw new Exception(AppController.getResource((short) 146));

                    } else if (confirmField.getText().length() == 0) {

                        String target = AppController.getResource((short) 145);
                        
                        throw new Exception(AppController.getResource((short) 141, target));

                    } else if (!passwordField.getText().equals(confirmField.getText())) {
                        
                        // Compares the raw texts, so "abcde " and "abcde" differ even though both
                        // pass the trimmed length checks.
                        throw new Exception(AppController.getResource((short) 144));
                        
                    } else if (codeField != null && codeField.getText().trim().length() == 0) {
                        
                        throw new Exception(AppController.getResource((short) 835));
                    }

                } catch (Exception exception) {
                    
                    // On failure the typed username is kept for a rebuild, focus and scroll go
                    // back to the top item, and error dialog 74 shows the message.
                    lastUsername = usernameField.getText();

                    focusItem(usernameField);
                    
                    resetScroll();
                    
                    selectedIndex = 0;

                    manager.repaint();

                    String message = exception.getMessage();
                    manager.showError(74, null, message, this);

                    return;

                }

                lastUsername = usernameField.getText();

                // Registration sends the untrimmed texts, and the code only when the code field
                // exists; screen 12 is set right after the call.
                AppController.register(usernameField.getText(), passwordField.getText(),
                        codeField != null ? codeField.getText() : null, this);
                manager.setScreen((short) 12);

                return;

            case 3: { //submitLogin

                // Runs only once the login form's password field exists.
                if (passwordField != null) {

                    String userName = usernameField.getText();
                    String password = passwordField.getText();

                    if (account == null) {

                        // The current account is fetched once and kept. Its domain is reused for
                        // the new entry and its jid shows whether a different user is logging in.
                        account = AppController.getCurrentAccount();

                    }

                    if (userName == null || userName.length() == 0) {
                        
                        manager.showError(3, null, AppController.getResource((short) 133), this);
                        return;
                        
                    }

                    // A null password passes this check; only an empty one is rejected with 131.
                    if (password != null && password.length() == 0) {
                        
                        manager.showError(3, null, AppController.getResource((short) 131), this);
                        return;
                        
                    }

                    String domain = null;

                    if (account != null) {
                        
                        domain = account.domain;
                        
                    }

                    int loginType = 0;
                    
                    // The status code comes from the first checked option: online 0, away 2, busy
                    // 4, invisible 5. With none checked it stays 0.
                    if (type == 3) {
                        
                        if (onlineOption != null && onlineOption.isChecked()) {
                            
                            loginType = 0;
                            
                        } else if (awayOption != null && awayOption.isChecked()) {
                            
                            loginType = 2;
                            
                        } else if (busyOption != null && busyOption.isChecked()) {
                            
                            loginType = 4;
                            
                        } else if (invisibleOption != null && invisibleOption.isChecked()) {
                            
                            loginType = 5;
                            
                        }
                    }

                    // The username is stored lowercased, with the remember toggle as the auto
                    // login flag; rememberToggle exists only on the login form.
                    AccountInfo accInfo = new AccountInfo(userName.toLowerCase(), password, domain, rememberToggle.isChecked());
                    accInfo.loginType = loginType;
 
                    AppController.addAccount(accInfo);
                   
                    // A different account was entered: drop the notifications of the previous one
                    if (account != null && !account.jid.equals(accInfo.jid)) {
                            
                        clearNotifications();

                    }

                    // The condition comes down to this: invisible was chosen and there is either
                    // no active account or an inactive one. In that case dialog 76 opens in place
                    // of the main screen.
                    if (accInfo.loginType == 5
                            && (accInfo.loginType != 5 || AppController.getActiveAccount() == null || !AppController.getActiveAccount().active)) {

                        manager.showDialog(76, this);

                        return;

                    }

                    showMain();

                    return;

                }

                break;

            }

            case 4:
            case 5:
            case 6:
            case 7: { //submitConfirm

                // A number typed after the "+" is checked: a valid one asks for a new password by
                // SMS (status state 14), another shows prompt 148. With nothing typed, prompt 147
                // says what the screen does.
                String phoneNumber = phoneField.getText().trim();

                // Example: the prefilled "+" alone has length 1 and gives prompt 147, while "+12"
                // goes on to the validity check.
                if (phoneNumber.length() > 1) {
                    
                    if (TextUtil.isValidPhone(phoneNumber)) {

                        manager.setScreen((short) 14);

                        // The code request sends the trimmed number together with the manager's
                        // current network state.
                        AppController.requestCode(phoneNumber, manager.getNetworkState());

                        return;

                    } else {
                        
                        manager.showPrompt(AppController.getResource((short) 148), true, false);
                        
                        return;
                        
                    }

                } else {
                    
                    manager.showPrompt(AppController.getResource((short) 147), true, false);
                
                }
                break;

            }

            default:
                break;
            
        }

    }

    public void onFireKey() {

        switch (type) {

            case 2:
                // On registration the fire key closes view 7 while the secondary link is visible.
                // With the code field selected, it also confirms the captcha popup and stops.
                if (secondaryLink != null && secondaryLink.isVisible()) {
                    
                    manager.hideView(7);
                    
                }
                // Captcha popup screen options
                if (getSelectedItem() == codeField) {
                    popup.confirm();

                    manager.repaint();
                    return;
                }
                break;

            case 3:
                // The four status options act as radio buttons: firing one clears the other three.
                // This runs before the link checks, whatever else the key then does.
                if (getSelectedItem() == onlineOption) {
                    
                    awayOption.setSelected(false);
                    busyOption.setSelected(false);
                    invisibleOption.setSelected(false);
                    
                } else if (getSelectedItem() == awayOption) {
                    
                    onlineOption.setSelected(false);
                    busyOption.setSelected(false);
                    invisibleOption.setSelected(false);
                    
                } else if (getSelectedItem() == busyOption) {
                    
                    onlineOption.setSelected(false);
                    awayOption.setSelected(false);
                    invisibleOption.setSelected(false);
                    
                } else if (getSelectedItem() == invisibleOption) {
                    
                    onlineOption.setSelected(false);
                    awayOption.setSelected(false);
                    busyOption.setSelected(false);

                }

                // While the secondary link is visible the key closes view 5. Otherwise the primary
                // link starts registration: the error is cleared, pendingAction is set to 0 so
                // onImage hides view 2, screen 10 is set and a 100 by 30 captcha is requested.
                if (secondaryLink != null && secondaryLink.isVisible()) {
                    
                    manager.hideView(5);
                    
                } else if (getSelectedItem() == primaryLink) { //showRegistrate
                    
                    errorText = null;
                    
                    pendingAction = 0;
                    manager.setScreen((short) 10);
                    manager.clearStack();
                    
                    int[] captchaDimension = {120, 50};
                    captchaDimension[0] = 100;
                    captchaDimension[1] = 30;
                    AppController.loadCaptcha(captchaDimension[0], captchaDimension[1], this);
                    return;
                    
                }

                break;

            default:
                break;

        }

    }

    public void populateItems() {
        
       
        switch (type) {

            case 2:
                // A new popup is made each time the registration form is built, and onKeyPressed,
                // onBack and onClose depend on it.
                popup = new AppController(1, 5, this);
                setMessage(TextUtil.wrapText(boldFont, screenWidth,
                        AppController.getResource((short) 127)));

                // The username takes up to 64 characters here and 32 on the login form.
                usernameField = new TextInputItem(0, 20, 10, 0, 2,
                        2, this, mainFont, TextField.NON_PREDICTIVE, 64,
                        AppController.getResource((short) 152), boldFont);
                addItem(usernameField);

                // This hint gets "3" and the password hint gets "5", the same minimum lengths
                // onLeftSoftKey enforces.
                LabelItem labelInfo = new LabelItem(0, 20, 2, 0, 2,
                        2, this, AppController.getResource((short) 124, "3"), mainFont);
                labelInfo.setColor(0x999999);
                addItem(labelInfo);

                // Variant 0 puts the error right under the username hint.
                if (errorText != null && layoutVariant == 0) {

                    LabelItem errorLabel = new LabelItem(0, 20, 2, 0, 2,
                            2, this, errorText, mainFont);
                    errorLabel.setColor(0xFF0000);
                    addItem(errorLabel);

                }
                
                passwordField = new TextInputItem(0, 20, 10, 0, 2,
                        2, this, mainFont, TextField.PASSWORD, 32,
                        AppController.getResource((short) 143), boldFont);
                addItem(passwordField);

                labelInfo = new LabelItem(0, 20, 2, 0, 2,
                        2, this, AppController.getResource((short) 124, "5"), mainFont);
                labelInfo.setColor(0x999999);
                addItem(labelInfo);

                confirmField = new TextInputItem(0, 20, 10, 0, 2,
                        2, this, mainFont, TextField.PASSWORD, 32,
                        AppController.getResource((short) 145), boldFont);
                addItem(confirmField);

                
                // The image and the code field, which holds up to 5 characters, appear only once a
                // captcha image has been loaded.
                if (backgroundImage != null) {

                    avatarImage = new ImageLabelItem(screenWidth / 2, 17, 10, 0,
                            2, 2, this, backgroundImage);
                    addItem(avatarImage);

                    codeField = new TextInputItem(0, 20, 10, 0, 2,
                            2, this, mainFont, TextField.NON_PREDICTIVE, 5,
                            AppController.getResource((short) 837), boldFont);
                    addItem(codeField);

                    // Variant 1 puts the error under the code field, scrolls to it and moves focus
                    // to the code field.
                    if (errorText != null && layoutVariant == 1) {

                        LabelItem errorLabel = new LabelItem(0, 20, 2, 0, 2,
                                2, this, errorText, mainFont);
                        errorLabel.setColor(0xFF0000);
                        addItem(errorLabel);
                        
                        scrollToItem(errorLabel);
                        focusItem(codeField);
                        
                    }

                    codeField.setSelected(true);
                    // An empty label closes the list after the code field.
                    addItem(new LabelItem(0, 20, 2, 0, 2,
                            2, this, "", mainFont));
                    
                }

                // Restores the username typed before the form was rebuilt, for example after a
                // failed check or a captcha step.
                usernameField.setText(lastUsername);
                
               
                break;

            case 3:
                // The login form forgets the registration username.
                lastUsername = "";
                setMessage(TextUtil.wrapText(boldFont, screenWidth,
                        AppController.getResource((short) 722)));

                usernameField = new TextInputItem(0, 20, 10, 0, 2,
                        2, this, mainFont, TextField.NON_PREDICTIVE, 32,
                        AppController.getResource((short) 152), boldFont);
                addItem(usernameField);
                
                if (errorText != null) {
                    
                    LabelItem errorLabel = new LabelItem(0, 20, 2, 0,
                            2, 2, this,
                            errorText, mainFont);
                    errorLabel.setColor(0xFF0000);
                    addItem(errorLabel);
                    
                }

                // Underlined links use the main font's face and size. primaryLink starts
                // registration from onFireKey, and while secondaryLink is visible the fire key
                // closes view 5.
                primaryLink = new CheckItem(0, 20, 1, 0, 4,
                        2, this, Font.getFont(mainFont.getFace(), Font.STYLE_UNDERLINED,
                        AppController.getFontSize(mainFont)), null, null, null,
                        AppController.getResource((short) 127));
                
                primaryLink.setHighlighted(true);
                addItem(primaryLink);

                passwordField = new TextInputItem(0, 20, 4, 0, 2,
                        2, this, mainFont, TextField.PASSWORD, 32,
                        AppController.getResource((short) 143), boldFont);
                addItem(passwordField);

                secondaryLink = new CheckItem(0, 20, 1, 0, 4,
                        2, this, Font.getFont(mainFont.getFace(), Font.STYLE_UNDERLINED,
                        AppController.getFontSize(mainFont)), null, null, null,
                        AppController.getResource((short) 137));
                secondaryLink.setHighlighted(true);
                addItem(secondaryLink);

                LabelItem labelAuthType = new LabelItem(0, 20, 10, 0,
                        2, 2, this,
                        AppController.getResource((short) 138), mainFont);
                addItem(labelAuthType);

                // onFireKey keeps these four options mutually exclusive.
                onlineOption = new CheckItem(0, 20, 1, 0,
                        2, 2, this, mainFont,
                        2,
                        AppController.getResource((short) 469));
                
                addItem(onlineOption);

                awayOption = new CheckItem(0, 20, 1, 0,
                        2, 2, this, mainFont,
                        2,
                        AppController.getResource((short) 423));
                
                addItem(awayOption);

                busyOption = new CheckItem(0, 20, 1, 0,
                        2, 2, this, mainFont,
                        2,
                        AppController.getResource((short) 444));
                
                addItem(busyOption);

                invisibleOption = new CheckItem(0, 20, 1, 0,
                        2, 2, this, mainFont,
                        2,
                        AppController.getResource((short) 422));
                
                addItem(invisibleOption);

                rememberToggle = new CheckItem(0, 20, 8, 0,
                        2, 2, this, mainFont,
                        1,
                        AppController.getResource((short) 151));
                addItem(rememberToggle);
                
                // A saved account prefills the username, the password and the remember toggle,
                // each only when its saved value is not null.
                AccountInfo savedAccount = AppController.getSavedAccount();

                if (savedAccount != null) {

                    if (savedAccount.jid != null) {
                        
                        usernameField.setText(savedAccount.jid);
                        
                    }

                    if (savedAccount.password != null) {
                        
                        passwordField.setText(savedAccount.password);
                        
                    }

                    if (savedAccount.autoLogin) {
                        
                        rememberToggle.setSelected(true);
                        
                    }

                }

                // Online is the default status each time the form is built.
                onlineOption.setSelected(true);

                relayout();
                
                break;

            case 4:
            case 5:
            case 6:
            case 7:
                setMessage(TextUtil.wrapText(boldFont, screenWidth,
                        AppController.getResource((short) 723)));

                statusLabel = new LabelItem(0, 20, 2, 0, 2,
                        2, this, AppController.getResource((short) 149), mainFont);

                addItem(statusLabel);

                phoneField = new TextInputItem(0, 20, 6, 0, 2,
                        2, this, mainFont, TextUtil.getPhoneInputType(), 32,
                        AppController.getResource((short) 825), boldFont);

                // Prefilled with "+" so that only text past it counts; onLeftSoftKey treats a
                // length of 1 as nothing typed.
                phoneField.setText("+");
                addItem(phoneField);
                break;

            default:
                break;
                
        }
        
        // Sets the soft key hints for whichever form was just built.
        relayout();
        
    }
    

    /** The screen's action label (Create, Sign in, Send) goes on the left soft key. */
    private void setTitle(String label) {

        setLeftHint(label);

    }

}
