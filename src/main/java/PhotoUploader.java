/*
 * Drives a camera capture and a photo upload through a chain of LCDUI forms. startCamera shows a
 * live preview, and the capture command takes a 160x120 PNG snapshot and opens a naming form. A
 * name of at least 4 characters leads to a network choice form, and send packs the credentials,
 * name and image into one byte packet, then starts run on a new thread to POST it. The state field
 * records which form is showing and decides where the back command returns. uploadData is built
 * once and reused when a failed upload reopens the network form.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class PhotoUploader implements CommandListener, Runnable {
  public Form form;
  public TextField nameField;
  public ChoiceGroup networkChoice;
  public Player cameraPlayer;
  public VideoControl videoControl = null;
  /**
   * PNG bytes of the last capture.
   */
  public byte[] snapshotBytes;
  public String photoName;
  /**
   * 0 after startCamera, 1 while the naming form shows, 2 while the network form shows.
   */
  public byte state;
  /**
   * Upload packet, built on the first send and kept for retries.
   */
  public byte[] uploadData;
  /**
   * 0 sends through the proxy; any other value connects directly.
   */
  public int networkIndex;

  public final void startCamera() {
    try {
      // Any failure from here on closes the player if it was created and returns to the main
      // canvas with an error message.
      this.cameraPlayer = Manager.createPlayer("capture://video");
      this.cameraPlayer.realize();
      this.videoControl = (VideoControl)this.cameraPlayer.getControl("VideoControl");
      if (this.videoControl != null) {
        this.form = new Form("拍照");
        Item preview;
        (preview = (Item)this.videoControl.initDisplayMode(0, (Object)null)).setLayout(3);
        this.form.append(preview);
        this.form.addCommand(new Command("拍照", 4, 1));
        this.form.addCommand(new Command("返回", 2, 1));
        this.form.setCommandListener(this);
        MainCanvas.setCurrent(this.form);
        this.cameraPlayer.start();
      }

      this.videoControl.setVisible(true);
    } catch (Exception e) {
      if (this.cameraPlayer != null) {
        this.cameraPlayer.close();
      }
      MainCanvas.setCurrent(MainCanvas.instance);
      MainCanvas.messageQueue.addElement("<pmg>调用照像功能失败");
    }

    // State 0 is set whether or not the camera opened.
    this.state = 0;
  }

  /**
   * Commands are told apart by their labels, and only events from the current form are handled.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (displayable == this.form) {
      if ("返回".equals(command.getLabel())) {
        // From the network form, back returns to naming with the typed name kept. From the preview
        // or naming form, it closes the camera and clears loadingState.
        if (this.state == 2) {
          this.showNameForm("请为照片命名(4~16字)", this.photoName);
          return;
        }

        this.cameraPlayer.close();
        MainCanvas.setCurrent(MainCanvas.instance);
        MainCanvas.loadingState = -1;
        return;
      }

      if ("拍照".equals(command.getLabel())) {
        try {
          // Size and format are fixed by the snapshot string. A MediaException closes the camera
          // and reports failure.
          this.snapshotBytes = this.videoControl.getSnapshot("encoding=png&width=160&height=120");
          this.showNameForm("请为照片命名(4~16字)", this.photoName);
        } catch (MediaException e) {
          this.cameraPlayer.close();
          MainCanvas.setCurrent(MainCanvas.instance);
          MainCanvas.messageQueue.addElement("<pmg>对不起，拍照失败");
        }

        return;
      }

      if ("确定".equals(command.getLabel())) {
        // The text field caps input at 16 characters, so only the lower bound is checked here.
        this.photoName = this.nameField.getString();
        if (this.photoName.length() < 4) {
          this.showNameForm("您输入的名字太短了(4~16字)！！！", this.photoName);
          return;
        }

        this.showNetworkForm("请选择网络连接", 0, false);
        return;
      }

      if ("发送".equals(command.getLabel())) {
        // The camera is closed before uploading. A packet built by an earlier attempt is reused,
        // so a retry resends the same name and image. A null packet (missing usr or pwd setting,
        // or an encoding error) reports an error instead of starting the upload.
        this.networkIndex = this.networkChoice.getSelectedIndex();
        this.cameraPlayer.close();
        if (this.uploadData == null) {
          this.buildUploadData();
        }

        if (this.uploadData != null) {
          // loadingState is set before the thread starts, and the main canvas is shown in both
          // branches.
          MainCanvas.loadingState = 60;
          (new Thread(this)).start();
        } else {
          MainCanvas.loadingState = -1;
          MainCanvas.messageQueue.addElement("<pmg>准备数据出现错误");
        }

        MainCanvas.setCurrent(MainCanvas.instance);
        return;
      }

      // Abandon, offered only after a failed upload, drops back to the main canvas.
      if ("放弃".equals(command.getLabel())) {
        MainCanvas.loadingState = -1;
        MainCanvas.setCurrent(MainCanvas.instance);
      }
    }

  }

  private void showNameForm(String title, String initialText) {
    this.form = new Form("");
    // Accepts any input, up to 16 characters.
    this.nameField = new TextField(title, "", 16, 0);
    if (initialText != null) {
      this.nameField.setString(initialText);
    }

    this.form.append(this.nameField);
    this.form.addCommand(new Command("确定", 4, 1));
    this.form.addCommand(new Command("返回", 2, 1));
    this.form.setCommandListener(this);
    MainCanvas.setCurrent(this.form);
    this.state = 1;
  }

  private void showNetworkForm(String title, int selectedIndex, boolean allowCancel) {
    this.form = new Form("");
    String[] options = new String[]{"网络A", "网络B"};
    // An exclusive choice of two networks. The index passed in is preselected, so a retry keeps
    // the last choice.
    this.networkChoice = new ChoiceGroup(title, 1, options, null);
    this.networkChoice.setSelectedIndex(0, selectedIndex == 0);
    this.networkChoice.setSelectedIndex(1, selectedIndex == 1);
    this.form.append(this.networkChoice);
    this.form.addCommand(new Command("发送", 4, 1));
    // allowCancel swaps back for abandon; run passes true after a failed send.
    if (allowCancel) {
      this.form.addCommand(new Command("放弃", 2, 1));
    } else {
      this.form.addCommand(new Command("返回", 2, 1));
    }

    this.form.setCommandListener(this);
    MainCanvas.setCurrent(this.form);
    this.state = 2;
  }

  public final void run() {
    String url = MainCanvas.loadSetting("photo");
    int slash;
    String host;
    if ((slash = url.indexOf("/", 8)) > 0) {
      host = url.substring(7, slash);
    } else {
      host = url.substring(7);
    }
    String proxyUrl = MainCanvas.loadSetting("proxy");
    // Without a stored proxy setting, a fixed default proxy address is used.
    proxyUrl = (proxyUrl != null ? proxyUrl : "http://10.0.0.172:80") + url.substring(7 + host.length());
    HttpConnection connection = null;
    OutputStream stream = null;
    MainCanvas.loadingState = 60;

    try {
      if (this.networkIndex == 0) {
        // 网络A 经网关代理，目标主机放在 X-Online-Host 中
        connection = (HttpConnection)Connector.open(proxyUrl, 3, true);
        connection.setRequestProperty("X-Online-Host", host);
      } else {
        connection = (HttpConnection)Connector.open(url, 3, true);
      }
      PhotoUploader.setPostHeaders(connection);

      // Content-Length is set from the packet size before the body is written.
      connection.setRequestProperty("Content-Length", this.uploadData.length + "");
      stream = connection.openOutputStream();
      stream.write(this.uploadData);
      stream.close();
      int responseCode;
      // Any 2xx response counts as success. Other codes and exceptions reopen the network form
      // with abandon, keeping the chosen network.
      if ((responseCode = connection.getResponseCode()) >= 200 && responseCode < 300) {
        MainCanvas.setCurrent(MainCanvas.instance);
        MainCanvas.loadingState = -1;
        MainCanvas.messageQueue.addElement("<pmg>照片发送成功");
      } else {
        this.showNetworkForm("发送失败，请重新选择网络", this.networkIndex, true);
      }
    } catch (Exception e) {
      e.printStackTrace();
      this.showNetworkForm("发送失败，请重新选择网络", this.networkIndex, true);
    } finally {
      // The stream is closed again here, and close errors on both the stream and the connection
      // are ignored.
      try {
        if (stream != null) {
          stream.close();
        }
      } catch (Exception e) {
      }

      try {
        if (connection != null) {
          connection.close();
        }
      } catch (Exception e) {
      }

    }

  }

  /**
   * Headers for a raw binary POST with caching off and the connection closed after the reply.
   */
  private static void setPostHeaders(HttpConnection connection) throws IOException {
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Connection", "close");
    connection.setRequestProperty("Pragma", "no-cache");
    connection.setRequestProperty("Content-Type", "application/octet-stream");
    connection.setRequestProperty("accept", "text/plain");
  }

  // 格式：用户名 0x1D 密码 0x1A 照片名 0x00 图片长度(低字节, 高字节) 图片数据
  private void buildUploadData() {
    // Without stored usr and pwd settings there is no packet. All text fields are UTF-8 encoded.
    String user = MainCanvas.loadSetting("usr");
    String password = MainCanvas.loadSetting("pwd");
    if (user != null && password != null) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      try {
        stream.write(user.getBytes("UTF-8"));
        stream.write(29);
        stream.write(password.getBytes("UTF-8"));
        stream.write(26);
        stream.write(this.photoName.getBytes("UTF-8"));
        stream.write(0);
        // Only the low 16 bits of the image length are written, low byte first: 1000 bytes gives
        // 232, then 3.
        stream.write(this.snapshotBytes.length & 255);
        stream.write(this.snapshotBytes.length >> 8 & 255);
        stream.write(this.snapshotBytes);
        this.uploadData = stream.toByteArray();
        // The finished packet is also passed to MainCanvas.storePhoto. Any exception while
        // building leaves uploadData null, so send reports an error.
        MainCanvas.storePhoto(this.uploadData);
      } catch (Exception e) {
        this.uploadData = null;
      }

    } else {
      this.uploadData = null;
    }
  }
}
