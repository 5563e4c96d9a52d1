import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Heart2 extends MIDlet {
    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
    }

    public void pauseApp() {
    }

    public void startApp()
            throws MIDletStateChangeException {
        // Settings are loaded first so stored credentials can be added to the query before the
        // browser request.
        MainCanvas.midlet = this;
        MainCanvas.loadSettings();
        String username = MainCanvas.loadSetting("usr");
        String password = MainCanvas.loadSetting("pwd");
        String url = "http://dl.portal.example/ad/fwdkd.jsp";
        if (username != null && password != null) {
            if(username.charAt(0) != '\u001F') {
                url += "?u=" + URLEncoder.encode(username, StandardCharsets.UTF_8) + "&p=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
            }
        }

        try {
            platformRequest(url);
            notifyDestroyed();
        } catch (ConnectionNotFoundException ex) {
            Alert alert = new Alert("");
            alert.setTimeout(3000);
            alert.setString("访问失败");
            Display.getDisplay(this).setCurrent(alert);
        }
    }
}
