/**
 * Helpers for the dialog markup "<tag(flag)(flag)...>body", and the two chat objects the dialogs
 * report to.
 */
public final class TextUtil {
    /** The private messages: a message box with an "(im:...)" flag stores its message here. */
    public static ChatManager chatManager = new ChatManager();
    /** The chat log: every message box is copied to its channel 0. */
    public static ChatChannelMenu chatLog = new ChatChannelMenu();

    /** The index of the '>' that closes the tag and its flags; the body starts after it. */
    public static int measure(String markup) {
        // -1 without '>', so the body start (result + 1) is 0 and the whole string is body.
        return markup.indexOf('>');
    }

    /**
     * The soft keys {leftCmd, leftLabel, rightCmd, rightLabel} from two specs "[cmd]{icon}label".
     * An empty spec gives no key (null command and label); a spec without "[cmd]" has the command "".
     */
    public static String[] makeSoftKeys(String left, String right) {
        String[] keys = new String[4];
        parseSoftKey(left, keys, 0);
        parseSoftKey(right, keys, 2);
        return keys;
    }

    private static void parseSoftKey(String spec, String[] keys, int slot) {
        // Both slots of this key stay null.
        if (spec == null || spec.length() == 0) {
            return;
        }
        int close = spec.indexOf(']');
        String label = spec;
        keys[slot] = "";
        // Needs a ']' after a leading '['; "[ok" keeps the whole spec as label. "[ok]{i}Go" gives
        // "ok" and "Go"; "[]Go" gives "" and "Go".
        if (spec.charAt(0) == '[' && close > 0) {
            keys[slot] = spec.substring(1, close);
            label = spec.substring(close + 1);
        }
        // The icon is the soft key's own (softKeyLeft / softKeyRight), so only the text is kept.
        if (label.startsWith("{") && label.indexOf('}') > 0) {
            label = label.substring(label.indexOf('}') + 1);
        }
        keys[slot + 1] = label;
    }

    /** Sets statusText and its frame count statusCounter (the callers only clear them). */
    public static void display(int frames, String text) {
        MainCanvas.statusCounter = frames;
        MainCanvas.statusText = text;
    }
}
