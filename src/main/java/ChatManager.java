/*
 * Keeps private-chat conversations grouped by sender name in a Vector of ScoreRecords, stores each
 * thread as one record in an RMS record store, and drives a small text-command chat UI. Incoming
 * messages are parsed by receiveMessage, merged into a thread by addMessage (which drops duplicate
 * ids and the oldest thread past a limit) and written with saveRecord. handleCommand reacts to
 * command strings starting with "<im": it shows the thread menu via openPrivateChat and buildMenu,
 * shows one thread via buildQuoteReply, queues prompts into MainCanvas.messageQueue and sends
 * outgoing text. chatState records which screen is up, and unreadTotal is kept in step with the
 * per-thread score as messages arrive, are read or are deleted.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * 私聊消息管理器
 */
public final class ChatManager implements Renderable {
  
  /**
   * 最大保留会话线程数
   */
  public int maxThreads = 22;
  
  /**
   * 会话列表 Vector<ScoreRecords>
   */
  public Vector threads;
  
  /**
   * 记录结构:
   * ScoreRecords.playerName: 对话对象名
   * ScoreRecords.playerId:   对话对象id
   * ScoreRecords.note:       对话对象备注 信息
   * ScoreRecords.score:      对话未读条数
   * ScoreRecords.entries:    条目队列 Vector<String[3]> {msgId, msg, status}
   */
  
  /**
   * 当前最大消息ID
   */
  public long maxId;
  
  /**
   * 当前最小消息ID (自己发送的消息使用负数ID)
   */
  public long minId;
  
  /**
   * 全局未读聊天数
   */
  public int unreadTotal;
  
  /**
   * The two panels this class has added to MainCanvas.panels; openPrivateChat and closeChat remove
   * them before replacing or closing so no stale panel stays in the list.
   */
  private ListItem threadMenu;
  private ScrollMenu threadWindow;
  /**
   * Set by buildQuoteReply to the thread being viewed and cleared by buildMenu; sending a reply
   * and the viewing test in receiveMessage both read it while chatState is 2.
   */
  public ScoreRecords currentThread;
  public byte chatState; // 聊天 UI 状态: 0=无, 1=Menu, 2=History, 3=Input
  public String currentName; // 最后一条新消息所属名字
  /**
   * When true, the back choice of "<imMsg" only clears chatState instead of reopening the thread
   * menu.
   */
  public boolean waitingReply;
  
  /**
   * 主构造
   */
  public ChatManager() {
    // loadRecords assigns an empty Vector before touching RMS, so threads is non-null even if
    // loading fails.
    loadRecords();
  }
  
  public final void render(Graphics g) {}
  
  // 接口方法，此处无实现
  public final int handleKey(int key) {
    return 0;
  }
  
  public final int[] handlePointer(int[] point) {
    return null;
  }
  
  public final byte takeMessages(Vector queue) {
    return 0;
  }
  
  /**
   * 指令处理
   * 处理以 <im 开头的指令，已处理返回 1，否则返回 0
   */
  public final byte handleCommand(String s) {
    
    // <imshow> 打开聊天界面
    if (s.startsWith("<imshow")) {
      // chatMode is set before opening and reset to 0 when there are no threads, so it only stays
      // 2 when a menu was actually built.
      MainCanvas.chatMode = 2;
      if (!openPrivateChat()) {
        MainCanvas.chatMode = 0;
      }
      MainCanvas.focusIndex = -1;
      return 1;
      
      // <imold> 离线消息接收处理
    } else if (s.startsWith("<imold")) {
      return receiveMessage(s, false);
      
      // <imAcc> 私聊菜单 显示指定交友
    } else if (s.startsWith("<imAcc ")) {
      // The name starts at index 7, right after "<imAcc ", and ends at the next space; the action
      // word follows it. For "<imAcc Tom look", i is 10, the name is "Tom" and "look" is matched
      // at 11.
      int i = s.indexOf(" ", 7);
      if (i < 0) {
        // 格式错误 重置状态
        chatState = 0;
        MainCanvas.chatMode = 0;
        return 1;
        
      } else if (s.startsWith("look", i + 1)) { // 查看消息
        threadWindow = new ScrollMenu();
        chatState = 2;
        MainCanvas.showScrollMenu(threadWindow, buildQuoteReply(s.substring(7, i)), true);
        
      } else if (s.startsWith("info", i + 1)) { // 交友信息
        // The command is forwarded without its leading '<'.
        MainCanvas.sendCommand(new StringBuffer().append("~\026xx").append(
            s.substring(1)).toString());
        
      } else if (s.startsWith("photo", i + 1)) { // 交友相册
        MainCanvas.sendCommand(new StringBuffer().append("~\026xx").append(
            s.substring(1)).toString());
        
      } else if (s.startsWith("fnd", i + 1)) { // 加为好友
        MainCanvas.sendCommand(new StringBuffer().append("~\026xx").append(
            s.substring(1)).toString());
        
      } else if (s.startsWith("dasel", i + 1)) { // 删除消息
        // The name runs up to the last space rather than to i, so the whole text between "<imAcc "
        // and the action word is matched.
        String name = s.substring(7, s.lastIndexOf(' '));
        for (int j = 0; j < threads.size(); j++) {
          ScoreRecords rec = (ScoreRecords) threads.elementAt(j);
          if (name.equals(rec.playerName)) {
            // The thread's unread count is taken off before removal so unreadTotal stays equal to
            // the sum of the remaining scores.
            unreadTotal -= rec.score;
            deleteRecord2(rec);
            threads.removeElement(rec);
            openPrivateChat(); // 回到主菜单
            return 1;
          }
        }
        return 1;
        
      } else if (s.startsWith("dall", i + 1)) { // 全部删除 (提示确认)
        // Confirmation dialog; the choice comes back as an "<imSure" command whose character at
        // index 7 is read below.
        MainCanvas.messageQueue.addElement(
            "<pmg(x:\033<imSure)(g:X)(c:[1]{ok}\u786E\u5B9A|[0]{del}\u53D6\u6D88)>\u4F60\u786E\u5B9E\u8981\u5220\u9664\033\061\u5168\u90E8\033a\u7684\u4FE1\u606F\u5417\uFF1F");
        
      } else if (s.startsWith("flist", i + 1)) { // 好友列表
        chatState = 0;
        MainCanvas.sendCommand("\034xy_flist");
      }
      
      return 1;
      
      // <imSure> 确认全部删除
    } else if (s.startsWith("<imSure")) {
      if (s.charAt(7) == '1') {
        // A null argument deletes the whole store, after which the in-memory list and counters are
        // cleared to match.
        deleteRecord2(null);
        threads.removeAllElements();
        MainCanvas.chatMode = 0;
        chatState = 0;
        unreadTotal = 0;
      } else {
        openPrivateChat(); // 取消则回到主菜单
      }
      return 1;
      
      // <imMsg> 回复/返回 指令
    } else if (s.startsWith("<imMsg ")) {
      // The last character is the choice digit: '0' means back, anything else means reply. For
      // "<imMsg Tom1" the name is "Tom".
      if (s.charAt(s.length() - 1) == '0') { // 返回 -> 回到私聊主菜单
        if (waitingReply) {
          chatState = 0;
        } else {
          openPrivateChat();
        }
      } else { // 回复消息
        String name = s.substring(7, s.length() - 1);
        // Input prompt whose result returns as "<im NAME say TEXT", handled by the next branch.
        s = new StringBuffer().append("<input(@)(64)(x:\033<im ").append(name).append(
            " say )>\u4F60\u8981\u8BF4\u4EC0\u4E48\uFF1F(\u7A7A\u8F93\u5165\u8FD4\u56DE)")
            .toString();
        MainCanvas.messageQueue.addElement(s);
        chatState = 3; // 标记处于文本输入状态
      }
      return 1;
      
      // <im> 文本输入返回 或 发送消息
    } else if (s.startsWith("<im ")) {
      int i = s.indexOf(" say ");
      if (i > 0) { // 执行发送
        // Text exists only when at least one character follows " say ". For "<im Tom say " the
        // length is 12 and i is 7, so 7 < 7 fails and it is treated as cancel.
        if (i < s.length() - 5) {
          MainCanvas.sendCommand(new StringBuffer().append("\026xx").append(
              s.substring(1)).toString());
          // Each outgoing message takes the next id below minId and is stored with status "0", so
          // it never raises the unread count.
          minId -= 1;
          String[] rec = new String[3];
          rec[0] = new StringBuffer().append("").append(minId).toString();
          rec[1] = new StringBuffer().append("\u4F60\u56DE\u590D\u9053\uFF1A")
              .append(s.substring(i + 5)).toString();
          rec[2] = "0";
          currentThread.entries.addElement(rec);
          saveRecord(currentThread);
          MainCanvas.showScrollMenu(threadWindow, new StringBuffer().append("<qmsg>").append(rec[1]).toString(), true);
        } else { // 取消输入或输入为空 -> 返回对话框
          // With no thread view open there is nothing to restore.
          if (threadWindow == null) return 1;
          if (!MainCanvas.panels.contains(threadWindow)) {
            MainCanvas.panels.addElement(threadWindow);
          }
        }
        chatState = 2;
      }
      return 1;
    }
    return 0;
  }
  
  /**
   * 打开私聊菜单
   */
  public final boolean openPrivateChat() {
    // The old thread view is dropped first, so returning to the menu never leaves the conversation
    // panel on screen.
    if (threadWindow != null) {
      MainCanvas.panels.removeElement(threadWindow);
      threadWindow = null;
    }
    String s = buildMenu();
    if (s != null) {
      // 重置状态及对象以供重新进入
      chatState = 1;
      if (threadMenu != null) MainCanvas.panels.removeElement(threadMenu);

      // The menu is placed 5 pixels in from the left and top, leaving 25 pixels at the bottom.
      threadMenu = MainCanvas.createMenu(s, true);
      threadMenu.x = 5;
      threadMenu.scrollY = 5;
      threadMenu.contentWidth = MainCanvas.screenWidth - 10;
      threadMenu.bottomY = MainCanvas.screenHeight - 25;
      threadMenu.paintMode = 2;
      return true;
    } else {
      // With no threads the chat mode is switched off and a warning is queued instead of a menu.
      MainCanvas.chatMode = 0;
      chatState = 0;
      MainCanvas.messageQueue.addElement(
          "<smg>{warn}\u76EE\u524D\u6CA1\u6709\u79C1\u804A\u6D88\u606F\u3002");
      return false;
    }
  }
  public final void closeChat() {
    if (threadMenu != null) MainCanvas.panels.removeElement(threadMenu);
    if (threadWindow != null) MainCanvas.panels.removeElement(threadWindow);
    chatState = 0;
  }
  
  /**
   * @param s 入站消息
   * @param read 已读
   */
  public final byte receiveMessage(String s, boolean read) {
    String[] p = new String[7];
    // 字段以 \u001d 分隔: msg_id/sender/id/note，')' 之后 '>' 后面是消息内容
    int ep, bp = s.indexOf("(im:");
    p[1] = s.substring(bp + 4, ep = s.indexOf("\u001d", bp));
    p[2] = s.substring(bp = ep + 1, ep = s.indexOf("\u001d", bp));
    p[3] = s.substring(bp = ep + 1, ep = s.indexOf("\u001d", bp));
    p[4] = s.substring(bp = ep + 1, ep = s.indexOf(")", bp));
    p[5] = s.substring(s.indexOf(">", ++ep) + 1);

    // 是否正在查看该发送者的对话
    boolean b = chatState == 2 && p[2].equals(currentThread.playerName);
    // Status "0" is read and "1" is unread; a message for the thread on screen counts as read at
    // once.
    p[6] = b ? "0" : "1"; // 正在查看则设为已读
    // Callers pass true to store the message as read without updating the open thread view.
    if (read) {
      b = false;
      p[6] = "0";
    }

    // 合并进入记录
    ScoreRecords rec = addMessage(p);
    // A null result means a duplicate id, so nothing is written but the refresh below still runs.
    if (rec != null) saveRecord(rec);
    // 刷新
    if (chatState == 1) {
      // On the menu screen it is rebuilt so the new counts appear.
      openPrivateChat();
      
    } else if (b) {
      MainCanvas.showScrollMenu(threadWindow, new StringBuffer().append("<qmsg>").append(p[5]).toString(), true);
    }
    return 1;
  }
  
  
  //////////////////////////////////////////////////////////////////////////
  // 菜单创建区
  //////////////////////////////////////////////////////////////////////////
  /**
   * 主菜单构造 {p}xxx [name1] xxx 未读 [name2] xxx 已读... {p}xxx
   */
  public final String buildMenu() {
    
    // Returning null tells openPrivateChat there is nothing to show.
    if (threads.size() == 0) return null;
    currentThread = null;
    
    // unreadTotal is recomputed from the scores on each build, correcting any drift.
    unreadTotal = 0;
    StringBuffer sb = new StringBuffer(
        "<menu(x:\033<imAcc )(g:X)(c:[ look]\u67E5\u770B\u6D88\u606F|[ info]\u4EA4\u53CB\u4FE1\u606F|[ photo]\u001B3\u4EA4\u53CB\u76F8\u518C|[ fnd]\u52A0\u4E3A\u597D\u53CB|[ dasel]\u5220\u9664\u6D88\u606F)>{p}\u79C1\u804A\u8BB0\u5F55|[ flist]\u597D\u53CB\u5217\u8868|[ dall]\u5168\u90E8\u5220\u9664");
    ScoreRecords rec = null;
    for (int i = 0; i < threads.size(); i++) {
      rec = (ScoreRecords) threads.elementAt(i);
      unreadTotal += rec.score; // 统计未读
      sb.append("|[").append(rec.playerName).append("]");
      if (rec.score > 0) {
        // Threads with unread messages get a different marker; currentName ends as the last unread
        // thread in list order.
        sb.append("{nb} "); // (name)
        currentName = rec.playerName;
        
      } else {
        sb.append("{b} ");
      }
      sb.append(rec.playerId).append("[").append(rec.note).append("](").append(
          rec.entries.size()).append(")").append("\030z");
    }
    return sb.toString();
  }
  
  /**
   * 单个对话框内容构造，并将该对话的消息标记为已读
   */
  private String buildQuoteReply(String uid) {
    // The header embeds the uid so the reply and back choices return as "<imMsg uid1" or "<imMsg
    // uid0".
    StringBuffer sb = new StringBuffer(new StringBuffer().append(
        "<qmsg(x:\033<imMsg ").append(uid).append(")(c:[1]\u56DE\u590D|[0]\u8FD4\u56DE)>").toString());
    ScoreRecords rec = null;
    String[] tmps = null;
    for (int i = 0; i < threads.size(); i++) {
      rec = (ScoreRecords) threads.elementAt(i);
      if (uid.equals(rec.playerName)) {
        for (int j = 0; j < rec.entries.size(); j++) {
          tmps = (String[]) rec.entries.elementAt(j);
          sb.append(tmps[1]).append("\032");
          // Entries are flagged read in memory; they reach RMS only if saveRecord runs, which
          // happens only when score was above zero.
          if ("1".equals(tmps[2])) tmps[2] = "0"; // 标记已读
        }
        unreadTotal -= rec.score;
        if (rec.score > 0) {
          rec.score = 0; // 未读 > 0, 设为0
          saveRecord(rec); // 保存
        }
        currentThread = rec;
        break;
      }
    }
    return sb.toString();
  }
  
  /**
   * 添加消息，未读时 score += 1
   * @param p String[] {id:p[1]/sender:p[2]/id2:p[3]/notename:p[4]/msg:p[5]/type:p[6]}
   * @return 需要保存的记录，重复消息返回 null
   */
  private ScoreRecords addMessage(String[] p) {
    if (threads == null) {
      threads = new Vector();
    }
    // A non-numeric id throws NumberFormatException, which propagates out of receiveMessage.
    long id = Long.parseLong(p[1]);
    if (id > maxId) maxId = id;
    // minId only follows negative ids, so it stays at or below zero.
    if (id < 0 && minId > id) minId = id;
    boolean b = false;
    // Threads are matched by sender name; duplicates are found by comparing id strings exactly, so
    // "15" and "015" are different ids.
    for (int i = 0; i < threads.size(); i++) {
      ScoreRecords tmpr = (ScoreRecords) threads.elementAt(i);
      boolean dup = false;
      b = false;
      if (p[2].equals(tmpr.playerName)) {
        b = true;
        for (int j = 0; j < tmpr.entries.size(); j++) {
          String[] tmps = (String[]) tmpr.entries.elementAt(j);
          if (p[1].equals(tmps[0])) {
            dup = true;
            break;
          }
        }
      }
      if (b) {
        if (dup) return null;
        String[] str = {p[1], p[5], p[6]};
        tmpr.entries.addElement(str);
        if ("1".equals(p[6])) {
          tmpr.score++; // 未读条数自增
          unreadTotal++;
        }
        return tmpr;
      }
    }
    ScoreRecords r = new ScoreRecords();
    r.playerName = p[2];
    r.entries = new Vector();
    r.playerId = p[3];
    r.note = p[4];
    String[] str = {p[1], p[5], p[6]};
    r.entries.addElement(str);
    threads.addElement(r);
    // The check runs after the add, so the list is held at maxThreads - 1 entries; with 22 the
    // oldest thread is dropped when a 22nd arrives, with its RMS record and its unread count.
    if (threads.size() >= maxThreads) {
      ScoreRecords oldest = (ScoreRecords) threads.elementAt(0);
      unreadTotal -= oldest.score;
      deleteRecord2(oldest);
      threads.removeElementAt(0);
    }
    // A new thread starts with a score of 1 only when its first message is unread.
    if ("1".equals(p[6])) {
      r.score = 1; // 未读条数 = 1
      unreadTotal++;
    }
    return r;
  }
  
  // 存储区
  /**
   * 从 RMS 载入会话记录
   */
  private void loadRecords() {
    RecordStore rs = null;
    RecordEnumeration re = null;
    threads = new Vector();
    try {
      // The store is created if absent; each record is rebuilt by load with its record id, and
      // maxId and minId take the extremes found. An exception stops the loop but keeps the threads
      // read so far.
      rs = RecordStore.openRecordStore("imkdjl02", true);
      re = rs.enumerateRecords(null, null, false);
      while (re.hasNextElement()) {
        int uid = re.nextRecordId();
        byte[] b = rs.getRecord(uid);
        ScoreRecords entry = new ScoreRecords();
        entry.load(b, uid);
        if (maxId < entry.maxId) maxId = entry.maxId;
        if (minId > entry.minId) minId = entry.minId;
        threads.addElement(entry);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception e) {
        }
      }
      if (re != null) {
        try {
          re.destroy();
        } catch (Exception e) {
        }
      }
    }
  }
  public final static String RMS_NAME2 = "imkdjl02";
  
  /**
   * 保存记录，参数为 null 时重建整个存储
   * @return 是否成功
   */
  private boolean saveRecord(ScoreRecords r) {
    RecordStore rs = null;
    try {
      if (r != null) {
        rs = RecordStore.openRecordStore(RMS_NAME2, true);
        // Below 2048 free bytes a warning is queued, but the write is still attempted.
        if (rs.getSizeAvailable() < 2048) {
          MainCanvas.messageQueue.addElement(
              "<pmg(g:X)>您的存储空间太小，请马上删除无用信息，否则将丢失最新发送给您的信息");
        }
        byte[] b = r.toBytes();
        // recordId holds the RMS record id returned by addRecord, so a loaded thread
        // overwrites its own record instead of adding a copy; loaded must only be true once that
        // id is set.
        if (r.loaded) {
          rs.setRecord(r.recordId, b, 0, b.length);
        } else {
          r.recordId = rs.addRecord(b, 0, b.length);
        }
        r.loaded = true;
      } else { // 重建整个存储
        // Rebuilding deletes the whole store and re-adds every thread, so each thread gets a new
        // record id, which is written back into recordId.
        RecordStore.deleteRecordStore(RMS_NAME2);
        rs = RecordStore.openRecordStore(RMS_NAME2, true);
        for (int i = 0; i < threads.size(); i++) {
          r = (ScoreRecords) threads.elementAt(i);
          byte[] b = r.toBytes();
          r.recordId = rs.addRecord(b, 0, b.length);
        }
      }
      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
      // A full store is reported to the user; any other failure only prints its stack trace, and
      // both return false.
      if (ex instanceof RecordStoreFullException) {
        MainCanvas.messageQueue.addElement(
            "<pmg(g:X)>手机存储已满。请删除您的部分记录，以便空出空间。");
      }
      return false;
    } finally {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception ex) {
        }
      }
    }
  }
  /**
   * 删除记录，参数为 null 时删除整个存储
   */
  private static boolean deleteRecord2(ScoreRecords r) {
    // A thread that was never saved has no record, so nothing is opened and true is returned.
    RecordStore rs = null;
    try {
      if (r == null) {
        RecordStore.deleteRecordStore(RMS_NAME2);
        return true;
      }
      if (r.loaded) {
        rs = RecordStore.openRecordStore(RMS_NAME2, true);
        rs.deleteRecord(r.recordId);
        rs.closeRecordStore();

      }
      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception ex) {
        }
      }
    }
    return false;
  }
}
