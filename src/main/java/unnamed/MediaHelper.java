/*
 * Gathers media and drawing helpers: sound playback through a single MMAPI Player, probing of
 * camera snapshot and audio capture support, gradient bars and font and baseline lookups for list
 * drawing, and per-network icon and display-name lookups. The Player, the playing flag, the
 * gradient arrays, the icon caches, the fonts, the baselines and the language indexes are static,
 * so every instance and caller shares them. A sound is loaded by playMedia (stop, release, create,
 * realize, prefetch) and started by startPlayer; playerUpdate clears the playing flag and, when
 * playWithVolume asked for it, releases the player. Snapshot encodings come from parsing the
 * video.snapshot.encodings system property, or from a capture player's source size when parsing
 * yields nothing.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Implements PlayerListener so that playMedia can register the instance on each Player it creates;
 * playerUpdate then tracks when playback stops.
 */
public class MediaHelper implements PlayerListener
{
    public static final Font defaultFont, boldFont;
    public static final Font smallPlainFont, smallBoldFont, mediumPlainFont, mediumBoldFont, largePlainFont, largeBoldFont;
    /**
     * Cached shade arrays, one entry per drawn row or column; each is rebuilt when the requested
     * size no longer matches its length.
     */
    private static int[] barGradient, darkBarGradient, gradientRowsA, gradientRowsB;
    public static int itemHeight, defaultBaseline, boldBaseline, smallPlainBaseline, smallBoldBaseline, largePlainBaseline, largeBoldBaseline;
    /**
     * Lazily filled by getKeyName with 12 localized labels; null until the first call.
     */
    private static String[] keyLabels;
    /**
     * Network keys built by buildNetworkList; null until that method runs with a non-null list.
     */
    private static Vector networks;
    public static Vector languageList;
    /**
     * Icon caches keyed by network key: imageCache holds icons as loaded, networkImageCache holds
     * TextUtil.transformImage results. A null icon is not stored, so a failed load is retried on
     * the next call.
     */
    private static Hashtable imageCache, networkImageCache;
    private static Image waitImage;
    /**
     * Static, so the flag reflects the shared player and not one instance: startPlayer sets it and
     * playerUpdate clears it.
     */
    private static boolean playing;
    private static String locale; //As in French, English...
    /**
     * -1 means no language has been chosen or pointed at yet; both are narrowed to short, so
     * indexes above 32767 would wrap.
     */
    public static short selectedIndex, currentIndex;
    private String currentName;
    /**
     * The one Player shared by all instances; playMedia replaces it and releasePlayer closes it
     * and sets it to null.
     */
    private static Player player;
    /**
     * Set by playWithVolume so that the next stop, end or error event releases the player; plain
     * playMedia and startPlayer leave it as it is.
     */
    private boolean stopOnEnd;
    
    static
    {
        // Default row height used until a constructor picks a value from the screen size.
        itemHeight = 32;
        selectedIndex = -1;
        currentIndex = -1;
        gradientRowsA = darkBarGradient = barGradient = gradientRowsB = null;
        languageList = networks = null;
        locale = null;
        defaultFont = Font.getDefaultFont();
        // Bold font at the same size as the default font, so plain and bold text line up in one
        // row.
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Resources.getFontSize(defaultFont));
        smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        mediumPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        largePlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // Baselines are read once here; the constructor may overwrite them on one platform. No
        // baselines are kept for the medium fonts, so getBaseline asks those fonts directly.
        defaultBaseline = defaultFont.getBaselinePosition();
        boldBaseline = boldFont.getBaselinePosition();
        smallPlainBaseline = smallPlainFont.getBaselinePosition();
        smallBoldBaseline = smallBoldFont.getBaselinePosition();
        largePlainBaseline = largePlainFont.getBaselinePosition();
        largeBoldBaseline = largeBoldFont.getBaselinePosition();
        imageCache = networkImageCache = null;
        // Capacity 18 leaves room for the network keys getNetworkIcon knows; the Hashtables grow
        // if more are added.
        imageCache = new Hashtable(18);
        networkImageCache = new Hashtable(18);
    }

    /** Font of the heading text shown above a list: the bold default font. */
    public static final Font headerFont = boldFont;

    /**
     * Same result as getNetworkIcon, including its caching.
     */
    public static Image getServiceIcon(String network)
    {
        return getNetworkIcon(network);
    }

    public static String getServiceName(String network)
    {
        return getNetworkDisplayName(network);
    }
    
    /**
     * Returns -1 until selectLanguage has run with a language list present.
     */
    public static int getSelectedIndex()
    {
        return selectedIndex;
    }
    
    /**
     * The int is narrowed to short; getDownloadUrl and selectLanguage later use it as an index
     * into languageList.
     */
    public static void setCurrentIndex(int index)
    {
        currentIndex = (short) index;
    }
    
    public static Vector getNetworks()
    {
        return networks;
    }
    
    /**
     * Passes through Resources.getStoredPack without caching the result.
     */
    public static byte[] getCachedBytes()
    {
        return Resources.getStoredPack();
    }
    
    /**
     * Reads the static flag, so it reports the shared player's state whichever instance is asked.
     */
    public boolean isPlaying()
    {
        return playing;
    }
    
    /**
     * Set by playMedia once a player has been created and realized, and cleared to null by
     * releasePlayer.
     */
    public String getCurrentName()
    {
        return currentName;
    }
    
    /** Name of the sound the player holds, or null. */
    public String getLoadedSound()
    {
        return getCurrentName();
    }

    /**
     * Only loads and prefetches the sound; play() must follow to start it.
     */
    public void loadSound(String name)
    {
        playMedia(name);
    }

    /**
     * Does nothing in silent mode or when no player is loaded; see startPlayer.
     */
    public void play()
    {
        startPlayer();
    }

    public void stop()
    {
        stopPlayer();
    }

    /**
     * A stop failure is ignored. The playing flag is not cleared here; it is cleared when the
     * player later reports STOPPED to playerUpdate.
     */
    public void stopPlayer()
    {
        try
        {
            if (player != null)
            {
                player.stop();
            }
        }
        catch (MediaException e)
        {
        }
    }
    
    /**
     * With no sound extension configured, no player is used at all and the system INFO alert sound
     * plays instead, so sounds still work without decodable media.
     */
    public void startPlayer()
    {
        if (!AppController.getInstance().isSilent())
        {
            try
            {
                if (AppController.getInstance().getSoundExtension() == null)
                {
                    AlertType.INFO.playSound(AppController.getDisplay());
                }
                else
                {
                    // The playing check stops a second start on a player that is already running;
                    // the flag is reset by playerUpdate when the player stops, ends or fails.
                    if (player != null && !playing)
                    {
                        player.start();
                        playing = true;
                    }
                }
            }
            catch (MediaException e)
            {
            }
        }
    }
    
    /**
     * Builds "/" + name + "." + extension from the controller's sound settings. For example, name
     * "msg" with extension "amr" opens resource "/msg.amr" with the controller's content type. If
     * creation or realize fails, currentName keeps its previous null from releasePlayer.
     */
    public void playMedia(String name)
    {
        // The old player is stopped and then released before a new one replaces it, so at most one
        // player holds the audio device.
        if (playing)
        {
            stopPlayer();
        }
        
        if (player != null)
        {
            releasePlayer();
        }
        
        String type = AppController.getInstance().getSoundContentType();
        String ext = AppController.getInstance().getSoundExtension();
        String resName = "/" + name + "." + ext;
        
        try
        {
            if (resName != null)
            {
                player = Manager.createPlayer(Quabedor.getResourceAsStream(resName), type);
                // The listener is registered before realize so that events from this player reach
                // playerUpdate, which compares the source against the static player.
                player.addPlayerListener(this);
                player.realize();
                try
                {
                    // A failed prefetch is ignored, so the sound may still start later with a
                    // longer delay; only realize failures abort the load.
                    player.prefetch();
                }
                catch (Exception e)
                {
                }
                // Set only after realize succeeded, so getCurrentName reports a name only for a
                // usable player.
                currentName = name;
            }
        }
        catch (MediaException e)
        {
        }
        catch (IOException e)
        {
        }
    }
    
    /**
     * Keeps, in a fixed order, each of eleven network keys whose host "key." + gateway domain
     * appears in addressList. For example, a list holding "icq." + domain and "live." + domain
     * yields ["live", "icq"], as the checks run in that order and not in list order. A null list
     * leaves networks unchanged.
     */
    public static void buildNetworkList(Vector addressList)
    {
        if (addressList != null)
        {
            // A fresh Vector each time, so a rebuild drops keys that are no longer offered.
            networks = new Vector(20);
            String gatewayDomain = Resources.getGatewayDomain();
            // getLocale loads and caches the language on first use; its value decides which of the
            // two sequences of checks runs.
            if (!getLocale().equals("de"))
            {
                // Vector.contains compares with equals, so the address must match the composed
                // host name exactly, including case.
                if (addressList.contains("live." + gatewayDomain))
                {
                    networks.addElement("live");
                }
                if (addressList.contains("skype." + gatewayDomain))
                {
                    networks.addElement("skype");
                }
                if (addressList.contains("yahoo." + gatewayDomain))
                {
                    networks.addElement("yahoo");
                }
                if (addressList.contains("facebook." + gatewayDomain))
                {
                    networks.addElement("facebook");
                }
                if (addressList.contains("gtalk." + gatewayDomain))
                {
                    networks.addElement("gtalk");
                }
                if (addressList.contains("aim." + gatewayDomain))
                {
                    networks.addElement("aim");
                }
                if (addressList.contains("myspace." + gatewayDomain))
                {
                    networks.addElement("myspace");
                }
                if (addressList.contains("icq." + gatewayDomain))
                {
                    networks.addElement("icq");
                }
                if (addressList.contains("twitter." + gatewayDomain))
                {
                    networks.addElement("twitter");
                }
                if (addressList.contains("gadugadu." + gatewayDomain))
                {
                    networks.addElement("gadugadu");
                }
                if (addressList.contains("hyves." + gatewayDomain))
                {
                    networks.addElement("hyves");
                }
            }
            else
            {
                if (addressList.contains("live." + gatewayDomain))
                {
                    networks.addElement("live");
                }
                if (addressList.contains("skype." + gatewayDomain))
                {
                    networks.addElement("skype");
                }
                if (addressList.contains("yahoo." + gatewayDomain))
                {
                    networks.addElement("yahoo");
                }
                if (addressList.contains("facebook." + gatewayDomain))
                {
                    networks.addElement("facebook");
                }
                if (addressList.contains("gtalk." + gatewayDomain))
                {
                    networks.addElement("gtalk");
                }
                if (addressList.contains("aim." + gatewayDomain))
                {
                    networks.addElement("aim");
                }
                if (addressList.contains("myspace." + gatewayDomain))
                {
                    networks.addElement("myspace");
                }
                if (addressList.contains("icq." + gatewayDomain))
                {
                    networks.addElement("icq");
                }
                if (addressList.contains("twitter." + gatewayDomain))
                {
                    networks.addElement("twitter");
                }
                if (addressList.contains("gadugadu." + gatewayDomain))
                {
                    networks.addElement("gadugadu");
                }
                if (addressList.contains("hyves." + gatewayDomain))
                {
                    networks.addElement("hyves");
                }
            }
        }
    }
    
    /**
     * Scans every "encoding=" segment of property and, for segments that start with format and
     * carry both width= and height=, appends a normalized "encoding=format&width=W&height=H"
     * string. For example, "encoding=jpeg&width=640&height=480 encoding=png" with format "jpeg"
     * adds "encoding=jpeg&width=640&height=480"; the png segment is skipped.
     */
    private static void addEncodings(String property, Vector encodings, String format)
    {
        int ind = 0;
        String segment;
        String width;
        String height;
        
        while (true)
        {
            ind = property.indexOf("encoding=", ind);
            if (ind == -1)
            {
                break;
            }
            // Nine is the length of "encoding=", so ind now points at the first character of the
            // segment's value.
            ind += 9;
            int segmentStart = ind;
            // The segment runs up to the next "encoding=" or to the end of the string; ind keeps
            // that next position for the following pass of the loop.
            ind = property.indexOf("encoding=", ind);
            if (ind == -1)
            {
                segment = property.substring(segmentStart).trim();
            }
            else
            {
                segment = property.substring(segmentStart, ind).trim();
            }
            // startsWith means a format such as "jpg" matches any segment whose value begins with
            // those letters, whatever follows.
            if (segment.startsWith(format))
            {
                //Read in the width and height also
                int widthStart = segment.indexOf("width=");
                // A segment missing either key is skipped entirely rather than added with an empty
                // size.
                int heightStart = segment.indexOf("height=");
                if (widthStart != -1 && heightStart != -1)
                {
                    // Offsets 6 and 7 skip "width=" and "height="; readDigits stops at the first
                    // non-digit, so "640&height" gives "640".
                    width = readDigits(segment, widthStart + 6);
                    height = readDigits(segment, heightStart + 7);
                    encodings.addElement("encoding=" + format + "&width=" + width + "&height=" + height);
                }
            }
            // ind is -1 only when the last segment has been read, which ends the scan.
            if (ind != -1)
            {
                continue;
            }
            else
            {
                break;
            }
        }
    }
    
    /**
     * Returns snapshot encoding strings with a null first element ahead of them, or null when the
     * property is absent or probing fails. Parsed entries come from the property, preferring jpg,
     * then jpeg, then the format of currentEncoding; when none is parsed, a capture player's
     * source size is used to list scaled sizes.
     */
    public static String[] snapshotEncodings(AppController2 controller)
    {
        String enc = System.getProperty("video.snapshot.encodings");
        if (enc != null)
        {
            Player camera = null;
            try
            {
                int vWidth, vHeight;
                Vector encodings = new Vector();
                // "jpg" is looked for anywhere in the property, so a value such as "image/jpg"
                // also selects this branch even though its segments may not start with "jpg".
                if (enc.indexOf("jpg") != -1)
                {
                    addEncodings(enc, encodings, "jpg");
                }
                else if (enc.indexOf("jpeg") != -1)
                {
                    addEncodings(enc, encodings, "jpeg");
                }
                else
                {
                    // currentEncoding returns the value of one segment, such as
                    // "png&width=320&height=240"; the text before '&' is the format passed to
                    // addEncodings.
                    String current = currentEncoding();
                    if (current.indexOf("&") != -1)
                    {
                        addEncodings(enc, encodings, current.substring(0, current.indexOf("&")));   //substring portion of currentEncoding
                    }
                    else
                    {
                        addEncodings(enc, encodings, current.substring(0));
                    }
                }
                // A single parsed encoding is dropped; only the leading null entry is returned
                if (encodings.size() == 1)
                {
                    encodings.removeAllElements();
                    encodings.insertElementAt(null, 0);
                    String[] result = new String[encodings.size()];
                    encodings.copyInto(result);
                    return result;
                }
                else if (encodings.size() > 0)
                {
                    //Prepare the array
                    encodings.insertElementAt(null, 0);
                    String[] result = new String[encodings.size()];
                    encodings.copyInto(result);
                    return result;
                }
                else
                {
                    String[] result = null;
                    enc = currentEncoding();
                    try
                    {
                        try
                        {
                            // Some devices expose only the video capture locator, so image capture
                            // is tried first and video capture is the fallback; if both fail, the
                            // exception reaches the outer catch and null is returned.
                            camera = Manager.createPlayer("capture://image");
                        }
                        catch (Exception eimage)
                        {
                            // Fall back to capture://video
                            camera = Manager.createPlayer("capture://video");
                        }
                        camera.realize();
                        VideoControl videoControl = (VideoControl) camera.getControl("VideoControl");
                        if (videoControl != null)
                        {
                            // The video control must be put into a display mode before the source
                            // size can be read; hiding it keeps the probe from showing on the
                            // canvas.
                            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, controller.getCanvas());
                            videoControl.setVisible(false);
                            vWidth = videoControl.getSourceWidth();
                            vHeight = videoControl.getSourceHeight();
                            // dim is the longer side and drives both scaling loops below, so the
                            // limits apply to the larger dimension.
                            int dim = (vHeight > vWidth) ? vHeight : vWidth;
                            int width = vWidth;
                            int height = vHeight;
                            // The source size is always the first entry of this list, before the
                            // scaled ones.
                            encodings.addElement("encoding=" + enc + "&width=" + vWidth + "&height=" + vHeight);
                            /*
                             * Assume the video cam can handle bigger sizes.
                             * Upscale from it
                             */
                            int upDim = dim;
                            // Doubling continues while the longer side stays at or under 640. For
                            // a 160x120 source: 320x240 and 640x480 are added, then 1280x960
                            // exceeds the limit and the loop ends.
                            while (upDim <= 640)
                            {
                                width *= 2;
                                height *= 2;
                                upDim *= 2;
                                if (upDim <= 640)
                                {
                                    encodings.addElement("encoding=" + enc + "&width=" +
                                            width + "&height=" + height);
                                }
                            }
                            /*
                             * Add downscales also, starting again from the source size
                             */
                            while (dim >= 160)
                            {
                                vWidth /= 2;
                                vHeight /= 2;
                                dim /= 2;
                                // Halving keeps sizes whose longer side stays at least 160. For a
                                // 640x480 source: 320x240 and 160x120 are added, then 80x60 falls
                                // below and the loop ends.
                                if (dim >= 160)
                                {
                                    encodings.addElement("encoding=" + enc + "&width=" +
                                            vWidth + "&height=" + vHeight);
                                }
                            }
                            // The list holds at least the source size here, so this branch returns
                            // whenever the video control was found.
                            if (encodings.size() > 0)
                            {
                                encodings.insertElementAt(null, 0);
                                result = new String[encodings.size()];
                                encodings.copyInto(result);
                                return result;
                            }
                        }
                    }
                    catch (IOException ioe)
                    {
                    }
                    catch (MediaException me)
                    {
                    }
                    finally
                    {
                        // The probe player is closed on every path out of this block, including
                        // the return inside it, so the camera is not held after the list is built.
                        if (camera != null)
                        {
                            try
                            {
                                camera.close();
                            }
                            catch (Exception ex)
                            {
                                // A failure while closing the probe replaces whatever result was
                                // being returned with null.
                                return null;
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any unexpected exception during parsing or probing yields null instead of a
                // partial list.
                return null;
            }
        }
        return null;
    }
    
    /**
     * Only "audio/midi" and "audio/amr" can return true; other types, and a null type whose equals
     * call throws, return false. A supported type also needs at least one protocol other than
     * "capture", as playback must not rely on a capture locator.
     */
    public static boolean isMediaSupported(String type)
    {
        try
        {
            boolean supported = false;
            if (type.equals("audio/midi"))
            {
                String[] content = Manager.getSupportedContentTypes(null);
                if (content != null)
                {
                    for (int i = 0; i < content.length; i++)
                    {
                        if (content[i].equals("audio/midi"))
                        {
                            supported = true;
                            break;
                        }
                    }
                }
            }
            else if (type.equals("audio/amr"))
            {
                // hasAmrSupport with a null protocol checks all protocols, and may record "audio"
                // as the capture type when only the generic "audio" entry is found.
                supported = hasAmrSupport(null);
            }
            if (supported)
            {
                String[] protocols = Manager.getSupportedProtocols(type);
                if (protocols != null && protocols.length > 0)
                {
                    for (int i = 0; i < protocols.length; i++)
                    {
                        // The first protocol that is not "capture" decides the result; a type
                        // offered only through capture returns false.
                        if (!protocols[i].equals("capture"))
                        {
                            return true;
                        }
                        else
                        {
                            continue;
                        }
                    }
                    return false;
                }
                else
                {
                    return false;
                }
            }
            return false;
        }
        catch (RuntimeException re)
        {
        }
        return false;
    }
    
    /**
     * Looks for "audio/amr" among the content types for protocol (null means all protocols). An
     * exact "audio/amr" wins and, for the "capture" protocol, is recorded as the capture type.
     * Otherwise a generic "audio" entry counts as support and records "audio" as the capture type,
     * whatever the protocol.
     */
    private static boolean hasAmrSupport(String protocol)
    {
        boolean amrFound = false, audioFound = false;
        String[] content = Manager.getSupportedContentTypes(protocol);
        if (content != null)
        {
            for (int i = 0; i < content.length; i++)
            {
                // The generic "audio" entry is noted but the loop continues, since a later
                // "audio/amr" entry takes precedence over it.
                if (!content[i].equals("audio"))
                {
                    if (content[i].equals("audio/amr"))
                    {
                        amrFound = true;
                        if (protocol != null && protocol.equals("capture"))
                        {
                            AppController.getInstance().setAudioCaptureType(content[i]);
                        }
                        break;
                    }
                }
                else
                {
                    audioFound = true;
                }
            }
            if (amrFound || audioFound)
            {
                // Reached with amrFound false only when a generic "audio" entry was seen, so this
                // branch returns true.
                if (!amrFound && audioFound)
                {
                    AppController.getInstance().setAudioCaptureType("audio");
                    return true;
                }
                return amrFound;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Support is judged by the content types MMAPI reports for the capture protocol; a
     * RuntimeException while asking is treated as no support.
     */
    public static boolean isCaptureSupported()
    {
        try
        {
            return hasAmrSupport("capture");
        }
        catch (RuntimeException re)
        {
        }
        return false;
    }
    
    /**
     * The bar is one border row in the top color followed by height - 1 gradient rows, so it fills
     * exactly height rows. The cached gradient is rebuilt only when height changes.
     */
    public static void drawSelectionBar(Graphics graphics, int x, int y, int width, int height)
    {
        if (barGradient == null || (barGradient.length != height - 1))
        {
            if (barGradient != null)
            {
                barGradient = null;
            }
            barGradient = makeGradient(0xFF9900, 0xFF6600, height - 1);
        }
        // The border color is passed to drawGradientBars, which draws it on the first row and
        // shifts the gradient down by one.
        drawGradientBars(graphics, x, y, width, height, 0xCD3400, barGradient);
    }
    
    /**
     * Same layout as drawSelectionBar but with a blue gradient and its own cache, and a width
     * clamped so the bar stops at the canvas width minus BaseScreen's menu depth.
     */
    public static void drawDarkBar(Graphics graphics, int x, int y, int width, int height)
    {
        if (darkBarGradient == null || (darkBarGradient.length != height - 1))
        {
            if (darkBarGradient != null)
            {
                darkBarGradient = null;
            }
            darkBarGradient = makeGradient(0x6699CC, 0x336699, height - 1);
        }
        if (width > AppController.getCanvasWidth() - BaseScreen.getMenuDepth())
        {
            width = AppController.getCanvasWidth() - BaseScreen.getMenuDepth();
        }
        drawGradientBars(graphics, x, y, width, height, 0x336699, darkBarGradient);
    }
    
    /**
     * For example, passing mediumPlainFont falls to the last branch and returns
     * mediumPlainFont.getBaselinePosition(), since no stored baseline exists for it.
     */
    public static int getBaseline(Font font)
    {
        int baseline = MediaHelper.defaultBaseline;
        // Fonts are compared by identity, so only the shared instances above map to their
        // baselines. Any other font, such as the medium ones, gets its own baseline.
        if (font != MediaHelper.defaultFont)
        {
            if (font == MediaHelper.boldFont)
            {
                baseline = MediaHelper.boldBaseline;
            }
            else if (font == MediaHelper.largePlainFont)
            {
                baseline = MediaHelper.largePlainBaseline;
            }
            else if (font == MediaHelper.largeBoldFont)
            {
                baseline = MediaHelper.largeBoldBaseline;
            }
            else if (font == MediaHelper.smallPlainFont)
            {
                baseline = MediaHelper.smallPlainBaseline;
            }
            else if (font == MediaHelper.smallBoldFont)
            {
                baseline = MediaHelper.smallBoldBaseline;
            }
            else
            {
                baseline = font.getBaselinePosition();
            }
        }
        return baseline;
    }
    
    /**
     * Interpolates each channel of two ARGB colors in 8.8 fixed point, giving shades entries that
     * start at src. For example, 0xFF9900 to 0xFF6600 in 3 shades: green steps by ((0x66 - 0x99)
     * << 8) / 2 = -6528, so the entries are 0xFF9900, 0xFF7F00 and 0xFF6600.
     */
    public static final int[] makeGradient(int src, int dest, int shades)
    {
        // A non-positive count becomes 2, so the result holds at least the start and end colors.
        if (shades <= 0)
        {
            shades = 2;
        }
        int[] gradient = new int[shades];
        int max = shades - 1;
        int opStart = src >>> 24;
        int opEnd = dest >>> 24;
        // Steps are computed in 8.8 fixed point so that small per-row changes accumulate instead
        // of rounding to zero on each row; division truncates toward zero, so the last shade can
        // fall slightly short of dest.
        int opStep = ((opEnd - opStart) << 8) / max;
        int op = opStart << 8;
        int rStart = (src >>> 16) & 0xFF;
        int rEnd = (dest >>> 16) & 0xFF;
        int r = rStart << 8;
        int rStep = ((rEnd - rStart) << 8) / max;
        int bStart = (src) & 0xFF;
        int bEnd = (dest) & 0xFF;
        int bStep = ((bEnd - bStart) << 8) / max;
        int b = bStart << 8;
        int gStart = (src >>> 8) & 0xFF;
        int gEnd = (dest >>> 8) & 0xFF;
        int gStep = ((gEnd - gStart) << 8) / max;
        int g = gStart << 8;
        // The first entry is src exactly, including its alpha, while later entries are rebuilt
        // from the interpolated channels.
        gradient[0] = src;
        for (int i = 1; i < shades; i++)
        {
            g += gStep;
            op += opStep;
            b += bStep;
            r += rStep;
            int val = ((op << 16) & 0xFF000000); //Move alpha component into the top byte
            val |= ((r << 8) & 0xFF0000);        //Red component. Shift left by 8, then mask
            val |= (g & 0xFF00);                 //Green. No need to shift
            val |= (b >>> 8);                    //Blue. Shift right by 8
            gradient[i] = val;
        }
        return gradient;
    }
    
    /**
     * Draws one vertical line per gradient entry, starting at x, so the colors change across the
     * width. Type 0 is a grey ramp and any other type is orange; each type keeps its own cached
     * array in a static field.
     */
    public static void drawVerticalGradient(Graphics g, int x, int y, int width, int height, int type)
    {
        int startColor, endColor;
        int[] grad = null;
        if (type == 0)
        {
            startColor = 0x777777;
            endColor = 0x999999;
            grad = gradientRowsA;
        }
        else
        {
            startColor = 0xFF6600;
            endColor = 0xFF9900;
            grad = gradientRowsB;
        }
        
        if (grad == null || (grad.length != (width - 1)))
        {
            if (grad != null)
            {
                if (type == 0)
                {
                    gradientRowsA = null;
                }
                else
                {
                    gradientRowsB = null;
                }
            }
            // The new gradient has width entries, one per column of the area.
            grad = makeGradient(startColor, endColor, width);
        }
        if (type == 0)
        {
            gradientRowsA = grad;
        }
        else
        {
            gradientRowsB = grad;
        }
        int i;
        // Each column line spans height rows, from y to y + height - 1.
        for (i = 0; i < grad.length; i++)
        {
            g.setColor(grad[i]);
            g.drawLine(x + i, y, x + i, y + height - 1);
        }
    }
    
    /**
     * Fills one horizontal line per gradient entry; the number of rows comes from the gradient's
     * length, not from height. 0xFFFFFFFF means no border: rows then start at y. Any other value
     * draws a border line at y and moves the gradient rows down by one.
     */
    public static void drawGradientBars(Graphics graphics, int x, int y, int width, int height, int borderColor, int[] gradient)
    {
        int h;
        if (borderColor != 0xFFFFFFFF)
        {
            graphics.setColor(borderColor);
            graphics.drawLine(x, y, x + width - 1, y);
        }
        for (int i = 0; i < gradient.length; i++)
        {
            h = y + i;
            graphics.setColor(gradient[i]);
            // With a border the rows are offset by one so the gradient does not overwrite the
            // border line.
            if (borderColor != 0xFFFFFFFF)
            {
                graphics.drawLine(x, h + 1, x + width - 1, h + 1);
            }
            else
            {
                graphics.drawLine(x, h, x + width - 1, h);
            }
        }
    }
    
    /**
     * Draws the orange gradient from the top row and puts the border color on the last row, the
     * reverse of drawSelectionBar. With height 20, gradient rows fill y to y + 18 and the border
     * line is y + 19.
     */
    public static void drawGradientRows(Graphics graphics, int x, int y, int width, int height)
    {
        if (barGradient == null || (barGradient.length != height - 1))
        {
            if (barGradient != null)
            {
                barGradient = null;
            }
            barGradient = makeGradient(0xFF9900, 0xFF6600, height - 1);
        }
        int i;
        for (i = 0; i < barGradient.length; i++)
        {
            graphics.setColor(barGradient[i]);
            graphics.drawLine(x, y + i, x + width - 1, y + i);
        }
        // After the loop i equals the gradient length, so this line lands just below the last
        // gradient row.
        graphics.setColor(0xCD3400);
        graphics.drawLine(x, y + i, x + width - 1, y + i);
    }
    
    /**
     * An unbordered block uses height shades with no border row; a bordered block uses height - 1
     * shades and draws its top line in the end color dest, so both fill height rows.
     */
    public static void drawGradientBlock(Graphics graphics, int x, int y, int width, int height, int src, int dest, boolean bordered)
    {
        if (!bordered)
        {
            int[] gradient = makeGradient(src, dest, height);
            MediaHelper.drawGradientBars(graphics, x, y, width, height, 0xFFFFFFFF, gradient);
        }
        else
        {
            int[] gradient = makeGradient(src, dest, height - 1);
            MediaHelper.drawGradientBars(graphics, x, y, width, height, dest, gradient);
        }
    }
    
    /**
     * Labels are loaded from Resources on first use and kept for later calls; key must lie between
     * 0 and 11, since the array holds 12 entries.
     */
    public static String getKeyName(int key)
    {
        if (keyLabels == null)
        {
            keyLabels = new String[12];
            keyLabels[0] = Resources.getText((short) 114);
            keyLabels[1] = Resources.getText((short) 113);
            keyLabels[2] = Resources.getText((short) 117);
            keyLabels[3] = Resources.getText((short) 110);
            keyLabels[4] = Resources.getText((short) 118);
            keyLabels[5] = Resources.getText((short) 116);
            keyLabels[6] = Resources.getText((short) 115);
            keyLabels[7] = Resources.getText((short) 111);
            keyLabels[8] = Resources.getText((short) 121);
            keyLabels[9] = Resources.getText((short) 120);
            keyLabels[10] = Resources.getText((short) 119);
            keyLabels[11] = Resources.getText((short) 112);
        }
        // A key outside 0 to 11 throws ArrayIndexOutOfBoundsException.
        return keyLabels[key];
    }
    
    /**
     * Clears the name first so getCurrentName reports nothing even when no player exists.
     */
    public void releasePlayer()
    {
        currentName = null;
        if (player != null)
        {
            // deallocate then close frees the media resources and ends the player's life; a player
            // that is already closed is only dropped.
            if (player.getState() != Player.CLOSED)
            {
                player.deallocate();
                player.close();
            }
            // Nulling the static field lets playMedia and startPlayer see that no sound is loaded.
            player = null;
        }
    }
    
    /**
     * The match is a case-insensitive substring test anywhere in path, so "photo.JPEG" gives "jpg"
     * and a path with none of the three names gives "png".
     */
    public static String getImageExtension(String path)
    {
        if (path.toLowerCase().indexOf("jpg") != -1 || path.toLowerCase().indexOf("jpeg") != -1)
        {
            return "jpg";
        }
        if (path.toLowerCase().indexOf("gif") != -1)
        {
            return "gif";
        }
        return "png";
    }
    
    /**
     * Returns null only for exactly "audio", the generic capture type, and "amr" for anything
     * else, including "audio/amr".
     */
    public static String getAudioExtension(String path)
    {
        if (!path.equals("audio/amr") && path.equals("audio"))
        {
            return null;
        }
        return "amr";
    }
    
    /**
     * Prefers the live value from ScrollableField once it is ready; otherwise the stored setting
     * is used, with 0 or missing settings mapped to 1.
     */
    public static int getChatFontSize()
    {
        if (ScrollableField.isReady())
        {
            return ScrollableField.getLastIndex();
        }
        else
        {
            int height = 1;
            if (Resources.getSettings() != null)
            {
                height = Resources.getSettings().chatFontSize;
            }
            return (height == 0) ? 1 : height;
        }
    }
    
    /**
     * Same fallback as getChatFontSize, but reading BaseScreen and the menu font setting.
     */
    public static int getMenuFontSize()
    {
        if (BaseScreen.isReady())
        {
            return BaseScreen.getFontSize();
        }
        else
        {
            int height = 1;
            if (Resources.getSettings() != null)
            {
                height = Resources.getSettings().menuFontSize;
            }
            return (height == 0) ? 1 : height;
        }
    }
    
    /**
     * Size codes 1, 2 and 3 map to small, medium and large; any other code returns null, so
     * callers must pass one of those three.
     */
    public static Font getPlainFont(int fontType)
    {
        Font font;
        switch (fontType)
        {
        case 1:
            font = smallPlainFont;
            break;
        case 2:
            font = mediumPlainFont;
            break;
        case 3:
            font = largePlainFont;
            break;
        default:
            font = null;
            break;
        }
        return font;
    }
    
    /**
     * Bold counterpart of getPlainFont with the same codes and the same null result for other
     * values.
     */
    public static Font getBoldFont(int fontType)
    {
        Font font;
        switch (fontType)
        {
        case 1:
            font = smallBoldFont;
            break;
        case 2:
            font = mediumBoldFont;
            break;
        case 3:
            font = largeBoldFont;
            break;
        default:
            font = null;
            break;
        }
        return font;
    }
    
    /**
     * Runs on the player's event thread; stopping, ending, failing or losing the device all clear
     * the playing flag so startPlayer can start again.
     */
    public void playerUpdate(Player source, String event, Object evtData)
    {
        if (event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.ERROR) ||
                event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.DEVICE_UNAVAILABLE))
        {
            playing = false;
            // Only the player in use is released: a replaced player's late STOPPED leaves the new one.
            if (stopOnEnd && source == player)
            {
                stopOnEnd = false;
                releasePlayer();
            }
        }
    }
    
    /**
     * Loads the sound only when a sound extension is configured; otherwise startPlayer plays the
     * alert tone and the volume setting finds no player to act on.
     */
    public void playWithVolume(String soundName, int volume)
    {
        // Set before loading so that the end event of this playback releases the player.
        stopOnEnd = true;
        if (AppController.getInstance().getSoundExtension() != null)
        {
            playMedia(soundName);
        }
        // Volume is applied before start so the sound does not begin at the previous level.
        setVolume(volume);
        startPlayer();
    }
    
    /**
     * MMAPI volume levels run from 0 to 100; a player without a VolumeControl ignores the call.
     */
    public void setVolume(int volume)
    {
        if (player != null)
        {
            VolumeControl vol = (VolumeControl) player.getControl("VolumeControl");
            if (vol != null)
            {
                vol.setLevel(volume);
            }
        }
    }
    
    /**
     * Builds a table of device facts for the caller: vendor and model strings with fallbacks when
     * absent, the key codes for the soft keys, the four directions and OK as Integer values, and
     * the platform properties or an empty string.
     */
    public Hashtable getDeviceProperties()
    {
        String vendor, model, platform;
        Hashtable properties = new Hashtable(10);
        String vendorProperty = Quabedor.getVendor();
        String modelProperty = Quabedor.getModel();
        String platformProperty = Quabedor.getPlatformProperties();
        // Fallback values used when the vendor or model lookup returns null.
        vendor = "Other";
        model = "Cldc11Midp2SmallMmapiPdaapi";
        if (vendorProperty != null)
        {
            vendor = vendorProperty.trim();
        }
        properties.put("vendor", vendor);
        if (modelProperty != null)
        {
            model = modelProperty.trim();
        }
        properties.put("model", model);
        // Key codes are wrapped in Integer because Hashtable holds objects only.
        properties.put("LSK", new Integer(Quabedor.getLeftSoftKey()));
        properties.put("RSK", new Integer(Quabedor.getRightSoftKey()));
        properties.put("RIGHT", new Integer(Quabedor.getRightKey()));
        properties.put("LEFT", new Integer(Quabedor.getLeftKey()));
        properties.put("UP", new Integer(Quabedor.getUpKey()));
        properties.put("DOWN", new Integer(Quabedor.getDownKey()));
        properties.put("OK", new Integer(Quabedor.getOkKey()));
        if (platformProperty != null)
        {
            platform = platformProperty.trim();
        }
        else
        {
            platform = "";
        }
        properties.put("Properties", platform);
        return properties;
    }
    
    /**
     * Returns the value of one "encoding=" segment, preferring jpg, then jpeg, then png, each
     * either bare or with the "image/" prefix; without those formats the first segment is used.
     * The property must be present, as enc is dereferenced without a check.
     */
    public static String currentEncoding()
    {
        String enc = System.getProperty("video.snapshot.encodings");
        String prefix = "encoding=";
        int ind = enc.indexOf(prefix);
        // The outer tests look for the format name anywhere; the inner lookups then find the
        // segment that actually starts with it.
        if (enc.indexOf("jpg") != -1)
        {
            ind = enc.indexOf(prefix + "jpg");       //Get encoding=jpg
            if (ind == -1)
            {
                ind = enc.indexOf(prefix + "image/jpg");
            }
        }
        else if (enc.indexOf("jpeg") != -1)
        {
            ind = enc.indexOf(prefix + "jpeg");
            if (ind == -1)
            {
                ind = enc.indexOf(prefix + "image/jpeg");
            }
        }
        else if (enc.indexOf("png") != -1)
        {
            ind = enc.indexOf(prefix + "png");
            if (ind == -1)
            {
                ind = enc.indexOf(prefix + "image/png");
            }
        }
        
        // The value ends at the next "encoding=" or at the end of the string. For example,
        // "encoding=jpg&width=640 encoding=png" returns "jpg&width=640".
        int nextInd = enc.indexOf(prefix, ind + prefix.length());
        if (nextInd == -1)
        {
            return enc.substring(ind + prefix.length()).trim();
        }
        else
        {
            return enc.substring(ind + prefix.length(), nextInd).trim();
        }
    }
    
    /**
     * Keeps the left 1/factor of the image at full height: the original is drawn at the origin
     * into a narrower image and its right part is clipped. factor must be at least 1 and no larger
     * than the width, or the new width is zero or the division fails.
     */
    public static Image cropToLeftPart(Image image, int factor)
    {
        if (image != null)
        {
            int height = image.getHeight();
            Image scaled = Image.createImage(image.getWidth() / factor, height);
            Graphics gfx = scaled.getGraphics();
            gfx.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            return scaled;
        }
        return null;
    }
    
    // Loads the online icon of a network once and caches it
    public static Image getNetworkIcon(String network)
    {
        // A cache miss loads the PNG named for the network; keys not listed fall back to
        // "xmpponline".
        if (imageCache.get(network) == null)
        {
            Image icon;
            if (network.equals("quabedor"))
            {
                icon = loadIcon("nimbuzzonline");
            }
            else if (network.equals("aim"))
            {
                icon = loadIcon("aimonline");
            }
            else if (network.equals("icq"))
            {
                icon = loadIcon("icqonline");
            }
            else if (network.equals("live"))
            {
                icon = loadIcon("msnonline");
            }
            else if (network.equals("gtalk"))
            {
                icon = loadIcon("gtalkonline");
            }
            else if (network.equals("yahoo"))
            {
                icon = loadIcon("yahooonline");
            }
            else if (network.equals("skype"))
            {
                icon = loadIcon("skypeonline");
            }
            else if (network.equals("hyves"))
            {
                icon = loadIcon("hyvesonline");
            }
            else if (network.equals("gadugadu"))
            {
                icon = loadIcon("gadugaduonline");
            }
            else if (network.equals("myspace"))
            {
                icon = loadIcon("myspaceonline");
            }
            else if (network.equals("facebook"))
            {
                icon = loadIcon("facebookonline");
            }
            else if (network.equals("twitter"))
            {
                icon = loadIcon("twitteronline");
            }
            else
            {
                icon = loadIcon("xmpponline");
            }
            // Only a loaded icon is cached, so a missing resource is looked up again on the next
            // call.
            if (icon != null)
            {
                imageCache.put(network, icon);
            }
            return icon;
        }
        else
        {
            return (Image) imageCache.get(network);
        }
    }
    
    /**
     * Maps network keys to the names shown to the user; "gtalk" and "google" share one name, and
     * an unknown key is returned unchanged.
     */
    public static String getNetworkDisplayName(String network)
    {
        String name;
        if (network.equals("quabedor"))
        {
            name = "Quabedor";
        }
        else if (network.equals("aim"))
        {
            name = "AIM/MobileMe";
        }
        else if (network.equals("icq"))
        {
            name = "ICQ";
        }
        else if (network.equals("live"))
        {
            name = "Windows Live Messenger";
        }
        else if (network.equals("gtalk") || network.equals("google"))
        {
            name = "Google Talk";
        }
        else if (network.equals("yahoo"))
        {
            name = "Yahoo!";
        }
        else if (network.equals("skype"))
        {
            name = "Skype";
        }
        else if (network.equals("hyves"))
        {
            name = "Hyves";
        }
        else if (network.equals("gadugadu"))
        {
            name = "Gadu-Gadu";
        }
        else if (network.equals("myspace"))
        {
            name = "MySpace";
        }
        else if (network.equals("facebook"))
        {
            name = "Facebook";
        }
        else if (network.equals("twitter"))
        {
            name = "Twitter";
        }
        else if (network.equals("buzznim"))
        {
            name = "Buzznim";
        }
        else if (network.equals("buzzaa"))
        {
            name = "Buzzaa";
        }
        else
        {
            name = network;
        }
        return name;
    }
    
    /**
     * Loaded once on first use; if the resource is missing, the null result leaves the next call
     * to try again.
     */
    public static Image getWaitImage()
    {
        if (waitImage == null)
        {
            waitImage = loadIcon("dialog-wait");
        }
        return waitImage;
    }
    
    /**
     * The language from Resources is read once and cached; selectLanguage overwrites the cache
     * when the user picks another.
     */
    public static String getLocale()
    {
        if (locale == null)
        {
            locale = Resources.getLanguage();
        }
        return locale;
    }
    
    public static String getDownloadUrl()
    {
        if (languageList != null)
        {
            // currentIndex must lie within languageList, or elementAt throws. Each entry is a
            // String array: index 1 is used as the language code and index 3 is returned as the
            // selected value.
            String[] sel = (String[]) languageList.elementAt(currentIndex);
            return sel[3];
        }
        return "";
    }
    
    /**
     * Applies the entry at currentIndex: Resources gets the language code from index 1,
     * selectedIndex records the choice, and the cached locale is updated so getLocale returns the
     * new code without reading Resources.
     */
    public static void selectLanguage()
    {
        if (languageList != null)
        {
            String[] sel = (String[]) languageList.elementAt(currentIndex);
            Resources.setLanguage(sel[1]);
            selectedIndex = currentIndex;
            locale = sel[1];
        }
    }
    
    /**
     * Support is judged only by the presence of the system property, not by its content.
     */
    public static boolean isSnapshotSupported()
    {
        if (System.getProperty("video.snapshot.encodings") == null)
        {
            return false;
        }
        return true;
    }
    
    /**
     * A second cache holding TextUtil.transformImage of the plain network icon, so the
     * transformation runs once per network. A null result is not stored and is retried next time.
     */
    public static Image getNetworkIconCached(String network)
    {
        if (networkImageCache.get(network) == null)
        {
            Image icon = TextUtil.transformImage(getNetworkIcon(network));
            if (icon != null)
            {
                networkImageCache.put(network, icon);
            }
            return icon;
        }
        else
        {
            return (Image) networkImageCache.get(network);
        }
    }
    
    /**
     * Loads "/" + name + ".png"; an IOException yields null, which callers treat as no icon.
     */
    public static Image loadIcon(String name)
    {
        try
        {
            return Quabedor.loadImage("/" + name + ".png");
        }
        catch (IOException ioe)
        {
        }
        return null;
    }
    
    /**
     * Collects the run of ASCII digits starting at start and stops at the first other character or
     * the end. For example, "640&height=480" from 0 gives "640", and a non-digit at start gives
     * "".
     */
    public static String readDigits(String text, int start)
    {
        char c;
        StringBuffer buf = new StringBuffer();
        while (start < text.length())
        {
            c = text.charAt(start);
            if (c >= '0' && c <= '9')
            {
                buf.append(c);
            }
            else
            {
                break;
            }
            start++;
        }
        return buf.toString();
    }
    
    /**
     * Picks the static itemHeight from the screen size and, on one platform, replaces the static
     * baselines; since these are static, each new instance overwrites them for all users.
     */
    public MediaHelper()
    {
        // Screens wider than 320 get rows of 32. Otherwise, a width or height between 129 and 320
        // gives 20, so 240x320 gets 20, and a 128x128 screen gets 16.
        if (AppController.getInstance().getScreenWidth() <= 320 && AppController.getInstance().getScreenWidth() <= 320)
        {
            if (320 >= AppController.getInstance().getScreenWidth() && AppController.getInstance().getScreenWidth() > 128 ||
                    320 >= AppController.getInstance().getScreenHeight() && AppController.getInstance().getScreenHeight() > 128)
            {
                itemHeight = 20;
            }
            else
            {
                itemHeight = 16;
            }
        }
        else
        {
            itemHeight = 32;
        }
        if (AppController.getInstance().getPlatform() != null)
        {
            if (AppController.getInstance().getPlatform().toLowerCase().startsWith("nokia6230i"))
            {
                // On this platform baselines are set to three quarters of each font's height
                // instead of the values the fonts report; the small plain font is raised one more
                // pixel.
                defaultBaseline = defaultFont.getHeight() * 3 / 4;
                boldBaseline = boldFont.getHeight() * 3 / 4;
                smallPlainBaseline = (smallPlainFont.getHeight() * 3 / 4) - 1;
                smallBoldBaseline = smallBoldFont.getHeight() * 3 / 4;
                largePlainBaseline = largePlainFont.getHeight() * 3 / 4;
                largeBoldBaseline = largeBoldFont.getHeight() * 3 / 4;
            }
        }
    }
}
