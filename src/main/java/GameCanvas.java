/*
 * Runs a small-screen role-playing game on a full-screen canvas whose own loop thread first loads
 * the art, then calls updateGame and repaints about every 60 ms. Script strings from map triggers,
 * menus and saves go through runCommand. It reads one command word at a time, applies it to the
 * shared state, and recurses on the rest of the string. Battles share the fighters, allies,
 * reserveUnits and actionQueue lists. Key input queues StoryScene actions, nextActor hands out the
 * next player unit or queues the computer side's moves, and updateGame plays the queued actions
 * one at a time and pays out rewards. Dialog lines pass through the showMessage queue, menus stack
 * in a vector and report choices to onMenuSelect, and saveSlot/loadSlot store progress in numbered
 * records.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏画布类，包含游戏主要逻辑和渲染
public final class GameCanvas extends FullCanvas implements Runnable {
   /**
    * ARGB value that paintBattle fills over the whole screen through fillQuad whenever it is
    * non-zero. The CoverColor script command sets it, and enterMap and the rest command clear it
    * to 0.
    */
   private int coverColor;
   /**
    * Animation ids handed to GameMidlet.loadImages for the current battle. Enemies come first as
    * their positive number plus one, then party members as id plus one. resetBattle passes the
    * same array again with false.
    */
   int[] battleOrder;
   private boolean autoFight;
   CounterList inventory;
   private boolean inputLocked;
   /**
    * Sprites drawn on the walking map. enterMap always puts the leader at index 0, and paintBattle
    * and findSpriteAt treat that first element separately, so NPCs must be appended after it.
    */
   final Vector npcs;
   private Sprite commandIcon;
   boolean paused;
   /**
    * 256 story flags packed 8 per byte: flag n lives in byte n >> 3, bit n % 8. For example, flag
    * 13 is bit 5 of byte 1. The addCtrl, delCtrl and if script commands read and write it, and
    * saves store it raw.
    */
   private byte[] flags;
   public static long startTime;
   /**
    * The StoryScene that updateGame is currently committing each tick. It stays set until the
    * scene's active flag drops, and only then is the next queued action taken.
    */
   private StoryScene currentAction;
   public static final int[] colors;
   private String dialogText;
   /**
    * FIFO of dialog strings waiting for the dialog box. showMessage moves the head into dialogText
    * whenever the box is empty.
    */
   private final Vector pendingMessages;
   /**
    * Battle actions queued for the current round. handleAction appends player choices, nextActor
    * appends computer-side choices, and updateGame removes them one at a time.
    */
   private final Vector actionQueue;
   private String selectedItem;
   /**
    * Battle units with a negative id (the enemies that startBattle creates), kept sorted by sprite
    * x by insertUnit. Defeated units are removed from this list by updateGame.
    */
   final Vector allies;
   /**
    * Every negative-id unit inserted into the current battle, at the same index as in allies.
    * Defeated units are never removed here, so victory rewards and the 救兵 summon check can still
    * count them.
    */
   private final Vector reserveUnits;
   final Sprite cursor;
   /**
    * commandIndex captured when a command is confirmed in battleMode 2. 0 picks a target with no
    * item, 1 opens the 施展 menu, 2 passes, and 3 opens the 使用 menu. It becomes the StoryScene mode,
    * and mode 3 is what triggers item refunds.
    */
   private int actionType;
   /**
    * Counts completed rounds, rising each time nextActor finds no player unit left to command. The
    * wait thread compares it with waitCounter.
    */
   private int turnCount;
   /**
    * True while queued actions are being played back. Key input is ignored and the command bar is
    * hidden during this time.
    */
   private boolean inTurn;
   boolean inBattle;
   boolean cancelRequested;
   /**
    * Key that moves the leader one step on the next updateGame tick. It is refreshed from
    * pendingPress every tick, so holding a key keeps walking.
    */
   private int pendingKey;
   /**
    * Top menu and key code recorded by keyPressed, so the menu reacts on the game thread inside
    * updateGame instead of on the event thread.
    */
   private Menu pendingMenu;
   private int pendingKeyCode;
   boolean gameOver;
   static GameCanvas instance;
   private Thread loopThread;
   private Image groundImage;
   int menuHeight;
   int menuItemWidth;
   int menuX;
   int menuY;
   final Sprite hpBar;
   boolean needRedraw;
   public String statusText;
   private int dialogTimer;
   boolean transition;
   /**
    * Key currently held for walking. keyReleased and many state changes zero it, which stops the
    * repeated steps.
    */
   int pendingPress;
   String[] menuNames;
   static String loadingText;
   boolean titleScreen;
   boolean loading;
   private Image splashImage;
   Fighter leader;
   MapView battleMap;
   final Sprite selectorSprite;
   /**
    * Number of frames a <PD> message stays up before paintBattle advances it on its own.
    */
   private int dialogDuration;
   int fadeTotal;
   public static final Font smallFont;
   private Vector menus;
   int silver;
   private final Vector party;
   final Vector fighters;
   private boolean selectingAlly;
   private boolean selectingItem;
   private boolean dialogPending;
   /**
    * Steps taken since the last encounter or map change. Random battles can only start once it
    * passes encounterThreshold + 12.
    */
   int encounterCounter;
   int encounterThreshold;
   Image npcIconA;
   Image npcIconB;
   boolean exiting;
   final Vector activeNpcs;
   public static final Random random;
   /**
    * Target length of one loop iteration in milliseconds. run sleeps whatever is left of it after
    * updating and painting.
    */
   private long frameDelay;
   int fadeFrame;
   private String[] menuOptions;
   private boolean groupAttack;
   private int cursorIndex;
   /**
    * 1 shows the three-icon battle command bar (fight, auto, retreat). 2 shows the four per-unit
    * icons for the selected unit, drawn from icon frame 3 onward.
    */
   private int battleMode;
   private int commandIndex;
   private Fighter selectedUnit;
   private boolean dialogHasNext;
   /**
    * When true, the next updateGame clears the map, menus and NPCs and shows the title splash. The
    * constructor and resetGame both set it.
    */
   boolean needReload;
   private Sprite digitSprite;
   int barHeight;
   int cornerSize;
   public static final Font textFont;
   Fighter detailUnit;
   /**
    * Map spec of the form name x y direction that the new-game path uses. loadSlot replaces it
    * with the saved map name, which enterMap then loads without moving the leader.
    */
   private String startScript;
   private int bottomBarHeight;
   private int cellWidth;
   int infoTab;
   /**
    * Script text left after a wait command. The second thread runs it once the wait condition
    * clears.
    */
   private String waitScript;
   private int dialogH;
   private int dialogW;
   private int dialogX;
   private int dialogY;
   boolean visible;
   /**
    * 0 makes the wait thread wait for the battle to end. Any other value makes it wait until
    * turnCount reaches that number of rounds.
    */
   private int waitCounter;
   /**
    * Set while the wait thread is blocked. updateGame skips all map updates in that time and keeps
    * running only battles.
    */
   private boolean inScript;
   /**
    * Top-left corner of the shop/inventory panel layout drawn by drawShopPanel. The panel fields
    * below are sizes measured from it.
    */
   int originX;
   int originY;
   int panelH;
   int panelW;
   int panelBodyH;
   int panelSideW;
   int panelBottomH;
   int panelTotalW;
   int innerPad;
   int headerH;
   int infoBoxH;
   int infoBoxW;

   static {
      // textFont is the small system font used for nearly all text. smallFont is the medium size,
      // used only for the two large title glyphs in drawShopPanel.
      textFont = Font.getFont(0, 0, Font.SIZE_SMALL);
      smallFont = Font.getFont(0, 0, Font.SIZE_MEDIUM);
      startTime = System.currentTimeMillis();
      // Shared generator seeded with the start time. randomRange also mixes the current time into
      // each draw.
      random = new Random(startTime);
      // Palette for the dialog frame as drawRoundFrame and drawFramedText read it: index 0 fill, 1
      // outer border, 2 inner border, 3 text color.
      colors = new int[]{7365122, 10978387, 13748626, 16777215};
   }

   /**
    * Sets the fixed 128x128 layout, creates the empty lists, then publishes the instance and
    * starts the loop thread last, so run sees every field already initialised.
    */
   public GameCanvas() {
      this.originX = 3;
      this.originY = 0;
      this.panelW = 92;
      this.panelH = 84;
      this.panelSideW = 30;
      this.panelBodyH = this.panelH;
      // Full panel width, main area plus the title side strip: 92 + 30 = 122.
      this.panelTotalW = this.panelW + this.panelSideW;
      this.panelBottomH = 28;
      this.headerH = 32;
      this.innerPad = 20;
      this.menuX = 2;
      this.menuY = 3;
      this.menuItemWidth = 31;
      this.menuHeight = 18;
      this.cornerSize = 6;
      // The tab bevel height equals the corner size, so each tab's cut corner is a 6x6 diagonal.
      this.barHeight = this.cornerSize;
      this.infoBoxW = 124;
      this.infoBoxH = 100;
      this.frameDelay = 60L;
      this.titleScreen = true;
      this.needReload = true;
      this.startScript = "cxf 13 7 0";
      // 32 bytes give flag numbers 0..255. addCtrl reserves 255 to end the game.
      this.flags = new byte[32];
      this.inventory = new CounterList("0");
      this.activeNpcs = new Vector();
      this.party = new Vector();
      this.reserveUnits = new Vector();
      this.allies = new Vector();
      this.fighters = new Vector();
      this.npcs = new Vector();
      this.menus = new Vector();
      this.pendingMessages = new Vector();
      this.dialogDuration = 20;
      this.menuNames = new String[]{"属性", "状态", "装备", "技能"};
      this.dialogPending = false;
      this.selectorSprite = new Sprite();
      this.cursor = new Sprite();
      this.battleMode = 1;
      this.bottomBarHeight = 20;
      this.cursorIndex = 0;
      this.selectedUnit = null;
      this.actionQueue = new Vector();
      this.hpBar = new Sprite();
      new Sprite();
      // instance must be set before the thread starts, because code that runs from it, such as the
      // encounter in updateGame, calls instance.startBattle.
      instance = this;
      this.loopThread = new Thread(this);
      this.loopThread.start();
   }

   /**
    * Adds a battle unit to its side's list while keeping the list sorted by sprite x. Units with
    * id >= 0 go to fighters. Negative ids go to allies and, at the same index, to reserveUnits.
    */
   public final void insertUnit(Fighter f) {
      int insertPos;
      Vector target;
      if (f.id >= 0) {
         int size = this.fighters.size();
         insertPos = size;

         // Finds the first unit strictly to the right of the new one. Equal x goes after existing
         // units. For example, with xs 16, 48, 80, a new unit at 48 is placed at index 2.
         for(int i = 0; i < size; ++i) {
            Fighter existing = (Fighter)this.fighters.elementAt(i);
            if (f.sprite.posX < existing.sprite.posX) {
               insertPos = i;
               break;
            }
         }

         target = this.fighters;
      } else {
         int size = this.allies.size();
         insertPos = size;

         for(int i = 0; i < size; ++i) {
            Fighter existingAlly = (Fighter)this.allies.elementAt(i);
            if (f.sprite.posX < existingAlly.sprite.posX) {
               insertPos = i;
               break;
            }
         }

         this.reserveUnits.insertElementAt(f, insertPos);
         target = this.allies;
      }

      target.insertElementAt(f, insertPos);
   }

   /**
    * Queues a dialog line, or with null just tries to pull the next queued line into the empty
    * dialog box. Nothing happens while paused or after the game is over.
    */
   public final void showMessage(String content) {
      if (!this.paused && !this.gameOver) {
         if (content != null) {
            // Inn message ".住宿.<price>": charges that much silver. If the silver is short, addItem
            // shows its own message and nothing else happens. Otherwise every party member's
            // status is cleared, stat 9 refilled to stat 5 and stat 10 to stat 6, and a fade runs.
            if (content.startsWith(".住宿.")) {
               int price = Integer.parseInt(content.substring(".住宿.".length()));
               if (this.addItem("白银", -price, true) < 0) {
                  return;
               }

               for(int i = 0; i < this.party.size(); ++i) {
                  Fighter f = (Fighter)this.party.elementAt(i);
                  f.status = null;
                  f.setStat(9, 0, f.getStat(5, 2));
                  f.setStat(10, 0, f.getStat(6, 2));
               }

               this.fadeFrame = 16;
               this.fadeTotal = this.fadeFrame;
               this.transition = true;
               this.showMessage("<PD>.兵力恢复.");
               return;
            }

            this.pendingPress = 0;
            this.pendingMessages.addElement(content);
            // The defeat message sets gameOver after it is queued, so it is still shown.
            // updateGame then calls resetGame once the dialog box has emptied.
            if (content.equals("<PD>.全军覆没.")) {
               this.gameOver = true;
            }
         }

         if (this.dialogText == null && this.pendingMessages.size() > 0) {
            this.dialogText = (String)this.pendingMessages.elementAt(0);
            this.pendingMessages.removeElementAt(0);
            // <PD> lines become a small centred box sized to the text. One color tag and one close
            // tag are removed before measuring, and the code assumes the open tag is as long as
            // "<C=00aa00>". For example, text 40 px wide gives boxWidth 48 and dialogX = 64 - 24 -
            // 1 = 39.
            if (this.dialogText.startsWith("<PD>")) {
               int startIdx;
               String plainText;
               if ((startIdx = (plainText = this.dialogText.substring("<PD>".length())).indexOf("<C=")) != -1) {
                  plainText = plainText.substring(0, startIdx) + plainText.substring(startIdx + "<C=00aa00>".length());
               }

               if ((startIdx = plainText.indexOf("</C>")) != -1) {
                  plainText = plainText.substring(0, startIdx) + plainText.substring(startIdx + "</C>".length());
               }

               int boxWidth = textFont.stringWidth(plainText) + 8;
               this.dialogX = 64 - boxWidth / 2 - 1;
               this.dialogY = 47;
               this.dialogW = boxWidth;
            } else {
               // Other lines use the full-width box along the bottom of the 128 px screen, 22 px
               // tall from y 106.
               this.dialogX = 0;
               this.dialogY = 106;
               this.dialogW = 128;
            }

            this.dialogH = 22;
         }

      }
   }

   /**
    * Builds a map sprite from a five-word spec: name, frame code, tile x, tile y and an optional
    * label. Any earlier sprite with the same name is removed first. The new sprite is appended to
    * npcs and returned.
    */
   private Sprite createNpc(String spec) {
      this.removeNpc(spec);
      String spriteId = Sprite.word(spec, 0, 1);
      String coordSpec = Sprite.word(spec, 1, 1);
      // 0: ynpc0 图, 1: ynpc1 图, 2: 动画帧
      int npcType = 1;
      // A trailing T selects the ynpc0 sheet and a trailing E selects an animated entry of
      // GameMidlet.frameRefs. Without a suffix the ynpc1 sheet is used. The suffix is stripped
      // before the number is parsed.
      if (coordSpec.endsWith("T")) {
         npcType = 0;
         coordSpec = coordSpec.substring(0, coordSpec.length() - 1);
      } else if (coordSpec.endsWith("E")) {
         npcType = 2;
         coordSpec = coordSpec.substring(0, coordSpec.length() - 1);
      }

      // The absolute value indexes the remap table for the chosen sheet, so several codes can
      // share a frame. A leading minus sign only sets bit 262144 on the result passed to
      // setFrameCode.
      int frameIndex = Math.abs(Integer.parseInt(coordSpec));
      byte[] framesData;
      if (npcType == 0) {
         framesData = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 16, 17, 17, 18, 19};
         frameIndex = framesData[frameIndex];
      } else if (npcType == 1) {
         framesData = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 12, 13, 13, 14, 14, 15, 15, 15, 16, 17, 17, 17, 18, 18, 19, 20, 20, 20, 21, 21, 22, 23, 24, 25, 26, 17};
         frameIndex = framesData[frameIndex];
      }

      if (coordSpec.startsWith("-")) {
         frameIndex |= 262144;
      }

      int x = Integer.parseInt(Sprite.word(spec, 2, 1));
      int y = Integer.parseInt(Sprite.word(spec, 3, 1));
      Sprite npcSprite = new Sprite();
      npcSprite.text = spriteId;
      npcSprite.bounds = this.battleMap;
      if (npcType == 0) {
         // Each sheet image is loaded once on first use and then shared by every later NPC of that
         // type.
         if (this.npcIconA == null) {
            this.npcIconA = GameMidlet.loadImage("ynpc0.png");
         }

         npcSprite.setImage(this.npcIconA, 20);
         npcSprite.setFrameCode(frameIndex);
      } else if (npcType == 1) {
         if (this.npcIconB == null) {
            this.npcIconB = GameMidlet.loadImage("ynpc1.png");
         }

         npcSprite.setImage(this.npcIconB, 27);
         npcSprite.setFrameCode(frameIndex);
      } else if (npcType == 2) {
         // Animated entries are clamped to index 95, the highest index this code reads from
         // frameRefs.
         if (frameIndex > 95) {
            frameIndex = 95;
         }

         npcSprite.cells = GameMidlet.frameRefs[frameIndex];
         npcSprite.cellIndex = 0;
         npcSprite.setFrames(npcSprite.cells[npcSprite.cellIndex]);
         npcSprite.large = true;
         npcSprite.animated = true;
      }

      spriteId = Sprite.word(spec, 4, 1);
      // A label word is used only when it is longer than one character, so a one-character
      // placeholder leaves the sprite without a label.
      if (spriteId.length() > 1) {
         npcSprite.label = spriteId;
      }

      // Converts tile coordinates to pixels with 16 px tiles, centring the sprite horizontally and
      // putting its bottom 8 px above the tile boundary. For example, tile x 5 with a 20 px frame
      // gives 80 - 10 - 8 = 62.
      npcSprite.setPosition((x << 4) - npcSprite.frameWidth / 2 - 8, (y << 4) - npcSprite.frameHeight - 8);
      this.npcs.addElement(npcSprite);
      return npcSprite;
   }

   /**
    * Runs one command from a space-separated script and then calls itself on the text after the
    * words that command used. A branch that leaves nextScript null, or returns, ends the chain.
    * Texts shorter than 3 characters are ignored.
    */
   public final void runCommand(String script) {
      if (!this.gameOver && script != null && script.length() >= 3) {
         // Commands that need an actor default to the leader. addSkill can switch this to a named
         // party member.
         Fighter object = this.leader;
         String nextScript = null;
         boolean runMode = false;
         // The "run " prefix matters only for trigger commands: the trigger is committed at once
         // instead of being registered in activeNpcs.
         if (script.startsWith("run ")) {
            script = script.substring("run ".length());
            runMode = true;
         }

         String command = Sprite.word(script, 0, 1);
         if ("addNPC".equals(command)) {
            this.createNpc(Sprite.word(script, 1, 5));
            nextScript = Sprite.skipWords(script, 6);
         } else if ("delNPC".equals(command)) {
            this.removeNpc(Sprite.word(script, 1, 1));
            nextScript = Sprite.skipWords(script, 2);
         } else if ("switchMap".equals(command)) {
            // Uses four words (map name, tile x, tile y, direction) and forces the leader to the
            // given position.
            this.enterMap(Sprite.word(script, 1, 4), true);
            nextScript = Sprite.skipWords(script, 5);
         } else if ("shop".equals(command)) {
            this.openShopMenu(Integer.parseInt(Sprite.word(script, 1, 1)));
            nextScript = Sprite.skipWords(script, 2);
         } else if ("sell".equals(command)) {
            this.openMenu("出售.-1", null);
            nextScript = Sprite.skipWords(script, 1);
         } else if ("fight".equals(command)) {
            this.startBattle(Sprite.word(script, 1, 1));
            nextScript = Sprite.skipWords(script, 2);
         } else if ("addFriend".equals(command)) {
            int id = Integer.parseInt(Sprite.word(script, 1, 1));
            Sprite commandObject = new Fighter(id);
            this.party.addElement(commandObject);
            this.showMessage("<PD>." + commandObject.text + "加入队伍.");
            nextScript = Sprite.skipWords(script, 2);
         } else if ("delFriend".equals(command)) {
            // Removes every party member with this id. Non-boss members give their equipment back
            // to the inventory, one of each item.
            int id = Integer.parseInt(Sprite.word(script, 1, 1));

            for(int idx = this.party.size() - 1; idx >= 0; --idx) {
               Fighter member = (Fighter)this.party.elementAt(idx);
               if (id == member.id) {
                  this.party.removeElementAt(idx);
                  this.showMessage("<PD>." + member.text + "离开队伍.");
                  if (!member.boss) {
                     for(int slot = 0; slot < member.equipment.length; ++slot) {
                        this.addItem(member.equipment[slot], 1, false);
                     }
                  }
               }
            }

            nextScript = Sprite.skipWords(script, 2);
         } else if ("addFighter".equals(command)) {
            // addFighter, delFighter and setFightWait do something only in battle. Outside a
            // battle nextScript stays null, so the rest of the script is not run.
            if (this.inBattle) {
               int index = Integer.parseInt(Sprite.word(script, 1, 1));
               Fighter unit = (Fighter)this.party.elementAt(index);
               this.insertUnit(unit);
               // moving marks a party member as off the field. paintBattle skips its numbers and
               // the revive logic skips it.
               unit.moving = false;
               nextScript = Sprite.skipWords(script, 2);
            }
         } else if ("delFighter".equals(command)) {
            if (this.inBattle) {
               int index = Integer.parseInt(Sprite.word(script, 1, 1));
               Fighter unit = (Fighter)this.party.elementAt(index);
               this.fighters.removeElement(unit);
               unit.moving = true;
               nextScript = Sprite.skipWords(script, 2);
            }
         } else if ("setFightWait".equals(command)) {
            if (this.inBattle) {
               this.waitCounter = Integer.parseInt(Sprite.word(script, 1, 1));
               nextScript = Sprite.skipWords(script, 2);
            }
         } else if ("cancelFight".equals(command)) {
            if (this.inBattle) {
               this.cancelRequested = true;
            }

            nextScript = Sprite.skipWords(script, 1);
         } else if ("Dialog".equals(command)) {
            this.showMessage(Sprite.word(script, 1, 1));
            nextScript = Sprite.skipWords(script, 2);
         } else if ("DialogF".equals(command)) {
            // Full-screen text page that is placed straight into the dialog box, bypassing the
            // pendingMessages queue.
            this.dialogX = 6;
            this.dialogY = 5;
            this.dialogW = 116;
            this.dialogH = 118;
            this.dialogText = Sprite.word(script, 1, 1);
            nextScript = Sprite.skipWords(script, 2);
         } else if ("CoverColor".equals(command)) {
            // Parsed as a long so eight-digit ARGB values with the top bit set still fit. The cast
            // keeps the bit pattern, so "80000000" becomes -2147483648.
            this.coverColor = (int)Long.parseLong(Sprite.word(script, 1, 1), 16);
            nextScript = Sprite.skipWords(script, 2);
         } else if ("addCtrl".equals(command)) {
            int flag = Integer.parseInt(Sprite.word(script, 1, 1));
            // Flag 255 is not stored. It sets gameOver, and the script stops here.
            if (flag == 255) {
               this.gameOver = true;
               return;
            }

            int index = flag >> 3;
            int bit = flag % 8;
            this.flags[index] = (byte)(this.flags[index] | 1 << bit);
            nextScript = Sprite.skipWords(script, 2);
         } else if ("delCtrl".equals(command)) {
            int flag = Integer.parseInt(Sprite.word(script, 1, 1));
            int index = flag >> 3;
            int bit = flag % 8;
            this.flags[index] = (byte)(this.flags[index] & ~(1 << bit));
            nextScript = Sprite.skipWords(script, 2);
         } else if ("getThing".equals(command)) {
            // The chain continues only when addItem returns zero or more, so a failed purchase or
            // an unknown item stops the rest of the script.
            int count = this.addItem(Sprite.word(script, 1, 1), Integer.parseInt(Sprite.word(script, 2, 1)), true);
            if (count >= 0) {
               nextScript = Sprite.skipWords(script, 3);
            }
         } else if ("testGetThing".equals(command)) {
            String itemId = Sprite.word(script, 1, 1);
            String amount = Sprite.word(script, 2, 1);
            int objectIndex;
            // Guard command: the script continues only if the item exists and adding the amount
            // keeps its count at zero or above. For example, an amount of -1 requires at least one
            // of the item.
            if ((objectIndex = this.inventory.items.indexOf(itemId)) >= 0 && this.inventory.counts[objectIndex] + Integer.parseInt(amount) >= 0) {
               nextScript = Sprite.skipWords(script, 3);
            }
         } else if ("setFrame".equals(command)) {
            int frame = Integer.parseInt(Sprite.word(script, 1, 1));
            // Frames 0..3 select a stored cell of the actor. Any higher number switches to frame
            // code 99.
            if (frame >= 4) {
               object.setFrameCode(99);
            } else {
               object.setFrames(object.cells[frame]);
            }

            nextScript = Sprite.skipWords(script, 2);
         } else if ("addSkill".equals(command)) {
            String name = Sprite.word(script, 1, 1);

            // When several party members share the name, the last one wins. When none match, the
            // skill goes to the leader.
            for(int idx = 0; idx < this.party.size(); ++idx) {
               Fighter f = (Fighter)this.party.elementAt(idx);
               if (f.text.equals(name)) {
                  object = f;
               }
            }

            object.addSkill(Sprite.word(script, 2, 1), true);
            nextScript = Sprite.skipWords(script, 3);
         } else if ("moveTo".equals(command)) {
            int x = Integer.parseInt(Sprite.word(script, 1, 1));
            int y = Integer.parseInt(Sprite.word(script, 2, 1));
            // Places the view so the destination tile sits in the middle of the 128 px screen,
            // then marks the map buffer as needing a redraw.
            this.battleMap.setViewPosition((x << 4) - 64, (y << 4) - 64);
            object.setPosition((x << 4) - 8, (y << 4) - 8);
            this.battleMap.bufferReady = false;
            nextScript = Sprite.skipWords(script, 3);
         } else if ("setLVL".equals(command)) {
            int id = Integer.parseInt(Sprite.word(script, 1, 1));
            int level = Integer.parseInt(Sprite.word(script, 2, 1));

            for(int idx = 0; idx < this.party.size(); ++idx) {
               Fighter f = (Fighter)this.party.elementAt(idx);
               if (f.id == id) {
                  // Adds exactly the experience missing to reach the table value for that level,
                  // so setLVL 5 with expTable[4] at 400 and 150 experience adds 250.
                  f.addExperience(Fighter.expTable[level - 1] - f.experience, false);
               }
            }

            nextScript = Sprite.skipWords(script, 3);
         } else if (command.startsWith("if")) {
            String flagSpec = Sprite.word(script, 1, 1);
            boolean negate = flagSpec.startsWith("!");
            if (negate) {
               flagSpec = flagSpec.substring(1);
            }

            int flag = Integer.parseInt(flagSpec);
            int index = flag >> 3;
            int bit = flag % 8;
            boolean condition = (this.flags[index] & 1 << bit) != 0;
            if (!negate && condition || negate && !condition) {
               nextScript = Sprite.skipWords(script, 2);
            } else {
               String elseTag = " " + command.substring("if".length()) + "else ";
               int nextIndex;
               if ((nextIndex = script.indexOf(elseTag)) == -1) {
                  return;
               }

               nextScript = script.substring(nextIndex + elseTag.length());
            }
         } else if (command.startsWith("selMenu")) {
            String tag = command.substring("selMenu".length());
            String[] labels = new String[10];
            int count = 0;

            for(String label = Sprite.word(script, 1, 1); !label.startsWith(tag); label = Sprite.word(script, 1 + count, 1)) {
               labels[count++] = label;
            }

            String[][] choices;
            (choices = new String[1][count + 1])[0][0] = "0";
            System.arraycopy(labels, 0, choices[0], 1, count);
            this.menuOptions = new String[count];
            // Skips the first tag occurrence, which is inside the command word itself, so pos
            // lands on the tag that opens the first option script.
            int pos = script.indexOf(tag, script.indexOf(tag) + 1);

            for(int i = 0; i < count; ++i) {
               int start = pos;
               if ((pos = script.indexOf(tag, start + 1)) == -1) {
                  pos = script.length();
               }

               this.menuOptions[i] = script.substring(start + 1, pos);
            }

            Menu menu;
            (menu = new Menu(command, this)).closeKey = 1513239;
            // Centres the menu vertically by raising it 7 px for each entry. The rest of the
            // script is kept only in menuOptions and runs when onMenuSelect receives the choice.
            menu.showAt(choices, 64, 64 - choices[0].length * 7, true);
            menu.setScrollable(true, 7);
            this.menus.addElement(menu);
            return;
         } else if ("loadEnemy".equals(command)) {
            // Takes the encounter threshold, and everything after it becomes the encounter zone
            // list. No further command runs from this script.
            this.encounterThreshold = Integer.parseInt(Sprite.word(script, 1, 1));
            MapView.tileSetName = Sprite.skipWords(script, 2);
         } else if ("wait".equals(command)) {
            this.waitScript = Sprite.skipWords(script, 1);
            (new Thread(this)).start();
            return;
         } else if ("rest".equals(command)) {
            this.coverColor = 0;
            this.fadeFrame = Integer.parseInt(Sprite.word(script, 1, 1));
            this.fadeTotal = this.fadeFrame;
            this.transition = true;
            nextScript = Sprite.skipWords(script, 2);
         } else if (!command.startsWith("<")) {
            Sprite trigger = new Sprite(object, Sprite.skipWords(script, 0));
            trigger.visible = "on".equals(command);
            if (runMode) {
               trigger.commit();
               return;
            }

            this.activeNpcs.addElement(trigger);
            return;
         } else {
            // Commands beginning with "<" apply a skill command (first two words) to the party
            // member whose index is the third word.
            String skillCommand = command + " " + Sprite.word(script, 1, 1);
            int index = Integer.parseInt(Sprite.word(script, 2, 1));
            ((Fighter)this.party.elementAt(index)).useSkill(null, skillCommand);
            nextScript = Sprite.skipWords(script, 3);
         }

         if (nextScript != null) {
            this.runCommand(nextScript);
         }

      }
   }

   /**
    * Ends a battle: fades, resets every party member, empties all battle lists, and marks the map
    * buffer not ready. startBattle drew ground tiles into that buffer, so the walking map has to
    * be redrawn.
    */
   private void resetBattle() {
      this.selectorSprite.animated = true;
      this.fadeFrame = 12;
      this.fadeTotal = this.fadeFrame;
      this.transition = true;
      this.battleMode = 1;
      this.commandIndex = 0;
      this.loading = true;
      this.inBattle = false;
      this.selectedUnit = null;
      this.inTurn = false;

      for(int i = 0; i < this.party.size(); ++i) {
         Fighter f = (Fighter)this.party.elementAt(i);
         f.reset();
      }

      this.fighters.removeAllElements();
      this.allies.removeAllElements();
      this.reserveUnits.removeAllElements();
      this.actionQueue.removeAllElements();
      this.currentAction = null;
      this.inBattle = false;
      this.selectorSprite.setPosition(6, 124);
      GameMidlet.loadImages("/ani.dat", this.battleOrder, false);
      MapView map;
      if ((map = this.battleMap) != null) {
         map.bufferReady = false;
      }

      this.loading = false;
      this.autoFight = false;
      this.waitCounter = 0;
   }

   /**
    * Removes at most one sprite whose text equals the first word of spec, searching from the end
    * so the most recently added match goes.
    */
   private void removeNpc(String spec) {
      String npcName = Sprite.word(spec, 0, 1);

      for(int i = this.npcs.size() - 1; i >= 0; --i) {
         Sprite npc = (Sprite)this.npcs.elementAt(i);
         if (npcName.equals(npc.text)) {
            this.npcs.removeElementAt(i);
            return;
         }
      }

   }

   /**
    * Draws the item/shop screen behind a menu. The menu name prefix selects the two title glyphs
    * and what the footer shows: silver for modes 0 to 2, and the strategy cost of the selected
    * skill for mode 5.
    */
   private void drawShopPanel(Graphics g, String menuName, String selectedItem) {
      char[] titleGlyphs = new char[]{'道', '具'};
      String title = menuName;
      String backLabel = "退出";
      int mode = 0;
      // Buy menus are named "购买 <shopId>", so only the first two characters are kept as the footer
      // title.
      if (menuName.startsWith("购买")) {
         titleGlyphs[0] = '商';
         titleGlyphs[1] = '店';
         title = menuName.substring(0, 2);
         mode = 1;
      } else if (menuName.startsWith("出售")) {
         titleGlyphs[0] = '行';
         titleGlyphs[1] = '囊';
         mode = 2;
      } else if (menuName.startsWith("装上")) {
         titleGlyphs[0] = '装';
         titleGlyphs[1] = '备';
         mode = 4;
      } else if (menuName.startsWith("带领")) {
         titleGlyphs[0] = '兵';
         titleGlyphs[1] = '种';
         mode = 3;
      } else if (menuName.startsWith("施展")) {
         int skillType = Integer.parseInt(Sprite.wordRange(menuName, 2, 1, "."));
         if (skillType == 1) {
            titleGlyphs[0] = '计';
            titleGlyphs[1] = '谋';
            mode = 5;
         }
      }

      drawFramedText(g, backLabel, this.originX + this.panelTotalW - this.headerH, this.originY + this.panelH + this.panelBottomH - 4, this.headerH, this.innerPad, GameMidlet.flags);
      if (title != null) {
         drawFramedText(g, Sprite.wordRange(title, 0, 1, "."), this.originX, this.originY + this.panelH + this.panelBottomH - 4, this.headerH, this.innerPad, GameMidlet.flags);
      }

      drawRoundFrame(g, this.originX + this.headerH - 4, this.originY + this.panelH + this.panelBottomH - 4, this.panelTotalW - 2 * this.headerH + 8, this.innerPad, GameMidlet.flags);
      g.setFont(textFont);
      g.setColor(16777130);
      // Only modes 0, 1 and 2 show the silver balance. Mode 5 shows the selected skill's tag-10
      // value, and the other modes show nothing here.
      if (mode != 0 && mode != 1 && mode != 2) {
         if (mode == 5 && selectedItem != null) {
            g.drawString("计谋值:" + Fighter.extractTag(StoryScene.lookupString(selectedItem), 10), this.originX + this.headerH + 3, this.originY + this.panelH + this.panelBottomH + 1, 20);
         }
      } else {
         g.drawString("白银:" + this.silver, this.originX + this.headerH + 3, this.originY + this.panelH + this.panelBottomH + 1, 20);
      }

      drawRoundFrame(g, this.originX, this.originY, this.panelW, this.panelH, GameMidlet.flags);
      drawRoundFrame(g, this.originX + this.panelW - 4, this.originY, this.panelSideW + 4, this.panelBodyH, GameMidlet.flags);
      drawRoundFrame(g, this.originX, this.originY + this.panelH - 4, this.panelTotalW, this.panelBottomH + 4, GameMidlet.flags);
      g.setColor(15000829);
      g.setFont(smallFont);
      // The two glyphs sit one above the other, centred in the 30 px side strip of the panel.
      g.drawChar(titleGlyphs[0], this.panelW + this.panelSideW / 2 - 4, this.originY + this.panelBodyH / 2 - 25, 20);
      g.drawChar(titleGlyphs[1], this.panelW + this.panelSideW / 2 - 4, this.originY + this.panelBodyH / 2 + 6, 20);
      g.setFont(textFont);
      if (selectedItem != null && (selectedItem = GameMidlet.lookup(selectedItem)) != null) {
         String[] items = Fighter.splitSkills(selectedItem);
         int dx = 0;
         int dy = 0;
         g.setColor(4504558);

         for(int i = 0; items != null && i < items.length; ++i) {
            if (items[i] != null) {
               if (i >= 2 && dy >= 2) {
                  dy = 0;
                  dx += this.panelTotalW / 2 - 1;
               }

               g.drawString(items[i], this.originX + dx + 4, this.originY + this.panelH + dy++ * 13, 20);
            }
         }

      }
   }

   /**
    * Draws the four-tab detail view for one unit. infoTab picks the tab, and keyPressed changes it
    * while detailUnit is set.
    */
   private void drawUnitInfo(Graphics g, Fighter unit) {
      if (unit != null) {
         int xx = this.menuX;
         int yy = this.menuY + this.menuHeight + 1;
         int itemY = this.menuX;

         // Tabs are 31 px wide starting at x 2, so they begin at 2, 33, 64 and 95. Each one is a
         // filled box with its top-left corner cut diagonally by barHeight lines.
         for(int i = 0; i < this.menuNames.length; ++i) {
            g.setColor(7365122);
            g.fillRect(itemY, this.menuY + this.barHeight, this.menuItemWidth, this.menuHeight - this.barHeight + 1);

            for(int j = 0; j < this.barHeight; ++j) {
               g.drawLine(itemY + this.cornerSize - j, this.menuY + j, itemY + this.menuItemWidth, this.menuY + j);
            }

            g.setColor(10978387);
            g.drawLine(itemY + this.cornerSize, this.menuY, itemY + this.menuItemWidth, this.menuY);
            g.drawLine(itemY + this.menuItemWidth, this.menuY, itemY + this.menuItemWidth, this.menuY + this.menuHeight);
            // The selected tab has no bottom edge, so it opens into the info box below it.
            if (i != this.infoTab) {
               g.drawLine(itemY + this.menuItemWidth, this.menuY + this.menuHeight, itemY, this.menuY + this.menuHeight);
            }

            g.drawLine(itemY, this.menuY + this.menuHeight, itemY, this.menuY + this.barHeight);
            g.drawLine(itemY, this.menuY + this.barHeight, itemY + this.cornerSize, this.menuY);
            g.setColor(i == this.infoTab ? 16776960 : 13748626);
            g.drawString(this.menuNames[i], itemY + 4 + 3, this.menuY + 3, 20);
            itemY += this.menuItemWidth;
         }

         g.setColor(7365122);
         g.fillRect(xx, yy, this.infoBoxW, this.infoBoxH);
         g.setColor(10978387);
         g.drawLine(xx, yy, xx, yy + this.infoBoxH);
         g.drawLine(xx + this.infoBoxW, yy, xx + this.infoBoxW, yy + this.infoBoxH);
         g.drawLine(xx, yy + this.infoBoxH, xx + this.infoBoxW, yy + this.infoBoxH);
         if (this.infoTab == 0) {
            g.drawLine(xx, yy + 57, xx + this.infoBoxW, yy + 57);
            g.drawLine(xx + 39, yy + 57, xx + 39, yy + this.infoBoxH);
            g.setColor(16777215);
            g.drawString(unit.text, xx + 4, yy + 6, 20);
            g.drawString("等级：" + unit.getStat(0, 2), xx + 4, yy + 23, 20);
            g.drawString("武力：" + unit.getStat(1, 2), xx + this.infoBoxW / 2, yy + 6, 20);
            g.drawString("智力：" + unit.getStat(2, 2), xx + this.infoBoxW / 2, yy + 23, 20);
            // Player units show the experience still needed for the next level: expTable[level]
            // scaled by the unit's levelPercent, minus current experience. For example, 1000 at
            // 110 percent with 900 experience shows 200. Enemy units show their stat 8 instead.
            g.drawString(unit.id >= 0 ? "下级：" + (Fighter.expTable[unit.getStat(0, 2)] * Fighter.levelPercent[unit.id] / 100 - unit.experience) + "经验" : "经验：" + unit.getStat(8, 2) + "点", xx + 4, yy + 40, 20);
            String[] feats = Fighter.splitSkills(unit.title);
            // The title text before its colon is the title name. splitSkills on the same string
            // supplies the trait lines drawn to the right.
            g.drawString(unit.title == null ? "无" : unit.title.substring(0, unit.title.indexOf(":")), xx + 20, yy + 65, 17);
            g.drawString("特性", xx + 20, yy + 65 + 18, 17);

            for(int itemIndex = 0; itemIndex < feats.length; ++itemIndex) {
               g.drawString(feats[itemIndex], xx + 42, yy + 59 + itemIndex * 14, 20);
            }
         } else if (this.infoTab == 1) {
            g.setColor(16777215);
            g.drawString("统率：" + unit.getStat(4, 2), xx + 4, yy + 8, 20);
            g.drawString("兵力：" + unit.getStat(9, 2) + "/" + unit.getStat(5, 2), xx + 4, yy + 8 + 15, 20);
            g.drawString("计谋：" + unit.getStat(10, 2) + "/" + unit.getStat(6, 2), xx + 4, yy + 8 + 15 * 2, 20);
            g.drawString("兵种攻击：" + unit.getStat(11, 2), xx + 4, yy + 8 + 15 * 3, 20);
            g.drawString("兵种防御：" + unit.getStat(12, 2), xx + 4, yy + 8 + 15 * 4, 20);
            g.drawString("战斗速度：" + unit.getStat(13, 2), xx + 4, yy + 8 + 15 * 5, 20);
         } else if (this.infoTab == 2) {
            g.drawLine(xx, yy + 60, xx + this.infoBoxW, yy + 60);
            g.drawLine(xx + 40, yy + 60, xx + 40, yy + this.infoBoxH);
            g.setColor(16777215);

            // The first three equipment slots are listed. Slot 3 holds the troop type, and only
            // its first word is shown under 兵种.
            for(int i = 0; i < unit.equipment.length - 1; ++i) {
               g.drawString(unit.equipment[i], xx + 15, yy + 5 + i * 18, 20);
            }

            String bongu = unit.equipment[3];
            g.drawString("兵种", xx + 6, yy + 75, 20);
            g.drawString(Sprite.word(bongu, 0, 1), xx + 52, yy + 75, 20);
         } else if (this.infoTab == 3) {
            g.setColor(16777215);
            String[] skillRefs = unit.skills;
            int columnWidth = this.infoBoxW / 3;

            // Skills after index 0 go into three columns a third of the box wide. Skill k is at
            // column k % 3, row k / 3, with rows 15 px apart.
            for(int skillIndex = 0; skillIndex < skillRefs.length - 1; ++skillIndex) {
               g.drawString(skillRefs[skillIndex + 1], xx + 3 + (skillIndex % 3) * columnWidth, yy + 15 * (skillIndex / 3) + 5, 20);
            }
         }

      }
   }

   /**
    * Fills a rectangle through DirectGraphics.fillPolygon, which takes an ARGB color. The alpha
    * byte gives translucent overlays that a plain Graphics fill cannot draw.
    */
   private static void fillQuad(Graphics g, int color, int x, int y, int w, int h) {
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      dg.fillPolygon(new int[]{x, x + w, x + w, x}, 0, new int[]{y, y, y + h, y + h}, 0, 4, color);
   }

   /**
    * Draws a rounded frame and then the text inside it with a 4 px margin. Returns the part of the
    * text that did not fit, so the caller can show it as the next page.
    */
   private static String drawFramedText(Graphics g, String text, int x, int y, int rectW, int rectH, int[] palette) {
      drawRoundFrame(g, x, y, rectW, rectH, palette);
      g.setColor(palette[3]);
      return drawRichText(g, text, x + 4, y + 5, rectW - 8, rectH - 8);
   }

   // 绘制带 <S=n> 缩进、<C=rrggbb> 颜色标签和 /r 换行的文本，返回未画完的剩余部分
   private static String drawRichText(Graphics g, String text, int x, int y, int w, int h) {
      // Lines split at "/r" and also wrap wherever the next character would pass the width.
      // Drawing stops when another line would overflow the height. For example, with h 40 and a 12
      // px font, lines go at y and y + 16, and a third at y + 32 would end at 44, so it is not
      // drawn.
      String target = text;
      if (target != null && target.length() > 0) {
         Font f = g.getFont();
         int lineH = f.getHeight();
         if (h < lineH) {
            h = lineH;
         }

         byte gap = 4;
         // Only holds the length of "/r", which is added to offset to skip the separator after a
         // fully drawn line.
         int bgColor = "/r".length();
         int len = target.length();
         int offset = 0;
         String activeColor = "";
         int defaultColor = g.getColor();

         for(int lineY = y; offset < len && lineY + lineH <= y + h; lineY += lineH + gap) {
            int lineEnd;
            if ((lineEnd = target.indexOf("/r", offset)) == -1) {
               lineEnd = target.length();
            }

            int penX = x;

            while(offset < lineEnd) {
               while(offset < lineEnd && target.charAt(offset) == '<') {
                  String remaining = target.substring(offset);
                  String tag;
                  // <S=n> moves the pen right by n widths of a full-width character without
                  // drawing anything.
                  if (remaining.startsWith("<S=")) {
                     tag = remaining.substring(0, remaining.indexOf(">") + 1);
                     int spaceCount = Integer.parseInt(tag.substring("<S=".length(), tag.length() - 1));
                     int cw = f.charWidth('字');
                     penX += spaceCount * cw;
                     offset += tag.length();
                  } else if (remaining.startsWith("<C=")) {
                     tag = remaining.substring(0, remaining.indexOf(">") + 1);
                     g.setColor(Integer.parseInt(tag.substring("<C=".length(), tag.length() - 1), 16));
                     offset += tag.length();
                     activeColor = tag;
                  } else {
                     if (!remaining.startsWith("</C>")) {
                        break;
                     }

                     g.setColor(defaultColor);
                     activeColor = null;
                     offset += "</C>".length();
                  }
               }

               if (offset >= lineEnd) {
                  break;
               }

               char currentChar = target.charAt(offset);
               int currentWidth = f.charWidth(currentChar);
               // A character that does not fit ends this row. offset stays inside the logical
               // line, so the next row continues it.
               if (penX + currentWidth > x + w) {
                  break;
               }

               // Characters with codes up to 255 are drawn 2 px lower so they line up with the
               // taller full-width glyphs.
               g.drawChar(currentChar, penX, lineY + (currentChar > 255 ? 0 : 2), 20);
               penX += currentWidth;
               ++offset;
            }

            if (offset == lineEnd) {
               offset += bgColor;
            }
         }

         if (offset < len) {
            return (activeColor == null ? "" : activeColor) + target.substring(offset);
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Paints everything except the loading screen: the splash image if one is set, otherwise the
    * battle scene or the walking map, then the cover color, menus, dialog box and unit detail.
    */
   private void paintBattle(Graphics g) {
      Image splash;
      if ((splash = this.splashImage) != null) {
         g.drawImage(splash, 64, 64 + (this.titleScreen ? 0 : 14), 3);
      } else {
         Fighter active = this.selectedUnit;
         if (this.inBattle) {
            g.drawImage(this.battleMap.mapBuffer, 0, 0, 20);

            // Both sides are drawn from the end of their sorted lists, so units further left are
            // drawn last.
            for(int idx = this.allies.size() - 1; idx >= 0; --idx) {
               Fighter f = (Fighter)this.allies.elementAt(idx);
               f.paintUnit(g);
            }

            for(int idx = this.fighters.size() - 1; idx >= 0; --idx) {
               Fighter f = (Fighter)this.fighters.elementAt(idx);
               f.paintUnit(g);
            }

            // While choosing a target, a marker is drawn over the unit under the cursor, or over
            // every unit when groupAttack is on. The marker uses frame set 91 above units in the
            // fighters list and frame set 90 below units in the allies list.
            if (this.selectingItem || this.selectingAlly) {
               Vector v = this.fighters;
               if (this.selectingAlly) {
                  v = this.allies;
               }

               for(int idx = v.size() - 1; idx >= 0; --idx) {
                  Fighter f = (Fighter)v.elementAt(idx);
                  if (idx == this.cursorIndex || this.groupAttack) {
                     if (this.selectingItem) {
                        this.selectorSprite.cells = GameMidlet.frameRefs[91];
                        this.selectorSprite.setFrames(this.selectorSprite.cells[this.selectorSprite.cellIndex]);
                        this.selectorSprite.setPosition(f.sprite.posX - this.selectorSprite.frameWidth / 2, f.sprite.posY - 32);
                     } else {
                        this.selectorSprite.cells = GameMidlet.frameRefs[90];
                        this.selectorSprite.setFrames(this.selectorSprite.cells[this.selectorSprite.cellIndex]);
                        this.selectorSprite.setPosition(f.sprite.posX - this.selectorSprite.frameWidth / 2, f.sprite.posY + this.selectorSprite.frameHeight + 8);
                     }

                     this.selectorSprite.paint(g);
                  }
               }

               this.selectorSprite.nextFrame();
            }

            g.setColor(9294);
            g.fillRect(0, 128 - this.bottomBarHeight, 128, this.bottomBarHeight);
            g.setColor(11422724);

            // The bottom bar has four 32 px cells, one per party slot. In mode 2 the cell under
            // the selected unit is highlighted.
            for(int idx = 0; idx < 4; ++idx) {
               g.drawRect(idx * this.cellWidth, 128 - this.bottomBarHeight, this.cellWidth, this.bottomBarHeight - 1);
            }

            if (active != null && this.battleMode == 2) {
               g.setColor(70441);
               g.fillRect(active.sprite.posX - this.cellWidth / 2, 128 - this.bottomBarHeight, this.cellWidth, this.bottomBarHeight);
               g.setColor(16562254);
               g.drawRect(active.sprite.posX - this.cellWidth / 2, 128 - this.bottomBarHeight, this.cellWidth, this.bottomBarHeight - 1);
            }

            // Each party member still on the field shows stats 9 and 10 as right-aligned digits
            // beside its gauge sprite in the bottom bar.
            for(int idx = this.party.size() - 1; idx >= 0; --idx) {
               Fighter f = (Fighter)this.party.elementAt(idx);
               if (f.sprite != null && !f.moving) {
                  this.drawNumber(g, f.getStat(9, 2), f.sprite.posX + 13, 128 - this.bottomBarHeight + 4, 0);
                  this.drawNumber(g, f.getStat(10, 2), f.sprite.posX + 13, 128 - this.bottomBarHeight + 12, 0);
                  this.hpBar.setPosition(f.sprite.posX - this.cellWidth / 2 + 3, 128 - this.bottomBarHeight + 2);
                  this.hpBar.paint(g);
               }
            }

            // The command bar appears only when nothing else takes input: no retreat pending, no
            // target selection, no menus and no turn playing.
            if (!this.cancelRequested && (this.battleMode == 1 || this.battleMode == 2) && !this.selectingItem && !this.selectingAlly && this.menus.size() == 0 && !this.inTurn) {
               int numOptions = 3;
               int startIndex = 0;
               if (this.battleMode == 2) {
                  numOptions = 4;
                  startIndex = 3;
               }

               g.setColor(11053192);
               // The icon row is centred on x 64. For example, with 20 px icons and 3 options it
               // starts at 64 - 30 = 34.
               g.drawRect(64 - numOptions * this.cursor.frameWidth / 2 - 2, 48, this.cursor.frameWidth * numOptions + 3, this.cursor.frameHeight + 2);
               g.setColor(4210712);
               g.drawRect(64 - numOptions * this.cursor.frameWidth / 2 - 1, 49, this.cursor.frameWidth * numOptions + 1, this.cursor.frameHeight);

               for(int j = 0; j < numOptions; ++j) {
                  this.cursor.setFrameCode(startIndex + j);
                  int cursorBaseX = 64 - numOptions * this.cursor.frameWidth / 2 + j * this.cursor.frameWidth;
                  this.cursor.setPosition(cursorBaseX, 49);
                  this.cursor.paint(g);
                  // Unselected icons get a translucent dimming quad. The selected one gets a
                  // yellow box and its large icon drawn centred above the bar.
                  if (j != this.commandIndex) {
                     fillQuad(g, -2147460458, cursorBaseX + 1, 50, this.cursor.frameWidth - 2, this.cursor.frameHeight - 2);
                  } else {
                     this.commandIcon.setFrameCode(startIndex + j);
                     this.commandIcon.setPosition((128 - this.commandIcon.frameWidth + 1) / 2, 49 - this.commandIcon.frameHeight - 3);
                     this.commandIcon.paint(g);
                     g.setColor(16776960);
                     g.drawRect(cursorBaseX, 50, this.cursor.frameWidth - 2, this.cursor.frameHeight - 3);
                  }
               }
            }

            if (this.currentAction != null) {
               this.currentAction.paintRange(g);
            }
         } else {
            // The map is painted in two passes with the sprites between them. The second pass
            // (true) draws over the sprites.
            if (this.battleMap != null) {
               this.battleMap.paint(g, false);
            }

            if (this.npcs.size() > 0) {
               // 按纵坐标与第一个精灵(主角)比较，分前后两遍绘制
               Sprite firstNpc = (Sprite)this.npcs.elementAt(0);
               int baseY = firstNpc.posY;

               // Other sprites whose bottom edge is at or above the leader's top y are drawn
               // before the leader and so appear behind it. The rest are drawn after it.
               for(int pass = 0; pass < 2; ++pass) {
                  for(int idx = this.npcs.size() - 1; idx > 0; --idx) {
                     Sprite npcSprite = (Sprite)this.npcs.elementAt(idx);
                     if (pass == 0 && npcSprite.posY + npcSprite.frameHeight <= baseY || pass == 1 && npcSprite.posY + npcSprite.frameHeight > baseY) {
                        npcSprite.paint(g);
                     }
                  }

                  if (pass == 0) {
                     firstNpc.paint(g);
                  }
               }
            }

            if (this.battleMap != null) {
               this.battleMap.paint(g, true);
            }
         }

         if (this.coverColor != 0) {
            fillQuad(g, this.coverColor, 0, 0, 128, 128);
         }

         // Only the top menu is painted, and only while no dialog is shown. Menus without
         // showShadow get the shop panel behind them, and the others get soft-key labels.
         if (this.menus.size() != 0 && this.dialogText == null) {
            Menu menu = (Menu)this.menus.lastElement();
            if (!menu.showShadow) {
               this.drawShopPanel(g, menu.name, menu.getSelectedItem());
            } else {
               g.setColor(16777215);
               g.drawString("确定", 2, 126, 36);
               if (menu.closeKey == -7) {
                  g.drawString("取消", 126, 126, 40);
               }
            }

            menu.paint(g);
         }

         if (this.dialogText != null) {
            g.setColor(11184810);
            boolean richMode = false;
            String text_a = this.dialogText;
            if (text_a.startsWith("<PD>")) {
               richMode = true;
               text_a = text_a.substring("<PD>".length());
            }

            // dialogPending is set by a key press or by the auto-advance timer. The text that did
            // not fit becomes the next page, keeping the <PD> prefix, and showMessage(null) pulls
            // the next queued line once this one is finished.
            String remaining = drawFramedText(g, text_a, this.dialogX, this.dialogY, this.dialogW, this.dialogH, colors);
            if (this.dialogPending) {
               this.dialogPending = false;
               if (richMode && remaining != null) {
                  remaining = "<PD>" + remaining;
               }

               this.dialogText = remaining;
               this.dialogTimer = 0;
               this.showMessage(null);
               // Paged help texts loop: when the last page ends, dialogText goes back to
               // statusText, the first page. Only the right soft key in keyPressed closes them.
               if (this.dialogHasNext && this.dialogText == null) {
                  this.dialogText = this.statusText;
               }
            }

            if (this.dialogHasNext) {
               if (remaining == null) {
                  if (text_a != "<C=00aa00>【客服】</C>/r电话：/r01234567/rE-mail:/rservice@support.example") {
                     g.drawString("首页", 2, 126, 36);
                  }
               } else {
                  g.drawString("下一页", 2, 126, 36);
               }

               g.drawString("返回", 126, 126, 40);
            }

            // <PD> messages advance by themselves after dialogDuration + 1 frames, which is 21
            // frames with the default value.
            if (richMode) {
               if (this.dialogTimer > this.dialogDuration) {
                  this.dialogTimer = 0;
                  this.dialogPending = true;
               } else {
                  ++this.dialogTimer;
               }
            }
         } else {
            // On the idle walking map, selectorSprite with frame set 92 is drawn at its current
            // position.
            if (this.menus.size() == 0 && this.dialogText == null && !this.transition && !this.inBattle && this.battleMap != null && this.battleMap.tiles != null) {
               this.selectorSprite.cells = GameMidlet.frameRefs[92];
               this.selectorSprite.setFrames(this.selectorSprite.cells[this.selectorSprite.cellIndex]);
               this.selectorSprite.paint(g);
            }

            this.drawUnitInfo(g, this.detailUnit);
         }
      }
   }

   /**
    * Three-layer rounded box with 6 px corners: palette[0] fill, then palette[1] and palette[2]
    * outlines inset by 1 and 2 px.
    */
   private static void drawRoundFrame(Graphics g, int x, int y, int w, int h, int[] palette) {
      int arcSize = 6;
      g.setColor(palette[0]);
      g.fillRoundRect(x, y, w, h, arcSize, arcSize);
      g.setColor(palette[1]);
      g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, arcSize, arcSize);
      g.setColor(palette[2]);
      g.drawRoundRect(x + 2, y + 2, w - 4, h - 4, arcSize, arcSize);
   }

   /**
    * Draws the absolute value of number right-aligned so the last digit ends just left of x.
    * offsetIndex picks one of the three digit rows that run cut from the image. For example, 123
    * with 5 px digits places the digits at x - 18, x - 12 and x - 6.
    */
   public final void drawNumber(Graphics g, int number, int x, int y, int offsetIndex) {
      int absNum = number;
      if (number < 0) {
         absNum = -number;
      }

      this.digitSprite.offsetY = offsetIndex * this.digitSprite.frameHeight;
      String numStr = Integer.toString(absNum);
      int width = numStr.length();

      for(int i = 0; i < width; ++i) {
         int digit = numStr.charAt(i) - 48;
         this.digitSprite.setFrameCode(digit);
         this.digitSprite.setPosition(x + (i - width) * (this.digitSprite.frameWidth + 1), y);
         this.digitSprite.paint(g);
      }

   }

   /**
    * Returns true when any unit in the allies list is a boss. handleAction refuses to retreat in
    * that case.
    */
   public final boolean hasRetreated() {
      for(int i = this.allies.size() - 1; i >= 0; --i) {
         if (((Fighter)this.allies.elementAt(i)).boss) {
            return true;
         }
      }

      return false;
   }

   /**
    * Requests a repaint and waits for it to finish, so the caller knows the frame has been drawn.
    */
   public final void flushDisplay() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Insertion sort of both sides by calcInitiative, highest first. A new unit goes in front of
    * existing units with equal initiative. allies are inserted before fighters, each list scanned
    * from its end.
    */
   private Vector sortByPriority() {
      Vector sortedList = new Vector();
      Vector[] sources = new Vector[]{this.allies, this.fighters};

      for(int listIdx = 0; listIdx < sources.length; ++listIdx) {
         Vector sourceVec = sources[listIdx];

         for(int idx = sourceVec.size() - 1; idx >= 0; --idx) {
            Fighter f = (Fighter)sourceVec.elementAt(idx);

            int i;
            for(i = 0; i < sortedList.size(); ++i) {
               Fighter existing = (Fighter)sortedList.elementAt(i);
               if (f.calcInitiative() >= existing.calcInitiative()) {
                  break;
               }
            }

            sortedList.insertElementAt(f, i);
         }
      }

      return sortedList;
   }

   /**
    * Maps soft keys and arrows to Canvas game actions: -7 (right soft) to 0, -6/-5 to FIRE 8, -4
    * to RIGHT 5, -3 to LEFT 2, -2 to DOWN 6 and -1 to UP 1. Digit keys use the platform mapping,
    * and every other key gives 0.
    */
   public final int getGameAction(int keyCode) {
      switch (keyCode) {
         case -7:
            return 0;
         case -6:
         case -5:
            return 8;
         case -4:
            return 5;
         case -3:
            return 2;
         case -2:
            return 6;
         case -1:
            return 1;
         default:
            return keyCode >= 48 && keyCode <= 57 ? super.getGameAction(keyCode) : 0;
      }
   }

   /**
    * Returns the most recently added non-leader sprite whose 6 px foot strip overlaps the
    * rectangle. Index 0, the leader, is never tested.
    */
   final Sprite findSpriteAt(int x, int y, int w, int h) {
      Sprite sp;
      for(int i = this.npcs.size() - 1; i > 0; --i) {
         sp = (Sprite)this.npcs.elementAt(i);
         int spx = sp.posX;
         int spy = sp.posY;
         int spw = sp.frameWidth;
         int sph = sp.frameHeight;
         // Large sprites are tested with a fixed 12x6 strip centred on posX and ending at posY,
         // instead of the bottom of their frame.
         if (sp.large) {
            spw = 12;
            spx -= 6;
            sph = 18;
            spy -= 18;
         }

         if (Sprite.intersects(spx, spy + sph - 6, spw, 6, x, y, w, h)) {
            return sp;
         }
      }

      sp = null;
      return sp;
   }

   /**
    * Walks units in initiative order. The first player unit that has not acted and is still alive
    * is returned for input. Computer-side units met before it have their actions queued. When no
    * player unit is left, the round starts: inTurn is set, turnCount rises and null is returned.
    */
   private Fighter nextActor() {
      this.groupAttack = false;
      if (this.fighters.size() == 0) {
         this.showMessage("<PD>.全军覆没.");
         this.cancelRequested = true;
         return null;
      } else {
         Vector sortedUnits = this.sortByPriority();

         for(int idx = 0; idx < sortedUnits.size(); ++idx) {
            Fighter f = (Fighter)sortedUnits.elementAt(idx);
            if (!f.attacking && f.getStat(9, 2) > 0) {
               // Under 反间, a unit and a random member of its own side queue attacks on each other.
               // If the pick is the unit itself, nothing is queued and it can still act normally.
               if ("反间".equals(f.status)) {
                  Fighter other;
                  if (f.id >= 0) {
                     other = (Fighter)this.fighters.elementAt(randomRange(0, this.fighters.size() - 1));
                  } else {
                     other = (Fighter)this.allies.elementAt(randomRange(0, this.allies.size() - 1));
                  }

                  if (f != other) {
                     StoryScene sa = new StoryScene(f, new Fighter[]{other}, null, 0);
                     StoryScene sb = new StoryScene(other, new Fighter[]{f}, null, 0);
                     this.actionQueue.addElement(sa);
                     this.actionQueue.addElement(sb);
                     f.attacking = true;
                  }
               } else if ("混乱".equals(f.status)) {
                  Fighter target = (Fighter)sortedUnits.elementAt(randomRange(0, sortedUnits.size() - 1));
                  StoryScene scene = new StoryScene(f, new Fighter[]{target}, null, 0);
                  this.actionQueue.addElement(scene);
                  f.attacking = true;
               }

               if (!f.attacking) {
                  if (f.id >= 0) {
                     f.playerTurn = false;
                     return f;
                  }

                  if (this.fighters.size() > 0) {
                     f.attacking = true;
                     String skill = null;
                     Fighter ally = null;
                     if (f.skills.length > 1) {
                        int maxHp = f.getStat(5, 2);
                        int hp = f.getStat(9, 2);
                        // A damaged unit may look for a 援军 skill aimed at itself. The chance grows
                        // with missing troops: with 100 maximum and 40 left, randomRange(0, 100) <
                        // 60 succeeds 60 times in 101.
                        if (randomRange(0, maxHp) < maxHp - hp) {
                           for(int skillIdx = f.skills.length - 1; skillIdx > 0; --skillIdx) {
                              if (f.skills[skillIdx].indexOf("援军") != -1) {
                                 skill = f.skills[skillIdx];
                                 ally = f;
                                 break;
                              }
                           }
                        }

                        // 救兵 is considered only while some unit in reserveUnits is no longer in
                        // allies, that is, a fallen unit exists.
                        if (skill == null && this.allies.size() < this.reserveUnits.size()) {
                           for(int skillIdx = f.skills.length - 1; skillIdx > 0; --skillIdx) {
                              if (f.skills[skillIdx].indexOf("救兵") != -1) {
                                 for(int reserveIdx = 0; reserveIdx < this.reserveUnits.size(); ++reserveIdx) {
                                    Fighter u = (Fighter)this.reserveUnits.elementAt(reserveIdx);
                                    if (this.allies.indexOf(u) == -1) {
                                       skill = f.skills[skillIdx];
                                       ally = f;
                                       break;
                                    }
                                 }
                                 break;
                              }
                           }
                        }

                        // Otherwise a random skill is tried with a chance favouring wisdom over
                        // strength. For example, strength 50 and wisdom 80 succeed when
                        // randomRange(0, 130) < 110. A random pick that turns out to be a 援军 skill
                        // is dropped.
                        int strength = f.getStat(1, 2);
                        int wisdomStat = f.getStat(2, 2);
                        if (skill == null && randomRange(0, strength + wisdomStat) < wisdomStat + wisdomStat - strength
                           && (skill = f.skills[randomRange(1, f.skills.length - 1)]).indexOf("援军") != -1) {
                           skill = null;
                        }
                     }

                     if (skill != null && skill.indexOf("援军") != -1 && ally == null) {
                        for(int allyIdx = this.allies.size() - 1; allyIdx >= 0; --allyIdx) {
                           Fighter candidate = (Fighter)this.allies.elementAt(allyIdx);
                           if (candidate.getStat(9, 2) < candidate.getStat(5, 2) * 2 / 3) {
                              ally = candidate;
                              break;
                           }
                        }
                     }

                     if (skill != null) {
                        // Costs are the negative entries 9 and 10 of the skill's stat list. For
                        // example, cost[10] = -15 needs at least 15 of stat 10, and cost[9] = -20
                        // needs more than 20 of stat 9. Otherwise the unit falls back to a plain
                        // attack.
                        int[] cost = f.parseStats(StoryScene.lookupString(skill));
                        if (f.getStat(10, 2) < -cost[10] || f.getStat(9, 2) <= -cost[9]) {
                           skill = null;
                        }
                     }

                     StoryScene scene;
                     if (skill != null) {
                        // Skills with tag 29 target a random unit in fighters. Other skills target
                        // the chosen unit from allies, or a random one.
                        if (Fighter.extractTag(GameMidlet.lookup(skill), 29) != null) {
                           int pick = randomRange(0, this.fighters.size() - 1);
                           scene = new StoryScene(f, new Fighter[]{(Fighter)this.fighters.elementAt(pick)}, skill, 1);
                        } else {
                           if (ally == null) {
                              ally = (Fighter)this.allies.elementAt(randomRange(0, this.allies.size() - 1));
                           }

                           scene = new StoryScene(f, new Fighter[]{ally}, skill, 1);
                           // A boss using a skill without tag 25 has a 61 in 101 chance to aim it
                           // at the whole side the chosen target belongs to.
                           if (f.boss && randomRange(0, 100) <= 60
                              && skill != null
                              && Fighter.extractTag(GameMidlet.lookup(skill), 25) == null) {
                              Fighter[] targets;
                              Vector source;
                              if (ally.id >= 0) {
                                 targets = new Fighter[this.fighters.size()];
                                 source = this.fighters;
                              } else {
                                 targets = new Fighter[this.allies.size()];
                                 source = this.allies;
                              }

                              source.copyInto(targets);
                              scene = new StoryScene(f, targets, skill, 1);
                           }
                        }
                     } else {
                        int pick = randomRange(0, this.fighters.size() - 1);
                        scene = new StoryScene(f, new Fighter[]{(Fighter)this.fighters.elementAt(pick)}, null, 0);
                        // A plain attack hits one random fighter. A boss has a 41 in 101 chance to
                        // hit every fighter instead.
                        if (f.boss && randomRange(0, 100) <= 40) {
                           Fighter[] targets = new Fighter[this.fighters.size()];
                           this.fighters.copyInto(targets);
                           scene = new StoryScene(f, targets, null, 0);
                        }
                     }

                     this.actionQueue.addElement(scene);
                  }
               }
            }
         }

         this.inTurn = true;
         this.selectingAlly = false;
         this.selectingItem = false;
         this.groupAttack = false;
         this.battleMode = 1;
         ++this.turnCount;
         return null;
      }
   }

   /**
    * Counts units whose stat 9 is above zero. The SOA menu uses it to index DAMAGE_PERCENT.
    */
   private static int countAlive(Vector units) {
      int count = 0;

      for(int idx = units.size() - 1; idx >= 0; --idx) {
         Fighter f = (Fighter)units.elementAt(idx);
         if (f.getStat(9, 2) > 0) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Inclusive random integer between a and b in either order. For example, randomRange(5, 2)
    * returns 2 to 5 from a modulus of 4.
    */
   public static int randomRange(int a, int b) {
      int min = Math.min(a, b);
      int max = Math.max(a, b);
      return Math.abs(random.nextInt() + (int)System.currentTimeMillis()) % (max - min + 1) + min;
   }

   /**
    * Changes silver or an inventory count and returns the new amount. A silver shortfall returns
    * -1 with a message and changes nothing. A null spec returns 0, and the gain message appears
    * only for positive deltas when notify is true.
    */
   public final int addItem(String itemSpec, int delta, boolean notify) {
      if (itemSpec == null) {
         return 0;
      } else {
         String itemId = Sprite.word(itemSpec, 0, 1);
         int retval = 0;
         if ("白银".equals(itemId)) {
            if (this.silver + delta < 0) {
               this.showMessage("<PD>.银子不够.");
               return -1;
            }

            this.silver += delta;
            retval = this.silver;
         } else if ((retval = this.inventory.adjustCount(itemId, delta)) < 0) {
            this.showMessage("<PD>.道具" + itemId + "不存在.");
         }

         if (notify && delta > 0) {
            this.showMessage("<PD>.获" + delta + itemId + ".");
         }

         return retval;
      }
   }

   /**
    * One game tick. It delivers deferred menu keys, handles reload and game over, then either
    * advances the battle or moves the leader and rolls for encounters, and finally runs the map
    * triggers. While the wait thread is blocked, only battles are advanced.
    */
   private void updateGame() {
      if (!this.inScript || this.inBattle) {
         if (this.pendingMenu != null) {
            this.pendingMenu.handleKey(this.pendingKeyCode);
            this.pendingMenu = null;
         }

         // Returns to the title: dropping battleMap makes the next key press open the login menu
         // in keyPressed.
         if (this.needReload) {
            this.gameOver = false;
            this.needReload = false;
            this.battleMap = null;
            this.menus.removeAllElements();
            this.npcs.removeAllElements();
            this.splashImage = GameMidlet.loadImage("z_fm.png");
         }

         if (this.gameOver && this.dialogText == null) {
            this.resetGame();
         } else {
            if (this.pendingPress != 0) {
               this.pendingKey = this.pendingPress;
            }

            if (this.inBattle) {
               if (this.dialogText != null) {
                  return;
               }

               if (this.cancelRequested && this.dialogText == null) {
                  this.cancelRequested = false;
                  this.resetBattle();
                  return;
               }

               int enemyNum = this.fighters.size();
               // One side is empty. When fighters remain, the player has won and rewards are
               // handed out once. cancelRequested makes the next tick end the battle through
               // resetBattle.
               if (enemyNum * this.allies.size() == 0 && this.dialogText == null && !this.inTurn && this.detailUnit == null) {
                  this.cancelRequested = true;
                  if (enemyNum > 0) {
                     int survivors = 0;

                     for(int i = this.party.size() - 1; i >= 0; --i) {
                        Fighter f = (Fighter)this.party.elementAt(i);
                        if (f.getStat(9, 2) > 0 && !f.boss) {
                           ++survivors;
                        }
                     }

                     int aliveCount = this.party.size();
                     int totalExp = 0;
                     int totalGold = 0;

                     // Each defeated unit gives 1.5 times its stat 8 experience and stat 7 silver,
                     // so 20 becomes 30. Each drop entry stores a percent chance in its top byte
                     // and three dictionary indexes in its lower 24 bits.
                     for(int i = 0; i < this.reserveUnits.size(); ++i) {
                        Fighter f = (Fighter)this.reserveUnits.elementAt(i);
                        totalExp += f.getStat(8, 2) * 15 / 10;
                        totalGold += f.getStat(7, 2) * 15 / 10;

                        for(int dropIdx = 0; dropIdx < f.layout.length; ++dropIdx) {
                           int chance = f.layout[dropIdx] >> 24;
                           if (randomRange(1, 100) <= chance) {
                              int code = f.layout[dropIdx] & 0xffffff;
                              String itemName = GameMidlet.dictionary[code >> 16 & 255][code >> 8 & 255][code & 255];
                              this.addItem(Sprite.word(itemName, 0, 1), 1, true);
                           }
                        }
                     }

                     this.addItem("白银", totalGold, true);
                     if (survivors > 0) {
                        // Rounds the total up to a multiple of the survivor count, so every
                        // survivor gets an equal whole share. For example, 100 experience and 3
                        // survivors shows 102, and each survivor gets 34.
                        int hp = (totalExp + survivors - 1) / survivors * survivors;
                        this.showMessage("<PD>.得到" + hp + "经验值.");

                        for(int memberIdx = 0; memberIdx < aliveCount; ++memberIdx) {
                           Fighter fighter = (Fighter)this.party.elementAt(memberIdx);
                           if (fighter.getStat(9, 2) > 0 && !fighter.boss) {
                              fighter.addExperience(hp / survivors, true);
                           }
                        }

                        return;
                     }

                     return;
                  }

                  return;
               }

               if (this.inTurn) {
                  // Takes the first queued action tagged 第一个攻击, or else the oldest one. Actions
                  // whose owner is dead, or that come when no allies remain, are dropped. Item
                  // actions (mode 3) then give back the item taken when it was chosen.
                  while(this.currentAction == null && this.actionQueue.size() != 0) {
                     int queued = this.actionQueue.size();

                     for(int actionIdx = 0; actionIdx < queued; ++actionIdx) {
                        StoryScene sa = (StoryScene)this.actionQueue.elementAt(actionIdx);
                        if ("第一个攻击".equals(Fighter.extractTag(sa.skillCode, 25))) {
                           this.currentAction = sa;
                           break;
                        }
                     }

                     if (this.currentAction == null) {
                        this.currentAction = (StoryScene)this.actionQueue.firstElement();
                     }

                     this.actionQueue.removeElement(this.currentAction);
                     if (this.currentAction.owner.getStat(9, 2) <= 0 || this.allies.size() == 0) {
                        if (this.currentAction.mode == 3) {
                           this.inventory.adjustCount(this.currentAction.skillCode, 1);
                        }

                        this.currentAction = null;
                     }
                  }

                  if (this.currentAction == null) {
                     this.inTurn = false;
                     Vector[] unitLists = new Vector[]{this.reserveUnits, this.party};

                     for(int listIdx = 0; listIdx < unitLists.length; ++listIdx) {
                        Vector unitList = unitLists[listIdx];

                        for(int unitIdx = unitList.size() - 1; unitIdx >= 0; --unitIdx) {
                           Fighter u = (Fighter)unitList.elementAt(unitIdx);
                           // keepActed lets a unit keep its acted state through one turn boundary;
                           // otherwise its attacking flag clears so it can act again.
                           if (u.keepActed) {
                              u.keepActed = false;
                           } else {
                              u.attacking = false;
                           }
                        }
                     }

                     // Starts the next round. If nextActor queued computer actions, inTurn is
                     // already set and the command bar goes back to mode 1.
                     this.nextActor();
                     if (this.inTurn) {
                        this.battleMode = 1;
                     }
                  } else if (this.detailUnit == null) {
                     // The current action is advanced one step per tick, but not while the detail
                     // view is open.
                     this.currentAction.commit();
                     if (!this.currentAction.active) {
                        this.currentAction = null;
                     }
                  }
               } else if (this.autoFight) {
                  // Auto battle waits until no downed unit is left in allies. Then every player
                  // unit attacks the first unit in allies, until nextActor queues the computer
                  // side and returns null.
                  boolean canFight = true;

                  for(int idx = this.allies.size() - 1; idx >= 0; --idx) {
                     Fighter unit = (Fighter)this.allies.elementAt(idx);
                     if (unit.getStat(9, 2) <= 0) {
                        canFight = false;
                     }
                  }

                  if (this.allies.size() == 0) {
                     this.autoFight = false;
                     canFight = false;
                  }

                  if (canFight) {
                     Fighter actor;
                     while(this.allies.size() > 0 && (actor = this.nextActor()) != null) {
                        StoryScene sa = new StoryScene(actor, new Fighter[]{(Fighter)this.allies.elementAt(0)}, null, 0);
                        this.actionQueue.addElement(sa);
                        actor.attacking = true;
                     }
                  }
               }

               // Defeated units are removed only after their flash timer reaches 0. fighters are
               // kept while selectingItem, because revive targeting puts fallen members back into
               // that list.
               if (!this.loading) {
                  for(int idx = this.fighters.size() - 1; idx >= 0; --idx) {
                     Fighter u = (Fighter)this.fighters.elementAt(idx);
                     if (u.getStat(9, 2) <= 0 && u.flashTimer == 0 && !this.selectingItem) {
                        this.fighters.removeElementAt(idx);
                     }
                  }

                  for(int idx = this.allies.size() - 1; idx >= 0; --idx) {
                     Fighter u = (Fighter)this.allies.elementAt(idx);
                     if (u.getStat(9, 2) <= 0 && u.flashTimer == 0) {
                        this.allies.removeElementAt(idx);
                     }
                  }
               }
            } else {
               int key;
               if ((key = this.pendingKey) != 0 && this.battleMap != null && this.leader != null) {
                  // Steps the leader by the held key, then scrolls the view after it.
                  this.leader.walk(this.getGameAction(key));
                  this.battleMap.moveView(this.leader.posX + this.leader.frameWidth / 2, this.leader.posY + this.leader.frameHeight / 2, this.leader.stepX, this.leader.stepY);
                  this.pendingKey = 0;
                  if (this.leader.stepped) {
                     this.leader.stepped = false;
                     String zones = MapView.tileSetName;
                     int roll = randomRange(0, 1000);
                     // An encounter needs more steps than threshold + 12 and an even counter, and
                     // then a roll of 601 to 679 out of 0..1000, about 79 in 1001.
                     if (zones != null && this.encounterCounter++ > this.encounterThreshold + 12 && this.encounterCounter % 2 == 0 && roll > 600 && roll < 680) {
                        this.encounterCounter = 0;
                        // Tile coordinates use the same offset as moveTo and createNpc: a leader
                        // at pixel 200 ((13 << 4) - 8) is on tile (200 >> 4) + 1 = 13.
                        int tileX = (this.leader.posX >> 4) + 1;
                        int tileY = (this.leader.posY >> 4) + 1;
                        int wordIdx = 0;
                        int xStart;
                        int yStart;
                        int xEnd;
                        int yEnd;
                        int enemyMin;
                        int enemyMax;
                        boolean hasNext;
                        boolean inArea;

                        // 每个遇敌区域为6个数: x1 y1 x2 y2 敌人编号下限 上限
                        do {
                           xStart = Integer.parseInt(Sprite.word(zones, wordIdx++, 1));
                           yStart = Integer.parseInt(Sprite.word(zones, wordIdx++, 1));
                           xEnd = Integer.parseInt(Sprite.word(zones, wordIdx++, 1));
                           yEnd = Integer.parseInt(Sprite.word(zones, wordIdx++, 1));
                           enemyMin = Integer.parseInt(Sprite.word(zones, wordIdx++, 1));
                           enemyMax = Integer.parseInt(Sprite.word(zones, wordIdx++, 1));
                           hasNext = Sprite.word(zones, wordIdx, 1) != null;
                           inArea = tileX >= xStart && tileX <= xEnd && tileY >= yStart && tileY <= yEnd;
                        } while(!inArea && hasNext);

                        // A zone with a negative minimum enemy number never starts a battle, even
                        // when the leader is inside it.
                        if (inArea && enemyMin >= 0) {
                           this.pendingKey = 0;
                           this.pendingPress = 0;
                           int count = this.party.size();
                           // 70 percent of the time the enemy count varies around the party size:
                           // from one below to one above, or from two below to two above, each
                           // half the time. The result is then clamped to 1..5.
                           if (randomRange(0, 100) < 70) {
                              int low;
                              int high;
                              int spread;
                              if (randomRange(0, 100) < 50) {
                                 low = count - 1;
                                 high = count;
                                 spread = 1;
                              } else {
                                 low = count - 2;
                                 high = count;
                                 spread = 2;
                              }

                              count = randomRange(low, high + spread);
                           }

                           if (count <= 0) {
                              count = 1;
                           }

                           if (count > 5) {
                              count = 5;
                           }

                           String s = "";

                           for(int i = 0; i < count; ++i) {
                              // Enemy numbers are offset by 6 and padded to two digits, so a roll
                              // of 2 adds "08". startBattle reads the string back two characters
                              // at a time.
                              int idx = randomRange(enemyMin, enemyMax) + 6;
                              if (idx < 10) {
                                 s = s + "0";
                              }

                              s = s + idx;
                           }

                           instance.startBattle(s);
                           return;
                        }
                     }
                  }
               }

            }

            this.updateNpcs();
         }
      }
   }

   public final void hideNotify() {
      this.visible = false;
   }

   /**
    * Runs on the event thread. It clears held walking, ignores keys during fades, then sends the
    * key to the dialog box, the detail view, the top menu, the title menu, the battle controls,
    * the game menu or walking, in that order.
    */
   public final void keyPressed(int keyCode) {
      this.pendingKey = 0;
      this.pendingPress = 0;
      if (!this.transition) {
         if (this.dialogText != null) {
            // Single-page dialogs advance on any key. Paged help texts advance only on the left
            // soft key (-6) and close on the right soft key (-7).
            if (!this.dialogHasNext || keyCode == -6) {
               this.dialogPending = true;
               return;
            }

            if (this.dialogHasNext && keyCode == -7) {
               this.dialogHasNext = false;
               this.dialogText = null;
               this.statusText = null;
            }

         } else {
            if (keyCode == -7) {
               this.autoFight = false;
            }

            if (!this.titleScreen && !this.autoFight && !this.exiting && !this.gameOver && this.visible) {
               // '#' (key code 35) during battle sets cancelRequested, so the next tick ends the
               // battle.
               if (this.inBattle && keyCode == 35) {
                  this.cancelRequested = true;
               }

               if (this.detailUnit != null) {
                  int action = 0;
                  // Soft keys and select become action 0, which closes the detail view. Up/left
                  // and down/right move between the four tabs with wrap-around.
                  if (keyCode != -6 && keyCode != -7 && keyCode != -5) {
                     action = this.getGameAction(keyCode);
                  }

                  switch (action) {
                     case 1:
                     case 2: {
                        int prev = this.infoTab - 1;
                        this.infoTab = prev >= 0 ? prev : this.menuNames.length - 1;
                        return;
                     }
                     case 5:
                     case 6:
                        this.infoTab = (this.infoTab + 1) % this.menuNames.length;
                        return;
                     default:
                        this.infoTab = 0;
                        this.detailUnit = null;
                        return;
                  }
               } else {
                  if (this.inTurn) {
                     return;
                  }

                  // Menu keys are only recorded here. updateGame delivers them on the game thread.
                  if (this.menus.size() != 0) {
                     this.pendingKeyCode = keyCode;
                     this.pendingMenu = (Menu)this.menus.lastElement();
                  } else if (this.battleMap == null) {
                     this.splashImage = null;
                     String[][] options = new String[][]{{"0", " 新游戏 ", " 读 档 ", " 帮 助 ", " 关 于 ", " 退 出 "}};
                     Menu menu = new Menu("Login", this);
                     menu.showAt(options, 64, 14, true);
                     menu.closeKey = 387389207;
                     this.menus.addElement(menu);
                  } else if (this.inBattle) {
                     this.handleAction(keyCode);
                  } else if (keyCode == -6) {
                     this.openGameMenu();
                  } else {
                     this.pendingPress = keyCode;
                     this.pendingKey = this.pendingPress;
                  }
               }

            }
         }
      }
   }

   /**
    * Battle input: the command bars in modes 1 and 2, then target selection. It is synchronized
    * and ignored while loading, locked, or when no unit in allies has stat 9 left.
    */
   private synchronized void handleAction(int keyCode) {
      if (!this.inputLocked && !this.loading) {
         boolean anyAlive = false;

         for(int idx = this.allies.size() - 1; idx >= 0; --idx) {
            Fighter member = (Fighter)this.allies.elementAt(idx);
            if (member.getStat(9, 2) > 0) {
               anyAlive = true;
               break;
            }
         }

         if (!anyAlive) {
            return;
         }

         int direction = this.getGameAction(keyCode);
         // The right soft key cancels target selection. In mode 2 it also undoes the last player
         // action: queued computer actions are popped until a player-owned one is found. Each
         // popped owner may act again, and a popped item action gives its item back.
         if (keyCode == -7) {
            this.commandIndex = 0;
            this.groupAttack = false;
            if (!this.selectingItem && !this.selectingAlly) {
               if (this.menus.size() == 0 && this.battleMode == 2) {
                  if (this.actionQueue.size() > 0) {
                     StoryScene last;
                     do {
                        last = (StoryScene)this.actionQueue.lastElement();
                        this.actionQueue.removeElement(last);
                        last.owner.attacking = false;
                     } while(last.owner.id < 0 && this.actionQueue.size() > 0);

                     if (last.owner.id >= 0) {
                        if (last.mode == 3) {
                           this.inventory.adjustCount(Sprite.word(last.skillCode, 0, 1), 1);
                        }
                     } else {
                        this.battleMode = 1;
                        this.commandIndex = 0;
                     }
                  } else {
                     this.battleMode = 1;
                     this.commandIndex = 0;
                  }

                  this.selectedUnit = this.nextActor();
               }
            } else {
               this.selectingAlly = false;
               this.selectingItem = false;
            }

            return;
         }

         if (!this.selectingItem && !this.selectingAlly) {
            switch (this.battleMode) {
               case 1:
                  if (direction == 8) {
                     switch (this.commandIndex) {
                        case 0 -> {
                           this.selectedUnit = this.nextActor();
                           this.battleMode = 2;
                           this.commandIndex = 0;
                        }
                        case 1 -> this.autoFight = true;
                        case 2 -> {
                           if (this.hasRetreated()) {
                              this.showMessage("<PD>.不能撤退.");
                           } else if (randomRange(1, 100) <= 50) {
                              this.cancelRequested = true;
                              System.gc();
                           } else {
                              this.showMessage("<PD>.撤退失败.");
                              Fighter actor;
                              while(this.allies.size() > 0 && (actor = this.nextActor()) != null) {
                                 actor.attacking = true;
                              }
                           }
                        }
                     }
                     return;
                  } else if (direction == 5) {
                     // Left and right cycle through the three top commands with wrap-around: 0 - 1
                     // wraps to 2.
                     ++this.commandIndex;
                     this.commandIndex %= 3;
                     return;
                  } else if (direction != 2) {
                     return;
                  } else {
                     --this.commandIndex;
                     if (this.commandIndex >= 0) {
                        return;
                     } else {
                        this.commandIndex = 2;
                        return;
                     }
                  }
               case 2:
                  if (direction == 8) {
                     this.actionType = this.commandIndex;
                     switch (this.actionType) {
                        case 0 -> {
                           // Plain attack: target selection starts on the middle unit of allies.
                           this.cursorIndex = this.allies.size() / 2;
                           this.selectingAlly = true;
                        }
                        case 1 -> this.openMenu("施展." + this.party.indexOf(this.selectedUnit) + "." + this.actionType, null);
                        // Pass: the unit is marked as acted and playerTurn is set before the next
                        // actor is picked.
                        case 2 -> {
                           this.commandIndex = 0;
                           if (this.selectedUnit != null) {
                              this.selectedUnit.attacking = true;
                              this.selectedUnit.playerTurn = true;
                           }

                           this.selectedUnit = this.nextActor();
                        }
                        case 3 -> this.openMenu("使用.1", null);
                     }

                     return;
                  } else if (direction == 5) {
                     ++this.commandIndex;
                     this.commandIndex %= 4;
                     break;
                  } else if (direction != 2) {
                     break;
                  } else {
                     --this.commandIndex;
                     if (this.commandIndex >= 0) {
                        break;
                     } else {
                        this.commandIndex = 3;
                        break;
                     }
                  }
            }

            return;
         } else {
            Vector targets = this.selectingItem ? this.fighters : this.allies;
            int cursorTarget = this.cursorIndex;
            switch (direction) {
               case 1:
               case 6: {
                  // Up/down toggles whole-side targeting. Plain attacks always toggle. Skills
                  // toggle unless their text is missing or has tag 25. Items never toggle: items
                  // without tag 27 get the single-target message and the others get the whole-side
                  // message.
                  String skillUseMode = this.selectedItem;
                  if (this.actionType == 3) {
                     if (Fighter.extractTag(skillUseMode = GameMidlet.lookup(skillUseMode), 27) == null) {
                        skillUseMode = null;
                     }
                  } else if (this.actionType != 0) {
                     skillUseMode = GameMidlet.lookup(skillUseMode);
                  }

                  if (this.actionType != 0 && (skillUseMode == null || Fighter.extractTag(skillUseMode, 25) != null)) {
                     this.showMessage("<PD>.只能对单体.");
                  } else if (this.actionType != 3) {
                     this.groupAttack = !this.groupAttack;
                  } else {
                     this.showMessage("<PD>.只能对团队.");
                  }
                  break;
               }
               case 2:
                  --cursorTarget;
                  if (cursorTarget < 0) {
                     cursorTarget = targets.size() - 1;
                  }
                  break;
               case 5:
                  ++cursorTarget;
                  if (cursorTarget >= targets.size()) {
                     cursorTarget = 0;
                  }
                  break;
               case 8: {
                  // The item is taken from the inventory when the action is queued. Undo and
                  // dead-owner handling in updateGame give it back.
                  if (this.actionType == 3) {
                     this.inventory.adjustCount(this.selectedItem, -1);
                  }

                  if (this.actionType == 0) {
                     this.selectedItem = null;
                  }

                  if (cursorTarget >= targets.size()) {
                     cursorTarget = 0;
                  }

                  // Queues one action against the cursor unit, or against a copy of the whole list
                  // when groupAttack is on, then moves on to the next actor.
                  Fighter remediation = (Fighter)targets.elementAt(cursorTarget);
                  Fighter[] all = new Fighter[targets.size()];
                  if (this.groupAttack) {
                     targets.copyInto(all);
                  }

                  StoryScene action = new StoryScene(this.selectedUnit, this.groupAttack ? all : new Fighter[]{remediation}, this.selectedItem, this.actionType);
                  this.actionQueue.addElement(action);
                  this.selectingAlly = false;
                  this.selectingItem = false;
                  this.battleMode = 2;
                  this.commandIndex = 0;
                  if (this.selectedUnit != null) {
                     this.selectedUnit.attacking = true;
                  }

                  this.selectedUnit = this.nextActor();
                  break;
               }
               default:
                  break;
            }

            this.cursorIndex = cursorTarget;
         }
      }
   }

   public final void keyReleased(int keyCode) {
      this.pendingPress = 0;
   }

   /**
    * Reads record 2 + slot in the format saveSlot writes. A version different from the current
    * data is accepted only if GameMidlet.loadData succeeds. Any exception while reading makes it
    * return false.
    */
   private boolean loadSlot(int slot) {
      byte[] data;
      if ((data = GameMidlet.readRecord(2 + slot)) == null) {
         this.showMessage("<PD>.空记录.");
         return false;
      } else {
         boolean result = true;
         this.battleMap = new MapView();

         try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            String version = dis.readUTF();
            if (!version.equals(GameMidlet.version) && !GameMidlet.loadData(version)) {
               return false;
            }

            this.startScript = dis.readUTF();
            this.silver = dis.readInt();
            int itemCount = dis.readInt();
            this.inventory = new CounterList(dis.readUTF());

            // The first inventory entry is stored as a string. Each later one is a short
            // dictionary code (row in the high byte, column in the low byte) followed by a short
            // amount.
            for(int idx = 1; idx < itemCount; ++idx) {
               short itemCode = dis.readShort();
               short amount = dis.readShort();
               String text = GameMidlet.dictionary[0][itemCode >> 8 & 255][itemCode & 255];
               this.inventory.adjustCount(Sprite.word(text, 0, 1), amount);
            }

            dis.read(this.flags);
            int partySize = dis.readInt();
            this.party.removeAllElements();

            for(int idx = 0; idx < partySize; ++idx) {
               Fighter f = readHero(dis);
               this.party.addElement(f);
            }

            dis.close();
            return result;
         } catch (Exception e) {
            e.printStackTrace();
            result = false;
         }

         return result;
      }
   }

   /**
    * Reads one party member in the order writeHero uses: id, cell, position, experience, base
    * attributes, skills as three-byte dictionary codes, then equipment strings.
    */
   private static Fighter readHero(DataInputStream dis) throws Exception {
      Fighter u = new Fighter(dis.readShort());
      u.cellIndex = dis.readShort();
      u.setPosition(dis.readInt(), dis.readInt());
      u.experience = dis.readInt();
      int attrCount = dis.readInt();

      for(int i = 0; i < attrCount; ++i) {
         u.attrs[i][0] = dis.readShort();
      }

      int skillCount = dis.readInt();

      for(int i = 0; i < skillCount; ++i) {
         int itemCode = dis.readInt();
         u.addSkill(Sprite.word(GameMidlet.dictionary[itemCode >> 16 & 255][itemCode >> 8 & 255][itemCode & 255], 0, 1), false);
      }

      String[] item = new String[dis.readInt()];

      for(int i = 0; i < item.length; ++i) {
         item[i] = dis.readUTF();
      }

      u.equipment = item;
      u.equipSkill(null, 0);
      return u;
   }

   /**
    * Handles menu choices. value is the path of the chosen entry, such as "0.2" for the third
    * entry of row 0. Menus are told apart by name or name prefix.
    */
   public final void onMenuSelect(Menu m, String value) {
      if ("CLOSE".equals(value)) {
         this.menus.removeElement(m);
         return;
      }

      if ("Login".equals(m.name)) {
         // New game: loads the main resource if needed, creates the leader as party member and NPC
         // 0, adds three more members and enters the starting map.
         if (value.equals("0.0")) {
            this.menus.removeElement(m);
            this.titleScreen = true;
            this.battleMap = new MapView();
            if ("/sanguo2.res".equals(GameMidlet.version) || GameMidlet.loadData("/sanguo2.res")) {
               this.leader = new Fighter(0);
               this.leader.bounds = this.battleMap;
               this.leader.cells = GameMidlet.frameRefs[this.leader.id];
               this.leader.setFrames(this.leader.cells[this.leader.cellIndex]);
               this.leader.large = true;
               this.addItem("无", 1, false);
               this.party.addElement(this.leader);
               this.npcs.addElement(this.leader);
               this.party.addElement(new Fighter(1));
               this.party.addElement(new Fighter(2));
               this.party.addElement(new Fighter(5));
               this.enterMap("cxf 13 7 0", true);
               this.titleScreen = false;
            }
         } else if (value.equals("0.1")) {
            this.openSaveMenu("load");
         } else if (value.equals("0.2") || value.equals("0.3")) {
            // Help and contact pages are shown as paged dialogs. statusText keeps the first page
            // so paging loops back to it.
            String effectTextA;
            if (value.equals("0.2")) {
               effectTextA = "<C=00aa00>【描述】</C>/r青灯读青史，赤面表赤心。描述武圣关羽波澜壮阔的传奇一生。仗青龙偃月破黄巾，讨董卓，过五关斩六将，忠肝义胆话春秋，带你重回那个战火缭绕，英雄辈出得年代。庞大得场景，丰富的剧情，激烈有趣的战斗，形象饱满的人物。独特的兵种配合将使玩家在战斗中更富于战术性，充分利用不同角色的特色的将使战斗更为轻松。合理使用丰富的计谋和特技也能让战斗变得更加有趣激烈。/r<C=00aa00>【规则】</C>/r1、控制玩家在各处发展剧情。/r2、通过击倒敌人获得经验，提升等级和能力。/r3、玩家可以通过更换装备，兵种等改变自己的能力。/r<C=00aa00>【操作】</C>/r1、方向键（对应数字键2，4，6，8）控制游戏中的玩家的行走以及菜单的移动。/r战斗模式中，上下方向键可以切换为对单个攻击/回复还是全体攻击/回复。/r2、左软键确定，右软键取消。在总攻战斗模式下，右软键可以取消总攻模式。";
            } else {
               effectTextA = "<C=00aa00>【客服】</C>/r电话：/r01234567/rE-mail:/rservice@support.example";
            }

            this.dialogText = effectTextA;
            this.statusText = this.dialogText;
            this.dialogX = 0;
            this.dialogY = 7;
            this.dialogW = 128;
            this.dialogH = 104;
            this.dialogHasNext = true;
         } else if (value.equals("0.4")) {
            try {
               this.loopThread = null;
               this.titleScreen = true;
               this.loading = true;
               this.exiting = true;
               this.flushDisplay();
               GameMidlet.instance.destroyApp(true);
            } catch (Exception e) {
            }
         }
      } else if ("load".equals(m.name)) {
         this.menus.removeAllElements();
         if (this.loadSlot(Integer.parseInt(Sprite.wordRange(value, 1, 1, ".")))) {
            this.leader = (Fighter)this.party.elementAt(0);
            this.leader.cells = GameMidlet.frameRefs[0];
            this.leader.large = true;
            this.leader.setFrames(this.leader.cells[this.leader.cellIndex]);
            this.leader.bounds = this.battleMap;
            this.enterMap(this.startScript, false);
         } else {
            // After a failed load, the empty-slot message shows for one second and is then
            // dismissed by two simulated key presses.
            try {
               this.flushDisplay();
               Thread.sleep(1000L);
               this.keyPressed(0);
               this.flushDisplay();
               this.keyPressed(0);
            } catch (Exception e) {
            }
         }
      } else if ("save".equals(m.name)) {
         this.saveSlot(Integer.parseInt(Sprite.wordRange(value, 1, 1, ".")));
         this.menus.removeElement(m);
      } else if ("gameMenu".equals(m.name)) {
         if (value.startsWith("0.0")) {
            this.openMenu("使用.1", null);
         } else if (value.startsWith("0.1.") && value.length() == "0.1.0.0".length()) {
            int member = Integer.parseInt(Sprite.wordRange(value, 2, 1, "."));
            int slot = Integer.parseInt(Sprite.wordRange(value, 3, 1, "."));
            this.openMenu("装上." + member + "." + slot, null);
         } else if (value.startsWith("0.2.") && value.length() == "0.2.0.3".length()) {
            int member = Integer.parseInt(Sprite.wordRange(value, 2, 1, "."));
            int slot = Integer.parseInt(Sprite.wordRange(value, 3, 1, "."));
            this.openMenu("带领." + member + "." + slot, null);
         } else if (value.startsWith("0.3.")) {
            int member = Integer.parseInt(Sprite.wordRange(value, 2, 1, "."));
            this.openMenu("施展." + member + "." + 1, null);
         } else if (value.startsWith("0.4.")) {
            this.detailUnit = (Fighter)this.party.elementAt(Integer.parseInt(value.substring("0.4.".length())));
         } else if (value.equals("0.5.0")) {
            this.openSaveMenu("save");
         } else if (value.equals("0.5.1")) {
            this.openSaveMenu("load");
         } else if (value.equals("0.5.2")) {
            this.resetGame();
         }
      } else if (m.name.startsWith("装上")) {
         Fighter unit = (Fighter)this.party.elementAt(Integer.parseInt(Sprite.wordRange(m.name, 1, 1, ".")));
         int slot = Integer.parseInt(Sprite.wordRange(m.name, 2, 1, "."));
         String itemId;
         if ((itemId = Sprite.word(m.getSelectedItem(), 0, 1)) != null) {
            if (unit.boss) {
               this.showMessage("<PD>." + unit.text + "装备不能更改.");
            } else {
               unit.equipSkill(itemId, slot);
               this.inventory.adjustCount(itemId, -1);
            }

            this.openGameMenu();
            this.menus.removeElement(m);
         }
      } else if (m.name.startsWith("带领")) {
         Fighter unit = (Fighter)this.party.elementAt(Integer.parseInt(Sprite.wordRange(m.name, 1, 1, ".")));
         String itemId;
         if ((itemId = Sprite.word(m.getSelectedItem(), 0, 1)) != null) {
            if (unit.boss) {
               this.showMessage("<PD>." + unit.text + "兵种不能更改.");
            } else {
               unit.equipSkill(itemId, 3);
               this.inventory.adjustCount(itemId, -1);
            }

            this.openGameMenu();
            this.menus.removeElement(m);
         }
      } else if (m.name.startsWith("使用")) {
         String itemId;
         if ((itemId = Sprite.word(m.getSelectedItem(), 0, 1)) != null) {
            String ref = GameMidlet.lookup(itemId);
            // Tag 29 marks items used on the allies side. Tag 28 blocks use in battle and tag 27
            // turns on whole-side use.
            boolean onEnemy = Fighter.extractTag(ref, 29) != null;
            if (this.inBattle) {
               if (Fighter.extractTag(ref, 28) != null) {
                  this.showMessage("<PD>.战斗中无法使用.");
                  return;
               }

               if (Fighter.extractTag(ref, 27) != null) {
                  this.groupAttack = true;
               }

               this.menus.removeElement(m);
               this.selectedItem = itemId;
               if (!onEnemy) {
                  this.cursorIndex = this.fighters.size() / 2;
                  this.selectingItem = true;
                  // 复活 items put fallen, non-moving party members back into fighters at their
                  // party index, so they can be selected. The cursor ends on the last one
                  // inserted.
                  if ("复活".equals(Fighter.extractTag(ref, 25))) {
                     for(int memberIdx = 0; memberIdx < this.party.size(); ++memberIdx) {
                        Fighter fallen = (Fighter)this.party.elementAt(memberIdx);
                        if (this.fighters.indexOf(fallen) == -1 && !fallen.moving) {
                           this.fighters.insertElementAt(fallen, memberIdx);
                           this.cursorIndex = memberIdx;
                        }
                     }
                  }

                  return;
               }

               this.cursorIndex = this.allies.size() / 2;
               this.selectingAlly = true;
            } else {
               if (onEnemy) {
                  this.showMessage("<PD>.只能对敌人使用.");
                  return;
               }

               // Outside battle, a tag-27 item applies to every party member, uses one item and
               // refreshes the menu. Other items ask which member to use them on.
               if (Fighter.extractTag(ref, 27) != null) {
                  for(int memberIdx = 0; memberIdx < this.party.size(); ++memberIdx) {
                     ((Fighter)this.party.elementAt(memberIdx)).useSkill(null, ref);
                  }

                  this.addItem(itemId, -1, false);
                  this.openMenu(m.name, m);
                  return;
               }

               this.openConfirmMenu("team.使用." + itemId, m);
            }
         }
      } else if (m.name.startsWith("施展")) {
         String itemId = Sprite.word(m.getSelectedItem(), 0, 1);
         int member = Integer.parseInt(Sprite.wordRange(m.name, 1, 1, "."));
         Fighter caster = (Fighter)this.party.elementAt(member);
         // Skill costs are checked as in nextActor: stat 10 must cover cost[10] and stat 9 must
         // stay above cost[9].
         int[] cost = caster.parseStats(StoryScene.lookupString(itemId));
         if (caster.getStat(10, 2) < -cost[10]) {
            this.showMessage("<PD>." + caster.text + "计谋值不够.");
            return;
         }

         if (caster.getStat(9, 2) <= -cost[9]) {
            this.showMessage("<PD>." + caster.text + "兵力不够.");
            return;
         }

         if (this.inBattle) {
            this.menus.removeElement(m);
            this.selectedItem = itemId;
            String skill;
            if (Fighter.extractTag(skill = GameMidlet.lookup(itemId), 29) == null) {
               this.cursorIndex = this.fighters.size() / 2;
               this.selectingItem = true;
               if ("复活".equals(Fighter.extractTag(skill, 25))) {
                  for(int memberIdx = 0; memberIdx < this.party.size(); ++memberIdx) {
                     Fighter fallen = (Fighter)this.party.elementAt(memberIdx);
                     if (this.fighters.indexOf(fallen) == -1 && !fallen.moving) {
                        this.fighters.insertElementAt(fallen, memberIdx);
                        this.cursorIndex = memberIdx;
                     }
                  }
               }

               return;
            }

            this.cursorIndex = this.allies.size() / 2;
            this.selectingAlly = true;
         } else {
            if (Fighter.extractTag(GameMidlet.lookup(itemId), 29) != null) {
               this.showMessage("<PD>.只能战斗中使用.");
               return;
            }

            // Outside battle, a usable skill asks for single (0.0) or all (0.1) targets through an
            // SOA menu whose parent is this skill menu.
            Menu menu = new Menu("SOA.施展." + itemId, this);
            menu.showAt(new String[][]{{"0", "单个", "全体"}}, 64, 64, true);
            menu.parentMenu = m;
            this.menus.addElement(menu);
         }
      } else if (m.name.startsWith("team")) {
         // Confirm-menu rows list party names after the key, so "0.k" means party member k.
         int member = Integer.parseInt(Sprite.wordRange(value, 1, 1, "."));
         Fighter target = (Fighter)this.party.elementAt(member);
         String effectTextA = Sprite.wordRange(m.name, 1, 1, ".");
         if ("使用".equals(effectTextA)) {
            String itemId = Sprite.wordRange(m.name, 2, 1, ".");
            String skill = GameMidlet.lookup(itemId);
            if (target.getStat(9, 2) <= 0 && !"复活".equals(Fighter.extractTag(skill, 25))) {
               this.showMessage("<PD>.请先复活.");
               return;
            }

            target.useSkill(null, skill);
            this.inventory.adjustCount(itemId, -1);
            this.openMenu(m.parentMenu.name, m.parentMenu);
         } else if ("施展".equals(effectTextA)) {
            String itemId = Sprite.wordRange(m.name, 2, 1, ".");
            String skill = GameMidlet.lookup(itemId);
            if (target.getStat(9, 2) <= 0 && !"复活".equals(Fighter.extractTag(skill, 25))) {
               this.showMessage("<PD>.请先复活.");
               return;
            }

            // The caster index is read from the parent 施展 menu name, "施展.<member>.1".
            int casterIdx = Integer.parseInt(Sprite.wordRange(m.parentMenu.name, 1, 1, "."));
            Fighter caster = (Fighter)this.party.elementAt(casterIdx);
            target.applyDamage(caster.resolveSkill(target, skill));
            caster.useSkill(null, StoryScene.lookupString(itemId));
         }

         this.menus.removeElement(m);
      } else if (m.name.startsWith("SOA")) {
         if (!value.equals("0.0")) {
            String itemId = Sprite.wordRange(m.name, 2, 1, ".");
            String skill;
            if (Fighter.extractTag(skill = GameMidlet.lookup(itemId), 25) != null) {
               this.showMessage("<PD>.只能对单个使用.");
               return;
            }

            int casterIdx = Integer.parseInt(Sprite.wordRange(m.parentMenu.name, 1, 1, "."));
            int aliveCount = countAlive(this.party);
            Fighter unit = (Fighter)this.party.elementAt(casterIdx);

            for(int curParty = 0; curParty < this.party.size(); ++curParty) {
               Fighter sp = (Fighter)this.party.elementAt(curParty);
               if (sp.getStat(9, 2) > 0) {
                  // Whole-party casting scales each member's result by DAMAGE_PERCENT for the
                  // number of members still standing.
                  sp.applyDamage(unit.resolveSkill(sp, skill) * StoryScene.DAMAGE_PERCENT[aliveCount] / 100);
               }
            }

            unit.useSkill(null, StoryScene.lookupString(itemId));
         } else {
            this.openConfirmMenu("team" + m.name.substring("SOA".length()), m.parentMenu);
         }

         this.menus.removeElement(m);
      } else if (m.name.startsWith("购买")) {
         String selected = m.getSelectedItem();
         String itemId = Sprite.word(selected, 0, 1);
         String msg = Sprite.word(selected, 1, 1);
         // The price is the second word without its last character, so "30两" costs 30. The item is
         // added only if the silver could be taken.
         if (this.addItem("白银", -Integer.parseInt(msg.substring(0, msg.length() - 1)), true) >= 0) {
            this.addItem(itemId, 1, true);
         }
      } else if (m.name.startsWith("出售")) {
         String itemId = Sprite.word(m.getSelectedItem(), 0, 1);
         String ref = GameMidlet.lookup(itemId);
         // Items whose dictionary text has no "两" price cannot be sold. Others sell for half the
         // price rounded up, so 31 gives 16.
         if (ref.indexOf("两") == -1) {
            this.showMessage("<PD>.无法出售.");
            return;
         }

         String msg = Sprite.word(ref, 1, 1);
         this.addItem("白银", (Integer.parseInt(msg.substring(0, msg.length() - 1)) + 1) / 2, true);
         this.addItem(itemId, -1, false);
         this.openMenu(m.name, m);
      } else if (m.name.startsWith("selMenu")) {
         int option = Integer.parseInt(Sprite.wordRange(value, 1, 1, "."));
         this.runCommand(this.menuOptions[option]);
         this.menus.removeElement(m);
      }
   }

   /**
    * Commits each registered trigger that is visible. When needRedraw is set, every trigger is
    * committed once, held walking is cleared and the flag is reset.
    */
   private void updateNpcs() {
      boolean v = this.needRedraw;

      for(int idx = 0; idx < this.activeNpcs.size(); ++idx) {
         Sprite tile = (Sprite)this.activeNpcs.elementAt(idx);
         if (v || tile.visible) {
            tile.commit();
         }
      }

      if (v) {
         this.pendingPress = 0;
         this.needRedraw = false;
      }

   }

   /**
    * Opens or refreshes an inventory-style menu whose contents depend on the title prefix. When an
    * existing 施展 menu is passed in, nothing happens.
    */
   private void openMenu(String title, Menu menu) {
      if (menu == null || !menu.name.startsWith("施展")) {
         String[][] items = null;
         String[][] names = null;
         boolean isShopping = false;
         if (title.startsWith("使用")) {
            items = new String[][]{GameMidlet.titles};
         } else if (title.startsWith("出售")) {
            items = GameMidlet.dictionary[0];
         } else if (title.startsWith("装上")) {
            isShopping = true;
            int member = Integer.parseInt(Sprite.wordRange(title, 1, 1, "."));
            int part = Integer.parseInt(Sprite.wordRange(title, 2, 1, "."));
            Fighter u = (Fighter)this.party.elementAt(member);
            // Dictionary rows of the three items currently worn. The list being built skips rows
            // already used by another slot, and the first row (dictionary row 2) is skipped when
            // the slot being changed already holds an item from it.
            int[] indexes = new int[]{GameMidlet.findIndex(u.equipment[0]) >> 8 & 255, GameMidlet.findIndex(u.equipment[1]) >> 8 & 255, GameMidlet.findIndex(u.equipment[2]) >> 8 & 255};
            int count = GameMidlet.dictionary[0].length - 2;
            items = new String[count][];
            int j = 0;

            for(int i = 0; i < count; ++i) {
               boolean skip = false;

               for(int slot = 0; slot < indexes.length; ++slot) {
                  if (i == 0 ? indexes[part] == 2 : i + 2 == indexes[slot] && slot != part) {
                     skip = true;
                  }
               }

               if (!skip) {
                  items[j++] = GameMidlet.dictionary[0][i + 2];
               }
            }
         } else if (title.startsWith("带领")) {
            items = new String[][]{GameMidlet.dictionary[0][0]};
         } else if (title.startsWith("施展")) {
            int member = Integer.parseInt(Sprite.wordRange(title, 1, 1, "."));
            Fighter caster = (Fighter)this.party.elementAt(member);
            names = new String[][]{caster.skills};
         }

         if (names == null) {
            // Menus without their own name list show the inventory entries limited to the chosen
            // dictionary rows.
            names = new String[][]{this.inventory.getEntries(items, true, isShopping)};
         }

         Menu target = menu;
         if (menu == null) {
            target = new Menu(title, this);
            this.addMenu(target);
         }

         target.showAt(names, this.originX + this.panelW / 2, 3 + this.originY, true);
      }
   }

   /**
    * Shows a loading screen with a progress bar while loadingText is set. Otherwise it draws the
    * scene and then the fade overlay, except while loading.
    */
   public final void paint(Graphics g) {
      g.setFont(textFont);
      if (loadingText != null) {
         g.setColor(0);
         g.fillRect(0, 0, 128, 128);
         int pc = GameMidlet.progress();
         if (pc != -1) {
            g.setColor(7824930);
            // The bar is 84 px at 100 percent, so 50 percent draws 42 px.
            g.fillRoundRect(23, 91, 84 * pc / 100, 4, 6, 6);
         }

         g.setColor(16777215);
         g.drawString(loadingText, 64, 85, 33);
      } else if (!this.loading) {
         // During the first half of a fade the scene is not redrawn, so the overlay builds up on
         // the last frame shown. The scene comes back for the second half.
         if (this.fadeFrame <= this.fadeTotal / 2) {
            if (this.battleMap == null) {
               g.setColor(this.splashImage == null ? 0 : (this.titleScreen ? 16777215 : 14338410));
               if (this.splashImage != null || this.menus.size() != 0) {
                  g.fillRect(0, 0, 128, 128);
               }
            }

            this.paintBattle(g);
         }

         if (this.transition) {
            int half = this.fadeTotal / 2;
            // Alpha rises and falls with fadeFrame. With fadeTotal 16: frame 12 gives 11 * 4 = 44,
            // frame 8 gives 11 * 16 = 176, and frame 4 gives 88.
            int color = 11 * (this.fadeFrame > half ? this.fadeTotal - this.fadeFrame : this.fadeFrame * 2) << 24;
            fillQuad(g, color, 0, 0, 128, 128);
            --this.fadeFrame;
            if (this.fadeFrame <= 0) {
               this.transition = false;
            }
         }

      }
   }

   /**
    * Builds a menu row: the path key followed by every party member's name in party order.
    */
   private String[] heroNames(String key) {
      int partySize = this.party.size();
      String[] names = new String[partySize + 1];
      names[0] = key;

      for(int nameIdx = 0; nameIdx < partySize; ++nameIdx) {
         Fighter hero = (Fighter)this.party.elementAt(nameIdx);
         names[nameIdx + 1] = hero.text;
      }

      return names;
   }

   /**
    * Clears all progress and sets needReload, so the next tick shows the title again.
    */
   private void resetGame() {
      this.silver = 0;
      this.inventory = new CounterList("0");
      this.flags = new byte[this.flags.length];
      this.pendingMessages.removeAllElements();
      this.dialogText = null;
      this.activeNpcs.removeAllElements();
      this.party.removeAllElements();
      this.npcs.removeAllElements();
      this.leader = null;
      this.fadeFrame = 10;
      this.fadeTotal = this.fadeFrame;
      this.transition = true;
      this.needReload = true;
   }

   /**
    * The loop thread loads the art with splash pauses and then runs the fixed-rate loop until
    * loopThread changes. Any other thread entering here is a wait command thread.
    */
   public final void run() {
      Thread self;
      if ((self = Thread.currentThread()) == this.loopThread) {
         this.splashImage = GameMidlet.loadImage("mt.png");
         this.flushDisplay();
         GameMidlet.loadImages("/ani.dat", null, true);
         this.groundImage = GameMidlet.loadImage("ground.png");
         Image flagImage = GameMidlet.loadImage("flag.png");
         this.cursor.setImage(flagImage, 7);
         this.digitSprite = new Sprite();
         Image img = GameMidlet.loadImage("shuzi.png");
         // The digit image is split into three rows, which drawNumber selects with offsetIndex.
         this.digitSprite.setImageRegion(img, 0, 0, img.getWidth(), img.getHeight() / 3, 10);
         this.splashImage = null;

         try {
            Image barImage = GameMidlet.loadImage("hpmp.png");
            this.hpBar.setImage(barImage, 1);
            Thread.sleep(300L);
            this.splashImage = GameMidlet.loadImage("bx.png");
         } catch (Exception e) {
         }

         this.flushDisplay();
         this.commandIcon = new Sprite();
         Image commandImage = GameMidlet.loadImage("command.png");
         this.commandIcon.setImageRegion(commandImage, 0, 0, commandImage.getWidth(), commandImage.getHeight(), 7);
         this.splashImage = null;

         try {
            Thread.sleep(300L);
            this.splashImage = GameMidlet.loadImage("co.png");
            this.flushDisplay();
            Thread.sleep(300L);
         } catch (Exception e) {
         }

         System.gc();
         GameMidlet.loadImages("/ani.dat", new int[]{0, 61, 65, 69, 73, 77, 88, 90, 92, 93, 95}, true);
         this.selectorSprite.cells = GameMidlet.frameRefs[92];
         this.selectorSprite.setPosition(6, 124);
         this.selectorSprite.setFrames(this.selectorSprite.cells[this.selectorSprite.cellIndex]);
         this.selectorSprite.large = true;
         this.selectorSprite.animated = true;
         this.titleScreen = false;

         while(self == this.loopThread) {
            startTime = System.currentTimeMillis();
            if (this.visible) {
               if (!this.exiting) {
                  this.updateGame();
               }

               this.flushDisplay();
            }

            long remaining;
            // Sleeps what is left of frameDelay minus 5 ms. For example, 20 ms of work leaves a 35
            // ms sleep, and less than 5 ms left skips the sleep.
            if ((remaining = this.frameDelay + startTime - System.currentTimeMillis()) > 5L) {
               try {
                  Thread.sleep(remaining - 5L);
               } catch (Exception e) {
               }
            }
         }
      } else {
         // 脚本 wait 命令的等待线程
         String script;
         if ((script = this.waitScript) != null && script.length() >= 4) {
            this.inScript = true;

            // Polls every 80 ms until no battle is running (or enough rounds have passed when
            // waitCounter is set) and no fade or dialog is showing. Then it runs the saved script,
            // provided a leader still exists.
            while((this.waitCounter == 0 ? this.inBattle : this.turnCount < this.waitCounter) || this.transition || this.dialogText != null) {
               try {
                  Thread.sleep(80L);
               } catch (Exception e) {
               }
            }

            this.waitCounter = 0;
            if (this.leader != null) {
               this.runCommand(script);
            }

            this.inScript = false;
         }
      }

   }

   /**
    * Writes one party member in the order readHero expects. Skill index 0 is not written, and any
    * write error is silently swallowed.
    */
   private static void writeHero(DataOutputStream dos, Fighter u) {
      if (u != null) {
         try {
            dos.writeShort(u.id);
            dos.writeShort(u.cellIndex);
            dos.writeInt(u.posX);
            dos.writeInt(u.posY);
            dos.writeInt(u.experience);
            int idx = u.attrs.length;
            dos.writeInt(idx);

            for(int a = 0; a < idx; ++a) {
               dos.writeShort(u.attrs[a][0]);
            }

            idx = u.skills.length - 1;
            dos.writeInt(idx);

            for(int a = 0; a < idx; ++a) {
               dos.writeInt(GameMidlet.findIndex(u.skills[a + 1]));
            }

            String[] item = u.equipment;
            dos.writeInt(item.length);

            for(int a = 0; a < item.length; ++a) {
               dos.writeUTF(item[a]);
            }
         } catch (Exception e) {
         }
      }

   }

   /**
    * Writes the save record in the order loadSlot reads it: data version, map name, silver,
    * inventory, raw flags, then each party member. Success and failure are both reported in the
    * dialog box.
    */
   private boolean saveSlot(int slot) {
      try {
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(bos);
         dos.writeUTF(GameMidlet.version);
         dos.writeUTF(this.battleMap.mapName);
         dos.writeInt(this.silver);
         String[] item = this.inventory.getEntries(GameMidlet.dictionary[0], true, true);
         dos.writeInt(item.length);
         dos.writeUTF(item[0]);

         for(int idx = 1; idx < item.length; ++idx) {
            String name = Sprite.word(item[idx], 0, 1);
            String countText = Sprite.word(item[idx], 2, 1);
            // An inventory entry without a third word is saved with a count of 99.
            int count = 99;
            if (countText != null) {
               count = Integer.parseInt(countText);
            }

            dos.writeShort(GameMidlet.findIndex(name));
            dos.writeShort(count);
         }

         dos.write(this.flags);
         dos.writeInt(this.party.size());

         for(int idx = 0; idx < this.party.size(); ++idx) {
            writeHero(dos, (Fighter)this.party.elementAt(idx));
         }

         dos.close();
         GameMidlet.saveRecord(2 + slot, bos.toByteArray());
      } catch (Exception e) {
         this.showMessage("<PD>.保存失败.");
         this.showMessage("<PD>.请重新保存.");
         return false;
      }

      this.showMessage("<PD>.保存成功.");
      return true;
   }

   /**
    * Opens a target picker listing party names under the given name, on the dark theme and
    * scrollable. parent lets the handler return to the calling menu.
    */
   private void openConfirmMenu(String menuName, Menu parent) {
      String[] names = this.heroNames("0");
      Menu m;
      (m = new Menu(menuName, this)).applyDarkTheme(0);
      m.setScrollable(true, 6);
      m.showAt(new String[][]{names}, 64, 44, true);
      m.parentMenu = parent;
      this.menus.addElement(m);
   }

   /**
    * Builds a buy menu from the shop's item codes. Each entry is the dictionary text cut just
    * after its "两" price, for example "刀 30两".
    */
   private void openShopMenu(int shopId) {
      String[][] names;
      (names = new String[1][GameMidlet.shapes[shopId][0].length + 1])[0][0] = "0";
      int length = GameMidlet.shapes[shopId][0].length;

      for(int i = 0; i < length; ++i) {
         int v = GameMidlet.shapes[shopId][0][i];
         String item = GameMidlet.dictionary[v >> 16 & 255][v >> 8 & 255][v & 255];
         names[0][i + 1] = item.substring(0, item.indexOf("两") + 1);
      }

      Menu shopMenu;
      (shopMenu = new Menu("购买 " + shopId, this)).showAt(names, this.originX + this.panelW / 2, 3 + this.originY, true);
      this.addMenu(shopMenu);
   }

   /**
    * Rows 0 and 1 are the top menu and its system submenu. Rows 3-6 list heroes for paths 0.1 to
    * 0.4. Rows 7-10 hold each member's three equipment items and rows 11-14 each member's troop
    * type, which allows at most four members. An open game menu is refilled instead of a new one
    * being made.
    */
   private void openGameMenu() {
      String[][] rows = new String[][]{{"0", "道具", "装备", "兵种", "计谋", "状态", "系统"}, {"0.5", "存档", "读档", "退出"}, new String[0], this.heroNames("0.1"), this.heroNames("0.2"), this.heroNames("0.3"), this.heroNames("0.4"), new String[4], new String[4], new String[4], new String[4], new String[2], new String[2], new String[2], new String[2]};

      for(int i = 0; i < this.party.size(); ++i) {
         Fighter u = (Fighter)this.party.elementAt(i);
         rows[7 + i][0] = "0.1." + i;
         rows[7 + i][1] = u.equipment[0];
         rows[7 + i][2] = u.equipment[1];
         rows[7 + i][3] = u.equipment[2];
         rows[11 + i][0] = "0.2." + i;
         rows[11 + i][1] = Sprite.word(u.equipment[3], 0, 1);
      }

      for(int i = 0; i < this.menus.size(); ++i) {
         Menu m = (Menu)this.menus.elementAt(i);
         if ("gameMenu".equals(m.name)) {
            m.show(rows);
            return;
         }
      }

      Menu menu;
      (menu = new Menu("gameMenu", this)).showAt(rows, 5, 3, false);
      this.menus.addElement(menu);
   }

   public final void showNotify() {
      this.visible = true;
   }

   /**
    * Slot menu with four entries labelled for reading or saving. The chosen entry's index in value
    * selects the record slot.
    */
   private void openSaveMenu(String mode) {
      Menu menu = new Menu(mode, this);
      String[][] options = new String[][]{{"0", "存档壹", "存档贰", "存档叁", "存档肆"}};

      for(int i = 1; i < options[0].length; ++i) {
         options[0][i] = ("load".equals(mode) ? "读取-" : "保存-") + options[0][i];
      }

      menu.showAt(options, 64, 30, true);
      this.menus.addElement(menu);
   }

   /**
    * Places the party along the bottom and the enemies named by two-digit numbers along the top,
    * loads their animations and paints ground tiles into the map buffer.
    */
   private void startBattle(String encounter) {
      this.selectorSprite.animated = false;
      this.turnCount = 0;
      this.menus.removeAllElements();
      this.fadeFrame = 12;
      this.fadeTotal = this.fadeFrame;
      this.transition = true;
      this.loading = true;
      this.cellWidth = 32;
      int partySize = this.party.size();

      for(int idx = 0; idx < partySize; ++idx) {
         Fighter member = (Fighter)this.party.elementAt(idx);
         // Party members are placed in 32 px cells at y 110. With two or fewer they move one cell
         // right, so two members stand at 48 and 80, and four at 16, 48, 80 and 112.
         member.spawnAt(this.cellWidth * (partySize <= 2 ? idx + 1 : idx) + this.cellWidth / 2, 110);
         this.insertUnit(member);
      }

      // 把最左边的队员与中间的队员对调位置
      if (this.fighters.size() > 2) {
         Fighter first = (Fighter)this.fighters.elementAt(0);
         Fighter middle = (Fighter)this.fighters.elementAt((this.fighters.size() - 1) / 2);
         int posX = middle.sprite.posX;
         middle.sprite.posX = first.sprite.posX;
         first.sprite.posX = posX;
         this.fighters.removeElement(first);
         this.fighters.removeElement(middle);
         this.insertUnit(first);
         this.insertUnit(middle);
      }

      int enemyCount = encounter.length() / 2;
      this.battleOrder = new int[enemyCount + this.party.size()];
      // Enemies share the width evenly: three enemies get spacing 42, at x 21, 63 and 105.
      int spacing = 128 / enemyCount;

      int i;
      for(i = 0; i < enemyCount; ++i) {
         int enemyId = Integer.parseInt(encounter.substring(i * 2, i * 2 + 2));
         Fighter enemy = new Fighter(-enemyId);
         enemy.spawnAt(spacing * i + spacing / 2, 30);
         this.battleOrder[i] = -enemy.id + 1;
         this.insertUnit(enemy);
      }

      int firstMember = i;

      for(; i < this.battleOrder.length; ++i) {
         Fighter member = (Fighter)this.party.elementAt(i - firstMember);
         this.battleOrder[i] = member.id + 1;
      }

      this.inBattle = true;
      GameMidlet.loadImages("/ani.dat", this.battleOrder, true);
      Graphics g = this.battleMap.mapBuffer.getGraphics();
      if (this.groundImage != null) {
         for(int col = 0; col < 4; ++col) {
            for(int row = 0; row < 4; ++row) {
               g.drawImage(this.groundImage, col * 32, row * 32, 20);
            }
         }
      }

      this.loading = false;
   }

   /**
    * Loads a map from a spec: name, tile x, tile y and direction. It resets the NPCs to just the
    * leader, clears triggers and encounters, and centres the view on the leader. With forceRefresh
    * false, the leader keeps the position it already has.
    */
   private void enterMap(String mapSpec, boolean forceRefresh) {
      System.gc();
      MapView.tileSetName = null;
      this.menus.removeAllElements();
      this.pendingPress = 0;
      this.encounterCounter = 0;
      this.loading = true;
      this.coverColor = 0;
      this.fadeFrame = 16;
      this.fadeTotal = this.fadeFrame;
      this.transition = true;
      String mapName = Sprite.word(mapSpec, 0, 1);
      this.npcs.removeAllElements();
      this.npcs.addElement(this.leader);
      this.activeNpcs.removeAllElements();
      System.gc();
      this.battleMap.loadMap(this, mapName);
      if (this.leader != null && forceRefresh) {
         int x = Integer.parseInt(Sprite.word(mapSpec, 1, 1));
         int y = Integer.parseInt(Sprite.word(mapSpec, 2, 1));
         this.leader.setPosition((x << 4) - 8, (y << 4) - 8);
         this.leader.cellIndex = Integer.parseInt(Sprite.word(mapSpec, 3, 1));
         this.leader.setFrames(this.leader.cells[this.leader.cellIndex]);
      }

      this.battleMap.setViewPosition(this.leader.posX - 64, this.leader.posY - 64);
      this.battleMap.bufferReady = false;
      this.loading = false;
   }

   /**
    * Shows shop-type menus on the dark theme, scrollable with five visible rows.
    */
   private void addMenu(Menu m) {
      m.applyDarkTheme(-1);
      m.setScrollable(true, 5);
      this.menus.addElement(m);
   }
}
