/*
 * Shows one of several settings pages and writes the user's choices back into the shared settings
 * object. populateItems builds the page from the current settings. onFireKey keeps each group of
 * check items down to one checked item and starts the camera test, and onKeyPressed previews sound
 * and vibration. onLeftSoftKey stores, applies and leaves the page; onRightSoftKey leaves without
 * storing. The camera test creates a capture player whose "started" event spawns a SnapshotThread,
 * which reads and replaces the player, video control, chosen encoding and controller through the
 * static accessors at the end.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * One screen class serves several settings pages chosen by mode (3 chat sound, 4 message sound, 5
 * traffic statistics, 6 about, 7 connection transport, 8 font sizes, 10 snapshot size, 13 on/off
 * flag); each page builds its own items in populateItems and reads them back in onLeftSoftKey, so
 * a field is only non-null for the mode that created it.
 */
public class OptionsScreen extends BaseScreen implements PlayerListener, StanzaListener, DialogListener {

    /**
     * Capture player for the snapshot test; onFireKey creates it, and SnapshotThread reads or
     * replaces it through getPlayer and setPlayer. It is cleared to null whenever a start attempt
     * fails.
     */
    private Player player;
    /**
     * Video control of the capture player, obtained after realize; SnapshotThread exchanges it
     * through getVideoControl and setVideoControl.
     */
    private VideoControl videoControl;
    /**
     * Sound-level bar of pages 3 and 4, holding 0 to 10; onKeyPressed previews it and
     * onLeftSoftKey stores ten times its value.
     */
    private SegmentBar volumeBar;
    /**
     * Vibration bar of pages 3 and 4, holding 0 to 10; each step stands for 200 ms in the stored
     * setting.
     */
    private SegmentBar vibrationBar;
    /**
     * The shared settings object, fetched once in the constructor; every page edits its fields in
     * place, then saves or applies them.
     */
    private AppSettings settings;
    /**
     * Statistics object, assigned only by populateItems on page 5; onScrollChanged reads and
     * clears its counters.
     */
    private AppController stats;
    /**
     * The two items of page 13 that pick showPictures; fire-key handling keeps only one of them
     * checked.
     */
    private CheckItem enabledItem = null;
    private CheckItem disabledItem = null;
    /**
     * Transport items of page 7, checked from settings.transport in populateItems and read back in
     * onLeftSoftKey.
     */
    private CheckItem tcpItem;
    private CheckItem httpItem;
    /**
     * Menu and chat font groups of page 8, each holding a small, medium and large item, with one
     * checked per group.
     */
    private CheckItem largeMenuFontItem;
    private CheckItem mediumMenuFontItem;
    private CheckItem smallMenuFontItem;
    private CheckItem largeChatFontItem;
    private CheckItem mediumChatFontItem;
    private CheckItem smallChatFontItem;
    /**
     * Automatic transport item; it is saved as transport 4.
     */
    private CheckItem autoItem;
    /**
     * Size items of page 10, indexed in parallel with sizeEncodings; slot 0 is the default entry.
     */
    private CheckItem[] sizeItems;
    /**
     * Selectable item on page 10 whose fire key starts the camera test.
     */
    private CheckItem cameraTestItem;
    /**
     * Selectable link item on page 6, created only when Quabedor.canOpenUrls() is true; otherwise
     * it stays null and onFireKey skips it.
     */
    private CheckItem linkItem;
    /**
     * Encoding strings of page 10; a null entry stands for the default size and is stored as an
     * empty encoding.
     */
    private String[] sizeEncodings;

    /**
     * Page selector, fixed by the constructor; every handler switches on it.
     */
    private int mode;
    /**
     * Read only by onRightSoftKey on page 5: the value 1 sends the user to screen 27 instead of
     * the previous screen.
     */
    private int subMode = -1;

    /**
     * Empty: this screen draws nothing beyond its items and message.
     */
    public void paintContent(Graphics g) {
    }

    /** The settings pages open no menus. */
    public void onDialogClosed(MenuItem item) {
    }

    /**
     * Stanza results are ignored on all settings pages.
     */
    public void onStanza(IqStanza stanza, int code) {
    }

    /**
     * XML elements are ignored as well.
     */
    public void onElement(XmlElement element) {
    }

    /**
     * The player listener was registered just before start, so the first "started" event launches
     * a SnapshotThread, with this screen passed for both constructor arguments.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals("started")) {
            SnapshotThread snapshot = new SnapshotThread(this, this);
            snapshot.start();
        }
    }

    /**
     * Only the about page (mode 6) reports itself inactive; every other page returns true.
     */
    public boolean isActive() {
        return mode != 6;
    }

    /**
     * Leaves the page without saving anything. Page 5 goes to screen 27 when subMode is 1 and
     * otherwise to the previous screen. Page 10 closes the snapshot settings. Listed pages go to
     * screen 27, and any other mode goes to the previous screen.
     */
    public void onRightSoftKey() {
        switch (mode) {
            case 5:
                if (subMode == 1) {
                    manager.showScreen(27);
                    break;
                } else {
                    manager.showPreviousScreen();
                    break;
                }
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 13:
                manager.showScreen(27);
                break;
            case 10:
                manager.closeSnapshotSettings();
                break;
            default:
                manager.showPreviousScreen();
        }
    }

    /**
     * Only stores the mode and subMode and fetches the settings; the page items are built later in
     * populateItems, which switches on this mode.
     */
    public OptionsScreen(int mode, int subMode) {
        this.mode = mode;
        this.subMode = subMode;

        settings = AppController.getSettings();

        // The hint is hidden on the sound and statistics pages (modes 3, 4 and 5) and shown on all
        // others.
        switch (this.mode) {
            case 3:
            case 4:
            case 5:
                hintVisible = false;
                break;
            default:
                hintVisible = true;
        }
    }

    /**
     * On page 5, confirming the reset dialog stamps the current time as the new reset time and
     * zeroes both byte counters. It then saves the settings and calls reset before closing the
     * dialog; on other pages the dialog is only closed.
     */
    public void onScrollChanged(int dialogId) {
        if (mode == 5) {
            stats.statsResetTime = System.currentTimeMillis();
            stats.receivedBytes = 0;
            stats.sentBytes = 0;

            AppController.saveSettings(settings);

            reset();
        }

        manager.closeDialog();
    }

    public void onIndexChanged(int index) {
    }

    /**
     * On the statistics page any dismissed dialog is closed; elsewhere only dialog 38 is.
     */
    public void onKeyReleased(int dialogId) {
        // Dialog 38 is the notice shown by onFireKey on page 10, so it can be dismissed on any
        // page.
        if (mode == 5) {
            manager.closeDialog();
        } else if (dialogId == 38) {
            manager.closeDialog();
        }
    }

    /**
     * Returns the encoding of the first checked size item, or of index 0 when none is checked. For
     * example, if item 2 is checked it returns sizeEncodings[2]. A null (default) entry comes back
     * as an empty string.
     */
    private String findSelectedEncoding() {
        int selected = 0;
        for (int i = 0; i < sizeItems.length; i++) {
            if (sizeItems[i].isChecked()) {
                selected = i;
                break;
            }
        }
        String selectedEncoding = sizeEncodings[selected];
        return selectedEncoding != null ? selectedEncoding : "";
    }

    /**
     * Pages 7, 13 and 8 make the fired item the only checked one in its group. Page 10 either
     * narrows the size choice or shows a notice and, on the test item, starts the camera. Page 6
     * follows the link, and all other pages ignore the key.
     */
    public void onFireKey() {
        int i;
        if (mode != 7 && mode != 13 && mode != 8) {
            if (mode == 10) {
                boolean selected = false;
                // Finds out whether the focus is on one of the size items rather than on the
                // camera-test or label items.
                for (i = 0; i < sizeItems.length; i++) {
                    if (sizeItems[i].isFocused()) {
                        selected = true;
                        break;
                    }
                }
                if (selected) {
                    // Unchecks every other checked size item so that the focused one stays the
                    // single choice; then it returns, before the notice and camera test.
                    for (i = 0; i < sizeItems.length; i++) {
                        if (!sizeItems[i].isFocused() && sizeItems[i].isChecked()) {
                            sizeItems[i].setChecked(false);
                        }
                    }
                    return;
                }
                // Dialog 38 appears whenever the fire key is pressed on page 10 away from a size
                // item, before the focus check for the camera test.
                manager.showDialog(38, null, AppController.getText((short) 319), this);
                if (cameraTestItem != null && cameraTestItem.isFocused()) {
                    boolean failed = false;
                    // Clears the references first so a failed or stale earlier attempt never leaks
                    // into this one.
                    player = null;
                    videoControl = null;
                    // Any IOException or MediaException (also a camera without a video control) sets
                    // failed, and the finally block then closes a partly built player and clears both
                    // references so a later attempt starts from null.
                    try {
                        try {
                            // The image-capture locator is tried first; any exception from it
                            // falls back to the video-capture locator.
                            player = Manager.createPlayer("capture://image");
                        } catch (Exception ignored) {
                            // fall back to the video capture locator
                            player = Manager.createPlayer("capture://video");
                        }
                        if (player != null) {
                            // The player must be realized before getControl can return its
                            // controls, so this order cannot be swapped.
                            player.realize();
                            videoControl = (VideoControl) player.getControl("VideoControl");
                            if (videoControl != null) {
                                // Direct video mode binds the preview to the manager's canvas; it
                                // must be set up before the player starts.
                                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, manager.getCanvas());
                                if (player != null) {
                                    // The listener is attached before start so that playerUpdate
                                    // receives the "started" event that launches the snapshot
                                    // thread.
                                    player.addPlayerListener(this);
                                    player.start();
                                }
                                // The preview is hidden, so the test captures without showing live
                                // video over the page.
                                videoControl.setVisible(false);
                            } else {
                                throw new MediaException("no VideoControl");
                            }
                        }
                    } catch (IOException e) {
                        failed = true;
                        // Dialog 40 reports the failure; the finally block then releases the
                        // player.
                        manager.showDialog(40, null, AppController.getText((short) 300), this);
                    } catch (MediaException e) {
                        failed = true;
                        manager.showDialog(40, null, AppController.getText((short) 300), this);
                    } finally {
                        if (failed) {
                            if (player != null) {
                                player.close();
                            }
                            player = null;
                            videoControl = null;
                        }
                    }
                }
                return;
            } else if (mode == 6) {
                // The address is stored on the manager and dialog 54 is opened with the manager as
                // its listener, so the manager acts on the confirmation, not this screen.
                if (linkItem != null && linkItem.isFocused()) {
                    manager.pendingUrl = "http://www.chatapp.example";
                    manager.showDialog(54, null, AppController.getText((short) 385), manager);
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        }
        if (mode == 7) {
            // Firing one transport item unchecks the other two. For example, firing on httpItem
            // clears tcpItem and autoItem.
            if (getSelectedItem() == tcpItem) {
                httpItem.setChecked(false);
                autoItem.setChecked(false);

                return;
            } else if (getSelectedItem() == httpItem) {
                tcpItem.setChecked(false);
                autoItem.setChecked(false);

                return;
            } else if (getSelectedItem() == autoItem) {
                tcpItem.setChecked(false);
                httpItem.setChecked(false);

                return;
            }
        } else if (mode == 13) {
            // The same one-of-two rule for the enabled and disabled items.
            if (getSelectedItem() == enabledItem) {
                disabledItem.setChecked(false);

                return;
            } else if (getSelectedItem() == disabledItem) {
                enabledItem.setChecked(false);

                return;
            }
        } else if (mode == 8) {
            // The menu group and the chat group are kept separately: firing a menu size unchecks
            // only the other menu sizes, and the chat items are untouched.
            if (getSelectedItem() == smallMenuFontItem) {
                largeMenuFontItem.setChecked(false);
                mediumMenuFontItem.setChecked(false);

                return;
            } else if (getSelectedItem() == mediumMenuFontItem) {
                largeMenuFontItem.setChecked(false);
                smallMenuFontItem.setChecked(false);

                return;
            } else if (getSelectedItem() == largeMenuFontItem) {
                smallMenuFontItem.setChecked(false);
                mediumMenuFontItem.setChecked(false);

                return;
            } else if (getSelectedItem() == smallChatFontItem) {
                largeChatFontItem.setChecked(false);
                mediumChatFontItem.setChecked(false);

                return;
            } else if (getSelectedItem() == mediumChatFontItem) {
                largeChatFontItem.setChecked(false);
                smallChatFontItem.setChecked(false);

                return;
            } else if (getSelectedItem() == largeChatFontItem) {
                smallChatFontItem.setChecked(false);
                mediumChatFontItem.setChecked(false);

                return;
            }
        }
    }

    /**
     * Always returns false, whatever the page or key.
     */
    public boolean onKeyPressed(int keyCode, int action) {
        switch (mode) {
            case 3:
            case 4:
                // Adjusting a bar on the sound pages previews it: the sound bar plays at 10 times
                // the bar value (bar 7 gives volume 70), the vibration bar vibrates for 200 ms per
                // step (bar 3 gives 600 ms), and 0 does not vibrate. Keys 4 and 6 are excluded
                // even when their action matches.
                if ((action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) || (action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6)) {
                    if (getSelectedItem() == volumeBar) {
                        String scope = null;
                        // The scope names the sound to load: "chat" for page 3 and "message" for
                        // page 4.
                        switch (mode) {
                            case 3:
                                scope = "chat";
                                break;
                            case 4:
                                scope = "message";
                                break;
                        }
                        // The sound is reloaded when nothing is loaded, when the loaded sound
                        // belongs to another scope (compareTo not 0), or when Quabedor flags a
                        // reload. Otherwise the loaded sound is replayed.
                        if (manager.getSoundPlayer().getLoadedSound() == null || manager.getSoundPlayer().getLoadedSound().compareTo(scope) != 0 || Quabedor.isSoundReloadNeeded()) {
                            manager.getSoundPlayer().loadSound(scope);
                        }
                        manager.getSoundPlayer().setVolume(10 * volumeBar.getValue());
                        manager.getSoundPlayer().play();
                    } else if (getSelectedItem() == vibrationBar) {
                        // Bar 0 skips the vibration entirely.
                        final int size = vibrationBar.getValue();
                        if (size > 0) {
                            manager.vibrate(size * 200);
                        }
                    }
                }
                break;
        }
        return false;
    }

    public void populateItems() {
        // Horizontal center, used as the anchor x for the centered labels of pages 5 and 6; the
        // other pages pass 0 or 1.
        int centerX = screenWidth / 2;
        switch (mode) {
            case 3:
            case 4:
                setMessage(TextUtil.wrapText(boldFont, screenWidth, AppController.getText((short) 824)));
                int volume = 0;
                int vibration = 0;
                // Stays empty only if the inner switch matched no case, which the outer cases 3
                // and 4 rule out.
                String title = "";
                switch (mode) {
                    case 3:
                        title = AppController.getText((short) 648);
                        // Stored settings hold the volume in steps of 10 and the vibration in
                        // steps of 200 ms; dividing maps them onto the 0 to 10 bars, for example
                        // chatAlertVolume 70 gives 7 and chatAlertVibration 600 gives 3. onLeftSoftKey multiplies them
                        // back.
                        volume = settings.chatAlertVolume / 10;
                        vibration = settings.chatAlertVibration / 200;
                        break;
                    case 4:
                        title = AppController.getText((short) 649);
                        volume = settings.messageAlertVolume / 10;
                        vibration = settings.messageAlertVibration / 200;
                        break;
                }
                // Page title with a colon, followed by the two bars, each with 10 steps; the last
                // flag differs between the sound bar and the vibration bar.
                addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, title + ":", mainFont));
                volumeBar = new SegmentBar(0, 20, 4, 2, 2, 2, this, mainFont, AppController.getText((short) 673), mainFont.getHeight(), 10, true);
                addItem(volumeBar);
                // Each bar's value is set right after it is added, from the converted settings.
                volumeBar.setValue(volume);
                vibrationBar = new SegmentBar(0, 20, 4, 2, 2, 2, this, mainFont, AppController.getText((short) 681), mainFont.getHeight(), 10, false);
                addItem(vibrationBar);
                vibrationBar.setValue(vibration);
                break;
            case 5:
                setMessage(TextUtil.wrapText(boldFont, screenWidth, AppController.getText((short) 819)));
                // Statistics are fetched here and kept in the field, because onScrollChanged later
                // clears them.
                stats = AppController.getStats();
                addItem(new LabelItem(centerX, 17, 4, 0, 2, 2, this, AppController.getText((short) 619), mainFont));
                // The time of the last reset, shown as a date and a time joined by a space.
                addItem(new LabelItem(centerX, 17, 4, 0, 2, 2, this, TextUtil.formatDate(stats.statsResetTime) + " " + TextUtil.formatTime(stats.statsResetTime), boldFont));
                // Both counters are formatted as kilobytes, inserted into their localized texts,
                // and followed by " kB".
                String tmp = TextUtil.formatKilobytes(stats.sentBytes);
                addItem(new LabelItem(0, 20, 16, 0, 2, 2, this, AppController.getText((short) 605, tmp) + " kB", mainFont));
                tmp = TextUtil.formatKilobytes(stats.receivedBytes);
                addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, AppController.getText((short) 604, tmp) + " kB", mainFont));
                break;
            case 6:
                // Text 0 is appended after text 812 in the page message.
                String isoLang = AppController.getText((short) 0);
                setMessage(TextUtil.wrapText(boldFont, screenWidth, AppController.getText((short) 812) + " " + isoLang));
                // A logo is cut from the wait image and added only when cropping returns an image.
                Image logo = MediaHelper.cropToLeftPart(MediaHelper.getWaitImage(), 6);
                if (logo != null) {
                    addItem(new ImageLabelItem(centerX, 17, 10, 4, 0, 0, this, logo));
                }
                addItem(new LabelItem(centerX, 17, 4, 0, 2, 2, this, AppController.getText((short) 586) + ":", boldFont));
                addItem(new LabelItem(centerX, 17, 2, 0, 2, 2, this, "1.7.2", mainFont));
                // The label text comes from passing this byte array to AppController2.Handler1.
                byte[] encoded = new byte[]{60, 59, 89, 91, 100, 90, 81, 97, 61, 73, 32, 69, 111, 87, 54};
                String decodedText = AppController2.Handler1(encoded);
                addItem(new LabelItem(centerX, 17, 2, 0, 2, 2, this, decodedText, mainFont));
                tmp = "revision: " + "3796";
                addItem(new LabelItem(centerX, 17, 2, 0, 2, 2, this, tmp, mainFont));
                addItem(new LabelItem(centerX, 17, 4, 0, 2, 2, this, AppController.getText((short) 585) + ":", boldFont));
                addItem(new LabelItem(centerX, 17, 2, 0, 2, 2, this, Quabedor.getInstance().getAppProperty("Copyright"), mainFont));
                addItem(new LabelItem(centerX, 17, 4, 0, 2, 2, this, AppController.getText((short) 817) + ":", boldFont));
                // Shows the transport of the live connection, not the saved setting: type 2 gives
                // HTTP, and anything else shows TCP.
                String protocol = "TCP";
                if (AppController.getConnection().getTransportType() == 2) {
                    protocol = "HTTP";
                }
                LabelItem protocolLabel = new LabelItem(centerX, 17, 2, 0, 2, 2, this, protocol, mainFont);
                addItem(protocolLabel);
                addItem(new LabelItem(centerX, 17, 4, 0, 2, 2, this, AppController.getText((short) 867), boldFont));
                addItem(new LabelItem(centerX, 17, 4, 0, 2, 2, this, "This product includes TinyLine software developed by Martin Holm (http://www.tinyline.com/)", mainFont));
                // Without URL support the address is shown as plain labels, and selectedIndex -1
                // leaves no item selected. With support, an underlined selectable item appears,
                // which onFireKey turns into dialog 54.
                if (!Quabedor.canOpenUrls()) {
                    selectedIndex = -1;
                    addItem(new LabelItem(centerX, 17, 4, 0, 2, 2, this, AppController.getText((short) 615), boldFont));
                    addItem(new LabelItem(centerX, 17, 4, 0, 2, 2, this, "http://www.chatapp.example", mainFont));
                } else {
                    // Underlined variant of the main font's face at the main font's size, so the
                    // item reads as a link.
                    Font linkFont = Font.getFont(mainFont.getFace(), Font.STYLE_UNDERLINED, AppController.getFontSize(mainFont));
                    linkItem = new CheckItem(0, 65, 12, 0, 4, 2, this, linkFont, null, null, null, AppController.getText((short) 615));
                    linkItem.setSelectable(true);
                    addItem(linkItem);
                }
                break;
            case 7:
                setMessage(TextUtil.wrapText(boldFont, screenWidth, AppController.getText((short) 817)));
                addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, AppController.getText((short) 613), mainFont));
                // Automatic comes first in the list, ahead of the TCP and HTTP items.
                autoItem = new CheckItem(0, 20, 4, 0, 2, 2, this, mainFont, 2, "Automatic");
                addItem(autoItem);
                tcpItem = new CheckItem(0, 20, 4, 0, 2, 2, this, mainFont, 2, AppController.getText((short) 676));
                addItem(tcpItem);
                httpItem = new CheckItem(0, 20, 2, 0, 2, 2, this, mainFont, 2, AppController.getText((short) 634));
                addItem(httpItem);

                // Transport 1 and 2 map to the two explicit items; any other value, including 4,
                // which is what Automatic saves, checks Automatic.
                int transport = AppController.getSettings().transport;
                switch (transport) {
                    case 1:
                        tcpItem.setChecked(true);
                        break;
                    case 2:
                        httpItem.setChecked(true);
                        break;
                    default:
                        autoItem.setChecked(true);
                }
                break;
            case 8:
                setMessage(TextUtil.wrapText(boldFont, screenWidth, AppController.getText((short) 820)));
                // The current sizes are read from MediaHelper, not from the settings, for both the
                // initial checks here and the comparison in onLeftSoftKey.
                int menuFontSize = MediaHelper.getMenuFontSize();
                int chatFontSize = MediaHelper.getChatFontSize();

                // The label for the menu group; the three items below show their names in their
                // own small, medium and large fonts.
                addItem(new LabelItem(1, 20, 4, 0, 2, 2, this, AppController.getText((short) 630), mainFont));
                smallMenuFontItem = new CheckItem(0, 20, 1, 0, 2, 2, this, MediaHelper.smallPlainFont, 2, AppController.getText((short) 670).toUpperCase());
                addItem(smallMenuFontItem);
                // Each group is checked from the current size (1 small, 2 medium, 3 large); a
                // value outside 1 to 3 leaves the group unchecked.
                smallMenuFontItem.setChecked(menuFontSize == 1);
                mediumMenuFontItem = new CheckItem(0, 20, 0, 0, 2, 2, this, MediaHelper.mediumPlainFont, 2, AppController.getText((short) 642).toUpperCase());
                addItem(mediumMenuFontItem);
                mediumMenuFontItem.setChecked(menuFontSize == 2);
                largeMenuFontItem = new CheckItem(0, 20, 0, 0, 2, 2, this, MediaHelper.largePlainFont, 2, AppController.getText((short) 600).toUpperCase());
                addItem(largeMenuFontItem);
                largeMenuFontItem.setChecked(menuFontSize == 3);

                // Label for the chat group, built the same way as the menu group.
                addItem(new LabelItem(1, 20, 4, 0, 2, 2, this, AppController.getText((short) 629), mainFont));
                smallChatFontItem = new CheckItem(0, 20, 1, 0, 2, 2, this, MediaHelper.smallPlainFont, 2, AppController.getText((short) 670).toUpperCase());
                addItem(smallChatFontItem);
                smallChatFontItem.setChecked(chatFontSize == 1);
                mediumChatFontItem = new CheckItem(0, 20, 0, 0, 2, 2, this, MediaHelper.mediumPlainFont, 2, AppController.getText((short) 642).toUpperCase());
                addItem(mediumChatFontItem);
                mediumChatFontItem.setChecked(chatFontSize == 2);
                largeChatFontItem = new CheckItem(0, 20, 0, 0, 2, 2, this, MediaHelper.largePlainFont, 2, AppController.getText((short) 600).toUpperCase());
                addItem(largeChatFontItem);
                largeChatFontItem.setChecked(chatFontSize == 3);
                break;
            case 10:
                setMessage(TextUtil.wrapText(boldFont, screenWidth, AppController.getText((short) 815)));
                // Supported snapshot encodings; a null result is replaced by a one-entry array, so
                // slot 0 (the default) always exists.
                String[] encodings = MediaHelper.snapshotEncodings(manager);
                if (encodings == null) {
                    encodings = new String[1];
                    encodings[0] = null;
                }

                // Kept so that onLeftSoftKey and findSelectedEncoding can map a checked index back
                // to its encoding string.
                sizeEncodings = encodings;
                String[] sizeLabels = new String[encodings.length];
                sizeItems = new CheckItem[encodings.length];

                for (int i = 0; i < encodings.length; i++) {
                    // Entries after the first are parsed for "width=" and "height=" (offsets 6 and
                    // 7 skip the key names); an entry missing either gets no item, leaving a null
                    // slot in sizeItems.
                    if (i != 0) {
                        int sizeStart = encodings[i].indexOf("width=");
                        final int heightStart = encodings[i].indexOf("height=");
                        if (sizeStart != -1 && heightStart != -1) {
                            // The label joins the digit strings read after "width=" and "height="
                            // with " x ".
                            String width = MediaHelper.readDigits(encodings[i], sizeStart + 6);
                            String height = MediaHelper.readDigits(encodings[i], heightStart + 7);
                            sizeLabels[i] = width + " x " + height;
                            sizeItems[i] = new CheckItem(0, 20, 2, 0, 4, 2, this, mainFont, 2, sizeLabels[i]);
                            addItem(sizeItems[i]);
                        }
                    } else {
                        // Entry 0 is never parsed; it always gets the localized default label,
                        // whatever string it holds.
                        sizeLabels[0] = AppController.getText((short) 620);
                        sizeItems[0] = new CheckItem(0, 20, 2, 0, 4, 2, this, mainFont, 2, sizeLabels[0]);
                        addItem(sizeItems[0]);
                    }
                }
                // A stored encoding selects its matching entry, or entry 0 if none matches; an empty
                // encoding selects the default entry.
                if (!AppController.getSettings().snapshotEncoding.equals("")) {
                    int selected = 0;
                    for (int i = 0; i < encodings.length; i++) {
                        // The null check skips the default slot, which can hold null.
                        if ((encodings[i] != null) && encodings[i].equals(AppController.getSettings().snapshotEncoding)) {
                            selected = i;
                            break;
                        }
                    }

                    // Index 0 is used when the stored encoding matches no entry.
                    sizeItems[selected].setChecked(true);
                } else {
                    sizeItems[0].setChecked(true);
                }

                // Underlined like the about page's link. It is made selectable so that the focus,
                // and with it the fire key, can reach it.
                Font titleFont = Font.getFont(mainFont.getFace(), Font.STYLE_UNDERLINED, AppController.getFontSize(mainFont));
                cameraTestItem = new CheckItem(0, 20, 2, 0, 4, 2, this, titleFont, null, null, null, AppController.getText((short) 677));
                cameraTestItem.setSelectable(true);
                addItem(cameraTestItem);
                addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, AppController.getText((short) 606), mainFont));
                break;
            case 13:
                setMessage(TextUtil.wrapText(boldFont, screenWidth, AppController.getText((short) 813)));
                addItem(new LabelItem(1, 20, 4, 0, 2, 2, this, AppController.getText((short) 595), mainFont));
                enabledItem = new CheckItem(0, 20, 4, 0, 2, 2, this, mainFont, 2, AppController.getText((short) 596));
                addItem(enabledItem);
                disabledItem = new CheckItem(0, 20, 2, 0, 2, 2, this, mainFont, 2, AppController.getText((short) 597));
                addItem(disabledItem);

                // The check follows settings.showPictures: false checks disabledItem, and true
                // checks enabledItem.
                if (!settings.showPictures) {
                    disabledItem.setChecked(true);
                } else {
                    enabledItem.setChecked(true);
                }
        }

        // Soft-key hints per page. Page 6 has no left hint, in line with onLeftSoftKey having no
        // case for it.
        switch (mode) {
            case 3:
            case 4:
                setLeftHint(AppController.getText((short) 60));
                setRightHint(AppController.getText((short) 14));
                return;
            case 5:
                setRightHint(AppController.getText((short) 6));
                setLeftHint(AppController.getText((short) 66));
                return;
            case 6:
                setRightHint(AppController.getText((short) 6));
                setLeftHint(null);
                return;
            case 7:
            case 13:
                setRightHint(AppController.getText((short) 6));
                setLeftHint(AppController.getText((short) 60));
                return;
            case 8:
                setRightHint(AppController.getText((short) 14));
                setLeftHint(AppController.getText((short) 60));
                return;
            case 10:
                setRightHint(AppController.getText((short) 6));
                setLeftHint(AppController.getText((short) 60));
        }
    }

    /**
     * Stores the page's choices and leaves. Sound and snapshot pages set changed so that the
     * shared applySettings at the end runs only when a value differs. Page 8 applies on its own,
     * and pages 7 and 13 save directly.
     */
    public void onLeftSoftKey() {
        boolean changed = false;
        int oldVolume;
        int oldVibration;
        switch (mode) {
            case 3:
                oldVolume = settings.chatAlertVolume;
                oldVibration = settings.chatAlertVibration;
                // Converts back to stored units. For example, bar 7 gives volume 70, and vibration
                // bar 3 gives 600 ms.
                settings.chatAlertVolume = 10 * volumeBar.getValue();
                settings.chatAlertVibration = 200 * vibrationBar.getValue();
                // changed records whether anything changed; applySettings runs at the end only in
                // that case.
                changed = oldVolume != settings.chatAlertVolume || oldVibration != settings.chatAlertVibration;
                // A preview sound started in onKeyPressed is stopped before leaving the page.
                manager.getSoundPlayer().stop();
                manager.showScreen(27);
                break;
            case 4:
                oldVolume = settings.messageAlertVolume;
                oldVibration = settings.messageAlertVibration;
                settings.messageAlertVolume = 10 * volumeBar.getValue();
                settings.messageAlertVibration = 200 * vibrationBar.getValue();
                changed = oldVolume != settings.messageAlertVolume || oldVibration != settings.messageAlertVibration;
                manager.getSoundPlayer().stop();
                manager.showScreen(27);
                break;
            case 5:
                // Dialog 7 asks for confirmation of the statistics reset; the reset itself happens
                // in onScrollChanged.
                manager.showDialog(7, null, AppController.getText((short) 664), this);
                break;
            case 7:
                // Starts at 0, which is kept if no item is checked. TCP wins over HTTP, which wins
                // over Automatic; for example, TCP checked stores 1 whatever else is checked.
                settings.transport = 0;

                if (!tcpItem.isChecked()) {
                    if (!httpItem.isChecked()) {
                        if (autoItem.isChecked()) {
                            settings.transport = 4;
                        }
                    } else {
                        settings.transport = 2;
                    }
                } else {
                    settings.transport = 1;
                }
                // The transport choice is saved at once and does not go through applySettings.
                AppController.saveSettings(settings);

                manager.showScreen(27);
                break;
            case 8:
                // Current sizes from MediaHelper, compared below against the checked items to see
                // whether anything changed.
                int menuFontSize = MediaHelper.getMenuFontSize();
                int newMenuFontSize = 0;
                int chatFontSize = MediaHelper.getChatFontSize();

                // Later checks win, so if several items were checked the largest size is kept. The
                // menu font size defaults to 0 when none is checked, the chat font size to 2.
                if (smallMenuFontItem.isChecked()) {
                    newMenuFontSize = 1;
                }
                if (mediumMenuFontItem.isChecked()) {
                    newMenuFontSize = 2;
                }
                if (largeMenuFontItem.isChecked()) {
                    newMenuFontSize = 3;
                }
                int newChatFontSize = 2;
                if (smallChatFontItem.isChecked()) {
                    newChatFontSize = 1;
                }
                if (mediumChatFontItem.isChecked()) {
                    newChatFontSize = 2;
                }
                if (largeChatFontItem.isChecked()) {
                    newChatFontSize = 3;
                }
                // For example, menu size 2 with the large menu item now checked gives
                // newMenuFontSize 3, so the fonts count as changed.
                boolean fontsChanged = menuFontSize != newMenuFontSize || chatFontSize != newChatFontSize;
                if (fontsChanged) {
                    settings.chatFontSize = newChatFontSize;
                    settings.menuFontSize = newMenuFontSize;
                    // Clears the ready flag on BaseScreen and ScrollableField before the new font
                    // sizes are applied.
                    BaseScreen.setReady(false);
                    ScrollableField.setReady(false);
                    changed = true;
                }
                // applySettings runs here and changed is cleared, so the shared call after the switch
                // does not run it a second time.
                if (changed) {
                    AppController.applySettings();
                    changed = false;
                }
                manager.showScreen(27);
                break;
            case 10:
                // Kept so the new choice can be compared against it; unchanged means no
                // applySettings.
                String oldEncoding = settings.snapshotEncoding;
                // Picks the first checked size item, as findSelectedEncoding does, with index 0
                // when none is checked.
                int selected = 0;
                for (int i = 0; i < sizeItems.length; i++) {
                    if (sizeItems[i].isChecked()) {
                        selected = i;
                        break;
                    }
                }
                // A null entry (the default) is stored as an empty encoding, matching the empty-encoding
                // check in populateItems.
                String newEncoding = sizeEncodings[selected];
                if (newEncoding == null) {
                    newEncoding = "";
                }
                settings.snapshotEncoding = newEncoding;
                if (oldEncoding.equals(newEncoding)) {
                    changed = false;
                } else {
                    changed = true;
                }

                // Leaves through closeSnapshotSettings, the same exit the back key uses on this
                // page; applySettings still runs after the switch if changed is set.
                manager.closeSnapshotSettings();
                break;
            case 13:
                // The flag follows enabledItem only, so if neither item is checked, showPictures
                // becomes false.
                if (enabledItem.isChecked()) {
                    settings.showPictures = true;
                } else {
                    settings.showPictures = false;
                }
                // Saves the settings and applies only the flag through applyFlagSetting; changed
                // stays false, so applySettings does not run.
                AppController.saveSettings(settings);
                AppController.applyFlagSetting();
                manager.showScreen(27);
                break;
        }
        // Shared apply step reached by pages 3, 4 and 10. Page 8 has already cleared changed after
        // applying, and other pages never set it.
        if (changed) {
            AppController.applySettings();
        }
    }

    // Accessors used by SnapshotThread.
    static String getSelectedEncoding(OptionsScreen screen) {
        return screen.findSelectedEncoding();
    }

    /**
     * May be null before a camera start or after a failed one.
     */
    static VideoControl getVideoControl(OptionsScreen screen) {
        return screen.videoControl;
    }

    /**
     * Lets the snapshot thread replace or clear the stored video control.
     */
    static void setVideoControl(OptionsScreen screen, VideoControl control) {
        screen.videoControl = control;
    }

    /**
     * May be null before a camera start or after a failed one.
     */
    static Player getPlayer(OptionsScreen screen) {
        return screen.player;
    }

    /**
     * Lets the snapshot thread replace or clear the stored player.
     */
    static void setPlayer(OptionsScreen screen, Player player) {
        screen.player = player;
    }

    /**
     * Exposes the screen's manager, typed as AppController2.
     */
    static AppController2 getController(OptionsScreen screen) {
        return screen.manager;
    }
}
