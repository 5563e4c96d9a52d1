import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issues 5 and 13: the second MIDlet reads the kept settings before any canvas exists and asks for
 * the portal with the account of heart.jad.
 */
public class Heart2Test {
    @Test
    public void requestsThePortalUrl() throws Exception {
        Game.start("Heart2");
        assertTrue(Game.serverGot("device handle the following URL: http://dl.portal.example/ad/fwdkd.jsp?u=tester&p=pw12"));
        // No canvas was created.
        assertTrue(MainCanvas.instance == null);
    }

    @Test
    public void reservedCharactersInTheAccountStayInTheirValue() throws Exception {
        Game.start("Heart2");
        // Restored to null after the start so no other test finds this password.
        MainCanvas.saveSetting("pwd", "p&w=1 #2");
        ((Heart2) MainCanvas.midlet).startApp();
        MainCanvas.saveSetting("pwd", null);
        // Form encoding: "&" → %26, "=" → %3D, space → +, "#" → %23.
        assertTrue(Game.serverGot("device handle the following URL: http://dl.portal.example/ad/fwdkd.jsp?u=tester&p=p%26w%3D1+%232"));
    }
}
