import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SellMenu implements Renderable {
    private ListItem menuData;
    public int[] itemIds, itemCounts;
    public String sellCommand, shopId;

    public String sellList;
    public int selectedKinds = 0;

    public final byte takeMessages(Vector queue) { return 0; }

    /**
     * Returns 1 for any command starting with "sell", 0 otherwise.
     */
    public final byte handleCommand(String command) {
        if (command.startsWith("sellsure")) {
            MainCanvas.sendCommand(this.sellList);
            MainCanvas.sellMenu = null;
            
        } else if (command.startsWith("sellback")) {
            if (!MainCanvas.panels.contains(this.menuData))
                MainCanvas.panels.addElement(this.menuData);
            
        } else if (command.startsWith("sells ")) {
            if (command.equals("sells ?")) {
                MainCanvas.panels.removeElement(this.menuData);
                MainCanvas.sellMenu = null;
                
            } else {
                // The command has the form "sells <id> <action>": the id lies between index 6 and
                // the last space, and the action is the last char. For example, "sells 1203 a"
                // gives 1203 and 'a'.
                char action = command.charAt(command.length() - 1);
                int itemId = Integer.parseInt(command.substring(6, command.lastIndexOf(' ')));
                if (action == 'a') {
                	// At most 40 kinds may hold a nonzero count; a new kind is refused beyond
                	// that, but an already selected kind can still be changed.
                	if(selectedKinds >= 40 && !isSelected(itemId)) {
                		if (!MainCanvas.panels.contains(this.menuData))
                            MainCanvas.panels.addElement(this.menuData);
                		MainCanvas.messageQueue.addElement("<pmg>一次不能选择40种以上的物品。");
                		return 1;
                	}
                    // A count of -1 means sell all; the confirm list shows it as 全部.
                    this.setItemCount(itemId, -1);
                }  else if (action == 'n') {
                	if(selectedKinds >= 40 && !isSelected(itemId)) {
                		if (!MainCanvas.panels.contains(this.menuData))
                            MainCanvas.panels.addElement(this.menuData);
                		MainCanvas.messageQueue.addElement("<pmg>一次不能选择40种以上的物品。");
                		return 1;
                	}
                    // The entered number comes back as "selln <id> <count>".
                    MainCanvas.messageQueue.addElement("<input(num)(x:" + (char)27 + "selln " + itemId + " )>请输入数量：");
                } else if (action == 'x') {
                    this.setItemCount(itemId, 0);
                } else if (action == 'o') {
                    this.showSellConfirm();
                }
            }
            
        } else if (command.startsWith("selln ")) {
            int sortIndex = command.lastIndexOf(' ');
            int itemId = Integer.parseInt(command.substring(6, sortIndex));
            int count = 0;
            // If nothing follows the last space, the count stays 0, which deselects the item.
            if (sortIndex < command.length() - 1)
                count = Integer.parseInt(command.substring(sortIndex + 1));
            this.setItemCount(itemId, count);
            
        } else if (!command.startsWith("sell")) {
            return 0;
        }

        return 1;
    }

    public final void buildMenu(String menu) {
        int commandEnd = menu.indexOf(">");
        // Scans option groups from index 5 up to the first '>' for an (x:...) group; when indexOf
        // returns -1, i becomes 0 and the loop ends.
        for (int i = 5; i > 0 && i < commandEnd; i = menu.indexOf(")", i) + 1)
            if (menu.startsWith("(x:", i)) {
                this.sellCommand = menu.substring(i + 3, menu.indexOf(')', i));
            }

        menu = "<menu(x:" + (char)27 + "sells )" + this.shopId + "(c:[ a]卖出全部|[ n]卖出若干|[ x]取消卖出|[ o]结束选择)>"
            + menu.substring(commandEnd + 1);
        this.menuData = MainCanvas.createMenu(menu, true);
        int itemCount = this.menuData.items.size() - this.menuData.headerCount;
        this.itemIds = new int[itemCount];
        this.itemCounts = new int[itemCount];
        for (int i = 0; i < itemCount; ++i) {
            TextLayout item = (TextLayout)this.menuData.items.elementAt(this.menuData.headerCount + i);
            int dot = item.encodedText.indexOf('.');
            item.encodedText = item.encodedText.substring(0, dot + 1) + "\t" + (char)1 + "94" + (char)9
                + item.encodedText.substring(dot + 1) + "" +(char)24+ "z";
            item.lineWidth += 16;
            // rawText must parse as an int item id.
            this.itemIds[i] = Integer.parseInt(item.rawText);
        }

        if (this.sellCommand == null)
            this.sellCommand = "sell ";
    }

    private void setItemCount(int itemId, int count) {
        for (int i = 0; i < itemIds.length; i++) {
            if (itemId == this.itemIds[i]) {
            	// selectedKinds changes only when a count crosses zero, so switching between -1
            	// and a number leaves it unchanged.
            	if(itemCounts[i] != 0 && count==0) {
            		this.selectedKinds -= 1;
            	} else if(itemCounts[i] == 0 && count!=0) {
            		this.selectedKinds += 1;
            	}
            	
                this.itemCounts[i] = count;
                // 修改颜色
                TextLayout item = (TextLayout)this.menuData.items.elementAt(this.menuData.headerCount + i);
                StringBuffer sb = new StringBuffer(item.encodedText);
                // Index dot+3 is the '9' of the "94" that buildMenu inserted after the first '.';
                // it becomes '3' while the item has a count.
                sb.setCharAt(item.encodedText.indexOf('.') + 3, count == 0 ? '9' : '3');
                item.encodedText = sb.toString();
                break;
            }
        }

        // The panel is re-added even when the id matches no item.
        if (!MainCanvas.panels.contains(this.menuData))
            MainCanvas.panels.addElement(this.menuData);
    }

    private boolean isSelected(int itemId) {
        for (int i = 0; i < itemIds.length; i++) {
            if (itemId == this.itemIds[i]) {
                return this.itemCounts[i] != 0;
            }
        }
        return false;
    }

    private void showSellConfirm() {
        StringBuffer message = new StringBuffer("<pmg(c:[" + (char)27 + "sellsure]{ok}确定|[" + (char)27 + "sellback]{del}返回)>您要卖出以下物品:" + (char)26);
        StringBuffer sellCmdBuffer = new StringBuffer(this.sellCommand);
        boolean hasItems = false;
        for (int i = 0; i < this.itemIds.length; i++) {
            if (this.itemCounts[i] != 0) {
                TextLayout item = (TextLayout)this.menuData.items.elementAt(this.menuData.headerCount + i);
                // Text from (char)24 onward, appended by buildMenu, is left out of the confirm
                // list.
                int colorPos = item.encodedText.indexOf((char)24);
                if (colorPos > 0)
                    message.append(item.encodedText.substring(0, colorPos));
                else
                    message.append(item.encodedText);
                message.append(" ");
                if (this.itemCounts[i] < 0)
                    message.append("全部");
                else
                    message.append(this.itemCounts[i]);
                message.append((char)26);

                // Each entry appends "id,count;", so "sell " becomes "sell 12,-1;7,3" once the
                // final ';' is cut.
                sellCmdBuffer.append(this.itemIds[i]);
                sellCmdBuffer.append(",");
                sellCmdBuffer.append(this.itemCounts[i]);
                sellCmdBuffer.append(";");

                hasItems = true;
            }
        }

        if (!hasItems) {
            message.delete(0, message.length());
            message.append("<pmg(c:[" + (char)27 + "sellback]{ok}确定|[" + (char)27 + "sellback]{del}返回)>您选择物品的数量为0,请重新选择");
        }

        MainCanvas.messageQueue.addElement(message.toString());

        // With no items, this drops the last char of sellCommand itself; that dialog offers only
        // sellback, so the list is not sent.
        sellCmdBuffer.deleteCharAt(sellCmdBuffer.length() - 1);
        this.sellList = sellCmdBuffer.toString();
    }

    public final void render(Graphics gr) { }
    public final int handleKey(int key) { return key; }
    public final int[] handlePointer(int[] touch) { return null; }
}
