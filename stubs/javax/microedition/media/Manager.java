package javax.microedition.media;

import java.io.IOException;

/**
 * Stand-in for the JSR-135 Manager of a phone with a camera. MicroEmulator's own Manager has no
 * capture and returns null for "capture://video"; this class comes ahead of the host jar on the
 * class path. Only the member the game calls.
 */
public final class Manager {

    /** "capture://video" gives a CapturePlayer; any other locator is not supported. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        // A null locator gives MediaException here; JSR-135 throws IllegalArgumentException.
        if (!"capture://video".equals(locator)) {
            throw new MediaException("not supported: " + locator);
        }
        return new CapturePlayer();
    }
}
