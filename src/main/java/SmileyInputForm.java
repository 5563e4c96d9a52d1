/*
 * Turns a tagged template string into a MIDP input screen, collects what the user types and sends
 * it on through MainCanvas, with an optional smiley picker. parseTemplate strips the body and
 * reads the "(...)" directives in the header before the first '>'. It then builds either a Form of
 * TextFields or a single TextBox and shows it with this object as command listener. On OK,
 * commandAction cleans each field through sanitize, joins the fields with \036 and passes prefix
 * plus text to MainCanvas.sendCommand; the back path runs parseTemplate again on rawTemplate. The
 * inner FaceCanvas shares selectedIndex with the form, and its key and pointer handlers can end in
 * insertFace, which appends a brace-wrapped face code to the first field.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Holds the parsed template state and listens for commands on whichever screen parseTemplate built
 * last; each new parseTemplate call replaces screen and fields outright.
 */
public final class SmileyInputForm extends Form implements CommandListener
{
    /**
     * Type 4 is Command.OK and type 2 is Command.BACK; Command does not override equals, so the
     * equals checks in commandAction match only these exact instances.
     */
    public Command insertCommand = new Command("插入", 4, 1);
    public Command backCommand = new Command("返回输入", 2, 2);
    public Command okCommand = new Command("确定", 4, 1);
    public Command faceCommand = new Command("表情", 2, 2);
    /**
     * The Form or TextBox most recently built by parseTemplate; commandAction ignores events from
     * any other displayable, and FaceCanvas returns here when a face is chosen or the picker is
     * left.
     */
    public Displayable screen;
    /**
     * Template after escape and brace stripping; the numeric check in commandAction rebuilds from
     * this, while the back command uses rawTemplate, which keeps the unstripped body.
     */
    public String templateText;
    public String rawTemplate;
    /**
     * Set by the (@) directive and never cleared in this class, so it carries over into later
     * parseTemplate calls on the same object; useTextBox behaves the same way.
     */
    public boolean faceMode;
    public boolean useTextBox;
    /**
     * Index of the chosen face, 0 to faceCount-1, or -1 for none; FaceCanvas sets it as
     * page*9+cell and insertFace reads it.
     */
    public int selectedIndex;
    public FaceCanvas faceCanvas;
    public TextField[] fields;
    /**
     * Indices below 18 are drawn and coded through MainCanvas, the rest as frames of the face
     * image and coded faceN with N = index-18; six pages of nine cells give exactly 54 slots.
     */
    public static int faceCount = 54;
    /**
     * Prepended to the submitted text; a prefix starting with chatfb also suppresses sending when
     * the input is empty.
     */
    public String prefix;
    public boolean numericOnly = false;
    public boolean insertEnabled = false;
    public boolean alphaKeypad = false;
    /**
     * Pixels by which the soft-key labels on FaceCanvas are drawn higher.
     */
    public int pressOffset = 0;
    public boolean compactHint = false;
    public boolean hintEnabled = true;

    public SmileyInputForm()
    {
        // Form with no title; parseTemplate shows a separately built Form or TextBox, not this
        // one.
        super(null);
        selectedIndex = -1;
        prefix = "";
        MainCanvas.activeInput = null;
    }

    /**
     * Expects a header ending at the first '>' of at least seven characters, with character 6
     * either a field-count digit followed by directives or the first directive itself. Example: a
     * header "abcdef2(t:Hi)(num-1)>" makes two fields, titles the form Hi and makes field 1
     * numeric; after the directives the body's \036-separated tokens become labels and preset
     * values.
     */
    public final void parseTemplate(String template)
    {
        rawTemplate = template;
        int tagEnd = template.indexOf(">");
        String header = template.substring(0, tagEnd + 1);
        StringBuffer body = new StringBuffer(template.substring(tagEnd + 1));
        // strip escape sequences and anything enclosed in braces from the body
        int braceDepth = 0;
        int pos;
        for (pos = 0; pos < body.length(); pos++)
        {
            char ch = body.charAt(pos);
            // An ESC removes itself and the character after it; pos is stepped back so the loop
            // re-reads the character that slid into pos.
            if (ch == '\033')
            {
                body.deleteCharAt(pos);
                body.deleteCharAt(pos);
                pos--;
                continue;
            }
            else if (ch == '{')
            {
                // Depth is a flag, not a counter, so nested braces do not stack: "a{b{c}d}e"
                // becomes "ade", because the first '}' ends stripping and the second is just
                // deleted.
                braceDepth = 1;
            }
            else if (ch == '}')
            {
                braceDepth = 0;
                body.deleteCharAt(pos);
                pos--;
            }
            // The opening brace itself also lands here and is deleted, since depth was just set.
            if (braceDepth != 0)
            {
                body.deleteCharAt(pos);
                pos--;
            }
        }
        template = header + body.toString();
        templateText = template;
        // Directives start after the count digit at index 7; with no digit there they start at 6
        // and a single field is made.
        pos = 7;
        tagEnd = template.indexOf('>');
        int fieldCount;
        // Only '1' through '8' count as a field count; '0' and '9' fall to the single-field case.
        if (template.charAt(6) > '0' && template.charAt(6) < '9')
        {
            char c = template.charAt(6);
            fieldCount = c - 48;
        }
        else
        {
            pos = 6;
            fieldCount = 1;
        }
        fields = new TextField[fieldCount];
        for (int i = 0; i < fields.length; i++)
        {
            // Each field starts with constraint ANY and room for 500 characters; directives below
            // narrow constraint or size per field.
            fields[i] = new TextField("", "", 500, 0);
        }
        String formTitle = "";
        String extraText = null;
        numericOnly = false;
        boolean phoneMode = false;
        // Size used only by the TextBox variant; the last numeric-size directive wins.
        int maxChars = 32;
        // parse the "(...)" directives in the header; a trailing "-N" selects field N
        for (int idx = pos; idx > 0 && idx < tagEnd; idx = template.indexOf(')', idx) + 1)
        {
            String cmd;
            if (template.startsWith("(x:", idx))
            {
                prefix = template.substring(idx + 3, template.indexOf(')', idx));
            }
            else if (template.startsWith("(t:", idx))
            {
                formTitle = template.substring(idx + 3, template.indexOf(')', idx));
            }
            else if (template.startsWith("(@)", idx))
            {
                faceMode = true;
            }
            else if (template.startsWith("(num", idx))
            {
                // The character before ')' names the target field only when it is a digit preceded
                // by '-': "(num-2)" targets field 2, "(num)" field 0. Constraint 2 is
                // TextField.NUMERIC.
                int endPos = template.indexOf(')', idx) - 1;
                char digit = template.charAt(endPos);
                int fieldNum = 0;
                if (digit >= '0' && digit <= '9' && template.charAt(endPos - 1) == '-')
                {
                    fieldNum = template.charAt(endPos) - 48;
                }
                fields[fieldNum].setConstraints(2);
                numericOnly = true;
            }
            else if (template.startsWith("(phone", idx))
            {
                int endPos = template.indexOf(')', idx) - 1;
                char digit = template.charAt(endPos);
                int fieldNum = 0;
                if (digit >= '0' && digit <= '9' && template.charAt(endPos - 1) == '-')
                {
                    fieldNum = template.charAt(endPos) - 48;
                }
                // Constraint 3 is TextField.PHONENUMBER; phoneMode later makes the TextBox variant
                // use it too.
                fields[fieldNum].setConstraints(3);
                phoneMode = true;
            }
            else if (template.startsWith("(box)", idx))
            {
                useTextBox = true;
            }
            else if (template.startsWith("(", idx))
            {
                // A bare number sets a maximum length: "(20)" caps field 0 at 20, "(20-1)" caps
                // field 1 at 20. Any other parenthesised text reaches Integer.parseInt, so a
                // non-numeric directive throws NumberFormatException out of parseTemplate.
                int sep = template.indexOf('-', idx);
                // A '-' found after this directive's ')' belongs to a later directive or the body,
                // so the number ends at ')' instead.
                if (sep < 0 || sep > template.indexOf(')', idx))
                {
                    sep = template.indexOf(')', idx);
                }
                cmd = template.substring(idx + 1, sep);
                int maxLen = Integer.parseInt(cmd);
                int endPos = template.indexOf(')', idx) - 1;
                char digit = template.charAt(endPos);
                int fieldNum = 0;
                if (digit >= '0' && digit <= '9' && template.charAt(endPos - 1) == '-')
                {
                    fieldNum = template.charAt(endPos) - 48;
                }
                fields[fieldNum].setMaxSize(maxLen);
                maxChars = maxLen;
            }
        }
        if (!useTextBox)
        {
            // Character 31 splits off trailing text that is appended below the fields as a plain
            // string item.
            int footerSep = template.indexOf(31, tagEnd);
            if (footerSep > 0)
            {
                extraText = template.substring(footerSep + 1);
                template = template.substring(0, footerSep);
            }
            // Body tokens separated by \036 fill the fields in order; tokens beyond the field
            // count are dropped by the break below, and fields with no token keep an empty label.
            MainCanvas.instance.startTokens(template, tagEnd + 1, "\036");
            String token;
            int fieldIdx = 0;
            while ((token = MainCanvas.instance.nextToken()) != null)
            {
                // Character 29 divides a token into label and preset value; if it is absent or at
                // index 0, the whole token is the label.
                int labelEnd = token.indexOf(29);
                if (labelEnd > 0)
                {
                    fields[fieldIdx].setLabel(token.substring(0, labelEnd));
                    int oldConstraint = fields[fieldIdx].getConstraints();
                    // TextField.setString rejects text that breaks a numeric or phone constraint,
                    // so the constraint is set to ANY while the preset value is stored and then
                    // put back.
                    fields[fieldIdx].setConstraints(0);
                    fields[fieldIdx].setString(token.substring(labelEnd + 1));
                    fields[fieldIdx].setConstraints(oldConstraint);
                }
                else
                {
                    fields[fieldIdx].setLabel(token);
                }
                fieldIdx++;
                if (fieldIdx == fields.length)
                {
                    break;
                }
            }
            Form formScreen = new Form(formTitle);
            for (int i = 0; i < fields.length; i++)
            {
                formScreen.append(fields[i]);
            }
            if (extraText != null)
            {
                formScreen.append(extraText);
            }
            // The picker starts with face 0 selected, and only this Form variant gets the face
            // command.
            if (faceMode)
            {
                faceCanvas = new FaceCanvas();
                new StringItem("", "");
                formScreen.addCommand(faceCommand);
                selectedIndex = 0;
            }
            screen = formScreen;
        }
        else
        {
            // The TextBox ignores per-field sizes and uses maxChars; phone mode wins over numeric
            // when both directives appear.
            TextBox textBox = new TextBox(formTitle, "", maxChars, 0);
            if (phoneMode)
            {
                textBox.setConstraints(3);
            }
            else if (numericOnly)
            {
                textBox.setConstraints(2);
            }
            // The whole body after '>' becomes the title, or title and preset text when character
            // 29 appears past index 0; this replaces any (t:) title.
            String labelStr = template.substring(tagEnd + 1);
            int sep2 = labelStr.indexOf(29);
            if (sep2 > 0)
            {
                textBox.setTitle(labelStr.substring(0, sep2));
                textBox.setString(labelStr.substring(sep2 + 1));
            }
            else
            {
                textBox.setTitle(labelStr);
            }
            screen = textBox;
        }
        // OK is added in both variants, and the listener routes its events to commandAction.
        screen.addCommand(okCommand);
        screen.setCommandListener(this);
        MainCanvas.setCurrent(screen);
    }

    /**
     * The OK branch does not return after sending, but the equals checks that follow cannot match
     * okCommand, so nothing else runs.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        // Events from an older screen, replaced by a later parseTemplate call, are dropped.
        if (displayable != screen)
        {
            return;
        }
        String text;
        if ("确定".equals(command.getLabel()))
        {
            String finalText = null;
            // The main canvas is shown first, so an empty submission under a chatfb prefix simply
            // closes the input without sending.
            MainCanvas.setCurrent(MainCanvas.instance);
            TextBox textBox;
            if (useTextBox)
            {
                textBox = (TextBox) screen;
                finalText = sanitize(textBox.getString());
            }
            else
            {
                finalText = sanitize(fields[0].getString());
                for (int i = 1; i < fields.length; i++)
                {
                    // Fields are sanitized one by one and joined with \036 afterwards, so the
                    // separator is not stripped as a control character.
                    finalText = finalText + "\036" + sanitize(fields[i].getString());
                }
            }
            if ("".equals(finalText) && prefix.startsWith("chatfb"))
            {
                return;
            }
            // The check covers every joined field, not only the one a num directive constrained:
            // fields "12" and "3a" join as "12\0363a" and fail on the 'a'.
            if (numericOnly && finalText.length() > 0)
            {
                for (int i = 0; i < finalText.length(); i++)
                {
                    // A non-digit in numeric mode rebuilds the form from the stripped template and
                    // discards the input; the joining \036 is let through.
                    if ((finalText.charAt(i) < '0' || finalText.charAt(i) > '9') && finalText.charAt(i) != '\036')
                    {
                        parseTemplate(templateText);
                        return;
                    }
                }
            }
            text = prefix + finalText;
            // With both prefix and text empty, "?" is sent in place of an empty command.
            if ("".equals(text))
            {
                MainCanvas.sendCommand("?");
                return;
            }
            MainCanvas.sendCommand(text);
        }
        // insertEnabled gates the insert command; while it is false the command does nothing.
        if (insertCommand.equals(command) && insertEnabled)
        {
            insertFace();
            return;
        }
        if (backCommand.equals(command))
        {
            // Only the first field's text survives the rebuild from rawTemplate; other fields and
            // the face selection reset.
            text = fields[0].getString();
            parseTemplate(rawTemplate);
            fields[0].setString(text);
            selectedIndex = -1;
            return;
        }
        if (faceCommand.equals(command))
        {
            // repaint only queues a paint, so setting needsInit afterwards still takes effect
            // before the picker is drawn; it makes the next digit key pick a page.
            MainCanvas.setCurrent(faceCanvas);
            faceCanvas.repaint();
            faceCanvas.needsInit = true;
        }
    }

    /**
     * Appends the selected face in braces to the first field only: indices below 18 use
     * MainCanvas.smileyCodes, higher ones become faceN, so index 20 gives "{face2}". If the result
     * would exceed the field's maximum size, the field is left unchanged and nothing is reported.
     */
    public final void insertFace()
    {
        String text = fields[0].getString() + "{";
        if (selectedIndex < 18)
        {
            text = text + MainCanvas.smileyCodes[selectedIndex];
        }
        else
        {
            text = text + "face" + (selectedIndex - 18);
        }
        text = text + "}";
        if (text.length() <= fields[0].getMaxSize())
        {
            fields[0].setString(text);
        }
    }

    // removes control characters and unmatched braces; unknown smiley codes become "{:-D}"
    private static String sanitize(String text)
    {
        StringBuffer sb = new StringBuffer(text);
        // Stack of positions of still-open '{'; each later edit either happens after these
        // positions or keeps the same length, so the stored positions stay valid.
        Vector braceSub = new Vector();
        int i = 0;
        while (i < sb.length())
        {
            // Any character below space, \n and \r included, is deleted, and i is stepped back so
            // the shifted character is examined.
            if (sb.charAt(i) == '\n' || sb.charAt(i) == '\r' || sb.charAt(i) < ' ')
            {
                sb.deleteCharAt(i);
                i--;
            }
            else
            {
                if (sb.charAt(i) == '{')
                {
                    braceSub.addElement(new Integer(i));
                    // A '.' right after '{' becomes the fullwidth '。', a one-for-one swap, so no
                    // positions shift.
                    if (i != sb.length() - 1 && sb.charAt(i + 1) == '.')
                    {
                        sb.deleteCharAt(i + 1);
                        sb.insert(i + 1, '。');
                    }
                }
                else if (sb.charAt(i) == '}')
                {
                    if (braceSub.size() != 0)
                    {
                        int openPos = ((Integer) braceSub.lastElement()).intValue();
                        braceSub.removeElementAt(braceSub.size() - 1);
                        // The text between matched braces is valid if it equals a smiley code or
                        // is faceN with 0 <= N < faceCount: "{face53}" stays, "{face54}" is
                        // replaced, and "{facex}" is replaced because parseInt throws.
                        String inner = sb.toString().substring(openPos + 1, i);
                        boolean valid = false;
                        for (int k = 0; k < MainCanvas.smileyCodes.length; k++)
                        {
                            if (inner.equals(MainCanvas.smileyCodes[k]))
                            {
                                valid = true;
                                break;
                            }
                        }
                        try
                        {
                            int faceIdx;
                            if (inner.startsWith("face"))
                            {
                                faceIdx = Integer.parseInt(inner.substring(4));
                                if (faceIdx >= 0 && faceIdx < faceCount)
                                {
                                    valid = true;
                                }
                            }
                        }
                        catch (NumberFormatException nfe)
                        {
                            valid = false;
                        }
                        if (valid == false)
                        {
                            // The whole group, braces included, becomes "{:-D}", and i lands on
                            // its closing brace so the i++ below resumes after it: "a{zz}b" gives
                            // "a{:-D}b".
                            sb.delete(openPos, i + 1);
                            sb.insert(openPos, "{:-D}");
                            i = openPos + 4;
                        }
                    }
                    else
                    {
                        // A '}' with no open brace is dropped: "a}b" gives "ab".
                        sb.deleteCharAt(i);
                        i--;
                    }
                }
            }
            i++;
        }
        // Leftover open braces are removed from the last back to the first, so no deletion shifts
        // a position still on the stack: "{a{b" gives "ab".
        while (braceSub.size() > 0)
        {
            Integer pos = (Integer) braceSub.lastElement();
            sb.deleteCharAt(pos.intValue());
            braceSub.removeElementAt(braceSub.size() - 1);
        }
        return sb.toString();
    }

    /**
     * Full-screen grid picker of pages of 3x3 faces, with columns pages per screen row; row holds
     * the page index and col the cell 0 to 8 within it, so the selection is row*9+col.
     */
    private final class FaceCanvas extends FullCanvas
    {
        /**
         * Vertical offset added to every page; paint clamps it before drawing.
         */
        int scrollY;
        int row;
        int col;
        int canvasWidth;
        int cellSize;
        int boxSize;
        int columns;
        int leftMargin;
        /**
         * True when the next digit key picks a page, false once a page is picked and the next
         * digit picks the cell.
         */
        boolean needsInit;
        int pageCount;
        int contentHeight;
        /**
         * Last key code after letter remapping; reset to -1000 after each handled press.
         */
        int lastKey;
        private final SmileyInputForm owner;

        FaceCanvas()
        {
            owner = SmileyInputForm.this;
            scrollY = 0;
            canvasWidth = MainCanvas.screenWidth;
            cellSize = 19;
            boxSize = 59;
            pageCount = 6;
            // At most three pages per row, fewer on narrow screens: width 176 gives 176/59 = 2
            // columns and leftMargin (176-118)/2 = 29.
            columns = canvasWidth / boxSize > 3 ? 3 : canvasWidth / boxSize;
            leftMargin = (canvasWidth - columns * boxSize) / 2;
            needsInit = true;
            // Page rows times box size plus room for the hint line: with 2 columns, 5/2+1 = 3
            // rows, so 177 px plus fontHeight+4.
            contentHeight = ((pageCount - 1) / columns + 1) * boxSize + MainCanvas.fontHeight + 4;
            lastKey = -1000;
            setFullScreenMode(true);
        }

        public final void paint(Graphics g)
        {
            g.setFont(MainCanvas.font);
            int offsetX;
            // Clamps the offset: never below the top, never past the bottom when content is taller
            // than the screen, and centred when it is shorter.
            if (scrollY > 0)
            {
                scrollY = 0;
            }
            if (scrollY < MainCanvas.screenHeight - contentHeight && MainCanvas.screenHeight < contentHeight)
            {
                scrollY = MainCanvas.screenHeight - contentHeight;
            }
            if (contentHeight < MainCanvas.screenHeight)
            {
                scrollY = (MainCanvas.screenHeight - contentHeight) / 2;
            }
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // each page is a 3x3 block of faces
            for (int i = 0; i < pageCount; i++)
            {
                // Pages fill left to right: page i sits at column i%columns of page row i/columns.
                offsetX = leftMargin + i % columns * boxSize;
                int offsetY = (i / columns) * boxSize + 2 + scrollY;
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.setColor(0x5C615D);
                g.drawRect(offsetX - 2, offsetY - 2, boxSize, boxSize);
                for (int r = 0; r < 3; r++)
                {
                    for (int c = 0; c < 3; c++)
                    {
                        int actualIndex = i * 9 + r * 3 + c;
                        if (actualIndex >= faceCount)
                        {
                            break;
                        }
                        // Faces below 18 are MainCanvas icons; the rest are 18-px frames of the
                        // face image, shown by clipping to one cell and shifting the image left by
                        // (index-18)*18. Anchor 20 is TOP|LEFT.
                        if (actualIndex < 18)
                        {
                            MainCanvas.instance.drawIcon(g, offsetX + c * cellSize, offsetY + r * cellSize, i * 9 + r * 3 + c, true);
                        }
                        else
                        {
                            g.setClip(offsetX + c * cellSize, offsetY + r * cellSize, 18, 18);
                            g.drawImage(MainCanvas.getImage("face"), offsetX + c * cellSize - (actualIndex - 18) * 18, offsetY + r * cellSize, 20);
                        }
                        // After a digit has picked a page, the other cells on that page show their
                        // 1-9 shortcut digit.
                        if (owner.selectedIndex >= 0 && row == i && actualIndex != owner.selectedIndex && !needsInit)
                        {
                            MainCanvas.instance.drawDigit(g, offsetX + c * cellSize, offsetY + r * cellSize, r * 3 + c + 1);
                        }
                        // The selection is a coloured 17-px square framed by black squares one
                        // pixel outside and one pixel inside it.
                        if (owner.selectedIndex == actualIndex)
                        {
                            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                            g.setColor(0xEC0BE5);
                            g.drawRect(offsetX + c * cellSize, offsetY + r * cellSize, 17, 17);
                            g.setColor(0);
                            g.drawRect(offsetX + c * cellSize - 1, offsetY + r * cellSize - 1, 19, 19);
                            g.drawRect(offsetX + c * cellSize + 1, offsetY + r * cellSize + 1, 15, 15);
                        }
                    }
                }
            }
            g.setClip(0, 0, canvasWidth, MainCanvas.screenHeight);
            g.setColor(0);
            // The shortcut is the page digit followed by the cell digit: row 2, col 4 shows 35.
            // Anchor 17 is TOP|HCENTER.
            if (owner.hintEnabled && owner.selectedIndex >= 0)
            {
                if (owner.compactHint)
                {
                    g.drawString("快捷键是", canvasWidth / 2, contentHeight - MainCanvas.fontHeight - 2 + scrollY, 17);
                    g.drawString("" + (row + 1) + (col + 1), canvasWidth / 2, contentHeight - 5 + scrollY, 17);
                }
                else
                {
                    g.drawString("当前图标快捷键是" + (row + 1) + (col + 1), 0, contentHeight - MainCanvas.fontHeight - 2 + scrollY, 20);
                }
            }
            // Soft-key boxes are sized from the width of 确定; each label is drawn in black, then in
            // white one pixel up and left as a shadow, and lifted by pressOffset.
            offsetX = MainCanvas.font.stringWidth("确定");
            MainCanvas.instance.drawBox(g, 3, MainCanvas.screenHeight - MainCanvas.fontHeight - 4, offsetX + 10 + 18, MainCanvas.fontHeight + 4);
            MainCanvas.instance.drawIcon(g, 8, MainCanvas.screenHeight - 19, 34, false);
            g.setColor(0);
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.drawString("确定", 27, MainCanvas.screenHeight - MainCanvas.fontHeight - 1 + 1 - owner.pressOffset, 20);
            g.setColor(0xFFFFFF);
            g.drawString("确定", 26, MainCanvas.screenHeight - MainCanvas.fontHeight - 1 - owner.pressOffset, 20);
            MainCanvas.instance.drawBox(g, canvasWidth - offsetX - 8 - 5 - 18, MainCanvas.screenHeight - MainCanvas.fontHeight - 4, offsetX + 10 + 18, MainCanvas.fontHeight + 4);
            MainCanvas.instance.drawIcon(g, canvasWidth - 8 + 1 - offsetX - 18, MainCanvas.screenHeight - 19, 35, false);
            g.setColor(0);
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.drawString("返回", canvasWidth - offsetX - 8 + 1, MainCanvas.screenHeight - MainCanvas.fontHeight - 1 + 1 - owner.pressOffset, 20);
            g.setColor(0xFFFFFF);
            g.drawString("返回", canvasWidth - offsetX - 8, MainCanvas.screenHeight - MainCanvas.fontHeight - 1 - owner.pressOffset, 20);
        }

        public final void keyPressed(int keyCode)
        {
            // Digit keys drive a two-press shortcut, mapped actions 1, 6, 2 and 5 move the cursor
            // up, down, left and right across cells and pages, and soft keys leave or insert.
            lastKey = keyCode;
            // map QWERTY letters to the phone keypad layout
            if (owner.alphaKeypad)
            {
                if (lastKey == 117)
                {
                    lastKey = 42;
                }
                else if (lastKey == 106)
                {
                    lastKey = 35;
                }
                else if (lastKey == 109)
                {
                    lastKey = 48;
                }
                else if (lastKey == 114)
                {
                    lastKey = 49;
                }
                else if (lastKey == 116)
                {
                    lastKey = 50;
                }
                else if (lastKey == 121)
                {
                    lastKey = 51;
                }
                else if (lastKey == 102)
                {
                    lastKey = 52;
                }
                else if (lastKey == 103)
                {
                    lastKey = 53;
                }
                else if (lastKey == 104)
                {
                    lastKey = 54;
                }
                else if (lastKey == 118)
                {
                    lastKey = 55;
                }
                else if (lastKey == 98)
                {
                    lastKey = 56;
                }
                else if (lastKey == 110)
                {
                    lastKey = 57;
                }
            }
            int action = MainCanvas.mapKey(lastKey);
            // two digit presses: first selects the page, second the face within it
            if (lastKey <= '9' && lastKey >= '1')
            {
                // The first digit picks the page, and 7 to 9 clamp to the last page; col is kept,
                // so the selection jumps to the same cell on the new page.
                if (needsInit)
                {
                    row = lastKey - 49;
                    if (row >= pageCount)
                    {
                        row = pageCount - 1;
                    }
                    needsInit = false;
                    owner.selectedIndex = row * 9 + col;
                }
                else
                {
                    // The second digit picks the cell and inserts at once: 3 then 5 gives row 2,
                    // col 4, index 22, inserted as {face4}.
                    col = lastKey - 49;
                    needsInit = true;
                    owner.selectedIndex = row * 9 + col;
                    if (owner.selectedIndex >= SmileyInputForm.faceCount)
                    {
                        owner.selectedIndex = SmileyInputForm.faceCount - 1;
                        row = pageCount - 1;
                        col = SmileyInputForm.faceCount - row * 9 - 1;
                    }
                    owner.insertFace();
                    MainCanvas.setCurrent(owner.screen);
                }
                repaint();
                lastKey = -1000;
                return;
            }
            // Up moves three cells back, and from a page's top cell row it wraps to the bottom row
            // of the page above (row - columns). Pages in the top page row stay put at their top
            // cell row, and scrollY is nudged by 5 either way.
            if (action == 1)
            {
                scrollY += 5;
                if (row >= columns || col >= 3)
                {
                    col -= 3;
                    if (col < 0)
                    {
                        row -= columns;
                        col += 9;
                    }
                }
                else
                {
                    repaint();
                    lastKey = -1000;
                    return;
                }
            }
            // Down moves three cells on; past cell 8 it goes to the page below, or, where no page
            // lies directly below in the second-last page row, to the first page of the last page
            // row. Moves beyond the last face or out of the last page row are undone.
            if (action == 6)
            {
                if (contentHeight > MainCanvas.screenHeight)
                {
                    scrollY -= 5;
                }
                col += 3;
                if (row * 9 + col >= SmileyInputForm.faceCount)
                {
                    col -= 3;
                }
                else if (col > 8)
                {
                    if (row / columns == (pageCount - 1) / columns)
                    {
                        col -= 3;
                    }
                    else if (row / columns == pageCount / columns - 1)
                    {
                        if (row + columns >= pageCount)
                        {
                            row = (pageCount / columns) * columns;
                            col = 0;
                        }
                        else
                        {
                            row += columns;
                            col -= 9;
                        }
                    }
                    else
                    {
                        row += columns;
                        col -= 9;
                    }
                }
            }
            if (action == 2)
            {
                // Left from a page's left edge goes to the page on the left in the same cell row.
                // From cell 0 of a row's first page it goes to cell 8 of the previous page, and
                // otherwise to the end of the previous cell row on that row's last page.
                if (col % 3 == 0)
                {
                    if (row % columns != 0)
                    {
                        row--;
                        col += 2;
                    }
                    else if (col == 0)
                    {
                        row--;
                        if (row < 0)
                        {
                            row = 0;
                        }
                        else
                        {
                            col = 8;
                        }
                    }
                    else
                    {
                        row = (row + columns - 1) >= pageCount ? pageCount - 1 : row + columns - 1;
                        col--;
                    }
                }
                else
                {
                    col--;
                }
            }
            if (action == 5)
            {
                // Right does nothing on the last face.
                if (row * 9 + col == SmileyInputForm.faceCount - 1)
                {
                    repaint();
                    lastKey = -1000;
                    return;
                }
                // Mirrors left: from a page's right edge to the next page, from cell 8 of a row's
                // last page to cell 0 of the next page, otherwise to the start of the next cell
                // row on the row's first page. Example with 3 columns: row 2, col 2 goes to row 0,
                // col 3.
                if (col % 3 == 2)
                {
                    if (row % columns != columns - 1)
                    {
                        row++;
                        col -= 2;
                    }
                    else if (col == 8)
                    {
                        row++;
                        if (row >= pageCount)
                        {
                            row = pageCount - 1;
                        }
                        else
                        {
                            col = 0;
                        }
                    }
                    else
                    {
                        row = (row - columns + 1) < 0 ? 0 : row - columns + 1;
                        col++;
                    }
                }
                else
                {
                    col++;
                }
            }
            // All cursor moves end here, and the clamps keep selectedIndex within 0 to
            // faceCount-1.
            owner.selectedIndex = row * 9 + col;
            if (owner.selectedIndex >= SmileyInputForm.faceCount)
            {
                owner.selectedIndex = SmileyInputForm.faceCount - 1;
                row = pageCount - 1;
                col = 8;
            }
            if (owner.selectedIndex < 0)
            {
                owner.selectedIndex = 0;
                repaint();
            }
            // -7 leaves without inserting, while -6 or action 8 inserts the selected face first;
            // both return to the input screen.
            if (lastKey == -7)
            {
                MainCanvas.setCurrent(owner.screen);
            }
            else if (lastKey == -6 || action == 8)
            {
                owner.insertFace();
                MainCanvas.setCurrent(owner.screen);
            }
            repaint();
            lastKey = -1000;
        }

        /**
         * A first tap on a face selects it and a second tap on the same face inserts it; taps in
         * the 60x30 areas at the bottom corners insert or go back.
         */
        public final void pointerPressed(int x, int y)
        {
            int[] point = new int[]
            {
                x, y
            };
            for (int i = 0; i < pageCount; i++)
            {
                int offsetX = leftMargin + i % columns * boxSize;
                int offsetY = (i / columns) * boxSize + 2 + scrollY;
                for (int r = 0; r < 3; r++)
                {
                    int c = 0;
                    do
                    {
                        // Each cell row is checked for at most three cells, stopping early past
                        // the last face or on a hit.
                        if (c >= 3)
                        {
                            break;
                        }
                        int actualIndex = i * 9 + r * 3 + c;
                        if (actualIndex >= SmileyInputForm.faceCount)
                        {
                            break;
                        }
                        if (MainCanvas.hitTest(point, offsetX + c * cellSize, offsetY + r * cellSize, 18, 18))
                        {
                            if (owner.selectedIndex != actualIndex)
                            {
                                owner.selectedIndex = actualIndex;
                                row = i;
                                // A tap sets the page and cell so that later key moves continue
                                // from the tapped face.
                                col = r * 3 + c;
                                repaint();
                            }
                            else
                            {
                                owner.insertFace();
                                MainCanvas.setCurrent(owner.screen);
                            }
                            break;
                        }
                        c++;
                    }
                    while (true);
                }
            }
            if (MainCanvas.hitTest(point, 0, MainCanvas.screenHeight - MainCanvas.fontHeight - 4, 60, 30))
            {
                owner.insertFace();
                MainCanvas.setCurrent(owner.screen);
                return;
            }
            if (MainCanvas.hitTest(point, MainCanvas.screenWidth - 60, MainCanvas.screenHeight - MainCanvas.fontHeight - 4, 60, 30))
            {
                MainCanvas.setCurrent(owner.screen);
            }
        }

        /**
         * Releases need no handling, since the pointer logic acts on press.
         */
        public final void pointerReleased(int x, int y)
        {
        }
    }
}
