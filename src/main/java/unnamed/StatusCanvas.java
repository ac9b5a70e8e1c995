/*
 * Full-screen status display, kept as one shared instance, that draws a title with an animated
 * throbber, a wrapped message and two soft-key labels over a splash image. A static state number,
 * set through setState, picks the texts and labels and decides whether a timeout is scheduled or
 * the animation stops. keyPressed then maps the left and right soft keys, or navigation keys, to a
 * per-state action. Data callbacks for the language list, language pack bytes and progress cancel
 * the timeout and move on to the next screen. Static accessors expose the controller, the throbber
 * index and deactivation for a given instance.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StatusCanvas extends BaseCanvas implements DataListener, DialogListener {
    /**
     * Shared by all instances; scheduleTimeout replaces it, and cancelTimeout cancels it but
     * leaves the reference in place.
     */
    private static Timer timeoutTimer;
    private static TimerTask timeoutTask;
    /**
     * Singleton created lazily by getInstance; the constructor is private, so this is the only way
     * to get one.
     */
    private static StatusCanvas instance;
    /**
     * Current screen state, read by paint, keyPressed and scheduleTimeout; it is static, so it
     * outlives any rebinding of the instance.
     */
    private static short state = 0;
    /**
     * State before the last setState call; the right key uses it in state 9 to pick the next
     * screen.
     */
    private static short previousState = -1;
    /**
     * Counts the language pack downloads retried by onBytes; once it is above 3, the failure
     * screen is shown instead of another retry. Nothing in this class resets it.
     */
    public static short retryCount = 0;
    /**
     * Static; release clears it, and loadResources reloads it only when it is null.
     */
    private static Image splashImage = null;
    /**
     * While true, paint starts an animator thread if none is running; setActive(false) stops it.
     */
    private boolean active;
    /**
     * Toggled by keys in the upgrade-capable states; it highlights the download text and lets the
     * fire key start an update check.
     */
    private boolean selected;
    private int fontId;
    private int throbberIndex;
    /**
     * Height of the bottom soft-key strip: the font height plus 2, or the notification icon height
     * plus 4, whichever is larger.
     */
    private int messageHeight;
    private int textY;
    /**
     * messageY and throbberY place the title text and the throbber so that the shorter of the two
     * is centred against the taller.
     */
    private int messageY;
    private int throbberY;
    private int throbberHeight;
    private Font font;
    /**
     * Six animation frames indexed by throbberIndex; any frame may be null if its icon fails to
     * load.
     */
    private Image[] throbberFrames = new Image[6];
    private Font smallFont = null;
    private CyclingThread animator;
    private String title = null;
    private String message = null;
    /**
     * The message broken into lines that fit the screen width, rebuilt by layoutText.
     */
    private String[] wrappedLines = null;
    private String leftLabel = null;
    private String rightLabel = null;

    private StatusCanvas(AppController2 controller) {
        super(controller);
        this.active = true;
        this.selected = false;
        loadResources();
    }

    /**
     * Doubles the duration only when a session exists and its mode is 2. For example, 60000
     * becomes 120000, and with no session the value is returned unchanged.
     */
    public static long scaleDuration(long val) {
        if (SystemInfo.getSession() == null || SystemInfo.getSession().getMode() != 2) {
            return val;
        }
        return 2 * val;
    }

    public static short getCurrentState() {
        return state;
    }

    /**
     * Drops the shared splash image, cancels any timeout and stops the animator; the next
     * loadResources loads the splash again.
     */
    public void release() {
        splashImage = null;
        cancelTimeout();
        setActive(false);
    }

    /**
     * A cancelled java.util.Timer accepts no new tasks, so scheduleTimeout always creates a fresh
     * Timer instead of reusing this one.
     */
    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }

    /**
     * Uses the text of the first status entry as the message; a null or empty list leaves the
     * message as it was.
     */
    private void loadFirstEntry() {
        Vector items = SystemInfo.getStatusEntries();
        if (items != null && items.size() > 0) {
            this.message = ((StatusEntry) items.firstElement()).text;
        }
    }

    /**
     * Only deactivation touches the animator; activating just sets the flag, and the next paint
     * starts a new thread.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (!active && this.animator != null) {
            this.animator.stopLoop();
            this.animator = null;
        }
    }

    /**
     * Recomputes the fonts and layout metrics each time, because getInstance calls it on every
     * reuse.
     */
    private void loadResources() {
        this.font = UiResources.getBoldFont(UiResources.getMenuFontSize());
        this.fontId = UiResources.getMenuFontSize();
        this.font = UiResources.getPlainFont(this.fontId);
        int itemHeight = 0;
        // Example: a 14 px font gives a 16 px strip, and a 16 px icon then raises the strip to 20
        // px.
        this.messageHeight = this.font.getHeight() + 2;
        Image icon = UiResources.loadIcon("notificationmessage");
        if (icon != null) {
            itemHeight = icon.getHeight();
            if (itemHeight + 4 > this.messageHeight) {
                this.messageHeight = itemHeight + 4;
            }
        }
        this.textY = UiResources.getBaseline(this.font);
        // The baseline is shifted only when the icon set the strip height. With the numbers above,
        // it moves down by (20 - 14) / 2 = 3.
        if (itemHeight > 0 && this.messageHeight == itemHeight + 4) {
            this.textY += (this.messageHeight - this.font.getHeight()) / 2;
        }
        try {
            if (this.throbberFrames != null) {
                this.throbberFrames[0] = UiResources.loadIcon("throbber-1");
                this.throbberFrames[1] = UiResources.loadIcon("throbber-2");
                this.throbberFrames[2] = UiResources.loadIcon("throbber-3");
                this.throbberFrames[3] = UiResources.loadIcon("throbber-4");
                this.throbberFrames[4] = UiResources.loadIcon("throbber-5");
                this.throbberFrames[5] = UiResources.loadIcon("throbber-6");
            }
            // Example: with a 12 px font and 16 px frames, messageY becomes 2 + 2 = 4 and
            // throbberY stays 2.
            if (!(this.throbberFrames == null || this.throbberFrames[0] == null)) {
                this.throbberHeight = this.throbberFrames[0].getHeight();
                this.messageY = 2;
                this.throbberY = 2;
                if (this.font.getHeight() <= this.throbberHeight) {
                    this.messageY += (this.throbberHeight - this.font.getHeight()) / 2;
                } else {
                    this.throbberY += (this.font.getHeight() - this.throbberHeight) / 2;
                }
            }
        } catch (Exception e) {
        }
        try {
            if (splashImage == null) {
                splashImage = UiResources.loadIcon("splash");
            }
        } catch (Exception e2) {
        }
    }

    private void layoutText() {
        if (this.message != null) {
            // Example: a 176 px canvas gives sw = 170, and wrapText lays lines out within 164 px.
            int sw = (getCanvasWidth() - 5) - 1;
            this.fontId = UiResources.getMenuFontSize();
            this.font = UiResources.getPlainFont(this.fontId);
            this.wrappedLines = TextUtil.wrapText(this.message, this.font, sw - 6, sw - 6, true);
        }
    }

    /**
     * Reuses the singleton, binds it to the given controller, reloads resources and clears the
     * message, so the next setState supplies the text.
     */
    public static StatusCanvas getInstance(AppController2 controller) {
        if (instance == null) {
            instance = new StatusCanvas(controller);
        }
        instance.appController = controller;
        instance.loadResources();
        instance.message = null;
        return instance;
    }

    /**
     * The font is fetched again on every paint, so a changed menu font size takes effect at once.
     */
    public void paint(Graphics g) {
        this.fontId = UiResources.getMenuFontSize();
        this.font = UiResources.getPlainFont(this.fontId);
        // The first paint while the canvas is shown clears the global skip flag.
        if (BaseCanvas.skipPaint && isShown()) {
            BaseCanvas.skipPaint = false;
        }
        // Starts the animation thread lazily, at most one at a time, while the canvas is active.
        if (this.active && this.animator == null) {
            this.animator = new CyclingThread(this);
            this.animator.start();
        }
        g.setColor(16737792);
        g.fillRect(0, 0, getCanvasWidth(), getCanvasHeight());
        // Anchor 3 (HCENTER | VCENTER) centres the splash image on the middle of the screen.
        if (splashImage != null) {
            g.drawImage(splashImage, this.appController.getScreenWidth() / 2, this.appController.getScreenHeight() / 2, 3);
        }
        if (this.title != null) {
            String line1 = TextUtil.truncateText(this.font, this.appController.getScreenWidth(), this.title);
            int titleWidth = this.font.stringWidth(line1);
            int titleX = 0;
            // When a frame is present and the canvas is active, the throbber and the title are
            // centred as one unit. Example: screen width 176, text width 100 and itemHeight 16
            // give titleX = (176 - 117) / 2 = 29, and the text then starts at 46.
            if (!(this.throbberFrames[this.throbberIndex] == null || !this.active)) {
                line1 = TextUtil.truncateText(this.font, (this.appController.getScreenWidth() - this.throbberFrames[this.throbberIndex].getWidth()) - 6, this.title);
                int titleWidth2 = this.font.stringWidth(line1);
                titleX = (this.appController.getScreenWidth() - (titleWidth2 + UiResources.itemHeight + 1)) / 2;
                g.drawImage(this.throbberFrames[this.throbberIndex], titleX, this.throbberY, 20);
                titleX += UiResources.itemHeight + 1;
            } else {
                titleX = (this.appController.getScreenWidth() - titleWidth) / 2;
            }
            g.setColor(16777215);
            g.setFont(this.font);
            g.drawString(line1, titleX, this.messageY, 20);
        }
        // Lines are drawn only when both the message and its wrapped lines exist; layoutText
        // rewraps them with the current font on each paint.
        if (!(this.message == null || this.wrappedLines == null)) {
            int lineOffset = 0;
            layoutText();
            // ly is the top of the soft-key strip. The text starts one line above two-thirds of
            // the screen height; for example, a height of 208 and a 14 px font give 138 - 14 =
            // 124.
            int ly = this.appController.getScreenHeight() - this.messageHeight;
            int lx = this.appController.getScreenWidth() / 2;
            int dy = this.font.getHeight();
            int oy = (this.appController.getScreenHeight() / 3) * 2;
            int oy2 = oy - dy;
            while (lineOffset < this.wrappedLines.length) {
                String line = this.wrappedLines[lineOffset];
                // the last line that still fits is cut with an ellipsis and the loop ends after it
                if (oy2 + (dy * 2) >= ly) {
                    if (lineOffset < this.wrappedLines.length - 1) {
                        line = TextUtil.truncateText(this.font, this.appController.getScreenWidth() - 4, this.wrappedLines[lineOffset] + "...");
                    }
                    lineOffset = this.wrappedLines.length;
                }
                g.drawString(line, lx, oy2, 17);
                oy2 += dy;
                lineOffset++;
            }
            // The download text appears only when auto-upgrade is enabled and the state is in the
            // same list that keyPressed checks.
            if (Quabedor.isAutoUpgradeEnabled()) {
                if (this.smallFont == null) {
                    // Font style 4 is Font.STYLE_UNDERLINED in MIDP; the font is created once and
                    // cached.
                    this.smallFont = Font.getFont(this.font.getFace(), 4, this.font.getSize());
                }
                short s = state;
                if (s == 7 || s == 2 || s == 17 || s == 18 || s == 20 || s == 8 || s == 11 || s == 13 || s == 15 || s == 9) {
                    int downloadTextWidth = this.smallFont.stringWidth(SystemInfo.getString((short) 429));
                    // When selected, a filled rectangle the width of the text is drawn behind it,
                    // and the text is drawn on top in a contrasting colour.
                    if (this.selected) {
                        g.setColor(39423);
                        g.fillRect((this.appController.getScreenWidth() / 2) - (downloadTextWidth / 2), oy2 + (this.font.getHeight() / 2), downloadTextWidth, this.smallFont.getHeight());
                        g.setColor(16777215);
                    } else {
                        g.setColor(39423);
                    }
                    g.setFont(this.smallFont);
                    g.drawString(SystemInfo.getString((short) 429), this.appController.getScreenWidth() / 2, oy2 + (this.font.getHeight() / 2), 17);
                    g.setFont(this.font);
                }
            }
        }
        if (this.rightLabel != null) {
            g.setColor(16777215);
            // Anchors 72 (BASELINE | RIGHT) and 68 (BASELINE | LEFT) put the two labels 3 px in
            // from each edge, on the strip baseline.
            g.drawString(this.rightLabel, this.appController.getScreenWidth() - 3, (this.appController.getScreenHeight() - this.messageHeight) + this.textY + 1, 72);
        }
        if (this.leftLabel != null) {
            g.setColor(16777215);
            g.drawString(this.leftLabel, 3, (this.appController.getScreenHeight() - this.messageHeight) + this.textY + 1, 68);
        }
    }

    public void keyPressed(int keyChar) {
        boolean z;
        int keyCode = 0;
        try {
            // getGameAction throws for keys with no game action; keyCode then stays 0.
            keyCode = ((Canvas) this).getGameAction(keyChar);
        } catch (IllegalArgumentException e) {
        }
        // Selection keys never count as navigation here, so they fall through to the last branch.
        // Only states 2, 7, 8, 17 and 18 react to the left key.
        if (keyChar == BaseScreen.softKeyLeft || (!this.appController.isSelectionKey(keyChar) && BaseScreen.isNavigationKey(keyChar, keyCode, true))) {
            switch (state) {
                case 2:
                    this.active = true;
                    this.throbberIndex = 0;
                    this.appController.showText((short) 1);
                    this.appController.closeSession();
                    return;
                case 7:
                case 8:
                    this.appController.showText((short) 3);
                    SystemInfo.getSession().cancel();
                    return;
                case 17:
                case 18:
                    this.appController.showText((short) 16);
                    break;
            }
            return;
        }
        // The animator and the timeout are stopped before the state action, then active is set
        // true and the frame reset, so a later paint restarts the throbber.
        if (keyChar == BaseScreen.softKeyRight || (!this.appController.isSelectionKey(keyChar) && BaseScreen.isNavigationKey(keyChar, keyCode, false))) {
            setActive(false);
            cancelTimeout();
            this.active = true;
            this.throbberIndex = 0;
            switch (state) {
                case 1:
                case 2:
                    Quabedor.close();
                    return;
                case 3:
                case 4:
                case 5:
                case 6:
                    SystemInfo.resetConnection();
                    this.appController.showSimple(3);
                    return;
                case 7:
                case 8:
                    SystemInfo.getSession().close();
                    ChatSession session = SystemInfo.getChatSession();
                    if (session != null) {
                        session.pendingAlert = false;
                        session.draft = "";
                        SystemInfo.storeChatSession(session);
                    }
                    this.appController.showSimple(3);
                    return;
                case 9:
                    // In state 9 the target depends on the state before it, and the session is
                    // closed after every branch.
                    switch (previousState) {
                        case 12:
                            this.appController.showSimple(2);
                            break;
                        case 16:
                            if (!SystemInfo.isLanguageInstalled()) {
                                Quabedor.close();
                                break;
                            } else {
                                this.appController.openScreen(27);
                                break;
                            }
                        case 19:
                            if (!SystemInfo.isLanguageInstalled()) {
                                this.appController.openPanel(1);
                                break;
                            } else {
                                this.appController.openPanel(2);
                                break;
                            }
                        default:
                            if (!Quabedor.isAutoUpgradeEnabled()) {
                                this.appController.showSimple(3);
                                break;
                            } else if (!SystemInfo.updateAvailable) {
                                this.appController.showSimple(3);
                                break;
                            } else {
                                Quabedor.close();
                                break;
                            }
                    }
                    SystemInfo.getSession().close();
                    return;
                case 10:
                    SystemInfo.clearCallbacks();
                    SystemInfo.setListener((DataListener) null);
                    this.appController.showSimple(3);
                    return;
                case 11:
                    this.appController.showSimple(3);
                    return;
                case 13:
                    this.appController.showSimple(2);
                    return;
                case 14:
                case 15:
                    SystemInfo.clearCallbacks();
                    SystemInfo.setListener((DataListener) null);
                    this.appController.showSimple(3);
                    return;
                case 16:
                    setActive(false);
                    cancelTimeout();
                    SystemInfo.clearCallbacks();
                    SystemInfo.setListener((DataListener) null);
                    if (!SystemInfo.isLanguageInstalled()) {
                        Quabedor.close();
                        return;
                    } else {
                        this.appController.openScreen(27);
                        return;
                    }
                case 17:
                case 18:
                    Quabedor.close();
                    return;
                case 19:
                case 20:
                    setActive(false);
                    cancelTimeout();
                    SystemInfo.clearCallbacks();
                    SystemInfo.setListener((DataListener) null);
                    if (!SystemInfo.isLanguageInstalled()) {
                        this.appController.openPanel(1);
                        return;
                    } else {
                        this.appController.openPanel(2);
                        return;
                    }
                default:
                    return;
            }
        } else if (Quabedor.isAutoUpgradeEnabled()) {
            // Neither soft key: selection or the up, down, left and right game actions (1, 6, 2,
            // 5) toggle selected, and fire (8) while selected opens screen 21 and checks for an
            // update.
            if (state == 7 || state == 2 || state == 17 || state == 18 || state == 20 || state == 8 || state == 11 || state == 13 || state == 15 || state == 9) {
                if (this.appController.isSelectionKey(keyChar) || keyCode == 1 || keyCode == 6 || keyCode == 2 || keyCode == 5) {
                    if (!this.selected) {
                        z = true;
                    } else {
                        z = false;
                    }
                    this.selected = z;
                    AppController2.getInstance().repaintCanvas();
                } else if (8 == keyCode && this.selected) {
                    this.appController.showScreen((short) 21, true);
                    SystemInfo.checkForUpdate();
                }
            }
        }
    }

    /**
     * Cancels and clears any earlier timer first, so at most one timeout is pending. States
     * without a duration leave timeoutTimer null but keep the previous timeoutTask. Example: state
     * 6 in session mode 2 waits 600000 ms.
     */
    public void scheduleTimeout() {
        cancelTimeout();
        timeoutTimer = null;
        long autoLoginTimeouts = 0;
        switch (state) {
            case 1:
                autoLoginTimeouts = 60000;
                break;
            case 3:
            case 4:
            case 5:
                autoLoginTimeouts = 120000;
                break;
            case 6:
                autoLoginTimeouts = 300000;
                break;
            case 10:
                autoLoginTimeouts = 60000;
                break;
            case 12:
                autoLoginTimeouts = 60000;
                break;
            case 14:
                autoLoginTimeouts = 60000;
                break;
            case 16:
                autoLoginTimeouts = 60000;
                break;
            case 19:
                autoLoginTimeouts = 120000;
                break;
        }
        if (autoLoginTimeouts > 0) {
            timeoutTimer = new Timer();
            timeoutTask = new StateTimerTask(this, null);
            timeoutTimer.schedule(timeoutTask, scaleDuration(autoLoginTimeouts));
        }
    }

    public void onImage(Image i) {
    }

    /**
     * Only progress value 5 acts: it stops the animation and the timeout, then opens contact form
     * 3 with this canvas as its listener.
     */
    public void onProgress(int percent) {
        switch (percent) {
            case 5:
                setActive(false);
                cancelTimeout();
                this.appController.openContactForm(3, null, SystemInfo.getString((short) 123), this);
                return;
            default:
                return;
        }
    }

    /**
     * Stores a non-null list as the language list, then opens panel 1 when no language is
     * installed and panel 2 otherwise.
     */
    public void onList(Vector list) {
        setActive(false);
        cancelTimeout();
        if (list != null) {
            UiResources.languageList = list;
        }
        if (!SystemInfo.isLanguageInstalled()) {
            this.appController.openPanel(1);
        } else {
            this.appController.openPanel(2);
        }
    }

    /**
     * Acts only in state 14: value 3 shows simple screen 3 plus a prompt, and value 40 shows
     * simple screen 5.
     */
    public void onValueChanged(int value) {
        switch (state) {
            case 14:
                switch (value) {
                    case 3:
                        this.appController.showSimple(3);
                        this.appController.showPrompt(SystemInfo.getString((short) 147), false, false);
                        return;
                    case 40:
                        this.appController.showSimple(5);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    public void onIndexChanged(int value) {
    }

    public void onCountChanged(int value) {
    }

    /**
     * Type 3 opens contact form 40. Any other type fires the pending timeout at once, cancelling
     * the timer and running the task on the caller's thread.
     */
    public void onProgressStart(int scaleType) {
        switch (scaleType) {
            case 3:
                setActive(false);
                cancelTimeout();
                this.appController.openContactForm(40, null, SystemInfo.getString((short) 125), this);
                return;
            default:
                if (timeoutTask != null) {
                    cancelTimeout();
                    timeoutTask.run();
                    return;
                }
                return;
        }
    }

    /**
     * Whether a language was installed before this pack decides the path: with none, an accepted
     * pack resumes the session; otherwise it ends the language change and renames the form.
     */
    public void onBytes(byte[] bytes) {
        boolean loginAction;
        GroupBase form = null;
        if (SystemInfo.isLanguageInstalled()) {
            loginAction = false;
        } else {
            loginAction = true;
        }
        SystemInfo.storePack(bytes);
        UiResources.selectLanguage();
        if (!loginAction) {
            // The form is fetched before the pack is installed.
            form = SystemInfo.getForm();
        }
        SystemInfo.installPack(bytes);
        if (SystemInfo.isPackAccepted()) {
            setActive(false);
            cancelTimeout();
            if (loginAction) {
                this.appController.resumeSession();
                return;
            }
            SystemInfo.endLanguageChange();
            SystemInfo.clearSession();
            form.name = SystemInfo.getString((short) 328);
            this.appController.hideStatus();
            this.appController.getRosterManager().setReady(true);
            return;
        }
        // A rejected pack is retried four times, with retryCount going from 0 to 4; the fifth
        // rejection sees 4 > 3 and shows screen 20.
        if (retryCount > 3) {
            this.appController.showScreen((short) 20, false);
            return;
        }
        // Retries download by locale and re-arm the timeout for the current state.
        SystemInfo.downloadLanguage(UiResources.getLocale(), this);
        retryCount++;
        scheduleTimeout();
    }

    /**
     * Static accessor that returns the controller bound to the given canvas.
     */
    static AppController2 getController(StatusCanvas controller) {
        return controller.appController;
    }

    /**
     * Sets the given canvas's frame index and returns the same number.
     */
    static int setThrobberIndex(StatusCanvas controller, int num) {
        controller.throbberIndex = num;
        return num;
    }

    static int getThrobberIndex(StatusCanvas controller) {
        return controller.throbberIndex;
    }

    static void deactivate(StatusCanvas controller) {
        controller.setActive(false);
    }

    static {
        timeoutTimer = null;
        timeoutTask = null;
    }

    /**
     * Stores the previous state, then clears the message and selection before applying per-state
     * texts. Waiting states schedule a timeout and keep animating; failure states stop both.
     */
    public void setState(short newState) {
        previousState = state;
        state = newState;
        this.message = null;
        this.selected = false;
        switch (state) {
            case 0:
                this.leftLabel = null;
                this.rightLabel = null;
                break;
            case 1:
                // scheduleTimeout runs after the state is assigned, so it reads the new state's
                // duration.
                scheduleTimeout();
                this.title = SystemInfo.getString((short) 403);
                loadFirstEntry();
                this.leftLabel = null;
                this.rightLabel = SystemInfo.getString((short) 14);
                break;
            case 2:
                setActive(false);
                cancelTimeout();
                this.title = SystemInfo.getString((short) 135);
                this.message = SystemInfo.getString((short) 136);
                this.leftLabel = SystemInfo.getString((short) 69);
                this.rightLabel = SystemInfo.getString((short) 38);
                break;
            case 3:
                scheduleTimeout();
                this.title = SystemInfo.getString((short) 763);
                loadFirstEntry();
                this.leftLabel = null;
                this.rightLabel = SystemInfo.getString((short) 14);
                break;
            case 4:
                scheduleTimeout();
                this.title = SystemInfo.getString((short) 770);
                loadFirstEntry();
                this.leftLabel = null;
                this.rightLabel = SystemInfo.getString((short) 14);
                break;
            case 5:
                scheduleTimeout();
                this.title = SystemInfo.getString((short) 775);
                loadFirstEntry();
                this.leftLabel = null;
                this.rightLabel = SystemInfo.getString((short) 14);
                break;
            case 6:
                scheduleTimeout();
                this.title = SystemInfo.getString((short) 762);
                loadFirstEntry();
                this.leftLabel = null;
                this.rightLabel = SystemInfo.getString((short) 14);
                break;
            case 7:
                setActive(false);
                cancelTimeout();
                this.title = SystemInfo.getString((short) 135);
                this.message = SystemInfo.getString((short) 126);
                this.leftLabel = SystemInfo.getString((short) 69);
                this.rightLabel = SystemInfo.getString((short) 6);
                break;
            case 8:
                setActive(false);
                cancelTimeout();
                this.title = SystemInfo.getString((short) 135);
                this.message = SystemInfo.getString((short) 409);
                this.leftLabel = SystemInfo.getString((short) 69);
                this.rightLabel = SystemInfo.getString((short) 6);
                break;
            case 9:
                setActive(false);
                cancelTimeout();
                // Built-in English text is used when no language is installed, instead of the
                // string lookups.
                if (!SystemInfo.isLanguageInstalled()) {
                    this.title = "Connection failed!";
                    this.message = "Urgh, the connection attempt to the Chatwave server failed.";
                    this.rightLabel = "Back";
                } else {
                    this.title = SystemInfo.getString((short) 135);
                    this.message = SystemInfo.getString((short) 126);
                    // The right label depends on whether an update is available, matching the
                    // state 9 default branch of keyPressed.
                    if (Quabedor.isAutoUpgradeEnabled()) {
                        if (!SystemInfo.updateAvailable) {
                            this.rightLabel = SystemInfo.getString((short) 6);
                        } else {
                            this.rightLabel = SystemInfo.getString((short) 38);
                        }
                    } else {
                        this.rightLabel = SystemInfo.getString((short) 6);
                    }
                }
                this.leftLabel = null;
                break;
            case 10:
                scheduleTimeout();
                this.title = SystemInfo.getString((short) 372);
                this.leftLabel = null;
                this.rightLabel = SystemInfo.getString((short) 14);
                break;
            case 11:
            case 13:
                setActive(false);
                cancelTimeout();
                this.title = SystemInfo.getString((short) 135);
                this.message = SystemInfo.getString((short) 409);
                this.leftLabel = null;
                this.rightLabel = SystemInfo.getString((short) 6);
                break;
            case 12:
                scheduleTimeout();
                this.title = SystemInfo.getString((short) 416);
                this.leftLabel = null;
                this.rightLabel = null;
                break;
            case 14:
                scheduleTimeout();
                this.title = SystemInfo.getString((short) 763);
                this.message = SystemInfo.getString((short) 254);
                this.leftLabel = null;
                this.rightLabel = SystemInfo.getString((short) 14);
                break;
            case 15:
                setActive(false);
                cancelTimeout();
                this.title = SystemInfo.getString((short) 135);
                this.message = SystemInfo.getString((short) 409);
                this.leftLabel = null;
                this.rightLabel = SystemInfo.getString((short) 6);
                break;
            case 16:
                scheduleTimeout();
                // Requests the language list with this canvas as the listener; the result arrives
                // in onList.
                SystemInfo.requestLanguageList(this);
                if (!SystemInfo.isLanguageInstalled()) {
                    this.title = "Retrieving available languages...";
                    this.rightLabel = "Cancel";
                } else {
                    this.title = SystemInfo.getString((short) 395);
                    loadFirstEntry();
                    this.rightLabel = SystemInfo.getString((short) 14);
                }
                this.leftLabel = null;
                break;
            case 17:
                setActive(false);
                cancelTimeout();
                this.title = "Connection failed!";
                this.message = "Connection attempt to the Chatwave server timed out. Please try again.";
                this.leftLabel = "Retry";
                this.rightLabel = "Exit";
                break;
            case 18:
                setActive(false);
                cancelTimeout();
                if (!SystemInfo.isLanguageInstalled()) {
                    this.title = "Connection failed!";
                    this.message = "Connection attempt to the Chatwave server timed out. Please try again.";
                    this.leftLabel = "Retry";
                    this.rightLabel = "Exit";
                    break;
                } else {
                    this.title = SystemInfo.getString((short) 135);
                    this.message = SystemInfo.getString((short) 409);
                    this.leftLabel = SystemInfo.getString((short) 69);
                    this.rightLabel = SystemInfo.getString((short) 6);
                    break;
                }
            case 19:
                scheduleTimeout();
                // Downloads the pack from the download address; the bytes arrive in onBytes, which
                // may retry by locale.
                SystemInfo.downloadLanguage(UiResources.getDownloadUrl(), this);
                if (!SystemInfo.isLanguageInstalled()) {
                    this.title = "Downloading Language...";
                    this.rightLabel = "Cancel";
                } else {
                    this.title = SystemInfo.getString((short) 865);
                    this.rightLabel = SystemInfo.getString((short) 14);
                }
                this.leftLabel = null;
                break;
            case 20:
                setActive(false);
                cancelTimeout();
                if (!SystemInfo.isLanguageInstalled()) {
                    this.title = "Connection failed!";
                    this.message = "Connection attempt to the Chatwave server timed out. Please try again.";
                    this.rightLabel = "Back";
                } else {
                    this.title = SystemInfo.getString((short) 135);
                    this.message = SystemInfo.getString((short) 409);
                    this.rightLabel = SystemInfo.getString((short) 6);
                }
                this.leftLabel = null;
                break;
            case 21:
                // Cancels the timeout but leaves the animation running.
                cancelTimeout();
                this.title = SystemInfo.getString((short) 372);
                this.message = SystemInfo.getString((short) 343);
                loadFirstEntry();
                this.leftLabel = null;
                this.rightLabel = null;
                break;
        }
        // A null message leaves the old wrapped lines in place, but paint skips them because it
        // checks the message first.
        layoutText();
    }

    /**
     * Instance view of the shared static state.
     */
    public short getState() {
        return getCurrentState();
    }
}
