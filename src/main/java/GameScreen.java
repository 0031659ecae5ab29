/*
 * Runs a turn-based role-playing game on a 240x320 MIDP Canvas. A background thread loads the art,
 * then loops at about 60 ms a frame: it applies queued key and pointer input, walks the hero on a
 * tile map, dispatches scripted event lines and steps battles, then repaints. The key and pointer
 * callbacks mostly record state (pendingMenu, lastKey, pointerPending) for the loop to consume,
 * and paint draws the map or battlefield, the top OptionMenu, message boxes and a fade overlay
 * from those same fields. Menus stack on menuStack and report picks to onMenuResult, which
 * branches on the menu title. runScript interprets a word-based script language, and its wait
 * command starts a second thread on this same Runnable.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game engine and its main screen.
public final class GameScreen extends GameScreen2 implements Runnable {
   /**
    * Set by the constructor to the newest screen; the random-encounter code in run starts battles
    * through it.
    */
   static GameScreen instance;
   //定义菜单的背景板面的坐标尺寸
   private int panelX = 40;
   private int panelY = 60;
   private int panelWidth = 120;
   private int panelHeight = 128;

   private int sideWidth = 40;
   private int sideHeight = 128;
   /**
    * Computed once from the starting widths (120 + 40 = 160), so changing panelWidth or sideWidth
    * later does not update it; it sizes the footer strip and places the right footer button.
    */
   private int panelSpanWidth = panelWidth + sideWidth;
   private int footerHeight = 40;
   private int buttonWidth = 42;
   private int buttonHeight = 25;

   /**
    * Tab strip geometry shared by drawUnitInfo and the pointer hit test in run, so both must agree
    * on where the four tabs sit.
    */
   private int tabX = 40;
   private int tabY = 80;
   private int tabWidth = 40;
   private int tabHeight = 23;
   private int tabSlant = 6;
   /**
    * Working copy of tabSlant that drawUnitInfo uses for the cut corner of each tab.
    */
   private int tabSlantCurrent = tabSlant;
   /**
    * Public because showMessage measures popup width with it; paint also resets to it at the start
    * of every frame.
    */
   public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   /**
    * Besides seeding random, run overwrites this at the start of each frame and uses it to pace
    * the loop.
    */
   private static long startTime = System.currentTimeMillis(); //初始化时间种子
   private static Random random = new Random(startTime); //初始化随机数种子
   private Thread gameThread;
   private long frameDelay = 60L; //60毫秒延迟
   private boolean gameOver;
   /**
    * Starts true and is cleared only when run has finished loading the art; keyPressed and the
    * pointer code ignore input while it is set.
    */
   private boolean loading = true;
   /**
    * While true, paint returns without drawing (and without advancing a fade) and handleBattleKey
    * ignores keys; enterMap, startBattle and the battle teardown hold it around their rebuilding.
    */
   private boolean sceneBusy;
   /**
    * Set by showNotify and cleared by hideNotify; the loop only steps and repaints while it is
    * true, and keyPressed drops keys otherwise.
    */
   boolean visible;
   /**
    * Starts true so the first loop pass clears the map and menus and shows the title picture;
    * resetGame sets it again to return to the title.
    */
   private boolean needsReset = true;
   private boolean exiting;
   /**
    * While set, keyPressed drops every key and paint draws the overlay and counts fadeFrames down
    * to zero, which clears it.
    */
   boolean fadeActive;
   boolean inBattle;
   boolean forceEvents;
   /**
    * Each fade sets fadeFrames and fadeMaxFrames to the same count (10, 12 or 16 frames, or a
    * script value), and paint compares the remaining frames against half the maximum.
    */
   private int fadeMaxFrames;
   private int fadeFrames;

   /**
    * Steps taken since the last encounter or map change; the encounter test needs it to pass
    * enemyLevel + 12.
    */
   private int eventCounter;
   private int enemyLevel;
   /**
    * True while a wait thread is parked; the loop then skips menu keys and map logic unless a
    * battle is running.
    */
   private boolean scriptWaiting;
   /**
    * The rest of the script after a wait command, picked up by the second thread in run.
    */
   private String pendingScript;
   int lastKey;
   /**
    * Key that makes the loop move the hero on the next frame; it is cleared once consumed, so a
    * single press gives one step.
    */
   private int pendingAction;

   /**
    * loadGame fills this with the saved map name only, and enterMap is then called without placing
    * the hero, so the position read from the saved hero unit is kept.
    */
   private String savedMap = "cxf 13 7 0";
   private int silver; //银两
   /**
    * 32 bytes hold 256 flag bits; flag n is bit n % 8 of byte n >> 3, and the story flags are
    * saved and loaded as raw bytes.
    */
   private byte[] storyFlags = new byte[32]; //剧情标志位
   private ItemTally inventory = new ItemTally("0");//道具情况
   /**
    * TextLine entries built by runScript from map scripts; enterMap and resetGame clear them, and
    * updateEvents dispatches them.
    */
   private Vector eventLines = new Vector();

   /**
    * Element 0 is the hero after a new game or a load; party indexes in menu titles and values
    * point into this list.
    */
   private final Vector party = new Vector(); //队伍成员列表
   /**
    * Every enemy created for the current battle, kept even after it leaves leftUnits, so victory
    * rewards count every enemy and the enemy AI can spot reserves that have left the field.
    */
   private final Vector battleUnits = new Vector();
   /**
    * Element 0 is always the hero, so paint and findNpcAt start their NPC loops at index 1.
    */
   final Vector mapObjects = new Vector(); //地图NPC精灵列表
   final Vector leftUnits = new Vector(); //敌方单位列表
   final Vector rightUnits = new Vector(); //我方单位列表
   private BattleUnit hero;
   TileMap gameMap;
   /**
    * The last element is the top menu; keys reach it only through pendingMenu on the loop thread.
    */
   private Vector menuStack = new Vector();
   private Image npcImageA;
   private Image npcImageB;
   /**
    * While non-null, paint draws only this text on black with an optional loading bar.
    */
   static String notice;
   /**
    * The text in the open box; a "<PD>" prefix marks a small centered popup that advances by
    * itself after a short delay.
    */
   private String message;
   private final Vector messageQueue = new Vector();

   /**
    * Box geometry set by showMessage, DialogF and the help pages before paint draws the message.
    */
   private int msgX;
   private int msgY;
   private int msgWidth;
   private int msgHeight;
   private int msgDelay;
   /**
    * Popups advance once msgDelay exceeds this, so each page stays up about 22 painted frames.
    */
   private int msgDelayMax = 20;
   /**
    * The four tab captions for drawUnitInfo; their count is the number of tabs that keys and taps
    * cycle through.
    */
   private String[] menuLabels = new String[]{"\u5c5e\u6027", "\u72b6\u6001", "\u88c5\u5907", "\u6280\u80fd"};
   private int selectedLabel;
   /**
    * Colors for message boxes: entries 0 to 2 fill and outline the panel in drawPanel, and entry 3
    * (0xFFFFFF, white) is the text color in fillTextBox.
    */
   private static int[] palette = new int[]{7365122, 10978387, 13748626, 16777215};
   /**
    * Set by a key press or the popup timer; paint then replaces message with the text that did not
    * fit.
    */
   private boolean scrollRequested = false;
   /**
    * Script tails for each choice of the last selMenu, indexed by the chosen row.
    */
   private String[] menuOptions;
   /**
    * When non-null, paint shows this unit's tabbed info panel and keys switch tabs or close it.
    */
   BattleUnit infoUnit;
   /**
    * One sprite shared by the target marker and the idle corner icon, so its frame group is set
    * again before each use.
    */
   private AnimatedSprite markerAnim = new AnimatedSprite();
   /**
    * Command tiles from flag.png; frame codes 0 to 2 are the main battle choices and 3 to 6 the
    * unit commands.
    */
   private AnimatedSprite tileAnim = new AnimatedSprite();
   private int battleState = 1; //1 主战斗菜单，2 指令菜单
   /**
    * Highlighted tile: 0 to 2 in battle state 1 and 0 to 3 in state 2, wrapping at both ends.
    */
   private int battleSelection;
   /**
    * Item or skill name for the order being targeted, or null for a plain attack.
    */
   private String pendingItem;
   /**
    * Vertical offset for the party stat numbers and name plates drawn under the battlefield.
    */
   private int bottomY = 38;
   /**
    * selectingTarget picks from rightUnits (the party) and selectingFriend from leftUnits (the
    * enemies), whatever their names suggest.
    */
   private boolean selectingTarget;
   private boolean selectingFriend;
   private int targetIndex = 0;
   /**
    * The state-2 command chosen (0 attack, 1 skill, 2 pass, 3 item); it becomes the SkillAction
    * mode, and mode 3 orders refund their item when undone or dropped.
    */
   private int actionType;
   /**
    * The party member whose orders are being chosen, as returned by pickNextAction.
    */
   private BattleUnit activeUnit = null;
   private boolean multiTarget;
   /**
    * True while queued actions play; pickNextAction sets it once no party member is left to give
    * orders.
    */
   private boolean battleRunning;
   private final Vector actionQueue = new Vector();
   private SkillAction currentAction;
   private AnimatedSprite numberAnim;
   private AnimatedSprite nameAnim;
   private AnimatedSprite commandAnim;
   private boolean autoBattle;
   /**
    * Checked by the loop when no message is showing; it then tears the battle down and returns to
    * the map.
    */
   boolean battleEnding;
   /**
    * pickNextAction counts each finished planning round here; a wait thread with waitLimit set
    * waits until this reaches the limit instead of the end of the battle.
    */
   private int waitCounter;
   private int waitLimit;
   /**
    * pageTextShown marks the full-screen help pages; pageText keeps the first page so paging past
    * the end starts over.
    */
   private boolean pageTextShown;
   private String pageText;
   /**
    * When set, paint draws only this picture centered on white in place of the scene.
    */
   private Image bgImage;
   /**
    * An ARGB cover from the CoverColor script command, filled over the scene through fillColor; 0
    * means no cover.
    */
   private int coverColor;
   /**
    * The key and menu that keyPressed stores for the loop thread, which calls handleKey on the
    * next frame.
    */
   private int lastKeyCode;
   private OptionMenu pendingMenu;
   /**
    * Frame groups loaded for the current battle (enemy id + 1, then party index + 1); the teardown
    * passes the same array to unload them.
    */
   private int[] battleGroups;
   /**
    * pointerPending is set from the touch callbacks and pointerHeld is consumed by the loop; the
    * map branch sets both again so a single tap keeps the hero walking.
    */
   private boolean pointerPending;
   private boolean pointerHeld;
   private int pointerX;
   private int pointerY;
   /**
    * Holds the path distances from the hero to the tapped spot; clearing distances makes the next
    * map tap rebuild them.
    */
   private DistanceField touchHandler;

   public GameScreen() {
      this.touchHandler = new DistanceField();
      instance = this;
      // The thread is started here and run checks Thread.currentThread() against gameThread to
      // decide whether it is the main loop or a script wait thread.
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   public final void keyPressed(int keyCode) {
      // Every press first clears the move key, and only the last branch sets it again, so a press
      // used by a message, menu, battle or info panel never moves the hero.
      this.pendingAction = 0;
      this.lastKey = 0;
      if (this.fadeActive) {
         return;
      }
      // While a message shows, any key normally asks paint to advance it. On help pages only -6
      // advances, -7 closes the pages, and other keys are ignored.
      if (this.message != null) {
         if (this.pageTextShown && keyCode != -6) {
            if (this.pageTextShown && keyCode == -7) {
               this.pageTextShown = false;
               this.message = null;
               this.pageText = null;
            }
            return;
         }
         this.scrollRequested = true;
         return;
      }
      // -6 stops auto battle before the guard below, so that soft key still works while autoBattle
      // blocks every other key.
      if (keyCode == -6) {
         this.autoBattle = false;
      }
      if (this.loading || this.needsReset || this.autoBattle || this.exiting || this.gameOver || !this.visible) {
         return;
      }
      // With the info panel open, arrows step selectedLabel with wraparound: LEFT from 0 gives 3
      // and RIGHT from 3 gives 0. Any other key, including -5, -6 and -7 which are forced to
      // action 0, closes the panel and returns to the first tab.
      if (this.infoUnit != null) {
         int gameAction = 0;
         if (keyCode != -6 && keyCode != -7 && keyCode != -5) {
            gameAction = this.getGameAction(keyCode);
         }
         switch (gameAction) {
            case Canvas.UP:
            case Canvas.LEFT: {
               this.selectedLabel = --this.selectedLabel >= 0 ? this.selectedLabel : this.menuLabels.length - 1;
               return;
            }
            case Canvas.RIGHT:
            case Canvas.DOWN: {
               this.selectedLabel = ++this.selectedLabel % this.menuLabels.length;
               return;
            }
         }
         this.selectedLabel = 0;
         this.infoUnit = null;
         return;
      }
      if (this.battleRunning) {
         return;
      }
      // Menu keys are only stored here; the loop thread delivers them with handleKey, so menus are
      // changed from one thread only.
      if (this.menuStack.size() != 0) {
         this.lastKeyCode = keyCode;
         this.pendingMenu = (OptionMenu)this.menuStack.lastElement();
         return;
      }
      // With no map loaded any key opens the title menu. Its leading "0" is the menu id, so the
      // five picks come back to onMenuResult as values "0.0" to "0.4" under the title Login.
      if (this.gameMap == null) {
         this.bgImage = null;
         String[][] items = new String[][]{new String[]{"0", " \u65b0\u6e38\u620f ", " \u8bfb \u6863 ", " \u5e2e \u52a9 ", " \u5173 \u4e8e ", " \u9000 \u51fa "}};
         OptionMenu titleMenu = new OptionMenu("Login", this);
         titleMenu.setItemsAt(items, 120, 110, true);
         titleMenu.closeKey = 387389207;
         this.menuStack.addElement(titleMenu);
         return;
      }
      if (this.inBattle) {
         this.handleBattleKey(keyCode);
         return;
      }
      // On the map -7 opens the game menu; any other key is held as the walking key for the loop.
      if (keyCode == -7) {
         this.showGameMenu();
         return;
      }
      this.lastKey = keyCode;
      this.pendingAction = this.lastKey;
   }

   /**
    * Scans the enemies still on the field; a single boss among them is enough for the retreat
    * command to be refused.
    */
   public final boolean hasBossEnemy() {
      for (int i = this.leftUnits.size() - 1; i >= 0; --i) {
         if (!((BattleUnit)this.leftUnits.elementAt(i)).boss) continue;
         return true;
      }
      return false;
   }

   /**
    * Synchronized and ignored while sceneBusy is set. Once no enemy in leftUnits has stat 9 above
    * zero, every key is dropped so the loop can end the battle first.
    */
   private synchronized void handleBattleKey(int keyCode) {
      if (this.sceneBusy) {
         return;
      }
      boolean enemyLeft = false;
      for (int i = this.leftUnits.size() - 1; i >= 0; --i) {
         if (((BattleUnit)this.leftUnits.elementAt(i)).getStat(9, 2) <= 0) continue;
         enemyLeft = true;
         break;
      }
      if (!enemyLeft) {
         return;
      }
      int gameAction = this.getGameAction(keyCode);
      // -6 backs out one step: it leaves target selection if active, and in command state 2 with
      // no menu open it undoes queued orders; in state 1 it does nothing.
      if (keyCode == -6) {
         this.battleSelection = 0;
         this.multiTarget = false;
         if (this.selectingTarget || this.selectingFriend) {
            this.selectingFriend = false;
            this.selectingTarget = false;
            return;
         }
         if (this.menuStack.size() != 0 || this.battleState != 2) {
            return;
         }
         if (this.actionQueue.size() > 0) {
            SkillAction action;
            // 撤销本回合已下达的指令，直到回到上一名我方单位
            do {
               action = (SkillAction)this.actionQueue.lastElement();
               this.actionQueue.removeElement(action);
               action.owner.acted = false;
            } while (action.owner.index < 0 && this.actionQueue.size() > 0);
            // The undo loop stops on the first party order it pops. That order's item is refunded
            // if it was an item use, since items are taken at FIRE. If only enemy orders were
            // queued, the bar returns to state 1, and pickNextAction then re-plans the enemies and
            // offers the first party unit without orders.
            if (action.owner.index >= 0) {
               if (action.mode == 3) {
                  this.inventory.increment(TextLine.getField(action.name, 0, 1), 1);
               }
            } else {
               this.battleState = 1;
               this.battleSelection = 0;
            }
            this.activeUnit = this.pickNextAction();
            return;
         }
         this.battleState = 1;
         this.battleSelection = 0;
         this.activeUnit = this.pickNextAction();
         return;
      }
      if (this.selectingTarget || this.selectingFriend) {
         Vector targets = this.selectingTarget ? this.rightUnits : this.leftUnits;
         int index = this.targetIndex;
         switch (gameAction) {
            case Canvas.UP:
            // UP and DOWN toggle whether every unit is targeted. Plain attacks always toggle;
            // skills toggle unless their entry is missing or has tag 25. Items never toggle: those
            // without tag 27, or with tag 25, show the first notice, and the rest show the second.
            case Canvas.DOWN: {
               String item = this.pendingItem;
               if (this.actionType == 3) {
                  if (BattleUnit.getTag(item = GameCanvas2.lookupName(item), 27) == null) {
                     item = null;
                  }
               } else if (this.actionType != 0) {
                  item = GameCanvas2.lookupName(item);
               }
               if (this.actionType != 0 && (item == null || BattleUnit.getTag(item, 25) != null)) {
                  this.showMessage("<PD>.\u53ea\u80fd\u5bf9\u5355\u4f53.");
                  break;
               }
               if (this.actionType != 3) {
                  this.multiTarget = !this.multiTarget;
                  break;
               }
               this.showMessage("<PD>.\u53ea\u80fd\u5bf9\u56e2\u961f.");
               break;
            }
            // LEFT and RIGHT wrap over the list: with 3 targets, LEFT from 0 gives 2 and RIGHT
            // from 2 gives 0.
            case Canvas.LEFT: {
               if (--index < 0) {
                  index = targets.size() - 1;
               }
               break;
            }
            case Canvas.RIGHT: {
               index++;
               if (index >= targets.size()) {
                  index = 0;
               }
               break;
            }
            // FIRE commits the order. An item is taken from the inventory now and given back if
            // the order is undone or its owner falls before acting. An index past the end (the
            // list shrank as fallen units left) is wrapped to 0, and the target array is either
            // the whole list or just the pick.
            case Canvas.FIRE: {
               if (this.actionType == 3) {
                  this.inventory.increment(this.pendingItem, -1);
               }
               if (this.actionType == 0) {
                  this.pendingItem = null;
               }
               if (index >= targets.size()) {
                  index = 0;
               }
               BattleUnit target = (BattleUnit)targets.elementAt(index);
               BattleUnit[] allTargets = new BattleUnit[targets.size()];
               if (this.multiTarget) {
                  targets.copyInto(allTargets);
               }
               SkillAction action = new SkillAction(this.activeUnit, this.multiTarget ? allTargets : new BattleUnit[]{target}, this.pendingItem, this.actionType);
               this.actionQueue.addElement(action);
               this.selectingFriend = false;
               this.selectingTarget = false;
               this.battleState = 2;
               this.battleSelection = 0;
               if (this.activeUnit != null) {
                  this.activeUnit.acted = true;
               }
               this.activeUnit = this.pickNextAction();
               break;
            }
            default:
               break;
         }
         // Written back after every key so the marker drawn by paint follows the choice.
         this.targetIndex = index;
         return;
      }
      switch (this.battleState) {
         case 1: {
            if (gameAction == Canvas.FIRE) {
               // State 1 tiles: 0 starts giving orders to the first party unit without one and
               // switches to the command tiles, 1 turns on auto battle, 2 tries to retreat.
               switch (this.battleSelection) {
                  case 0: {
                     this.activeUnit = this.pickNextAction();
                     this.battleState = 2;
                     this.battleSelection = 0;
                     return;
                  }
                  case 1: {
                     this.autoBattle = true;
                     return;
                  }
                  case 2: {
                     if (this.hasBossEnemy()) {
                        this.showMessage("<PD>.\u4e0d\u80fd\u64a4\u9000.");
                        return;
                     }
                     // randomInt(1, 100) <= 50 lets about half of all retreats succeed. A failed
                     // retreat marks every remaining party member as done, so the enemies' queued
                     // turns play with no party orders.
                     if (GameScreen.randomInt(1, 100) <= 50) {
                        this.battleEnding = true;
                        System.gc();
                        return;
                     }
                     this.showMessage("<PD>.\u64a4\u9000\u5931\u8d25.");
                     BattleUnit member;
                     while (this.leftUnits.size() > 0 && (member = this.pickNextAction()) != null) {
                        member.acted = true;
                     }
                     return;
                  }
                  default:
                     return;
               }
            }
            // The three state-1 tiles wrap at both ends: RIGHT from 2 gives 0 and LEFT from 0
            // gives 2.
            if (gameAction == Canvas.RIGHT) {
               this.battleSelection++;
               this.battleSelection %= 3;
               return;
            }
            if (gameAction == Canvas.LEFT) {
               this.battleSelection--;
               if (this.battleSelection < 0) {
                  this.battleSelection = 2;
                  return;
               }
            }
            break;
         }
         case 2: {
            if (gameAction == Canvas.FIRE) {
               // State 2 commands. An attack opens enemy selection at the middle index (3 enemies
               // start on index 1). Skills open the caster's skill list, whose title carries the
               // party index and actionType for onMenuResult and paint. Passing ends the unit's
               // turn with no action, and items open the use-item list.
               this.actionType = this.battleSelection;
               switch (this.actionType) {
                  case 0: {
                     this.targetIndex = this.leftUnits.size() / 2;
                     this.selectingFriend = true;
                     return;
                  }
                  case 1: {
                     this.openItemMenu(new StringBuffer("\u65bd\u5c55.").append(this.party.indexOf(this.activeUnit)).append(".").append(this.actionType).toString(), null);
                     return;
                  }
                  case 2: {
                     this.battleSelection = 0;
                     if (this.activeUnit != null) {
                        this.activeUnit.acted = true;
                        this.activeUnit.turnOver = true;
                     }
                     this.activeUnit = this.pickNextAction();
                     return;
                  }
                  case 3: {
                     this.openItemMenu("\u4f7f\u7528.1", null);
                     break;
                  }
                  default:
                     break;
               }
               return;
            }
            if (gameAction == Canvas.RIGHT) {
               this.battleSelection++;
               this.battleSelection %= 4;
               return;
            }
            if (gameAction == Canvas.LEFT) {
               this.battleSelection--;
               if (this.battleSelection < 0) {
                  this.battleSelection = 3;
               }
            }
            break;
         }
         default:
            break;
      }
   }

   private void showGameMenu() {
      // Row 0 is the top menu (id "0") and row 1 the system submenu "0.5". Rows 2 to 5 list the
      // party for choices 0.1 to 0.4. Rows 6 to 9 hold each member's three equipment slots and
      // rows 10 to 13 the first word of items[3], so there is room for four members; unused rows
      // stay arrays of nulls.
      String[][] rows = new String[][]{new String[]{"0", "\u9053\u5177", "\u88c5\u5907", "\u5175\u79cd", "\u8ba1\u8c0b", "\u72b6\u6001", "\u7cfb\u7edf"}, new String[]{"0.5", "\u5b58\u6863", "\u8bfb\u6863", "\u9000\u51fa"}, this.buildMenuOptions("0.1"), this.buildMenuOptions("0.2"), this.buildMenuOptions("0.3"), this.buildMenuOptions("0.4"), new String[4], new String[4], new String[4], new String[4], new String[2], new String[2], new String[2], new String[2]};
      for (int i = 0; i < this.party.size(); ++i) {
         BattleUnit member = (BattleUnit)this.party.elementAt(i);
         rows[i + 6][0] = new StringBuffer("0.1.").append(i).toString();
         rows[i + 6][1] = member.items[0];
         rows[i + 6][2] = member.items[1];
         rows[i + 6][3] = member.items[2];
         rows[i + 10][0] = new StringBuffer("0.2.").append(i).toString();
         rows[i + 10][1] = TextLine.getField(member.items[3], 0, 1);
      }
      // If the game menu is already open its rows are replaced in place, which is how equipment
      // and troop changes refresh the labels without stacking a second copy.
      for (int i = 0; i < this.menuStack.size(); ++i) {
         OptionMenu optionMenu = (OptionMenu)this.menuStack.elementAt(i);
         if (!"gameMenu".equals(optionMenu.title)) continue;
         optionMenu.setItems(rows);
         return;
      }
      OptionMenu optionMenu = new OptionMenu("gameMenu", this);
      optionMenu.setItemsAt(rows, 14, 24, false);
      this.menuStack.addElement(optionMenu);
   }

   /**
    * Returns the id followed by each member's label; for example, id "0.3" with three members
    * gives {"0.3", a, b, c}, the row shape OptionMenu expects.
    */
   private String[] buildMenuOptions(String menuId) {
      int size = this.party.size();
      String[] labels = new String[size + 1];
      labels[0] = menuId;
      for (int i = 0; i < size; ++i) {
         labels[i + 1] = ((BattleUnit)this.party.elementAt(i)).label;
      }
      return labels;
   }

   public final void keyReleased(int keyCode) {
      // pendingAction is left alone, so a quick tap still produces the single step queued by
      // keyPressed.
      this.lastKey = 0;
   }

   public final void paint(Graphics graphics) {
      graphics.setFont(smallFont);
      // Loading screen: the bar is percent * 160 / 100 pixels wide, where percent is pendingCount
      // * 100 / (cursor + 1); for example, 3 with cursor 9 gives 30 percent and a 48-pixel bar.
      if (notice != null) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         int percent = GameCanvas2.loading ? GameCanvas2.pendingCount * 100 / (GameCanvas2.cursor + 1) : -1;
         if (percent != -1) {
            graphics.setColor(7824930);
            graphics.fillRoundRect(41, 219, percent * 160 / 100, 4, 6, 6);
         }
         graphics.setColor(16777215);
         graphics.drawString(notice, 120, 213, Graphics.BOTTOM | Graphics.HCENTER);
         return;
      }
      // A scene being rebuilt is never shown, and returning here also skips the fade block below,
      // so the fade countdown pauses too.
      if (this.sceneBusy) {
         return;
      }
      // fadeFrames counts down, so during the first half of a fade the scene is not redrawn and
      // the old picture darkens under the overlay. The new scene is drawn from the midpoint on,
      // and always once no fade is running.
      if (this.fadeFrames <= this.fadeMaxFrames / 2) {
         // The clear color is white only on the title screen with sprites and no menu; otherwise
         // black.
         if (this.gameMap == null && this.menuStack.size() == 0 && this.mapObjects.size() != 0) {
            graphics.setColor(16777215);
         } else {
            graphics.setColor(0);
         }
         if (this.gameMap == null) {
            graphics.fillRect(0, 0, 240, 320);
         }
         Image image;
         if ((image = this.bgImage) != null) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(image, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
         } else {
            BattleUnit arrow = this.activeUnit;
            // Battle drawing order: field buffer, enemies, party, target markers, party numbers
            // and name plates, the command bar, then the effect of the playing action.
            if (this.inBattle) {
               graphics.drawImage(this.gameMap.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
               for (int i = this.leftUnits.size() - 1; i >= 0; --i) {
                  ((BattleUnit)this.leftUnits.elementAt(i)).paint(graphics);
               }
               for (int i = this.rightUnits.size() - 1; i >= 0; --i) {
                  ((BattleUnit)this.rightUnits.elementAt(i)).paint(graphics);
               }
               if (this.selectingTarget || this.selectingFriend) {
                  Vector targets = this.rightUnits;
                  if (this.selectingFriend) {
                     targets = this.leftUnits;
                  }
                  for (int i = targets.size() - 1; i >= 0; --i) {
                     BattleUnit target = (BattleUnit)targets.elementAt(i);
                     // markerAnim is the target marker: group 91 above an enemy-side
                     // pick, group 90 below a party-side pick.
                     if (i == this.targetIndex || this.multiTarget) {
                        if (this.selectingTarget) {
                           this.markerAnim.frameTable = GameCanvas2.frameGroups[91];
                           this.markerAnim.setFrames(this.markerAnim.frameTable[this.markerAnim.facing]);
                           this.markerAnim.setPosition(target.sprite.worldX - this.markerAnim.frameWidth / 2, target.sprite.worldY - 32);
                        } else {
                           this.markerAnim.frameTable = GameCanvas2.frameGroups[90];
                           this.markerAnim.setFrames(this.markerAnim.frameTable[this.markerAnim.facing]);
                           this.markerAnim.setPosition(target.sprite.worldX - this.markerAnim.frameWidth / 2, target.sprite.worldY + this.markerAnim.frameHeight + 8);
                        }
                        this.markerAnim.paint(graphics);
                     }
                  }
                  this.markerAnim.nextFrame();
               }
               for (int i = this.party.size() - 1; i >= 0; --i) {
                  BattleUnit member = (BattleUnit)this.party.elementAt(i);
                  if (member.sprite == null || member.busy) continue;
                  // Both numbers are right-aligned to the member's x + 14, at y 241 and 251 with
                  // bottomY 38.
                  this.drawNumber(graphics, member.getStat(9, 2), member.sprite.worldX + 14, 263 - this.bottomY + 16, 0);
                  this.drawNumber(graphics, member.getStat(10, 2), member.sprite.worldX + 14, 263 - this.bottomY + 26, 0);
                  this.nameAnim.setFrameCode(member.index);
                  // The name strip has two rows; the second row (srcY = frameHeight) highlights
                  // the member whose orders are being chosen.
                  if (arrow == member && this.battleState == 2) {
                     this.nameAnim.srcY = this.nameAnim.frameHeight;
                  } else {
                     this.nameAnim.srcY = 0;
                  }
                  this.nameAnim.setPosition(member.sprite.worldX - this.nameAnim.frameWidth / 2, 320 - this.bottomY + 1 - 57);
                  this.nameAnim.paint(graphics);
               }
               // The command bar shows only when nothing else takes input: no target selection,
               // menu, playing action or ending battle.
               if (!this.battleEnding && (this.battleState == 1 || this.battleState == 2) && !this.selectingTarget && !this.selectingFriend && this.menuStack.size() == 0 && !this.battleRunning) {
                  // State 1 shows tiles 0 to 2 and state 2 shows 3 to 6, centered on x 120; with 4
                  // tiles of width w the bar starts at 120 - 2w.
                  int count = 3;
                  int firstCode = 0;
                  if (this.battleState == 2) {
                     count = 4;
                     firstCode = 3;
                  }
                  graphics.setColor(11053192);
                  graphics.drawRect(120 - count * this.tileAnim.frameWidth / 2 - 2, 134, this.tileAnim.frameWidth * count + 3, this.tileAnim.frameHeight + 2);
                  graphics.setColor(4210712);
                  graphics.drawRect(120 - count * this.tileAnim.frameWidth / 2 - 1, 135, this.tileAnim.frameWidth * count + 1, this.tileAnim.frameHeight);
                  for (int i = 0; i < count; ++i) {
                     this.tileAnim.setFrameCode(firstCode + i);
                     int tileX = 120 - count * this.tileAnim.frameWidth / 2 + i * this.tileAnim.frameWidth;
                     this.tileAnim.setPosition(tileX, 135);
                     this.tileAnim.paint(graphics);
                     // Unselected tiles are dimmed through fillColor; the selected one gets a
                     // yellow outline and its larger command picture centered above the bar.
                     if (i != this.battleSelection) {
                        GameScreen.fillColor(graphics, -2147460458, tileX + 1, 136, this.tileAnim.frameWidth - 2, this.tileAnim.frameHeight - 2);
                     } else {
                        this.commandAnim.setFrameCode(firstCode + i);
                        this.commandAnim.setPosition((240 - this.commandAnim.frameWidth + 1) / 2, 135 - this.commandAnim.frameHeight - 3);
                        this.commandAnim.paint(graphics);
                        graphics.setColor(16776960);
                        graphics.drawRect(tileX, 136, this.tileAnim.frameWidth - 2, this.tileAnim.frameHeight - 3);
                     }
                  }
               }
               if (this.currentAction != null) {
                  this.currentAction.paint(graphics);
               }
            } else {
               // The map is painted twice, with false before the sprites and true after them, so
               // the second pass can draw over sprites.
               if (this.gameMap != null) {
                  this.gameMap.paint(graphics, false);
               }
               if (this.mapObjects.size() > 0) {
                  AnimatedSprite hero = (AnimatedSprite)this.mapObjects.elementAt(0);
                  int heroY = hero.worldY;
                  // 先画主角身后的NPC，再画主角，最后画主角身前的NPC
                  for (int pass = 0; pass < 2; ++pass) {
                     for (int i = this.mapObjects.size() - 1; i > 0; --i) {
                        AnimatedSprite npc = (AnimatedSprite)this.mapObjects.elementAt(i);
                        // A sprite's bottom edge (worldY + frameHeight) is compared with the
                        // hero's worldY; for example, hero at 100 and an NPC at 70 with height 24
                        // gives 94, which is drawn in the pass before the hero.
                        if (pass == 0 && npc.worldY + npc.frameHeight <= heroY || pass == 1 && npc.worldY + npc.frameHeight > heroY) {
                           npc.paint(graphics);
                        }
                     }
                     if (pass == 0) {
                        hero.paint(graphics);
                     }
                  }
               }
               if (this.gameMap != null) {
                  this.gameMap.paint(graphics, true);
               }
            }
            if (this.coverColor != 0) {
               GameScreen.fillColor(graphics, this.coverColor, 0, 0, 240, 320);
            }
            if (this.menuStack.size() != 0 && this.message == null) {
               OptionMenu optionMenu = (OptionMenu)this.menuStack.lastElement();
               // Menus without showBackground get the full item panel. The title prefix picks the
               // two caption characters and kind: 1 shop, 2 sell, 3 troop slot, 4 equipment, and 5
               // a skill list opened with type 1.
               if (!optionMenu.showBackground) {
                  String title = optionMenu.title;
                  String selected = optionMenu.getSelectedValue();
                  char[] caption = new char[]{'\u9053', '\u5177'};
                  String buttonLabel = title;
                  String exitLabel = "\u9000\u51fa";
                  int kind = 0;
                  if (title.startsWith("\u8d2d\u4e70")) {
                     caption[0] = '\u5546';
                     caption[1] = '\u5e97';
                     buttonLabel = title.substring(0, 2);
                     kind = 1;
                  } else if (title.startsWith("\u51fa\u552e")) {
                     caption[0] = '\u884c';
                     caption[1] = '\u56ca';
                     kind = 2;
                  } else if (title.startsWith("\u88c5\u4e0a")) {
                     caption[0] = '\u88c5';
                     caption[1] = '\u5907';
                     kind = 4;
                  } else if (title.startsWith("\u5e26\u9886")) {
                     caption[0] = '\u5175';
                     caption[1] = '\u79cd';
                     kind = 3;
                  } else if (title.startsWith("\u65bd\u5c55") && Integer.parseInt(TextLine.getFieldWithSeparator(title, 2, 1, ".")) == 1) {
                     caption[0] = '\u8ba1';
                     caption[1] = '\u8c0b';
                     kind = 5;
                  }
                  // Footer: the left button, the right button showing the title's first dot field,
                  // and a middle strip between them.
                  GameScreen.fillTextBox(graphics, exitLabel, this.panelX, this.panelY + this.panelHeight + this.footerHeight - 4, this.buttonWidth, this.buttonHeight, GameCanvas2.panelColors);
                  if (buttonLabel != null) {
                     GameScreen.fillTextBox(graphics, TextLine.getFieldWithSeparator(buttonLabel, 0, 1, "."), this.panelX + this.panelSpanWidth - this.buttonWidth, this.panelY + this.panelHeight + this.footerHeight - 4, this.buttonWidth, this.buttonHeight, GameCanvas2.panelColors);
                  }
                  GameScreen.drawPanel(graphics, this.panelX + this.buttonWidth - 4, this.panelY + this.panelHeight + this.footerHeight - 4, this.panelSpanWidth - 2 * this.buttonWidth + 8, this.buttonHeight, GameCanvas2.panelColors);
                  graphics.setFont(smallFont);
                  graphics.setColor(16777130);
                  // The middle strip shows the silver for plain, shop and sell lists; for skill
                  // lists it shows tag 10 of the selected skill's level entry, and for the other
                  // kinds nothing.
                  if (kind != 0 && kind != 1 && kind != 2) {
                     if (kind == 5 && selected != null) {
                        String points = BattleUnit.getTag(SkillAction.lookupLevel(selected), 10);
                        graphics.drawString(new StringBuffer("\u8ba1\u8c0b\u503c:").append(points).toString(), this.panelX + this.buttonWidth + 2, this.panelY + this.panelHeight + this.footerHeight + 1, Graphics.TOP | Graphics.LEFT);
                     }
                  } else {
                     graphics.drawString(new StringBuffer("\u767d\u94f6:").append(this.silver).toString(), this.panelX + this.buttonWidth + 2, this.panelY + this.panelHeight + this.footerHeight + 1, Graphics.TOP | Graphics.LEFT);
                  }
                  GameScreen.drawPanel(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight, GameCanvas2.panelColors);
                  GameScreen.drawPanel(graphics, this.panelX + this.panelWidth - 4, this.panelY, this.sideWidth + 4, this.sideHeight, GameCanvas2.panelColors);
                  GameScreen.drawPanel(graphics, this.panelX, this.panelY + this.panelHeight - 4, this.panelSpanWidth, this.footerHeight + 4, GameCanvas2.panelColors);
                  graphics.setColor(15000829);
                  graphics.setFont(largeFont);
                  graphics.drawChar(caption[0], this.panelX + this.panelWidth + this.sideWidth / 2 - 8, this.panelY + this.sideHeight / 2 - 30, Graphics.TOP | Graphics.LEFT);
                  graphics.drawChar(caption[1], this.panelX + this.panelWidth + this.sideWidth / 2 - 8, this.panelY + this.sideHeight / 2 + 6, Graphics.TOP | Graphics.LEFT);
                  graphics.setFont(smallFont);
                  String detail;
                  // The selected entry's tags are listed below the main panel in rows 18 pixels
                  // apart; after two rows, each later tag starts a new column 76 pixels
                  // (panelSpanWidth / 2 - 4) further right.
                  if (selected != null && (detail = GameCanvas2.lookupName(selected)) != null) {
                     String[] tags = BattleUnit.getTags(detail);
                     int row = 0;
                     int column = 0;
                     graphics.setColor(4504558);
                     for (int i = 0; i < tags.length; ++i) {
                        if (tags[i] == null) continue;
                        if (i >= 2 && row >= 2) {
                           row = 0;
                           column += this.panelSpanWidth / 2 - 4;
                        }
                        graphics.drawString(tags[i], column + 6 + this.panelX, this.panelY + this.panelHeight + row++ * 18, Graphics.TOP | Graphics.LEFT);
                     }
                  }
               } else {
                  // Plain menus only label the soft keys; the cancel label appears when the menu
                  // closes on -6.
                  graphics.setColor(16777215);
                  graphics.drawString("\u786e\u5b9a", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
                  if (optionMenu.closeKey == -6) {
                     graphics.drawString("\u53d6\u6d88", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
                  }
               }
               optionMenu.paint(graphics);
            }
            if (this.inBattle && this.battleState != 1) {
               graphics.setColor(16777215);
               graphics.drawString("\u786e\u5b9a", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
               graphics.drawString("\u53d6\u6d88", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (this.autoBattle && this.inBattle) {
               graphics.setColor(16777215);
               graphics.drawString("\u53d6\u6d88", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (this.message != null) {
               graphics.setColor(11184810);
               boolean popup = false;
               String text = this.message;
               // The "<PD>" popup prefix is stripped before drawing and put back on the text that
               // did not fit, so later pages stay popups.
               if (text.startsWith("<PD>")) {
                  popup = true;
                  text = text.substring("<PD>".length());
               }
               String rest = GameScreen.fillTextBox(graphics, text, this.msgX, this.msgY, this.msgWidth, this.msgHeight, palette);
               // On an advance, message becomes the leftover text and showMessage(null) pulls the
               // next queued text only if nothing is left. On help pages, running out of text
               // restarts at pageText.
               if (this.scrollRequested) {
                  this.scrollRequested = false;
                  if (popup && rest != null) {
                     rest = new StringBuffer("<PD>").append(rest).toString();
                  }
                  this.message = rest;
                  this.msgDelay = 0;
                  this.showMessage(null);
                  if (this.pageTextShown && this.message == null) {
                     this.message = this.pageText;
                  }
               }
               // On help pages the left label depends on whether more text remains, and the right
               // label is the close key.
               if (this.pageTextShown) {
                  if (rest == null) {
                     if (text != "<C=00aa00>\u3010\u5ba2\u670d\u3011</C>/r\u7535\u8bdd\uff1a/r4001234567/rE-mail:/rservice@game-support.example") {
                        graphics.drawString("\u9996\u9875", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
                     }
                  } else {
                     graphics.drawString("\u4e0b\u4e00\u9875", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
                  }
                  graphics.drawString("\u8fd4\u56de", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
               }
               // Popups advance by themselves: msgDelay climbs each painted frame and triggers the
               // same advance as a key once it passes msgDelayMax.
               if (popup) {
                  if (this.msgDelay > this.msgDelayMax) {
                     this.msgDelay = 0;
                     this.scrollRequested = true;
                  } else {
                     ++this.msgDelay;
                  }
               }
            } else {
               // markerAnim group 92 is the idle corner icon, drawn only on the map with nothing
               // else open.
               if (this.menuStack.size() == 0 && this.message == null && !this.fadeActive && !this.inBattle && this.gameMap != null && this.gameMap.tileImages != null) {
                  this.markerAnim.frameTable = GameCanvas2.frameGroups[92];
                  this.markerAnim.setFrames(this.markerAnim.frameTable[this.markerAnim.facing]);
                  this.markerAnim.paint(graphics);
               }
               // The info panel is drawn only when no message box is up; drawUnitInfo does nothing
               // for a null unit.
               this.drawUnitInfo(graphics, this.infoUnit);
            }
         }
      }
      // The fade overlay's alpha is level*11. With 16 frames level rises 1..7, jumps to 16 at the
      // midpoint, then falls 14..2, so alpha peaks at 176.
      if (this.fadeActive) {
         int half = this.fadeMaxFrames / 2;
         int level;
         if (this.fadeFrames > half) {
            level = this.fadeMaxFrames - this.fadeFrames;
         } else {
            level = this.fadeFrames << 1;
         }
         GameScreen.fillColor(graphics, level * 11 << 24, 0, 0, 240, 320);
         // The countdown lives in paint, so a fade only moves on frames that reach this point.
         --this.fadeFrames;
         if (this.fadeFrames <= 0) {
            this.fadeActive = false;
         }
      }
   }

   private static void fillColor(Graphics graphics, int fillMode, int x, int y, int width, int height) {
      // fillMode is an ARGB value with alpha in the top byte, as the fade overlay and the dimmed
      // battle tiles use it, and it is drawn through the Renderer from RenderHelper.
      Renderer renderer = RenderHelper.getRenderer(graphics);
      renderer.fillArea(x, y, width, height, fillMode);
   }

   /**
    * forceEvents forces every event line to run once, then is cleared along with the held key.
    */
   private void updateEvents() {
      boolean forceAll = this.forceEvents;
      for (int i = 0; i < this.eventLines.size(); ++i) {
         TextLine textLine = (TextLine)this.eventLines.elementAt(i);
         // Normally only lines flagged onTile, created from a script line starting with "on", run
         // each frame.
         if (!forceAll && !textLine.onTile) continue;
         textLine.dispatch();
      }
      if (forceAll) {
         this.lastKey = 0;
         this.forceEvents = false;
      }
   }

   /**
    * Clears silver, items, flags, messages, events, party and map sprites, then starts a 10-frame
    * fade. needsReset makes the next loop pass drop the map and menus and show the title picture.
    */
   private void resetGame() {
      this.silver = 0;
      this.inventory = new ItemTally("0");
      // A fresh array of the same length (32 bytes), so every story flag is cleared.
      this.storyFlags = new byte[this.storyFlags.length];
      this.messageQueue.removeAllElements();
      this.message = null;
      this.eventLines.removeAllElements();
      this.party.removeAllElements();
      this.mapObjects.removeAllElements();
      this.hero = null;
      this.fadeFrames = 10;
      this.fadeMaxFrames = this.fadeFrames;
      this.fadeActive = true;
      this.needsReset = true;
   }

   /**
    * Counts units with stat 9 above zero; the all-members skill uses this count to index
    * SkillAction.damagePercent.
    */
   private static int countAlive(Vector units) {
      int count = 0;
      for (int i = units.size() - 1; i >= 0; --i) {
         if (((BattleUnit)units.elementAt(i)).getStat(9, 2) <= 0) continue;
         ++count;
      }
      return count;
   }

   public final void onMenuResult(OptionMenu optionMenu, String value) {
      if (GameCanvas2.checkSeedB()) {
         return;
      }
      // "CLOSE" is the value sent when a menu is dismissed; only that menu is popped.
      if ("CLOSE".equals(value)) {
         this.menuStack.removeElement(optionMenu);
         return;
      }
      if ("Login".equals(optionMenu.title)) {
         // New game: unit 0 becomes the centered map hero and follows the map's camera, one item
         // is added quietly, party members 1, 2 and 5 join, and the starting map is entered at
         // tile 13,7 facing 0. loading blocks input during the setup.
         if (value.equals("0.0")) {
            this.menuStack.removeElement(optionMenu);
            this.loading = true;
            this.gameMap = new TileMap();
            // The resource file is reloaded only when another one is current.
            if (!"/sanguo2.res".equals(GameCanvas2.currentName)) {
               GameCanvas2.loadIni("/sanguo2.res");
            }
            this.hero = new BattleUnit(0);
            this.hero.camera = this.gameMap;
            this.hero.frameTable = GameCanvas2.frameGroups[this.hero.index];
            this.hero.setFrames(this.hero.frameTable[this.hero.facing]);
            this.hero.centered = true;
            this.addItem("\u65e0", 1, false);
            this.party.addElement(this.hero);
            this.mapObjects.addElement(this.hero);
            this.party.addElement(new BattleUnit(1));
            this.party.addElement(new BattleUnit(2));
            this.party.addElement(new BattleUnit(5));
            this.enterMap("cxf 13 7 0", true);
            this.loading = false;
            return;
         }
         if (value.equals("0.1")) {
            this.showSaveLoadMenu("load");
            return;
         }
         // Help and contact pages set message directly instead of queueing it, use a near
         // full-screen box, and keep the start in pageText for paging.
         if (value.equals("0.2") || value.equals("0.3")) {
            if (value.equals("0.2")) {
               this.message = "<C=00aa00>\u3010\u63cf\u8ff0\u3011</C>/r\u9752\u706f\u8bfb\u9752\u53f2\uff0c\u8d64\u9762\u8868\u8d64\u5fc3\u3002\u63cf\u8ff0\u6b66\u5723\u5173\u7fbd\u6ce2\u6f9c\u58ee\u9614\u7684\u4f20\u5947\u4e00\u751f\u3002\u4ed7\u9752\u9f99\u5043\u6708\u7834\u9ec4\u5dfe\uff0c\u8ba8\u8463\u5353\uff0c\u8fc7\u4e94\u5173\u65a9\u516d\u5c06\uff0c\u5fe0\u809d\u4e49\u80c6\u8bdd\u6625\u79cb\uff0c\u5e26\u4f60\u91cd\u56de\u90a3\u4e2a\u6218\u706b\u7f2d\u7ed5\uff0c\u82f1\u96c4\u8f88\u51fa\u5f97\u5e74\u4ee3\u3002\u5e9e\u5927\u5f97\u573a\u666f\uff0c\u4e30\u5bcc\u7684\u5267\u60c5\uff0c\u6fc0\u70c8\u6709\u8da3\u7684\u6218\u6597\uff0c\u5f62\u8c61\u9971\u6ee1\u7684\u4eba\u7269\u3002\u72ec\u7279\u7684\u5175\u79cd\u914d\u5408\u5c06\u4f7f\u73a9\u5bb6\u5728\u6218\u6597\u4e2d\u66f4\u5bcc\u4e8e\u6218\u672f\u6027\uff0c\u5145\u5206\u5229\u7528\u4e0d\u540c\u89d2\u8272\u7684\u7279\u8272\u7684\u5c06\u4f7f\u6218\u6597\u66f4\u4e3a\u8f7b\u677e\u3002\u5408\u7406\u4f7f\u7528\u4e30\u5bcc\u7684\u8ba1\u8c0b\u548c\u7279\u6280\u4e5f\u80fd\u8ba9\u6218\u6597\u53d8\u5f97\u66f4\u52a0\u6709\u8da3\u6fc0\u70c8\u3002/r<C=00aa00>\u3010\u89c4\u5219\u3011</C>/r1\u3001\u63a7\u5236\u73a9\u5bb6\u5728\u5404\u5904\u53d1\u5c55\u5267\u60c5\u3002/r2\u3001\u901a\u8fc7\u51fb\u5012\u654c\u4eba\u83b7\u5f97\u7ecf\u9a8c\uff0c\u63d0\u5347\u7b49\u7ea7\u548c\u80fd\u529b\u3002/r3\u3001\u73a9\u5bb6\u53ef\u4ee5\u901a\u8fc7\u66f4\u6362\u88c5\u5907\uff0c\u5175\u79cd\u7b49\u6539\u53d8\u81ea\u5df1\u7684\u80fd\u529b\u3002/r<C=00aa00>\u3010\u64cd\u4f5c\u3011</C>/r\u65b9\u5411\u952e\uff08\u5bf9\u5e94\u7684\u6570\u5b57\u952e2\u30014\u30016\u30018\uff09\u63a7\u5236\u6e38\u620f\u4e2d\u7684\u73a9\u5bb6\u7684\u884c\u8d70\u4ee5\u53ca\u83dc\u5355\u7684\u79fb\u52a8\u3002";
            } else {
               this.message = "<C=00aa00>\u3010\u5ba2\u670d\u3011</C>/r\u7535\u8bdd\uff1a/r4001234567/rE-mail:/rservice@game-support.example";
            }
            this.pageText = this.message;
            this.msgX = 4;
            this.msgY = 13;
            this.msgWidth = 232;
            this.msgHeight = 284;
            this.pageTextShown = true;
            return;
         }
         // Nulling gameThread ends the main loop at its next identity check; the flags block input
         // and painting while the MIDlet is destroyed.
         if (value.equals("0.4")) {
            try {
               this.gameThread = null;
               this.loading = true;
               this.sceneBusy = true;
               this.exiting = true;
               this.refresh();
               GameMIDlet.instance.destroyApp(true);
               return;
            } catch (Exception exception) {
               return;
            }
         }
      } else {
         String text;
         // Load: the value "0.n" picks slot n, stored in record n + 2, and the menus are cleared
         // first. On success, party element 0 becomes the hero again and the saved map is entered
         // without moving him.
         if ("load".equals(optionMenu.title)) {
            this.menuStack.removeAllElements();
            boolean loaded = this.loadGame(Integer.parseInt(TextLine.getFieldWithSeparator(value, 1, 1, ".")));
            if (loaded) {
               this.hero = (BattleUnit)this.party.elementAt(0);
               this.hero.frameTable = GameCanvas2.frameGroups[0];
               this.hero.centered = true;
               this.hero.setFrames(this.hero.frameTable[this.hero.facing]);
               this.hero.camera = this.gameMap;
               this.enterMap(this.savedMap, false);
               return;
            }
            // On failure the popup is already queued; after a repaint and a one-second pause, the
            // first keyPressed(0) asks paint to advance it and the second is handled like any key
            // on the screen left behind.
            try {
               this.refresh();
               Thread.sleep(1000L);
               this.keyPressed(0);
               this.refresh();
               this.keyPressed(0);
               return;
            } catch (Exception exception) {
               return;
            }
         }
         if ("save".equals(optionMenu.title)) {
            // Save uses the same slot-to-record mapping as load (value "0.n" to record n + 2) and
            // pops the slot menu.
            this.saveGame(Integer.parseInt(TextLine.getFieldWithSeparator(value, 1, 1, ".")));
            this.menuStack.removeElement(optionMenu);
            return;
         }
         if ("gameMenu".equals(optionMenu.title)) {
            // Game menu values: "0.0" items, "0.1.i.s" equipment slot s of member i, "0.2.i.s"
            // troop, "0.3.i" skills of member i, "0.4.i" info panel, "0.5.x" system. The length-7
            // checks ignore the member-name picks that only open the slot submenus.
            if (value.startsWith("0.0")) {
               //物品
               this.openItemMenu("\u4f7f\u7528.1", null);
               return;
            }
            if (value.startsWith("0.1.") && value.length() == 7) {
               int memberIdx = Integer.parseInt(TextLine.getFieldWithSeparator(value, 2, 1, "."));
               int slot = Integer.parseInt(TextLine.getFieldWithSeparator(value, 3, 1, "."));
               text = new StringBuffer("\u88c5\u4e0a.").append(memberIdx).append(".").append(slot).toString();
               this.openItemMenu(text, null);
               return;
            }
            if (value.startsWith("0.2.") && value.length() == 7) {
               int memberIdx = Integer.parseInt(TextLine.getFieldWithSeparator(value, 2, 1, "."));
               int slot = Integer.parseInt(TextLine.getFieldWithSeparator(value, 3, 1, "."));
               text = new StringBuffer("\u5e26\u9886.").append(memberIdx).append(".").append(slot).toString();
               this.openItemMenu(text, null);
               return;
            }
            if (value.startsWith("0.3.")) {
               int memberIdx = Integer.parseInt(TextLine.getFieldWithSeparator(value, 2, 1, "."));
               text = new StringBuffer("\u65bd\u5c55.").append(memberIdx).append(".").append(1).toString();
               this.openItemMenu(text, null);
               return;
            }
            if (value.startsWith("0.4.")) {
               // The member index is everything after "0.4.", so "0.4.2" opens member 2.
               this.infoUnit = (BattleUnit)this.party.elementAt(Integer.parseInt(value.substring(4)));
               return;
            }
            if (value.equals("0.5.0")) {
               this.showSaveLoadMenu("save");
               return;
            }
            if (value.equals("0.5.1")) {
               this.showSaveLoadMenu("load");
               return;
            }
            if (value.equals("0.5.2")) {
               this.resetGame();
               return;
            }
         } else if (optionMenu.title.startsWith("\u88c5\u4e0a")) {
            // Equipment titles read "prefix.member.slot". A boss member's equipment is refused
            // with a notice; otherwise the pick is set in that slot and one is taken from the
            // inventory. Either way the game menu labels are rebuilt and this list closes.
            BattleUnit unit = (BattleUnit)this.party.elementAt(Integer.parseInt(TextLine.getFieldWithSeparator(optionMenu.title, 1, 1, ".")));
            int slot = Integer.parseInt(TextLine.getFieldWithSeparator(optionMenu.title, 2, 1, "."));
            String item;
            if ((item = TextLine.getField(optionMenu.getSelectedValue(), 0, 1)) != null) {
               if (unit.boss) {
                  this.showMessage(new StringBuffer("<PD>.").append(unit.label).append("\u88c5\u5907\u4e0d\u80fd\u66f4\u6539.").toString());
               } else {
                  unit.setEquip(item, slot);
                  this.inventory.increment(item, -1);
               }
               this.showGameMenu();
               this.menuStack.removeElement(optionMenu);
               return;
            }
         } else if (optionMenu.title.startsWith("\u5e26\u9886")) {
            // Troop titles carry the member index; the pick always goes to slot 3 under the same
            // boss rule.
            BattleUnit unit = (BattleUnit)this.party.elementAt(Integer.parseInt(TextLine.getFieldWithSeparator(optionMenu.title, 1, 1, ".")));
            String item;
            if ((item = TextLine.getField(optionMenu.getSelectedValue(), 0, 1)) != null) {
               if (unit.boss) {
                  this.showMessage(new StringBuffer("<PD>.").append(unit.label).append("\u5175\u79cd\u4e0d\u80fd\u66f4\u6539.").toString());
               } else {
                  unit.setEquip(item, 3);
                  this.inventory.increment(item, -1);
               }
               this.showGameMenu();
               this.menuStack.removeElement(optionMenu);
               return;
            }
         } else if (optionMenu.title.startsWith("\u4f7f\u7528")) {
            String item;
            if ((item = TextLine.getField(optionMenu.getSelectedValue(), 0, 1)) != null) {
               String info = GameCanvas2.lookupName(item);
               // Tag 29 marks an item used on the enemy side, which is refused outside battle.
               boolean enemyOnly = BattleUnit.getTag(info, 29) != null;
               if (!this.inBattle) {
                  if (enemyOnly) {
                     this.showMessage("<PD>.\u53ea\u80fd\u5bf9\u654c\u4eba\u4f7f\u7528.");
                     return;
                  }
                  // Outside battle, tag 27 applies the item to every party member at once, takes
                  // one, and rebuilds the same list in place; other items ask which member through
                  // a party picker.
                  if (BattleUnit.getTag(info, 27) != null) {
                     for (int i = 0; i < this.party.size(); ++i) {
                        ((BattleUnit)this.party.elementAt(i)).useItem(null, info);
                     }
                     this.addItem(item, -1, false);
                     this.openItemMenu(optionMenu.title, optionMenu);
                     return;
                  }
                  this.showTextMenu(new StringBuffer("team.\u4f7f\u7528.").append(item).toString(), optionMenu);
                  return;
               }
               // Tag 28 items are refused in battle, and tag 27 items preselect every target.
               if (BattleUnit.getTag(info, 28) != null) {
                  this.showMessage("<PD>.\u6218\u6597\u4e2d\u65e0\u6cd5\u4f7f\u7528.");
                  return;
               }
               if (BattleUnit.getTag(info, 27) != null) {
                  this.multiTarget = true;
               }
               this.menuStack.removeElement(optionMenu);
               this.pendingItem = item;
               // Enemy-side items start selection on the middle enemy and others on the middle
               // party member; the item itself is taken later, at FIRE.
               if (enemyOnly) {
                  this.targetIndex = this.leftUnits.size() / 2;
                  this.selectingFriend = true;
                  return;
               }
               this.targetIndex = this.rightUnits.size() / 2;
               this.selectingTarget = true;
               if ("\u590d\u6d3b".equals(BattleUnit.getTag(info, 25))) {
                  // 复活类道具：把已倒下的队员重新列入可选目标
                  for (int i = 0; i < this.party.size(); ++i) {
                     BattleUnit member = (BattleUnit)this.party.elementAt(i);
                     if (this.rightUnits.indexOf(member) != -1 || member.busy) continue;
                     // A member taken out by delFighter is not listed, so the party index can pass the end.
                     this.rightUnits.insertElementAt(member, Math.min(i, this.rightUnits.size()));
                     // targetIndex ends on the last member put back, so the marker starts on a
                     // fallen member.
                     this.targetIndex = this.rightUnits.indexOf(member);
                  }
                  return;
               }
            }
         } else if (optionMenu.title.startsWith("\u65bd\u5c55")) {
            String selected = optionMenu.getSelectedValue();
            String skill = TextLine.getField(selected, 0, 1);
            int memberIdx = Integer.parseInt(TextLine.getFieldWithSeparator(optionMenu.title, 1, 1, "."));
            BattleUnit unit = (BattleUnit)this.party.elementAt(memberIdx);
            // Costs come back as negative deltas: the skill needs stat 10 of at least -cost[10]
            // and must leave stat 9 above zero. For example, cost[10] = -8 refuses a caster with
            // 5, and cost[9] = -20 refuses a caster with exactly 20.
            int[] cost = unit.calcStats(SkillAction.lookupLevel(skill));
            if (unit.getStat(10, 2) < -cost[10]) {
               this.showMessage(new StringBuffer("<PD>.").append(unit.label).append("\u8ba1\u8c0b\u503c\u4e0d\u591f.").toString());
               return;
            }
            if (unit.getStat(9, 2) <= -cost[9]) {
               this.showMessage(new StringBuffer("<PD>.").append(unit.label).append("\u5175\u529b\u4e0d\u591f.").toString());
               return;
            }
            // Out of battle, a skill asks whether to target one member or all. The chooser keeps
            // the skill menu as opener, which supplies the caster.
            if (!this.inBattle) {
               boolean offensive = BattleUnit.getTag(GameCanvas2.lookupName(skill), 29) != null;
               if (offensive) {
                  this.showMessage("<PD>.\u53ea\u80fd\u6218\u6597\u4e2d\u4f7f\u7528.");
                  return;
               }
               OptionMenu chooser = new OptionMenu(new StringBuffer("SOA.\u65bd\u5c55.").append(skill).toString(), this);
               chooser.setItemsAt(new String[][]{new String[]{"0", "\u5355\u4e2a", "\u5168\u4f53"}}, 120, 160, true);
               chooser.opener = optionMenu;
               this.menuStack.addElement(chooser);
               return;
            }
            // In battle a skill is targeted like an item: tag 29 skills pick among enemies, the
            // rest among the party, and revive-tagged skills list fallen members as targets.
            this.menuStack.removeElement(optionMenu);
            this.pendingItem = skill;
            text = GameCanvas2.lookupName(skill);
            if (BattleUnit.getTag(text, 29) != null) {
               this.targetIndex = this.leftUnits.size() / 2;
               this.selectingFriend = true;
               return;
            }
            this.targetIndex = this.rightUnits.size() / 2;
            this.selectingTarget = true;
            if ("\u590d\u6d3b".equals(BattleUnit.getTag(text, 25))) {
               for (int i = 0; i < this.party.size(); ++i) {
                  BattleUnit member = (BattleUnit)this.party.elementAt(i);
                  if (this.rightUnits.indexOf(member) != -1 || member.busy) continue;
                  // A member taken out by delFighter is not listed, so the party index can pass the end.
                  this.rightUnits.insertElementAt(member, Math.min(i, this.rightUnits.size()));
                  this.targetIndex = this.rightUnits.indexOf(member);
               }
               return;
            }
         } else {
            if (optionMenu.title.startsWith("team")) {
               // Party picker values are "0.i" for member i; the title's second dot field tells an
               // item use from a skill.
               int memberIdx = Integer.parseInt(TextLine.getFieldWithSeparator(value, 1, 1, "."));
               BattleUnit unit = (BattleUnit)this.party.elementAt(memberIdx);
               text = TextLine.getFieldWithSeparator(optionMenu.title, 1, 1, ".");
               if ("\u4f7f\u7528".equals(text)) {
                  String item = TextLine.getFieldWithSeparator(optionMenu.title, 2, 1, ".");
                  String info = GameCanvas2.lookupName(item);
                  // Members at or below zero stat 9 only accept entries whose tag 25 marks
                  // revival.
                  if (unit.getStat(9, 2) <= 0 && !"\u590d\u6d3b".equals(BattleUnit.getTag(info, 25))) {
                     this.showMessage("<PD>.\u8bf7\u5148\u590d\u6d3b.");
                     return;
                  }
                  unit.useItem(null, info);
                  this.inventory.increment(item, -1);
                  // The opener list is rebuilt in place so counts update; openItemMenu ignores a
                  // refresh of a skill list.
                  this.openItemMenu(optionMenu.opener.title, optionMenu.opener);
               } else if ("\u65bd\u5c55".equals(text)) {
                  String skill = TextLine.getFieldWithSeparator(optionMenu.title, 2, 1, ".");
                  String info = GameCanvas2.lookupName(skill);
                  if (unit.getStat(9, 2) <= 0 && !"\u590d\u6d3b".equals(BattleUnit.getTag(info, 25))) {
                     this.showMessage("<PD>.\u8bf7\u5148\u590d\u6d3b.");
                     return;
                  }
                  // The skill list that opened the picker has the caster in its title
                  // ("prefix.caster.1"). The target's stat changes by the caster's skillAttack,
                  // and the caster pays through useItem with the skill's level entry.
                  int casterIdx = Integer.parseInt(TextLine.getFieldWithSeparator(optionMenu.opener.title, 1, 1, "."));
                  BattleUnit caster = (BattleUnit)this.party.elementAt(casterIdx);
                  unit.changeHp(caster.skillAttack(unit, info));
                  caster.useItem(null, SkillAction.lookupLevel(skill));
               }
               this.menuStack.removeElement(optionMenu);
               return;
            }
            if (optionMenu.title.startsWith("SOA")) {
               // "0.0" (one member) reopens as a party picker with the same skill; otherwise every
               // living member gets skillAttack scaled by damagePercent[alive] / 100, so an entry
               // of 60 turns 50 into 30.
               if (!value.equals("0.0")) {
                  String skill = TextLine.getFieldWithSeparator(optionMenu.title, 2, 1, ".");
                  String info = GameCanvas2.lookupName(skill);
                  if (BattleUnit.getTag(info, 25) != null) {
                     this.showMessage("<PD>.\u53ea\u80fd\u5bf9\u5355\u4e2a\u4f7f\u7528.");
                     return;
                  }
                  int casterIdx = Integer.parseInt(TextLine.getFieldWithSeparator(optionMenu.opener.title, 1, 1, "."));
                  int alive = GameScreen.countAlive(this.party);
                  BattleUnit caster = (BattleUnit)this.party.elementAt(casterIdx);
                  for (int i = 0; i < this.party.size(); ++i) {
                     BattleUnit member;
                     if ((member = (BattleUnit)this.party.elementAt(i)).getStat(9, 2) <= 0) continue;
                     member.changeHp(caster.skillAttack(member, info) * SkillAction.damagePercent[alive] / 100);
                  }
                  caster.useItem(null, SkillAction.lookupLevel(skill));
               } else {
                  this.showTextMenu(new StringBuffer("team").append(optionMenu.title.substring("SOA".length())).toString(), optionMenu.opener);
               }
               this.menuStack.removeElement(optionMenu);
               return;
            }
            if (optionMenu.title.startsWith("\u8d2d\u4e70")) {
               String selected = optionMenu.getSelectedValue();
               String item = TextLine.getField(selected, 0, 1);
               String price = TextLine.getField(selected, 1, 1);
               // The price field ends in a one-character unit, cut before parsing. addItem returns
               // -1 and shows its own notice when silver would go negative; otherwise the item is
               // added and announced, and the shop stays open.
               if (this.addItem("\u767d\u94f6", -Integer.parseInt(price.substring(0, price.length() - 1)), true) >= 0) {
                  this.addItem(item, 1, true);
                  return;
               }
            } else {
               if (optionMenu.title.startsWith("\u51fa\u552e")) {
                  String selected = optionMenu.getSelectedValue();
                  String item = TextLine.getField(selected, 0, 1);
                  String info = GameCanvas2.lookupName(item);
                  // Only entries whose text has the currency character can be sold. The sale pays
                  // half the price rounded up: price 25 pays 13, price 24 pays 12.
                  if (info.indexOf("\u4e24") == -1) {
                     this.showMessage("<PD>.\u65e0\u6cd5\u51fa\u552e.");
                     return;
                  }
                  String priceField = TextLine.getField(info, 1, 1);
                  String price = priceField.substring(0, priceField.length() - 1);
                  int earned = (Integer.parseInt(price) + 1) / 2;
                  this.addItem("\u767d\u94f6", earned, true);
                  this.addItem(item, -1, false);
                  this.openItemMenu(optionMenu.title, optionMenu);
                  return;
               }
               if (optionMenu.title.startsWith("selMenu")) {
                  // Picks "0.k" run the k-th stored script tail; the selection menu itself is
                  // removed afterwards, even if that script pushed other menus.
                  int choice = Integer.parseInt(TextLine.getFieldWithSeparator(value, 1, 1, "."));
                  this.runScript(this.menuOptions[choice]);
                  this.menuStack.removeElement(optionMenu);
               }
            }
         }
      }
   }

   private void showTextMenu(String title, OptionMenu optionMenu) {
      // A party picker listing member labels; opener keeps the calling list so the result can find
      // the caster or refresh it.
      String[] labels = this.buildMenuOptions("0");
      OptionMenu picker = new OptionMenu(title, this);
      picker.applyStyle(0);
      picker.setScrollable(true, 6);
      picker.setItemsAt(new String[][]{labels}, 120, 140, true);
      picker.opener = optionMenu;
      this.menuStack.addElement(picker);
   }

   private void showSaveLoadMenu(String title) {
      OptionMenu optionMenu = new OptionMenu(title, this);
      String[][] items = new String[][]{new String[]{"0", "\u5b58\u6863\u58f9", "\u5b58\u6863\u8d30", "\u5b58\u6863\u53c1", "\u5b58\u6863\u8086"}};
      // Four slots, each label prefixed for load or save; picks "0.0" to "0.3" map to records 2 to
      // 5.
      for (int i = 1; i < items[0].length; ++i) {
         items[0][i] = "load".equals(title) ? "\u8bfb\u53d6-" + items[0][i] : "\u4fdd\u5b58-" + items[0][i];
      }
      optionMenu.setItemsAt(items, 120, 130, true);
      this.menuStack.addElement(optionMenu);
   }

   private boolean saveGame(int slot) {
      try {
         ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
         DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
         // Record layout, read back in the same order by loadGame: resource name, map name,
         // silver, label count, the ItemTally header label, one short id and short count per item,
         // the flag bytes, the party size, then each unit.
         dataOutputStream.writeUTF(GameCanvas2.currentName);
         dataOutputStream.writeUTF(this.gameMap.name);
         dataOutputStream.writeInt(this.silver);
         String[] labels = this.inventory.buildLabels(GameCanvas2.texts[0], true, true);
         dataOutputStream.writeInt(labels.length);
         dataOutputStream.writeUTF(labels[0]);
         for (int i = 1; i < labels.length; ++i) {
            String name = TextLine.getField(labels[i], 0, 1);
            String countField = TextLine.getField(labels[i], 2, 1);
            // A label without a count field is stored as 99.
            int count = 99;
            if (countField != null) {
               count = Integer.parseInt(countField);
            }
            // Only the low 16 bits of the packed id are written, and loadGame reads them back from
            // text table 0, so saved items must come from that table.
            dataOutputStream.writeShort(GameCanvas2.findIndex(name));
            dataOutputStream.writeShort(count);
         }
         dataOutputStream.write(this.storyFlags);
         dataOutputStream.writeInt(this.party.size());
         for (int i = 0; i < this.party.size(); ++i) {
            GameScreen.writeUnit(dataOutputStream, (BattleUnit)this.party.elementAt(i));
         }
         dataOutputStream.close();
         GameMIDlet.saveRecord(slot + 2, byteArrayOutputStream.toByteArray());
      } catch (Exception exception) {
         this.showMessage("<PD>.\u4fdd\u5b58\u5931\u8d25.");
         this.showMessage("<PD>.\u8bf7\u91cd\u65b0\u4fdd\u5b58.");
         return false;
      }
      this.showMessage("<PD>.\u4fdd\u5b58\u6210\u529f.");
      return true;
   }

   private static void writeUnit(DataOutputStream dataOutputStream, BattleUnit unit) {
      if (unit == null) {
         return;
      }
      try {
         dataOutputStream.writeShort(unit.index);
         dataOutputStream.writeShort(unit.facing);
         dataOutputStream.writeInt(unit.worldX);
         dataOutputStream.writeInt(unit.worldY);
         dataOutputStream.writeInt(unit.experience);
         // Only column 0 of each stat row is written, so other columns are rebuilt after a load.
         int statCount = unit.stats.length;
         dataOutputStream.writeInt(statCount);
         for (int i = 0; i < statCount; ++i) {
            dataOutputStream.writeShort(unit.stats[i][0]);
         }
         // learnedSkills[0] is the menu id that the skill list uses as its first row, so only
         // entries from 1 on are written.
         int skillCount = unit.learnedSkills.length - 1;
         dataOutputStream.writeInt(skillCount);
         for (int i = 0; i < skillCount; ++i) {
            dataOutputStream.writeInt(GameCanvas2.findIndex(unit.learnedSkills[i + 1]));
         }
         String[] items = unit.items;
         dataOutputStream.writeInt(items.length);
         for (int i = 0; i < items.length; ++i) {
            dataOutputStream.writeUTF(items[i]);
         }
      } catch (Exception exception) {
      }
   }

   private static BattleUnit readUnit(DataInputStream dataInputStream) throws IOException {
      BattleUnit unit = new BattleUnit(dataInputStream.readShort());
      unit.facing = dataInputStream.readShort();
      unit.setPosition(dataInputStream.readInt(), dataInputStream.readInt());
      unit.experience = dataInputStream.readInt();
      int count = dataInputStream.readInt();
      for (int i = 0; i < count; ++i) {
         unit.stats[i][0] = dataInputStream.readShort();
      }
      count = dataInputStream.readInt();
      for (int i = 0; i < count; ++i) {
         int skillId = dataInputStream.readInt();
         // Skill ids unpack as table (bits 16 to 23), group (bits 8 to 15) and entry (bits 0 to
         // 7); the skill is learned again without an announcement.
         unit.learnSkill(TextLine.getField(GameCanvas2.texts[(skillId >> 16) & 0xFF][(skillId >> 8) & 0xFF][skillId & 0xFF], 0, 1), false);
      }
      String[] items = new String[dataInputStream.readInt()];
      for (int i = 0; i < items.length; ++i) {
         items[i] = dataInputStream.readUTF();
      }
      unit.items = items;
      unit.setEquip(null, 0);
      return unit;
   }

   private boolean loadGame(int slot) {
      // Records are offset by 2, as in saveGame; a missing record shows a notice and leaves
      // everything unchanged.
      byte[] data = GameMIDlet.loadRecord(slot + 2);
      if (data == null) {
         this.showMessage("<PD>.\u7a7a\u8bb0\u5f55.");
         return false;
      }
      boolean loaded = true;
      // A fresh map is set up before reading so enterMap can load the saved map into it.
      this.gameMap = new TileMap();
      try {
         ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
         DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
         String resourceName = dataInputStream.readUTF();
         if (!resourceName.equals(GameCanvas2.currentName)) {
            GameCanvas2.loadIni(resourceName);
         }
         this.savedMap = dataInputStream.readUTF();
         this.silver = dataInputStream.readInt();
         int count = dataInputStream.readInt();
         // The inventory is rebuilt from the header label and then filled by increments, each item
         // id unpacked as group and entry in text table 0.
         this.inventory = new ItemTally(dataInputStream.readUTF());
         for (int i = 1; i < count; ++i) {
            short itemId = dataInputStream.readShort();
            short itemCount = dataInputStream.readShort();
            String itemText = GameCanvas2.texts[0][(itemId >> 8) & 0xFF][itemId & 0xFF];
            this.inventory.increment(TextLine.getField(itemText, 0, 1), itemCount);
         }
         dataInputStream.read(this.storyFlags);
         count = dataInputStream.readInt();
         this.party.removeAllElements();
         for (int i = 0; i < count; ++i) {
            BattleUnit member = GameScreen.readUnit(dataInputStream);
            this.party.addElement(member);
         }
         dataInputStream.close();
         return loaded;
      } catch (Exception exception) {
         exception.printStackTrace();
         loaded = false;
      }
      return loaded;
   }

   public final void showNotify() {
      // Sound and the loop resume together; keys are accepted again once visible is true.
      this.visible = true;
      GameMIDlet.setSoundEnabled(true);
   }

   /**
    * hideNotify only clears visible and switches sound off, so the loop and the keys wait until
    * showNotify sets both again.
    */
   public final void hideNotify() {
      this.visible = false;
      GameMIDlet.setSoundEnabled(false);
   }

   public final void refresh() {
      // serviceRepaints returns only after the queued paint has run, so the frame on screen
      // matches the state when refresh was called.
      this.repaint();
      this.serviceRepaints();
   }

   public final void run() {
      Thread thread;
      // Only the thread stored in gameThread runs the loader and the frame loop; any other thread,
      // as started by the wait command, takes the script branch at the bottom.
      if ((thread = Thread.currentThread()) == this.gameThread) {
         this.bgImage = null;
         try {
            // Splash pictures are shown between loading steps through bgImage, with 500 ms pauses.
            this.bgImage = Image.createImage("/mt.png");
         } catch (Exception exception) {
         }
         this.refresh();
         GameCanvas2.loadImages("/ani.dat", null, true);
         Image flagImage = GameCanvas2.loadImage("flag.png");
         this.tileAnim.setImage(flagImage, 7);
         this.numberAnim = new AnimatedSprite();
         Image digitImage = GameCanvas2.loadImage("shuzi.png");
         // The digit strip has three rows of ten frames; drawNumber's style picks the row.
         this.numberAnim.setFrameGrid(digitImage, 0, 0, digitImage.getWidth(), digitImage.getHeight() / 3, 10);
         this.bgImage = null;
         try {
            Thread.sleep(500L);
            this.bgImage = Image.createImage("/bx.png");
            this.refresh();
            this.refresh();
            Thread.sleep(500L);
         } catch (Exception exception) {
         }
         this.nameAnim = new AnimatedSprite();
         Image nameImage = GameCanvas2.loadImage("name.png");
         // Name plates have two rows, normal and highlighted, and paint picks the row through
         // srcY.
         this.nameAnim.setFrameGrid(nameImage, 0, 0, nameImage.getWidth(), nameImage.getHeight() / 2, 7);
         this.commandAnim = new AnimatedSprite();
         Image commandImage = GameCanvas2.loadImage("command.png");
         this.commandAnim.setFrameGrid(commandImage, 0, 0, commandImage.getWidth(), commandImage.getHeight(), 7);
         this.bgImage = null;
         try {
            Thread.sleep(500L);
            this.bgImage = Image.createImage("/co.png");
            this.refresh();
            Thread.sleep(500L);
         } catch (Exception exception) {
         }
         // Entries 1 to 10 name frame groups to load; entry 0 stays 0.
         int[] extraGroups = new int[11];
         extraGroups[1] = 61;
         extraGroups[2] = 65;
         extraGroups[3] = 69;
         extraGroups[4] = 73;
         extraGroups[5] = 77;
         extraGroups[6] = 88;
         extraGroups[7] = 90;
         extraGroups[8] = 92;
         extraGroups[9] = 93;
         extraGroups[10] = 97;
         GameCanvas2.loadImages("/ani.dat", extraGroups, true);
         // markerAnim starts as the corner icon in group 92.
         this.markerAnim.frameTable = GameCanvas2.frameGroups[92];
         this.markerAnim.setPosition(234, 316);
         this.markerAnim.setFrames(this.markerAnim.frameTable[this.markerAnim.facing]);
         this.markerAnim.centered = true;
         this.markerAnim.animate = true;
         // From here on, keys are accepted, and the loop runs until gameThread is replaced.
         this.loading = false;
         while (thread == this.gameThread) {
            startTime = GameCanvas2.now();
            if (this.visible) {
               if (!this.exiting) {
                  // A new touch moves into pointerHeld, which is handled once and cleared; only
                  // the map-walking branch sets both flags again, so a map tap keeps walking frame
                  // by frame until nextDirection returns 0.
                  if (this.pointerPending) {
                     this.pointerHeld = this.pointerPending;
                  }
                  handlePointer: {
                     if (this.pointerHeld) {
                        this.pointerPending = false;
                        this.pointerHeld = false;
                        // The bottom corners, 30 by 20 pixels from y 300, act as the left (-6) and
                        // right (-7) soft keys.
                        if (GameScreen.inRect(this.pointerX, this.pointerY, 0, 300, 30, 20)) {
                           this.keyPressed(-6);
                           this.lastKey = 0;
                        } else if (GameScreen.inRect(this.pointerX, this.pointerY, 210, 300, 30, 20)) {
                           this.keyPressed(-7);
                           this.lastKey = 0;
                        } else {
                           OptionMenu top;
                           // On full item panels, the footer buttons also act as -6 and -7.
                           if (this.menuStack.size() != 0 && this.message == null && !(top = (OptionMenu)this.menuStack.lastElement()).showBackground) {
                              if (GameScreen.inRect(this.pointerX, this.pointerY, this.panelX, this.panelY + this.panelHeight + this.footerHeight - 4, this.buttonWidth, this.buttonHeight)) {
                                 this.keyPressed(-6);
                                 this.lastKey = 0;
                                 break handlePointer;
                              }
                              if (GameScreen.inRect(this.pointerX, this.pointerY, this.panelX + this.panelSpanWidth - this.buttonWidth, this.panelY + this.panelHeight + this.footerHeight - 4, this.buttonWidth, this.buttonHeight)) {
                                 this.keyPressed(-7);
                                 this.lastKey = 0;
                                 break handlePointer;
                              }
                           }
                           if (!this.fadeActive && !this.loading && !this.autoBattle && !this.exiting && !this.gameOver) {
                              if (this.message == null) {
                                 if (this.infoUnit != null) {
                                    // On the info panel a tap on a tab selects it, 40 pixels per
                                    // tab from x 40.
                                    for (int i = 0; i < this.menuLabels.length; ++i) {
                                       if (GameScreen.inRect(this.pointerX, this.pointerY, this.tabX + i * this.tabWidth, this.tabY, this.tabWidth, this.tabHeight)) {
                                          this.selectedLabel = i;
                                          break;
                                       }
                                    }
                                 } else if (this.menuStack.size() != 0) {
                                    int px = this.pointerX;
                                    int py = this.pointerY;
                                    // Hit-test the top menu and then each menu reached through its
                                    // submenu link.
                                    for (OptionMenu menu = (OptionMenu)this.menuStack.lastElement(); menu != null; menu = menu.submenu) {
                                       if (GameScreen.inRect(px, py, menu.x + 4, menu.y + 4, menu.boxWidth - 8, menu.boxHeight - 8)) {
                                          int selected = menu.selectedIndex;
                                          int offsetY = py - menu.y;
                                          int rows = menu.lastIndex;
                                          if (menu.scrollable && rows > menu.maxVisibleItems) {
                                             rows = menu.maxVisibleItems;
                                          }
                                          // 由触点纵坐标换算出所在行
                                          int row = (offsetY - ((menu.boxHeight - menu.lineHeight * rows - (rows - 1) * menu.lineSpacing + 1) / 2 + 1)) / (menu.lineHeight + menu.lineSpacing);
                                          if (menu.scrollable) {
                                             row -= menu.scrollOffset / (menu.lineHeight + menu.lineSpacing);
                                          }
                                          // A tap on the selected row confirms it with -5, or
                                          // closes an open submenu; a tap on another row selects
                                          // it and calls handleKey(0) so the menu reacts to the
                                          // new selection.
                                          if (selected == row) {
                                             if (menu.submenu != null) {
                                                menu.submenu = null;
                                                break;
                                             }
                                             this.keyPressed(-5);
                                             break;
                                          }
                                          menu.submenu = null;
                                          menu.selectedIndex = row;
                                          menu.handleKey(0);
                                          break;
                                       }
                                    }
                                 } else if (this.inBattle) {
                                    // Battle tiles work like menu rows: the first tap highlights a
                                    // tile and a second tap on it confirms.
                                    if (!this.selectingFriend && !this.selectingTarget) {
                                       if (this.battleState == 2 || this.battleState == 1) {
                                          int count = 3;
                                          if (this.battleState == 2) {
                                             count = 4;
                                          }
                                          for (int i = 0; i < count; ++i) {
                                             int x = 120 - count * this.tileAnim.frameWidth / 2 + i * this.tileAnim.frameWidth + 1;
                                             int w = this.tileAnim.frameWidth - 2;
                                             int h = this.tileAnim.frameHeight - 2;
                                             if (GameScreen.inRect(this.pointerX, this.pointerY, x, 135, w, h)) {
                                                if (this.battleSelection == i) {
                                                   this.keyPressed(-5);
                                                   this.lastKey = 0;
                                                } else {
                                                   this.battleSelection = i;
                                                }
                                             }
                                          }
                                       }
                                    } else {
                                       Vector targets = this.selectingTarget ? this.rightUnits : this.leftUnits;
                                       // As with the keys, a list that shrank since the index was
                                       // chosen wraps it to 0.
                                       if (this.targetIndex >= targets.size()) {
                                          this.targetIndex = 0;
                                       }
                                       BattleUnit current = (BattleUnit)targets.elementAt(this.targetIndex);
                                       BattleUnit touched = null;
                                       for (int i = targets.size() - 1; i >= 0; --i) {
                                          BattleUnit unit = (BattleUnit)targets.elementAt(i);
                                          AnimatedSprite sprite;
                                          if ((sprite = unit.sprite) != null) {
                                             int x = sprite.worldX;
                                             int y = sprite.worldY;
                                             int w = sprite.frameWidth;
                                             int h = sprite.frameHeight;
                                             // Centered sprites use a fixed 32 by 36 box above
                                             // their anchor instead of the frame size.
                                             if (sprite.centered) {
                                                w = 32;
                                                x -= 16;
                                                h = 36;
                                                y -= 36;
                                             }
                                             if (GameScreen.inRect(this.pointerX, this.pointerY, x, y, w, h)) {
                                                touched = unit;
                                                break;
                                             }
                                          }
                                       }
                                       // Tapping the current target confirms it; tapping another
                                       // selects it, and a miss changes nothing.
                                       if (touched == current) {
                                          this.keyPressed(-5);
                                          this.lastKey = 0;
                                       } else {
                                          int index;
                                          if (touched != null && (index = targets.indexOf(touched)) != -1) {
                                             this.targetIndex = index;
                                          }
                                       }
                                    }
                                 } else if (this.hero != null && this.gameMap != null) {
                                    // 地图上点击：沿寻路结果逐步移动主角
                                    this.pointerPending = true;
                                    this.pointerHeld = true;
                                    // The path is built once per tap, since pointerPressed clears
                                    // distances, from the hero to the tapped point in world
                                    // coordinates (camera offset plus pointer).
                                    if (this.touchHandler.distances == null) {
                                       this.touchHandler.prepare(this.hero.worldX, this.hero.worldY, this.gameMap.cameraX + this.pointerX, this.gameMap.cameraY + this.pointerY, this.gameMap.tiles, this.gameMap.tileAttributes[0]);
                                    }
                                    int direction;
                                    // Each step is fed in as the matching key through getKeyCode,
                                    // so walking by touch passes through the same code as keys.
                                    if ((direction = this.touchHandler.nextDirection(this.hero.worldX, this.hero.worldY)) != 0) {
                                       this.keyPressed(this.getKeyCode(direction));
                                       this.lastKey = 0;
                                    } else {
                                       this.clearPointer();
                                    }
                                 } else {
                                    // Elsewhere a tap acts as key 0, which for example advances a
                                    // message or opens the title menu.
                                    this.keyPressed(0);
                                 }
                              } else {
                                 this.keyPressed(0);
                              }
                           }
                        }
                     }
                  }
                  // While a wait thread is parked, menus and map logic pause, except in battle.
                  if (!this.scriptWaiting || this.inBattle) {
                     // A stored menu key is delivered on its own frame, and nothing else runs on
                     // that frame.
                     if (this.pendingMenu != null) {
                        this.pendingMenu.handleKey(this.lastKeyCode);
                        this.pendingMenu = null;
                     } else {
                        if (this.needsReset) {
                           this.gameOver = false;
                           this.gameMap = null;
                           this.menuStack.removeAllElements();
                           this.mapObjects.removeAllElements();
                           try {
                              this.bgImage = Image.createImage("/z_fm.png");
                           } catch (Exception exception) {
                           }
                           // Keys wait for the title picture, so a menu they open is not covered.
                           this.needsReset = false;
                        }
                        // After a game over the reset waits until the last message is dismissed.
                        if (this.gameOver && this.message == null) {
                           this.resetGame();
                        } else {
                           // A held key keeps re-arming pendingAction, so the hero walks while the
                           // key is down.
                           if (this.lastKey != 0) {
                              this.pendingAction = this.lastKey;
                           }
                           if (this.inBattle) {
                              if (this.message == null) {
                                 if (this.battleEnding && this.message == null) {
                                    // 结束战斗，回到地图
                                    this.battleEnding = false;
                                    this.markerAnim.animate = true;
                                    this.fadeFrames = 12;
                                    this.fadeMaxFrames = this.fadeFrames;
                                    this.fadeActive = true;
                                    this.battleState = 1;
                                    this.battleSelection = 0;
                                    this.sceneBusy = true;
                                    this.inBattle = false;
                                    this.activeUnit = null;
                                    this.battleRunning = false;
                                    // Party members are reset, every battle list is emptied, the
                                    // battle frame groups are unloaded, and markerAnim returns to
                                    // the corner, all under sceneBusy and a 12-frame fade.
                                    for (int i = 0; i < this.party.size(); ++i) {
                                       ((BattleUnit)this.party.elementAt(i)).reset();
                                    }
                                    this.rightUnits.removeAllElements();
                                    this.leftUnits.removeAllElements();
                                    this.battleUnits.removeAllElements();
                                    this.actionQueue.removeAllElements();
                                    this.currentAction = null;
                                    this.inBattle = false;
                                    this.markerAnim.setPosition(234, 316);
                                    GameCanvas2.loadImages("/ani.dat", this.battleGroups, false);
                                    TileMap map;
                                    if ((map = this.gameMap) != null) {
                                       map.dirty = false;
                                    }
                                    this.sceneBusy = false;
                                    this.autoBattle = false;
                                    this.waitLimit = 0;
                                 } else {
                                    // partyLeft * leftUnits.size() is 0 as soon as either side is
                                    // empty, but the battle only ends once no action plays, no
                                    // message shows and the info panel is closed.
                                    int partyLeft = this.rightUnits.size();
                                    if (partyLeft * this.leftUnits.size() == 0 && this.message == null && !this.battleRunning && this.infoUnit == null) {
                                       this.battleEnding = true;
                                       if (partyLeft > 0) {
                                          // 胜利：分配经验、白银和掉落物
                                          int survivors = 0;
                                          for (int i = this.party.size() - 1; i >= 0; --i) {
                                             BattleUnit member;
                                             // Boss members are not counted as survivors and
                                             // receive no experience.
                                             if ((member = (BattleUnit)this.party.elementAt(i)).getStat(9, 2) > 0 && !member.boss) {
                                                ++survivors;
                                             }
                                          }
                                          int partySize = this.party.size();
                                          int exp = 0;
                                          int money = 0;
                                          for (int i = 0; i < this.battleUnits.size(); ++i) {
                                             BattleUnit enemy = (BattleUnit)this.battleUnits.elementAt(i);
                                             // Each enemy gives its stat 8 as experience and its
                                             // stat 7 as silver, times 13 / 10 with integer
                                             // division, so 25 gives 32.
                                             exp += enemy.getStat(8, 2) * 13 / 10;
                                             money += enemy.getStat(7, 2) * 13 / 10;
                                             for (int j = 0; j < enemy.itemIds.length; ++j) {
                                                // The top byte of each itemIds entry is the drop
                                                // chance in percent. The low 24 bits pack a text
                                                // table, group and entry. For example, 0x14xxxxxx
                                                // drops 20% of the time.
                                                int chance = enemy.itemIds[j] >> 24;
                                                if (GameScreen.randomInt(1, 100) <= chance) {
                                                   int id = enemy.itemIds[j] & 0xFFFFFF;
                                                   this.addItem(TextLine.getField(GameCanvas2.texts[(id >> 16) & 0xFF][(id >> 8) & 0xFF][id & 0xFF], 0, 1), 1, true);
                                                }
                                             }
                                          }
                                          this.addItem("\u767d\u94f6", money, true);
                                          if (survivors > 0) {
                                             // Experience is rounded up to a multiple of the
                                             // survivors and split evenly: 100 among 3 becomes 102
                                             // total, 34 each.
                                             int total = (exp + survivors - 1) / survivors * survivors;
                                             this.showMessage(new StringBuffer("<PD>.\u5f97\u5230").append(total).append("\u7ecf\u9a8c\u503c.").toString());
                                             for (int i = 0; i < partySize; ++i) {
                                                BattleUnit member;
                                                if ((member = (BattleUnit)this.party.elementAt(i)).getStat(9, 2) > 0 && !member.boss) {
                                                   member.gainExp(total / survivors, true);
                                                }
                                             }
                                          }
                                       }
                                    } else {
                                       if (this.battleRunning) {
                                          // The next action to play is the first with a particular
                                          // tag 25 value, or else the oldest. Actions whose owner
                                          // has fallen, or that come after every enemy has left,
                                          // are dropped, with item orders refunded.
                                          while (this.currentAction == null && this.actionQueue.size() != 0) {
                                             int size = this.actionQueue.size();
                                             for (int i = 0; i < size; ++i) {
                                                SkillAction action = (SkillAction)this.actionQueue.elementAt(i);
                                                if ("\u7b2c\u4e00\u4e2a\u653b\u51fb".equals(BattleUnit.getTag(action.name, 25))) {
                                                   this.currentAction = action;
                                                   break;
                                                }
                                             }
                                             if (this.currentAction == null) {
                                                this.currentAction = (SkillAction)this.actionQueue.firstElement();
                                             }
                                             this.actionQueue.removeElement(this.currentAction);
                                             if (this.currentAction.owner.getStat(9, 2) <= 0 || this.leftUnits.size() == 0) {
                                                if (this.currentAction.mode == 3) {
                                                   this.inventory.increment(this.currentAction.name, 1);
                                                }
                                                this.currentAction = null;
                                             }
                                          }
                                          // Once the queue is empty the round is over: every acted
                                          // flag is cleared and pickNextAction plans the enemies.
                                          // Its returned unit is not kept here; the state-1 FIRE
                                          // path asks again, and if nobody needs orders the new
                                          // round plays at once.
                                          if (this.currentAction == null) {
                                             this.battleRunning = false;
                                             Vector[] groups = new Vector[]{this.battleUnits, this.party};
                                             for (int i = 0; i < groups.length; ++i) {
                                                Vector group = groups[i];
                                                for (int j = group.size() - 1; j >= 0; --j) {
                                                   ((BattleUnit)group.elementAt(j)).acted = false;
                                                }
                                             }
                                             this.pickNextAction();
                                             if (this.battleRunning) {
                                                this.battleState = 1;
                                             }
                                          } else if (this.infoUnit == null) {
                                             // A playing action steps once per frame and pauses
                                             // while the info panel is open.
                                             this.currentAction.update();
                                             if (!this.currentAction.active) {
                                                this.currentAction = null;
                                             }
                                          }
                                       } else if (this.autoBattle) {
                                          // 自动战斗：我方全体普通攻击
                                          boolean canAttack = true;
                                          // Auto attacks are queued only while every enemy on the
                                          // field has stat 9 above zero, so they wait until fallen
                                          // enemies have left the list; each party member attacks
                                          // leftUnits[0].
                                          for (int i = this.leftUnits.size() - 1; i >= 0; --i) {
                                             if (((BattleUnit)this.leftUnits.elementAt(i)).getStat(9, 2) <= 0) {
                                                canAttack = false;
                                             }
                                          }
                                          if (this.leftUnits.size() == 0) {
                                             this.autoBattle = false;
                                             canAttack = false;
                                          }
                                          if (canAttack) {
                                             BattleUnit unit;
                                             while (this.leftUnits.size() > 0 && (unit = this.pickNextAction()) != null) {
                                                SkillAction action = new SkillAction(unit, new BattleUnit[]{(BattleUnit)this.leftUnits.elementAt(0)}, null, 0);
                                                this.actionQueue.addElement(action);
                                                unit.acted = true;
                                             }
                                          }
                                       }
                                       if (!this.sceneBusy) {
                                          // Dead units leave the lists only once flashTimer is 0 (done blinking).
                                          // rightUnits is left alone during target selection
                                          // because revive targeting puts fallen party members
                                          // back into it.
                                          for (int i = this.rightUnits.size() - 1; i >= 0; --i) {
                                             BattleUnit unit;
                                             if ((unit = (BattleUnit)this.rightUnits.elementAt(i)).getStat(9, 2) <= 0 && unit.flashTimer == 0 && !this.selectingTarget) {
                                                this.rightUnits.removeElementAt(i);
                                             }
                                          }
                                          for (int i = this.leftUnits.size() - 1; i >= 0; --i) {
                                             BattleUnit unit;
                                             if ((unit = (BattleUnit)this.leftUnits.elementAt(i)).getStat(9, 2) <= 0 && unit.flashTimer == 0) {
                                                this.leftUnits.removeElementAt(i);
                                             }
                                          }
                                       }
                                       // Event lines also run during battle, which lets scripts
                                       // add fighters or end the fight.
                                       this.updateEvents();
                                    }
                                 }
                              }
                           } else {
                              int key;
                              if ((key = this.pendingAction) != 0 && this.gameMap != null && this.hero != null) {
                                 // The camera follows the hero's center at the hero's step sizes.
                                 this.hero.move(this.getGameAction(key));
                                 this.gameMap.moveCamera(this.hero.worldX + this.hero.frameWidth / 2, this.hero.worldY + this.hero.frameHeight / 2, this.hero.stepSize, this.hero.stepSizeY);
                                 this.pendingAction = 0;
                                 // The encounter check runs only on frames where move has set
                                 // hero.turnOver, and the flag is cleared again here.
                                 if (this.hero.turnOver) {
                                    this.hero.turnOver = false;
                                    String enemies = TileMap.currentName;
                                    int roll = GameScreen.randomInt(0, 1000);
                                    // 随机遇敌判定
                                    if (enemies != null && this.eventCounter++ > this.enemyLevel + 12 && this.eventCounter % 2 == 0 && roll > 600 && roll < 680) {
                                       this.eventCounter = 0;
                                       // Pixel to tile is the reverse of placement at (tile << 4)
                                       // - 8: x 200 gives (200 >> 4) + 1 = 13.
                                       int tileX = (this.hero.worldX >> 4) + 1;
                                       int tileY = (this.hero.worldY >> 4) + 1;
                                       int field = 0;
                                       int left;
                                       int top;
                                       int right;
                                       int bottom;
                                       int minEnemy;
                                       int maxEnemy;
                                       boolean more;
                                       boolean inside;
                                       // The table is groups of six numbers: left, top, right,
                                       // bottom, min and max enemy. The first rectangle holding
                                       // the hero's tile wins; if none holds it, nothing starts,
                                       // and a negative min turns encounters off for its area.
                                       do {
                                          left = Integer.parseInt(TextLine.getField(enemies, field++, 1));
                                          top = Integer.parseInt(TextLine.getField(enemies, field++, 1));
                                          right = Integer.parseInt(TextLine.getField(enemies, field++, 1));
                                          bottom = Integer.parseInt(TextLine.getField(enemies, field++, 1));
                                          minEnemy = Integer.parseInt(TextLine.getField(enemies, field++, 1));
                                          maxEnemy = Integer.parseInt(TextLine.getField(enemies, field++, 1));
                                          more = TextLine.getField(enemies, field, 1) != null;
                                       } while (!(inside = tileX >= left && tileX <= right && tileY >= top && tileY <= bottom) && more);
                                       if (inside && minEnemy >= 0) {
                                          this.pendingAction = 0;
                                          this.lastKey = 0;
                                          // 30 percent of the time the count equals the party
                                          // size; otherwise it varies by one or two around it. It
                                          // is then clamped to 1 to 5, so a party of 4 gives 2 to
                                          // 5.
                                          int count = this.party.size();
                                          if (GameScreen.randomInt(0, 100) < 70) {
                                             if (GameScreen.randomInt(0, 100) < 50) {
                                                count = GameScreen.randomInt(count - 1, count + 1);
                                             } else {
                                                count = GameScreen.randomInt(count - 2, count + 2);
                                             }
                                          }
                                          if (count <= 0) {
                                             count = 1;
                                          }
                                          if (count > 5) {
                                             count = 5;
                                          }
                                          String enemyIds = "";
                                          // Each enemy id is random from min to max plus 6,
                                          // written as two digits: 3 gives "09" and 10 gives "16",
                                          // the pairs startBattle reads.
                                          for (int i = 0; i < count; ++i) {
                                             int id;
                                             if ((id = GameScreen.randomInt(minEnemy, maxEnemy) + 6) < 10) {
                                                enemyIds = new StringBuffer(String.valueOf(enemyIds)).append("0").append(id).toString();
                                             } else {
                                                enemyIds = new StringBuffer(String.valueOf(enemyIds)).append(id).toString();
                                             }
                                          }
                                          instance.startBattle(enemyIds);
                                       } else {
                                          this.updateEvents();
                                       }
                                    } else {
                                       this.updateEvents();
                                    }
                                 } else {
                                    this.updateEvents();
                                 }
                              } else {
                                 this.updateEvents();
                              }
                           }
                        }
                     }
                  }
               }
               this.refresh();
            }
            // Each frame sleeps the rest of frameDelay minus 5 ms: a frame that took 20 ms sleeps
            // 35 ms, and one that overran does not sleep.
            long remaining = this.frameDelay + startTime - GameCanvas2.now();
            if (remaining > 5L) {
               try {
                  Thread.sleep(remaining - 5L);
               } catch (Exception exception) {
               }
            }
         }
         return;
      }
      // 脚本 "wait" 指令所开的线程：等到战斗、渐变和对话结束后继续执行脚本
      String script;
      if ((script = this.pendingScript) != null && script.length() >= 4) {
         this.scriptWaiting = true;
         // With waitLimit 0 the thread waits for the battle to end; otherwise until waitCounter
         // reaches waitLimit. It also waits out fades and messages, polling every 80 ms.
         while ((this.waitLimit == 0 ? this.inBattle : this.waitCounter < this.waitLimit) || this.fadeActive || this.message != null) {
            try {
               Thread.sleep(80L);
            } catch (Exception exception) {
            }
         }
         this.waitLimit = 0;
         // The script then runs on this thread, and is dropped if there is no hero, as after a
         // reset.
         if (this.hero != null) {
            this.runScript(script);
         }
         this.scriptWaiting = false;
      }
   }

   public static int randomInt(int a, int b) {
      // Bounds may come in either order and both are included: randomInt(1, 100) gives roll % 100
      // + 1, from 1 to 100.
      int low = Math.min(a, b);
      int high = Math.max(a, b);
      int roll = Math.abs(random.nextInt() + (int)System.currentTimeMillis());
      return roll % (high - low + 1) + low;
   }

   public final void showMessage(String text) {
      // After a game over no new messages are accepted, so the loop can reset once the last one is
      // gone.
      if (this.gameOver) {
         return;
      }
      if (text != null) {
         // A text of the form ".xx.N" is a paid rest, not a message: it charges N silver (the
         // digits after the first four characters) and stops if that fails. Otherwise it clears
         // every member's status, refills stat 9 from stat 5 and stat 10 from stat 6, and starts a
         // 16-frame fade.
         if (text.startsWith(".\u4f4f\u5bbf.")) {
            if (this.addItem("\u767d\u94f6", -Integer.parseInt(text.substring(4)), true) < 0) {
               return;
            }
            for (int i = 0; i < this.party.size(); ++i) {
               BattleUnit member = (BattleUnit)this.party.elementAt(i);
               member.status = null;
               member.setStat(9, 0, member.getStat(5, 2));
               member.setStat(10, 0, member.getStat(6, 2));
            }
            this.fadeFrames = 16;
            this.fadeMaxFrames = this.fadeFrames;
            this.fadeActive = true;
            this.showMessage("<PD>.\u5175\u529b\u6062\u590d.");
            return;
         }
         this.lastKey = 0;
         this.messageQueue.addElement(text);
         // pickNextAction queues this exact popup when the party is gone, and it alone marks the
         // game over.
         if (text.equals("<PD>.\u5168\u519b\u8986\u6ca1.")) {
            this.gameOver = true;
         }
      }
      // A queued text is taken only when no message is showing; called with null, this just pulls
      // the next one.
      if (this.message == null && this.messageQueue.size() > 0) {
         this.message = (String)this.messageQueue.elementAt(0);
         this.messageQueue.removeElementAt(0);
         // Popup width comes from the text without its first color tags, where "<C=" is taken as a
         // 10-character tag such as "<C=00aa00>". Width is the text width plus 8, centered: 100
         // pixels gives x 69.
         if (this.message.startsWith("<PD>")) {
            text = this.message.substring("<PD>".length());
            int at = text.indexOf("<C=");
            if (at != -1) {
               text = text.substring(0, at) + text.substring(at + 10);
            }
            if ((at = text.indexOf("</C>")) != -1) {
               text = text.substring(0, at) + text.substring(at + 4);
            }
            int width = GameScreen.smallFont.stringWidth(text) + 8;
            this.msgX = 120 - width / 2 - 1;
            this.msgY = 143;
            this.msgWidth = width;
            this.msgHeight = 25;
            return;
         }
         // Other messages use a 25-pixel strip across the bottom.
         this.msgX = 0;
         this.msgY = 295;
         this.msgWidth = 240;
         this.msgHeight = 25;
      }
   }

   final AnimatedSprite findNpcAt(int px, int py, int width, int height) {
      // Checks NPCs from newest to oldest, skipping the hero at index 0, and returns the first
      // hit. Centered sprites use a fixed 12 by 18 box above their anchor, and only the lower half
      // of the box is tested against a 6 by 8 probe at the given point.
      for (int i = this.mapObjects.size() - 1; i > 0; --i) {
         AnimatedSprite npc = (AnimatedSprite)this.mapObjects.elementAt(i);
         int x = npc.worldX;
         int y = npc.worldY;
         int w = npc.frameWidth;
         int h = npc.frameHeight;
         if (npc.centered) {
            w = 12;
            x -= 6;
            h = 18;
            y -= 18;
         }
         if (AnimatedSprite.intersects(x, y + h / 2, w, h / 2, px, py, 6, 8)) {
            return npc;
         }
      }
      return null;
   }

   public final void runScript(String script) {
      // Scripts are runs of words. Each command reads its words and sets next to the rest, which
      // is run recursively. Commands that return, or leave next null, end the chain.
      if (this.gameOver || script == null || script.length() < 3) {
         return;
      }
      BattleUnit actor = this.hero;
      String field;
      String next = null;
      boolean runNow = false;
      // The "run " prefix makes a trailing event line dispatch at once instead of being added to
      // eventLines.
      if (script.startsWith("run ")) {
         script = script.substring("run ".length());
         runNow = true;
      }
      String func = TextLine.getField(script, 0, 1);
      // addNPC takes five words: name, frame, tile x, tile y and tag. Any NPC of that name is
      // removed first. A frame ending in T uses image A, E uses an animated, centered frame group,
      // and no suffix uses image B. A minus sign sets bit 18 of the frame code.
      if ("addNPC".equals(func)) {
         String arg = TextLine.getField(script, 1, 5);
         this.delNpc(arg);
         String name = TextLine.getField(arg, 0, 1);
         field = TextLine.getField(arg, 1, 1);
         int type = 1;
         if (field.endsWith("T")) {
            type = 0;
            field = field.substring(0, field.length() - 1);
         } else if (field.endsWith("E")) {
            type = 2;
            field = field.substring(0, field.length() - 1);
         }
         int frame = Math.abs(Integer.parseInt(field));
         if (field.startsWith("-")) {
            frame |= 262144;
         }
         int tileX = Integer.parseInt(TextLine.getField(arg, 2, 1));
         int tileY = Integer.parseInt(TextLine.getField(arg, 3, 1));
         AnimatedSprite npc = new AnimatedSprite();
         npc.label = name;
         npc.camera = this.gameMap;
         if (type == 0) {
            if (this.npcImageA == null) {
               this.npcImageA = GameCanvas2.loadImage("ynpc0.png");
            }
            npc.setImage(this.npcImageA, GameCanvas2.npcFramesA);
            npc.setFrameCode(frame);
         } else if (type == 1) {
            if (this.npcImageB == null) {
               this.npcImageB = GameCanvas2.loadImage("ynpc1.png");
            }
            npc.setImage(this.npcImageB, GameCanvas2.npcFramesB);
            npc.setFrameCode(frame);
         } else if (type == 2) {
            npc.frameTable = GameCanvas2.frameGroups[frame];
            npc.facing = 0;
            npc.setFrames(npc.frameTable[npc.facing]);
            npc.centered = true;
            npc.animate = true;
         }
         // The tag is kept only when longer than one character.
         if ((field = TextLine.getField(arg, 4, 1)).length() > 1) {
            npc.tag = field;
         }
         // The sprite is centered on the tile and stands at (tile << 4) - 8: tile 10 with width 16
         // gives x 160 - 8 - 8 = 144.
         npc.setPosition((tileX << 4) - npc.frameWidth / 2 - 8, (tileY << 4) - npc.frameHeight - 8);
         this.mapObjects.addElement(npc);
         next = TextLine.skipWords(script, 6);
      } else if ("delNPC".equals(func)) {
         this.delNpc(TextLine.getField(script, 1, 1));
         next = TextLine.skipWords(script, 2);
      } else if ("switchMap".equals(func)) {
         // switchMap reads four words (name, tile x, tile y, facing) and places the hero.
         this.enterMap(TextLine.getField(script, 1, 4), true);
         next = TextLine.skipWords(script, 5);
      } else if ("shop".equals(func)) {
         // Each id in the shop table unpacks to a text entry cut just after the first currency
         // character; the menu title is the shop prefix, a space and the table number.
         int table = Integer.parseInt(TextLine.getField(script, 1, 1));
         String[][] rows = new String[1][GameCanvas2.intTables[table][0].length + 1];
         rows[0][0] = "0";
         int length = GameCanvas2.intTables[table][0].length;
         String currency = "\u4e24";
         for (int i = 0; i < length; ++i) {
            int id = GameCanvas2.intTables[table][0][i];
            String text = GameCanvas2.texts[(id >> 16) & 0xFF][(id >> 8) & 0xFF][id & 0xFF];
            rows[0][i + 1] = text.substring(0, text.indexOf(currency) + 1);
         }
         OptionMenu shopMenu = new OptionMenu(new StringBuffer("\u8d2d\u4e70 ").append(table).toString(), this);
         shopMenu.setItemsAt(rows, this.panelX + this.panelWidth / 2, 8 + this.panelY, true);
         this.addMenu(shopMenu);
         next = TextLine.skipWords(script, 2);
      } else if ("sell".equals(func)) {
         // sell opens a list of every item table with a title whose member field is -1.
         this.openItemMenu("\u51fa\u552e.-1", null);
         next = TextLine.skipWords(script, 1);
      } else if ("fight".equals(func)) {
         this.startBattle(TextLine.getField(script, 1, 1));
         next = TextLine.skipWords(script, 2);
      } else if ("addFriend".equals(func)) {
         // addFriend appends the new member and announces it.
         int id = Integer.parseInt(TextLine.getField(script, 1, 1));
         BattleUnit friend = new BattleUnit(id);
         this.party.addElement(friend);
         this.showMessage(new StringBuffer("<PD>.").append(friend.label).append("\u52a0\u5165\u961f\u4f0d.").toString());
         next = TextLine.skipWords(script, 2);
      } else if ("delFriend".equals(func)) {
         int id = Integer.parseInt(TextLine.getField(script, 1, 1));
         // Every member with that index is removed, and a non-boss leaver's items entries all go
         // back to the inventory quietly.
         for (int i = this.party.size() - 1; i >= 0; --i) {
            BattleUnit friend = (BattleUnit)this.party.elementAt(i);
            if (id != friend.index) continue;
            this.party.removeElementAt(i);
            this.showMessage(new StringBuffer("<PD>.").append(friend.label).append("\u79bb\u5f00\u961f\u4f0d.").toString());
            if (!friend.boss) {
               // 离队时把身上的装备还回行囊
               for (int slot = 0; slot < friend.items.length; ++slot) {
                  this.addItem(friend.items[slot], 1, false);
               }
            }
         }
         next = TextLine.skipWords(script, 2);
      } else if ("addFighter".equals(func)) {
         // The fight-only commands leave next null outside battle, so the rest of the script is
         // dropped there.
         if (this.inBattle) {
            int memberIdx = Integer.parseInt(TextLine.getField(script, 1, 1));
            BattleUnit fighter = (BattleUnit)this.party.elementAt(memberIdx);
            this.addUnit(fighter);
            fighter.busy = false;
            next = TextLine.skipWords(script, 2);
         }
      } else if ("delFighter".equals(func)) {
         if (this.inBattle) {
            int memberIdx = Integer.parseInt(TextLine.getField(script, 1, 1));
            BattleUnit fighter = (BattleUnit)this.party.elementAt(memberIdx);
            this.rightUnits.removeElement(fighter);
            fighter.busy = true;
            next = TextLine.skipWords(script, 2);
         }
      } else if ("setFightWait".equals(func)) {
         if (this.inBattle) {
            this.waitLimit = Integer.parseInt(TextLine.getField(script, 1, 1));
            next = TextLine.skipWords(script, 2);
         }
      } else if ("cancelFight".equals(func)) {
         if (this.inBattle) {
            this.battleEnding = true;
         }
         next = TextLine.skipWords(script, 1);
      } else if ("Dialog".equals(func)) {
         // Dialog queues a normal message; DialogF replaces the current message directly in a
         // large box.
         this.showMessage(TextLine.getField(script, 1, 1));
         next = TextLine.skipWords(script, 2);
      } else if ("DialogF".equals(func)) {
         this.msgX = 20;
         this.msgY = 20;
         this.msgWidth = 200;
         this.msgHeight = 280;
         this.message = TextLine.getField(script, 1, 1);
         next = TextLine.skipWords(script, 2);
      } else if ("CoverColor".equals(func)) {
         // Parsed as a long so eight hex digits with the top bit set fit: "80000000" becomes
         // -2147483648 as an int.
         this.coverColor = (int)Long.parseLong(TextLine.getField(script, 1, 1), 16);
         next = TextLine.skipWords(script, 2);
      } else if ("addCtrl".equals(func)) {
         int flag = Integer.parseInt(TextLine.getField(script, 1, 1));
         // Flag 255 ends the game and stops the script. Otherwise flag n sets bit n % 8 of byte n
         // >> 3: flag 13 sets bit 5 of byte 1.
         if (flag == 255) {
            this.gameOver = true;
            return;
         }
         int byteIdx = flag >> 3;
         int bit = flag % 8;
         this.storyFlags[byteIdx] = (byte)(this.storyFlags[byteIdx] | 1 << bit);
         next = TextLine.skipWords(script, 2);
      } else if ("delCtrl".equals(func)) {
         int flag = Integer.parseInt(TextLine.getField(script, 1, 1));
         int byteIdx = flag >> 3;
         int bit = flag % 8;
         this.storyFlags[byteIdx] = (byte)(this.storyFlags[byteIdx] & ~(1 << bit));
         next = TextLine.skipWords(script, 2);
      } else if ("getThing".equals(func)) {
         // The chain goes on only if addItem did not report a failure, such as too little silver
         // or an unknown item.
         if (this.addItem(TextLine.getField(script, 1, 1), Integer.parseInt(TextLine.getField(script, 2, 1)), true) >= 0) {
            next = TextLine.skipWords(script, 3);
         }
      } else if ("testGetThing".equals(func)) {
         String item = TextLine.getField(script, 1, 1);
         String amount = TextLine.getField(script, 2, 1);
         int idx;
         // Only tests: the chain goes on if the item is held and its count plus the amount is not
         // negative, and nothing changes.
         if ((idx = this.inventory.keys.indexOf(item)) >= 0 && this.inventory.counts[idx] + Integer.parseInt(amount) >= 0) {
            next = TextLine.skipWords(script, 3);
         }
      } else if ("setFrame".equals(func)) {
         int frame = Integer.parseInt(TextLine.getField(script, 1, 1));
         // Frames 0 to 3 select a facing row; 4 and up set frame code 99.
         if (frame >= 4) {
            actor.setFrameCode(99);
         } else {
            actor.setFrames(actor.frameTable[frame]);
         }
         next = TextLine.skipWords(script, 2);
      } else if ("addSkill".equals(func)) {
         String name = TextLine.getField(script, 1, 1);
         // The skill goes to the last member with that label, or to the hero if none has it.
         for (int i = 0; i < this.party.size(); ++i) {
            BattleUnit member;
            if ((member = (BattleUnit)this.party.elementAt(i)).label.equals(name)) {
               actor = member;
            }
         }
         actor.learnSkill(TextLine.getField(script, 2, 1), true);
         next = TextLine.skipWords(script, 3);
      } else if ("moveTo".equals(func)) {
         int tileX = Integer.parseInt(TextLine.getField(script, 1, 1));
         int tileY = Integer.parseInt(TextLine.getField(script, 2, 1));
         // The camera is centered on the tile and the hero placed as in enterMap.
         this.gameMap.setCameraPosition((tileX << 4) - 120, (tileY << 4) - 160);
         actor.setPosition((tileX << 4) - 8, (tileY << 4) - 8);
         this.gameMap.dirty = false;
         next = TextLine.skipWords(script, 3);
      } else if ("setLVL".equals(func)) {
         int unitIdx = Integer.parseInt(TextLine.getField(script, 1, 1));
         int level = Integer.parseInt(TextLine.getField(script, 2, 1));
         for (int i = 0; i < this.party.size(); ++i) {
            BattleUnit member;
            if ((member = (BattleUnit)this.party.elementAt(i)).index == unitIdx) {
               // Experience moves to levelThresholds[level - 1] through a gain equal to the
               // difference, possibly negative, without an announcement.
               member.gainExp(BattleUnit.levelThresholds[level - 1] - member.experience, false);
            }
         }
         next = TextLine.skipWords(script, 3);
      } else if (func.startsWith("if")) {
         // The command word starts with "if"; the rest of it names a matching " <rest>else "
         // marker. A true test goes on after the flag word, and a false one jumps past the marker,
         // or ends if there is none. For example "ifA !12 ... Aelse ..." runs the part after the
         // marker when flag 12 is set.
         field = TextLine.getField(script, 1, 1);
         boolean negate = field.startsWith("!");
         if (negate) {
            field = field.substring(1);
         }
         int flag = Integer.parseInt(field);
         int byteIdx = flag >> 3;
         int bit = flag % 8;
         boolean set = (this.storyFlags[byteIdx] & 1 << bit) != 0;
         if (!negate && set || negate && !set) {
            next = TextLine.skipWords(script, 2);
         } else {
            // 条件不成立时跳到对应的 "else" 之后
            String marker = new StringBuffer(" ").append(func.substring(2)).append("else ").toString();
            int at = script.indexOf(marker);
            if (at == -1) {
               return;
            }
            next = script.substring(at + marker.length());
         }
      } else if (func.startsWith("selMenu")) {
         String marker = func.substring("selMenu".length());
         String[] labels = new String[10];
         field = TextLine.getField(script, 1, 1);
         int count = 0;
         // Labels are every word after the command up to the first word that starts with the
         // marker. At most 10 fit in labels, and a label beginning with the marker ends the
         // list early.
         for (; !field.startsWith(marker); field = TextLine.getField(script, count + 1, 1)) {
            labels[count++] = field;
         }
         String[][] rows = new String[1][count + 1];
         rows[0][0] = "0";
         System.arraycopy(labels, 0, rows[0], 1, count);
         this.menuOptions = new String[count];
         // The first marker is the one inside the command word, so the search for option tails
         // starts after it. With marker "#" and "selMenu# yes no #run x #run y", option 0 is "run
         // x " and option 1 is "run y".
         int end = script.indexOf(marker, script.indexOf(marker) + 1);
         for (int i = 0; i < count; ++i) {
            int start = end;
            if ((end = script.indexOf(marker, start + 1)) == -1) {
               end = script.length();
            }
            this.menuOptions[i] = script.substring(start + 1, end);
         }
         OptionMenu selMenu = new OptionMenu(func, this);
         selMenu.closeKey = 1513239;
         // Menu y is 160 - 7 per row, so two choices (three row entries) give y 139. The chain
         // ends here; the picked choice runs its tail later.
         selMenu.setItemsAt(rows, 120, 160 - rows[0].length * 7, true);
         selMenu.setScrollable(true, 7);
         this.menuStack.addElement(selMenu);
         return;
      } else if ("loadEnemy".equals(func)) {
         // The enemy table is every word after the level, so loadEnemy always ends the chain.
         this.enemyLevel = Integer.parseInt(TextLine.getField(script, 1, 1));
         TileMap.currentName = TextLine.skipWords(script, 2);
      } else if ("wait".equals(func)) {
         // A new thread on this Runnable runs the remainder once battle, fade and messages are
         // over; this call returns at once.
         this.pendingScript = TextLine.skipWords(script, 1);
         new Thread(this).start();
         return;
      } else if ("rest".equals(func)) {
         this.coverColor = 0;
         // rest clears any cover and starts a fade of the given number of frames.
         this.fadeFrames = Integer.parseInt(TextLine.getField(script, 1, 1));
         this.fadeMaxFrames = this.fadeFrames;
         this.fadeActive = true;
         next = TextLine.skipWords(script, 2);
      } else if (!func.startsWith("<")) {
         // Any other word, unless it starts with "<", turns the whole script into an event line
         // owned by the actor. The word "on" flags it to run each frame, and a "run " prefix
         // dispatches it once instead of storing it.
         TextLine line = new TextLine(actor, TextLine.skipWords(script, 0));
         line.onTile = "on".equals(func);
         if (runNow) {
            line.dispatch();
            return;
         }
         this.eventLines.addElement(line);
         return;
      } else {
         // A word starting with "<" is joined with the next word and passed to useItem of the
         // party member named by the third word.
         String attribute = new StringBuffer(String.valueOf(func)).append(" ").append(TextLine.getField(script, 1, 1)).toString();
         int memberIdx = Integer.parseInt(TextLine.getField(script, 2, 1));
         ((BattleUnit)this.party.elementAt(memberIdx)).useItem(null, attribute);
         next = TextLine.skipWords(script, 3);
      }
      if (next != null) {
         this.runScript(next);
      }
   }

   /**
    * The enemy list is two-digit ids. sceneBusy stays true during setup so paint and key
    * handling stay out.
    */
   private void startBattle(String enemyList) {
      this.markerAnim.animate = false;
      this.waitCounter = 0;
      this.menuStack.removeAllElements();
      this.fadeFrames = 12;
      this.fadeMaxFrames = this.fadeFrames;
      this.fadeActive = true;
      this.sceneBusy = true;
      int count = this.party.size();
      for (int i = 0; i < count; ++i) {
         BattleUnit unit = (BattleUnit)this.party.elementAt(i);
         // Party members stand 44 pixels apart at y 218: four start at x 54, 98, 142, 186, and a
         // party of one or two is shifted one slot right (98, 142).
         unit.startAction(44 * (count <= 2 ? i + 1 : i) + 22 + 32, 218);
         this.addUnit(unit);
      }
      if (this.rightUnits.size() > 2) {
         // 把排头的队员与中间的队员交换位置
         BattleUnit first = (BattleUnit)this.rightUnits.elementAt(0);
         // With three or more members, the first and the middle member ((size - 1) / 2) swap x
         // positions and are added again, so rightUnits stays sorted by x.
         BattleUnit unit = (BattleUnit)this.rightUnits.elementAt((this.rightUnits.size() - 1) / 2);
         int x = unit.sprite.worldX;
         unit.sprite.worldX = first.sprite.worldX;
         first.sprite.worldX = x;
         this.rightUnits.removeElement(first);
         this.rightUnits.removeElement(unit);
         this.addUnit(first);
         this.addUnit(unit);
      }
      int enemyCount = enemyList.length() / 2;
      this.battleGroups = new int[enemyCount + this.party.size()];
      // Enemies share 176 pixels at y 100: three get spacing 58 and x 61, 119, 177. A negative
      // index marks each new unit as an enemy for addUnit.
      int spacing = 176 / enemyCount;
      int i;
      for (i = 0; i < enemyCount; ++i) {
         int id = Integer.parseInt(enemyList.substring(i << 1, (i << 1) + 2));
         BattleUnit unit = new BattleUnit(-id);
         unit.startAction(spacing * i + spacing / 2 + 32, 100);
         // Frame groups to load are enemy id + 1 followed by party index + 1, kept for the unload
         // at the end of the battle.
         this.battleGroups[i] = -unit.index + 1;
         this.addUnit(unit);
      }
      count = i;
      for (; i < this.battleGroups.length; ++i) {
         BattleUnit member = (BattleUnit)this.party.elementAt(i - count);
         this.battleGroups[i] = member.index + 1;
      }
      this.inBattle = true;
      // The ground picture is drawn into the map buffer, which paint draws as the battlefield.
      Graphics graphics = this.gameMap.buffer.getGraphics();
      Image image = null;
      try {
         image = Image.createImage("/ground.png");
      } catch (Exception exception) {
      }
      graphics.drawImage(image, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
      GameCanvas2.loadImages("/ani.dat", this.battleGroups, true);
      this.sceneBusy = false;
   }

   private BattleUnit pickNextAction() {
      // No party left means defeat: the game-over popup is queued and the battle ends.
      this.multiTarget = false;
      if (this.rightUnits.size() == 0) {
         this.showMessage("<PD>.\u5168\u519b\u8986\u6ca1.");
         this.battleEnding = true;
         return null;
      }
      // 按速度从快到慢排列所有参战单位
      Vector order = new Vector();
      Vector[] sides = new Vector[]{this.leftUnits, this.rightUnits};
      for (int s = 0; s < sides.length; ++s) {
         Vector side = sides[s];
         for (int i = side.size() - 1; i >= 0; --i) {
            BattleUnit unit = (BattleUnit)side.elementAt(i);
            int pos = 0;
            while (pos < order.size()) {
               BattleUnit other = (BattleUnit)order.elementAt(pos);
               // A unit goes in front of the first unit it is at least as fast as, so ties put the
               // later unit first and the list runs fastest first.
               if (unit.calcSpeed() >= other.calcSpeed()) break;
               ++pos;
            }
            order.insertElementAt(unit, pos);
         }
      }
      for (int turn = 0; turn < order.size(); ++turn) {
         BattleUnit unit = (BattleUnit)order.elementAt(turn);
         if (unit.acted || unit.getStat(9, 2) <= 0) continue;
         // A unit with the first status literal attacks a random unit of its own side, which
         // strikes back; if it picks itself it acts normally instead. The second status attacks
         // any random unit, possibly itself.
         if ("\u53cd\u95f4".equals(unit.status)) {
            BattleUnit target;
            if (unit.index >= 0) {
               target = (BattleUnit)this.rightUnits.elementAt(GameScreen.randomInt(0, this.rightUnits.size() - 1));
            } else {
               target = (BattleUnit)this.leftUnits.elementAt(GameScreen.randomInt(0, this.leftUnits.size() - 1));
            }
            if (unit != target) {
               SkillAction attack = new SkillAction(unit, new BattleUnit[]{target}, null, 0);
               SkillAction counter = new SkillAction(target, new BattleUnit[]{unit}, null, 0);
               this.actionQueue.addElement(attack);
               this.actionQueue.addElement(counter);
               unit.acted = true;
            }
         } else if ("\u6df7\u4e71".equals(unit.status)) {
            BattleUnit target = (BattleUnit)order.elementAt(GameScreen.randomInt(0, order.size() - 1));
            SkillAction attack = new SkillAction(unit, new BattleUnit[]{target}, null, 0);
            this.actionQueue.addElement(attack);
            unit.acted = true;
         }
         if (unit.acted) continue;
         // The first party unit still without orders is returned for the player; enemies earlier
         // in the order have been planned on the way.
         if (unit.index >= 0) {
            unit.turnOver = false;
            return unit;
         }
         if (this.rightUnits.size() <= 0) continue;
         // 敌方单位的行动选择
         unit.acted = true;
         String skill = null;
         BattleUnit target = null;
         // Enemies with skills first roll for a support skill: the further stat 9 is below stat 5,
         // the likelier, so 40 of 100 rolls under 60 of 101. If some enemy of this battle has left
         // the field, a reinforcement skill aimed at itself is next.
         if (unit.learnedSkills.length > 1) {
            short maxHp = unit.getStat(5, 2);
            short hp = unit.getStat(9, 2);
            if (GameScreen.randomInt(0, maxHp) < maxHp - hp) {
               for (int i = unit.learnedSkills.length - 1; i > 0; --i) {
                  if (unit.learnedSkills[i].indexOf("\u63f4\u519b") == -1) continue;
                  skill = unit.learnedSkills[i];
                  target = unit;
                  break;
               }
            }
            if (skill == null && this.leftUnits.size() < this.battleUnits.size()) {
               for (int k = unit.learnedSkills.length - 1; k > 0; --k) {
                  if (unit.learnedSkills[k].indexOf("\u6551\u5175") == -1) continue;
                  for (int j = 0; j < this.battleUnits.size(); ++j) {
                     BattleUnit reserve = (BattleUnit)this.battleUnits.elementAt(j);
                     if (this.leftUnits.indexOf(reserve) != -1) continue;
                     skill = unit.learnedSkills[k];
                     target = unit;
                     break;
                  }
                  break;
               }
            }
            short force = unit.getStat(1, 2);
            short wit = unit.getStat(2, 2);
            // Otherwise a random skill is tried with chance about (2 * wit - force) / (force + wit
            // + 1): force 40 and wit 60 pass 80 of 101 rolls. A support skill drawn this way is
            // dropped.
            if (skill == null && GameScreen.randomInt(0, force + wit) < wit + wit - force && (skill = unit.learnedSkills[GameScreen.randomInt(1, unit.learnedSkills.length - 1)]).indexOf("\u63f4\u519b") != -1) {
               skill = null;
            }
         }
         if (skill != null && skill.indexOf("\u63f4\u519b") != -1 && target == null) {
            // A support skill with no target picks the last enemy below two thirds of its stat 5,
            // or later a random enemy if none is that low.
            for (int i = this.leftUnits.size() - 1; i >= 0; --i) {
               BattleUnit ally;
               if ((ally = (BattleUnit)this.leftUnits.elementAt(i)).getStat(9, 2) < (ally.getStat(5, 2) << 1) / 3) {
                  target = ally;
                  break;
               }
            }
         }
         if (skill != null) {
            int[] cost = unit.calcStats(SkillAction.lookupLevel(skill));
            // A skill the unit cannot afford falls back to a plain attack, under the same cost
            // rule as the party.
            if (unit.getStat(10, 2) < -cost[10] || unit.getStat(9, 2) <= -cost[9]) {
               skill = null;
            }
         }
         SkillAction action;
         if (skill != null) {
            // Tag 29 skills hit a random party member. Others hit the chosen target, and a boss
            // spreads them over the target's whole side on 61 of 101 rolls unless tag 25 is set.
            if (BattleUnit.getTag(GameCanvas2.lookupName(skill), 29) != null) {
               int pick = GameScreen.randomInt(0, this.rightUnits.size() - 1);
               action = new SkillAction(unit, new BattleUnit[]{(BattleUnit)this.rightUnits.elementAt(pick)}, skill, 1);
            } else {
               if (target == null) {
                  target = (BattleUnit)this.leftUnits.elementAt(GameScreen.randomInt(0, this.leftUnits.size() - 1));
               }
               action = new SkillAction(unit, new BattleUnit[]{target}, skill, 1);
               if (unit.boss && GameScreen.randomInt(0, 100) <= 60 && skill != null && BattleUnit.getTag(GameCanvas2.lookupName(skill), 25) == null) {
                  BattleUnit[] targets;
                  if (target.index >= 0) {
                     targets = new BattleUnit[this.rightUnits.size()];
                     this.rightUnits.copyInto(targets);
                  } else {
                     targets = new BattleUnit[this.leftUnits.size()];
                     this.leftUnits.copyInto(targets);
                  }
                  action = new SkillAction(unit, targets, skill, 1);
               }
            }
         } else {
            // Plain attacks hit a random party member; a boss attacks the whole party on 41 of 101
            // rolls.
            int pick = GameScreen.randomInt(0, this.rightUnits.size() - 1);
            action = new SkillAction(unit, new BattleUnit[]{(BattleUnit)this.rightUnits.elementAt(pick)}, null, 0);
            if (unit.boss && GameScreen.randomInt(0, 100) <= 40) {
               BattleUnit[] allTargets = new BattleUnit[this.rightUnits.size()];
               this.rightUnits.copyInto(allTargets);
               action = new SkillAction(unit, allTargets, null, 0);
            }
         }
         this.actionQueue.addElement(action);
      }
      // Everyone has been planned, so the round starts playing and waitCounter counts one more
      // round.
      this.battleRunning = true;
      this.selectingFriend = false;
      this.selectingTarget = false;
      this.multiTarget = false;
      this.battleState = 1;
      ++this.waitCounter;
      return null;
   }

   public final void addUnit(BattleUnit unit) {
      // Units are kept sorted by sprite x: a unit goes before the first one standing further
      // right. Party members go to rightUnits; enemies go into battleUnits and leftUnits at the
      // position found in leftUnits.
      if (unit.index >= 0) {
         int size = this.rightUnits.size();
         int pos = size;
         for (int i = 0; i < size; ++i) {
            BattleUnit other = (BattleUnit)this.rightUnits.elementAt(i);
            if (unit.sprite.worldX < other.sprite.worldX) {
               pos = i;
               break;
            }
         }
         this.rightUnits.insertElementAt(unit, pos);
         return;
      }
      int size = this.leftUnits.size();
      int pos = size;
      for (int i = 0; i < size; ++i) {
         BattleUnit other = (BattleUnit)this.leftUnits.elementAt(i);
         if (unit.sprite.worldX < other.sprite.worldX) {
            pos = i;
            break;
         }
      }
      this.battleUnits.insertElementAt(unit, pos);
      this.leftUnits.insertElementAt(unit, pos);
   }

   private void openItemMenu(String title, OptionMenu optionMenu) {
      // A skill list is never rebuilt here, so refreshes requested after a skill use leave it as
      // it is.
      if (optionMenu != null && optionMenu.title.startsWith("\u65bd\u5c55")) {
         return;
      }
      String[][] tables = null;
      String[][] rows = null;
      boolean includeNone = false;
      if (title.startsWith("\u4f7f\u7528")) {
         tables = new String[][]{GameCanvas2.menuLabels};
      } else if (title.startsWith("\u51fa\u552e")) {
         tables = GameCanvas2.texts[0];
      } else if (title.startsWith("\u88c5\u4e0a")) {
         // For equipment slots the lists come from item tables 2 and up. A table is hidden when
         // another slot already holds an item of that group, and table 2 is hidden when this slot
         // holds one; a none entry is included.
         includeNone = true;
         int memberIdx = Integer.parseInt(TextLine.getFieldWithSeparator(title, 1, 1, "."));
         int slot = Integer.parseInt(TextLine.getFieldWithSeparator(title, 2, 1, "."));
         BattleUnit member = (BattleUnit)this.party.elementAt(memberIdx);
         int[] groups = new int[]{GameCanvas2.findIndex(member.items[0]) >> 8 & 0xFF, GameCanvas2.findIndex(member.items[1]) >> 8 & 0xFF, GameCanvas2.findIndex(member.items[2]) >> 8 & 0xFF};
         int count = GameCanvas2.texts[0].length - 2;
         tables = new String[count][];
         int used = 0;
         // 排除与其他装备栏同类的装备
         for (int i = 0; i < count; ++i) {
            boolean hidden = false;
            for (int j = 0; j < groups.length; ++j) {
               if (i == 0 ? groups[slot] == 2 : i + 2 == groups[j] && j != slot) {
                  hidden = true;
               }
            }
            if (!hidden) {
               tables[used++] = GameCanvas2.texts[0][i + 2];
            }
         }
      } else if (title.startsWith("\u5e26\u9886")) {
         tables = new String[][]{GameCanvas2.texts[0][0]};
      } else if (title.startsWith("\u65bd\u5c55")) {
         int memberIdx = Integer.parseInt(TextLine.getFieldWithSeparator(title, 1, 1, "."));
         BattleUnit member = (BattleUnit)this.party.elementAt(memberIdx);
         // Skill lists show learnedSkills as they are, its first entry acting as the menu id.
         rows = new String[][]{member.learnedSkills};
      }
      if (rows == null) {
         rows = new String[][]{this.inventory.buildLabels(tables, true, includeNone)};
      }
      // Passing an open menu refreshes its rows in place; otherwise a new styled menu is pushed.
      OptionMenu menu = optionMenu;
      if (optionMenu == null) {
         menu = new OptionMenu(title, this);
         this.addMenu(menu);
      }
      menu.setItemsAt(rows, this.panelX + this.panelWidth / 2, 8 + this.panelY, true);
   }

   private void addMenu(OptionMenu optionMenu) {
      // Shared look for item-style lists: style -1, scrolling six rows at a time.
      optionMenu.applyStyle(-1);
      optionMenu.setScrollable(true, 6);
      this.menuStack.addElement(optionMenu);
   }

   /**
    * Digits are right-aligned to end at x, and the sign is dropped. Three digits 7 pixels wide
    * start at x-24, x-16 and x-8. style picks the row of the digit strip.
    */
   public final void drawNumber(Graphics graphics, int value, int x, int y, int style) {
      if (value < 0) {
         value = -value;
      }
      this.numberAnim.srcY = style * this.numberAnim.frameHeight;
      String digits = Integer.toString(value);
      int length = digits.length();
      for (int i = 0; i < length; ++i) {
         this.numberAnim.setFrameCode(digits.charAt(i) - 48);
         this.numberAnim.setPosition(x + (i - length) * (this.numberAnim.frameWidth + 1), y);
         this.numberAnim.paint(graphics);
      }
   }

   private void delNpc(String script) {
      String name = TextLine.getField(script, 0, 1);
      for (int i = this.mapObjects.size() - 1; i >= 0; --i) {
         if (!name.equals(((AnimatedSprite)this.mapObjects.elementAt(i)).label)) continue;
         this.mapObjects.removeElementAt(i);
         return;
      }
   }

   /**
    * The location text is "name tileX tileY frame". sceneBusy is held true during loading to
    * keep paint and keys out.
    */
   private void enterMap(String location, boolean placeHero) {
      // Encounters stay off until the new map's scripts load an enemy table.
      TileMap.currentName = null;
      this.menuStack.removeAllElements();
      this.lastKey = 0;
      this.eventCounter = 0;
      this.sceneBusy = true;
      this.coverColor = 0;
      this.fadeFrames = 16;
      this.fadeMaxFrames = this.fadeFrames;
      this.fadeActive = true;
      String mapName = TextLine.getField(location, 0, 1);
      this.mapObjects.removeAllElements();
      // The sprite list restarts with only the hero at index 0.
      this.mapObjects.addElement(this.hero);
      this.eventLines.removeAllElements();
      System.gc();
      this.gameMap.load(this, mapName);
      // Tile to pixel is (tile << 4) - 8: tile 13,7 gives 200,104, and the fourth word picks the
      // facing frames.
      if (this.hero != null && placeHero) {
         int tileX = Integer.parseInt(TextLine.getField(location, 1, 1));
         int tileY = Integer.parseInt(TextLine.getField(location, 2, 1));
         this.hero.setPosition((tileX << 4) - 8, (tileY << 4) - 8);
         this.hero.facing = Integer.parseInt(TextLine.getField(location, 3, 1));
         this.hero.setFrames(this.hero.frameTable[this.hero.facing]);
      }
      // The camera is centered on the hero: x 200 gives camera x 80.
      this.gameMap.setCameraPosition(this.hero.worldX - 120, this.hero.worldY - 160);
      this.gameMap.dirty = false;
      this.sceneBusy = false;
   }

   private static void drawPanel(Graphics graphics, int x, int y, int width, int height, int[] colors) {
      // Three layers: a filled rounded box, then two outlines inset 1 and 2 pixels in the next two
      // colors.
      graphics.setColor(colors[0]);
      graphics.fillRoundRect(x, y, width, height, 6, 6);
      graphics.setColor(colors[1]);
      graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 6, 6);
      graphics.setColor(colors[2]);
      graphics.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 6, 6);
   }

   // 在面板中绘制带 <C=..>、<S=..> 标记和 "/r" 换行的文字，返回放不下的剩余部分
   private static String fillTextBox(Graphics graphics, String text, int x, int y, int width, int height, int[] colors) {
      GameScreen.drawPanel(graphics, x, y, width, height, colors);
      graphics.setColor(colors[3]);
      // The text area is inset 4 pixels on each side and starts 5 pixels down; it always holds at
      // least one line.
      int textHeight = height - 8;
      int textWidth = width - 8;
      int top = y + 5;
      int left = x + 4;
      if (text != null && text.length() > 0) {
         Font font = graphics.getFont();
         int lineHeight = font.getHeight();
         if (textHeight < lineHeight) {
            textHeight = lineHeight;
         }
         int breakLength = "/r".length();
         int length = text.length();
         int pos = 0;
         String openColor = "";
         int startColor = graphics.getColor();
         // Lines are font height plus 4 pixels apart, and drawing stops at the first line that
         // would pass the bottom.
         for (int lineY = top; pos < length && lineY + lineHeight <= top + textHeight; lineY += lineHeight + 4) {
            int lineEnd;
            if ((lineEnd = text.indexOf("/r", pos)) == -1) {
               lineEnd = text.length();
            }
            int charX = left;
            for (; pos < lineEnd; ++pos) {
               // "<S=n>" skips n widths of a fixed wide character, "<C=hex>" sets the color and
               // "</C>" restores the starting color; any other "<" is drawn as text.
               while (pos < lineEnd && text.charAt(pos) == '<') {
                  String rest;
                  if ((rest = text.substring(pos)).startsWith("<S=")) {
                     String tag = rest.substring(0, rest.indexOf(">") + 1);
                     charX += Integer.parseInt(tag.substring(3, tag.length() - 1)) * font.charWidth('\u5b57');
                     pos += tag.length();
                     continue;
                  }
                  if (rest.startsWith("<C=")) {
                     String tag = rest.substring(0, rest.indexOf(">") + 1);
                     graphics.setColor(Integer.parseInt(tag.substring(3, tag.length() - 1), 16));
                     pos += tag.length();
                     openColor = tag;
                     continue;
                  }
                  if (!rest.startsWith("</C>")) {
                     break;
                  }
                  graphics.setColor(startColor);
                  openColor = null;
                  pos += 4;
               }
               if (pos >= lineEnd) {
                  break;
               }
               char c = text.charAt(pos);
               int charWidth = font.charWidth(c);
               // A character that would pass the right edge ends the line; the next line resumes
               // at it, so long lines wrap.
               if (charX + charWidth > left + textWidth) {
                  break;
               }
               // Characters above 0xFF are drawn 2 pixels higher than narrower ones.
               graphics.drawChar(c, charX, lineY + (c > '\u00ff' ? 0 : 2) + 1, Graphics.TOP | Graphics.LEFT);
               charX += charWidth;
            }
            // The "/r" break is skipped only when the line ended there rather than by wrapping.
            if (pos == lineEnd) {
               pos += breakLength;
            }
         }
         if (pos < length) {
            // The leftover text keeps the color tag still open, so the next page keeps its color.
            return new StringBuffer(String.valueOf(openColor == null ? "" : openColor)).append(text.substring(pos)).toString();
         }
         return null;
      }
      return null;
   }

   public final int addItem(String item, int amount, boolean announce) {
      if (item == null) {
         return 0;
      }
      // Only the first word names the item, and silver is kept in its own field, not in the
      // inventory.
      String name = TextLine.getField(item, 0, 1);
      int result = 0;
      if ("\u767d\u94f6".equals(name)) {
         // Spending more silver than is held is refused with a notice and -1; otherwise the new
         // total is returned.
         if (this.silver + amount < 0) {
            this.showMessage("<PD>.\u94f6\u5b50\u4e0d\u591f.");
            return -1;
         }
         this.silver += amount;
         result = this.silver;
      } else {
         result = this.inventory.increment(name, amount);
         // A negative result from the inventory means the item is unknown and shows a notice.
         if (result < 0) {
            this.showMessage(new StringBuffer("<PD>.\u9053\u5177").append(name).append("\u4e0d\u5b58\u5728.").toString());
         }
      }
      // Only gains are announced, and only when announce is set.
      if (announce && amount > 0) {
         this.showMessage(new StringBuffer("<PD>.\u83b7").append(amount).append(name).append(".").toString());
      }
      return result;
   }

   private void drawUnitInfo(Graphics graphics, BattleUnit unit) {
      if (unit == null) {
         return;
      }
      // Four tabs 40 pixels wide sit above a 160 by 130 body; the selected tab has no bottom edge,
      // so it joins the body.
      int x = this.tabX;
      int left = x;
      int top = this.tabY + this.tabHeight + 1;
      for (int i = 0; i < this.menuLabels.length; ++i) {
         graphics.setColor(7365122);
         graphics.fillRect(x, this.tabY + this.tabSlantCurrent, this.tabWidth, this.tabHeight - this.tabSlantCurrent + 1);
         for (int j = 0; j < this.tabSlantCurrent; ++j) {
            graphics.drawLine(x + this.tabSlant - j, this.tabY + j, x + this.tabWidth, this.tabY + j);
         }
         graphics.setColor(10978387);
         graphics.drawLine(x + this.tabSlant, this.tabY, x + this.tabWidth, this.tabY);
         graphics.drawLine(x + this.tabWidth, this.tabY, x + this.tabWidth, this.tabY + this.tabHeight);
         if (i != this.selectedLabel) {
            graphics.drawLine(x + this.tabWidth, this.tabY + this.tabHeight, x, this.tabY + this.tabHeight);
         }
         graphics.drawLine(x, this.tabY + this.tabHeight, x, this.tabY + this.tabSlantCurrent);
         graphics.drawLine(x, this.tabY + this.tabSlantCurrent, x + this.tabSlant, this.tabY);
         if (i != this.selectedLabel) {
            graphics.setColor(13748626);
         } else {
            graphics.setColor(16776960);
         }
         graphics.drawString(this.menuLabels[i], x + 4, this.tabY + 3, Graphics.TOP | Graphics.LEFT);
         x += this.tabWidth;
      }
      graphics.setColor(7365122);
      graphics.fillRect(left, top, 160, 130);
      graphics.setColor(10978387);
      graphics.drawLine(left, top, left, top + 130);
      graphics.drawLine(left + 160, top, left + 160, top + 130);
      graphics.drawLine(left, top + 130, left + 160, top + 130);
      if (this.selectedLabel == 0) {
         graphics.drawLine(left, top + 70, left + 160, top + 70);
         graphics.drawLine(left + 39, top + 70, left + 39, top + 130);
         graphics.setColor(16777215);
         graphics.drawString(unit.label, left + 4, top + 7, Graphics.TOP | Graphics.LEFT);
         graphics.drawString(new StringBuffer("\u7b49\u7ea7\uff1a").append(unit.getStat(0, 2)).toString(), left + 4, top + 27, Graphics.TOP | Graphics.LEFT);
         graphics.drawString(new StringBuffer("\u6b66\u529b\uff1a").append(unit.getStat(1, 2)).toString(), left + 80, top + 7, Graphics.TOP | Graphics.LEFT);
         graphics.drawString(new StringBuffer("\u667a\u529b\uff1a").append(unit.getStat(2, 2)).toString(), left + 80, top + 27, Graphics.TOP | Graphics.LEFT);
         if (unit.index >= 0) {
            // Party members see the experience still needed: levelThresholds[level] *
            // speedScale[index] / 100 - experience, so 200, 120 and 150 give 90. Enemies show stat
            // 8 instead.
            graphics.drawString(new StringBuffer("\u4e0b\u7ea7\uff1a").append(BattleUnit.levelThresholds[unit.getStat(0, 2)] * BattleUnit.speedScale[unit.index] / 100 - unit.experience).append("\u7ecf\u9a8c").toString(), left + 4, top + 47, Graphics.TOP | Graphics.LEFT);
         } else {
            graphics.drawString(new StringBuffer("\u7ecf\u9a8c\uff1a").append(unit.getStat(8, 2)).append("\u70b9").toString(), left + 4, top + 47, Graphics.TOP | Graphics.LEFT);
         }
         // The weapon name is the text before ":", with its tags listed beside it.
         String[] traits = BattleUnit.getTags(unit.weaponName);
         graphics.drawString(unit.weaponName == null ? "\u65e0" : unit.weaponName.substring(0, unit.weaponName.indexOf(":")), left + 20, top + 80, Graphics.TOP | Graphics.HCENTER);
         graphics.drawString("\u7279\u6027", left + 20, top + 100, Graphics.TOP | Graphics.HCENTER);
         for (int i = 0; i < traits.length; ++i) {
            graphics.drawString(traits[i], left + 42, top + 74 + i * 17, Graphics.TOP | Graphics.LEFT);
         }
         return;
      }
      if (this.selectedLabel == 1) {
         graphics.setColor(16777215);
         graphics.drawString(new StringBuffer("\u7edf\u7387\uff1a").append(unit.getStat(4, 2)).toString(), left + 4, top + 8, Graphics.TOP | Graphics.LEFT);
         graphics.drawString(new StringBuffer("\u5175\u529b\uff1a").append(unit.getStat(9, 2)).append("/").append(unit.getStat(5, 2)).toString(), left + 4, top + 8 + 18, Graphics.TOP | Graphics.LEFT);
         graphics.drawString(new StringBuffer("\u8ba1\u8c0b\uff1a").append(unit.getStat(10, 2)).append("/").append(unit.getStat(6, 2)).toString(), left + 4, top + 8 + 36, Graphics.TOP | Graphics.LEFT);
         graphics.drawString(new StringBuffer("\u5175\u79cd\u653b\u51fb\uff1a").append(unit.getStat(11, 2)).toString(), left + 4, top + 8 + 54, Graphics.TOP | Graphics.LEFT);
         graphics.drawString(new StringBuffer("\u5175\u79cd\u9632\u5fa1\uff1a").append(unit.getStat(12, 2)).toString(), left + 4, top + 8 + 72, Graphics.TOP | Graphics.LEFT);
         graphics.drawString(new StringBuffer("\u6218\u6597\u901f\u5ea6\uff1a").append(unit.calcSpeed()).toString(), left + 4, top + 8 + 90, Graphics.TOP | Graphics.LEFT);
         return;
      }
      if (this.selectedLabel == 2) {
         graphics.drawLine(left, top + 80, left + 160, top + 80);
         graphics.drawLine(left + 40, top + 80, left + 40, top + 130);
         graphics.setColor(16777215);
         // The first three items entries are the equipment slots; entry 3 is the troop, shown by
         // its first word.
         for (int i = 0; i < unit.items.length - 1; ++i) {
            graphics.drawString(unit.items[i], left + 15, top + 12 + i * 21, Graphics.TOP | Graphics.LEFT);
         }
         String troop = unit.items[3];
         graphics.drawString("\u5175\u79cd", left + 6, top + 98, Graphics.TOP | Graphics.LEFT);
         graphics.drawString(TextLine.getField(troop, 0, 1), left + 52, top + 98, Graphics.TOP | Graphics.LEFT);
         return;
      }
      if (this.selectedLabel == 3) {
         graphics.setColor(16777215);
         String[] skills = unit.learnedSkills;
         for (int i = 0; i < skills.length - 1; ++i) {
            // Skills from entry 1 on fill three columns 53 pixels wide and rows 18 pixels apart.
            graphics.drawString(skills[i + 1], left + 3 + i % 3 * 53, top + 18 * (i / 3) + 5, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   public final int getGameAction(int keyCode) {
      int action = 0;
      // Soft keys are mapped by hand: -1 to -4 are directions, -5 and -7 both give FIRE, and -6
      // gives none. Number keys use the Canvas mapping, and other codes give 0.
      switch (keyCode) {
         case -1: {
            action = Canvas.UP;
            break;
         }
         case -2: {
            action = Canvas.DOWN;
            break;
         }
         case -3: {
            action = Canvas.LEFT;
            break;
         }
         case -4: {
            action = Canvas.RIGHT;
            break;
         }
         case -5:
         case -7: {
            action = Canvas.FIRE;
            break;
         }
         case -6: {
            action = 0;
            break;
         }
         default: {
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
               action = super.getGameAction(keyCode);
               break;
            }
            action = 0;
         }
      }
      return action;
   }

   public final synchronized void pointerPressed(int x, int y) {
      this.pointerX = x;
      this.pointerY = y;
      // Each new touch drops the old path, so the next map tap builds a new one.
      this.touchHandler.distances = null;
      this.pointerPending = true;
      this.pointerHeld = true;
   }

   public final synchronized void pointerReleased(int x, int y) {
      // Releasing stops the held touch and the held key, but a map walk already under way
      // continues until its path ends.
      this.pointerPending = false;
      this.lastKey = 0;
   }

   public final synchronized void pointerDragged(int x, int y) {
      // A drag further than 16 pixels (x + y distance) counts as a fresh tap at the new point: 10
      // right and 8 down is 18.
      if (Math.abs(x - this.pointerX) + Math.abs(y - this.pointerY) > 16) {
         this.pointerPressed(x, y);
         this.pointerReleased(x, y);
      }
   }

   public final void clearPointer() {
      this.pointerPending = false;
      this.pointerHeld = false;
      this.touchHandler.distances = null;
   }

   private static boolean inRect(int px, int py, int x, int y, int w, int h) {
      // Both edges are included, so the box covers w + 1 by h + 1 pixels.
      if (px >= x && px <= x + w && py >= y && py <= y + h) {
         return true;
      }
      return false;
   }
}
