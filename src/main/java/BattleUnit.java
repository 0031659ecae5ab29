import javax.microedition.lcdui.Graphics;

public final class BattleUnit extends AnimatedSprite implements Runnable {
  final int index;
  int stepSize = 4;
  int stepSizeY = 4;
  int experience;
  static String[] attrLabels;
  /**
   * Each row is [base, equipment]. Rows 15 to 24 are scratch slots, written just before a weapon
   * or item tag is read, so percent tags scale the value just computed.
   */
  final short[][] stats = new short[25][2];
  private String[] defaultItems = { "\u65E0", "\u65E0", "\u65E0", "\u65E0" };
  /**
   * items shares the defaultItems array object, so slot writes change both.
   */
  String[] items = defaultItems;
  boolean busy;
  String weaponName;
  boolean boss;
  String[] learnedSkills = { "0" };
  private byte[][] dropRules;
  AnimatedSprite sprite;
  private boolean inBattle = false;
  private int offsetX;
  private int offsetY;
  private AnimatedSprite target;
  private byte[][] levelTable;
  private short[] baseStats;
  static short[][] unitStats;
  static int[][] unitSkills;
  static byte[][][] unitLevels;
  static byte[][][] unitDrops;
  static String[] unitNames;
  private static int fearTurns;
  int[] skillIds = null;
  public boolean stunned = false;
  static int[] levelThresholds;
  /**
   * Indexed by non-negative index, which must stay below 9.
   */
  static final int[] speedScale = { 100, 106, 94, 95, 95, 95, 95, 95, 95 };
  private String moveCommand;
  private int[][] moveTargets = new int[4][2];
  String status;
  private static String[] statusNames = { "\u653B\u51FB", "\u9632\u5FA1", "\u901F\u5EA6", "\u8BA1\u8C0B\u4F24\u5BB3\u51CF\u5C11",
      "\u6DF7\u4E71", "\u6D41\u8A00", "\u53CD\u95F4" };
  private int statusTurns = 0;
  int flashTimer;
  boolean acted;
  private int damageCap = 999;
  private int hpChange;
  private int popTimer;
  private AnimatedSprite statusSprite;
  boolean turnOver;
  private String popText;
  private int animTick;

  public BattleUnit(int i) {
    statusSprite = new AnimatedSprite();
    index = i;
    i = Math.abs(index);

    // Parse unit name, check for boss flag
    String unitName = unitNames[i];
    String bossPrefix = "BOSS:";
    if (unitName != null && unitName.startsWith(bossPrefix)) {
      boss = true;
      unitName = unitName.substring(bossPrefix.length());
    }
    label = unitName;
    baseStats = unitStats[i];
    dropRules = unitDrops[i];
    skillIds = unitSkills[i];

    // Load level/exp table for unit
    if (index >= 0) {
      levelTable = unitLevels[index];
    } else if (dropRules != null) {
      // A negative index learns every dropRules skill at once and silently; tables are read at
      // Math.abs(index).
      for (int i2 = 0; i2 < dropRules.length; i2++) {
        String skillLine = SkillAction.levels[dropRules[i2][0]][0];
        learnSkill(skillLine.substring(0, skillLine.indexOf(" ")), false);
      }
    }

    // Initialize base stats
    for (i = 0; (i < baseStats.length) && i < 9; i++) {
      setStat(i, 0, baseStats[i]);
    }

    // Set damage cap from stats
    if (baseStats.length > 9) {
      damageCap = baseStats[9];
    }

    // Find weapon name from inventory
    short weaponId;
    // A base of -1 in stat 3 leaves weaponName null, so every weapon tag reads 0.
    if ((weaponId = getStat(3, 0)) != -1) {
      weaponName = GameCanvas2.labels[weaponId];
    }

    // Equip starting items
    for (i = 0; i < skillIds.length; i++) {
      int bankId;
      // The top byte of each skill id selects a bank, and only bank 0 entries are equipped. The
      // low three bytes index GameCanvas2.texts, so 0x00020103 reads texts[2][1][3].
      if ((bankId = skillIds[i] >> 24) == 0) {
        int i4 = skillIds[i] & 0xFFFFFF;
        setEquip(TextLine.getField(GameCanvas2.texts[(i4 >> 16) & 0xFF][(i4 >> 8) & 0xFF][i4 & 0xFF], 0, 1), -1);
      }
    }

    // Set initial HP = max HP
    setStat(9, 0, getStat(5, 2));
    // Set initial MP = max MP
    setStat(10, 0, getStat(6, 2));

    // Apply experience curve scaling based on unit type
    if (index >= 0) {
      // Experience needed for the starting level: levelThresholds[level-1] * speedScale[index] / 100
      short level = getStat(0, 0);
      int scaledExp = (levelThresholds[level - 1] * speedScale[index]) / 100;
      // Experience starts at 0, so with strictly rising thresholds this lands on the starting
      // level. No level-table rows are added; only dropRules skills up to that level are learned,
      // without a message.
      gainExp(scaledExp, false);
    }
  }

  public final short getStat(int statIdx, int which) {
    switch (which) {
      case 0:
      case 1:
        return stats[statIdx][which];
      default:
        // Combined base + equipment value, plus status modifiers
        short total = (short) (stats[statIdx][0] + stats[statIdx][1]);

        // Check status effects for bonuses/penalties
        if (status != null) {
          switch (statIdx) {
            case 11: // Attack stat
              if (status.startsWith(statusNames[0])) {
                total = (short) (total + calcStatValue(status, 11));
              }
              break;
            case 12: // Defense stat
              if (status.startsWith(statusNames[1])) {
                total = (short) (total + calcStatValue(status, 12));
              }
              break;
            case 13: // Speed stat
              if (status.startsWith(statusNames[2])) {
                total = (short) (total + calcStatValue(status, 13));
              }
              break;
          }
        }
        return total;
    }
  }

  public final void setStat(int i, int j, short k) {
    // Note: j is ignored, always writes the base value
    stats[i][0] = k;
  }

  // Gain experience and check for level up
  public final void gainExp(int exp, boolean showMessage) {
    experience += exp;
    // Scans from the top threshold down. Below the first threshold k ends at -1, level 0 is
    // requested, and levelUpUnit ignores it.
    int k = levelThresholds.length;

    // Check from highest to lowest level threshold
    for (k--; k >= 0; k--) {
      // levelThresholds[k] * speedScale[index] / 100
      if (experience >= (levelThresholds[k] * speedScale[index]) / 100) {
        break;
      }
    }

    // k is now the level index (0-based), add 1 for actual level
    int j1 = k + 1;

    // Call levelUpUnit to apply stats
    levelUpUnit(j1, showMessage);
  }

  private int levelUpUnit(int k, boolean flag) {
    short oldLevel = getStat(0, 0);
    int i1 = k - oldLevel;
    // Levels never drop and stay within 1..59. A call at the current level still re-checks
    // dropRules.
    if ((i1 < 0) || (k <= 0) || (k >= 60)) {
      return 0;
    }

    setStat(0, 0, (short) k);
    if (i1 != 0)
    {
      // Going from level 8 to 10 adds levelTable rows 2 and 3 to the base of stats 4, 5 and 6.
      for (int j1 = 0; j1 < i1; j1++)
      {
        // level table index: previous level + j1 - 6 (offset by 6)
        int levelIdx = oldLevel + j1 - 6;
        // Add level table row values to stats 4,5,6 position [0]
        stats[4][0] = (short) (stats[4][0] + levelTable[levelIdx][0]);
        stats[5][0] = (short) (stats[5][0] + levelTable[levelIdx][1]);
        stats[6][0] = (short) (stats[6][0] + levelTable[levelIdx][2]);
      }

      // Any level gain refills HP and MP to the new maxima.
      setStat(9, 0, getStat(5, 2));
      setStat(10, 0, getStat(6, 2));
    }

    // Check dropRules for skills to learn at this level
    if (dropRules != null)
    {
      for (int k1 = 0; k1 < dropRules.length; k1++)
      {
        byte byte0 = dropRules[k1][1];
        // Every rule at or below the current level is re-offered. learnSkill drops known skills,
        // so only new ones show a message.
        if (stats[0][0] >= byte0)
        {
          // Extract skill name from levels table
          String s = SkillAction.levels[dropRules[k1][0]][0];
          s = s.substring(0, SkillAction.levels[dropRules[k1][0]][0].indexOf(" "));
          learnSkill(s, flag);
        }
      }

    }
    if (flag && (i1 > 0))
      GameScreen.instance.showMessage("<PD>." + label + "\u5347\u7EA7\u4E86.");
    return i1;
  }

  public final void changeHp(int hpDelta) {
    if (GameCanvas2.checkSeedA()) {
      return;
    }

    // Save whether unit was at 0 HP before the change
    boolean wasDead = getStat(9, 2) == 0;

    // Damage: apply weapon modifier, sleep cancel and stun reduction
    if (hpDelta < 0)
    {
      // Store the raw damage in slot 15, then add the weapon modifier for it
      setStat(15, 0, (short)hpDelta);
      // Slot 15 holds the raw negative damage, so a weapon tag like "<15 50%>" scales it. With -40
      // the tag gives (-2000+99)/100 = -19, so hpDelta becomes -59.
      int k2 = calcStatValue(weaponName, 15);
      hpDelta += k2;

      // Cancel sleep
      if ("\u7761\u7720".equals(status))
      {
        applyEffect("\u89E3\u9664");
      }

      // Apply stun reduction
      if (stunned)
      {
        // Examples: -10/3 = -3, while -2/3 = 0 is raised to -1, so a hit always costs at least 1.
        hpDelta /= 3;
        if (hpDelta == 0)
          hpDelta = -1;
      }

      // Force hpDelta to remain negative
      if (hpDelta >= 0)
        hpDelta = -1;
    }

    int k1 = getStat(9, 2);
    int i2 = k1 + hpDelta;
    int newHp = getStat(5, 2);

    if (i2 > newHp)
      i2 = newHp;
    else if (i2 < 0)
      i2 = 0;

    // At 0 HP the first item whose tag 25 matches this value restores 30% of max HP (100 becomes
    // 30). The slot then becomes the empty marker.
    if (i2 == 0)
    {
      flashTimer = 9;
      for (int j1 = 0; j1 < items.length; j1++)
      {
        String s3 = GameCanvas2.lookupName(items[j1]);
        if ("\u81EA\u52A8\u590D\u6d3b".equals(getTag(s3, 25)))
        {
          i2 = (newHp * 30) / 100;
          items[j1] = "\u65E0";
          GameScreen.instance.showMessage("<PD>." + label + "\u81EA\u52A8\u590D\u6d3b.");
          break;
        }
      }

    }
    // Positive means HP was lost; paint picks the number style from this sign.
    hpChange = getStat(9, 2) - i2;
    if (GameScreen.instance.inBattle)
      popTimer = 6;
    if (hpChange != 0)
      setStat(9, 0, (short)i2);

    if ((hpDelta > 0) && (getStat(9, 2) == newHp) && (index >= 0) && (!GameScreen.instance.inBattle))
      GameScreen.instance.showMessage("<PD>." + label + "\u5175\u529B\u5DF2\u8FBE\u4E0A\u9650.");

    // If unit was dead and now has HP > 0, add it back to the battle
    if (wasDead && getStat(9, 2) > 0 && GameScreen.instance.inBattle)
    {
      flashTimer = 9;
      GameScreen.instance.addUnit(this);
    }
  }

  public final void learnSkill(String s, boolean flag) {
    // Add new skill to learned skills array
    String[] as1 = new String[learnedSkills.length + 1];
    int i1 = 0;
    for (int k1 = 0; k1 < learnedSkills.length; k1++)
    {
      // A known skill leaves the list unchanged.
      if (learnedSkills[k1].equals(s))
        return; // Skill already known
      as1[k1] = learnedSkills[k1];
    }

    as1[learnedSkills.length] = s;

    // Sort skills by level order from SkillAction.levels
    String[] as2 = new String[as1.length];
    as2[i1++] = as1[0]; // Base skill first
    // Skill 0 stays first; the others follow the order of the first SkillAction.levels row each
    // prefixes.
    for(int l1 = 0; l1 < SkillAction.levels.length; l1++)
    {
      for(int i3 = 1; i3 < as1.length; i3++)
      {
        if(SkillAction.levels[l1][0].startsWith(as1[i3]))
        {
          as2[i1++] = as1[i3];
        }
      }

    }

    learnedSkills = as2;
    if (flag)
      GameScreen.instance.showMessage("<PD>." + label + "\u5B66\u4F1A" + s + ".");
  }

  public final void startAction(int x, int y) {
    // Create sprite for battle animation
    sprite = new AnimatedSprite();
    sprite.setPosition(x, y);
    sprite.frameTable = GameCanvas2.frameGroups[Math.abs(index) + 1];
    sprite.setFrames(sprite.frameTable[0]);
    sprite.centered = true;
    inBattle = true;
    busy = false;
  }

  public final void reset() {
    // Reset all battle state
    inBattle = false;
    acted = false;
    sprite = null;
    setEquip(null, 0);
    status = null;
  }

  public final void move(int direction) {
    int dx = 0;
    int dy = 0;
    target = null;

    switch(direction)
    {
    case 1: // '\001'
      // maxFrames holds the facing row. The first press only turns the unit; a second press in the
      // same direction moves it.
      if(maxFrames == 0)
      {
        nextFrame();
        dy = -stepSizeY;
      }
      else
      {
        maxFrames = 0;
        setFrames(frameTable[maxFrames]);
      }
      break;

    case 2: // '\002'
      if(maxFrames == 2)
      {
        nextFrame();
        dx = -stepSize;
      }
      else
      {
        maxFrames = 2;
        setFrames(frameTable[maxFrames]);
      }
      break;

    case 5: // '\005'
      if(maxFrames == 3)
      {
        nextFrame();
        dx = stepSize;
      }
      else
      {
        maxFrames = 3;
        setFrames(frameTable[maxFrames]);
      }
      break;

    case 6: // '\006'
      if(maxFrames == 1)
      {
        nextFrame();
        dy = stepSizeY;
      }
      else
      {
        maxFrames = 1;
        setFrames(frameTable[maxFrames]);
      }
      break;

    case 8: // '\b'
      // Check for NPC interaction
      GameScreen.instance.lastKey = 0;
      target = GameScreen.instance.findNpcAt(worldX + offsetX - 3, worldY + offsetY - 8, 6, 8);
      // Interaction probes a 6x8 box centred on x, one step ahead using the offset of the last
      // step.
      if(target != null)
      {
        GameScreen.instance.showMessage(target.tag);
        GameScreen.instance.battleFlag = true;
      }
      return;
    }

    int i = dy;
    int j = dx;
    BattleUnit lq = this;
    lq.offsetX = j;
    lq.offsetY = i;
    int newX = lq.worldX + j;
    int newY = lq.worldY + i;

    boolean nobstruction;
    // Without a camera the unit never moves.
    if(lq.camera == null)
    {
      nobstruction = false;
    }
    else if(GameScreen.instance.findNpcAt(newX - 3, newY - 8, 6, 8) != null)
    {
      // Bumped into an NPC: interact with it instead of moving
      GameScreen.instance.clearPointer();
      lq.move(8);
      GameScreen.instance.clearPointer();
      nobstruction = false;
    } else
    {
      int i3 = newY - 8;
      int j3 = newX - 7;
      // The top 16 pixels of the map are never enterable.
      if(i3 < 16)
      {
        nobstruction = false;
      } else if(lq.camera == null)
      {
        nobstruction = true;
      } else
      {
        int i4 = j3 + 14;
        int j4 = i3 + 8;
        if(j3 < 0 || i4 > lq.camera.pixelWidth || i3 < 0 || j4 > lq.camera.pixelHeight)
        {
          nobstruction = false;
        } else
        {
          // Probe points near the bottom of the unit's box
          lq.moveTargets[0][0] = j3 + 3;
          lq.moveTargets[0][1] = j4;
          lq.moveTargets[1][0] = i4 - 3;
          lq.moveTargets[1][1] = j4;
          lq.moveTargets[2][0] = j3 + 3;
          lq.moveTargets[2][1] = j4 - 3;
          lq.moveTargets[3][0] = i4 - 3;
          lq.moveTargets[3][1] = j4 - 3;
          nobstruction = true;
          for(int k4 = 0; k4 < lq.moveTargets.length; k4++)
          {
            int i5 = lq.moveTargets[k4][0] >> 4;
            int j5 = lq.moveTargets[k4][1] >> 4;
            int tile = lq.camera.getTile(i5, j5);
            int i6 = -1;
            int j6 = -1;
            if(tile > 0)
            {
              // Tile ids past tileCount encode a variant. For tileCount 100, tile 113 gives l5 12,
              // variant 2, base 2, which becomes attribute id 3 after l5++.
              int l5 = tile - 1;
              if(l5 >= lq.camera.tileCount)
              {
                i6 = (l5 - lq.camera.tileCount) % 5;
                l5 = (l5 - lq.camera.tileCount) / 5;
              }
              byte a1[][] = lq.camera.tileAttributes;
              l5++;
              // Find the collision shape assigned to this tile
              findShape:
              for(int k6 = 0; k6 < a1.length; k6++)
              {
                for(int l6 = 1; l6 < a1[k6].length; l6++)
                {
                  if(l5 == a1[k6][l6] && a1[k6][0] >= 0 && a1[k6][0] <= 8)
                  {
                    j6 = a1[k6][0];
                    break findShape;
                  }
                }
              }
            }

            int ai[];
            switch(j6)
            {
            case 0: // '\0'
              ai = null;
              break;

            case 1: // '\001'
              ai = rotateRect(-8, -8, 8, 8, i6);
              break;

            case 2: // '\002'
              ai = rotateRect(0, -8, 8, 8, i6);
              break;

            case 3: // '\003'
              ai = rotateRect(-8, 0, 8, 8, i6);
              break;

            case 4: // '\004'
              ai = rotateRect(0, 0, 8, 8, i6);
              break;

            case 5: // '\005'
              ai = rotateRect(-8, -8, 16, 8, i6);
              break;

            case 6: // '\006'
              ai = rotateRect(-8, -8, 8, 16, i6);
              break;

            case 7: // '\007'
              ai = rotateRect(0, -8, 8, 16, i6);
              break;

            case 8: // '\b'
              ai = rotateRect(-8, 0, 16, 8, i6);
              break;

            default:
              // Empty or unlisted tile blocks the whole cell
              ai = rotateRect(-8, -8, 16, 16, -1);
              break;
            }
            // Only the bottom 6 pixels of the 14-pixel-wide box are tested. Shape rects are
            // relative to the tile centre, hence tile*16 + 8.
            if(ai != null && AnimatedSprite.intersects(j3, j4 - 6, 14, 6, ai[0] + (i5 << 4) + 8, ai[1] + (j5 << 4) + 8, ai[2], ai[3]))
            {
              nobstruction = false;
              break;
            }
          }
        }
      }
      if(nobstruction)
      {
        // fearTurns is static, so any unit's steps count it down from the 100 set in applyEffect.
        if(fearTurns > 0 && --fearTurns == 0)
        {
          GameScreen.instance.showMessage("<PD>\u9047\u654C\u51CF\u534A\u6548\u679C\u6D88\u5931");
        }
        lq.camera.moveCamera(newX, newY - lq.frameHeight / 2, lq.stepSize, lq.stepSizeY);
        lq.setPosition(newX, newY);
      } else
      {
        GameScreen.instance.clearPointer();
      }
    }
    // turnOver is set whenever the probe finds the position free, including a turn with zero
    // offset. Otherwise battleFlag is raised.
    if(nobstruction)
    {
      turnOver = true;
      return;
    }
    GameScreen.instance.battleFlag = true;
  }

  /**
   * Moves a rect given relative to a tile centre for variant i1. 0 mirrors x, 1 mirrors y, 3
   * mirrors both, and 2 and 4 swap the axes. Example: (0,-8,8,8) under variant 0 becomes
   * (-8,-8,8,8).
   */
  private static int[] rotateRect(int i, int j, int k, int l, int i1)
  {
    switch(i1)
    {
    default:
      return (new int[] {
        i, j, k, l
      });

    case 0: // '\0'
      return (new int[] {
        -i - k, j, k, l
      });

    case 1: // '\001'
      return (new int[] {
        i, -j - l, k, l
      });

    case 2: // '\002'
      return (new int[] {
        j, -i - k, l, k
      });

    case 3: // '\003'
      return (new int[] {
        -i - k, -j - l, k, l
      });

    case 4: // '\004'
      return (new int[] {
        -j - l, i, l, k
      });
    }
  }

  public final void paint(Graphics g)
  {
    // animTick advances only at 0 HP because of the short-circuit, giving 2 ticks shown and 2
    // hidden.
    if(inBattle)
    {
      // Blink while at 0 HP (alternate every 2 ticks)
      if (getStat(9, 2) > 0 || animTick++ / 2 % 2 == 0)
        sprite.paint(g);
      if (flashTimer > 0)
      {
        flashTimer--;
      }
      if (sprite.frameCursor != 0)
      {
        sprite.nextFrame();
      }
      String s = status;
      if (s != null)
      {
        int icon = 89;
        if (s.startsWith(statusNames[5]))
        {
          icon = 79;
        }
        else if (s.startsWith(statusNames[6]))
        {
          icon = 79;
        }
        else if (s.startsWith(statusNames[4]))
        {
          icon = 87;
        }
        else if (s.startsWith(statusNames[3]))
        {
          icon = 86;
        } else {
          // Checks run in order, so a speed change overrides the defense icon and defense
          // overrides attack.
          int i1 = calcStatValue(s, 11);
          int j1 = calcStatValue(s, 12);
          int k1 = calcStatValue(s, 13);
          if (i1 > 0) {
            icon = 80;
          } else if (i1 < 0) {
            icon = 83;
          }
          if (j1 > 0) {
            icon = 81;
          } else if (j1 < 0) {
            icon = 84;
          }
          if (k1 > 0) {
            icon = 82;
          }
          else if (k1 < 0) {
            icon = 85;
          }
        }
        statusSprite.frameTable = GameCanvas2.frameGroups[icon];
        statusSprite.setFrames(statusSprite.frameTable[statusSprite.maxFrames]);
        statusSprite.animate = true;
        statusSprite.centered = true;
        statusSprite.setPosition(sprite.worldX + 12, sprite.worldY);
        statusSprite.paint(g);
      }
      if (popTimer > 0)
      {
        popTimer--;
        if (hpChange != 0)
        {
          int dir = 1;
          if (hpChange > 0) {
            dir = 2;
          }
          GameScreen.instance.drawNumber(g, hpChange, sprite.worldX, (sprite.worldY - 28) + 2 * popTimer, dir);
        }
        if (popText != null)
        {
          // popTimer is already decremented, so the colour runs 0xAAAAAA + 5*0x0B0B0B = 0xE1E1E1
          // down to 0xAAAAAA. Anchor 33 is HCENTER|BOTTOM.
          g.setColor(11184810 + popTimer * 723723);
          g.drawString(popText, sprite.worldX, (sprite.worldY - 16) + 2 * popTimer, 33);
          if (popTimer == 0)
          {
            popText = null;
          }
        }
      }
    }
    else
    {
      super.paint(g);
    }
  }

  public final boolean handleCommand(TextLine line, String command, String arg)
  {
    if("talkTo".equals(command))
    {
      String s2 = TextLine.getField(arg, 0, 1);
      TextLine.getField(arg, 1, 1);
      String name = null;
      char c1 = s2.charAt(0);
      if(c1 >= '0' && c1 <= '9')
      {
        int i;
        // Numeric fields are 1-based column/row pairs. "3 5 7 2 script" checks tiles (2,4) and
        // (6,1); the first non-numeric field starts the script.
        for(i = 0; (c1 = (name = TextLine.getField(arg, i, 1)).charAt(0)) >= '0' && c1 <= '9'; i += 2)
        {
          String x_col = TextLine.getField(arg, i + 1, 1);
          int tx = Integer.parseInt(name) - 1;
          int ty = Integer.parseInt(x_col) - 1;
          // The tile tested lies three step offsets ahead of the unit, or its own tile once
          // line.done is set.
          int unitTx = (worldX + 3 * offsetX) >> 4;
          int unitTy = (worldY + 3 * offsetY) >> 4;
          if(line.done)
          {
            unitTx = worldX >> 4;
            unitTy = (worldY - 1) >> 4;
          }
          if(unitTx == tx && unitTy == ty)
          {
            int j1;
            for(j1 = i + 2; (c1 = (name = TextLine.getField(arg, j1, 1)).charAt(0)) >= '0' && c1 <= '9'; j1 += 2);
            GameScreen.instance.runScript(TextLine.skipWords(arg, j1));
            return true;
          }
        }

        return false;
      }
      if(target != null && s2.equals(target.label))
      {
        GameScreen.instance.runScript(arg.substring(s2.length() + 1));
        return true;
      }
    } else
    if("move".equals(command))
    {
      // run() consumes this string on its own thread.
      moveCommand = arg;
      if(moveCommand != null)
      {
        (new Thread(this)).start();
        return true;
      }
    } else
    if("on".equals(command))
    {
      return handleCommand(line, "talkTo", arg);
    }
    return false;
  }

  /**
   * One command character per 40 ms frame, paused while a fade runs. Lowercase letters step the
   * unit and uppercase letters pan the camera by two steps. The first other character, or the end
   * of the command, ends the walk and runs the rest as a script.
   */
  public final void run() {
    String s = moveCommand;
    GameScreen.instance.visible = false;
    GameScreen.instance.clearPointer();
    do {
      if (!GameScreen.instance.fadeActive) {
        // The end of the path ends the walk too, with nothing left to run.
        char c = s.length() > 0 ? s.charAt(0) : 0;
        s = s.length() > 0 ? s.substring(1) : s;
        if ('d' == c) {
          move(6);
        }
        else if ('u' == c) {
          move(1);
        }
        else if ('l' == c) {
          move(2);
        }
        else if ('r' == c) {
          move(5);
        }
        else if ('D' == c) {
          camera.setCameraTile(camera.cameraX, camera.cameraY + 2 * stepSizeY);
        }
        else if ('U' == c) {
          camera.setCameraTile(camera.cameraX, camera.cameraY - 2 * stepSizeY);
        }
        else if ('L' == c) {
          camera.setCameraTile(camera.cameraX - 2 * stepSize, camera.cameraY);
        }
        else if ('R' == c) {
          camera.setCameraTile(camera.cameraX + 2 * stepSize, camera.cameraY);
        }
        else {
          camera.dirty = false;
          GameScreen.instance.refresh();
          GameScreen.instance.visible = true;
          GameScreen.instance.runScript(s);
          return;
        }
      }
      GameScreen.instance.refresh();
      try {
        Thread.sleep(40L);
      }
      catch (Exception exception) {
      }
    }
    while (true);
  }

  public final void useItem(BattleUnit lg, String s) {
    String s1 = s;
    String tag = getTag(s1, 25);
    if (("\u590D\u6D3B".equals(tag)) || (getStat(9, 2) > 0)) {
      if (s1 == null) {
        s1 = s;
      }
      int[] ai = calcStats(s1);
      // HP (slot 9) is skipped here and applied through changeHp, so clamping, revival and the
      // popup apply.
      for (int k = 0; k < ai.length && k < stats.length; k++) {
          if (k != 9)
            stats[k][0] += ai[k];
      }

      int maxMp = getStat(6, 2);
      int currentMp = getStat(10, 2);
      if (currentMp > maxMp)
        stats[10][0] = (short)maxMp;
      else if (currentMp < 0) {
          stats[10][0] = 0;
      }

      changeHp(ai[9]);
      if (tag != null) {
        int i1 = GameCanvas2.findIndex(tag);
        // Tags from bank 1 are run as a skill by lg against this unit. Other tags become effects
        // with the tag 26 chance (default 100).
        if (((i1 >> 16) & 0xFF) == 1) {
          int damage = lg.skillAttack(this, GameCanvas2.texts[(i1 >> 16) & 0xFF][(i1 >> 8) & 0xFF][i1 & 0xFF]);
          changeHp(damage);
        } else {
          int j1 = 100;
          String tagPart = getTag(s1, 25);
          String tagPartStr = getTag(s1, 26);
          if (tagPartStr != null) {
            j1 = Integer.parseInt(tagPartStr);
          }
          if ((tag != null) && (GameScreen.randomInt(0, 100) <= j1)) {
            applyEffect(tagPart);
          }
        }
      }
    }
  }

  /**
   * Tags look like "<9 120>"; getTag(s, 9) gives "120". The space keeps "<1 " from matching "<12
   * ". A missing ">" takes the rest of the string.
   */
  public static String getTag(String s, int tagId) {
    if (s == null) {
      return null;
    }
    String searchStr = new StringBuffer().append("<").append(tagId).append(" ").toString();
    String endStr = ">";
    String result = null;
    int startIdx = s.indexOf(searchStr);
    int endIdx = s.indexOf(endStr, startIdx + searchStr.length());
    if (startIdx != -1) {
      if (endIdx == -1) {
        endIdx = s.length();
      }
      result = s.substring(startIdx + searchStr.length(), endIdx);
    }
    return result;
  }

  public static String[] getTags(String entity) {
    String[] labels = new String[attrLabels.length];
    int idx = 0;
    // Loop through all stat types, skip indices 26 and 29
    for (int i = 0; i < attrLabels.length; i++) {
      // Tag 26 is a chance and tag 29 marks an offensive skill; neither is listed as an attribute.
      if (i == 26 || i == 29) {
        continue;
      }
      String tagValue = getTag(entity, i);
      if (tagValue != null) {
        // Check for percentage symbol
        int percentIdx = tagValue.indexOf("%");
        if (percentIdx != -1) {
          // "50%11" is shown as "50%".
          tagValue = tagValue.substring(0, percentIdx + 1);
        }
        String label;
        // Parse based on value pattern
        if (tagValue.length() == 0) {
          label = attrLabels[i];
        } else {
          char firstChar = tagValue.charAt(0);
          if ((firstChar >= '0') && (firstChar <= '9')) {
            label = attrLabels[i] + "+" + tagValue;
          } else {
            label = attrLabels[i] + tagValue;
          }
        }
        labels[idx++] = label;
      }
    }
    String[] result = new String[idx];
    System.arraycopy(labels, 0, result, 0, idx);
    return result;
  }

  public final void setEquip(String s, int k)
  {
    if(s != null)
    {
      if(k == -1)
      {
        int i1 = GameCanvas2.findIndex(s);
        // Ids with a non-zero bank or middle byte fill the first empty slot of 0..2, else slot 0.
        // All others go to slot 3.
        if(((i1 >> 16) & 0xff) != 0 || ((i1 >> 8) & 0xff) != 0)
        {
          k = 0;
          for(int js = 0; js < 3; js++)
          {
            if(items[js].equals("\u65E0"))
            {
              k = js;
              break;
            }
          }

        } else
        {
          k = 3;
        }
      }
      // The replaced item returns to the inventory only for non-negative indexes.
      if(index >= 0)
      {
        GameScreen.instance.addItem(items[k], 1, false);
      }
      items[k] = s;
    }
    // The equipment column is rebuilt from all slots, then current HP and MP are cut to the new
    // maxima.
    int ai[][] = new int[items.length][];
    for(int l = 0; l < items.length; l++)
    {
      if(items[l] != null)
      {
        ai[l] = calcStats(GameCanvas2.lookupName(items[l]));
      }
    }

    for(int i1 = 0; i1 < stats.length; i1++)
    {
      int j1 = 0;
      for(int k1 = 0; k1 < ai.length; k1++)
      {
        if(ai[k1] != null)
        {
          j1 += ai[k1][i1];
        }
      }

      stats[i1][1] = (short)j1;
    }

    short tmp1 = getStat(5, 2); // HP
    if(getStat(9, 0) > tmp1)
    {
      setStat(9, 0, tmp1);
    }
    tmp1 = getStat(6, 2); // MP
    if(getStat(10, 0) > tmp1)
    {
      setStat(10, 0, tmp1);
    }
  }

  public final int[] calcStats(String s)
  {
    int ai[] = new int[stats.length];
    for(int k = 0; k < ai.length; k++)
    {
      ai[k] = calcStatValue(s, k);
    }

    return ai;
  }

  private int calcStatValue(String s, int k)
  {
    String s1;
    if((s1 = getTag(s, k)) != null)
    {
      int l = s1.indexOf("%");
      if(l != -1)
      {
        int i1 = k;
        if(s1.length() > l + 1)
        {
          i1 = Integer.parseInt(s1.substring(l + 1));
        }
        // The percent is taken of stat i1's base + equipment and rounded up for positive values.
        // "50%" on a total of 15 gives (750+99)/100 = 8. "50%5" reads stat 5 instead of stat k.
        return ((stats[i1][0] + stats[i1][1]) * Integer.parseInt(s1.substring(0, l)) + 99) / 100;
      }
      return Integer.parseInt(s1);
    }
    return 0;
  }

  public final void update()
  {
    if(getStat(9, 2) > 0)
    {
      int k = 0;
      for(int l = 0; l < items.length; l++)
      {
        String s = GameCanvas2.lookupName(items[l]);
        // Slot 24 holds max HP, so "<24 10%>" on an item regenerates 10% of max per turn.
        setStat(24, 0, getStat(5, 2));
        k += calcStatValue(s, 24);
      }

      if(k > 0)
      {
        changeHp(k);
      }
    }
    if(statusTurns != 0)
    {
      // A negative count never reaches 0 here, so that status lasts until cleared.
      statusTurns--;
      if("\u6D41\u8A00".equals(status))
      {
        // Only an exact statusNames[5] status drains 10% of current HP; 95 HP loses 9.
        changeHp(-(getStat(9, 2) * 10) / 100);
      }
      if(statusTurns == 0)
      {
        status = null;
      }
    }
  }

  private void applyEffect(String s)
  {
    if("\u4FA6\u5BDF".equals(s))
    {
      GameScreen.instance.shopUnit = this;
      return;
    }
    if("\u9047\u654C\u51CF\u534A".equals(s))
    {
      fearTurns = 100;
      GameScreen.instance.showMessage("<PD>" + "\u72B6\u6001\uFF1A\u9047\u654C\u51CF\u534A");
      return;
    }
    if("\u64A4\u9000".equals(s))
    {
      if(GameScreen.instance.inBattle)
      {
        if(GameScreen.instance.hasBlockingMenu())
        {
          GameScreen.instance.showMessage("<PD>" + ".\u64A4\u9000\u5931\u8D25.");
        } else
        {
          GameScreen.instance.showMessage("<PD>" + ".\u64A4\u9000\u6210\u529F.");
          GameScreen.instance.battleWaiting = true;
        }
      }
      return;
    }
    // Clears when s starts with the first marker, contains the revive marker, or prefixes the
    // second marker plus the current status.
    if(s != null && (s.startsWith("\u89E3\u9664") || s.indexOf("\u590D\u6D3B") != -1 || ("\u53BB\u9664" + status).startsWith(s)))
    {
      status = null;
      return;
    }
    String s2 = TextLine.getField(s, 1, 1);
    boolean flag = false;
    for(int k = 0; k < statusNames.length; k++)
    {
      if(s.startsWith(statusNames[k]))
      {
        flag = true;
      }
    }

    if(!flag)
    {
      return;
    }
    if(s2 != null)
    {
      // The chance field drops its last character, so "30%" reads 30.
      int l = Integer.parseInt(s2.substring(0, s2.length() - 1));
      if(GameScreen.randomInt(0, 100) > l)
      {
        return;
      }
    }
    // An existing status blocks any new one.
    if(status != null)
    {
      return;
    }
    s2 = TextLine.getFieldWithSeparator(s, 0, 1, ":");
    String s1 = TextLine.getFieldWithSeparator(s, 1, 1, ":");
    // Default is 4 turns, statusNames[5] never expires and statusNames[6] lasts 1 turn.
    statusTurns = 4;
    if(s2.equals(statusNames[5]))
    {
      statusTurns = -1;
    } else
    if(s2.equals(statusNames[6]))
    {
      statusTurns = 1;
    }
    if(s1 != null)
    {
      int i1 = -1;
      if(s1.startsWith("+"))
      {
        s1 = s1.substring(1);
      }
      if(s2.equals(statusNames[0]))
      {
        i1 = 11;
      } else
      if(s2.equals(statusNames[1]))
      {
        i1 = 12;
      } else
      if(s2.equals(statusNames[2]))
      {
        i1 = 13;
      }
      // Stat statuses are rewritten to "name:<11 value>" (or 12, 13), so getStat reads the bonus
      // through calcStatValue. The "+" is stripped because Integer.parseInt is given the bare
      // number.
      s = s2 + ":<" + i1 + " " + s1 + ">";
    }
    status = s;
  }

  /**
   * Speed is stat 13 + stat 4 / 3 (30 + 45/3 = 45). Slot 19 lets a weapon percent tag scale it.
   */
  public final int calcSpeed()
  {
    int k = getStat(13, 2) + getStat(4, 2) / 3;
    setStat(19, 0, (short)k);
    k += calcStatValue(weaponName, 19);
    return k;
  }

  /**
   * Hit chance in percent is 60 + 30*(20*a/b + (a-b))/20, where a is this unit's speed and b is
   * the target's. Equal speeds give 90. Speeds 60 vs 40 give 60 + 30*(30+20)/20 = 135, which
   * always hits. A miss shows its text over the target.
   */
  public final int attack(BattleUnit lg, boolean flag) {
    // Hit chance calculated
    int hitRate = 60 + (30 * (20 * calcSpeed() / lg.calcSpeed() + (calcSpeed() - lg.calcSpeed())) / 20);

    // check if hit
    if (GameScreen.randomInt(0, 100) > hitRate) {
      lg.popText = "\u8EB2\u907F";
      lg.popTimer = 6;
      return 0;
    }

    // Damage scales with current HP, capped by max HP and damageCap
    setStat(20, 0, (short)(getStat(5, 2) - getStat(9, 2))); // missing HP = max HP - current HP
    int currentHp = getStat(9, 2); // Get current HP from stat 9
    int maxHp = getStat(5, 2); // Get max HP from stat 5
    int effectiveHp;
    // Slot 20 holds missing HP, so "<20 50%>" at 60/100 adds 20, giving 80 before the max and
    // damageCap limits.
    if (currentHp + calcStatValue(weaponName, 20) < maxHp) {
      effectiveHp = currentHp + calcStatValue(weaponName, 20);
    } else {
      effectiveHp = maxHp;
    }
    if (effectiveHp > damageCap) {
        effectiveHp = damageCap;
    }

    // The product is computed in long so atk*stat1*effectiveHp*10*(40+diff) can exceed int before
    // the division. Example: 50*20*80*10*40 / (6000*40*40) = 3.
    int criticalThreshold = (int)((long)getStat(11, 2) * getStat(1, 2) * effectiveHp * 10L * (40+(getStat(4, 2) - lg.getStat(4, 2)))/(6000*lg.getStat(12, 2) * 40));

    criticalThreshold = criticalThreshold * GameScreen.randomInt(90, 110) / 100;

    // Critical hit check (random)
    if (flag) {
      // Crit chance in percent is 10 plus half the speed lead, plus weapon tag 17.
      int i5 = 10 + (calcSpeed() - lg.calcSpeed()) / 2;
      setStat(17, 0, (short)i5);
      i5 += calcStatValue(weaponName, 17);
      if(GameScreen.randomInt(0, 100) < i5)
      {
        popText = "\u4F1A\u5FC3";
        popTimer = 6;
        criticalThreshold += criticalThreshold/2; // Critical hit bonus (+50%)
      }
    }

    // Apply damage (negative value indicates damage)

    setStat(18, 0, (short)(criticalThreshold));
    int finalDamage = criticalThreshold + calcStatValue(weaponName, 18);
    if (finalDamage <= 0) {
      finalDamage = 1;
    }
    return -finalDamage; // Return damage value (negative indicates damage)
  }

  public final int skillAttack(BattleUnit lg, String s)
  {
    if(getTag(s, 29) != null)
    {
      int l = 100;
      String s1 = getTag(s, 26);
      if(s1 != null)
      {
        l = Integer.parseInt(s1);
      }
      // Success chance scales tag 26 (default 100) by the stat 2 and level differences. Equal
      // stats give 100*50*15/50/15 = 100.
      int k2 = (l * (50 + (getStat(2, 2) - lg.getStat(2, 2)))) * (15 + (this.getStat(0, 2) - lg.getStat(0, 2))) / 50 / 15;
      setStat(21, 0, (short)k2);
      k2 += calcStatValue(weaponName, 21);
      setStat(23, 0, (short)k2);
      k2 += calcStatValue(lg.weaponName, 23);
      // A skill with the default chance of 100 never misses.
      if(GameScreen.randomInt(0, 100) > k2 && l != 100)
      {
        lg.popText = "\u56DE\u907F";
        lg.popTimer = 6;
        return 0;
      }
      s1 = getTag(s, 25);
      if(s1 != null)
      {
        lg.applyEffect(s1);
      }
      s1 = getTag(s, 9);
      if(s1 != null)
      {
        int i2 = Integer.parseInt(s1);
        // Damage from tag 9: 100 base with stat 2 ahead by 6 gives 100*66/60 = 110, then a 90-110%
        // roll, then the level factor.
        i2 = (i2 * (60 + (getStat(2, 2) - lg.getStat(2, 2)))) / 60;
        i2 = i2 * GameScreen.randomInt(90, 110) / 100;
        i2 = (i2 * (40 + (getStat(0, 2) - lg.getStat(0, 2)))) / 40;
        setStat(22, 0, (short)i2);
        i2 += calcStatValue(weaponName, 22);
        // Targets whose status starts with statusNames[3] take 30% more.
        if(lg.status != null && lg.status.startsWith(statusNames[3]))
        {
          i2 += (i2 * 30) / 100;
        }
        // Damage is returned negative and is at least 1.
        if(i2 >= 0)
        {
          i2 = -1;
        }
        return i2;
      }
    } else
    {
      int k = 0;
      String s2 = getTag(s, 25);
      // Dead targets are affected only by the tag value this line compares against.
      if("\u590D\u6D3B".equals(s2) || lg.getStat(9, 2) > 0)
      {
        if(s2 != null)
        {
          lg.applyEffect(s2);
        }
        int[] ai = calcStats(s);
        if(ai[9] != 0)
        {
          // Healing amount: ai[9]=70 with stat 2 at 35 gives 35, then a 90-110% roll, plus 2 per
          // level. At level 10 that is 55.
          k = (ai[9] * getStat(2, 2)) / 70;
          k = (k * GameScreen.randomInt(90, 110)) / 100;
          k += 2 * getStat(0, 0);
          setStat(16, 0, (short)k);
          k += calcStatValue(weaponName, 16);
          return k;
        }
      }
      return 0;
    }
    return 0;
  }
}
