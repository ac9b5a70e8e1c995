/*
 * Runs a family of settings screens from one numeric screenState: the main settings menu, account
 * and visibility forms, a community picker, a linked-network list with credential and removal
 * steps, and a nickname editor. populateItems builds the items for the current state. The key
 * handlers check the input, show a progress dialog, register this screen as the connection
 * listener and send a request. Replies arrive in onResponse, which branches on the reply kind and
 * the current state; it either changes screenState and rebuilds, or shows a result dialog whose
 * accept, dismiss or decline callback moves the flow on. Static fields carry the chosen community,
 * nickname, account value and target network across rebuilds and across instances, and screenState
 * must be set before updateCommandBar, updateHints and rebuild, since all three read it.
 */
package unnamed;

import com.quabedor.Quabedor;
import com.quabedor.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class SettingsScreen extends BaseScreen implements CommandListener, StanzaListener, DialogListener {
    /**
     * Current state number that every switch in this class reads. The constructor folds alias
     * numbers onto their base state, and the handlers below reassign it as the flow moves between
     * forms.
     */
    private int screenState;
    /**
     * Stored value behind the chosen visibility: a community id from communityIds, or what the
     * account config held. getSelectedVisibility falls back to it when accountField shows none of
     * the three fixed option labels.
     */
    private static String selectedName;
    /**
     * Community labels and ids are parallel vectors filled together by DeviceContext.parseGroups,
     * so index i of each names the same community. State 5 lists the labels, and onConfirm reads
     * both at the chosen index.
     */
    private static Vector communityLabels;
    private static Vector communityIds;
    /**
     * Label of the chosen community, which is written into accountField and into the account
     * config's groupName.
     */
    private static String selectedLabel;
    /**
     * Value taken from a group-list reply in states 23 and 24 and handed to submitValue; state 7
     * also preloads mobileField with it.
     */
    private static String editedValue;
    /**
     * Account text kept across a rebuild. onSelect in state 23 stores the field, buildForm puts it
     * back once and then resets it to "", and submitAccountName and submitValue record what they
     * send.
     */
    private static String savedValue;
    /**
     * Nickname text shared between the forms. validateNickname and onSelect fill it from
     * nicknameField and state 21 fills it from its own field; the nickname-set reply saves its
     * trimmed value to the settings.
     */
    private static String nickname;
    /**
     * Network id chosen in the list (state 19) and, on the next line, its display name. Both stay
     * set for the credential, link-match and removal steps that follow.
     */
    private static String targetJid;
    private static String targetDisplayName;
    /**
     * Network ids in the order their rows were added in state 19, so a row index maps straight to
     * its id.
     */
    private Vector itemIds;
    public int getScreenState() { return screenState; }
    /**
     * Id of the network row last picked in state 19; it becomes initialData when the reply shows
     * no account yet.
     */
    private String selectedId;
    /**
     * Set when onTextMatch sees the target network. Together with deleted, it decides whether
     * accepting a dialog in state 9 returns to the list.
     */
    private boolean hasMatch;
    /**
     * Set after a removal reply with status 3, and reset before each removal request.
     */
    private boolean deleted;
    /**
     * Marks a screen opened through an alias state. It picks dialog 48 instead of 47 and state 10
     * instead of 9, and in several states it makes the left key ask for confirmation through
     * dialog 32 instead of going back.
     */
    private boolean standalone;
    /**
     * True while the check options can be picked. setEditable keeps active and the text fields'
     * input set to the opposite value.
     */
    private boolean editable;
    /**
     * mobileField serves states 6 and 7, usernameField and passwordField the credential form, and
     * nicknameEditField state 21; nicknameField, accountNameField and accountField belong to
     * buildForm.
     */
    private TextInputItem mobileField;
    private TextInputItem passwordField;
    private TextInputItem usernameField;
    private TextInputItem nicknameField;
    private TextInputItem accountNameField;
    private TextInputItem nicknameEditField;
    private TextInputItem accountField;
    /**
     * The four options built by buildForm; each of the fixed three stays null when its label is
     * "-".
     */
    private CheckItem privateOption;
    private CheckItem allowAllOption;
    private CheckItem followingOption;
    private CheckItem allOption;
    /**
     * groupList serves the group picker (state 4) and communityList the community picker (state
     * 5).
     */
    private ChoiceList groupList;
    private ChoiceList communityList;
    /**
     * Set when a group-list reply arrives in state 23 under one of the five listed locales. Until
     * then, state 23 shows no left hint and its left key does nothing.
     */
    private boolean localeMatched;
    /**
     * Maps each row of the main menu (state 27) to a fixed action key, since the camera and update
     * rows may be left out. For example, without the camera row, row 4 holds "5" and opens the
     * picture settings.
     */
    private Vector menuKeys;
    /**
     * State to return to after a nested step, such as 23 or 24 before the community picker, or 27
     * before the network list.
     */
    private int previousState;
    /**
     * Row index to reselect when the network list is rebuilt. -1 means none, and populateItems
     * resets it to -1 after use.
     */
    private int savedSelection;
    /**
     * Extra data for the state: a network id String in states 9, 10 and 25, and the current
     * nickname String in state 21.
     */
    private Object initialData;

    public boolean onKeyPressed(int keyCode, int gameAction) {
        return false;
    }

    public void onElement(XmlElement element) {
    }

    public void paintContent(Graphics g) {
    }

    /**
     * The delegated constructor clears initialData, so the value is stored only after that call;
     * in the other order it would be lost.
     */
    public SettingsScreen(int screenState, Object initialData) {
        this(screenState);
        this.initialData = initialData;
    }

    /**
     * Fields get their defaults first; then the requested state is stored and, if it is an alias,
     * mapped below.
     */
    public SettingsScreen(int screenState) {
        menuKeys = null;
        initialData = null;
        hasMatch = false;
        deleted = false;
        standalone = false;
        editable = false;
        accountField = null;
        accountNameField = null;
        nicknameField = null;
        localeMatched = false;
        savedSelection = -1;
        this.screenState = screenState;
        // Some states are aliases that open the base state as a standalone screen
        switch (screenState) {
            // Example: 18 becomes 4, the group picker, with standalone set, so its left key shows
            // dialog 32 instead of going back.
            case 10:
                this.screenState = 9;
                this.standalone = true;
                return;
            case 12:
                this.screenState = 11;
                this.standalone = true;
                return;
            case 15:
                this.screenState = 13;
                this.standalone = true;
                return;
            // This case ends with break rather than return, which has the same effect since
            // nothing follows the switch.
            case 17:
                this.screenState = 16;
                this.standalone = true;
                break;
            case 18:
                this.screenState = 4;
                this.standalone = true;
                return;
            case 20:
                this.screenState = 19;
                this.standalone = true;
                return;
            default:
                break;
        }
    }

    /**
     * Switches the form of states 23 and 24 between picking an option (editable) and typing. The
     * four options follow editable, while active and the input of accountField and
     * accountNameField follow its opposite. accountField and accountNameField are used without a
     * null check, so buildForm must have run first. Leaving edit mode moves the selection back to
     * the first item.
     */
    private void setEditable(boolean isEditable) {
        this.editable = isEditable;
        this.active = !this.editable;
        if (this.privateOption != null) {
            this.privateOption.setActive(this.editable);
        }
        if (this.allowAllOption != null) {
            this.allowAllOption.setActive(this.editable);
        }
        if (this.followingOption != null) {
            this.followingOption.setActive(this.editable);
        }
        if (this.allOption != null) {
            this.allOption.setActive(this.editable);
        }
        this.accountField.setInputEnabled(!this.editable);
        this.accountNameField.setInputEnabled(!this.editable);
        if (this.nicknameField != null) {
            this.nicknameField.setInputEnabled(!this.editable);
        }
        if (!this.editable) {
            selectIndex(0);
        }
    }

    /**
     * Builds the account form shared by states 23 and 24: accountField, up to three fixed
     * visibility options, a community option, the account-name field, an explanation and, in
     * signup mode, a nickname field. Stored account info decides which option starts ticked.
     * isSelected stays true only while no fixed option matches the stored type, and only then can
     * the stored community show. Example: if the stored nickname equals string 611, allowAllOption
     * is ticked and isSelected turns false, so the community option keeps its "..." text and stays
     * unticked.
     */
    private void buildForm(boolean isSignupMode) {
        boolean isSelected = true;
        AccountInfo accountConfig = SystemInfo.getAccountInfo();
        String accountGroupType = null;
        // accountGroupType stays null when there is no account info; no option is then ticked.
        if (accountConfig != null) {
            accountGroupType = accountConfig.nickname;
        }
        // accountField is created once and kept across rebuilds, so its text survives; the other
        // items are built anew each time.
        if (this.accountField == null) {
            this.accountField = new TextInputItem(0, 20, 10, 0, 2, 2, this, mainFont, TextField.NON_PREDICTIVE, 32, SystemInfo.getString((short) 868), boldFont);
        }
        this.accountField.setInputEnabled(!this.editable);
        this.accountField.setSelected(true);
        this.accountField.setListener(this);
        addItem(this.accountField);
        String privateLabel = SystemInfo.getString((short) 616);
        // A label of "-" leaves that option out and its field stays null, which is why later code
        // checks each option for null.
        if (!privateLabel.equals("-")) {
            this.privateOption = new CheckItem(0, 20, 1, 0, 2, 2, this, mainFont, 2, privateLabel);
            this.privateOption.setActive(this.editable);
            addItem(this.privateOption);
            if (SystemInfo.getString((short) 610).equals(accountGroupType)) {
                isSelected = false;
                this.privateOption.setSelected(true);
            }
        }
        String allowAllLabel = SystemInfo.getString((short) 617);
        if (!allowAllLabel.equals("-")) {
            this.allowAllOption = new CheckItem(0, 20, 1, 0, 2, 2, this, mainFont, 2, allowAllLabel);
            this.allowAllOption.setActive(this.editable);
            addItem(this.allowAllOption);
            if (SystemInfo.getString((short) 611).equals(accountGroupType)) {
                isSelected = false;
                this.allowAllOption.setSelected(true);
            }
        }
        String followingLabel = SystemInfo.getString((short) 618);
        if (!followingLabel.equals("-")) {
            this.followingOption = new CheckItem(0, 20, 1, 0, 2, 2, this, mainFont, 2, followingLabel);
            this.followingOption.setActive(this.editable);
            addItem(this.followingOption);
            if (SystemInfo.getString((short) 612).equals(accountGroupType)) {
                isSelected = false;
                this.followingOption.setSelected(true);
            }
        }
        // The "..." suffix marks that no community is chosen; the community option's tick is
        // derived from it below.
        String groupDisplayText = new StringBuffer().append(SystemInfo.getString((short) 61)).append("...").toString();
        // Only the non-signup form shows a stored community. It does so only when no fixed option
        // matched and the group name is non-empty, and it then copies the stored values into
        // selectedName and selectedLabel.
        if (!isSignupMode && isSelected && accountConfig != null && accountConfig.groupName != null && !accountConfig.groupName.equals("")) {
            groupDisplayText = new StringBuffer().append(SystemInfo.getString((short) 61)).append(" (").append(accountConfig.groupName).append(")").toString();
            this.accountField.setText(accountConfig.groupName);
            selectedName = accountConfig.nickname;
            selectedLabel = accountConfig.groupName;
        }
        this.allOption = new CheckItem(0, 20, 1, 0, 2, 2, this, mainFont, 2, groupDisplayText);
        // A stored community is ticked as a stored fixed option is above.
        this.allOption.setSelected(!groupDisplayText.endsWith("..."));
        this.allOption.setActive(this.editable);
        addItem(this.allOption);
        this.accountNameField = new TextInputItem(0, 20, 10, 0, 2, 2, this, mainFont, TextField.PHONENUMBER, 32, SystemInfo.getString((short) 825), boldFont);
        // The saved account text is restored once and then replaced by "", so a later rebuild does
        // not restore it again.
        if (savedValue != null && savedValue.compareTo("") != 0) {
            this.accountNameField.setText(savedValue);
            savedValue = "";
        }
        this.accountNameField.setInputEnabled(!this.editable);
        addItem(this.accountNameField);
        LabelItem explanatoryLabel = new LabelItem(0, 20, 2, 0, 2, 2, this, SystemInfo.getString((short) 636), mainFont);
        explanatoryLabel.setColor(10066329);
        addItem(explanatoryLabel);
        if (isSignupMode) {
            this.nicknameField = new TextInputItem(0, 20, 10, 0, 2, 2, this, mainFont, TextField.EMAILADDR, 32, SystemInfo.getString((short) 821), boldFont);
            // The nickname typed before the rebuild is restored once in the same way.
            if (nickname != null && nickname.compareTo("") != 0) {
                this.nicknameField.setText(nickname);
                nickname = "";
            }
            this.nicknameField.setInputEnabled(!this.editable);
            addItem(this.nicknameField);
            LabelItem descriptionLabel = new LabelItem(0, 20, 2, 0, 2, 2, this, SystemInfo.getString((short) 680), mainFont);
            descriptionLabel.setColor(10066329);
            addItem(descriptionLabel);
        }
        // These lines run after the restores above. A non-empty jid in the account config
        // therefore replaces any restored text, and a non-null selectedLabel replaces whatever
        // accountField showed.
        AccountInfo config = SystemInfo.getAccountConfig();
        if (config != null) {
            if (config.jid != null && !config.jid.equals("")) {
                this.accountNameField.setText(config.jid);
            }
            if (selectedLabel != null) {
                this.accountField.setText(selectedLabel);
            }
        }
    }

    /**
     * Fills the screen for the current screenState. The command bar and hints are updated first
     * and the soft-key hints last, so all three match the items; states without a case add
     * nothing.
     */
    public void populateItems() {
        updateCommandBar();
        updateHints();
        switch (this.screenState) {
            // States 2 and 13 show the account status: the account config's jid between two labels
            // when it is enabled, otherwise a single label.
            case 2:
            case 13:
                setMessage(ImageUtils.wrapText(boldFont, BaseScreen.screenWidth, SystemInfo.getString((short) 825)));
                if (SystemInfo.getAccountConfig().enabled) {
                    addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, new StringBuffer().append(SystemInfo.getString((short) 654)).append(":").toString(), mainFont));
                    addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, SystemInfo.getAccountConfig().jid, boldFont));
                    addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, SystemInfo.getString((short) 607), this.mainFont));
                    break;
                } else {
                    addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, SystemInfo.getString((short) 653), mainFont));
                    break;
                }
            case 4: {
                setMessage(ImageUtils.wrapText(boldFont, BaseScreen.screenWidth, SystemInfo.getString((short) 825)));
                // The group picker (state 4) offers seven fixed types with the first one ticked.
                // Its ChoiceList drives scrolling through getScrollOffset and getContentHeight.
                groupList = new ChoiceList(BaseScreen.screenWidth, listHeight, 4, this, 3, mainFont);
                addItem(groupList);
                groupList.setHeader(new StringBuffer().append(SystemInfo.getString((short) 667)).append(":").toString(), mainFont);
                String[] groupTypes = {SystemInfo.getString((short) 587), SystemInfo.getString((short) 592), SystemInfo.getString((short) 593), SystemInfo.getString((short) 627), SystemInfo.getString((short) 646), SystemInfo.getString((short) 651), SystemInfo.getString((short) 674)};
                groupList.setItems(groupTypes);
                groupList.setChecked(0, true);
                break;
            }
            case 5: {
                setMessage(ImageUtils.wrapText(boldFont, BaseScreen.screenWidth, SystemInfo.getString((short) 825)));
                communityList = new ChoiceList(BaseScreen.screenWidth, listHeight, 4, this, 3, mainFont);
                addItem(communityList);
                communityList.setHeader(new StringBuffer().append(SystemInfo.getString((short) 668)).append(":").toString(), mainFont);
                // communityLabels must already be filled; the group-list reply does this before it
                // switches from state 4 to 5.
                int count = communityLabels.size();
                String[] buffer = new String[count];
                for (int j = 0; j < count; j++) {
                    buffer[j] = (String) communityLabels.elementAt(j);
                }
                communityList.setItems(buffer);
                communityList.setChecked(0, true);
                break;
            }
            case 6:
                setMessage(ImageUtils.wrapText(boldFont, BaseScreen.screenWidth, SystemInfo.getString((short) 825)));
                addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, SystemInfo.getString((short) 626), mainFont));
                // States 6 and 7 show a phone-number field of up to 25 characters, and state 7
                // fills it with editedValue.
                this.mobileField = new TextInputItem(0, 20, 4, 0, 2, 2, this, mainFont, TextField.PHONENUMBER, 25, SystemInfo.getString((short) 825), boldFont);
                addItem(this.mobileField);
                break;
            case 7:
                setMessage(ImageUtils.wrapText(boldFont, BaseScreen.screenWidth, SystemInfo.getString((short) 825)));
                addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, SystemInfo.getString((short) 637), mainFont));
                this.mobileField = new TextInputItem(0, 20, 4, 0, 2, 2, this, mainFont, TextField.PHONENUMBER, 25, SystemInfo.getString((short) 825), boldFont);
                addItem(this.mobileField);
                this.mobileField.setText(editedValue);
                break;
            case 9:
            case 10:
            case 25:
                // initialData must be the network id here. It becomes targetJid, and its display
                // name fills both the message and the label.
                targetJid = (String) this.initialData;
                targetDisplayName = MediaHelper.getNetworkDisplayName(targetJid);
                setMessage(ImageUtils.wrapText(this.boldFont, BaseScreen.screenWidth, SystemInfo.getString((short) 823, targetDisplayName)));
                addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, SystemInfo.getString((short) 625, targetDisplayName), mainFont));
                this.usernameField = new TextInputItem(0, 20, 4, 0, 2, 2, this, this.mainFont, TextField.NON_PREDICTIVE, 100, SystemInfo.getString((short) 152), this.boldFont);
                addItem(this.usernameField);
                this.passwordField = new TextInputItem(0, 20, 4, 0, 2, 2, this, this.mainFont, TextField.PASSWORD, 50, SystemInfo.getString((short) 143), this.boldFont);
                addItem(this.passwordField);
                break;
            case 19: {
                setMessage(ImageUtils.wrapText(boldFont, BaseScreen.screenWidth, SystemInfo.getString((short) 782)));
                // The network list (state 19) gets one row per known network with its icon;
                // networks found in the linked list get a suffix in parentheses.
                Vector blockedIds = SystemInfo.getLinkedNetworks();
                this.itemIds = MediaHelper.getNetworks();
                // A null or empty network list shows two labels and hides the hint instead of
                // rows.
                if (this.itemIds == null || this.itemIds.size() <= 0) {
                    this.hintVisible = false;
                    addItem(new LabelItem(0, 20, 10, 0, 2, 2, this, SystemInfo.getString((short) 372), mainFont));
                    addItem(new LabelItem(0, 20, 10, 0, 2, 2, this, SystemInfo.getString((short) 777), mainFont));
                    break;
                } else {
                    // Only the first row uses style 1, the following rows use style 0
                    int rowStyle = 1;
                    for (int i = 0; i < this.itemIds.size(); i++) {
                        if (i != 0 && rowStyle == 1) {
                            rowStyle = 0;
                        }
                        String networkIntId = (String) this.itemIds.elementAt(i);
                        String accountNetworkDisplayName = MediaHelper.getNetworkDisplayName(networkIntId);
                        if (blockedIds != null && blockedIds.indexOf(networkIntId) != -1) {
                            accountNetworkDisplayName = new StringBuffer().append(accountNetworkDisplayName).append(" (").append(SystemInfo.getString((short) 658)).append(")").toString();
                        }
                        addItem(new CheckItem(0, 20, rowStyle, 0, 2, 2, this, mainFont, MediaHelper.getNetworkIcon(networkIntId), null, null, accountNetworkDisplayName));
                    }
                    // A saved row index is reselected and scrolled into view once, then cleared.
                    if (this.savedSelection == -1) {
                        break;
                    } else {
                        restoreSelection(this.savedSelection);
                        this.savedSelection = -1;
                        break;
                    }
                }
            }
            // State 23 is the signup form with the nickname field. State 24 first clears nickname
            // and savedValue, so nothing typed in a signup form is restored into it.
            case 23:
                buildForm(true);
                break;
            case 24:
                nickname = null;
                savedValue = null;
                buildForm(false);
                break;
            // State 21 edits the nickname, starting from initialData when that is a String and
            // otherwise from "".
            case 21: {
                setMessage(ImageUtils.wrapText(boldFont, BaseScreen.screenWidth, SystemInfo.getString((short) 821)));
                String text = "";
                addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, SystemInfo.getString((short) 624), mainFont));
                if (this.initialData != null && (this.initialData instanceof String)) {
                    text = (String) this.initialData;
                }
                this.nicknameEditField = new TextInputItem(0, 20, 4, 0, 2, 2, this, mainFont, TextField.EMAILADDR, 60, SystemInfo.getString((short) 821), boldFont);
                this.nicknameEditField.setText(text);
                addItem(this.nicknameEditField);
                break;
            }
            // The main settings menu (state 27). Each row's key is pushed just before its item is
            // added, so index i of menuKeys names row i.
            case 27: {
                this.menuKeys = new Vector(10);
                setMessage(ImageUtils.wrapText(boldFont, BaseScreen.screenWidth, SystemInfo.getString((short) 789)));
                CheckItem communitiesItem = new CheckItem(0, 20, 1, 0, 2, 2, this, mainFont, MediaHelper.loadIcon("settingscommunities"), null, null, SystemInfo.getString((short) 782));
                this.menuKeys.addElement("0");
                addItem(communitiesItem);
                CheckItem accountItem = new CheckItem(0, 20, 1, 0, 2, 2, this, mainFont, MediaHelper.loadIcon("settingsaccount"), null, null, SystemInfo.getString((short) 417));
                this.menuKeys.addElement("1");
                addItem(accountItem);
                CheckItem fontsItem = new CheckItem(0, 20, 1, 0, 2, 2, this, this.mainFont, MediaHelper.loadIcon("settingsdisplayfonts"), null, null, SystemInfo.getString((short) 442));
                this.menuKeys.addElement("2");
                addItem(fontsItem);
                CheckItem connectionItem = new CheckItem(0, 20, 1, 0, 2, 2, this, this.mainFont, MediaHelper.loadIcon("settingsconnection"), null, null, SystemInfo.getString((short) 816));
                this.menuKeys.addElement("3");
                addItem(connectionItem);
                // The camera row is added only when the manager reports a camera. The update row
                // is built in any case but added, with its key, only when update checks are
                // enabled.
                if (manager.cameraAvailable) {
                    CheckItem cameraItem = new CheckItem(0, 20, 1, 0, 2, 2, this, this.mainFont, MediaHelper.loadIcon("settingscamera"), null, null, SystemInfo.getString((short) 427));
                    this.menuKeys.addElement("4");
                    addItem(cameraItem);
                }
                CheckItem picturesItem = new CheckItem(0, 20, 1, 0, 2, 2, this, this.mainFont, MediaHelper.loadIcon("displaypictures"), null, null, SystemInfo.getString((short) 813));
                this.menuKeys.addElement("5");
                addItem(picturesItem);
                CheckItem templatesItem = new CheckItem(0, 20, 1, 0, 2, 2, this, this.mainFont, MediaHelper.loadIcon("settingstemplates"), null, null, SystemInfo.getString((short) 490));
                this.menuKeys.addElement("6");
                addItem(templatesItem);
                CheckItem notificationsItem = new CheckItem(0, 20, 1, 0, 2, 2, this, this.mainFont, MediaHelper.loadIcon("settingsnotifications"), null, null, SystemInfo.getString((short) 468));
                this.menuKeys.addElement("7");
                addItem(notificationsItem);
                CheckItem onlineItem = new CheckItem(0, 20, 1, 0, 2, 2, this, this.mainFont, MediaHelper.loadIcon("nimbuzzonline"), null, null, SystemInfo.getString((short) 812));
                this.menuKeys.addElement("8");
                addItem(onlineItem);
                CheckItem updateItem = new CheckItem(0, 20, 1, 0, 2, 2, this, this.mainFont, MediaHelper.loadIcon("checkforupdate"), null, null, SystemInfo.getString((short) 429));
                if (Quabedor.isUpdateCheckEnabled()) {
                    this.menuKeys.addElement("9");
                    addItem(updateItem);
                }
                CheckItem languagesItem = new CheckItem(0, 20, 1, 0, 2, 2, this, this.mainFont, MediaHelper.loadIcon("languages"), null, null, SystemInfo.getString((short) 738));
                this.menuKeys.addElement("10");
                addItem(languagesItem);
                break;
            }
            default:
                break;
        }
        updateCommands();
    }

    /**
     * Enters option-picking mode through setEditable, then asks the manager to finish its
     * transition.
     */
    public void startSelection() {
        setEditable(true);
        manager.finishTransition();
    }

    /**
     * Sets the soft-key hints per state. For states 2 and 13 with an enabled account it also sets
     * the menu items, whose action ids 3 and 4 reach onDialogClosed. Each case returns, so hints
     * from different cases never mix.
     */
    public void updateCommands() {
        switch (this.screenState) {
            case 2:
            case 13:
                if (SystemInfo.getAccountConfig().enabled) {
                    setDialogs(new MenuItem[]{new MenuItem(3, SystemInfo.getString((short) 15)), new MenuItem(4, SystemInfo.getString((short) 64))});
                    setLeftHint(SystemInfo.getString((short) 6));
                    return;
                }
                setLeftHint(SystemInfo.getString((short) 59));
                setRightHint(SystemInfo.getString((short) 96));
                return;
            case 4:
            case 7:
            case 9:
            case 10:
            case 25:
                setLeftHint(SystemInfo.getString((short) 14));
                setRightHint(SystemInfo.getString((short) 60));
                return;
            case 5:
            case 6:
            case 21:
                setRightHint(SystemInfo.getString((short) 60));
                setLeftHint(SystemInfo.getString((short) 14));
                return;
            case 16:
                setLeftHint(SystemInfo.getString((short) 59));
                setRightHint(SystemInfo.getString((short) 96));
                return;
            case 19:
                if (this.standalone) {
                    setLeftHint(SystemInfo.getString((short) 34));
                    return;
                } else {
                    setLeftHint(SystemInfo.getString((short) 6));
                    return;
                }
            // State 23 always gets the right hint. Its left hint is left out for the five listed
            // locales until localeMatched is set, in step with onLeftSoftKey, which does nothing
            // in that case.
            case 23: {
                setRightHint(SystemInfo.getString((short) 70));
                String locale = MediaHelper.getLocale();
                boolean localeSpecific = false;
                if ((locale.equals("de") || locale.equals("es") || locale.equals("it") || locale.equals("id") || locale.equals("in")) && !this.localeMatched) {
                    localeSpecific = true;
                }
                if (!localeSpecific) {
                    setLeftHint(SystemInfo.getString((short) 83));
                    return;
                }
                return;
            }
            case 24:
                setRightHint(SystemInfo.getString((short) 70));
                setLeftHint(SystemInfo.getString((short) 6));
                return;
            case 27:
                setLeftHint(SystemInfo.getString((short) 6));
                return;
            default:
                return;
        }
    }

    /**
     * Handles the left soft key per state: going back, asking for confirmation through dialog 32
     * when the screen is standalone, or returning in place to an earlier state.
     */
    public void onLeftSoftKey() {
        switch (this.screenState) {
            case 2:
            case 4:
            case 6:
            case 7:
                if (!this.standalone) {
                    manager.goBack();
                    return;
                } else {
                    manager.showDialog(32, null, SystemInfo.getString((short) 345), this);
                    return;
                }
            // The community picker returns to the form it was opened from; previousState is 23 or
            // 24 when onSelect opened it from the account form.
            case 5:
                if (!this.standalone) {
                    switch (this.previousState) {
                        case 23:
                            manager.openScreen(23);
                            return;
                        case 24:
                            manager.openScreen(24);
                            return;
                        default:
                            manager.goBack();
                            return;
                    }
                } else {
                    manager.showDialog(32, null, SystemInfo.getString((short) 345), this);
                    return;
                }
            // The credential form and state 16 go back to the network list on this same screen
            // rather than leaving it.
            case 9:
            case 10:
            case 16:
                this.screenState = 19;
                updateCommandBar();
                updateHints();
                rebuild();
                return;
            case 13:
                manager.showDialog(32, null, SystemInfo.getString((short) 345), this);
                return;
            // Leaving the list clears standalone. When the list was opened from the main menu
            // (27), the menu is reopened; otherwise the manager goes back.
            case 19:
                this.standalone = false;
                switch (this.previousState) {
                    case 27:
                        manager.openScreen(27);
                        return;
                    default:
                        manager.goBack();
                        return;
                }
            case 21:
            case 24:
                manager.openScreen(27);
                return;
            case 25:
                manager.showDialog(2, (RosterItem) null);
                return;
            case 27:
                manager.goBack();
                return;
            // Skipping the signup form clears the stored jid and the chosen visibility, then
            // completes setup. For the five listed locales this is blocked until localeMatched is
            // set.
            case 23:
                String locale = MediaHelper.getLocale();
                if ((locale.equals("de") || locale.equals("es") || locale.equals("it") || locale.equals("id") || locale.equals("in")) && !this.localeMatched) {
                    return;
                }
                SystemInfo.getAccountConfig().jid = "";
                selectedName = "";
                selectedLabel = "";
                manager.completeSetup();
                return;
            default:
                return;
        }
    }

    /**
     * Turns accountField's text back into the value passed to updateProfile and
     * sendProfileRequest. Each fixed option's label (616, 617, 618) maps to its value string (610,
     * 611, 612), and any other text yields selectedName. Example: when accountField shows string
     * 617, string 611 is returned. Returns null when the form was never built.
     */
    private String getSelectedVisibility() {
        if (this.accountField != null) {
            String selectedOption = this.accountField.getText();
            if (selectedOption.equals(SystemInfo.getString((short) 616))) {
                return SystemInfo.getString((short) 610);
            }
            if (selectedOption.equals(SystemInfo.getString((short) 617))) {
                return SystemInfo.getString((short) 611);
            }
            if (selectedOption.equals(SystemInfo.getString((short) 618))) {
                return SystemInfo.getString((short) 612);
            }
            return selectedName;
        }
        return null;
    }

    /**
     * Dialog types 47 and 48 come from the "already has an account" dialogs in state 19; dismissing
     * them reopens the list as 19 or 20, which maps to 19 with standalone set. Type 1 also detaches
     * this screen as the connection listener.
     */
    public void onDialogDismissed(int dialogType) {
        // Because of the || conditions, screenState 11 alone, or 12 alone, sends control to those
        // branches whatever the dialog type.
        if (dialogType != 47 && this.screenState != 11) {
            // Dialog 48 or state 12 reopens the list as standalone through alias state 20.
            if (dialogType != 48 && this.screenState != 12) {
                // Any other dialog type just closes the dialog; type 1 first clears the connection
                // listener.
                if (dialogType != 1) {
                    manager.dismissDialog();
                    return;
                }
                SystemInfo.getConnection().setListener(null);
                manager.dismissDialog();
                return;
            }
            manager.openScreen(20);
            return;
        }
        manager.openScreen(19);
    }

    /**
     * Declining returns every network sub-flow to the list. Only the branch for dialog type 48 or
     * state 12 keeps standalone set.
     */
    public void onDialogDeclined(int dialogType) {
        // State 9 goes straight back to the list and keeps standalone as it was.
        if (this.screenState == 9) {
            this.screenState = 19;
            updateCommandBar();
            updateHints();
            rebuild();
        } else if (dialogType == 47 || this.screenState == 12 || this.screenState == 11) {
            this.screenState = 19;
            updateCommandBar();
            updateHints();
            rebuild();
        } else if (dialogType != 48 && this.screenState != 12) {
            manager.dismissDialog();
        } else {
            this.screenState = 19;
            updateCommandBar();
            updateHints();
            this.standalone = true;
            rebuild();
        }
    }

    /**
     * For the two list states, scrolling comes from the ChoiceList itself, and 0 is returned while
     * that list is not built yet; all other states use the base behaviour.
     */
    protected int getScrollOffset() {
        switch (this.screenState) {
            case 4:
                if (this.groupList != null) {
                    return this.groupList.getScrollOffset();
                }
                break;
            case 5:
                if (this.communityList != null) {
                    return this.communityList.getScrollOffset();
                }
                break;
            default:
                return super.getScrollOffset();
        }
        return 0;
    }

    /**
     * Same split as getScrollOffset, with the list's scroll maximum used as the content height.
     */
    protected int getContentHeight() {
        switch (this.screenState) {
            case 4:
                if (this.groupList != null) {
                    return this.groupList.getScrollMax();
                }
                break;
            case 5:
                if (this.communityList != null) {
                    return this.communityList.getScrollMax();
                }
                break;
            default:
                return super.getContentHeight();
        }
        return 0;
    }

    /**
     * Handles every reply sent while this screen is the connection listener. Request state 4 is
     * handled on its own. All other request states test the reply kind in a fixed order: profile
     * set, group list, network, profile, nickname, nickname set, update. Within each kind the
     * current screenState picks the step, so it must still be the state that sent the request.
     */
    public void onResponse(IqStanza response, int onGoingRequestState) {
        switch (onGoingRequestState) {
            // Request state 4 is handled as a failure. A 406 code gets its own text, otherwise the
            // reply's error text is used, and with no text at all string 296 is shown.
            case 4: {
                String message = null;
                switch (DeviceContext.getErrorCode(response)) {
                    case 406:
                        message = SystemInfo.getString((short) 523);
                        break;
                    default:
                        break;
                }
                // An update reply shows the update notice alone.
                if (!DeviceContext.isUpdateResult(response)) {
                    if (message == null) {
                        message = DeviceContext.getErrorText(response);
                    }
                } else {
                    manager.showDialog(3, null, null, SystemInfo.getString((short) 494), this);
                    return;
                }
                // The signup form (state 23) uses dialog type 74 for errors, and every other state
                // uses type 3.
                int buttonType = 3;
                if (this.screenState == 23) {
                    buttonType = 74;
                }
                if (message == null) {
                    manager.showDialog(buttonType, null, SystemInfo.getString((short) 296), this);
                    return;
                } else {
                    manager.showDialog(buttonType, null, message, this);
                    return;
                }
            }
            default:
                if (!DeviceContext.isProfileSetResult(response)) {
                    if (!DeviceContext.isGroupListResult(response)) {
                        if (DeviceContext.isNetworkResult(response)) {
                            String errorMsg = null;
                            // Network replies. States 9 and 10 show an error for status 4 and
                            // ignore the rest, states 11 and 12 report the removal, and state 19
                            // reports whether the picked network already has an account.
                            switch (this.screenState) {
                                case 9:
                                case 10:
                                    if (response.getStatusCode() != 4) {
                                        break;
                                    } else {
                                        errorMsg = SystemInfo.getString((short) 661);
                                        manager.showDialog(3, null, errorMsg, this);
                                        return;
                                    }
                                case 11:
                                case 12:
                                    // Status 3 means the removal worked: the id leaves the linked
                                    // list, deleted is set, and the success text names the
                                    // network. Any other status gets string 640.
                                    if (response.getStatusCode() != 3) {
                                        errorMsg = SystemInfo.getString((short) 640);
                                    } else {
                                        this.deleted = true;
                                        SystemInfo.getLinkedNetworks().removeElement(targetJid);
                                        errorMsg = SystemInfo.getString((short) 639, targetDisplayName);
                                    }
                                    manager.showDialog(3, null, errorMsg, this);
                                    return;
                                case 19:
                                    // No account yet: the progress dialog closes and the screen
                                    // turns into the credential form (10 when standalone, else 9).
                                    // selectedId is passed as initialData, so populateItems reads
                                    // it as targetJid.
                                    if (!DeviceContext.hasNetworkAccount(response)) {
                                        manager.dismissDialog();
                                        this.previousState = this.screenState;
                                        this.initialData = this.selectedId;
                                        if (this.standalone) {
                                            this.screenState = 10;
                                        } else {
                                            this.screenState = 9;
                                        }
                                        updateCommandBar();
                                        updateHints();
                                        rebuild();
                                        return;
                                    }
                                    // An existing account shows its username. Dialog 48
                                    // (standalone) or 47 is then accepted in onDialogAccepted,
                                    // which starts the removal.
                                    targetDisplayName = MediaHelper.getNetworkDisplayName(this.selectedId);
                                    String username = DeviceContext.getField(response, "username");
                                    if (username != null) {
                                        StringBuffer buffer = new StringBuffer(300);
                                        buffer.append(new StringBuffer().append(SystemInfo.getString((short) 591, targetDisplayName)).append("\n\n").toString());
                                        buffer.append(new StringBuffer().append(username).append("\n\n").toString());
                                        buffer.append(SystemInfo.getString((short) 678));
                                        if (this.standalone) {
                                            manager.showDialog(48, null, null, buffer.toString(), this);
                                            return;
                                        } else {
                                            manager.showDialog(47, null, null, buffer.toString(), this);
                                            return;
                                        }
                                    }
                                    return;
                                default:
                                    return;
                            }
                        } else if (DeviceContext.isProfileResult(response)) {
                            // Profile replies per state; the profile name in the reply decides the
                            // outcome.
                            switch (this.screenState) {
                                case 2:
                                case 13: {
                                    // In states 2 and 13 a missing name shows string 657, merges
                                    // the two pending texts, sends own presence and sets the
                                    // allowbuzz preference to "False". A non-empty name changes
                                    // nothing.
                                    String profileName = DeviceContext.getProfileName(response);
                                    if (profileName == null || profileName.length() == 0) {
                                        manager.showDialog(3, null, SystemInfo.getString((short) 657), this);
                                        DeviceContext.pendingText = ImageUtils.concat(" ", DeviceContext.pendingText, SessionManager.pendingText);
                                        OwnPresence connectionInfo = SystemInfo.getOwnPresence();
                                        SystemInfo.getConnection().sendPresence(2, null, "10", 0, connectionInfo.getStatusText(), connectionInfo.getNickname());
                                        SystemInfo.getConnection().setPreference("allowbuzz", "False");
                                        return;
                                    }
                                    return;
                                }
                                // In the signup form a non-empty name shows string 655; otherwise
                                // two dialogs are shown in turn.
                                case 23: {
                                    String profileName = DeviceContext.getProfileName(response);
                                    if (profileName != null && profileName.length() > 0) {
                                        manager.showDialog(3, null, null, SystemInfo.getString((short) 655), this);
                                        return;
                                    } else {
                                        manager.showDialog(3, null, SystemInfo.getString((short) 657), this);
                                        manager.showDialog(74, null, SystemInfo.getString((short) 656), this);
                                        return;
                                    }
                                }
                                // In state 24 a non-empty name saves selectedName and
                                // selectedLabel into the account info and shows dialog 78, which
                                // onDialogAccepted turns into a return to the main menu. A missing
                                // name resets the account info first.
                                case 24: {
                                    String profileName = DeviceContext.getProfileName(response);
                                    if (profileName != null && profileName.length() != 0) {
                                        if (profileName.length() > 0) {
                                            AccountInfo accountInfo = SystemInfo.getAccountInfo();
                                            accountInfo.nickname = selectedName;
                                            accountInfo.groupName = selectedLabel;
                                            SystemInfo.saveAccount(accountInfo);
                                            manager.showDialog(78, null, null, SystemInfo.getString((short) 655), this);
                                            return;
                                        }
                                        manager.showDialog(3, null, SystemInfo.getString((short) 656), this);
                                        return;
                                    }
                                    SystemInfo.resetAccountInfo();
                                    manager.showDialog(78, null, SystemInfo.getString((short) 584), this);
                                    return;
                                }
                                // In state 27 the reply fills the account config: enabled only for
                                // a non-empty name, jid set to the name, and the community id and
                                // label taken from the element's "cc" attribute and text. The
                                // account form (24) is opened afterwards.
                                case 27:
                                    String profileName = DeviceContext.getProfileName(response);
                                    AccountInfo accountConfig = SystemInfo.getAccountConfig();
                                    boolean enabled = true;
                                    if (profileName == null || profileName.length() <= 0) {
                                        enabled = false;
                                    }
                                    accountConfig.enabled = enabled;
                                    SystemInfo.getAccountConfig().jid = profileName;
                                    XmlElement element = DeviceContext.getProfileElement(response);
                                    if (element != null) {
                                        selectedName = element.getAttribute("cc");
                                        selectedLabel = element.getText();
                                        // The form reads the stored choice from the account config.
                                        SystemInfo.getAccountConfig().nickname = selectedName;
                                        SystemInfo.getAccountConfig().groupName = selectedLabel;
                                        if (this.accountField != null) {
                                            this.accountField.setText(selectedLabel);
                                        }
                                    }
                                    manager.openScreen(24);
                                    return;
                                default:
                                    return;
                            }
                        } else if (DeviceContext.isNicknameResult(response)) {
                            // A missing nickname becomes "" before it is passed on with 21, the
                            // nickname-editing state; the progress dialog is closed afterwards.
                            String currentNickname = DeviceContext.getNickname(response);
                            if (currentNickname == null) {
                                currentNickname = "";
                            }
                            manager.showDialog(21, currentNickname);
                            manager.dismissDialog();
                            return;
                        } else if (!DeviceContext.isNicknameSetResult(response)) {
                            // An update reply without a link reports string 494 in dialog 78; with
                            // a link, the link and its message are shown.
                            if (DeviceContext.isUpdateResult(response)) {
                                String link = DeviceContext.getUpdateUrl(response);
                                if (link == null) {
                                    manager.showDialog(78, null, null, SystemInfo.getString((short) 494), this);
                                    return;
                                }
                                String addMsg = DeviceContext.getUpdateMessage(response);
                                manager.showLink(link, addMsg);
                                return;
                            }
                            return;
                        } else {
                            // The nickname saved is kept with the settings: the own presence carries it.
                            AppController.getSettings().nickname = nickname == null ? "" : nickname.trim();
                            AppController.saveSettings();
                            // After saving, state 21 shows dialog 78, which onDialogAccepted turns
                            // into the main menu, and the signup form completes setup.
                            switch (this.screenState) {
                                case 21:
                                    manager.showDialog(78, null, SystemInfo.getString((short) 354), this);
                                    return;
                                case 23: {
                                    manager.completeSetup();
                                    return;
                                }
                                default:
                                    return;
                            }
                        }
                    } else {
                        // Group-list replies. State 4 parses into fresh vectors and moves on to
                        // the community picker (5), closing the progress dialog after the rebuild.
                        switch (this.screenState) {
                            case 4:
                                communityLabels = new Vector(50);
                                communityIds = new Vector(50);
                                DeviceContext.parseGroups(response, communityLabels, communityIds);
                                this.screenState = 5;
                                updateCommandBar();
                                updateHints();
                                rebuild();
                                manager.dismissDialog();
                                return;
                            case 23: {
                                // For the five listed locales, a reply in state 23 sets
                                // localeMatched and refreshes the hints, so the left key gets its
                                // hint.
                                String locale = MediaHelper.getLocale();
                                if (locale.equals("de") || locale.equals("es") || locale.equals("it") || locale.equals("id") || locale.equals("in")) {
                                    this.localeMatched = true;
                                    updateCommands();
                                }
                                // A non-empty result value is sent on by submitValue. An empty one
                                // shows string 635, with dialog type 74 in state 23 and 3 in state
                                // 24.
                                editedValue = DeviceContext.getResultValue(response);
                                if (editedValue != null && editedValue.length() > 0) {
                                    submitValue();
                                    return;
                                } else {
                                    manager.showDialog(74, null, SystemInfo.getString((short) 635), this);
                                    return;
                                }
                            }
                            case 24:
                                editedValue = DeviceContext.getResultValue(response);
                                if (editedValue != null && editedValue.length() > 0) {
                                    submitValue();
                                    return;
                                } else {
                                    manager.showDialog(3, null, SystemInfo.getString((short) 635), this);
                                    return;
                                }
                            default:
                                return;
                        }
                    }
                } else {
                    // Profile-set replies; both forms mark the account config enabled.
                    switch (this.screenState) {
                        case 23: {
                            SystemInfo.getAccountConfig().enabled = true;
                            Font font = MediaHelper.defaultFont;
                            boolean appendPendingText = false;
                            if (appendPendingText) {
                                DeviceContext.pendingText = ImageUtils.joinStrings(" ", DeviceContext.pendingText, SessionManager.pendingText);
                            }
                            // In the signup form a blank or invalid nickname ends setup here.
                            // validateNickname also copies the field into nickname and shows its
                            // own error for invalid text, and only a valid non-blank nickname is
                            // sent, with this screen listening for the reply.
                            if (this.nicknameField == null || this.nicknameField.getText().equals("") || !validateNickname()) {
                                manager.completeSetup();
                                return;
                            }
                            manager.showDialog(1, null, null, SystemInfo.getString((short) 412), this);
                            SystemInfo.getConnection().setListener(this);
                            SystemInfo.getConnection().setNickname(this.nicknameField.getText().trim());
                            return;
                        }
                        case 24: {
                            SystemInfo.getAccountConfig().enabled = true;
                            Font font = MediaHelper.defaultFont;
                            boolean appendPendingText = false;
                            if (appendPendingText) {
                                DeviceContext.pendingText = ImageUtils.joinStrings(" ", DeviceContext.pendingText, SessionManager.pendingText);
                            }
                            // In state 24 own presence is sent again with the current presence
                            // mode, and dialog 45 leads back to the main menu when accepted.
                            OwnPresence connectionInfo = SystemInfo.getOwnPresence();
                            SystemInfo.getConnection().sendPresence(2, null, "10", connectionInfo.presenceMode, connectionInfo.getStatusText(), connectionInfo.getNickname());
                            manager.dismissDialog();
                            manager.showDialog(45, null, null, SystemInfo.getString((short) 655), this);
                            return;
                        }
                        default:
                            return;
                    }
                }
        }
    }

    /**
     * Handles an accepted dialog. States with their own case are handled by state; the rest are
     * handled by dialog type.
     */
    public void onDialogAccepted(int dialogType) {
        switch (this.screenState) {
            case 7:
                manager.dismissDialog();
                return;
            // The first call closes the result dialog. Without a link match or a removal,
            // dismissDialog is called a second time and the form stays; otherwise the list is
            // rebuilt. Only the non-standalone path also resets the networks and the command bar.
            case 9:
                manager.dismissDialog();
                if (!this.hasMatch && !this.deleted) {
                    manager.dismissDialog();
                    return;
                } else if (!this.standalone) {
                    DeviceContext.resetNetworks();
                    this.screenState = 19;
                    updateCommandBar();
                    updateHints();
                } else {
                    this.screenState = 19;
                    updateHints();
                }
                rebuild();
                return;
            // In the removal states, accepting any dialog type other than 3 only closes it; state
            // 12 also restores standalone on the way back.
            case 11:
                manager.dismissDialog();
                // Only dialog type 3, the result dialog, returns to the list after a removal.
                if (dialogType == 3) {
                    this.screenState = 19;
                    updateCommandBar();
                    updateHints();
                    rebuild();
                    return;
                }
                break;
            case 12:
                manager.dismissDialog();
                if (dialogType == 3) {
                    this.screenState = 19;
                    updateCommandBar();
                    updateHints();
                    this.standalone = true;
                    rebuild();
                    return;
                }
                break;
            case 16:
                this.screenState = 19;
                updateCommandBar();
                updateHints();
                rebuild();
                return;
            // State 21 handles every dialog type here, so the default branch's case 78 is not used
            // for it.
            case 21:
                manager.dismissDialog();
                switch (dialogType) {
                    // Key 78 means the save succeeded and leads back to the main settings list
                    // (27); any other dialog type rebuilds the same state.
                    case 78:
                        this.screenState = 27;
                        updateCommandBar();
                        updateHints();
                        rebuild();
                        return;
                    default:
                        updateCommandBar();
                        updateHints();
                        rebuild();
                        return;
                }
            // In state 24 both 45 and 78 lead to the main menu, and other types rebuild the form.
            case 24:
                manager.dismissDialog();
                switch (dialogType) {
                    case 45:
                    case 78:
                        this.screenState = 27;
                        updateCommandBar();
                        updateHints();
                        rebuild();
                        return;
                    default:
                        updateCommandBar();
                        updateHints();
                        rebuild();
                        return;
                }
            default:
                switch (dialogType) {
                    case 2:
                        manager.dismissDialog();
                        return;
                    // After a type 3 result, states 6 and 21 stay open; the others go back.
                    case 3:
                        if (this.screenState == 6 || this.screenState == 21) {
                            manager.dismissDialog();
                            return;
                        } else {
                            manager.goBack();
                            return;
                        }
                    case 45:
                        if (this.standalone) {
                            manager.showDialog(32, null, SystemInfo.getString((short) 345), this);
                            return;
                        } else {
                            manager.goBack();
                            return;
                        }
                    // Accepting the account notice starts the removal. The state becomes 12 for
                    // the standalone notice (48) or 11 otherwise, deleted is cleared, and the
                    // remove request goes to the network id joined to the gateway domain with a
                    // dot.
                    case 47:
                    case 48:
                        if (dialogType != 47) {
                            this.screenState = 12;
                        } else {
                            this.screenState = 11;
                        }
                        updateHints();
                        this.deleted = false;
                        manager.showDialog(79, null, SystemInfo.getString((short) 679, targetDisplayName), this);
                        SystemInfo.getConnection().setListener(this);
                        SystemInfo.getConnection().removeNetworkAccount(new StringBuffer().append(targetJid).append(".").append(SystemInfo.getGatewayDomain()).toString());
                        return;
                    case 78:
                        manager.dismissDialog();
                        this.screenState = 27;
                        updateCommandBar();
                        updateHints();
                        rebuild();
                        return;
                    default:
                        manager.goBack();
                        return;
                }
        }
    }

    /**
     * The hint is shown only for the listed states and hidden for all others.
     */
    private void updateHints() {
        switch (this.screenState) {
            case 5:
            case 9:
            case 10:
            case 19:
            case 21:
            case 24:
            case 27:
                this.hintVisible = true;
                return;
            default:
                this.hintVisible = false;
                return;
        }
    }

    /**
     * Only the community picker (5) gets a new bar object, sized from the bottom bar height;
     * elsewhere an existing bar is disabled. expandList and shrinkList read its page size.
     */
    private void updateCommandBar() {
        switch (this.screenState) {
            case 5:
                this.scrollBar = new SystemInfo(1, mainFont, bottomBarHeight, this);
                this.scrollBar.setEnabled(true);
                return;
            default:
                if (this.scrollBar != null) {
                    this.scrollBar.setEnabled(false);
                    return;
                }
                return;
        }
    }

    /**
     * A match on the target network means its gateway asked for my presence, so the account is
     * linked; hasMatch then changes how accepting is handled.
     */
    public void onTextMatch(String matchedString) {
        switch (this.screenState) {
            case 9:
            case 10:
            case 25:
                // Only an exact match with the current target network counts, and the same display
                // name fills both places in string 662.
                if (targetJid != null && targetJid.equals(matchedString)) {
                    this.hasMatch = true;
                    String[] displayNames = new String[2];
                    displayNames[0] = MediaHelper.getNetworkDisplayName(matchedString);
                    displayNames[1] = displayNames[0];
                    manager.showDialog(3, null, SystemInfo.getString((short) 662, displayNames), this);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Grows the list by one page of the bar, then scrolls back to the selected row; for example,
     * 200 with a page of 40 becomes 240. shrinkList takes the same page off, so a matched pair
     * restores the height. Both read scrollBar without a check, so they rely on the bar built for
     * state 5.
     */
    public synchronized void expandList() {
        super.listHeight += scrollBar.getPageSize();
        if (this.communityList != null) {
            this.communityList.setViewHeight(this.listHeight);
            this.communityList.setScrollY(0);
            this.communityList.scrollToSelected();
        }
    }

    public synchronized void shrinkList() {
        super.listHeight -= scrollBar.getPageSize();
        if (this.communityList != null) {
            this.communityList.setViewHeight(this.listHeight);
        }
    }

    /**
     * Finds the typed text among the community list's numbered items and selects and scrolls to
     * it. No match, or no items, leaves the selection as it is.
     */
    public synchronized void selectItem(String selectionText) {
        if (this.communityList != null) {
            String[] values = this.communityList.getNumberedItems();
            if (values == null) {
                return;
            }
            int position = ImageUtils.indexOfString(values, selectionText);
            if (position != -1) {
                this.communityList.setSelected(position);
                this.communityList.scrollToSelected();
                manager.finishTransition();
            }
        }
    }

    /**
     * Handles the confirm key per state, checking the form and sending its request.
     */
    public void onConfirm() {
        switch (this.screenState) {
            case 2:
                this.screenState = 24;
                updateHints();
                updateCommandBar();
                rebuild();
                return;
            // The chosen index picks the same entry in both vectors. Its id and label go into the
            // statics and the account config, accountField shows string 61 with the label in
            // parentheses, and the form the picker came from is rebuilt. No selection (-1) does
            // nothing.
            case 5: {
                int index = this.communityList.getSelectedIndex();
                if (index != -1) {
                    selectedName = (String) communityIds.elementAt(index);
                    selectedLabel = (String) communityLabels.elementAt(index);
                    SystemInfo.getAccountConfig().nickname = selectedName;
                    SystemInfo.getAccountConfig().groupName = selectedLabel;
                    this.screenState = this.previousState;
                    if (this.accountField != null) {
                        String name = new StringBuffer().append(SystemInfo.getString((short) 61)).append(" (").append((String) communityLabels.elementAt(index)).append(")").toString();
                        this.accountField.setText(name);
                    }
                    updateCommandBar();
                    updateHints();
                    rebuild();
                    return;
                }
                return;
            }
            case 9:
            case 10:
            case 25:
                // hasMatch is reset before each attempt. An empty field throws an Exception whose
                // message is that field's name, and the catch shows it inside string 141; the
                // username is checked first.
                hasMatch = false;
                try {
                    if (usernameField.getText().length() == 0) {
                        focusItem(usernameField);
                        throw new Exception(SystemInfo.getString((short) 152));
                    } else if (passwordField.getText().length() == 0) {
                        focusItem(this.passwordField);
                        throw new Exception(SystemInfo.getString((short) 143));
                    }
                } catch (Exception uidErr) {
                    String msg = uidErr.getMessage();
                    manager.showDialog(3, null, SystemInfo.getString((short) 141, msg), this);
                    return;
                }
                // When both fields are filled, the link request goes to the network id joined to
                // the gateway domain with a dot.
                manager.showDialog(79, null, null, SystemInfo.getString((short) 660, targetDisplayName), this);
                SystemInfo.getConnection().setListener(this);
                SystemInfo.getConnection().addNetworkAccount(new StringBuffer().append(targetJid).append(".").append(SystemInfo.getGatewayDomain()).toString(), usernameField.getText(), passwordField.getText());
                return;
            case 21:
                // An unchanged nickname opens the main menu without a request. A blank one is sent
                // as it is, while non-blank text must pass ImageUtils.isValidName.
                nickname = nicknameEditField.getText().trim();
                if (nickname == null) {
                    nickname = "";
                }
                if (!nickname.trim().equals((String) this.initialData)) {
                    if (!nickname.trim().equals("") && !ImageUtils.isValidName(nickname)) {
                        focusItem(this.nicknameEditField);
                        manager.showDialog(3, null, SystemInfo.getString((short) 130), this);
                        return;
                    }
                    manager.showDialog(1, null, null, SystemInfo.getString((short) 412), this);
                    SystemInfo.getConnection().setListener(this);
                    SystemInfo.getConnection().setNickname(nickname);
                    return;
                }
                manager.openScreen(27);
                return;
            // Signup form, with tests in this order. All three fields blank skips the form, or
            // asks via dialog 74 for the listed locales before localeMatched is set. Both account
            // fields filled sends the account name, after checking any non-blank nickname. Only
            // one of the two filled asks for the missing one, and both empty sends only the
            // nickname.
            case 23:
                if (this.accountNameField != null && this.accountNameField.getText().trim().equals("") && this.accountField != null && this.accountField.getText().trim().equals("") && this.nicknameField != null && this.nicknameField.getText().trim().equals("")) {
                    String locale = MediaHelper.getLocale();
                    if (!locale.equals("de") && !locale.equals("es") && !locale.equals("it") && !locale.equals("id") && !locale.equals("in") || this.localeMatched) {
                        onLeftSoftKey();
                        return;
                    }
                    manager.showDialog(74, null, SystemInfo.getString((short) 626), this);
                    return;
                }
                if (this.accountNameField != null && !this.accountNameField.getText().equals("") && this.accountField != null && !this.accountField.getText().equals("")) {
                    if (this.nicknameField != null && this.nicknameField.getText().trim().equals("") || this.nicknameField == null) {
                        submitAccountName();
                        return;
                    }
                    if (this.nicknameField != null && !this.nicknameField.getText().trim().equals("") && validateNickname()) {
                        submitAccountName();
                        return;
                    }
                    return;
                }
                if (this.accountNameField != null && this.accountNameField.getText().equals("") && this.accountField != null && !this.accountField.getText().equals("")) {
                    manager.showDialog(74, null, SystemInfo.getString((short) 626), this);
                    return;
                }
                if (this.accountNameField != null && !this.accountNameField.getText().equals("") && this.accountField != null && this.accountField.getText().equals("")) {
                    manager.showDialog(74, null, SystemInfo.getString((short) 668), this);
                    return;
                }
                // If both account fields are empty, only the nickname is sent, unless it is invalid.
                if (this.accountNameField != null && this.accountNameField.getText().equals("") && this.accountField != null && this.accountField.getText().equals("")) {
                    // validateNickname runs first and refreshes nickname from the field, so the
                    // blank test reads the current text. Non-blank invalid text fails both tests,
                    // after its error dialog.
                    if (this.nicknameField != null && (validateNickname() || nickname.trim().equals(""))) {
                        manager.showDialog(1, null, null, SystemInfo.getString((short) 412), this);
                        SystemInfo.getConnection().setListener(this);
                        SystemInfo.getConnection().setNickname(this.nicknameField.getText().trim());
                        return;
                    }
                }
                return;
            // State 24. Text without a visibility asks for one. A visibility without text clears
            // the server value only when a jid is stored, and otherwise asks for text. Both blank
            // clear it, and both filled send them.
            case 24:
                if (this.accountNameField != null && this.accountField != null) {
                    String text = this.accountNameField.getText().trim();
                    String groupText = this.accountField.getText().trim();
                    if (!text.equals("") && groupText.equals("")) {
                        manager.showDialog(74, null, SystemInfo.getString((short) 668), this);
                        return;
                    }
                    if (text.equals("") && !groupText.equals("")) {
                        String previousVisibility = SystemInfo.getAccountConfig().jid;
                        if (previousVisibility != null && !previousVisibility.equals("")) {
                            manager.showDialog(1, null, null, SystemInfo.getString((short) 663), this);
                            SystemInfo.getConnection().setListener(this);
                            SystemInfo.getConnection().sendProfileRequest("set", "", null, "");
                            return;
                        }
                        manager.showDialog(74, null, SystemInfo.getString((short) 626), this);
                        return;
                    }
                    if (text.equals("") && groupText.equals("")) {
                        manager.showDialog(1, null, null, SystemInfo.getString((short) 663), this);
                        SystemInfo.getConnection().setListener(this);
                        SystemInfo.getConnection().sendProfileRequest("set", "", null, "");
                        return;
                    }
                    // accountField's text is turned back into its value before sending.
                    selectedName = getSelectedVisibility();
                    selectedLabel = groupText;
                    submitAccountName();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Sends the trimmed account name with the chosen visibility, first storing it as savedValue
     * and as the config's jid. Blank text sends nothing.
     */
    private void submitAccountName() {
        if (this.accountNameField != null && !this.accountNameField.getText().trim().equals("")) {
            savedValue = this.accountNameField.getText().trim();
            SystemInfo.getAccountConfig().jid = savedValue;
            manager.showDialog(1, null, null, SystemInfo.getString((short) 393), this);
            SystemInfo.getConnection().setListener(this);
            SystemInfo.getConnection().updateProfile(getSelectedVisibility(), savedValue);
        }
    }

    /**
     * Sends editedValue when a reply supplied one, otherwise the trimmed field. The value and the
     * label are saved to the account config before the profile-set request goes out.
     */
    private void submitValue() {
        if (this.accountNameField != null) {
            String name;
            if (editedValue == null) {
                name = this.accountNameField.getText().trim();
            } else {
                name = editedValue;
            }
            savedValue = name;
            SystemInfo.getAccountConfig().jid = savedValue;
            SystemInfo.getAccountConfig().groupName = selectedLabel;
            SystemInfo.saveAccountConfig();
            manager.showDialog(1, null, null, SystemInfo.getString((short) 393), this);
            SystemInfo.getConnection().setListener(this);
            SystemInfo.getConnection().sendProfileRequest("set", savedValue, null, getSelectedVisibility());
        }
    }

    /**
     * Returns true only for non-blank text that passes ImageUtils.isValidName; blank text returns
     * false without a dialog. As a side effect, the untrimmed field text, or "" for null, is
     * stored in the static nickname.
     */
    private boolean validateNickname() {
        if (this.nicknameField != null) {
            String rawName = this.nicknameField.getText();
            nickname = rawName == null ? "" : rawName;
            if (!nickname.trim().equals("")) {
                if (!ImageUtils.isValidName(nickname)) {
                    focusItem(this.nicknameField);
                    int buttonType = 3;
                    if (this.screenState == 23) {
                        buttonType = 74;
                    }
                    manager.showDialog(buttonType, null, SystemInfo.getString((short) 130), this);
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Handles a pick from a menu dialog by action id. 3 opens the group picker from states 2 and
     * 13, 5 and 8 request the profile or the nickname behind a progress dialog, the listed others
     * open further settings pages, and unknown ids do nothing.
     */
    public void onDialogClosed(MenuItem action) {
        switch (action.actionId) {
            case 3:
                this.screenState = 4;
                updateHints();
                updateCommandBar();
                rebuild();
                return;
            case 5:
                manager.showDialog(1, null, null, SystemInfo.getString((short) 399), this);
                SystemInfo.getConnection().setListener(this);
                SystemInfo.getConnection().sendProfileRequest("get", null, null, null);
                return;
            case 7:
                manager.showDialog((String) null, 6);
                return;
            case 8:
                manager.showDialog(1, null, null, SystemInfo.getString((short) 397), this);
                SystemInfo.getConnection().setListener(this);
                SystemInfo.getConnection().requestNickname();
                return;
            case 50:
                manager.showSettingsPage(3);
                return;
            case 51:
                manager.showSettingsPage(4);
                return;
            case 43:
                manager.showSettingsPage(7);
                return;
            case 44:
                manager.showScreen(5, 1);
                return;
            default:
                return;
        }
    }

    public void onSelect() {
        switch (this.screenState) {
            case 4:
            case 5:
                onConfirm();
                return;
            // In the signup form the typed text is first kept in the statics, so buildForm can
            // restore it when the screen is rebuilt.
            case 23:
            case 24: {
                if (this.screenState == 23) {
                    nickname = this.nicknameField.getText();
                    savedValue = this.accountNameField.getText();
                }
                // The four options act as one radio group: the picked one is ticked and the others
                // cleared. Example: picking allowAllOption clears the rest and puts its label into
                // accountField, which getSelectedVisibility later maps to string 611.
                String selectedText = null;
                if (getSelectedItem() != this.privateOption) {
                    if (getSelectedItem() != this.allowAllOption) {
                        if (getSelectedItem() != this.followingOption) {
                            if (getSelectedItem() == this.allOption) {
                                if (this.privateOption != null) {
                                    this.privateOption.setSelected(false);
                                }
                                if (this.allowAllOption != null) {
                                    this.allowAllOption.setSelected(false);
                                }
                                if (this.followingOption != null) {
                                    this.followingOption.setSelected(false);
                                }
                                this.allOption.setSelected(true);
                                selectedText = this.allOption.getText();
                                // The community option fetches all groups. previousState keeps the
                                // form, and screenState is set to 4 before the request, so the
                                // group-list reply is parsed for the picker.
                                this.previousState = this.screenState;
                                this.screenState = 4;
                                manager.showDialog(79, null, null, SystemInfo.getString((short) 650), this);
                                SystemInfo.getConnection().setListener(this);
                                SystemInfo.getConnection().requestGroups("ALL");
                            }
                        } else {
                            if (this.privateOption != null) {
                                this.privateOption.setSelected(false);
                            }
                            if (this.allowAllOption != null) {
                                this.allowAllOption.setSelected(false);
                            }
                            this.allOption.setSelected(false);
                            selectedText = this.followingOption.getText();
                        }
                    } else {
                        if (this.privateOption != null) {
                            this.privateOption.setSelected(false);
                        }
                        if (this.followingOption != null) {
                            this.followingOption.setSelected(false);
                        }
                        this.allOption.setSelected(false);
                        selectedText = this.allowAllOption.getText();
                    }
                } else {
                    if (this.allowAllOption != null) {
                        this.allowAllOption.setSelected(false);
                    }
                    if (this.followingOption != null) {
                        this.followingOption.setSelected(false);
                    }
                    this.allOption.setSelected(false);
                    selectedText = this.privateOption.getText();
                }
                // A pick leaves option mode and writes the option's text into accountField; no
                // pick leaves the form as it is.
                if (selectedText != null) {
                    setEditable(false);
                    this.accountField.setText(selectedText);
                    return;
                }
                return;
            }
            // A picked row is remembered for the rebuild, and its network id, joined to the
            // gateway domain with a dot, is queried; the reply arrives in onResponse under state
            // 19.
            case 19:
                if (this.selectedIndex != -1) {
                    this.savedSelection = this.selectedIndex;
                    this.selectedId = (String) this.itemIds.elementAt(this.selectedIndex);
                    if (this.selectedId != null) {
                        targetJid = this.selectedId;
                        targetDisplayName = MediaHelper.getNetworkDisplayName(this.selectedId);
                        manager.showDialog(1, null, null, SystemInfo.getString((short) 608, targetDisplayName), this);
                        SystemInfo.getConnection().setListener(this);
                        SystemInfo.getConnection().queryNetworkAccount(new StringBuffer().append(this.selectedId).append(".").append(SystemInfo.getGatewayDomain()).toString());
                        return;
                    }
                    return;
                }
                return;
            case 27:
                // The row's key from menuKeys, not the row index, picks the action, so optional
                // rows do not shift the others.
                switch (Integer.parseInt(this.menuKeys.elementAt(this.selectedIndex).toString())) {
                    case 0:
                        this.previousState = this.screenState;
                        this.screenState = 19;
                        updateCommandBar();
                        updateHints();
                        rebuild();
                        return;
                    // The account entry opens a submenu whose action ids 5, 8 and 7 are handled in
                    // onDialogClosed.
                    case 1: {
                        pushDialog(MenuItem.createDialog(new MenuItem[]{new MenuItem(5, SystemInfo.getString((short) 825), null, true, false), new MenuItem(8, SystemInfo.getString((short) 821), null, true, false), new MenuItem(7, SystemInfo.getString((short) 808), null, true, false)}, this, this, SystemInfo.getString((short) 0)));
                        return;
                    }
                    case 2:
                        manager.showSettingsPage(8);
                        return;
                    case 3:
                        pushDialog(MenuItem.createDialog(new MenuItem[]{new MenuItem(43, SystemInfo.getString((short) 817), null, true, false), new MenuItem(44, SystemInfo.getString((short) 819), null, true, false)}, this, this, SystemInfo.getString((short) 816)));
                        return;
                    case 4:
                        manager.showSettingsPage(10);
                        return;
                    case 5:
                        manager.showSettingsPage(13);
                        return;
                    case 6:
                        manager.showDialog(1, (ParserCallback) null);
                        return;
                    case 7: {
                        pushDialog(MenuItem.createDialog(new MenuItem[]{new MenuItem(50, SystemInfo.getString((short) 648), null, true, false), new MenuItem(51, SystemInfo.getString((short) 649), null, true, false)}, this, this, SystemInfo.getString((short) 824)));
                        return;
                    }
                    case 8:
                        manager.showSettingsPage(6);
                        return;
                    // For the update check, the listener is set before the progress dialog and the
                    // request.
                    case 9:
                        SystemInfo.getConnection().setListener(this);
                        manager.showDialog(1, null, SystemInfo.getString((short) 343), this);
                        SystemInfo.getConnection().checkForUpdate();
                        return;
                    case 10:
                        // When no language list is loaded yet, a dialog is shown instead of the
                        // languages.
                        if (MediaHelper.languageList == null) {
                            manager.showDialog((short) 16);
                            return;
                        }
                        manager.showLanguages(2);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    public void onRightSoftKey() {
        // The right soft key confirms, as onConfirm does.
        onConfirm();
    }

    public void onFireKey() {
        // The fire key selects, as onSelect does.
        onSelect();
    }

    public void relayout() {
        // A relayout only refreshes the soft-key hints.
        updateCommands();
    }

    /** accountField was fired while text input is off: the options take the focus. */
    public void onShow() {
        // Showing the screen puts it into option-picking mode through startSelection.
        startSelection();
    }

    /** Rebuilds the items for the current screenState. */
    private void rebuild() {
        // Callers set screenState and call updateCommandBar and updateHints before this, so the
        // rebuilt items match the new state.
        reset();
    }

    /** The header text above the list. */
    private void restoreSelection(int index) {
        // Selects the row at index and scrolls it into view; populateItems uses it to return to
        // the last picked network.
        selectIndex(index);
        scrollToIndex(index);
    }

    // CommandListener: the key-entry bar opening, closing, and the number typed into it
    public void onBack() {
        // Takes one page of the bar off the list height.
        shrinkList();
    }

    public void onClose() {
        // Gives one page of the bar back to the list height.
        expandList();
    }

    public void onCommand(String command) {
        // The typed text is matched against the community list's numbered items.
        selectItem(command);
    }

    // StanzaListener
    public void onStanza(IqStanza response, int state) {
        // Connection replies take the same path as onResponse.
        onResponse(response, state);
    }

    // Dialog results: confirm, dismiss and timeout
    public void onScrollChanged(int dialogType) {
        // Treated as an accepted dialog.
        onDialogAccepted(dialogType);
    }

    public void onKeyReleased(int dialogType) {
        // Treated as a dismissed dialog.
        onDialogDismissed(dialogType);
    }

    public void onIndexChanged(int dialogType) {
        // Treated as a declined dialog.
        onDialogDeclined(dialogType);
    }
}
