/*
 * Imitates a JSR-135 camera player acting as its own VideoControl; it keeps only a state field and
 * makes solid grey PNGs.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

/**
 * Stand-in for a phone's camera player ("capture://video"): its VideoControl shows a grey preview
 * and hands back a blank (grey) PNG as the snapshot.
 */
final class CapturePlayer implements Player, VideoControl {
    private int state = UNREALIZED;

    public void realize() {
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() {
        state = STARTED;
    }

    /**
     * Sets PREFETCHED from any state, whereas JSR-135 ignores stop unless started and throws once
     * closed.
     */
    public void stop() {
        state = PREFETCHED;
    }

    public void deallocate() {
        state = REALIZED;
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long time) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/x-capture";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
    }

    /** Mode 0 (USE_GUI_PRIMITIVE): the preview as an lcdui Item. */
    public Object initDisplayMode(int mode, Object arg) {
        // Mode and arg are ignored; JSR-135's USE_DIRECT_VIDEO would return null.
        byte[] png = snapshot(160, 120);
        return new ImageItem(null, Image.createImage(png, 0, png.length), ImageItem.LAYOUT_CENTER, "camera");
    }

    public void setVisible(boolean visible) {
    }

    /** A blank PNG of the size asked for ("encoding=png&width=W&height=H", 160x120 by default). */
    public byte[] getSnapshot(String imageType) throws MediaException {
        return snapshot(param(imageType, "width=", 160), param(imageType, "height=", 120));
    }

    /** A grey PNG image. */
    private static byte[] snapshot(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(java.awt.Color.GRAY);
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
        return out.toByteArray();
    }

    private static int param(String type, String name, int value) {
        int at = type == null ? -1 : type.indexOf(name);
        if (at < 0) {
            return value;
        }
        int end = type.indexOf('&', at);
        return Integer.parseInt(type.substring(at + name.length(), end < 0 ? type.length() : end));
    }
}
