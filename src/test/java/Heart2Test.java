import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 5: the second MIDlet reads the kept settings before any canvas exists and asks for the portal. */
public class Heart2Test {
    @Test
    public void requestsThePortalUrl() throws Exception {
        Game.start("Heart2");
        assertTrue(Game.serverGot("device handle the following URL: http://dl.portal.example/ad/fwdkd.jsp"));
        assertTrue(MainCanvas.instance == null);
    }
}
