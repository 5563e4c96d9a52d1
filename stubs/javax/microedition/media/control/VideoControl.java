package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for the JSR-135 camera/video control (a device API; MicroEmulator has no video). Only
 * the members the game calls.
 */
public interface VideoControl extends Control {

    /** Mode 0 (USE_GUI_PRIMITIVE) returns an lcdui Item showing the preview. */
    Object initDisplayMode(int mode, Object arg);

    void setVisible(boolean visible);

    /** The current frame as an image file (e.g. "encoding=png&width=160&height=120"). */
    byte[] getSnapshot(String imageType) throws MediaException;
}
