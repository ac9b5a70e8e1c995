package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    /** A first start, with no language pack stored, asks for the language list (state 16). */
    @Test
    public void firstStartShowsTheStatusCanvasRetrievingLanguages() throws Exception {
        Phone.start();
        assertEquals(16, Phone.waitForState(16, 10000));
    }
}
