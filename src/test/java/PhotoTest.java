/*
 * Drives the camera upload from the "fn photo" command to the server's acknowledgement, pressing
 * each form's soft keys through the listener that form registered. The tests run in name order
 * because they share state: a leaves the request body in the "photo" record store, b checks its
 * layout and clears the setting, c sets a "photo" address so the default network route is used,
 * and d backs out of the preview. The class setup connects once as city "s0a1" before any test
 * runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 9: "fn photo" (login.txt answers "<photo") opens the camera; the snapshot is named and
 * posted to the "photo" URL, the stand-in server's upload port, with the account ("usr", "pwd") of
 * heart.jad: directly (网络B), or (网络A, the default) through the "proxy" gateway, naming the host in
 * X-Online-Host (issue 16).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotoTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        // Clears the "photo" setting so test a starts with no photo address configured; b and c
        // clear it again when they finish.
        MainCanvas.saveSetting("photo", null);
        MainCanvas.cityId = "s0a1";
        MainCanvas.connect();
        assertTrue(Game.serverGot("recv: <login>s0a1"));
    }

    static Displayable current() {
        return MainCanvas.display.getCurrent();
    }

    static CommandListener listener() throws Exception {
        // The listener getter is not part of the public Displayable API, so it is looked up among
        // the declared methods and made accessible to reach the listener the current form set.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        return (CommandListener) listener.invoke(current());
    }

    /** Presses the command of that label on the form shown (the player's soft key). */
    static void press(String label) throws Exception {
        Displayable shown = current();
        // A new Command that carries only the label is passed, so the press is recognised by its
        // label and not by the Command object on the form.
        listener().commandAction(new Command(label, Command.OK, 1), shown);
        // Two frames let the display switch to whatever form the command opens before the next
        // lookup.
        Game.frames(2);
    }

    static TextField nameField() {
        // On the naming form the text field is item 0, so this cast only holds while that form is
        // current.
        return (TextField) ((Form) current()).get(0);
    }

    @Test
    public void a_photoIsTakenNamedSentAndAcknowledged() throws Exception {
        MainCanvas.sendCommand("fn photo");
        Game.until(() -> current() instanceof Form && "拍照".equals(current().getTitle()));
        press("拍照");
        // A two-character name is refused: the form stays up and its field label becomes the error
        // text giving the 4 to 16 range.
        nameField().setString("ab");
        press("确定");
        assertEquals("您输入的名字太短了(4~16字)！！！", nameField().getLabel());
        // Four characters is the shortest accepted length, so "abcd" moves on to the network form.
        nameField().setString("abcd");
        press("确定");
        javax.microedition.lcdui.ChoiceGroup network = (javax.microedition.lcdui.ChoiceGroup) ((Form) current()).get(0);
        // Item 0 of the network form is the route choice, and index 1 picks the direct connection;
        // test c keeps the default and goes through the gateway.
        network.setSelectedIndex(1, true);
        press("发送");
        assertTrue(Game.serverGot("photo: user tester, name abcd, png "));
        // The upload is finished once the canvas is back, loading is -1 and a MenuPanel (the
        // acknowledgement) is on top.
        Game.until(() -> current() == MainCanvas.instance && MainCanvas.loadingState == -1
            && MainCanvas.panels.size() > 0 && MainCanvas.panels.lastElement() instanceof MenuPanel);
    }

    @Test
    public void b_requestBodyLayout() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("photo", false);
        byte[] body = rs.getRecord(1);
        rs.closeRecordStore();
        // The body begins with the user, a 0x1d separator, the password, a 0x1a separator, the
        // name and a NUL terminator.
        byte[] head = "tester\u001dpw12\u001aabcd\0".getBytes("UTF-8");
        for (int i = 0; i < head.length; i++) {
            assertEquals(head[i], body[i]);
        }
        // The PNG length is two bytes, low byte first, each masked with 255 to drop the sign; for
        // example 0x34 then 0x12 gives 0x1234, which is 4660 bytes.
        int png = (body[head.length] & 255) | (body[head.length + 1] & 255) << 8;
        assertEquals(body.length - head.length - 2, png);
        // The image data must start with the PNG signature bytes right after the length.
        assertEquals("\u0089PNG", new String(body, head.length + 2, 4, "ISO-8859-1"));
        MainCanvas.saveSetting("photo", null);
    }

    /** Also for a "photo" address with no path after the host. */
    @Test
    public void c_theDefaultNetworkGoesThroughTheGateway() throws Exception {
        // The address has no path after host:port, which covers that case on the gateway route.
        MainCanvas.saveSetting("photo", "http://127.0.0.1:" + (Game.port + 1000));
        MainCanvas.sendCommand("fn photo");
        Game.until(() -> current() instanceof Form && "拍照".equals(current().getTitle()));
        press("拍照");
        nameField().setString("wxyz");
        press("确定");
        press("发送");
        // The gateway sees the target host in the request and logs it with its port before the
        // upload itself is logged.
        assertTrue(Game.serverGot("photo: via gateway for 127.0.0.1:" + (Game.port + 1000)));
        assertTrue(Game.serverGot("photo: user tester, name wxyz, png "));
        Game.until(() -> current() == MainCanvas.instance && MainCanvas.loadingState == -1);
        MainCanvas.saveSetting("photo", null);
    }

    @Test
    public void d_backOnThePreviewClosesTheCamera() throws Exception {
        MainCanvas.sendCommand("fn photo");
        Game.until(() -> current() instanceof Form && "拍照".equals(current().getTitle()));
        // The listener is taken before "返回" is pressed, because afterwards the canvas is current
        // and the camera object could no longer be reached.
        PhotoUploader camera = (PhotoUploader) listener();
        press("返回");
        assertTrue(current() == MainCanvas.instance);
        assertEquals(Player.CLOSED, camera.cameraPlayer.getState());
    }
}
