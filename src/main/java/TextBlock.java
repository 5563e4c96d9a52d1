/*
 * Holds a single text field. parseTags reads (t:), (n:), (a:) and (w:) tags and the text that
 * follows, caps that text at fontSize characters, and hands it to setText. setText wraps the text
 * into TextLayout rows whose heights set the block height. draw paints those rows, with a
 * highlight when selectedId matches the id passed in, and then a white underline or box. toString
 * gives the text behind a 0x1d marker with control characters removed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextBlock {
    public String text;
    public int textType;
    /**
     * Used as a maximum character count and, through charWidth*fontSize/2, as a width cap.
     */
    public int fontSize;
    public int width;
    public int height;
    /**
     * Compared with the id passed to draw to decide whether the highlight is painted.
     */
    public int selectedId;
    private TextLayout[] lines;
    public char align;
    public boolean isSmall;

    public TextBlock(){
        this.fontSize=32;
        this.text="";
        this.width=MainCanvas.screenWidth;
        // fontHeight-2 matches the height setText gives a block with no text.
        this.height=MainCanvas.fontHeight-2;
        this.textType=0;
    }

    public final String toString(){
        StringBuffer stringBuffer=new StringBuffer("\u001d");
        if (this.text!=null) {
            stringBuffer.append(this.text);
        }
        // Starts after the marker so that it is kept. After a deletion n steps back, so the
        // character shifted into that slot is checked too; "a\nb" gives the marker followed by
        // "ab".
        int n=1;
        while (n<stringBuffer.length()) {
            if (stringBuffer.charAt(n)<' ') {
                stringBuffer.deleteCharAt(n);
                --n;
            }
            ++n;
        }
        return stringBuffer.toString();
    }

    /**
     * n is the index just before the first tag and n2 is the end of the field. Tags are read until
     * one is not recognised, and that text runs to n2. The parse also stops when no ')' follows,
     * since indexOf gives -1 and n becomes 0.
     */
    public final void parseTags(String string, int n, int n2,int selectedId){
        this.selectedId=selectedId;
        ++n;
        while (n>0 && n<n2) {
            if (string.startsWith("(t:",n)){
                char c=string.charAt(n+3);
                switch (c) {
                    case 'n':{
                        this.textType=2;
                        break;
                    }
                    case 'p':{
                        this.textType=3;
                        break;
                    }
                    case 's':{
                        this.textType=0;
                        this.isSmall=true;
                        break;
                    }
                    default:{
                        this.textType=0;
                        break;
                    }
                }
            } else if (string.startsWith("(n:",n)) {
                // (n:) sets the character limit. The width cap runs even if no ')' was found: with
                // charWidth 6 and fontSize 10, any width above 30 becomes 32.
                int n3 = string.indexOf(')',n);
                if (n3>0&&n3<n2) {
                    // parseInt throws NumberFormatException on anything but an optionally signed
                    // integer.
                    this.fontSize=Integer.parseInt(string.substring(n+3,n3));
                }
                if (this.width>MainCanvas.charWidth*this.fontSize/2) {
                    this.width=MainCanvas.charWidth*this.fontSize/2+2;
                }
            } else if (string.startsWith("(a:",n)) {
                this.align=string.charAt(n+3);
            } else if (string.startsWith("(w:",n)) {
                // (w:) without a closing ')' before n2 sets width 0; larger values are clamped to
                // the screen width.
                int width,n3 = string.indexOf(')',n);
                if (n3>0&&n3<n2) {
                    width=Integer.parseInt(string.substring(n+3,n3));
                }
                else {
                    width=0;
                }
                this.width=width>MainCanvas.screenWidth?MainCanvas.screenWidth:width;
            }else{
                this.text=string.substring(n,n2);
                break;
            }
            n=string.indexOf(')',n)+1;
        }
        // The text is truncated to fontSize characters before layout.
        if (this.text!=null) {
            if (this.text.length()>this.fontSize) {
                this.text=this.text.substring(0,this.fontSize);
            }
            this.setText(this.text);
        }
    }

    /**
     * Stores the full text but lays out at most 199 characters: text of 200 or more characters is
     * cut to 196 plus "...". Rows wrap at width-2, with style 57 for both style arguments.
     */
    public final void setText(String text){
        this.text=text;
        if (text.length()>=200) {
            text=text.substring(0,196)+"...";
        }
        int n=0;
        this.height=0;
        Vector vector=new Vector();
        TextLayout.hasColorOverride = false;
        TextLayout.blinkLocked = false;
        while (n<text.length()) {
            TextLayout textLayout=new TextLayout();
            n=textLayout.encodeTextChunk(text, n, this.width-2, (char)57, (char)57);
            this.height+=textLayout.lineHeight;
            vector.addElement(textLayout);
        }
        // Empty text still takes one font height, and 2 is then taken off every block.
        if (this.height==0) {
            this.height=MainCanvas.fontHeight;
        }
        this.height-=2;
        TextLayout[] textLayouts=new TextLayout[vector.size()];
        vector.copyInto(textLayouts);
        this.lines=textLayouts;
    }

    /**
     * n and n2 are the block's top-left corner.
     */
    public final void draw(Graphics graphics, int n, int n2,int selectedId,boolean isOneLine){
        int n7,n6;
        if (this.selectedId==selectedId) {
            graphics.setClip(n,n2,this.width,this.height);
            graphics.setColor(0x30d0ff);
            graphics.fillRect(n,n2,this.width,this.height);
        }
        if (this.lines!=null) {
            n6 = n2;
            n7 = 0;
            while (n7<this.lines.length) {
                // Rows are stacked downward from n2, inset 2 pixels, and passed the same 0xffffff
                // value used for the border.
                this.lines[n7].drawText(graphics,16777215,n+2,n6,false);
                n6+=this.lines[n7].lineHeight;
                ++n7;
            }
        }
        graphics.setClip(n,n2,this.width,this.height);
        graphics.setColor(0xffffff);
        // isOneLine draws only a bottom line; otherwise a one-pixel box is drawn inside the block.
        if (isOneLine) {
            graphics.drawLine(n,n2+this.height-1,n+this.width,n2+this.height-1);
            return;
        }
        graphics.drawRect(n,n2,this.width-1,this.height-1);
    }

}
