package unnamed;

/**
 * The main controller: owns the canvas and the screen stack, shows the status canvas, dialogs and
 * screens, and receives the session's events. Also the stanza factory and classifier, and the
 * event record built with new AppController2(type, jid, name, stamp, read).
 */
public class AppController2 extends DeviceContext implements DialogListener, ConnectionCallback {

    // ===== region: main controller =====

    // ---- lifecycle, display and the two canvases ----

    private static AppController2 instance;

    /** Soft-key codes from the JAD (Quabedor-LSK/-RSK), read by BaseScreen. */
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    private static int upKey = 1, downKey = 6, leftKey = 2, rightKey = 5, okKey = 8;

    /** Object handed between the login steps (AccountScreen reads it on submit). */
    public static Object context;
    /** Full-screen flag of the main canvas; the session drops it when it closes. */
    public static boolean fullScreen = true;

    // notification cycling (RefreshTask) and the blinking connection icon (BaseScreen)
    /**
     * Unread counts by notification slot: 0 messages, 3 authorisation requests, 4 notifications,
     * 5 files, 6 voice messages. notificationType is the slot shown on the roster plus one, or -1.
     */
    public static int[] unreadCounts = new int[7];
    /**
     * The same array as unreadCounts: a write through either name shows in both.
     */
    public static int[] slotCounts = unreadCounts;
    public static int notificationType = -1;
    /** A connection attempt runs behind the screens: the roster's connection icon blinks. */
    public static boolean connectionIndicator;
    public static boolean connectionBlinkOn;

    private static boolean chatsOpen;
    private static boolean locked;
    private static Object currentObject;

    private com.quabedor.Quabedor midlet;
    private javax.microedition.lcdui.Display display;
    private BaseCanvas canvas;
    private StatusCanvas statusCanvas;
    private boolean statusShown;
    private MediaHelper soundPlayer;
    private String audioCaptureType;
    private java.util.Timer refreshTimer;
    private SessionManager session;

    // screens: the one shown, the screens to go back to, the full-screen dialog and its owner
    private BaseScreen currentScreen;
    private java.util.Vector history;
    private BaseScreen dialogScreen;
    private BaseScreen dialogOwner;
    private boolean dialogOverStatus;
    private MenuItem activeDialog;
    private InputTextBox inputBox;
    private ChatActionsScreen chatScreen;
    private Object commandContext;

    // busy spinner over the current screen
    private boolean spinning;
    private int spinnerFrame;
    private javax.microedition.lcdui.Image[] spinnerFrames;
    private java.util.Timer spinnerTimer;
    private long timeoutEnd;

    // shared UI and transfer state
    public boolean busy;
    public boolean avatarMode;
    public boolean cameraAvailable;
    public boolean canEdit = true;
    public boolean fileSharingEnabled;
    public boolean sendOptionEnabled;
    public boolean fromTools;
    public String fileUrl;
    public String pendingUrl;
    public String filterType = "all";
    public String requestType;
    public String pendingRequestId;
    private com.quabedor.controller.datatypes.RosterItem[] selectedItems;
    private com.quabedor.controller.datatypes.RosterItem[] targets;
    private com.quabedor.controller.datatypes.RosterItem[] callTargets;
    private com.quabedor.controller.datatypes.RosterItem[] recipients;

    public AppController2(com.quabedor.Quabedor midlet) {
        instance = this;
        this.midlet = midlet;
        this.display = javax.microedition.lcdui.Display.getDisplay(midlet);
        this.history = new java.util.Vector();
        this.canvas = new BaseCanvas(this);
        // the item metrics (MediaHelper) depend on the screen size and are needed by the status canvas
        this.soundPlayer = new MediaHelper();
        this.statusCanvas = StatusCanvas.getInstance(this);
        // the one XMPP session; its connection events come back here (ConnectionCallback)
        this.session = new SessionManager(this, this);
        AppController.setSession(session);
        // what the phone offers: camera snapshots (photo sending) and the file system (file sending)
        this.cameraAvailable = MediaHelper.isSnapshotSupported();
        // Photo sending is offered only where camera snapshots work.
        this.sendOptionEnabled = cameraAvailable;
        this.fileSharingEnabled = System.getProperty("microedition.io.file.FileConnection.version") != null;
        // audio capture (voice messages): the probe reports the type through setAudioCaptureType
        MediaHelper.isCaptureSupported();
    }

    public static AppController2 getInstance() {
        return instance;
    }

    /** The device set-up table: vendor, model, key codes and the Properties flags. */
    public java.util.Hashtable getDataTable() {
        return soundPlayer.getDeviceProperties();
    }

    public void setSoftKeys(java.util.Hashtable keys) {
        leftSoftKey = keyOf(keys, "LSK", leftSoftKey);
        rightSoftKey = keyOf(keys, "RSK", rightSoftKey);
        upKey = keyOf(keys, "UP", upKey);
        downKey = keyOf(keys, "DOWN", downKey);
        leftKey = keyOf(keys, "LEFT", leftKey);
        rightKey = keyOf(keys, "RIGHT", rightKey);
        okKey = keyOf(keys, "OK", okKey);
        BaseScreen.softKeyLeft = leftSoftKey;
        BaseScreen.softKeyRight = rightSoftKey;
    }

    private static int keyOf(java.util.Hashtable keys, String name, int fallback) {
        Object value = keys.get(name);
        // A missing key or a non-Integer value keeps the code in use.
        return value instanceof Integer ? ((Integer) value).intValue() : fallback;
    }

    /** The controller is busy while it has something on the display; startPoint then only resumes. */
    public boolean isBusy() {
        // && binds before ||: busy with any screen, or with the status canvas up in a state other
        // than 0.
        return currentScreen != null || statusShown && StatusCanvas.getCurrentState() != 0;
    }

    /** Paused: the notification cycling stops; resumed: what was shown is shown again. */
    public void setSuspended(boolean suspended) {
        if (suspended) {
            scheduleIdle();
        } else if (display.getCurrent() == null) {
            setCurrent(statusShown ? (javax.microedition.lcdui.Displayable) statusCanvas : canvas);
        }
    }

    /**
     * First start: without a language pack the status canvas fetches the language list (state 16);
     * with one the session goes on (login screen or automatic login).
     */
    public void startSession() {
        if (!SystemInfo.isLanguageInstalled()) {
            showScreen((short) 16, true);
            return;
        }
        resumeSession();
    }

    /** Called once a language is installed: log in automatically or show the login screen. */
    public void resumeSession() {
        AccountInfo account = AppController.getSavedAccount();
        // Automatic login needs a saved, non-empty password; otherwise the login screen (3) is
        // shown.
        if (account != null && account.autoLogin && account.password != null && account.password.length() > 0) {
            showScreen((short) 3, true);
            login();
        } else {
            showSimple(3);
        }
    }

    /** Leaves the application (Quabedor.close ends here). */
    public void exitApp() {
        com.quabedor.Quabedor.exit();
    }

    /** Stops timers and the session; the MIDlet's destroyApp and the out-of-memory paths call it. */
    public static void shutdown() {
        AppController2 c = instance;
        // Before the controller exists there is nothing to stop.
        if (c == null)
            return;
        if (c.refreshTimer != null)
            c.refreshTimer.cancel();
        c.refreshTimer = null;
        c.stopSpinner();
        c.session.shutdown();
    }

    /** Out of memory: the screens kept for going back and the spinner frames are dropped. */
    public static void handleOutOfMemory() {
        AppController2 c = instance;
        if (c != null) {
            // Dropped screens can no longer be reached with goBack; the next goBack goes home.
            c.history.removeAllElements();
            c.stopSpinner();
            c.spinnerFrames = null;
        }
        System.gc();
    }

    public static void reportError() {
        handleOutOfMemory();
    }

    private void setCurrent(javax.microedition.lcdui.Displayable d) {
        display.setCurrent(d);
    }

    // ---- the status canvas (StatusCanvas) ----

    /** Shows the status canvas in the given state; animate keeps its throbber running. */
    public void showScreen(short state, boolean animate) {
        statusCanvas.setActive(animate);
        statusCanvas.setState(state);
        statusShown = true;
        setCurrent(statusCanvas);
        statusCanvas.repaint();
    }

    public void show(short state, boolean animate) {
        showScreen(state, animate);
    }

    public void setScreen(short state, boolean animate) {
        showScreen(state, animate);
    }

    public void setScreen(short state) {
        showScreen(state, true);
    }

    /**
     * Retry from the status canvas. From the failure states 7 and 8 it is state 3: the key handler
     * gives up the old attempt (session cancel) after this call, so the new one starts afterwards.
     */
    public void showText(short state) {
        showScreen(state, true);
        if (state == 3) {
            display.callSerially(new Runnable() {
                public void run() {
                    login();
                }
            });
        }
    }

    public void showDialog(short state) {
        showScreen(state, true);
    }

    /** The status canvas while it is shown, else null. */
    public StatusCanvas getStatusCanvas() {
        return statusShown ? statusCanvas : null;
    }

    /** A language was installed: leaves the status canvas for the screen underneath, built again in it. */
    public void hideStatus() {
        statusCanvas.release();
        statusShown = false;
        rebuildScreens();
        currentScreen.reinitialize();
        showCanvas();
    }

    /**
     * New texts (a language) or text sizes (BaseScreen.setReady(false)): the contact list and the
     * chats, kept for showing again, are built again; refreshItems lays out their lists anew.
     */
    public void rebuildScreens() {
        BaseScreen[] kept = { RosterScreen.getInstance(), chatScreen };
        for (int i = 0; i < kept.length; i++) {
            if (kept[i] != null) {
                kept[i].reinitialize();
                if (kept[i] != chatScreen || chatScreen.getCount() > 0) // its panel lays out the chat shown
                    kept[i].refreshItems();
            }
        }
    }

    /** The connection attempt timed out: it is given up. */
    public void open(boolean connect, boolean keep) {
        if (!connect)
            session.cancel();
    }

    /** Retry from "could not connect": the old connection is dropped and a new attempt starts. */
    public void closeSession() {
        session.shutdown();
        login();
    }

    /** Connects the session for the current account; its events come back through ConnectionCallback. */
    private void login() {
        session.connect();
    }

    /** Set by the sign-up's login: once logged in, Settings state 23 asks for number and nickname. */
    private boolean signedUp;

    public void show(AccountScreen screen, boolean login) {
        signedUp = screen.getType() == 2;
        if (login)
            login();
    }

    /** The connection choice (RosterActionScreen types 8-10) was made: it connects over the transport chosen. */
    public void showScreen(AppController2 controller, boolean login) {
        dismissDialog();
        showScreen((short) 3, true);
        if (login)
            SessionManager.connectSession(session);
    }

    public void continueOffline() {
        dismissDialog();
        AppController.loadRoster(); // the contact list kept on the phone
        returnToRoster();
    }

    public void continueStartup() {
        returnToRoster();
    }

    /**
     * A lost connection during the login shows "could not connect" (Retry calls closeSession);
     * later, the connection icon blinks until the session is back.
     */
    public void onConnectionChanged(boolean connected) {
        if (!connected && statusShown)
            showScreen((short) 2, false);
        else
            setConnectionActivity(!connected);
    }

    private void setConnectionActivity(boolean active) {
        connectionIndicator = active;
        connectionBlinkOn = active;
        // The refresh timer drives the blinking, so it starts together with the icon.
        if (active)
            scheduleRefresh(0);
        repaint();
    }

    /** Login progress from the session: status-canvas states 3 to 6, or 9 when it failed. */
    public void onStatusChanged(int status) {
        // States 3-6 are in progress and keep the throbber running; 7-9 are end states and stop
        // it.
        if (statusShown && status >= 3 && status <= 9)
            showScreen((short) status, status <= 6);
    }

    /** The server's roster: it replaces the stored one. */
    public void onRosterUpdated(com.quabedor.controller.datatypes.RosterItem[] items) {
        AppController.setRosterItems(items);
        if (statusShown)
            showScreen((short) 5, true);
    }

    /** The stream is open: authentication runs. */
    public void onSyncStarted() {
        if (statusShown)
            showScreen((short) 4, true);
        else
            setConnectionActivity(true);
    }

    /** The attempt ended: logged in, the roster becomes the home screen; else "could not connect". */
    public void onSyncFinished() {
        setConnectionActivity(false);
        if (!SessionManager.isLoggedIn()) {
            if (statusShown)
                showScreen((short) 2, false);
            return;
        }
        statusCanvas.release(); // its sign-in timeout ends with the sign-in
        statusShown = false;
        // The reply's networks_ id is tracked, so handleResponse consumes it and no screen does.
        session.requestNetworks();
        if (signedUp) {
            signedUp = false;
            openScreen(23); // its Skip and its save end in completeSetup
        } else
            returnToRoster();
    }

    /**
     * Progress of a connection attempt (SocketConnectThread): code 0 the attempt on transport
     * `state` (1 socket, 2 BOSH) runs, 1 it failed (retry offered), 2 it was given up (login).
     */
    public void updateState(int state, int code) {
        // Any code other than 0 or 1 ends on the login screen.
        if (code == 0)
            showScreen((short) 3, true);
        else if (code == 1)
            showScreen((short) 2, false);
        else
            showSimple(3);
    }

    /** Whether one of the controller's canvases is in the foreground. */
    public boolean isVisible() {
        return canvas.isShown() || statusCanvas.isShown();
    }

    /** Hidden string: left encoded (no decoder in this build). */
    public static String Handler1(byte[] encoded) {
        return "";
    }

    // ---- the main canvas ----

    public BaseCanvas getCanvas() {
        return canvas;
    }

    /** A screen is being built: it lays out against the canvas's full-screen size. */
    public void prepareScreen() {
        canvas.setFullScreenMode(true);
    }

    public int getScreenWidth() {
        return canvas.getCanvasWidth();
    }

    public int getScreenHeight() {
        return canvas.getCanvasHeight();
    }

    public int getDisplayWidth() {
        return getScreenWidth();
    }

    public int getDisplayHeight() {
        return getScreenHeight();
    }

    public int getCanvasWidth() {
        return getScreenWidth();
    }

    public int getCanvasHeight() {
        return getScreenHeight();
    }

    /** Avatars are asked for a third of the shorter screen side. */
    public int getAvatarHeight() {
        // Example: 240x320 gives 80.
        return Math.min(getScreenWidth(), getScreenHeight()) / 3;
    }

    public String getPlatform() {
        return System.getProperty("microedition.platform");
    }

    /** The bearer the phone reports (sent along when asking for a code by SMS). */
    public String getNetworkState() {
        return System.getProperty("microedition.network");
    }

    /** Paints the current screen, then the busy spinner on top. */
    public void render(javax.microedition.lcdui.Graphics g) {
        BaseScreen screen = currentScreen;
        if (screen != null)
            screen.paint(g);
        if (spinning && spinnerFrames != null && spinnerFrames[spinnerFrame] != null) {
            javax.microedition.lcdui.Image frame = spinnerFrames[spinnerFrame];
            g.drawImage(frame, getScreenWidth() - frame.getWidth() - 2, 2, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
        }
    }

    /** The press itself changes nothing; the screen gets the key in handleKeyAction. */
    public void handleKeyDown(int key) {
    }

    public void handleKeyAction(int key) {
        BaseScreen screen = currentScreen;
        if (screen == null)
            return;
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for a key code that is not valid; the
            // key then reaches the screen with action 0.
            action = canvas.getGameAction(key);
        } catch (IllegalArgumentException e) {
        }
        screen.onPointerPressed(key, action);
        repaint();
    }

    /** Held arrow keys keep moving; other keys go to the screen's repeat hook. */
    public void handleKeyRepeat(int key) {
        int action = 0;
        try {
            action = canvas.getGameAction(key);
        } catch (IllegalArgumentException e) {
        }
        // Held UP and DOWN are repeated as fresh presses, so lists keep scrolling.
        if (action == javax.microedition.lcdui.Canvas.UP || action == javax.microedition.lcdui.Canvas.DOWN) {
            handleKeyAction(key);
        } else if (currentScreen != null) {
            currentScreen.onKeyRepeat(key);
        }
    }

    /** A key the device maps to the joystick or select (JAD Quabedor-UP/DOWN/LEFT/RIGHT/OK). */
    public boolean isMappedKey(int key) {
        return isSelectionKey(key) || key == okKey;
    }

    /** A key the device maps to moving the selection. */
    public boolean isSelectionKey(int key) {
        return key == upKey || key == downKey || key == leftKey || key == rightKey;
    }

    public void vibrate(int millis) {
        display.vibrate(millis);
    }

    // sound: the alert player and the formats it uses

    public MediaHelper getSoundPlayer() {
        return soundPlayer;
    }

    /** A chat or message alert with the settings' volume (0-100) and vibration (ms, 0 none). */
    private void alert(String scope, int volume, int vibration) {
        soundPlayer.loadSound(scope);
        soundPlayer.setVolume(volume);
        soundPlayer.play();
        // 0 means no vibration.
        if (vibration > 0)
            vibrate(vibration);
    }

    public boolean isSilent() {
        return !AppController.getSettings().sound;
    }

    private static final String[] SOUND_EXTENSIONS = { "amr", "mid", "wav" };
    private static final String[] SOUND_TYPES = { "audio/amr", "audio/midi", "audio/x-wav" };

    /**
     * The alert sounds' format: the first one the phone plays whose files (/chat.EXT) are in the
     * jar; null when there is none, and the alerts are then the system's tone.
     */
    public String getSoundExtension() {
        int format = soundFormat();
        return format == -1 ? null : SOUND_EXTENSIONS[format];
    }

    public String getSoundContentType() {
        int format = soundFormat();
        return format == -1 ? null : SOUND_TYPES[format];
    }

    private int soundFormat() {
        // null asks for the content types of all protocols. A null result counts as nothing
        // supported.
        String[] types = javax.microedition.media.Manager.getSupportedContentTypes(null);
        // Formats in preference order amr, mid, wav. A format counts only when the phone lists its
        // type and /chat.EXT is in the jar.
        for (int f = 0; f < SOUND_TYPES.length; f++) {
            boolean supported = false;
            for (int i = 0; types != null && i < types.length; i++)
                supported |= types[i].equals(SOUND_TYPES[f]);
            java.io.InputStream in = supported ? getClass().getResourceAsStream("/chat." + SOUND_EXTENSIONS[f]) : null;
            if (in != null) {
                try {
                    // The stream only proves the resource exists, so it is closed at once.
                    in.close();
                } catch (java.io.IOException e) {
                }
                return f;
            }
        }
        return -1;
    }

    public void setAudioCaptureType(String type) {
        audioCaptureType = type;
    }

    // ---- repaint ----

    public void repaint() {
        // also reached while the canvases are being made (BaseCanvas.sizeChanged)
        if (statusShown)
            statusCanvas.repaint();
        else if (canvas != null)
            canvas.repaint();
    }

    public void redraw() {
        repaint();
    }

    /**
     * The screens call these when a dialog they opened has answered (RoomForm, AttachmentScreen,
     * RosterListScreen, AccountScreen, MapScreen): the dialog closes and the screen is drawn again.
     */
    public void refresh() {
        dismissDialog();
        repaint();
    }

    public void refreshDisplay() {
        refresh();
    }

    public void refreshView() {
        refresh();
    }

    public void updateView() {
        refresh();
    }

    public void refreshList() {
        repaint();
    }

    public void refreshScreen() {
        repaint();
    }

    public void repaintScreen() {
        repaint();
    }

    public void repaintCanvas() {
        statusCanvas.repaint();
    }

    public void postUpdate(Object target) {
        canvas.repaint();
    }

    /** The roster title shows the unread total, so it is repainted with the screen. */
    public void updateTitle() {
        repaint();
    }

    public void refreshStatus() {
        repaint();
    }

    /** Starts the notification cycling (RefreshTask) after the delay, every 500 ms. */
    public void scheduleRefresh(long delay) {
        // One timer at a time: while it runs, further calls and their delay are ignored.
        if (refreshTimer != null)
            return;
        refreshTimer = new java.util.Timer();
        refreshTimer.schedule(new RefreshTask(this), delay, 500);
    }

    /** Nothing left to cycle: the refresh timer stops until the next notification. */
    public void scheduleIdle() {
        if (refreshTimer != null)
            refreshTimer.cancel();
        refreshTimer = null;
    }

    // ---- the screen stack ----

    public BaseScreen getCurrentScreen() {
        return currentScreen;
    }

    /** The roster while it is the screen shown, else null. */
    public static RosterScreen getScreen() {
        return instance != null && instance.currentScreen instanceof RosterScreen ? (RosterScreen) instance.currentScreen : null;
    }

    public void setCurrentScreen(BaseScreen screen) {
        currentScreen = screen;
    }

    /** Shows a screen on the main canvas (a full-screen dialog on top is left behind). */
    private void showOnCanvas(BaseScreen screen) {
        // endDialogTimer reads dialogScreen, so it has to run before the field is cleared.
        endDialogTimer(); // a dialog left behind
        dialogScreen = null;
        dialogOwner = null;
        activeDialog = null;
        if (statusShown)
            statusCanvas.release(); // the status canvas's timeout ends with it
        statusShown = false;
        // a screen is filled the first time it is shown; one shown before keeps its state
        if (screen.items == null)
            screen.reinitialize();
        currentScreen = screen;
        showCanvas();
    }

    private void showCanvas() {
        setCurrent(canvas);
        canvas.repaint();
    }

    /** Remembers a screen to come back to with goBack. */
    public void pushScreen(BaseScreen screen) {
        // The same screen on top is not stored twice, so one goBack leaves it.
        if (screen != null && (history.isEmpty() || history.lastElement() != screen))
            history.addElement(screen);
    }

    /** Back to the last remembered screen, or home. */
    public void goBack() {
        if (history.isEmpty()) {
            showHome();
            return;
        }
        BaseScreen screen = (BaseScreen) history.lastElement();
        // Removed before showing, so the next goBack goes further down.
        history.removeElementAt(history.size() - 1);
        showOnCanvas(screen);
    }


    public void showPreviousScreen() {
        goBack();
    }

    public void closeCurrent() {
        goBack();
    }

    public void closeScreen() {
        goBack();
    }

    public void closeProfile() {
        goBack();
    }

    public void closeProfileEditor() {
        goBack();
    }

    public void closeSnapshotSettings() {
        goBack();
    }

    public void finish() {
        goBack();
    }

    /** A screen changed its own state (e.g. into option mode): it is drawn again. */
    public void finishTransition() {
        repaint();
    }

    /** Leaves a chat: the screen before it, and the contact list's menu offers Go to chats while chats stay open. */
    public void popScreen(boolean back) {
        goBack();
        RosterScreen.getInstance().relayout();
    }

    /** The phone book changed (ContactScreen): its list is shown again, read from the store. */
    public void returnAndRefresh() {
        openPhoneBook();
    }

    public void clearStack() {
        history.removeAllElements();
    }

    /** Home is the roster; the remembered screens are dropped. */
    public void showHome() {
        history.removeAllElements();
        showOnCanvas(RosterScreen.getInstance());
    }

    /** Back from a message over a screen (RosterActionScreen 74, 76): that screen, as it was left. */
    public void showMain() {
        dismissDialog();
    }

    public void showMainScreen() {
        showHome();
    }

    /** Home, with the main menu built again (e.g. Go to chats only while chats are open). */
    public void returnToRoster() {
        showHome();
        currentScreen.relayout();
    }

    public void openRoster() {
        showHome();
    }

    public void showContactsScreen() {
        showHome();
    }

    public void completeSetup() {
        showHome();
    }

    /** Back to the event list of the given mode (RosterListScreen). */
    public void returnToScreen(int mode) {
        openLog(mode);
    }

    /** The group screens (GroupEditor), e.g. 2 the group list a file was sent from. */
    public void goToScreen(int type) {
        open(new GroupEditor(type));
    }

    /** The event list of one kind, opened from a notice. */
    public void openTab(int kind) {
        openEventList(kind, true);
    }

    /** After the first-run notice: the account screen of the given type (7 my phone number). */
    public void openView(Object data, int accountScreenType) {
        showSimple(accountScreenType);
    }

    /** Roster views: 9 my rooms, 1 all contacts, 5 online contacts, 2 by group, 3 by network. */
    public void setViewMode(int mode) {
        if (mode == 9) {
            open(new RoomForm(9));
            return;
        }
        AppController.selectGroup(null); // a group shown from the group list gives way to the view
        AccountInfo.setRosterViewMode(mode);
        // Mode 1 turns offline contacts on and mode 5 turns them off, each only when the current
        // state differs, since toggleShowOffline flips it. Modes 2 and 3 sort by group or by
        // network.
        if (mode == 1 && !AppController.isShowingOffline() || mode == 5 && AppController.isShowingOffline())
            AppController.toggleShowOffline();
        else if (mode == 2 || mode == 3)
            AppController.setSortedByNetwork(mode == 3);
        if (mode == 2) {
            open(new GroupEditor(2)); // the group list: show a group, new group, edit, delete
            return;
        }
        showHome();
        getRosterView().repaintList();
    }

    /** Sign out: the session is closed and the login screen shown. */
    public void exitToLogin() {
        session.close();
        AppController.clearSession();
        showSimple(3);
    }

    /** Shows the text box again after a picker opened from it. */
    public void restoreScreen() {
        if (inputBox != null)
            setCurrent(inputBox);
    }

    /** Leaves a text box (InputTextBox) for the screen that opened it. */
    public void showMainCanvas() {
        showCanvas();
    }

    public void returnToScreen() {
        showCanvas();
    }

    public void back() {
        showCanvas();
    }

    public void setMenuVisible(boolean visible) {
        if (currentScreen != null)
            currentScreen.setMenuVisible(visible);
        repaint();
    }

    /** Back from the event list (RosterListScreen) and the file screen's resend button. */
    public void openMenu() {
        goBack();
    }

    // ---- screens the controller opens ----

    private void open(BaseScreen screen) {
        showOnCanvas(screen);
    }

    /** The login (3), sign-up (2) or phone (4-7) screen, alone on the stack. */
    public void showSimple(int accountScreenType) {
        history.removeAllElements();
        open(new AccountScreen(accountScreenType));
    }

    public void hideView(int accountScreenType) {
        showSimple(accountScreenType);
    }

    /** The language picker: 1 on first start, 2 from the settings. */
    public void openPanel(int mode) {
        if (mode == 1)
            history.removeAllElements();
        open(new ChoiceScreen(mode));
    }

    public void showLanguages(int mode) {
        openPanel(mode);
    }

    /** The chosen language is downloaded by the status canvas (state 19). */
    public void runCommand(short state) {
        showScreen(state, true);
    }

    public void openScreen(int state) {
        open(new SettingsScreen(state));
    }

    public void showScreen(int state) {
        openScreen(state);
    }

    public void openSettings(int state) {
        openScreen(state);
    }

    /** A settings page with its current value, e.g. 21 the nickname editor. */
    public void showDialog(int state, String value) {
        open(new SettingsScreen(state, value));
    }

    public void openScreenFor(int state, String service) {
        open(new SettingsScreen(state, service));
    }

    public void showScreen(int mode, int subMode) {
        open(new OptionsScreen(mode, subMode));
    }

    public void showSettingsPage(int mode) {
        open(new OptionsScreen(mode, 0));
    }

    /** File screens (AttachmentScreen) for a file or voice message; 30 from the tools: the camera. */
    public void openScreen(int state, AccountInfo file) {
        // fromTools is consumed here, so the next camera screen opens in the normal way.
        if (state == 30 && fromTools) {
            fromTools = false;
            open(new AttachmentScreen(30, null, false, toolTargets()));
            return;
        }
        open(new AttachmentScreen(state, file));
    }

    /** Tools "Send a file" and "Camera" name no contact: the file goes to my own files. */
    private com.quabedor.controller.datatypes.RosterItem[] toolTargets() {
        return new com.quabedor.controller.datatypes.RosterItem[] {
                new com.quabedor.controller.datatypes.RosterItem(AppController.getAccountJid(), null, null, null, 0, (String[]) null)};
    }

    /**
     * The phone's file browser, to send a file to the chosen contacts (setCallTargets), else to the
     * contact selected in the roster, or from the tools to my own files; it opens on the list of
     * the phone's roots.
     */
    public void openDialer() {
        // Precedence: tools (my own files), then setCallTargets, then the roster selection.
        // fromTools and callTargets are cleared so a later call does not reuse them.
        com.quabedor.controller.datatypes.RosterItem[] to = fromTools ? toolTargets() : callTargets;
        if (to == null)
            to = RosterScreen.getInstance().getSelectedItems();
        fromTools = false;
        callTargets = null;
        AttachmentScreen screen = new AttachmentScreen(1, null, true, to);
        open(screen);
        new PhoneWorker(screen).show();
    }

    /**
     * The file screen for sending (30 camera, 20/21 received files, 32 camera as a root screen) to
     * the members; the text and size the callers pass (always null and 0) are not used.
     */
    public void openComposer(int state, java.util.Vector files, boolean fromTrusted, com.quabedor.controller.datatypes.RosterItem[] members, String text, long size) {
        open(new AttachmentScreen(state, files, fromTrusted, members));
    }

    public void startTask(int state, java.util.Vector files, boolean fromTrusted, com.quabedor.controller.datatypes.RosterItem[] members, String text, long size) {
        openComposer(state, files, fromTrusted, members, text, size);
    }

    public void startSend(int state, java.util.Vector files, boolean fromTrusted, com.quabedor.controller.datatypes.RosterItem[] members, int listMode) {
        open(new AttachmentScreen(state, files, fromTrusted, members, listMode));
    }

    public void openGroupDialog(int state, java.util.Vector files, boolean fromTrusted, com.quabedor.controller.datatypes.RosterItem[] members, int listMode) {
        startSend(state, files, fromTrusted, members, listMode);
    }

    /** Back from a file opened in an event list: that list (listMode) with the event selected. */
    public void selectItem(int listMode, FileTransferEvent event) {
        open(new RosterListScreen(listMode, event, false));
    }

    /**
     * My files (state 51) of the type the screen set in filterType: the list comes back to the
     * roster's onStanza, which opens it (states 20/21).
     */
    public void applyFilter(AttachmentScreen screen) {
        requestType = filterType;
        AppController.getService().setStanzaListener(RosterScreen.getInstance());
        AppController.getService().requestFileList(filterType);
    }

    /** The camera is about to draw on the main canvas: nothing else may paint over it. */
    public void prepareCamera() {
        stopSpinner();
        activeDialog = null;
        showCanvas();
    }

    /** An upload for the recipients is under way: the busy spinner runs until clearStatus. */
    public void openPlayback(String transactionId, com.quabedor.controller.datatypes.RosterItem[] recipients) {
        this.recipients = recipients;
        showSpinner();
    }

    /** Contact screens (ContactActionScreen): add (2), details (4), send contacts (5), invite (12)... */
    public void openContactScreen(int mode, com.quabedor.controller.datatypes.RosterItem item) {
        open(new ContactActionScreen(mode, item, this));
    }

    public void openContact(int mode, com.quabedor.controller.datatypes.RosterItem item, boolean autoStart) {
        open(new ContactActionScreen(mode, item, this, autoStart));
        // open has just made the new contact screen current, so this records that screen for
        // onResult to compare against.
        noticeRequest = autoStart ? currentScreen : null;
    }

    /** A request opened from the contact list's notice (autoStart): its answer goes back there. */
    private BaseScreen noticeRequest;

    /** An authorisation request: mode 1 accepts or denies it. */
    public void openContact(com.quabedor.controller.datatypes.RosterItem item) {
        openContact(1, item, false);
    }

    public void openMultiContact(int mode, com.quabedor.controller.datatypes.RosterItem from, com.quabedor.controller.datatypes.RosterItem[] items) {
        open(new ContactActionScreen(mode, from, items, this));
    }

    /** A pending request picked in an event list (listMode) opens its contact screen. */
    public void showScreen(int mode, com.quabedor.controller.datatypes.RosterItem item, int listMode) {
        open(new ContactActionScreen(mode, item, this, listMode));
    }

    public void select(Object item) {
        setCurrentObject(item);
    }

    public void showDialogItems(int mode, com.quabedor.controller.datatypes.RosterItem item, com.quabedor.controller.datatypes.RosterItem[] items) {
        open(new ContactActionScreen(mode, item, items, this));
    }

    /** Contacts picked for a voice message (ContactActionScreen mode 19). */
    public void confirmRemoveContacts(com.quabedor.controller.datatypes.RosterItem[] items) {
        sendToRecipients(items);
    }

    /** Group actions (ContactActionScreen 17 file, 18 photo, 19 voice) for a group type. */
    public void startAction(int mode, int groupType) {
        open(new ContactActionScreen(mode, groupType));
    }

    public void showNotice(int mode, int groupType) {
        startAction(mode, groupType);
    }

    /** Settings -> Account -> Profile (SettingsScreen asks with no JID): my profile, editor mode 10. */
    public void showDialog(String data, int mode) {
        openProfile(null, 10);
    }

    public void showScreenWithItems(int mode, String[] numbers) {
        open(new ContactActionScreen(mode, numbers));
    }

    public void showDialog(int mode, com.quabedor.controller.datatypes.RosterItem item) {
        open(new ContactActionScreen(mode, item, this));
    }

    /** Chat menu "Send file" (9): the file browser for the contacts set with setSelectedItems. */
    public void display() {
        callTargets = selectedItems;
        openDialer();
    }

    /** Back to an event list with its event (a DeviceContext record, e.g. an event) preselected. */
    public void openScreen(int mode, Object event) {
        open(new RosterListScreen(mode, event instanceof AppController2 ? (AppController2) event : null, false));
    }

    /** Goes to a screen made elsewhere: the roster as home, or any other screen. */
    public void showScreen(int code, BaseScreen screen) {
        if (screen instanceof RosterScreen)
            showHome();
        else
            open(screen);
    }

    /** The event lists (RosterListScreen): 1 chats, 2 calls, 5 pending, 6 files, 7 voice, 8 all. */
    public void openEventList(int mode, boolean idle) {
        open(new RosterListScreen(mode, null, idle));
    }

    public void openLog(int mode) {
        open(new RosterListScreen(mode, null, false));
    }

    /** One event (message, call, notification) with its reply and forward actions. */
    public void openEvent(int action, AppController2 event, boolean fromRequest) {
        open(new ContactRequestScreen(action, event, fromRequest));
    }

    public void showScreen(int action, AppController2 event, int listMode) {
        open(new ContactRequestScreen(action, event, listMode));
    }

    /** A received file (11) or voice message (14) picked in an event list of mode listMode. */
    public void showDetails(int state, AccountInfo file, AppController2 event, int listMode) {
        open(new AttachmentScreen(state, file, event instanceof FileTransferEvent ? (FileTransferEvent) event : null, listMode));
    }

    /** "Go to chats" and the chat notification: the open chats, the first unread one shown; else the log. */
    public void openNotifications() {
        java.util.Vector chats = chatScreen != null ? chatScreen.getChats() : null;
        if (chats == null || chats.size() == 0) {
            openLog(8);
            return;
        }
        Object item = chats.elementAt(0);
        // Walks from the end, so the last match kept is the earliest unread chat; with none unread
        // the first chat opens. Example: [A, B unread, C unread] opens B.
        for (int i = chats.size() - 1; i >= 0; i--)
            if (chats.elementAt(i) instanceof com.quabedor.controller.datatypes.RosterItem
                    && ((com.quabedor.controller.datatypes.RosterItem) chats.elementAt(i)).unread)
                item = chats.elementAt(i);
        openChatWith(item);
    }

    public java.util.Vector getCurrentList() {
        return AppController.getEvents(8);
    }

    /**
     * With a contact: "add to my contacts" (ContactActionScreen mode 1, accept and subscribe).
     * Without: my own profile (ProfileForm 5 view, 9/10 edit) from my vCard on the server, the
     * names kept on the phone where the vCard has none (or when offline).
     */
    public void openProfile(String jid, int mode) {
        if (jid != null) {
            openContact(mode, itemFor(jid), false);
            return;
        }
        ownProfileMode = mode;
        SessionManager session = AppController.getConnection();
        if (session == null || !SessionManager.isLoggedIn()) {
            showOwnProfile(null);
            return;
        }
        // As for a contact's profile, the request id is the JID (here with a resource of its own).
        final String id = ownBareJid() + "/profile";
        // Replaces the session's stanza listener. Replies with other ids are ignored. Code 3 is a
        // result (see isSuccess); any other code shows the names kept on the phone.
        session.setStanzaListener(new StanzaListener() {
            public void onStanza(IqStanza response, int code) {
                if (id.equals(response.getId())) {
                    showOwnProfile(code == 3 ? response : null);
                }
            }

            public void onElement(XmlElement element) {
            }
        });
        session.sendVCardRequest(id);
    }

    private int ownProfileMode;

    private void showOwnProfile(IqStanza vcard) {
        UserSettings settings = AppController.getUserSettings();
        ProfileData own = vcard != null ? profileOf(vcard) : new ProfileData();
        // Names from the phone only when the vCard has neither; a vCard with one name keeps both
        // as they are.
        if (TextUtil.isEmpty(own.firstName) && TextUtil.isEmpty(own.lastName)) {
            own.firstName = settings.firstName != null ? settings.firstName : "";
            own.lastName = settings.lastName != null ? settings.lastName : "";
        }
        own.item = itemFor(ownBareJid());
        open(new ProfileForm(ownProfileMode, own));
    }

    private static String ownBareJid() {
        String me = AppController.getAccountJid();
        return me != null ? com.quabedor.controller.datatypes.RosterItem.getBareJid(me) : "";
    }

    /** The roster item of a JID, or a bare item for someone not in the roster. */
    private com.quabedor.controller.datatypes.RosterItem itemFor(String jid) {
        com.quabedor.controller.datatypes.RosterItem item = AppController.findItem(jid);
        return item != null ? item : new com.quabedor.controller.datatypes.RosterItem(jid, null, null, null, 0, null);
    }

    /** Someone's profile from a vCard reply (vcard-temp, see vCardSet) is shown. */
    public void showVCard(IqStanza vcard) {
        ProfileData profile = profileOf(vcard);
        // A reply without from is taken as my own vCard.
        String jid = com.quabedor.controller.datatypes.RosterItem.getBareJid(vcard.getFrom() != null ? vcard.getFrom() : AppController.getAccountJid());
        profile.item = itemFor(jid);
        open(new ProfileForm(5, profile));
    }

    /** The edited profile is published as my vCard and shown in the given mode. */
    public void saveProfile(ProfileData profile, int mode) {
        AppController.getConnection().sendVCard(profile);
        profile.item = itemFor(ownBareJid());
        open(new ProfileForm(mode, profile));
    }

    /**
     * The profile fields of a vCard (as vCardSet writes them): N GIVEN/FAMILY, BDAY yyyy-mm-dd,
     * GENDER M/F (ProfileData's 0/1), ADR CTRY/REGION/LOCALITY.
     */
    static ProfileData profileOf(IqStanza vcard) {
        ProfileData p = new ProfileData();
        XmlElement card = vcard.getChild("vCard");
        if (card == null) {
            return p;
        }
        XmlElement n = card.getChild("N");
        p.firstName = textOf(n, "GIVEN");
        p.lastName = textOf(n, "FAMILY");
        String bday = textOf(card, "BDAY");
        // BDAY needs two dashes with something before the first, e.g. 1990-07-03 gives dash 4,
        // dash2 7, year 1990, month 07, day 03.
        int dash = bday.indexOf('-');
        int dash2 = bday.indexOf('-', dash + 1);
        if (dash > 0 && dash2 > dash) {
            p.setField("birth_year", bday.substring(0, dash));
            p.setField("birth_month", String.valueOf(TextUtil.parseInt(bday.substring(dash + 1, dash2), 0)));
            p.setField("birth_dayofmonth", String.valueOf(TextUtil.parseInt(bday.substring(dash2 + 1), 0)));
        }
        String gender = textOf(card, "GENDER");
        // M and F map to ProfileData's 0 and 1; any other value is kept as it is, as vCardSet
        // writes it back.
        p.setField("gender", gender.equals("M") ? "0" : gender.equals("F") ? "1" : gender);
        XmlElement adr = card.getChild("ADR");
        p.setField("country", textOf(adr, "CTRY"));
        p.setField("region", textOf(adr, "REGION"));
        p.setField("locality", textOf(adr, "LOCALITY"));
        return p;
    }

    private static String textOf(XmlElement parent, String name) {
        XmlElement e = parent != null ? parent.getChild(name) : null;
        String text = e != null ? e.getText() : null;
        // Never null: a missing parent, child or text gives "", so callers can call indexOf or
        // equals on the result.
        return text != null ? text.trim() : "";
    }

    /** Selects the contact's row in the roster. */
    public void showContact(String jid) {
        Object item = AppController.findItem(jid);
        TextUtil list = getRosterView();
        // Reads rows until getItem returns null. The match is by identity with the stored roster
        // item; an unknown JID selects nothing.
        for (int row = 0; item != null && list.getItem(row) != null; row++) {
            if (list.getItem(row) == item) {
                list.setSelectedIndex(row);
                break;
            }
        }
        repaint();
    }

    public void showDetails() {
        goBack();
    }

    public void showList() {
        goBack();
    }

    public void begin() {
        showSpinner();
    }

    /** The group editor shown turns to the mode (1: the group's members), keeping what it holds (spareValue). */
    public void openGroupEditor(int type, ContactGroup group) {
        GroupEditor editor = (GroupEditor) currentScreen;
        editor.setMode(type);
        editor.setCurrentGroup(group);
        editor.reset();
    }

    /** The phone book (behind the purchase gate in the menu). */
    /** The phone book (state 9) with the contacts stored on the phone. */
    public void openPhoneBook() {
        open(new ContactScreen(9, AppController.getAddressBook()));
    }

    /** A shared location on a map (MapScreen): place name, latitude, longitude, accuracy in m or "". */
    public void showMap(String place, String lat, String lng, String accuracy) {
        pushScreen(currentScreen);
        open(new MapScreen(place, lat, lng, accuracy));
    }

    public void openPhoneBook(int state, Bookmark[] contacts) {
        open(new ContactScreen(state, contacts));
    }

    public void showPhoneBook(Bookmark[] contacts, boolean fromSearch) {
        open(new ContactScreen(contacts, fromSearch));
    }

    /** Quick-text templates: mode 1 edits them, mode 2 hands one to the listener. */
    public void openTemplates(int mode, ParserCallback listener) {
        open(new ItemListScreen(mode, listener));
    }

    public void showDialog(int mode, ParserCallback listener) {
        openTemplates(mode, listener);
    }

    public void openTemplatePicker(int mode, InputTextBox box) {
        openTemplates(mode, box);
    }

    /** The smiley list (Browse in the text box): the smiley picked, or none, goes back into the box. */
    public void openSmileyPicker(int mode) {
        // Captured now, so the picked smiley goes to this box even if inputBox is replaced later.
        final InputTextBox box = inputBox;
        DeviceContext.setCommandListener(new CommandListener() {
            public void onCommand(String text) {
                box.onTextSelected(text);
            }

            public void onBack() {
            }

            public void onClose() {
            }
        });
        open(new ListScreen(mode));
    }

    /** The chat screen, once a chat was opened. */
    public ChatActionsScreen getChatScreen() {
        return chatScreen;
    }

    public ChatActionsScreen getGroupChats() {
        return chatScreen;
    }

    /** The chat screen (made and filled on first use; it registers itself as the chat manager). */
    private ChatActionsScreen chat() {
        if (chatScreen == null) {
            chatScreen = new ChatActionsScreen();
            chatScreen.reinitialize();
        }
        return chatScreen;
    }

    /** Opens the chat with a contact, a group or a room, adding it to the open chats. */
    private void openChatWith(Object item) {
        ChatActionsScreen c = chat();
        c.addChat(item);
        c.setCurrentItem(item);
        if (item instanceof com.quabedor.controller.datatypes.RosterItem)
            ((com.quabedor.controller.datatypes.RosterItem) item).setUnread(false);
        setChatsOpen(true);
        // Recounts after the chat's unread flag is cleared, so slot 4 drops it; kind 0 plays no
        // alert.
        handleNavigation(0);
        open(c);
    }

    /** Open chats with a contact whose new messages were not seen yet (notification slot 4). */
    private int unreadChats() {
        java.util.Vector chats = chatScreen != null ? chatScreen.getChats() : null;
        int n = 0;
        for (int i = 0; chats != null && i < chats.size(); i++)
            if (chats.elementAt(i) instanceof com.quabedor.controller.datatypes.RosterItem
                    && ((com.quabedor.controller.datatypes.RosterItem) chats.elementAt(i)).unread)
                n++;
        return n;
    }

    public void openChat(String jid, int source) {
        openChatWith(itemFor(jid));
    }

    /** A public room picked in the room list: its chat opens, and I enter it (MUC presence) unless I am in. */
    public void openItem(ChatRoom room) {
        if (room.address == null)
            room.address = roomJid(room.name); // a room named on the create form (RoomForm modes 2/3)
        openChatWith(room);
        // Entered without history (true), with the room's password if it has one.
        if (!room.joined)
            AppController.getController().sendJoinPresence(room.name, ownNick(), true, room.getPassword());
    }

    public void handleUserAction(String jid, int source) {
        openChat(jid, source);
    }

    public void showLink(String url, String message) {
        pendingUrl = url;
        showDialog(54, null, message, this);
    }

    // ---- accessors to what the screens share ----

    public RosterScreen getRosterManager() {
        return RosterScreen.getInstance();
    }

    public TextUtil getRosterView() {
        return RosterScreen.getInstance().rosterList;
    }

    /** The group chats as the contact pickers use them (see moveToGroup, addGroup, getSelectedItem). */
    public AppController2 getGroupController() {
        return this;
    }

    public AppController2 getGroupList() {
        return this;
    }

    /** The chat selected on the chat screen (a contact, group or room), or null. */
    public Object getSelectedItem() {
        return chatScreen != null ? chatScreen.getSelectedChat() : null;
    }

    /**
     * "Start group chat" on a contact group (GroupEditor 7): unless its chat is open already, I enter
     * the room named after the group (an instant room when it is new) and invite the members (XEP-0249).
     */
    public void startGroupChat(ContactGroup group) {
        if (chatScreen == null || chatScreen.findItemByName(((GroupBase) group).name) == null) {
            group.roomJid = roomJid(group.name);
            AppController.getController().enterGroupRoom(group.name, ownNick());
            java.util.Vector members = group.getMembers();
            for (int i = 0; members != null && i < members.size(); i++)
                AppController.getController().sendGroupInvite(((com.quabedor.controller.datatypes.RosterItem) members.elementAt(i)).jid, group.name);
        }
        openChatWith(group);
    }

    /** A group chat made from picked contacts: it is added to the chats and opened. */
    public void moveToGroup(ContactGroup group) {
        openChatWith(group);
    }

    /** A group chat made from picked contacts is added to the chats; the picker closes. */
    public void addGroup(ContactGroup group) {
        chat().addChat(group);
        goBack();
    }

    /** The roster's chat launcher: the selected contact or group, opened with reset(). */
    public AppController2 getCommandBar() {
        return this;
    }

    public void setContext(Object item) {
        commandContext = item;
    }

    public void setItem(Object item) {
        setContext(item);
    }

    /** The roster selection is gone; the last context is kept, as the roster calls reset() after this. */
    public void clearContext() {
    }

    /**
     * Opens the chat with the last context: for a chat (AccountInfo.loginMode / profileMode 1) or a
     * buzz (2), which the chat screen then sends.
     */
    public void reset() {
        // Only roster items and groups open a chat; any other context, or none, does nothing.
        if (commandContext instanceof com.quabedor.controller.datatypes.RosterItem || commandContext instanceof ContactGroup)
            openChatWith(commandContext);
    }

    public void reload() {
        reset();
    }

    public void showProfile() {
        reset();
    }

    /** The context is a roster item already; the chat launcher only repaints. */
    public void loadContact() {
        // Top right, 2 px from the right and top edges, e.g. a 16 px frame on a 240 px canvas is
        // drawn at x 222.
        repaint();
    }

    /** The chat launcher as the event lists and the request screen use it. */
    public AppController2 getRosterPanel() {
        return this;
    }

    public AppController2 getListScreen() {
        return this;
    }

    /** The open chats, to tell whether a contact already has one. */
    public ChatActionsScreen getRosterFilter() {
        return chatScreen;
    }

    public ContactGroup getContactList() {
        return AppController.getContactGroup();
    }

    public SessionManager getSession() {
        return session;
    }

    public void clearCache() {
        history.removeAllElements();
        chatScreen = null;
    }

    public void saveState() {
        AppController.saveSettings();
    }

    public static Object getCurrent() {
        return currentObject;
    }

    public void setCurrentObject(Object object) {
        currentObject = object;
    }

    /** Contacts waiting for my authorisation. */
    public static com.quabedor.controller.datatypes.RosterItem[] getRequesters() {
        java.util.Vector v = AppController.getAuthorizationRequests();
        if (v == null)
            return null;
        com.quabedor.controller.datatypes.RosterItem[] items = new com.quabedor.controller.datatypes.RosterItem[v.size()];
        v.copyInto(items);
        return items;
    }

    public static void resetState() {
        currentObject = null;
        locked = false;
    }

    public static void setChatsOpen(boolean open) {
        chatsOpen = open;
    }

    public static void setLocked(boolean value) {
        locked = value;
    }

    public static void updateRoster() {
        if (instance != null && instance.currentScreen instanceof RosterScreen)
            ((RosterScreen) instance.currentScreen).rebuildList();
    }

    public void setSelectedItems(com.quabedor.controller.datatypes.RosterItem[] items) {
        selectedItems = items;
    }

    public void setTargets(com.quabedor.controller.datatypes.RosterItem[] items) {
        targets = items;
    }

    public void setCallTargets(com.quabedor.controller.datatypes.RosterItem[] items) {
        callTargets = items;
    }

    public void setRecipients(com.quabedor.controller.datatypes.RosterItem[] items) {
        recipients = items;
    }

    public void prepareRecipients(com.quabedor.controller.datatypes.RosterItem[] items) {
        recipients = items;
    }

    /** Voice messages need audio capture (MediaHelper reports its type with setAudioCaptureType). */
    public boolean isVoiceEnabled() {
        return audioCaptureType != null;
    }

    /** The voice message entry of the group menu. */
    public boolean isExtraSendEnabled() {
        return isVoiceEnabled();
    }

    /** A voice message can be sent: audio capture, and a group or at least one target contact. */
    public boolean checkTransferAllowed(boolean group) {
        return isVoiceEnabled() && (group || targets != null && targets.length > 0);
    }

    public boolean canSend(boolean group) {
        return isVoiceEnabled() && (group || recipients != null && recipients.length > 0);
    }

    /** A voice message to the targets: the voice message screen opens with them. */
    public void sendFiles(com.quabedor.controller.datatypes.RosterItem[] items) {
        targets = items;
        sendToRecipients(items);
    }

    /**
     * A voice message to the contacts: the microphone (capture://audio, its RecordControl) records
     * under the "Recording..." countdown (dialog 59) until its Stop key or the 30 s are up; then
     * the message is previewed (AttachmentScreen state 40) with its data and length in ms.
     */
    public void sendToRecipients(com.quabedor.controller.datatypes.RosterItem[] items) {
        recipients = items;
        // A recording still running is ended first, without preview, so only one capture player is
        // open at a time.
        stopRecorder(false);
        try {
            // The player is stored before realize, so the catch below can close it when realize,
            // the control lookup or startRecord fails.
            recorder = javax.microedition.media.Manager.createPlayer("capture://audio");
            recorder.realize();
            // RecordControl is available only once the player is realized. The stream has to be
            // set before startRecord.
            javax.microedition.media.control.RecordControl control =
                    (javax.microedition.media.control.RecordControl) recorder.getControl("RecordControl");
            recording = new java.io.ByteArrayOutputStream();
            control.setRecordStream(recording);
            control.startRecord();
            recorder.start();
        } catch (Exception e) {
            stopRecorder(false);
            showMessage(AppController.getString((short) 296), true, false);
            return;
        }
        recordStart = System.currentTimeMillis();
        // The 30 s task compares against this player. If the Stop key already ended it, or a newer
        // recording runs, the task does nothing.
        final javax.microedition.media.Player current = recorder;
        new java.util.Timer().schedule(new java.util.TimerTask() {
            public void run() {
                if (recorder == current)
                    stopRecorder(true);
            }
        }, 30000L);
        showDialog(59, com.quabedor.controller.datatypes.RosterItem.merge(items), null, new DialogListener() {
            public void onValueChanged(int value) {
            }

            public void onCountChanged(int value) {
                // The dialog's Stop key ends the recording early and opens the preview.
                stopRecorder(true);
            }

            public void onIndexChanged(int value) {
            }
        });
    }

    private javax.microedition.media.Player recorder;
    private java.io.ByteArrayOutputStream recording;
    private long recordStart;

    /** Ends the recording; with preview, the recorded message opens in the file screen (state 40). */
    private synchronized void stopRecorder(boolean preview) {
        // The field is cleared first, under the lock, so of the timer and the Stop key only the
        // first call stops, commits and previews. The second finds null and returns.
        javax.microedition.media.Player player = recorder;
        recorder = null;
        if (player == null)
            return;
        // Measured before stopping: the time from startRecord to this call, e.g. about 30000 ms
        // when the timer ends it.
        long length = System.currentTimeMillis() - recordStart;
        try {
            javax.microedition.media.control.RecordControl control =
                    (javax.microedition.media.control.RecordControl) player.getControl("RecordControl");
            control.stopRecord();
            control.commit();
        } catch (Exception e) {
            // A failed stop or commit leaves the data incomplete, so no preview is shown.
            preview = false;
        }
        player.close();
        if (!preview)
            return;
        // The recording dialog (59) closes before the file screen opens.
        dismissDialog();
        AttachmentScreen screen = new AttachmentScreen(40, null, false, recipients);
        screen.setData(recording.toByteArray());
        screen.setRecordingLength(length);
        open(screen);
    }

    /** The session is back (the roster was told so): the connection icon stops blinking. */
    public void setConnected(boolean connected) {
        setConnectionActivity(!connected);
    }

    public boolean hasNotifications() {
        return getPendingNotifications() > 0;
    }

    public static int getPendingNotifications() {
        return getUnreadTotal();
    }

    public static int getUnreadTotal() {
        int total = 0;
        // All seven slots, including 1 and 2, which handleNavigation does not set.
        for (int i = 0; i < unreadCounts.length; i++)
            total += unreadCounts[i];
        return total;
    }

    /** Time left of the timeout set with setTimeout, in ms. */
    public long getRemainingTime() {
        long left = timeoutEnd - System.currentTimeMillis();
        // Never negative: 0 once the end has passed or when none was set.
        return left > 0 ? left : 0;
    }

    public void setTimeout(long millis) {
        timeoutEnd = System.currentTimeMillis() + millis;
    }

    public void setLoading(boolean loading) {
        if (loading)
            showSpinner();
        else
            stopSpinner();
    }

    public void setPending(boolean pending, boolean spinner) {
        busy = pending;
        if (spinner)
            setLoading(pending);
    }

    public void clearStatus() {
        busy = false;
        hideSpinner();
    }

    // ---- dialogs ----

    /** The message box drawn over the current screen, if one is up. */
    public MenuItem getActiveDialog() {
        return activeDialog;
    }

    public MenuItem getPopup() {
        return activeDialog;
    }

    /** A message box over the current screen; important ones also alert the user. */
    public void showMessage(String text, boolean important, boolean vibrate) {
        showMessageBox(2, text, important, vibrate);
    }

    /**
     * The account screen of the type (2 sign-up) again, with an error text placed by variant (0
     * under the user name, 1 under the captcha code): what AccountScreen.onImage shows after a
     * refused sign-up, once the new captcha is in.
     */
    public void showMessage(int accountScreenType, String text, short variant) {
        history.removeAllElements();
        AccountScreen screen = new AccountScreen(accountScreenType);
        screen.setErrorText(text);
        screen.setLayoutVariant(variant);
        open(screen);
    }

    private void showMessageBox(int alignType, String text, boolean important, boolean vibrate) {
        BaseScreen screen = currentScreen;
        // Without a current screen no box is shown and no sound plays.
        if (screen == null)
            return;
        activeDialog = MenuItem.createLabeled(alignType, text, screen, screen, AppController.getString((short) 0), null, AppController.getString((short) 60), null);
        if (important)
            javax.microedition.lcdui.AlertType.ERROR.playSound(display);
        if (vibrate)
            vibrate(300);
        repaint();
    }

    public void showAlert(String text, boolean important, boolean vibrate) {
        showMessage(text, important, vibrate);
    }

    public void showPrompt(String text, boolean important, boolean vibrate) {
        showMessage(text, important, vibrate);
    }

    public void showErrorText(String text, boolean important, boolean vibrate) {
        showMessage(text, important, vibrate);
    }

    /** Back from a file opened without a list: the event list of the given mode. */
    public void showErrorCode(int listMode) {
        openLog(listMode);
    }

    /** A full-screen dialog (RosterActionScreen) of the given type; its listener gets the answer. */
    public void showDialog(int type, com.quabedor.controller.datatypes.RosterItem item, String text, DialogListener listener) {
        openDialog(new RosterActionScreen(type, item, text, listener));
    }

    public void showDialog(int type, com.quabedor.controller.datatypes.RosterItem item, String title, String text, DialogListener listener) {
        openDialog(new RosterActionScreen(type, item, title, text, listener));
    }

    public void showDialog(int type, DialogListener listener) {
        showDialog(type, null, null, listener);
    }

    public void confirm(int type, DialogListener listener) {
        showDialog(type, listener);
    }

    /** The full-screen dialog that is closed, replaced or left behind times out no more. */
    private void endDialogTimer() {
        if (dialogScreen instanceof RosterActionScreen)
            ((RosterActionScreen) dialogScreen).cancelTimer();
    }

    private void openDialog(BaseScreen dialog) {
        // A dialog opened over another replaces it; the replaced one's timer must not fire later.
        endDialogTimer(); // a dialog replaced
        dialog.reinitialize();
        // Only the first dialog records what lies under it. A second dialog over the first still
        // returns to the original screen, not to the first dialog.
        if (dialogScreen == null) {
            dialogOwner = currentScreen;
            dialogOverStatus = statusShown;
        }
        currentScreen = dialog;
        dialogScreen = dialog;
        activeDialog = null;
        // The dialog is drawn on the main canvas even when it was opened over the status canvas;
        // dialogOverStatus brings that back on close.
        statusShown = false;
        showCanvas();
    }

    public void showMessage(int type, com.quabedor.controller.datatypes.RosterItem item, String text, DialogListener listener) {
        showDialog(type, item, text, listener);
    }

    public void showMessage(int type, com.quabedor.controller.datatypes.RosterItem item, String title, String text, DialogListener listener) {
        showDialog(type, item, title, text, listener);
    }

    public void showAlert(int type, com.quabedor.controller.datatypes.RosterItem item, String title, String text, DialogListener listener) {
        showDialog(type, item, title, text, listener);
    }

    public void showError(int type, com.quabedor.controller.datatypes.RosterItem item, String text, DialogListener listener) {
        showDialog(type, item, text, listener);
    }

    public void showPrompt(int type, com.quabedor.controller.datatypes.RosterItem item, String text, DialogListener listener) {
        showDialog(type, item, text, listener);
    }

    public void showPopup(int type, com.quabedor.controller.datatypes.RosterItem item, String text, DialogListener listener) {
        showDialog(type, item, text, listener);
    }

    public void showNotice(int type, com.quabedor.controller.datatypes.RosterItem item, String text, DialogListener listener) {
        showDialog(type, item, text, listener);
    }

    public void showConfirm(int type, com.quabedor.controller.datatypes.RosterItem item, String text, DialogListener listener) {
        showDialog(type, item, text, listener);
    }

    public void showConfirmDialog(int type, com.quabedor.controller.datatypes.RosterItem item, String text, DialogListener listener) {
        showDialog(type, item, text, listener);
    }

    public void showProgressPopup(int type, com.quabedor.controller.datatypes.RosterItem item, String title, String text, DialogListener listener) {
        showDialog(type, item, title, text, listener);
    }

    public void showErrorDialog(int type, com.quabedor.controller.datatypes.RosterItem item, String title, String text, DialogListener listener) {
        showDialog(type, item, title, text, listener);
    }

    public void openForm(int type, com.quabedor.controller.datatypes.RosterItem item, String title, String text, DialogListener listener) {
        showDialog(type, item, title, text, listener);
    }

    public void openAlert(int type, com.quabedor.controller.datatypes.RosterItem item, String title, String text, DialogListener listener) {
        showDialog(type, item, title, text, listener);
    }

    /**
     * A notice over the status canvas (StatusCanvas): the answer first closes it, back to the
     * status canvas, then reaches the listener.
     */
    public void openContactForm(int type, com.quabedor.controller.datatypes.RosterItem item, String text, final DialogListener listener) {
        // The dialog closes first, so the listener runs with the status canvas back and may open a
        // dialog of its own.
        showDialog(type, item, text, new DialogListener() {
            public void onValueChanged(int value) {
                dismissDialog();
                listener.onValueChanged(value);
            }

            public void onCountChanged(int value) {
                dismissDialog();
                listener.onCountChanged(value);
            }

            public void onIndexChanged(int value) {
                dismissDialog();
                listener.onIndexChanged(value);
            }
        });
    }

    /** File-transfer states of the file screen shown as a dialog over it. */
    public void setScreen(int type, AttachmentScreen screen) {
        showDialog(type, null, null, screen);
    }

    /** Closes the message box, else the full-screen dialog (back to the screen under it). */
    public void dismissDialog() {
        // One call closes one thing: a message box over a full-screen dialog closes first, and the
        // dialog stays.
        if (activeDialog != null) {
            activeDialog = null;
            repaint();
            return;
        }
        // Only while the dialog is still the screen shown. A dialog left behind by showOnCanvas
        // was already dropped there.
        if (dialogScreen != null && currentScreen == dialogScreen) {
            // Stopped before dialogScreen is cleared, because endDialogTimer reads it.
            endDialogTimer(); // a dialog closed
            BaseScreen owner = dialogOwner;
            dialogScreen = null;
            dialogOwner = null;
            // Back to the status canvas as it was. currentScreen becomes the owner so the main
            // canvas shows it when it returns.
            if (dialogOverStatus) {
                currentScreen = owner;
                statusShown = true;
                setCurrent(statusCanvas);
            } else if (owner != null) {
                showOnCanvas(owner);
            } else {
                // No screen was shown when the dialog opened: the last remembered screen, or home.
                goBack();
            }
        }
    }

    public void closeDialog() {
        dismissDialog();
    }

    /** A text box (InputTextBox) for a field or a listener; the canvas comes back after it. */
    public void showInput(TextInputItem item, TextInputListener listener, String title, String text, int maxSize, int constraints, boolean attachable, String host, String sender, boolean browsable) {
        inputBox = new InputTextBox(title, text, maxSize, constraints, this, item, listener, attachable, host, sender, browsable);
        setCurrent(inputBox);
    }

    public void showForm(TextInputItem item, TextInputListener listener, String title, String text, int maxSize, int constraints, boolean attachable, String host, String sender, boolean browsable) {
        showInput(item, listener, title, text, maxSize, constraints, attachable, host, sender, browsable);
    }

    public void showTextInput(TextInputItem item, TextInputListener listener, String title, String text, int maxSize, int constraints, boolean attachable, String host, String sender, boolean browsable) {
        showInput(item, listener, title, text, maxSize, constraints, attachable, host, sender, browsable);
    }

    // the controller answers the dialogs it opened itself

    /** Confirm: dialogs 53 (open a file's URL) and 54 (open a link) open the URL first. */
    public void onValueChanged(int type) {
        // The URL is picked before dismissDialog, while the dialog type still says which field
        // holds it.
        String url = type == 53 ? fileUrl : type == 54 ? pendingUrl : null;
        dismissDialog();
        if (url != null && com.quabedor.Quabedor.canOpenUrls()) {
            try {
                // true means the request is served only after the MIDlet exits (MIDP), so the
                // application leaves.
                if (midlet.platformRequest(url))
                    exitApp();
            } catch (javax.microedition.io.ConnectionNotFoundException e) {
                // The phone cannot handle this URL: the exception's text is shown.
                showMessage(e.getMessage(), true, false);
            }
        }
    }

    public void onCountChanged(int type) {
        dismissDialog();
    }

    public void onIndexChanged(int type) {
        dismissDialog();
    }

    /** A contact screen reports back: from the notice, the previous screen; else its event list (default 8) opens again. */
    public void onResult(int result, int listMode) {
        // From the notice, back to the screen before. Otherwise the event list, where listMode -1
        // means the list of all events (8).
        if (currentScreen == noticeRequest)
            goBack();
        else
            returnToScreen(listMode == -1 ? 8 : listMode);
    }

    // ---- the busy spinner ----

    public void showSpinner() {
        // While spinning this does nothing; otherwise a second timer would start.
        if (spinning)
            return;
        // Frames are loaded once. handleOutOfMemory drops them, and the next spinner loads them
        // again.
        if (spinnerFrames == null) {
            spinnerFrames = new javax.microedition.lcdui.Image[6];
            for (int i = 0; i < 6; i++)
                spinnerFrames[i] = MediaHelper.loadIcon("throbber-" + (i + 1));
        }
        spinning = true;
        spinnerFrame = 0;
        spinnerTimer = new java.util.Timer();
        spinnerTimer.schedule(new java.util.TimerTask() {
            public void run() {
                // Six frames at 250 ms make one turn every 1.5 s. The timer thread only repaints;
                // render draws the frame.
                spinnerFrame = (spinnerFrame + 1) % 6;
                canvas.repaint();
            }
        }, 250, 250);
    }

    public void stopSpinner() {
        spinning = false;
        if (spinnerTimer != null)
            spinnerTimer.cancel();
        spinnerTimer = null;
        if (canvas != null)
            canvas.repaint();
    }

    /** The wait is over (the chat screen's room requests): the spinner stops, its progress dialog closes. */
    public void hideSpinner() {
        stopSpinner();
        dismissDialog();
    }

    public void beginBusy() {
        showSpinner();
    }

    public void endBusy() {
        stopSpinner();
    }

    /** The map screen's Back (also after a map that could not load): spinner off, screen closed. */
    public void hideBusy() {
        stopSpinner();
        goBack();
    }

    // ---- events from the session (SessionManager) ----

    /** A reply to a request the controller tracks; true when it was consumed. */
    public boolean handleResponse(IqStanza response, int code) {
        // networks_ and avatar_ ids come from networkQuery and avatarRequest, which track them.
        if (idStarts(response, "networks_")) {
            // the server's disco#items: the IM gateways among them (<network>.<domain>) are the
            // networks offered in Settings (state 19)
            untrackRequest(response.getId());
            java.util.Vector jids = new java.util.Vector();
            XmlElement q = firstChildWithNs(response, "query", NS_DISCO_ITEMS);
            java.util.Vector items = q == null ? null : q.getChildrenNamed("item");
            for (int i = 0; items != null && i < items.size(); i++)
                jids.addElement(((XmlElement) items.elementAt(i)).getAttribute("jid"));
            MediaHelper.buildNetworkList(jids);
            return true;
        }
        if (idStarts(response, "avatar_")) {
            // a contact's picture for the roster (display pictures): its vCard PHOTO, if any
            untrackRequest(response.getId());
            XmlElement card = firstChildWithNs(response, "vCard", null);
            // No vCard, no PHOTO or no BINVAL all give "", and then no picture is set.
            String photo = textOf(card != null ? card.getChild("PHOTO") : null, "BINVAL");
            if (photo.length() > 0)
                TextUtil.setPicture(bare(response.getFrom()), Base64Codec.decode(photo));
            return true;
        }
        BaseScreen screen = currentScreen;
        // Any other reply goes to the shown screen if it listens. false means nothing here took
        // it.
        if (screen instanceof StanzaListener) {
            ((StanzaListener) screen).onStanza(response, code);
            return true;
        }
        return false;
    }

    /** Replies for the group chats go to the chat screen. */
    public void forwardToChatScreen(IqStanza response, int code) {
        if (chatScreen != null)
            chatScreen.onStanza(response, code);
    }

    /** A chat message or chat state: shown in the contact's chat; a text alerts the user. */
    public void onChatMessage(com.quabedor.controller.datatypes.RosterItem from, String body, String stamp, int chatState) {
        ChatActionsScreen c = chat();
        if (body != null && body.length() > 0) {
            c.setItemDetail(from, from.getDisplayName(), body, stamp);
            // Marked unread unless this very chat is the one on screen.
            if (!(chatsOpen && currentScreen == c && c.getSelectedChat() == from))
                from.setUnread(true);
            // No alert while the chat screen is shown, whatever chat it shows, and none when sound
            // is off.
            if (!(chatsOpen && currentScreen == c) && !isSilent())
                alert("chat", AppController.getSettings().chatAlertVolume, AppController.getSettings().chatAlertVibration);
        }
        // -1 means the message carried no chat state.
        if (chatState != -1)
            c.updateChatState(from, chatState);
        repaint();
    }

    /**
     * New events arrived (3 a message for the inbox, 2 a chat or room message): the notification
     * slots are counted again from the event store and the roster starts cycling them.
     */
    public void handleNavigation(int kind) {
        // Event kinds map to slots: 1 to 0, 5 to 3, 6 to 5, 7 to 6, and open unread chats to 4.
        // Slots 1 and 2 are not set here.
        unreadCounts[0] = AppController.getUnreadCount(1);
        unreadCounts[3] = AppController.getUnreadCount(5);
        unreadCounts[5] = AppController.getUnreadCount(6);
        unreadCounts[6] = AppController.getUnreadCount(7);
        unreadCounts[4] = unreadChats();
        // Only kind 3 plays the message alert. openChatWith's 0 only recounts.
        if (kind == 3 && !isSilent())
            alert("message", AppController.getSettings().messageAlertVolume, AppController.getSettings().messageAlertVibration);
        if (getUnreadTotal() > 0)
            scheduleRefresh(0);
        else
            notificationType = -1; // nothing left: the roster's notification icon goes
        repaint();
    }

    /**
     * A contact accepted a voice call (voice-v1). This client places no calls (there is no audio
     * link), so nothing waits for the answer.
     */
    public void acceptVoiceMessage(MessageStanza message) {
    }

    /**
     * The file service tells of a file (event kind 6) or voice message (7) sent to me:
     * <file xmlns='quabedor:file' name size type from fromName caption duration/>; the caption is
     * the event's text. It waits in the notifications, and under my files.
     */
    public void onFileNotice(MessageStanza message) {
        // Needs the file element (isFileNotice); without it f is null.
        XmlElement f = firstChildWithNs(message, "file", NS_FILES);
        // Only type voicemessage is a voice message (kind 7); any other type, or none, is a file
        // (6).
        int kind = "voicemessage".equals(f.getAttribute("type")) ? 7 : 6;
        AppController2 event = new AppController2(kind, f.getAttribute("from"), f.getAttribute("fromName"),
                message.getDelayStamp(), false);
        event.fileName = f.getAttribute("name");
        // A missing or non-numeric size counts as 0.
        event.fileSize = toInt(f.getAttribute("size"), 0);
        String caption = f.getAttribute("caption");
        // Voice messages keep their duration as the event text, files their caption ("" without
        // one).
        AppController.enqueueMessage(kind, event, kind == 7 ? f.getAttribute("duration") : caption == null ? "" : caption);
        handleNavigation(3);
    }

    /** A contact asks for a voice call: it goes to the call log (events of kind 2), unanswered. */
    public void sendVoiceMessage(MessageStanza message) {
        String from = message.getFrom();
        if (from == null)
            return;
        com.quabedor.controller.datatypes.RosterItem caller = itemFor(com.quabedor.controller.datatypes.RosterItem.getBareJid(from));
        AppController.enqueueMessage(2, new AppController2(2, caller.jid, caller.getDisplayName(), null, false),
                message.getBody() != null ? message.getBody() : "");
        handleNavigation(3);
    }

    public void requestSearch(String body) {
        showMessage(body, false, false);
    }

    /** A group chat I am invited to (XEP-0249): the group, with its inviter, joins my chats. */
    public void addItemToGroup(ContactGroup group, com.quabedor.controller.datatypes.RosterItem item) {
        group.addItem(item);
        if (chat().findByName(group.name) == null)
            chat().addChat(group);
        repaint();
    }

    /** A room message without a sender (topic, notices) goes into the room's chat. */
    public void setRoomInfo(Object room, String info) {
        chat().setItemProperty(room, "ROOMINFO", info);
        repaint();
    }

    /** A message of a room member goes into the room's chat. */
    public void updateItem(Object room, com.quabedor.controller.datatypes.RosterItem from, String body, String stamp) {
        chat().setItemDetail(room, from.getDisplayName(), body, stamp);
        repaint();
    }

    /** The application property stored under a key (TimedActionThread), null if there is none. */
    public String find(String key) {
        return midlet.getAppProperty(key);
    }

    public String getValue(String key) {
        return midlet.getAppProperty(key);
    }

    // ===== end region: main controller =====

    // ===== region: stanza builders and classifiers =====

    /*
     * Stanza factory and classifier. Standard XMPP where a standard exists (RFC 6120/6121,
     * XEP-0030, 0045, 0054, 0085, 0092, 0144, 0184, 0191, 0199, 0077/0100); the proprietary
     * requests go to the stand-in component SERVICES_JID, one namespace per kind
     * (quabedor:<kind>, like the existing quabedor:caps and quabedor:ghost). XmlElement.toString escapes nothing and writes attribute values in
     * single quotes, so every value a builder takes from outside goes through xmlEscape.
     */
    public static final String XMPP_DOMAIN = "chat.example";
    public static final String CONFERENCE_DOMAIN = "conference." + XMPP_DOMAIN;
    public static final String SERVICES_JID = "services." + XMPP_DOMAIN;
    public static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    public static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    public static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
    public static final String NS_ROSTER = "jabber:iq:roster";
    public static final String NS_ROSTERX = "http://jabber.org/protocol/rosterx";
    public static final String NS_DISCO_INFO = "http://jabber.org/protocol/disco#info";
    public static final String NS_DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
    public static final String NS_MUC = "http://jabber.org/protocol/muc";
    public static final String NS_MUC_ADMIN = "http://jabber.org/protocol/muc#admin";
    public static final String NS_CHATSTATES = "http://jabber.org/protocol/chatstates";
    public static final String NS_RECEIPTS = "urn:xmpp:receipts";
    public static final String NS_BLOCKING = "urn:xmpp:blocking";
    public static final String NS_REGISTER = "jabber:iq:register";
    public static final String NS_FILES = "quabedor:file";
    public static final String NS_LANGUAGES = "quabedor:languages";
    public static final String NS_DIRECTORY = "quabedor:directory";
    public static final String NS_COMMUNITIES = "quabedor:profile";
    public static final String NS_PROFILE = "quabedor:profile";
    public static final String NS_ROOMS = "quabedor:rooms";
    public static final String NS_CLIENT = "quabedor:client";
    public static final String NS_VOICE = "quabedor:voice";
    public static final String NS_SEARCH = "quabedor:search";
    public static final String NS_CONTACTS = "quabedor:contacts";
    public static final String NS_STATUS = "quabedor:status";
    public static final String NS_ACCOUNT = "quabedor:account";
    public static final String NS_UPDATE = "quabedor:update";

    /** Ids of login-phase iqs (bind, session): they may pass before a BOSH session is up. */
    public static final String LOGIN_ID_PREFIX = "login_";
    /** Ids of requests made on behalf of the group chat controller. */
    public static final String GROUP_ID_PREFIX = "gc_";

    /**
     * Starts at 1 and only grows. newStanzaId is synchronized, so two threads never get the same
     * number.
     */
    private static int stanzaIdCounter = 1;
    /** Ids of sent requests whose replies the main controller consumes (handleResponse). */
    private static java.util.Hashtable trackedRequests = new java.util.Hashtable();
    /**
     * 0 not probed yet, 1 default charset is not UTF-8, 2 it is. usesUtf8 sets it on the first
     * call.
     */
    private static int utf8Mode;

    /** A new stanza id with the given prefix, unique in this process. */
    public static synchronized String newStanzaId(String prefix) {
        return prefix + (stanzaIdCounter++);
    }

    /** Marks id as a request whose reply goes to the main controller first. */
    public static void trackRequest(String id) {
        if (id != null) {
            trackedRequests.put(id, id);
        }
    }

    public static void untrackRequest(String id) {
        if (id != null) {
            trackedRequests.remove(id);
        }
    }

    public static boolean isPendingRequest(IqStanza response) {
        String id = response.getId();
        return id != null && trackedRequests.containsKey(id);
    }

    /**
     * True where the platform's default charset is not UTF-8 (a handset's ISO-8859-1): the reader
     * then delivers UTF-8 bytes as single chars, and XmlElement re-decodes them.
     */
    public static boolean usesUtf8() {
        if (utf8Mode == 0) {
            // These two bytes decode to one char only under UTF-8. Length 1 means the default
            // charset is UTF-8 (mode 2); a single-byte charset gives two chars (mode 1).
            String probe = new String(new byte[] {(byte) 0xC3, (byte) 0xA9});
            utf8Mode = probe.length() == 1 ? 2 : 1;
        }
        return utf8Mode == 1;
    }

    /** Output goes through a UTF-8 writer exactly where input is re-decoded. */
    public static boolean needsUtf8Writer() {
        return usesUtf8();
    }

    /** Escapes &amp; &lt; &gt; &apos; &quot; for text and attribute values; null stays null. */
    public static String xmlEscape(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String rep = null;
            switch (c) {
                case '&': rep = "&amp;"; break;
                case '<': rep = "&lt;"; break;
                case '>': rep = "&gt;"; break;
                // Apostrophes must be escaped because attribute values are written in single
                // quotes.
                case '\'': rep = "&apos;"; break;
                case '"': rep = "&quot;"; break;
                default: break;
            }
            // The buffer is made only at the first character to replace, with the untouched prefix
            // copied in. A string with nothing to escape comes back as the same instance. Example:
            // a<b gives a&lt;b.
            if (rep != null && sb == null) {
                sb = new StringBuffer(s.length() + 16);
                sb.append(s.substring(0, i));
            }
            if (sb != null) {
                if (rep != null) {
                    sb.append(rep);
                } else {
                    sb.append(c);
                }
            }
        }
        return sb == null ? s : sb.toString();
    }

    // ----- small element helpers -----

    private static XmlElement el(String name, String xmlns) {
        XmlElement e = new XmlElement(name);
        if (xmlns != null) {
            e.setAttribute("xmlns", xmlns);
        }
        return e;
    }

    private static XmlElement add(XmlElement parent, String name, String xmlns) {
        XmlElement e = el(name, xmlns);
        parent.addChild(e);
        return e;
    }

    private static XmlElement addText(XmlElement parent, String name, String text) {
        XmlElement e = add(parent, name, null);
        if (text != null && text.length() > 0) {
            e.appendText(xmlEscape(text));
        }
        return e;
    }

    private static void attr(XmlElement e, String name, String value) {
        e.setAttribute(name, xmlEscape(value));
    }

    private static IqStanza iq(String type, String to, String id) {
        IqStanza r = new IqStanza();
        r.setAttribute("type", type);
        if (to != null) {
            r.setAttribute("to", xmlEscape(to));
        }
        r.setAttribute("id", xmlEscape(id != null ? id : newStanzaId("q")));
        return r;
    }

    /** An iq with one query child in xmlns. */
    private static IqStanza query(String type, String to, String id, String xmlns) {
        IqStanza r = iq(type, to, id);
        add(r, "query", xmlns);
        return r;
    }

    private static String bare(String jid) {
        if (jid == null) {
            return null;
        }
        // a@b/c gives a@b; localPart gives a and resourcePart gives c. Without / the resource is
        // null; without @ the local part is the whole bare JID.
        int slash = jid.indexOf('/');
        return slash == -1 ? jid : jid.substring(0, slash);
    }

    private static String localPart(String jid) {
        if (jid == null) {
            return null;
        }
        String b = bare(jid);
        int at = b.indexOf('@');
        return at == -1 ? b : b.substring(0, at);
    }

    private static String resourcePart(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return slash == -1 ? null : jid.substring(slash + 1);
    }

    /** A room name or room JID as the room's bare JID on the conference service. */
    public static String roomJid(String room) {
        // Anything with @ is a JID and only loses its resource. A plain name is lowercased, e.g.
        // Friends gives friends@ followed by CONFERENCE_DOMAIN.
        if (room.indexOf('@') != -1) {
            return bare(room);
        }
        return room.toLowerCase() + "@" + CONFERENCE_DOMAIN;
    }

    /** The own user name (the local part of the account JID); room nicks equal user names. */
    private static String ownNick() {
        return localPart(AppController.getAccountJid());
    }

    private static XmlElement firstChildWithNs(XmlElement e, String name, String xmlns) {
        java.util.Vector children = e.getChildren();
        if (children == null) {
            return null;
        }
        for (int i = 0; i < children.size(); i++) {
            XmlElement c = (XmlElement) children.elementAt(i);
            if ((name == null || name.equals(c.getName())) && (xmlns == null || xmlns.equals(c.getAttribute("xmlns")))) {
                return c;
            }
        }
        return null;
    }

    private static boolean hasQuery(XmlElement e, String xmlns) {
        return firstChildWithNs(e, "query", xmlns) != null;
    }

    private static boolean idStarts(IqStanza r, String prefix) {
        String id = r.getId();
        return id != null && id.startsWith(prefix);
    }

    private static String childText(XmlElement e, String name) {
        XmlElement c = e == null ? null : e.getChild(name);
        return c == null ? null : c.getText();
    }

    private static int toInt(String s, int dflt) {
        if (s == null) {
            return dflt;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    // ----- stream, SASL, bind, session -----

    /** <stream:stream to='chat.example' ...> written open; the stream is closed at logout. */
    public static XmlElement createStreamHeader() {
        XmlElement header = new XmlElement("stream:stream");
        header.setAttribute("to", XMPP_DOMAIN);
        header.setAttribute("xmlns", "jabber:client");
        header.setAttribute("xmlns:stream", "http://etherx.jabber.org/streams");
        header.setAttribute("version", "1.0");
        header.setAttribute("xml:lang", "en");
        return header;
    }

    /** A stream restart: on the socket a new stream header, as after SASL success. */
    public static XmlElement refreshRequest() {
        return createStreamHeader();
    }

    public static boolean isStreamFeatures(XmlElement element) {
        return "stream:features".equals(element.getName());
    }

    /** The mechanism names offered in stream features, or null when none are offered. */
    public static String[] getMechanisms(XmlElement features) {
        XmlElement mechanisms = firstChildWithNs(features, "mechanisms", NS_SASL);
        if (mechanisms == null) {
            // Mechanisms sent without the SASL namespace are still read.
            mechanisms = features.getChild("mechanisms");
        }
        if (mechanisms == null) {
            return null;
        }
        java.util.Vector list = mechanisms.getChildrenNamed("mechanism");
        if (list == null) {
            return null;
        }
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            String t = ((XmlElement) list.elementAt(i)).getText();
            // A mechanism without text gives "", and the array keeps its length.
            names[i] = t == null ? "" : t.trim();
        }
        return names;
    }

    /** True when stream features offer the named feature (bind, session, mechanisms, ...). */
    public static boolean hasStreamFeature(XmlElement features, String name) {
        return features.getChild(name) != null;
    }

    /** SASL success: from here on every stanza may go out (BOSH). */
    public static boolean isSessionEstablished(XmlElement element) {
        return "success".equals(element.getName());
    }

    public static boolean isSaslChallenge(XmlElement element) {
        return "challenge".equals(element.getName());
    }

    public static boolean isSaslFailure(XmlElement element) {
        return "failure".equals(element.getName());
    }

    /** SASL elements and the login iqs may be sent before the session is established. */
    public static boolean isPreSessionStanza(XmlElement element) {
        String name = element.getName();
        if ("auth".equals(name) || "response".equals(name) || "abort".equals(name)
                || "stream:stream".equals(name)) {
            return true;
        }
        if (element instanceof IqStanza) {
            // Login iqs are recognized by their id: bind and session use LOGIN_ID_PREFIX.
            String id = ((IqStanza) element).getId();
            return id != null && id.startsWith(LOGIN_ID_PREFIX);
        }
        return false;
    }

    /** <auth mechanism=...> with an optional initial response (Base64 of the bytes). */
    public static XmlElement saslAuth(String mechanism, byte[] initialResponse) {
        XmlElement auth = el("auth", NS_SASL);
        auth.setAttribute("mechanism", mechanism);
        if (initialResponse != null) {
            // An empty initial response is sent as "=" (RFC 6120), which is not the same as null
            // (no initial response at all).
            auth.appendText(initialResponse.length == 0 ? "=" : Base64Codec.encode(initialResponse));
        }
        return auth;
    }

    /** SASL PLAIN (RFC 4616): authzid empty, authcid = user name, then the password. */
    public static XmlElement saslPlain(String user, String password) {
        try {
            byte[] u = user.getBytes("UTF-8");
            byte[] p = password.getBytes("UTF-8");
            // Layout is NUL, user, NUL, password. The new array is zero-filled, so only the two
            // copies are needed. Example: user "ab" and password "xy" give 6 bytes: 0, a, b, 0, x,
            // y.
            byte[] msg = new byte[u.length + p.length + 2];
            System.arraycopy(u, 0, msg, 1, u.length);
            System.arraycopy(p, 0, msg, u.length + 2, p.length);
            return saslAuth("PLAIN", msg);
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        }
    }

    public static XmlElement saslResponse(byte[] data) {
        XmlElement response = el("response", NS_SASL);
        if (data != null && data.length > 0) {
            response.appendText(Base64Codec.encode(data));
        }
        return response;
    }

    /** The decoded text of a SASL challenge. */
    public static String getChallenge(XmlElement challenge) {
        String text = challenge.getText();
        if (text == null || text.trim().length() == 0) {
            return "";
        }
        // Decoded with the platform's default charset.
        return new String(Base64Codec.decode(text.trim()));
    }

    /** Value of key in a DIGEST-MD5 challenge (key=value or key="value", comma separated). */
    public static String getDigestParam(String challenge, String key) {
        int i = 0;
        int len = challenge.length();
        while (i < len) {
            // Skips the separators left by the previous pair. After a quoted value i stands just
            // past the closing quote, on the comma.
            while (i < len && (challenge.charAt(i) == ',' || challenge.charAt(i) == ' ')) {
                i++;
            }
            // With no further '=' the rest holds no pair, so the key is absent.
            int eq = challenge.indexOf('=', i);
            if (eq == -1) {
                return null;
            }
            String k = challenge.substring(i, eq).trim();
            String v;
            i = eq + 1;
            // Example: in realm="a",nonce="n1",qop=auth the key nonce gives n1 and qop gives auth.
            if (i < len && challenge.charAt(i) == '"') {
                int end = challenge.indexOf('"', i + 1);
                // An unclosed quote takes the rest of the string as the value.
                if (end == -1) {
                    end = len;
                }
                v = challenge.substring(i + 1, end);
                i = end + 1;
            } else {
                int end = challenge.indexOf(',', i);
                if (end == -1) {
                    end = len;
                }
                v = challenge.substring(i, end).trim();
                i = end;
            }
            if (k.equals(key)) {
                return v;
            }
        }
        return null;
    }

    private static byte[] md5(byte[] data) {
        MenuItem digest = new MenuItem(false, false);
        digest.appendBytes(data);
        byte[] out = new byte[16];
        digest.digestInto(out, 0);
        return out;
    }

    private static String hex(byte[] data) {
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // Masked to 0-255 so a negative byte does not sign-extend. 0x0F gives "0f", 0xA0 gives
            // "a0".
            int b = data[i] & 0xff;
            sb.append("0123456789abcdef".charAt(b >> 4));
            sb.append("0123456789abcdef".charAt(b & 15));
        }
        return sb.toString();
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Without UTF-8 the platform's default charset is used.
            return s.getBytes();
        }
    }

    /** The response-value of RFC 2831 section 2.1.2.1 for qop=auth. */
    public static String digestValue(String user, String realm, String password, String nonce, String cnonce,
                                     String nc, String digestUri) {
        // A1 is the raw 16-byte hash of user:realm:password followed by :nonce:cnonce. The hash is
        // joined as bytes, not as hex; joining its hex form gives a different response.
        byte[] userHash = md5(utf8(user + ":" + realm + ":" + password));
        byte[] tail = utf8(":" + nonce + ":" + cnonce);
        byte[] a1 = new byte[userHash.length + tail.length];
        System.arraycopy(userHash, 0, a1, 0, userHash.length);
        System.arraycopy(tail, 0, a1, userHash.length, tail.length);
        String ha1 = hex(md5(a1));
        // A2 for qop=auth is "AUTHENTICATE:" and the digest-uri, e.g. AUTHENTICATE:xmpp/ followed
        // by the domain.
        String ha2 = hex(md5(utf8("AUTHENTICATE:" + digestUri)));
        // Both inner hashes go in as lowercase hex. nonce, nc and cnonce must be the very values
        // written into the response string.
        return hex(md5(utf8(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)));
    }

    /**
     * The DIGEST-MD5 (RFC 2831) response to the first challenge: the response string whose
     * response= value proves the password (qop=auth, digest-uri xmpp/domain).
     */
    public static String digestMd5Response(String challenge, String user, String password, String domain,
                                           String cnonce) {
        String realm = getDigestParam(challenge, "realm");
        // For a challenge without a realm the domain is used, and the same realm goes into both
        // the hash and the response string.
        if (realm == null) {
            realm = domain;
        }
        String nonce = getDigestParam(challenge, "nonce");
        String digestUri = "xmpp/" + domain;
        // Only the first challenge is answered with this nonce, so the nonce count is 1, written
        // as eight hex digits.
        String nc = "00000001";
        String qop = "auth";
        String response = digestValue(user, realm, password, nonce, cnonce, nc, digestUri);
        StringBuffer sb = new StringBuffer();
        // username, realm, nonce, cnonce and digest-uri are quoted; nc, qop and response are
        // written bare.
        sb.append("charset=utf-8,username=\"").append(user).append("\",realm=\"").append(realm);
        sb.append("\",nonce=\"").append(nonce).append("\",nc=").append(nc);
        sb.append(",cnonce=\"").append(cnonce).append("\",digest-uri=\"").append(digestUri);
        sb.append("\",qop=").append(qop).append(",response=").append(response);
        return sb.toString();
    }

    /** Resource binding (RFC 6120 section 7). */
    public static XmlElement bind(String resource) {
        IqStanza r = iq("set", null, LOGIN_ID_PREFIX + "bind");
        XmlElement b = add(r, "bind", NS_BIND);
        // null lets the server choose the resource.
        if (resource != null) {
            addText(b, "resource", resource);
        }
        return r;
    }

    /** The full JID the server bound, or null. */
    public static String getBoundJid(IqStanza response) {
        XmlElement b = firstChildWithNs(response, "bind", NS_BIND);
        return b == null ? null : childText(b, "jid");
    }

    /** Session establishment (RFC 3921), still required by some servers. */
    public static XmlElement sessionStart(String accountJid) {
        IqStanza r = iq("set", XMPP_DOMAIN, LOGIN_ID_PREFIX + "session");
        add(r, "session", NS_SESSION);
        return r;
    }

    // ----- roster (RFC 6121) -----

    public static XmlElement rosterRequest() {
        return query("get", null, newStanzaId("roster_"), NS_ROSTER);
    }

    public static XmlElement rosterSync(String jid) {
        return rosterRequest();
    }

    /** A roster set of one item; groups may be null. */
    private static XmlElement rosterSet(String jid, String name, String subscription, String[] groups) {
        // A null id gets a fresh q id from iq.
        IqStanza r = query("set", null, null, NS_ROSTER);
        XmlElement item = add(r.getChild("query"), "item", null);
        attr(item, "jid", jid);
        if (name != null && name.length() > 0) {
            attr(item, "name", name);
        }
        if (subscription != null) {
            // Not escaped: the only value passed in is the constant remove.
            item.setAttribute("subscription", subscription);
        }
        if (groups != null) {
            for (int i = 0; i < groups.length; i++) {
                if (groups[i] != null && groups[i].length() > 0) {
                    addText(item, "group", groups[i]);
                }
            }
        }
        return r;
    }

    /** Roster add/update (action 0) or removal (action 4, subscription='remove'). */
    public static XmlElement rosterChange(String jid, String nickname, int action, String[] groups) {
        if (action == 4) {
            return rosterSet(jid, null, "remove", null);
        }
        return rosterSet(jid, nickname, null, groups);
    }

    public static XmlElement addContact(String jid, String nickname) {
        return rosterSet(jid, nickname, null, null);
    }

    public static XmlElement removeContact(String jid, String groupName) {
        return rosterSet(jid, null, "remove", null);
    }

    public static XmlElement rosterRemove(String jid) {
        return rosterSet(jid, null, "remove", null);
    }

    public static XmlElement renameContact(String jid, String newName) {
        return rosterSet(jid, newName, null, null);
    }

    /** A roster set with the items, their names and groups (group editor; one item per set). */
    public static XmlElement rosterItemsSet(String[] jids, String[] names, String[][] groups) {
        IqStanza r = query("set", null, null, NS_ROSTER);
        XmlElement q = r.getChild("query");
        for (int i = 0; i < jids.length; i++) {
            XmlElement item = add(q, "item", null);
            attr(item, "jid", jids[i]);
            // names and groups may be null or shorter than jids; an item without an entry gets no
            // name or group.
            if (names != null && i < names.length && names[i] != null && names[i].length() > 0) {
                attr(item, "name", names[i]);
            }
            if (groups != null && i < groups.length && groups[i] != null) {
                for (int g = 0; g < groups[i].length; g++) {
                    if (groups[i][g] != null && groups[i][g].length() > 0) {
                        addText(item, "group", groups[i][g]);
                    }
                }
            }
        }
        return r;
    }

    /** A roster push or roster result: an iq carrying a jabber:iq:roster query. */
    public static boolean isRosterResult(IqStanza response) {
        return hasQuery(response, NS_ROSTER);
    }

    /** The items of a roster result or push; every item starts offline (type 3). */
    public static com.quabedor.controller.datatypes.RosterItem[] getRosterResultItems(IqStanza response) {
        XmlElement q = firstChildWithNs(response, "query", NS_ROSTER);
        java.util.Vector items = q == null ? null : q.getChildrenNamed("item");
        if (items == null) {
            return new com.quabedor.controller.datatypes.RosterItem[0];
        }
        com.quabedor.controller.datatypes.RosterItem[] result = new com.quabedor.controller.datatypes.RosterItem[items.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = rosterItemOf((XmlElement) items.elementAt(i));
        }
        return result;
    }

    private static com.quabedor.controller.datatypes.RosterItem rosterItemOf(XmlElement item) {
        java.util.Vector groups = item.getChildrenNamed("group");
        String[] names = null;
        if (groups != null) {
            names = new String[groups.size()];
            for (int g = 0; g < names.length; g++) {
                String t = ((XmlElement) groups.elementAt(g)).getText();
                // An empty group element keeps its place as "".
                names[g] = t == null ? "" : t;
            }
        }
        return new com.quabedor.controller.datatypes.RosterItem(item.getAttribute("jid"), item.getAttribute("name"), item.getAttribute("subscription"),
                              item.getAttribute("ask"), 3, names);
    }

    /** Roster item exchange (XEP-0144) in an iq. */
    public static boolean isRosterPush(IqStanza response) {
        return firstChildWithNs(response, "x", NS_ROSTERX) != null || hasQuery(response, NS_ROSTERX);
    }

    /** The XEP-0144 item elements of an iq, or null. */
    public static java.util.Vector getPushedItems(IqStanza response) {
        XmlElement x = firstChildWithNs(response, "x", NS_ROSTERX);
        if (x == null) {
            x = firstChildWithNs(response, "query", NS_ROSTERX);
        }
        return x == null ? null : x.getChildrenNamed("item");
    }

    /** Roster item exchange (XEP-0144) in a message. */
    public static boolean hasRosterItems(MessageStanza message) {
        return firstChildWithNs(message, "x", NS_ROSTERX) != null;
    }

    public static java.util.Vector getRosterItems(MessageStanza message) {
        XmlElement x = firstChildWithNs(message, "x", NS_ROSTERX);
        return x == null ? null : x.getChildrenNamed("item");
    }

    /** The XEP-0144 items with the given action (a missing action means add), or null. */
    public static com.quabedor.controller.datatypes.RosterItem[] itemsWithAction(java.util.Vector items, String action) {
        if (items == null) {
            return null;
        }
        java.util.Vector found = new java.util.Vector();
        for (int i = 0; i < items.size(); i++) {
            XmlElement item = (XmlElement) items.elementAt(i);
            String a = item.getAttribute("action");
            if (a == null) {
                a = "add";
            }
            if (a.equals(action)) {
                found.addElement(rosterItemOf(item));
            }
        }
        // null, not an empty array, when nothing matches.
        if (found.size() == 0) {
            return null;
        }
        com.quabedor.controller.datatypes.RosterItem[] result = new com.quabedor.controller.datatypes.RosterItem[found.size()];
        found.copyInto(result);
        return result;
    }

    private static XmlElement rosterxMessage(com.quabedor.controller.datatypes.RosterItem[] items, String to) {
        MessageStanza m = new MessageStanza(xmlEscape(to), null);
        XmlElement x = add(m, "x", NS_ROSTERX);
        for (int i = 0; i < items.length; i++) {
            XmlElement item = add(x, "item", null);
            item.setAttribute("action", "add");
            attr(item, "jid", items[i].jid);
            attr(item, "name", items[i].getDisplayName());
            if (items[i].groups != null) {
                for (int g = 0; g < items[i].groups.length; g++) {
                    addText(item, "group", items[i].groups[g]);
                }
            }
        }
        return m;
    }

    /** Recommends contacts to target (XEP-0144 message). */
    public static XmlElement rosterUpdate(com.quabedor.controller.datatypes.RosterItem[] items, com.quabedor.controller.datatypes.RosterItem target) {
        return rosterxMessage(items, target.jid);
    }

    // ----- presence -----

    private static Presence presence(String to) {
        Presence p = new Presence();
        if (to != null) {
            p.setTo(xmlEscape(to));
        }
        return p;
    }

    /** The caps ver: the MIDlet version (legacy XEP-0115 form with node and ext). */
    private static String capsVersion() {
        String version = com.quabedor.Quabedor.getMidletVersion();
        // Without a MIDlet version, 0.0.0.
        return version == null || version.length() == 0 ? "0.0.0" : xmlEscape(version);
    }

    /** Available presence with priority 10 and the client's caps ext. */
    /** The first presence: the status chosen at login (the account's), status text and nickname. */
    public static XmlElement initialPresence() {
        OwnPresence own = AppController.getOwnPresence();
        return genericPresence(2, null, "10", own.presenceMode, own.getStatusText(), own.getNickname(), null);
    }

    public static XmlElement logout() {
        Presence p = presence(null);
        p.setType(3);
        return p;
    }

    /**
     * The generic presence: kind as Presence.setType (2 available, 3 unavailable, 5 subscribe,
     * 6 unsubscribe, 7 subscribed, 8 unsubscribed), to (null: broadcast), priority text, mode as
     * the account presence (0 online, 2 away, 4 dnd, 5 invisible), status text, nick (XEP-0172)
     * and the ghost marker (quabedor:ghost). Available presence carries the caps ext.
     */
    public static XmlElement genericPresence(int kind, String to, String priority, int mode, String status, String nick,
                                      String ghost) {
        Presence p = presence(to);
        // Only the broadcast is hidden: presence directed to one JID (a room, a contact) stays
        // available.
        if (mode == 5 && kind == 2 && to == null) {
            kind = 3;   // invisible: unavailable to everybody
        }
        p.setType(kind);
        if (kind == 2) {
            // show only for away (2) and dnd (4); online (0) sends none.
            if (mode == 2) {
                p.setShow(2);
            } else if (mode == 4) {
                p.setShow(4);
            }
            if (priority != null && priority.length() > 0) {
                p.setPriority(xmlEscape(priority));
            }
            // Caps only on available presence.
            p.setCaps(capsVersion(), SessionManager.midpCapabilities);
        }
        if (status != null && status.length() > 0) {
            p.setStatus(xmlEscape(status));
        }
        if (nick != null && nick.length() > 0) {
            p.setNick(xmlEscape(nick));
        }
        if (ghost != null && ghost.length() > 0) {
            p.setGhost(xmlEscape(ghost));
        }
        return p;
    }

    public static XmlElement authRequest(String contactJid, String accountJid) {
        Presence p = presence(contactJid);
        p.setType(5);
        return p;
    }

    public static XmlElement subscriptionReply(String contactJid, String accountJid) {
        Presence p = presence(contactJid);
        p.setType(7);
        return p;
    }

    public static XmlElement authResponse(String contactJid) {
        return subscriptionReply(contactJid, null);
    }

    /** Directed presence carrying marker as status. */
    public static XmlElement presenceTo(String accountJid, String to, String status) {
        Presence p = presence(to);
        if (status != null) {
            p.setStatus(xmlEscape(status));
        }
        return p;
    }

    public static XmlElement statusText(String text, String accountJid) {
        Presence p = presence(null);
        p.setStatus(xmlEscape(text));
        p.setCaps(capsVersion(), SessionManager.midpCapabilities);
        return p;
    }

    /** Presence probe (RFC 6121 4.3). */
    public static XmlElement presenceProbe(String jid) {
        Presence p = presence(jid);
        p.setType(4);
        return p;
    }

    /** Directed unavailable presence, as when leaving a room. */
    public static XmlElement unavailablePresence(String jid) {
        Presence p = presence(jid);
        p.setType(3);
        return p;
    }

    public static XmlElement disconnectNotice(String jid) {
        return unavailablePresence(jid);
    }

    /** Joins a room (XEP-0045 7.2) under nick; password may be null. */
    public static XmlElement joinPresence(String room, String nick, boolean noHistory, String password) {
        // The address is escaped as a whole by presence().
        Presence p = presence(roomJid(room) + "/" + nick);
        XmlElement x = add(p, "x", NS_MUC);
        if (password != null && password.length() > 0) {
            addText(x, "password", password);
        }
        if (noHistory) {
            // maxstanzas 0 asks the room to send no history (XEP-0045).
            add(x, "history", null).setAttribute("maxstanzas", "0");
        }
        return p;
    }

    /** Presence with status text to a room occupant address. */
    public static XmlElement groupPresence(String text, String to, String accountJid, int size) {
        Presence p = presence(to);
        if (text != null) {
            p.setStatus(xmlEscape(text));
        }
        return p;
    }

    // ----- messages -----

    /** Delivery receipt (XEP-0184) for the message with id messageId. */
    public static XmlElement receivedReceipt(String messageId, String accountJid, String to) {
        MessageStanza m = new MessageStanza(xmlEscape(to), null);
        XmlElement r = add(m, "received", NS_RECEIPTS);
        attr(r, "id", messageId);
        return m;
    }

    /** A chat-state-only message (XEP-0085, active). */
    public static XmlElement chatState(String messageId, String accountJid, String to) {
        MessageStanza m = new MessageStanza(xmlEscape(to), null);
        m.setType(2);
        attr(m, "id", messageId);
        m.setChatState(11);
        return m;
    }

    /** Composing notification (XEP-0085). */
    public static XmlElement typing(String accountJid, String to, int size) {
        MessageStanza m = new MessageStanza(xmlEscape(to), null);
        m.setType(2);
        m.setChatState(12);
        return m;
    }

    /** A receipt request (XEP-0184) without a body. */
    public static XmlElement receipt(String to) {
        MessageStanza m = new MessageStanza(xmlEscape(to), null);
        m.setAttribute("id", newStanzaId("r"));
        add(m, "request", NS_RECEIPTS);
        return m;
    }

    /** A headline message to jid. */
    public static XmlElement notification(String to) {
        MessageStanza m = new MessageStanza(xmlEscape(to), null);
        m.setType(4);
        return m;
    }

    /** Direct MUC invitation (XEP-0249) to target for the room of a group chat (the group's name). */
    public static XmlElement groupInvite(String target, String room) {
        MessageStanza m = new MessageStanza(xmlEscape(target), null);
        XmlElement x = add(m, "x", "jabber:x:conference");
        attr(x, "jid", roomJid(room));
        return m;
    }

    /** The owner takes an instant room (XEP-0045 10.1.2): an empty submitted form unlocks a new room. */
    public static XmlElement instantRoom(String room) {
        IqStanza r = query("set", roomJid(room), null, NS_MUC + "#owner");
        add(r.getChild("query"), "x", "jabber:x:data").setAttribute("type", "submit");
        return r;
    }

    public static boolean hasNickname(MessageStanza message) {
        String body = message.getBody();
        // A nick counts only in a message without a body.
        return firstChildWithNs(message, "nick", "http://jabber.org/protocol/nick") != null
                && (body == null || body.length() == 0);
    }

    public static String getNickname(MessageStanza message) {
        XmlElement nick = firstChildWithNs(message, "nick", "http://jabber.org/protocol/nick");
        return nick == null ? null : nick.getText();
    }

    /** A direct MUC invitation (XEP-0249). */
    public static boolean isGroupInvite(MessageStanza message) {
        return firstChildWithNs(message, "x", "jabber:x:conference") != null;
    }

    /** The inviter's bare JID. */
    public static String getInviteJid(MessageStanza message) {
        return bare(message.getFrom());
    }

    /** The room name of an invitation, or of a groupchat message's sender. */
    public static String getGroupName(MessageStanza message) {
        XmlElement x = firstChildWithNs(message, "x", "jabber:x:conference");
        if (x != null) {
            // For an invitation, the room's local part; otherwise the sender's, e.g.
            // room@conference.../nick gives room.
            return localPart(x.getAttribute("jid"));
        }
        return localPart(message.getFrom());
    }

    /** A notice from the file service: <file xmlns='quabedor:file'/> (Files stand-in). */
    public static boolean isFileNotice(MessageStanza message) {
        return firstChildWithNs(message, "file", NS_FILES) != null;
    }

    /** Proprietary voice payload: <x xmlns='quabedor:voice' type='request'|'accept'/>. */
    public static boolean isVoiceRequest(MessageStanza message) {
        XmlElement x = firstChildWithNs(message, "x", NS_VOICE);
        return x != null && "request".equals(x.getAttribute("type"));
    }

    public static boolean isVoiceAccept(MessageStanza message) {
        XmlElement x = firstChildWithNs(message, "x", NS_VOICE);
        return x != null && "accept".equals(x.getAttribute("type"));
    }

    /** Delivery receipts (XEP-0184 received) are not shown. */
    public static boolean isIgnored(MessageStanza message) {
        return firstChildWithNs(message, "received", NS_RECEIPTS) != null;
    }

    /** An error message that reports a user search: <x xmlns='quabedor:search'/>. */
    public static boolean isSearchResult(MessageStanza message) {
        return firstChildWithNs(message, "x", NS_SEARCH) != null;
    }

    private static XmlElement errorOf(XmlElement stanza) {
        return stanza.getChild("error");
    }

    /** Error type in RFC 3920 order: cancel 1, continue 2, modify 3, auth 4, wait 5; 0 none. */
    public static int getErrorType(XmlElement stanza) {
        XmlElement error = errorOf(stanza);
        String type = error == null ? null : error.getAttribute("type");
        if (type == null) {
            return 0;
        }
        // An unknown type value gives 0, the same as no error.
        String[] types = {"cancel", "continue", "modify", "auth", "wait"};
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(type)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Error condition numbered in the order of the legacy codes: bad-request (400) 1,
     * not-authorized (401) 2, forbidden (403) 3, item-not-found (404) 4, not-acceptable (406) 5,
     * conflict (409) 6, internal-server-error (500) 7, feature-not-implemented (501) 8,
     * service-unavailable (503) 9, any other 10; 0 none.
     */
    public static int getErrorCondition(XmlElement stanza) {
        XmlElement error = errorOf(stanza);
        if (error == null) {
            return 0;
        }
        String[] conditions = {"bad-request", "not-authorized", "forbidden", "item-not-found", "not-acceptable",
                               "conflict", "internal-server-error", "feature-not-implemented", "service-unavailable"};
        java.util.Vector children = error.getChildren();
        if (children != null) {
            // The first child that is a known condition wins; text and other children are skipped.
            for (int i = 0; i < children.size(); i++) {
                String name = ((XmlElement) children.elementAt(i)).getName();
                for (int c = 0; c < conditions.length; c++) {
                    if (conditions[c].equals(name)) {
                        return c + 1;
                    }
                }
            }
        }
        // An error whose children name no known condition, or that has none, gives 10.
        return 10;
    }

    /** The error's text element, or null. */
    public static String getErrorText(IqStanza response) {
        return childText(errorOf(response), "text");
    }

    public static String getErrorMessage(IqStanza response) {
        return getErrorText(response);
    }

    /** The error text, else the name of the condition element, or null. */
    public static String getErrorDescription(IqStanza response) {
        XmlElement error = errorOf(response);
        if (error == null) {
            return null;
        }
        String text = childText(error, "text");
        if (text != null) {
            return text;
        }
        java.util.Vector children = error.getChildren();
        // Without text, the first child's name, which is normally the condition.
        return children == null || children.size() == 0 ? null : ((XmlElement) children.elementAt(0)).getName();
    }

    public static boolean isError(IqStanza response) {
        return response.getTypeCode() == 4;
    }

    public static boolean isSuccess(IqStanza response) {
        return response.getTypeCode() == 3;
    }

    // ----- iq get replies and requests -----

    public static boolean isPing(IqStanza response) {
        return firstChildWithNs(response, "ping", "urn:xmpp:ping") != null;
    }

    public static XmlElement pingReply(String to, String id) {
        return iq("result", to, id);
    }

    /** An empty iq result acknowledging the set with this id (e.g. a roster push). */
    public static XmlElement emptyResult(String to, String id) {
        return iq("result", to, id);
    }

    /** XEP-0199 ping to the server with the given id. */
    public static XmlElement ping(String id) {
        IqStanza r = iq("get", XMPP_DOMAIN, id);
        add(r, "ping", "urn:xmpp:ping");
        return r;
    }

    public static XmlElement keepAlive() {
        return ping(newStanzaId("ka"));
    }

    public static boolean isVersionQuery(IqStanza response) {
        return hasQuery(response, "jabber:iq:version");
    }

    public static XmlElement versionReply(String to, String id, String version) {
        IqStanza r = query("result", to, id, "jabber:iq:version");
        XmlElement q = r.getChild("query");
        addText(q, "name", "Quabedor");
        addText(q, "version", version);
        addText(q, "os", "MIDP");
        return r;
    }

    public static XmlElement versionRequest() {
        return query("get", XMPP_DOMAIN, null, "jabber:iq:version");
    }

    /** vCard (XEP-0054) of the bare JID in id; the reply is matched by the same id. */
    public static XmlElement vCardRequest(String id) {
        // The id must be a JID: the request goes to its bare form, and isVCardResult matches error
        // replies by it. Example: id a@b/profile is sent to a@b.
        IqStanza r = iq("get", bare(id), id);
        add(r, "vCard", "vcard-temp");
        return r;
    }

    /** A contact's vCard for its picture (PHOTO), under an id whose reply handleResponse takes. */
    public static XmlElement avatarRequest(String jid) {
        String id = newStanzaId("avatar_");
        // Tracked, so handleResponse takes the reply and sets the picture instead of passing it to
        // a screen.
        trackRequest(id);
        IqStanza r = iq("get", bare(jid), id);
        add(r, "vCard", "vcard-temp");
        return r;
    }

    /** My vCard (vcard-temp set) from the profile form; profileOf reads it back. */
    public static XmlElement vCardSet(ProfileData p) {
        IqStanza r = iq("set", null, null);
        XmlElement v = add(r, "vCard", "vcard-temp");
        // First and last name trimmed, so a missing part leaves no stray space.
        addText(v, "FN", (p.firstName + " " + p.lastName).trim());
        XmlElement n = add(v, "N", null);
        addText(n, "FAMILY", p.lastName);
        addText(n, "GIVEN", p.firstName);
        if (p.year.length() > 0) {
            // Month and day are padded to two digits: 1990, 7, 3 give 1990-07-03. year, month, day
            // and gender must not be null here.
            addText(v, "BDAY", p.year + "-" + (p.month.length() < 2 ? "0" : "") + p.month + "-"
                    + (p.day.length() < 2 ? "0" : "") + p.day);
        }
        addText(v, "GENDER", p.gender.equals("0") ? "M" : p.gender.equals("1") ? "F" : p.gender);
        XmlElement adr = add(v, "ADR", null);
        add(adr, "HOME", null);
        addText(adr, "LOCALITY", p.city);
        addText(adr, "REGION", p.region);
        addText(adr, "CTRY", p.country);
        return r;
    }

    /** A vCard, or the error to a vCard request (its id is the contact's JID, and the reply comes from that contact). */
    public static boolean isVCardResult(IqStanza response) {
        // A vCard child in any namespace counts; an error counts only when the id's bare JID is
        // the sender's bare JID.
        String id = bare(response.getId());
        return firstChildWithNs(response, "vCard", null) != null
                || isError(response) && id != null && id.equals(bare(response.getFrom()));
    }

    public static XmlElement featureQuery(String jid) {
        return query("get", jid, null, NS_DISCO_INFO);
    }

    public static XmlElement itemsQuery(String jid) {
        return query("get", jid, null, NS_DISCO_ITEMS);
    }

    /** XEP-0077 registration form of a service (gateways). */
    public static XmlElement registration(String jid) {
        return query("get", jid, null, NS_REGISTER);
    }

    // ----- blocking (XEP-0191), privacy (XEP-0016) -----

    private static XmlElement blockingSet(String command, String jid) {
        IqStanza r = iq("set", null, null);
        XmlElement b = add(r, command, NS_BLOCKING);
        attr(add(b, "item", null), "jid", jid);
        return r;
    }

    public static XmlElement blockContact(String jid, String accountJid) {
        return blockingSet("block", jid);
    }

    public static XmlElement unblockContact(String jid, String accountJid) {
        return blockingSet("unblock", jid);
    }

    public static XmlElement blockList(String jid) {
        IqStanza r = iq("get", null, null);
        add(r, "blocklist", NS_BLOCKING);
        return r;
    }

    public static XmlElement privacyRequest(String accountJid) {
        return query("get", null, null, "jabber:iq:privacy");
    }

    // ----- group chat (XEP-0045) -----

    /** Occupant list of a room (disco#items); the id prefix tells which list was asked for. */
    public static XmlElement roomOccupants(String room, String idPrefix) {
        return query("get", roomJid(room), newStanzaId(idPrefix), NS_DISCO_ITEMS);
    }

    /**
     * The participants (occupants without moderator role) as a moderator sees them (muc#admin
     * role list): the candidates for Make moderator.
     */
    public static XmlElement roomParticipants(String room, String idPrefix) {
        IqStanza r = query("get", roomJid(room), newStanzaId(idPrefix), NS_MUC_ADMIN);
        add(r.getChild("query"), "item", null).setAttribute("role", "participant");
        return r;
    }

    public static boolean isRoomList(IqStanza response) {
        return idStarts(response, "roominfo_");
    }

    public static boolean isAdminList(IqStanza response) {
        return idStarts(response, "admins_");
    }

    public static boolean isMemberList(IqStanza response) {
        return idStarts(response, "members_");
    }

    public static boolean isOwnerList(IqStanza response) {
        return idStarts(response, "owners_");
    }

    public static boolean isNickList(IqStanza response) {
        return idStarts(response, "nicks_");
    }

    /** The occupants' nicks (room nick = user name), or null without a list. */
    public static String[] parseRoomList(IqStanza response) {
        XmlElement q = firstChildWithNs(response, "query", NS_DISCO_ITEMS);
        if (q == null) {
            q = firstChildWithNs(response, "query", NS_MUC_ADMIN);
        }
        java.util.Vector items = q == null ? null : q.getChildrenNamed("item");
        if (items == null) {
            // No query at all gives null; a query without items gives an empty array.
            return q == null ? null : new String[0];
        }
        String[] nicks = new String[items.size()];
        for (int i = 0; i < nicks.length; i++) {
            XmlElement item = (XmlElement) items.elementAt(i);
            String nick = item.getAttribute("nick");
            // The nick comes from the nick attribute, else the jid's resource, else its local
            // part, else the name; "" when there is none.
            if (nick == null) {
                String jid = item.getAttribute("jid");
                nick = resourcePart(jid);
                if (nick == null) {
                    nick = localPart(jid);
                }
            }
            if (nick == null) {
                nick = item.getAttribute("name");
            }
            nicks[i] = nick == null ? "" : nick;
        }
        return nicks;
    }

    public static String[] parseAdminList(IqStanza response) {
        return parseRoomList(response);
    }

    public static String[] parseMemberList(IqStanza response) {
        return parseRoomList(response);
    }

    public static String[] parseOwnerList(IqStanza response) {
        return parseRoomList(response);
    }

    public static String[] parseNickList(IqStanza response) {
        return parseRoomList(response);
    }

    /** muc#admin set of one item: attribute name (role or affiliation) = value. */
    public static XmlElement mucAdmin(String room, String key, String value, String jid, String nick) {
        IqStanza r = query("set", roomJid(room), null, NS_MUC_ADMIN);
        XmlElement item = add(r.getChild("query"), "item", null);
        item.setAttribute(key, value);
        if (jid != null) {
            attr(item, "jid", jid);
        }
        if (nick != null) {
            attr(item, "nick", nick);
        }
        return r;
    }

    public static final String NS_MUC_USER = NS_MUC + "#user";

    /**
     * A presence from a room occupant (XEP-0045): {room name, nick, role, affiliation, the muc#user
     * status codes as " 110 307 "}; role and affiliation "none" when absent. Null for any other.
     */
    public static String[] roomOccupant(Presence presence) {
        String from = presence.getFrom();
        // Only occupant addresses count: a resource (the nick) on the conference service. The
        // domain test ignores case.
        if (resourcePart(from) == null || !bare(from).toLowerCase().endsWith("@" + CONFERENCE_DOMAIN)) {
            return null;
        }
        // Status codes are collected between spaces, e.g. " 110 307 ", so a caller can look for "
        // 110 " without matching 1100.
        String[] o = new String[] {localPart(from), resourcePart(from), "none", "none", " "};
        XmlElement x = firstChildWithNs(presence, "x", NS_MUC_USER);
        XmlElement item = x == null ? null : x.getChild("item");
        if (item != null && item.getAttribute("role") != null) {
            o[2] = item.getAttribute("role");
        }
        if (item != null && item.getAttribute("affiliation") != null) {
            o[3] = item.getAttribute("affiliation");
        }
        java.util.Vector codes = x == null ? null : x.getChildrenNamed("status");
        for (int i = 0; codes != null && i < codes.size(); i++) {
            o[4] += ((XmlElement) codes.elementAt(i)).getAttribute("code") + " ";
        }
        return o;
    }

    /** Replies to requests made for the group chat controller. */
    public static boolean isGroupResponse(IqStanza response) {
        return idStarts(response, GROUP_ID_PREFIX);
    }

    /** Leaves a room: unavailable presence to the own occupant address. */
    public static XmlElement leaveRoom(String room) {
        return unavailablePresence(roomJid(room) + "/" + ownNick());
    }

    /** A groupchat message to a room. */
    public static XmlElement roomMessage(String room, String body) {
        MessageStanza m = new MessageStanza(xmlEscape(roomJid(room)), xmlEscape(body));
        m.setType(3);
        return m;
    }

    // ----- proprietary: room directory (quabedor:rooms) -----

    /** <search term max offset order='name'|'size'/>; reply: <rooms total><room name .../></rooms>. */
    public static XmlElement roomSearch(String term, int max, int offset, boolean bySize) {
        IqStanza r = iq("get", SERVICES_JID, null);
        XmlElement s = add(r, "search", NS_ROOMS);
        attr(s, "term", term == null ? "" : term);
        s.setAttribute("max", String.valueOf(max));
        s.setAttribute("offset", String.valueOf(offset));
        s.setAttribute("order", bySize ? "size" : "name");
        return r;
    }

    /** <join name password?/>; reply <joined status='0|1|2'/> (1 needs password, 2 joined). */
    public static XmlElement roomJoin(String name, String password) {
        IqStanza r = iq("set", SERVICES_JID, null);
        XmlElement j = add(r, "join", NS_ROOMS);
        attr(j, "name", name);
        if (password != null) {
            attr(j, "password", password);
        }
        return r;
    }

    public static XmlElement roomDelete(String name) {
        IqStanza r = iq("set", SERVICES_JID, null);
        attr(add(r, "delete", NS_ROOMS), "name", name);
        return r;
    }

    // ----- proprietary: languages and directory registration -----

    /** Language list (quabedor:languages); id NILangPL for mode 14, NILang otherwise. */
    public static XmlElement languagesQuery(int mode) {
        // The fixed id tells the two kinds of list reply apart.
        return query("get", SERVICES_JID, mode == 14 ? "NILangPL" : "NILang", NS_LANGUAGES);
    }

    /**
     * Each <language code name/> of a language list as String[]{code, name}; a directory
     * registration's reply gives one (with neither) per number invited, <nick/>.
     */
    public static java.util.Vector getItems(IqStanza response) {
        java.util.Vector result = new java.util.Vector();
        XmlElement q = firstChildWithNs(response, "query", NS_LANGUAGES);
        XmlElement sent = firstChildWithNs(response, "register", NS_DIRECTORY);
        // The language list if present; otherwise the directory reply's nick elements. Each entry
        // is {code, name} read from the element's attributes.
        java.util.Vector items = q != null ? q.getChildrenNamed("language") : sent != null ? sent.getChildrenNamed("nick") : null;
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                XmlElement l = (XmlElement) items.elementAt(i);
                result.addElement(new String[] {l.getAttribute("code"), l.getAttribute("name")});
            }
        }
        return result;
    }

    /** Directory registration: <register name lang><nick>..</nick></register>. */
    public static XmlElement bulkInvite(String name, String[] nicks, String language) {
        IqStanza r = iq("set", SERVICES_JID, null);
        XmlElement reg = add(r, "register", NS_DIRECTORY);
        attr(reg, "name", name);
        if (language != null) {
            attr(reg, "lang", language);
        }
        for (int i = 0; nicks != null && i < nicks.length; i++) {
            addText(reg, "nick", nicks[i]);
        }
        return r;
    }

    // ----- proprietary: communities (quabedor:profile) -----

    /** Communities: <groups xmlns='quabedor:profile' filter/>; the reply lists <group id>label</group>. */
    public static XmlElement communities(String filter) {
        IqStanza r = iq("get", SERVICES_JID, null);
        attr(add(r, "groups", NS_COMMUNITIES), "filter", filter);
        return r;
    }

    // ----- proprietary: profile, nickname, preferences (quabedor:profile) -----

    /** <profile action='get'|'set'|'check' name cc visibility/>; check = the number check. */
    public static XmlElement profileRequest(String action, String name, String cc, String visibility) {
        // The iq is a get only for action get; check and set go as set, and any other action is
        // sent as set.
        IqStanza r = iq("get".equals(action) ? "get" : "set", SERVICES_JID, null);
        XmlElement p = add(r, "profile", NS_PROFILE);
        p.setAttribute("action", "get".equals(action) || "check".equals(action) ? action : "set");
        if (name != null) {
            attr(p, "name", name);
        }
        if (cc != null) {
            attr(p, "cc", cc);
        }
        if (visibility != null) {
            attr(p, "visibility", visibility);
        }
        return r;
    }

    /** <field name value/> set on the profile of target. */
    public static XmlElement profileField(String target, String field, String value) {
        IqStanza r = iq("set", SERVICES_JID, null);
        XmlElement f = add(r, "field", NS_PROFILE);
        if (target != null) {
            attr(f, "jid", target);
        }
        attr(f, "name", field);
        attr(f, "value", value);
        return r;
    }

    public static XmlElement nickname(String nick) {
        // null reads the nickname (get); a value sets it.
        IqStanza r = iq(nick == null ? "get" : "set", SERVICES_JID, null);
        XmlElement n = add(r, "nickname", NS_PROFILE);
        if (nick != null) {
            n.appendText(xmlEscape(nick));
        }
        return r;
    }

    public static XmlElement preference(String name, String value) {
        IqStanza r = iq("set", SERVICES_JID, null);
        XmlElement p = add(r, "preference", NS_PROFILE);
        attr(p, "name", name);
        attr(p, "value", value);
        return r;
    }

    public static XmlElement updateCheck() {
        IqStanza r = iq("get", SERVICES_JID, null);
        attr(add(r, "update", NS_UPDATE), "version", com.quabedor.Quabedor.getMidletVersion());
        return r;
    }

    /** The client's version and device, sent once after login. */
    public static XmlElement clientVersion(String version, String tag, String vendor, String model) {
        IqStanza r = iq("set", SERVICES_JID, null);
        XmlElement c = add(r, "client", NS_CLIENT);
        attr(c, "version", version);
        attr(c, "tag", tag);
        attr(c, "vendor", vendor);
        attr(c, "model", model);
        return r;
    }

    /** Display size and two session keys for the services. */
    public static XmlElement sessionKey(String domain, int key0, int key1, int width, int height) {
        IqStanza r = iq("set", SERVICES_JID, null);
        XmlElement k = add(r, "session", NS_CLIENT);
        k.setAttribute("key0", String.valueOf(key0));
        k.setAttribute("key1", String.valueOf(key1));
        k.setAttribute("width", String.valueOf(width));
        k.setAttribute("height", String.valueOf(height));
        return r;
    }

    public static XmlElement statusCode(String homeJid, String target, boolean self, int code) {
        IqStanza r = iq("set", SERVICES_JID, null);
        XmlElement s = add(r, "status", NS_STATUS);
        attr(s, "jid", target);
        s.setAttribute("self", self ? "true" : "false");
        s.setAttribute("code", String.valueOf(code));
        return r;
    }

    public static XmlElement contactQuery(String accountJid, ContactDetails contact, int type) {
        IqStanza r = query("get", SERVICES_JID, null, NS_CONTACTS);
        r.getChild("query").setAttribute("type", String.valueOf(type));
        return r;
    }

    public static XmlElement mailRequest(String jid) {
        IqStanza r = query("get", SERVICES_JID, null, NS_ACCOUNT);
        XmlElement q = r.getChild("query");
        q.setAttribute("kind", "mail");
        attr(q, "jid", jid);
        return r;
    }

    public static XmlElement accountRequest(String jid) {
        IqStanza r = query("get", SERVICES_JID, null, NS_ACCOUNT);
        attr(r.getChild("query"), "jid", jid);
        return r;
    }

    /** A user search (jabber:iq:search form with the nick field) at the services component. */
    public static XmlElement search(String accountJid, String term) {
        IqStanza r = query("set", SERVICES_JID, null, "jabber:iq:search");
        addText(r.getChild("query"), "nick", term);
        return r;
    }

    public static XmlElement serverQuery(String accountJid, String target) {
        return featureQuery(target);
    }

    public static XmlElement userLookup(String domain, String target) {
        IqStanza r = query("set", SERVICES_JID, null, "jabber:iq:search");
        addText(r.getChild("query"), "user", target);
        return r;
    }

    // ----- gateways (XEP-0100 over XEP-0077) -----

    public static XmlElement accountUpdate(String accountJid, String gateway, String user, String password) {
        IqStanza r = query("set", gateway, null, NS_REGISTER);
        XmlElement q = r.getChild("query");
        addText(q, "username", user);
        addText(q, "password", password);
        return r;
    }

    /**
     * A gateway (<network>.<domain>) asks for my presence once I linked an account with it (XEP-0100):
     * allowed at once, asked back, and the network settings waiting for it hear of it (onTextMatch).
     */
    public boolean onGatewaySubscribe(String gateway) {
        // Only a JID with a dot after at least one char is taken as a gateway, and never the
        // services component. Example: gw.chat.example gives the network gw.
        if (gateway.equals(SERVICES_JID) || gateway.indexOf('.') < 1)
            return false;
        // subscribed (7) lets the gateway see my presence; subscribe (5) asks for its presence in
        // return.
        session.sendSubscription(7, gateway, "0", 0);
        session.sendSubscription(5, gateway, "0", 0);
        // The settings screen may lie under a full-screen dialog; in that case the dialog's owner
        // is asked.
        BaseScreen settings = dialogScreen != null ? dialogOwner : currentScreen;
        if (settings instanceof SettingsScreen)
            ((SettingsScreen) settings).onTextMatch(gateway.substring(0, gateway.indexOf('.')));
        return true;
    }

    /** The server's items (disco#items), asked once logged in: the gateways make the network list. */
    public static XmlElement networkQuery(String domain) {
        String id = newStanzaId("networks_");
        // Tracked before sending, so handleResponse consumes the reply before any screen sees it.
        trackRequest(id);
        return query("get", domain, id, NS_DISCO_ITEMS);
    }

    public static XmlElement accountRemove(String gateway) {
        IqStanza r = query("set", gateway, null, NS_REGISTER);
        add(r.getChild("query"), "remove", null);
        return r;
    }

    public static XmlElement accountFields(String accountJid, String gateway, String user, String password,
                                           String extra) {
        XmlElement r = accountUpdate(accountJid, gateway, user, password);
        if (extra != null) {
            addText(r.getChild("query"), "misc", extra);
        }
        return r;
    }

    public static XmlElement accountItem(String gateway, String accountJid, String name, int type, String value) {
        IqStanza r = query("set", gateway, null, NS_REGISTER);
        XmlElement q = r.getChild("query");
        addText(q, name, value);
        return r;
    }

    // ----- proprietary: files (quabedor:file) -----

    /**
     * Offer of a file to recipients: <send id name size voice duration><caption/><to jid/></send>;
     * the component answers with <accepted id/> (then requestFileUpload) or <denied id/>.
     */
    public static XmlElement fileOffer(String accountJid, com.quabedor.controller.datatypes.RosterItem[] recipients, String name, String size,
                                           String caption, String txId, boolean voice, long duration) {
        IqStanza r = iq("set", SERVICES_JID, null);
        XmlElement s = add(r, "send", NS_FILES);
        attr(s, "id", txId);
        attr(s, "name", name);
        attr(s, "size", size);
        s.setAttribute("voice", voice ? "true" : "false");
        s.setAttribute("duration", String.valueOf(duration));
        if (caption != null && caption.length() > 0) {
            addText(s, "caption", caption);
        }
        for (int i = 0; recipients != null && i < recipients.length; i++) {
            attr(add(s, "to", null), "jid", recipients[i].jid);
        }
        return r;
    }

    /** Avatar upload offer: <avatar id name size/>. */
    public static XmlElement avatarOffer(String name, String size, String txId) {
        IqStanza r = iq("set", SERVICES_JID, null);
        XmlElement a = add(r, "avatar", NS_FILES);
        attr(a, "id", txId);
        attr(a, "name", name);
        attr(a, "size", size);
        return r;
    }

    /** Starts the upload of an accepted offer: <upload kind='saf'|'avatar' id/>. */
    public static XmlElement fileUpload(String kind, String txId) {
        IqStanza r = iq("set", SERVICES_JID, null);
        XmlElement u = add(r, "upload", NS_FILES);
        attr(u, "kind", kind);
        attr(u, "id", txId);
        return r;
    }

    /** <request name/>: asks the component to push the stored file (download). */
    public static XmlElement fileRequest(String name) {
        IqStanza r = iq("set", SERVICES_JID, null);
        attr(add(r, "request", NS_FILES), "name", name);
        return r;
    }

    /** <fetch name/>: asks for a link to a stored file (the screen's "Download"; requestFileLink). */
    public static XmlElement fileLink(String name) {
        IqStanza r = iq("set", SERVICES_JID, null);
        attr(add(r, "fetch", NS_FILES), "name", name);
        return r;
    }

    public static XmlElement fileDelete(String name) {
        IqStanza r = iq("set", SERVICES_JID, null);
        attr(add(r, "delete", NS_FILES), "name", name);
        return r;
    }

    /** <forward name><to jid/></forward>. */
    public static XmlElement fileForward(com.quabedor.controller.datatypes.RosterItem[] recipients, String name) {
        IqStanza r = iq("set", SERVICES_JID, null);
        XmlElement f = add(r, "forward", NS_FILES);
        attr(f, "name", name);
        for (int i = 0; i < recipients.length; i++) {
            attr(add(f, "to", null), "jid", recipients[i].jid);
        }
        return r;
    }

    /** File list of a type (image, audio, video, voicemessage, all). */
    public static XmlElement fileList(String type) {
        IqStanza r = iq("get", SERVICES_JID, null);
        attr(add(r, "files", NS_FILES), "type", type);
        return r;
    }

    /** A reply with <files xmlns='quabedor:file'>. */
    public static boolean isFileListResult(IqStanza response) {
        return firstChildWithNs(response, "files", NS_FILES) != null;
    }

    /**
     * The <file name size type caption from fromName duration folder title/> entries as
     * AccountInfo file items.
     */
    public static java.util.Vector getFiles(IqStanza response) {
        XmlElement files = firstChildWithNs(response, "files", NS_FILES);
        java.util.Vector list = files == null ? null : files.getChildrenNamed("file");
        if (list == null) {
            return null;
        }
        java.util.Vector result = new java.util.Vector();
        for (int i = 0; i < list.size(); i++) {
            XmlElement f = (XmlElement) list.elementAt(i);
            AccountInfo item = new AccountInfo(f.getAttribute("name"), false, f.getAttribute("folder"), null,
                                               f.getAttribute("caption"));
            String size = f.getAttribute("size");
            // A size present must be numeric; a missing one is 0.
            item.sizeBytes = size == null ? 0 : Long.parseLong(size);
            item.mediaType = f.getAttribute("type");
            item.address = f.getAttribute("from");
            item.displayName = f.getAttribute("fromName");
            item.durationSec = toInt(f.getAttribute("duration"), 0);
            if (f.getAttribute("title") != null) {
                item.title = f.getAttribute("title");
            }
            result.addElement(item);
        }
        return result;
    }

    /** <homepage xmlns='quabedor:file' url/>. */
    public static boolean isHomePageResult(IqStanza response) {
        return firstChildWithNs(response, "homepage", NS_FILES) != null;
    }

    public static String getHomePage(IqStanza response) {
        XmlElement h = firstChildWithNs(response, "homepage", NS_FILES);
        return h == null ? null : h.getAttribute("url");
    }

    /** Acknowledges a pushed transfer iq (open, chunk, close) by id: result, or error. */
    public static XmlElement transferAck(String id, boolean error) {
        // The reply keeps the pushed iq's id so it can be matched to that iq.
        IqStanza r = iq(error ? "error" : "result", SERVICES_JID, id);
        if (error) {
            XmlElement e = add(r, "error", null);
            e.setAttribute("type", "cancel");
            add(e, "not-acceptable", "urn:ietf:params:xml:ns:xmpp-stanzas");
        }
        return r;
    }

    // ----- standard requests with no caller-specific payload -----

    /** Marks the user idle: away presence with the caps ext. */
    public static XmlElement idle() {
        return genericPresence(2, null, "10", 2, null, null, null);
    }

    /** Roster re-sync. */
    public static XmlElement sync() {
        return rosterRequest();
    }

    /** Whitespace keep-alive as an element would be empty; a ping to the server instead. */
    public static XmlElement ack() {
        return keepAlive();
    }


    // ===== end region: stanza builders and classifiers =====

    // ===== region: event record =====

    /*
     * An event of the history (1 chat message, 2 call, 5 subscription request, 6 file, 7 voice
     * message), kept by AppController's event store. jid and nickname are DeviceContext's
     * fields; contactId, sender and source repeat the jid, title the name, eventId (and
     * DeviceContext's accountId) the id, as the screens read them under these names.
     */
    public int type;
    public int id;
    public int eventId;
    public String contactId;
    public String sender;
    public String source;
    public String title;
    /** Day and time of the event, as shown in the history lists. */
    public String date;
    public String time;
    public boolean read;
    public String fileName;
    /** Size of the file of a file event (and of the controller's upload in progress). */
    public long fileSize;
    /** The event's key in its store (its id as text); deleteEntry takes it. */
    public String groupName;
    private String eventText;
    private long eventTime;

    /**
     * A received event: kind, sender's jid and name, the XEP-0203 delay stamp
     * (yyyy-mm-ddThh:mm:ss, UTC; null for now) and the read flag.
     */
    public AppController2(int type, String jid, String name, String stamp, boolean read) {
        this.type = type;
        this.read = read;
        setParty(jid, name);
        setTime(parseStamp(stamp));
    }

    private void setParty(String jid, String name) {
        this.jid = jid;
        this.contactId = jid;
        this.sender = jid;
        this.source = jid;
        // Without a name the JID is shown.
        this.nickname = (name != null) ? name : jid;
        this.title = this.nickname;
        // ContactRequestScreen's header: the sender as the event lists show it (title)
        this.firstName = this.title;
        this.lastName = "";
    }

    private void setTime(long when) {
        this.eventTime = when;
        this.date = TextUtil.formatDate(when);
        this.time = TextUtil.formatTime(when);
    }

    /** Milliseconds of a delay stamp, or the current time when it is missing or unreadable. */
    private static long parseStamp(String stamp) {
        // Needs at least yyyy-mm-ddThh:mm:ss (19 chars). The separators at 4, 7, 10, 13 and 16 are
        // not checked. A non-numeric field throws NumberFormatException and falls through to the
        // current time.
        if (stamp != null && stamp.length() >= 19) {
            try {
                int y = Integer.parseInt(stamp.substring(0, 4));
                int mo = Integer.parseInt(stamp.substring(5, 7));
                int d = Integer.parseInt(stamp.substring(8, 10));
                int h = Integer.parseInt(stamp.substring(11, 13));
                int mi = Integer.parseInt(stamp.substring(14, 16));
                int s = Integer.parseInt(stamp.substring(17, 19));
                // days since 1970-01-01 of a civil date
                int yy = (mo <= 2) ? y - 1 : y;
                int era = yy / 400;
                int yoe = yy - era * 400;
                // The year is counted from 1 March, so January and February (m 10 and 11) belong
                // to the previous year and the leap day falls last. (153*m+2)/5 is the days before
                // month m, e.g. May (m 2) gives 61.
                int doy = (153 * (mo + (mo > 2 ? -3 : 9)) + 2) / 5 + d - 1;
                // yoe is 0-399: 365 days per year, plus a leap day every 4 years, less one every
                // 100. The 400-year leap day comes in through era*146097, so no /400 term is
                // needed.
                int doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
                long days = (long) era * 146097 + doe - 719468;
                // The stamp is read as UTC: no zone offset is applied, and anything after the
                // seconds (fractions, Z, an offset) is ignored. days is a long, so the product
                // stays in long arithmetic.
                return ((days * 24 + h) * 60 + mi) * 60000L + s * 1000L;
            } catch (RuntimeException e) {
            }
        }
        return System.currentTimeMillis();
    }

    /** A history event; a subscription request (kind 5) is not. */
    public boolean isNotification() {
        return type != 5;
    }

    /** The text kept with the event (message body, notice). */
    public String getEventText() {
        return eventText;
    }

    /** Called by the store when it takes the event. */
    void setStored(int kind, int key, String text) {
        this.type = kind;
        this.id = key;
        this.eventId = key;
        this.accountId = key;
        this.groupName = String.valueOf(key);
        this.eventText = text;
    }

    /** List entries for subscription requests (RosterItem): kind-5 events, unread. */
    public static java.util.Vector fromVector(java.util.Vector requests) {
        java.util.Vector out = new java.util.Vector(requests.size());
        for (int i = 0; i < requests.size(); i++) {
            com.quabedor.controller.datatypes.RosterItem item =
                    (com.quabedor.controller.datatypes.RosterItem) requests.elementAt(i);
            AppController2 e = new AppController2(5, item.jid, item.getDisplayName(), null, false);
            // Keys 1 to n follow the request's position in the vector, not a store key.
            e.setStored(5, i + 1, null);
            out.addElement(e);
        }
        return out;
    }

    /** List entries for stored events: a copy the screen may change. */
    public static java.util.Vector fromRoster(java.util.Vector stored) {
        java.util.Vector out = new java.util.Vector(stored.size());
        for (int i = 0; i < stored.size(); i++) {
            out.addElement(stored.elementAt(i));
        }
        return out;
    }

    /**
     * readEvent reads these fields back in this order, so the two must change together.
     */
    byte[] writeEvent() throws java.io.IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeInt(type);
        out.writeInt(id);
        // Null strings are written as "". readEvent turns an empty file name back into null but
        // keeps jid and name as "".
        out.writeUTF(jid != null ? jid : "");
        out.writeUTF(nickname != null ? nickname : "");
        out.writeLong(eventTime);
        out.writeBoolean(read);
        out.writeUTF(fileName != null ? fileName : "");
        out.writeLong(fileSize);
        // A flag before the text, so a null text reads back as null.
        out.writeBoolean(eventText != null);
        if (eventText != null) {
            out.writeUTF(eventText);
        }
        out.close();
        return bytes.toByteArray();
    }

    static AppController2 readEvent(java.io.DataInputStream in) throws java.io.IOException {
        int kind = in.readInt();
        int key = in.readInt();
        String jid = in.readUTF();
        String name = in.readUTF();
        long when = in.readLong();
        boolean read = in.readBoolean();
        String file = in.readUTF();
        long size = in.readLong();
        String text = in.readBoolean() ? in.readUTF() : null;
        // The constructor stamps the current time; setTime then puts back the stored time.
        AppController2 e = new AppController2(kind, jid, name, null, read);
        e.setTime(when);
        e.fileName = (file.length() > 0) ? file : null;
        e.fileSize = size;
        e.setStored(kind, key, text);
        return e;
    }

    // ===== end region: event record =====
}
