/*
 * A full-screen scrolling text panel. setContent reads parenthesised header tags, wraps the body
 * into TextLayout rows appended to items, and scrolls so the newest rows are in view. render draws
 * the rows that fit between menuTop and menuBottom, starting at firstVisible, and records
 * lastIndex and the arrow positions. handleKey and handlePointer then read those values, so they
 * are current only after a render. The soft keys turn the stored button commands into a call that
 * sends a command or records a choice, and then the panel is closed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollMenu implements Renderable{
    /**
     * Index of the top item drawn; render starts from zero if this is negative.
     */
    public int firstVisible;
    /**
     * Top and bottom pixel edges of the scroll area; the space between them decides paging and
     * whether arrows show.
     */
    public int menuTop;
    public int menuBottom;
    public String prefix;
    public Vector items;
    /**
     * Sum of lineHeight over every item added since the last (clr); compared with the area height
     * to decide whether scrolling is possible.
     */
    public int totalHeight;
    /**
     * Height of the rows drawn by the most recent render.
     */
    public int itemsHeight;
    /**
     * Button lines from a (c:...) tag, kept until setContent turns exactly two of them into
     * buttonLabels; while this is set, the left soft key does nothing.
     */
    public String[] pendingLines;
    /**
     * Passed with prefix to MainCanvas.recordChoice when the escape command fires.
     */
    public char group;
    /**
     * Index of the last item drawn by render; handleKey and setContent read it, and page up also
     * uses it as its loop counter.
     */
    public int lastIndex;
    /**
     * Four entries: command and label for the left soft key at 0 and 1, command and label for the
     * right soft key at 2 and 3.
     */
    public String[] buttonLabels;
    public int itemWidth;
    /**
     * Y of the bobbing up and down arrows, or -1000 when an arrow is hidden so that handlePointer
     * ignores it.
     */
    public int upButtonY;
    public int downButtonY;

    public ScrollMenu(){
        this.prefix="";
        // Provisional width; setContent widens it to screenWidth-10.
        this.itemWidth=MainCanvas.screenWidth-20;
        this.items=new Vector();
    }

    public final void render(Graphics graphics){
        graphics.setClip(0,0,MainCanvas.screenWidth,MainCanvas.screenHeight);
        MainCanvas.instance.drawBackground(graphics,"tou7", 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.instance.drawBox(graphics, 0,this.menuTop - 2, this.itemWidth + 10, this.menuBottom - this.menuTop + 4);
        this.itemsHeight = 0;
        int n5;
        // Stops at the end of items or once the drawn rows fill the area; the check inside also
        // stops before a row that would cross menuBottom, so a partly visible row is never drawn.
        for (n5 = 0 < this.firstVisible ? this.firstVisible : 0; this.itemsHeight <= this.menuBottom - this.menuTop && n5 != this.items.size();++n5) {
            TextLayout textLayout=(TextLayout)this.items.elementAt(n5);
            if (this.menuTop+this.itemsHeight+ textLayout.lineHeight>this.menuBottom){
                break;
            }
            // Rows are clipped to the scroll area, starting 5 pixels in from the left edge.
            graphics.setClip(5,this.menuTop,this.itemWidth,this.menuBottom-this.menuTop);
            textLayout.clipWidth=this.itemWidth;
            textLayout.drawText(graphics, 0,5,menuTop + this.itemsHeight,false);
            this.itemsHeight+= textLayout.lineHeight;
            // Left at the last row that fit, which the down arrow and page down compare with the
            // end of items.
            this.lastIndex = n5;
        }
        // Both arrows start hidden each frame and show only when content overflows and there is
        // more in that direction.
        this.downButtonY = -1000;
        this.upButtonY = -1000;
        if (this.totalHeight > this.menuBottom - this.menuTop) {
            // An offset of 0 to 3 from the frame counter makes the arrows bob: as it grows, the up
            // arrow moves up and the down arrow moves down.
            int n7 = MainCanvas.frameTick % 4;
            if (this.firstVisible > 0) {
                this.upButtonY =this.menuTop +0- n7+3;
                MainCanvas.instance.drawArrow(graphics, this.itemWidth,this.upButtonY, 2);
            }
            if (this.lastIndex < this.items.size() - 1) {
                this.downButtonY =this.menuBottom-12 + n7;
                MainCanvas.instance.drawArrow(graphics, this.itemWidth,this.downButtonY, 3);
            }
        }
        if (this.buttonLabels!=null) {
            // Only the labels are shown; handleKey uses the commands at 0 and 2.
            MainCanvas.instance.drawSoftKeys(graphics,this.buttonLabels[1], this.buttonLabels[3], true);
        }
        // Clears the shared TextLayout style flags so they do not carry over into later drawing.
        TextLayout.outlined = false;
        TextLayout.blinkEnabled = false;
    }

    /**
     * Every path returns -1000, so the value carries no outcome. Mapped code 1 scrolls one row up,
     * 6 one row down, 2 a page up and 5 a page down. Raw codes -6 and -7 are the left and right
     * soft keys, as handlePointer sends them.
     */
    public final int handleKey(int n){
        // Clears the canvas key latches before acting on this key.
        MainCanvas.moveLatch = false;
        MainCanvas.selectLatch = false;
        int n2=MainCanvas.mapKey(n);
        if (n2==1){
            // Row scrolling is ignored when all content fits.
            if (this.totalHeight<=this.menuBottom-this.menuTop){
                return -1000;
            }
            if (this.firstVisible> 0) {
                --this.firstVisible;
            }
        }else if (n2==6){
            if (this.totalHeight<=this.menuBottom-this.menuTop){
                return -1000;
            }
            // Moves down only while render left rows undrawn below.
            if (this.lastIndex<this.items.size()-1){
                ++this.firstVisible;
            }

        }else if (n2==2){
            if (this.firstVisible<=0){
                return -1000;
            }
            // Page up: walk back until the items above fill one screen
            int n3 = 0;
            // Adds row heights backwards from the row above the top; once they pass one screen,
            // the top is the row after the one that overflowed.
            for(this.lastIndex = this.firstVisible - 1; this.lastIndex >= 0; --this.lastIndex)
            {
                if(this.lastIndex < 0)
                    return -1000;
                n3 += ((TextLayout)this.items.elementAt(this.lastIndex)).lineHeight;
                if(n3 > this.menuBottom - this.menuTop)
                {
                    this.firstVisible = this.lastIndex + 1;
                    return -1000;
                }
            }
            // Less than a screen of rows lies above, so the first item becomes the top.
            this.firstVisible = 0;
        }else if (n2==5){
            // Already showing the last item, so there is no next page.
            if (this.lastIndex>=this.items.size()-1){
                return -1000;
            }
            // The last page holds as many rows as the page just drawn; with 20 items and 5 rows
            // per page the top is clamped to 15.
            int n3=this.lastIndex-this.firstVisible+1;
            this.firstVisible=this.lastIndex+1;
            if (this.firstVisible>this.items.size()-n3){
                this.firstVisible=this.items.size()-n3;
            }
        }else{
            if (this.buttonLabels==null){
                return -1000;
            }
            // The left command is sent only after the (c:...) lines have become buttonLabels. With
            // the default labels pendingLines stays set, so the left key does nothing.
            if (this.buttonLabels[1]!=null && n==-6){
                if (this.pendingLines==null) {
                    this.handleAction(this.prefix+this.buttonLabels[0]);
                }
            }else if (this.buttonLabels[3]!=null && n==-7){
                // With the default labels the command is empty, so handleAction gets just the
                // prefix.
                this.handleAction(this.prefix+this.buttonLabels[2]);
            }
        }
        return -1000;
    }

    /**
     * Takes nothing from the queue and always returns 0.
     */
    public final byte takeMessages(Vector queue){
        return 0;
    }

    /**
     * Tags sit between index 5 and the index that measure returns, and the body starts one
     * character past that index. Each pass jumps past the next ')'. When none remains, indexOf
     * gives -1, i becomes 0 and the loop ends.
     */
    public final void setContent(String string){
        int n=TextUtil.measure(string);
        for (int i=5;i>0 && i<n;i=string.indexOf(')',i)+1) {
            if (string.startsWith("(c:",i)){
                String string2=string.substring(i+3,string.indexOf(')',i));
                Vector vector=new Vector();
                // Each token the canvas tokenizer yields becomes one pending button line; an empty
                // result leaves pendingLines as it was.
                MainCanvas.instance.startTokens(string2,0, "|[");
                String string3;
                while ((string3= MainCanvas.instance.nextToken())!=null) {
                    vector.addElement(string3);
                }
                if (vector.size()>0) {
                    this.pendingLines=new String[vector.size()];
                    vector.copyInto(this.pendingLines);
                }
            }else if (string.startsWith("(x:",i)){
                this.prefix=string.substring(i+3,string.indexOf(')',i));
            }else if (string.startsWith("(clr)",i)) {
                // (clr) empties the menu and resets scrolling, buttons and chat state before the
                // body is added.
                this.items.removeAllElements();
                this.totalHeight=0;
                this.menuBottom=this.menuTop=0;
                this.buttonLabels=null;
                this.pendingLines=null;
                this.lastIndex=this.firstVisible=0;
                TextUtil.chatManager.chatState=0;
                MainCanvas.chatMode=0;
            }else if (string.startsWith("(im:",i)){
                // Passes the whole content string, not just the tag, to the chat manager.
                TextUtil.chatManager.receiveMessage(string,true);
            }
        }
        int n3=this.items.size();
        // layoutText adds to totalHeight itself and also returns the height; this line still counts
        // the body once, because Java reads totalHeight before the call.
        this.totalHeight+=this.layoutText(string.substring(n+1),(char)57,MainCanvas.screenWidth-10);
        this.menuBottom=MainCanvas.screenHeight-26;
        if (this.pendingLines!=null){
            // Two lines become the two soft keys. Each line's first character is skipped, the
            // command runs up to the first ']', and the label follows it, so "[go]Open" gives
            // command "go" and label "Open". Each line must contain ']'.
            if (this.pendingLines.length==2) {
                this.buttonLabels = new String[4];
                int n4=this.pendingLines[0].indexOf(']');
                this.buttonLabels[0]=this.pendingLines[0].substring(1,n4);
                this.buttonLabels[1]=this.pendingLines[0].substring(n4+1);
                n4=this.pendingLines[1].indexOf(']');
                this.buttonLabels[2]=this.pendingLines[1].substring(1,n4);
                this.buttonLabels[3]=this.pendingLines[1].substring(n4+1);
                this.pendingLines=null;
            }else{
                // Any other count gives fixed default labels with empty commands, and pendingLines
                // stays set.
                this.buttonLabels=new String[4];
                this.buttonLabels[0]="";
                this.buttonLabels[1]="菜单";
                this.buttonLabels[2]="";
                this.buttonLabels[3]="返回";
            }
        }
        this.itemWidth=MainCanvas.screenWidth-10;
        // If the reader had scrolled away from what was the last item before this call, the view
        // is kept; otherwise it follows the new content to the bottom.
        if (this.lastIndex>0&&this.lastIndex!=n3-1) {
            return;
        }
        int i;
        // Walks up from the last item, subtracting row heights from the area, and stops once no
        // more than a font height remains. With an area of 100, rows of 20 and a font height of
        // 16, the remainder goes 80, 60, 40, 20, 0. The top then stops four rows above the last,
        // so five rows show.
        this.lastIndex=this.items.size()-1;
        this.firstVisible=this.lastIndex;
        i=this.menuBottom-this.menuTop;
        while (this.firstVisible>0) {
            if ((i-=((TextLayout)this.items.elementAt(this.firstVisible)).lineHeight)<=MainCanvas.fontHeight) {
                break;
            }
            --this.firstVisible;
        }
    }

    private void handleAction(String string){
        // An escape command sends an escape with the prefix and group rather than resolving a
        // command.
        if (string.equals("\u001b")) {
            MainCanvas.recordChoice(this.prefix, this.group);
        }else{
            // Only a non-empty transformed string is sent.
            String string2=MainCanvas.transformText(string);
            if (string2.length()>0) {
                MainCanvas.sendCommand(string2);
            }
        }
        // The panel closes after every action, whether or not a command was sent.
        MainCanvas.active = false;
        MainCanvas.panels.removeElement(this);
    }

    /**
     * Wraps string into TextLayout rows at width n, appends them to items and adds their heights
     * to totalHeight. It returns the sum of the new rows only; an empty string adds nothing and
     * returns 0.
     */
    private int layoutText(String string,char c,int n){
        TextLayout.outlined = false;
        TextLayout.blinkEnabled = false;
        // c2 keeps the starting style for every chunk while c follows TextLayout.currentStyle, so
        // a style set in one row carries into the next.
        char c2=c;
        int n2=0;
        int n3=0;
        TextLayout.hasColorOverride = false;
        TextLayout.blinkLocked = false;
        TextLayout textLayout;
        while(n2 < string.length())
        {
            textLayout = new TextLayout();
            // Returns the index where the next chunk begins; the loop ends once it reaches the
            // string length.
            n2 = textLayout.encodeTextChunk(string, n2, n, c, c2);
            c = TextLayout.currentStyle;
            n3 += textLayout.lineHeight;
            this.totalHeight += textLayout.lineHeight;
            items.addElement(textLayout);
        }

        return n3;
    }

    /**
     * A null pointer is returned unchanged; any other pointer is consumed and null is returned,
     * whether or not anything was hit.
     */
    public final int[] handlePointer(int[] pointer){
        if (pointer!=null){
            if (MainCanvas.isLeftSoftKeyTouched(pointer)){
                MainCanvas.pendingTouch=null;
                this.handleKey(-6);
                return null;
            }
            if (MainCanvas.isRightSoftKeyTouched(pointer)) {
                MainCanvas.pendingTouch=null;
                this.handleKey(-7);
                return null;
            }
            // Arrow hit boxes are 40 pixels wide at the right screen edge and start 10 pixels
            // above the arrow; a negative Y means the arrow is hidden. A hit replays the key codes
            // the canvas gives for 2 and 5.
            if (this.upButtonY>=0 && MainCanvas.hitTest(pointer, MainCanvas.screenWidth-40, this.upButtonY-10, 40, 28)) {
                this.handleKey(MainCanvas.instance.getKeyCode(2));
                MainCanvas.pendingTouch=null;
                return null;
            }
            if (this.downButtonY>=0 && MainCanvas.hitTest(pointer, MainCanvas.screenWidth-40, this.downButtonY-10, 40, 38)) {
                this.handleKey(MainCanvas.instance.getKeyCode(5));
                MainCanvas.pendingTouch=null;
                return null;
            }
            if (MainCanvas.routeTouch(this)) {
                return null;
            }
            return null;
        }
        return pointer;
    }
}
