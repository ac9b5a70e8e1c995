/*
 * Shows a map image fetched over HTTP for a place, at zoom levels 1 to 17 starting from 10. The
 * constructor builds a request URL that ends in "&z=" and starts a loader thread. run appends the
 * zoom level, downloads and decodes the image under loadLock, then calls reload so that
 * populateItems rebuilds the items. The keys and the menu call zoom, which steps the level and
 * starts another loader, while onClose cancels a load and, after a zoom, steps the level back.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Constructs screen displaying map.
 * 
 */
public class MapScreen extends BaseScreen implements Runnable {

    private String titleText;
    private String mapUrl;
    private String placeName;
    private LabelItem titleLabel;
    private ImageLabelItem mapImageItem;
    private Thread loaderThread;
    private InputStream inputStream;
    private Image previousImage;
    private Image mapImage;
    private final Object loadLock = new Object();
    /**
     * Sent as the last URL parameter; zoom keeps it within 1 to 17.
     */
    private int zoomLevel = 10;

    /**
     * Factor applied to the title label height when working out the map height to request.
     */
    private double labelScale = 1.3;
    /**
     * Set by onClose; run then puts previousImage back and clears this flag.
     */
    private boolean cancelled = false;
    private boolean zoomingIn = false;
    private boolean zoomingOut = false;
    /**
     * True only from construction until the first zoom, which clears it.
     */
    private boolean loading  = false;

    public void onRightSoftKey() {

        manager.hideBusy();

    }

    public void onLeftSoftKey() {
        
    }

    public void onFireKey() {
        
    }

    /**
     * Paints content.
     * @param g Graphics object used for drawing.
     */
    public void paintContent(Graphics g) {
        
    }

    public boolean onKeyPressed(int keyCode, int gameAction) {

        // Only direction keys zoom: UP that is not key 2 zooms in and DOWN that is not key 8 zooms
        // out, and both count as handled.
        if (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2) {

            zoom(true);

            return true;

        } else if (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {

            zoom(false);

            return true;

        }

        return false;

    }

    public void onDialogClosed(MenuItem menu) {

        // Actions 1 and 2 are the zoom in and zoom out entries that populateItems puts in the
        // menu.
        switch (menu.action) {

            case 1:
                zoom(true);

                break;

            case 2:
                zoom(false);

                return;

            default:
                break;

        }

    }

    public void onScrollChanged(int dialogId) {

        manager.updateView();

        switch (dialogId) {

            // 70 is the error that populateItems shows when there is no map. Closing it reloads,
            // or only hides the busy indicator while the first load is running.
            case 70:
                if (loading) {

                    manager.hideBusy();

                    break;

                }

                reload();

                return;

            default:
                break;

        }

    }

    public void onClose() {

        try {

            // After a zoom, the level step is undone so zoomLevel matches the image again; during
            // the first load nothing is undone and the busy view is hidden instead.
            loaderThread.interrupt();
            cancelled = true;
            manager.endBusy();
            
            if (!loading) {

                if (zoomingIn) {
                    
                    zoomLevel--;
                    
                }

                if (zoomingOut) {
                    
                    zoomLevel++;
                }
                
            } else {

                manager.hideBusy();
                
            }

            reload();

        } catch (Exception e) {
            
        }

    }

    private void zoom(boolean zoomIn) {

        // This clears the first-load state for good, and zoomingIn and zoomingOut record the step
        // that onClose may undo.
        loading = zoomingIn = zoomingOut = false;
        
        // Zooming in stops at 17, zooming out at 1. Example: in at level 17 or out at level 1
        // changes nothing and starts no thread.
        if (zoomIn && zoomLevel < 17) {
            
            zoomLevel++;
            zoomingIn = true;
            
        } else if (!zoomIn && zoomLevel > 1) {

            zoomLevel--;
            zoomingOut = true;
            
        }

        if (zoomingIn || zoomingOut) {

            loaderThread = new Thread(this);
            loaderThread.start();
            
        }

    }

    /**
     * Constructor.
     *
     * @param address Address.
     * @param latitude Latitude
     * @param longitude Longitude
     * @param accuracyText Accuracy
     */
    public MapScreen(String address, String latitude, String longitude, String accuracyText) {

        super();
        loading = true;
        placeName = address;
        int accuracy = 0;

        // Example: accuracy "23" gives 2.3, rounded up to 3, so 30; empty text keeps 0 and a title
        // without accuracy.
        if (!accuracyText.equals("")) {
            
            // Round the accuracy up to whole tens
            accuracy = (int) Math.ceil(Double.parseDouble(accuracyText) / 10.0) * 10;
            
        }

        titleText = TextUtil.wrapText(boldFont, screenWidth, AppController.getResource((short) 0));

        StringBuffer title = new StringBuffer(100);
        // Resource 348 names the place; with a positive accuracy it is replaced by 349, which
        // carries the place and the accuracy.
        title.append(AppController.getResource((short) 348, placeName));

        if (accuracy > 0) {

            title.setLength(0);
            title.append(AppController.getResource((short) 349, new String[]{placeName, String.valueOf(accuracy)}));
            
        }

        titleLabel = new LabelItem(0, 20, 6, 0, 2, 2, this, title.toString(), mainFont);
        SessionManager session = AppController.getNetworkInfo();

        // The host is "services." plus the session domain, and the height is what remains after
        // listTop, 1.3 title heights and the bottom bar. Example: 320 - 40 - 1.3 * 20 - 20 = 234.
        StringBuffer url = new StringBuffer(200);
        url.append("http://");
        url.append("services");
        url.append(".");
        url.append(session.getDomain());
        url.append("/map/");
        url.append("?lt=");
        url.append(latitude);
        url.append("&lg=");
        url.append(longitude);
        url.append("&a=");
        url.append(accuracyText);
        url.append("&w=");
        url.append(screenWidth);
        url.append("&h=");
        url.append((int) (screenHeight - listTop - titleLabel.getHeight() * labelScale - bottomBarHeight));
        url.append("&z=");

        // The stored URL has no zoom value; run appends the current level on each load.
        mapUrl = url.toString();

        zoomLevel = 10;
        loaderThread = new Thread(this);
        loaderThread.start();

    }

    public void run() {

        // One load at a time: a zoom pressed while a map loads waits for it and then loads the
        // level current then, so no two loads share the stream or the images.
        synchronized (loadLock) {

            // The shown image is kept so a cancelled load can fall back to it.
            previousImage = mapImage;

            try {

                manager.beginBusy();

                inputStream = Connector.
                        openInputStream(new StringBuffer().append(mapUrl).append(zoomLevel).toString());

                if (inputStream != null) {
                
                    // Replaces the image only when decoding succeeds; an IOException leaves the
                    // previous one in place.
                    mapImage = Image.createImage(inputStream);
                
                }

            } catch (IOException ie) {

            } finally {

                // Closed here, so a download that fails or cannot be read as an image is closed too.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                inputStream = null;
                manager.endBusy();

                // A cancel from onClose during the load puts the previous image back.
                if (cancelled) {

                    mapImage = previousImage;
                    cancelled = false;

                }
            }

            // The items are rebuilt after every load, whether or not it succeeded.
            reload();
        }
    }

    public void populateItems() {

        setMessage(titleText);
        
        // With an image, the title, the map and a menu follow: the zoom percentage, zoom in
        // (enabled below 17) and zoom out (enabled above 1).
        if (mapImage != null) {

            addItem(titleLabel);

            mapImageItem = new ImageLabelItem(screenWidth / 2, 17, 6, 4, 2, 0, this, mapImage);
            addItem(mapImageItem);

            if (mapImage != null) {
                // Maps the level to a percentage: (10 - 1) * 100 / 16 = 56 at the start level, 100
                // at level 17 and 0 at level 1.
                int percent = (int) ((zoomLevel - 1.0f) * 100 / 16);
                MenuItem[] menuItems = new MenuItem[3];
                
                
                menuItems[0] = new MenuItem(-1, new StringBuffer().append("[").append(percent).append("%]").toString(), null, false, false);
                menuItems[1] = new MenuItem(1, AppController.getResource((short) 97), null, zoomLevel < 17, false);
                menuItems[2] = new MenuItem(2, AppController.getResource((short) 98), null, zoomLevel > 1, false);

                setDialogs(menuItems);
            }

            setRightHint(AppController.getResource((short) 6));
            return;

        }

        // With no image at all, error 70 names the place; otherwise previousImage becomes the map
        // again.
        if (previousImage == null) {

            manager.
                    showError(70, null, AppController.getResource((short) 290, placeName), this);
            return;

        }

        mapImage = previousImage;

    }

    /**
     * Rebuilds the items from the current map image (or the error) and repaints.
     */
    private void reload() {

        reset();

    }
}
