/*
 * Builds every resource file the game reads from the tables in this class. ini.lib holds the item,
 * stratagem, trait, unit, shop, level and tile-shape data; ani.dat holds images, parts and frame
 * groups; native.lib and map.lib are keyed archives of PNGs and tile grids; msg.lib holds each
 * map's scripts; five full-screen pictures are plain files. main sets the output folder first,
 * then calls each writer in turn. Each writer builds its bytes in memory through a
 * DataOutputStream and hands them to write. All art comes from png as one filled colour.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources, in their plainest working form, into the folder given as the first
 * argument (the build's classes folder). The build runs it before the tests. Formats: see
 * GameCanvas2.loadIni, loadImages, openResource and TileMap. Art is a flat-colour placeholder of
 * the size and frame layout the code assumes.
 */
public final class MakeResources {
   /**
    * Set by main before any writer runs; write resolves every file name against it.
    */
   private static File out;

   // texts[0]: troops, consumables, the none list, weapons, armour, accessories.
   private static final String[][] ITEMS = {
      {"步兵 100两 <11 10><12 10><13 10>", "弓兵 200两 <11 13><12 8><13 12>", "骑兵 300两 <11 15><12 12><13 16>"},
      {"伤药 20两 <9 100>", "大伤药 60两 <9 300>", "复活丹 100两 <25 复活><9 50%5>", "兵粮丸 50两 <27 ><9 80>",
       "回气丹 40两 <10 20>", "清心丸 30两 <25 解除>", "火药 40两 <29 ><9 -60><30 61>", "避兽香 30两 <28 ><25 遇敌减半>",
       "侦察令 30两 <29 ><25 侦察>", "撤退符 30两 <25 撤退>"},
      {"无"},
      {"铁剑 100两 <1 5>", "青龙刀 500两 <1 12><11 3>"},
      {"皮甲 80两 <5 50>", "铁甲 300两 <5 120><12 3>"},
      {"玉佩 200两 <6 20><24 5%>", "护身符 150两 <25 自动复活>", "兵书 <2 5>"}
   };

   // texts[1]: one list a stratagem, [definition, cost].
   private static final String[][] SKILLS = {
      {"火计 <29 ><9 -80><30 61>", "<10 -10>"},
      {"落石 <29 ><9 -120><26 80><30 65>", "<10 -16>"},
      {"治疗 <9 70><30 69>", "<10 -8>"},
      {"回生 <25 复活><9 40><30 73>", "<10 -20>"},
      {"激励 <25 攻击:+10><30 77>", "<10 -6>"},
      {"坚守 <25 防御:+10><30 77>", "<10 -6>"},
      {"疾行 <25 速度:+10><30 77>", "<10 -6>"},
      {"挫锐 <29 ><25 攻击:-10><30 61>", "<10 -6>"},
      {"破防 <29 ><25 防御:-10><30 61>", "<10 -6>"},
      {"迟滞 <29 ><25 速度:-10><30 61>", "<10 -6>"},
      {"破胆 <29 ><25 计谋伤害减少><30 61>", "<10 -8>"},
      {"乱敌 <29 ><25 混乱><26 90><30 65>", "<10 -10>"},
      {"谣言 <29 ><25 流言><30 65>", "<10 -10>"},
      {"离间 <29 ><25 反间><30 65>", "<10 -10>"},
      {"探查 <29 ><25 侦察>", "<10 -2>"},
      {"先发 <29 ><9 -50><25 第一个攻击><30 61>", "<10 -5>"},
      {"援军 <9 100>", "<10 -10>"},
      {"救兵 <9 60>", "<10 -10>"},
      {"安神 <25 解除><30 69>", "<10 -5>"},
      {"退兵 <25 撤退>", "<10 -5>"}
   };

   /**
    * Each trait is a label, a colon and a tag, and column 3 of UNIT_STATS picks one of them by
    * position.
    */
   private static final String[] TRAITS = {"勇猛:<18 20%>", "神算:<22 30%>", "仁德:<16 20%>", "坚韧:<15 -30%>"};

   // Units 0-6 are the party (关平 a guest whose equipment is fixed), 7-13 the enemies.
   private static final String[] UNIT_NAMES = {"关羽", "张飞", "刘备", "赵云", "诸葛亮", "周仓", "BOSS:关平",
      "黄巾兵", "黄巾贼", "弓手", "BOSS:张角", "妖道", "山贼", "BOSS:吕布"};

   /**
    * Position matters: the tag numbers in the item and stratagem strings line up with these
    * places, as <9 100> on medicine does with 兵力 at 9 and the <10 ...> costs with 计谋 at 10.
    */
   private static final String[] ATTR_LABELS = {"等级", "武力", "智力", "特性", "统率", "兵力上限", "计谋上限", "白银", "经验",
      "兵力", "计谋", "兵种攻击", "兵种防御", "速度", "备用", "受伤", "治疗", "会心", "伤害", "速度", "残兵", "命中", "计谋伤害",
      "闪避", "恢复", "效果", "几率", "全体", "战斗外", "敌方"};

   // level, force, wit, trait, command, max troops, max 计谋, silver, experience, damage cap
   private static final int[][] UNIT_STATS = {
      {6, 95, 70, 0, 90, 400, 60, 0, 0, 999},
      {6, 98, 40, 0, 80, 420, 30, 0, 0, 999},
      {6, 75, 80, 2, 85, 380, 80, 0, 0, 999},
      {6, 96, 70, 0, 88, 400, 40, 0, 0, 999},
      {6, 40, 100, 1, 70, 300, 120, 0, 0, 999},
      {6, 80, 60, -1, 60, 350, 60, 0, 0, 999},
      {6, 85, 60, 3, 75, 360, 40, 0, 0, 999},
      {4, 50, 30, -1, 40, 150, 20, 15, 30, 999},
      {5, 60, 40, -1, 50, 200, 30, 30, 600, 999},
      {6, 60, 50, -1, 60, 500, 40, 30, 60, 999},
      {8, 70, 90, 1, 70, 800, 30, 200, 300, 999},
      {5, 40, 80, -1, 50, 200, 80, 20, 40, 999},
      {5, 65, 20, -1, 45, 220, 0, 25, 35, 999},
      {20, 200, 60, 0, 150, 5000, 0, 0, 0, 999}
   };

   // chance << 24 | group << 16 | list << 8 | entry: chance 0 is worn from the start, more is a drop.
   private static final int[][] UNIT_ITEMS = {
      {0x000000, 0x000301}, {0x000002}, {0x000001, 0x000500}, {0x000002}, {0x000001}, {0x000000}, {0x000000},
      {0x000000, 30 << 24 | 0x000100}, {0x000000, 100 << 24 | 0x000100}, {0x000001}, {0x000002, 50 << 24 | 0x000102},
      {0x000000}, {0x000000, 20 << 24 | 0x000300}, {0x000002}
   };

   // [stratagem list in texts[1], level it is learned at]
   private static final int[][][] UNIT_SKILL_RULES = {
      {{0, 6}, {4, 6}, {15, 6}, {1, 8}, {3, 9}},
      {{7, 6}, {8, 6}, {12, 6}, {19, 6}},
      {{2, 6}, {3, 6}, {5, 6}, {18, 6}, {6, 6}},
      {{9, 6}},
      {{10, 6}, {11, 6}, {13, 6}, {14, 6}},
      {{9, 6}, {10, 6}, {11, 6}, {13, 6}, {14, 6}},
      {{0, 6}},
      {},
      {{0, 1}},
      {{16, 1}, {17, 1}, {1, 1}},
      {{0, 1}, {11, 1}, {16, 1}},
      {{12, 1}, {13, 1}, {17, 1}},
      {},
      {}
   };

   // Shop 0 sells these texts ids.
   private static final int[] SHOP = {0x000100, 0x000101, 0x000102, 0x000103, 0x000104, 0x000105, 0x000106, 0x000107,
      0x000108, 0x000109, 0x000001, 0x000002, 0x000300, 0x000400, 0x000401, 0x000501};

   /** Panel fill, outer line, inner line, text. */
   private static final int[] PANEL_COLORS = {0x706102, 0xA78453, 0xD1C892, 0xFFFFFF};

   /** Frames in ynpc0.png and ynpc1.png. */
   private static final int NPC_FRAMES_A = 20;
   /**
    * Both counts go into ini.lib and also set the NPC sheet widths in native.lib at 24 pixels a
    * frame, so one change keeps the data and the images in step.
    */
   private static final int NPC_FRAMES_B = 27;

   // Tiles of ychip0.png: 1 grass, 2 wall, 3 tree, 4 floor, 5 rock, 6 water. Row 0 lists the
   // walkable tiles; the others give a tile a partly solid shape; unlisted tiles are solid.
   private static final int[][] TILE_SHAPES = {{0, 1, 4}, {5, 3}, {1, 5}};

   // Map cells: '#' wall, '.' grass, '_' floor, 'T' tree, 'o' rock, '~' water.
   private static final String[] CXF = {
      "####################",
      "#..................#",
      "#..T............T..#",
      "#..................#",
      "#..................#",
      "#..................#",
      "#..................#",
      "#.....__________...#",
      "#..................#",
      "#..................#",
      "#..................#",
      "#.......#..........#",
      "#..................#",
      "#......o.....~~~...#",
      "#..................#",
      "#..................#",
      "#..................#",
      "#..................#",
      "#..................#",
      "#..................#",
      "#..................#",
      "#...........__.....#",
      "#..................#",
      "####################"
   };

   /**
    * Sixteen by 21 cells of floor inside a wall; script positions count from 1, so the exit on 8 2
    * is the floor cell at zero-based column 7, just inside the top wall.
    */
   private static final String[] CXG = {
      "################",
      "#______________#",
      "#______________#",
      "#______________#",
      "#______________#",
      "#______________#",
      "#______________#",
      "#______________#",
      "#______________#",
      "#______________#",
      "#______________#",
      "#______________#",
      "#______________#",
      "#______________#",
      "#______________#",
      "#______________#",
      "#______________#",
      "#______________#",
      "#______________#",
      "#______________#",
      "################"
   };

   // The story: each map's scripts, run in order on every entry.
   private static final String[] CXF_MSG = {
      "addNPC 商人 3 10 5 <PD>.欢迎光临.",
      "talkTo 商人 selMenu# 买 卖 住宿 离开 #shop 0 #sell #Dialog .住宿.20 #Dialog <PD>.慢走.",
      "addNPC 老人 5 3 2 0",
      "talkTo 老人 run move dd.DialogF 很久以前,这里是一个宁静的村庄./r后来黄巾贼四处作乱,/r请你们去平定他们. CoverColor 60000000 setFrame 1 wait rest 10",
      "addNPC 道士 93E 17 5 <PD>.贫道有礼了.",
      "talkTo 道士 selMenu* 修炼 传送 离开 *testGetThing 伤药 -1 getThing 伤药 -1 setLVL 5 9 <5 50> 3 rest 20 Dialog <PD>.修炼完成. *getThing 白银 -10 moveTo 13 7 *delCtrl 1 Dialog <PD>.宝箱已重新装满.",
      "if !1 addNPC 宝箱 2T 5 9 0",
      "talkTo 宝箱 if !1 getThing 白银 500 getThing 伤药 2 addCtrl 1 delNPC 宝箱",
      "if !2 addNPC 贼 4 15 9 <PD>.站住!",
      "talkTo 贼 if !2 fight 0708 wait Dialog <PD>.胜利. addCtrl 2 delNPC 贼",
      "talkTo 9 12 if<S> 3 Dialog <PD>.石碑上什么也没有. end <S>else delFriend 5 addFriend 6 addSkill 关平 落石 addCtrl 3",
      "on 13 22 switchMap cxg 8 3 1",
      "wait Dialog <PD>.欢迎来到村庄.",
      "loadEnemy 0 2 20 4 23 -1 -1 2 15 8 23 1 1 15 15 19 23 6 6"
   };

   /**
    * The if !5 and if !6 guards keep the general and the scout only until their fights set those
    * flags; the last line links back to cxf at 13 21.
    */
   private static final String[] CXG_MSG = {
      "addNPC 王 6 6 8 <PD>.你终于来了.",
      "talkTo 王 Dialog <PD>.天下太平了. addCtrl 255",
      "if !5 addNPC 将军 7 4 10 <PD>.来战!",
      "talkTo 将军 if !5 fight 0910 delFighter 1 setFightWait 2 wait addFighter 1 Dialog <PD>.援兵到. addCtrl 5 delNPC 将军",
      "if !6 addNPC 探子 8 12 12 0",
      "talkTo 探子 if !6 fight 11 setFightWait 1 wait Dialog <PD>.妖道逃走了. cancelFight addCtrl 6 delNPC 探子",
      "addNPC 吕布 10 12 6 <PD>.谁敢与我一战!",
      "talkTo 吕布 fight 13",
      "on 8 2 switchMap cxf 13 21 0"
   };

   /**
    * args[0] must be given; without it main throws before writing anything.
    */
   public static void main(String[] args) throws IOException {
      out = new File(args[0]);
      out.mkdirs();
      writeIni();
      writeAnimations();
      // These keys are the names looked up in native.lib, and the ynpc widths are 24 pixels times
      // the frame counts written into ini.lib.
      writeArchive("native.lib", new String[]{"flag.png", "shuzi.png", "name.png", "command.png", "ychip0.png", "ynpc0.png", "ynpc1.png"},
            new byte[][]{png(280, 30, 0x3050A0), png(70, 27, 0xFFFFFF), png(280, 24, 0xE0C080), png(392, 16, 0xFFE060),
                  png(128, 16, 0x60A040), png(24 * NPC_FRAMES_A, 32, 0xA06020), png(24 * NPC_FRAMES_B, 32, 0xC08060)});
      writeArchive("map.lib", new String[]{"cxf.map", "cxg.map"}, new byte[][]{map(CXF), map(CXG)});
      writeMessages(new String[]{"cxf", "cxg"}, new String[][]{CXF_MSG, CXG_MSG});
      // Five opaque 240 by 320 pictures, each written as a file of its own.
      String[] pictures = {"ground.png", "z_fm.png", "mt.png", "bx.png", "co.png"};
      int[] colors = {0x507030, 0x802020, 0x203060, 0x206040, 0x604020};
      for (int i = 0; i < pictures.length; ++i) {
         write(pictures[i], png(240, 320, colors[i]));
      }
   }

   private static void writeIni() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      // The file opens with a name string and the short 2.
      data.writeUTF("sanguo2");
      data.writeShort(2);
      writeLists(data, ITEMS);
      writeLists(data, SKILLS);
      writeStrings(data, TRAITS);
      writeStrings(data, UNIT_NAMES);
      writeStrings(data, ATTR_LABELS);
      // One int array per unit, in unit order, packing chance, group, list and entry as described
      // above UNIT_ITEMS.
      data.writeShort(UNIT_ITEMS.length);
      for (int i = 0; i < UNIT_ITEMS.length; ++i) {
         writeInts(data, UNIT_ITEMS[i]);
      }
      data.writeShort(1);
      data.writeShort(1);
      writeInts(data, SHOP);
      // Entry i is 10 * i * i: entry 5 is 250 and entry 59 is 34810.
      int[] thresholds = new int[60];
      for (int i = 0; i < thresholds.length; ++i) {
         thresholds[i] = 10 * i * i;
      }
      writeInts(data, thresholds);
      data.writeShort(UNIT_STATS.length);
      for (int i = 0; i < UNIT_STATS.length; ++i) {
         // Stats are written as shorts, so each must fit in 16 bits; 5000 for the last enemy does.
         writeArray(data, UNIT_STATS[i], 2);
      }
      // Level growth of the party: each level adds 2 command, 20 troops and 3 计谋.
      data.writeShort(7);
      // Each of the 7 party units gets 54 rows of 3 bytes, every row being 2, 20 and 3.
      data.writeShort(3);
      for (int i = 0; i < 7; ++i) {
         data.writeShort(54);
         for (int j = 0; j < 54; ++j) {
            data.write(new byte[]{2, 20, 3});
         }
      }
      data.writeShort(UNIT_SKILL_RULES.length);
      for (int i = 0; i < UNIT_SKILL_RULES.length; ++i) {
         data.writeShort(UNIT_SKILL_RULES[i].length);
         for (int j = 0; j < UNIT_SKILL_RULES[i].length; ++j) {
            // Both numbers are written as bytes, so a list index or level must stay below 128 to
            // keep its sign.
            data.write(new byte[]{(byte)UNIT_SKILL_RULES[i][j][0], (byte)UNIT_SKILL_RULES[i][j][1]});
         }
      }
      // The two NPC frame counts, followed by three zero counts.
      data.writeShort(NPC_FRAMES_A);
      data.writeShort(NPC_FRAMES_B);
      for (int i = 0; i < 3; ++i) {
         data.writeShort(0);
      }
      writeInts(data, PANEL_COLORS);
      // Both tile sets share the shape table.
      data.writeShort(2);
      for (int i = 0; i < 2; ++i) {
         // Each shape row is a count followed by one byte per value.
         data.writeShort(TILE_SHAPES.length);
         for (int j = 0; j < TILE_SHAPES.length; ++j) {
            writeArray(data, TILE_SHAPES[j], 1);
         }
      }
      data.writeShort(0);
      // Two tile sets without foreground tiles.
      data.writeShort(2);
      data.writeShort(0);
      data.writeShort(0);
      write("ini.lib", bytes.toByteArray());
   }

   private static void writeLists(DataOutputStream data, String[][] lists) throws IOException {
      // A count of lists, then each list with its own count and strings.
      data.writeShort(lists.length);
      for (int i = 0; i < lists.length; ++i) {
         writeStrings(data, lists[i]);
      }
   }

   private static void writeStrings(DataOutputStream data, String[] strings) throws IOException {
      // writeUTF stores a 2-byte length and then modified UTF-8, so a string over 65535 encoded
      // bytes throws UTFDataFormatException.
      data.writeShort(strings.length);
      for (int i = 0; i < strings.length; ++i) {
         data.writeUTF(strings[i]);
      }
   }

   private static void writeInts(DataOutputStream data, int[] ints) throws IOException {
      writeArray(data, ints, 4);
   }

   /** A count, then each value as an int, a short or a byte (size 4, 2 or 1). */
   private static void writeArray(DataOutputStream data, int[] values, int size) throws IOException {
      // writeShort and writeByte keep only the low 16 or 8 bits, so 255 written as a byte is the
      // byte 0xFF.
      data.writeShort(values.length);
      for (int i = 0; i < values.length; ++i) {
         if (size == 4) {
            data.writeInt(values[i]);
         } else if (size == 2) {
            data.writeShort(values[i]);
         } else {
            data.writeByte(values[i]);
         }
      }
   }

   /**
    * ani.dat: four images (hero, effects and icons, party, enemies), five parts cut from them, and
    * 98 frame groups. Group 0 walks the hero (up, down, left, right), group id+1 is unit id in
    * battle, the others are effects, markers and status icons.
    */
   private static void writeAnimations() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      // An int and a short, both zero, lead the file.
      data.writeInt(0);
      data.writeShort(0);
      byte[][] images = {png(24, 32, 0x2040E0), png(16, 16, 0xFFD000), png(24, 32, 0x20C040), png(24, 32, 0xE03020)};
      data.writeShort(images.length);
      for (int i = 0; i < images.length; ++i) {
         // Each image is preceded by its byte length as a short.
         data.writeShort(images[i].length);
         data.write(images[i]);
      }
      data.writeShort(0);
      // Parts: image, source x and y, transform, width, height.
      int[][] parts = {{0, 0, 0, 0, 24, 32}, {1, 0, 0, 0, 16, 16}, {2, 0, 0, 0, 24, 32}, {3, 0, 0, 0, 24, 32}, {1, 0, 0, 0, 8, 8}};
      // Each part becomes two ints: image << 24 | (x + 2048) << 12 | (y + 2048), then transform <<
      // 24 | width << 12 | height. The bias of 2048 fits x and y from -2048 to 2047 into 12 bits,
      // so part 4 gives 1 << 24 | 2048 << 12 | 2048, then 8 << 12 | 8.
      int[] index = new int[parts.length * 2];
      for (int i = 0; i < parts.length; ++i) {
         index[i * 2] = parts[i][0] << 24 | (parts[i][1] + 2048) << 12 | (parts[i][2] + 2048);
         index[i * 2 + 1] = parts[i][3] << 24 | parts[i][4] << 12 | parts[i][5];
      }
      writeInts(data, index);
      data.writeShort(0);
      int[][][] groups = new int[98][][];
      // The hero uses the same two frames of part 0, 16 and 15 pixels above the foot, in all four
      // directions.
      int[] walk = {frame(0, -16), frame(0, -15)};
      groups[0] = new int[][]{walk, walk, walk, walk};
      for (int id = 0; id < UNIT_NAMES.length; ++id) {
         // Party units 0 to 6 use part 2 and enemies use part 3, each bobbing 16, 20, 24 and 20
         // pixels up.
         int row = id < 7 ? 2 : 3;
         groups[id + 1] = new int[][]{{frame(row, -16), frame(row, -20), frame(row, -24), frame(row, -20)}};
      }
      // 61, 65, 69, 73 and 77 are the numbers in the <30 ...> tags of the items and stratagems;
      // each effect plays part 1 rising from 16 to 24 pixels.
      int[] effects = {61, 65, 69, 73, 77, 88, 90, 91, 92, 93, 97};
      for (int i = 0; i < effects.length; ++i) {
         groups[effects[i]] = new int[][]{{frame(1, -16), frame(1, -20), frame(1, -24)}};
      }
      // Group 88 is skipped here because the effect loop has already filled it.
      for (int id = 79; id <= 89; ++id) {
         if (id != 88) {
            groups[id] = new int[][]{{frame(4, -40)}};
         }
      }
      data.writeShort(groups.length);
      for (int i = 0; i < groups.length; ++i) {
         // Slots left unfilled are written with a zero count, so the file always lists all 98
         // groups.
         int[][] group = groups[i] == null ? new int[0][] : groups[i];
         data.writeShort(group.length);
         for (int j = 0; j < group.length; ++j) {
            writeInts(data, group[j]);
         }
      }
      write("ani.dat", bytes.toByteArray());
   }

   /** A one-part frame: part row, centred dy pixels above the foot point. */
   private static int frame(int row, int dy) {
      // The part sits from bit 20 up, and x and y are 10-bit fields biased by 512, so frame(0,
      // -16) is 512 << 10 | 496 with x centred at 0.
      return row << 20 | 512 << 10 | (512 + dy);
   }

   /** native.lib and map.lib: a short, the " key offset size" header, then the entries. */
   private static void writeArchive(String name, String[] keys, byte[][] entries) throws IOException {
      StringBuffer header = new StringBuffer();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      for (int i = 0; i < keys.length; ++i) {
         // The offset is the body length before this entry, so offsets count from the start of the
         // body, and the first is 0.
         header.append(" ").append(keys[i]).append(" ").append(body.size()).append(" ").append(entries[i].length);
         body.write(entries[i]);
      }
      // The trailing space ends the last size field.
      header.append(" ");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      data.writeShort(keys.length);
      data.writeUTF(header.toString());
      data.write(body.toByteArray());
      write(name, bytes.toByteArray());
   }

   /** A .map entry: tile count, columns and rows as little-endian shorts, then a byte a cell. */
   private static byte[] map(String[] rows) {
      // A cell's byte is its character's position here: '.' 1, '#' 2, 'T' 3, '_' 4, 'o' 5, '~' 6;
      // any other character gives -1, written as the byte 255.
      String cells = "?.#T_o~";
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // The tile count 255, then the width from the first row and the height from the row count.
      int[] header = {255, rows[0].length(), rows.length};
      for (int i = 0; i < header.length; ++i) {
         // Low byte first, then the high byte.
         bytes.write(header[i] & 0xFF);
         bytes.write(header[i] >> 8);
      }
      for (int row = 0; row < rows.length; ++row) {
         for (int col = 0; col < rows[row].length(); ++col) {
            bytes.write(cells.indexOf(rows[row].charAt(col)));
         }
      }
      return bytes.toByteArray();
   }

   /** msg.lib: a short, the " k name.msg" index, a short 0, then each map's script strings. */
   private static void writeMessages(String[] maps, String[][] scripts) throws IOException {
      StringBuffer index = new StringBuffer();
      for (int i = 0; i < maps.length; ++i) {
         // Each index key is the map's position, which matches the order of the script lists that
         // follow, giving " 0 cxf.msg 1 cxg.msg".
         index.append(" ").append(i).append(" ").append(maps[i]).append(".msg");
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      data.writeShort(maps.length);
      data.writeUTF(index.toString());
      data.writeShort(0);
      for (int i = 0; i < scripts.length; ++i) {
         writeStrings(data, scripts[i]);
      }
      write("msg.lib", bytes.toByteArray());
   }

   private static byte[] png(int width, int height, int rgb) throws IOException {
      // TYPE_INT_RGB has no alpha channel, so every picture is fully opaque.
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      java.awt.Graphics g = image.getGraphics();
      g.setColor(new Color(rgb));
      g.fillRect(0, 0, width, height);
      g.dispose();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ImageIO.write(image, "png", bytes);
      return bytes.toByteArray();
   }

   private static void write(String name, byte[] bytes) throws IOException {
      // Replaces any file of the same name already in the folder.
      FileOutputStream file = new FileOutputStream(new File(out, name));
      file.write(bytes);
      file.close();
   }
}
