package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A shared location on a map (job 29): the map screen loads the stand-in's picture of the place
 * for its size and zoom; up zooms in, down zooms out, Back closes it.
 */
public class MapTest {
    static Object get(Object screen, String name) throws Exception {
        // Looks the field up on MapScreen only.
        Field f = MapScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    /** Waits until the screen shows a map image other than before; returns it. */
    static Image newMap(MapScreen screen, Image before) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Image image = (Image) get(screen, "mapImage");
            // A new image counts only once its item is set and the loader thread has ended, so the
            // next key never overlaps a load.
            if (image != null && image != before && get(screen, "mapImageItem") != null
                    && ((Thread) get(screen, "loaderThread")).getState() == Thread.State.TERMINATED) {
                return image;
            }
            Thread.sleep(30);
        }
        throw new AssertionError("no new map");
    }

    @Test
    public void aLocationOpensOnAMapThatZoomsInAndOut() throws Exception {
        String user = Peer.newName("map");
        Peer.createAccount(user, "secret");
        Phone.login(user, "secret");
        BaseScreen roster = Phone.waitForScreen(RosterScreen.class, 10000);
        AppController2.getInstance().showMap("Alexanderplatz", "52.5219", "13.4132", "23");
        MapScreen map = (MapScreen) Phone.waitForScreen(MapScreen.class, 3000);

        Image first = newMap(map, null);
        String url = (String) get(map, "mapUrl");
        // Ends at "w=" because the width that follows depends on the screen.
        assertTrue(url, url.startsWith("http://services.chat.example/map/?lt=52.5219&lg=13.4132&a=23&w="));
        assertEquals(BaseScreen.screenWidth, first.getWidth());
        // The map opens at zoom 10.
        assertEquals(10, get(map, "zoomLevel"));

        Phone.action(Canvas.UP); // zoom in
        Image closer = newMap(map, first);
        assertEquals(11, get(map, "zoomLevel"));
        assertNotSame(first, closer);
        // From 11, two steps out give 9. Each waits for its image before the next key is pressed.
        Phone.action(Canvas.DOWN); // zoom out
        Image back = newMap(map, closer);
        Phone.action(Canvas.DOWN);
        newMap(map, back);
        assertEquals(9, get(map, "zoomLevel"));

        Phone.key(BaseScreen.softKeyRight); // Back
        assertTrue(Phone.waitForScreen(RosterScreen.class, 3000) == roster);
    }

    /** Up at the closest zoom (17) stays there, with the map it shows. */
    @Test
    public void zoomInStopsAtTheClosestLevel() throws Exception {
        String user = Peer.newName("mapz");
        Peer.createAccount(user, "secret");
        Phone.login(user, "secret");
        AppController2.getInstance().showMap("Alexanderplatz", "52.5219", "13.4132", "23");
        MapScreen map = (MapScreen) Phone.waitForScreen(MapScreen.class, 3000);
        Image shown = newMap(map, null);
        // Seven presses take the zoom from 10 to 17.
        for (int level = 11; level <= 17; level++) {
            Phone.action(Canvas.UP);
            shown = newMap(map, shown);
        }
        Phone.action(Canvas.UP); // at 17 already
        // No new image is expected, so a fixed pause stands in for newMap. The same image must
        // still be shown afterwards.
        Thread.sleep(500);
        assertEquals(17, get(map, "zoomLevel"));
        assertTrue(get(map, "mapImage") == shown);
    }
}
