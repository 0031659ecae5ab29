import javax.microedition.lcdui.Canvas;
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
  private byte[][] skillRules;
  AnimatedSprite sprite;
  private boolean inBattle = false;
  private int offsetX;
  private int offsetY;
  private AnimatedSprite target;
  private byte[][] levelTable;
  private short[] baseStats;
  static short[][] unitStats;
  static int[][] unitItems;
  static byte[][][] unitLevels;
  static byte[][][] unitSkillRules;
  static String[] unitNames;
  private static int fearTurns;
  int[] itemIds = null;
  public boolean stunned = false;
  static int[] levelThresholds;
  /**
   * Indexed by non-negative index, which must stay below 9.
   */
  static final int[] speedScale = { 100, 106, 94, 95, 95, 95, 95, 95, 95 };
  private String moveCommand;
  private int[][] probes = new int[4][2];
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
    skillRules = unitSkillRules[i];
    itemIds = unitItems[i];

    // Load level/exp table for unit
    if (index >= 0) {
      levelTable = unitLevels[index];
    } else if (skillRules != null) {
      // A negative index learns every skillRules skill at once and silently; tables are read at
      // Math.abs(index).
      for (int rule = 0; rule < skillRules.length; rule++) {
        String skillLine = SkillAction.levels[skillRules[rule][0]][0];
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
    for (i = 0; i < itemIds.length; i++) {
      // The top byte of each item id selects a bank, and only bank 0 entries are equipped. The
      // low three bytes index GameCanvas2.texts, so 0x00020103 reads texts[2][1][3].
      if ((itemIds[i] >> 24) == 0) {
        int textId = itemIds[i] & 0xFFFFFF;
        setEquip(TextLine.getField(GameCanvas2.texts[(textId >> 16) & 0xFF][(textId >> 8) & 0xFF][textId & 0xFF], 0, 1), -1);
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
      // level. No level-table rows are added; only skillRules skills up to that level are learned,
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

  public final void setStat(int statIdx, int which, short value) {
    // Note: which is ignored, always writes the base value
    stats[statIdx][0] = value;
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
    int level = k + 1;

    // Call levelUpUnit to apply stats
    levelUpUnit(level, showMessage);
  }

  private int levelUpUnit(int level, boolean showMessage) {
    short oldLevel = getStat(0, 0);
    int gained = level - oldLevel;
    // Levels never drop and stay within 1..59. A call at the current level still re-checks
    // skillRules.
    if ((gained < 0) || (level <= 0) || (level >= 60)) {
      return 0;
    }

    setStat(0, 0, (short) level);
    if (gained != 0)
    {
      // Going from level 8 to 10 adds levelTable rows 2 and 3 to the base of stats 4, 5 and 6.
      for (int step = 0; step < gained; step++)
      {
        // level table index: previous level + step - 6 (offset by 6)
        int levelIdx = oldLevel + step - 6;
        // Add level table row values to stats 4,5,6 position [0]
        stats[4][0] = (short) (stats[4][0] + levelTable[levelIdx][0]);
        stats[5][0] = (short) (stats[5][0] + levelTable[levelIdx][1]);
        stats[6][0] = (short) (stats[6][0] + levelTable[levelIdx][2]);
      }

      // Any level gain refills HP and MP to the new maxima.
      setStat(9, 0, getStat(5, 2));
      setStat(10, 0, getStat(6, 2));
    }

    // Check skillRules for skills to learn at this level
    if (skillRules != null)
    {
      for (int rule = 0; rule < skillRules.length; rule++)
      {
        byte ruleLevel = skillRules[rule][1];
        // Every rule at or below the current level is re-offered. learnSkill drops known skills,
        // so only new ones show a message.
        if (stats[0][0] >= ruleLevel)
        {
          // Extract skill name from levels table
          String skill = SkillAction.levels[skillRules[rule][0]][0];
          skill = skill.substring(0, SkillAction.levels[skillRules[rule][0]][0].indexOf(" "));
          learnSkill(skill, showMessage);
        }
      }

    }
    if (showMessage && (gained > 0))
      GameScreen.instance.showMessage("<PD>." + label + "\u5347\u7EA7\u4E86.");
    return gained;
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
      hpDelta += calcStatValue(weaponName, 15);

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

    int oldHp = getStat(9, 2);
    int hp = oldHp + hpDelta;
    int maxHp = getStat(5, 2);

    if (hp > maxHp)
      hp = maxHp;
    else if (hp < 0)
      hp = 0;

    // At 0 HP the first item whose tag 25 matches this value restores 30% of max HP (100 becomes
    // 30). The slot then becomes the empty marker.
    if (hp == 0)
    {
      flashTimer = 9;
      for (int slot = 0; slot < items.length; slot++)
      {
        String itemInfo = GameCanvas2.lookupName(items[slot]);
        if ("\u81EA\u52A8\u590D\u6d3b".equals(getTag(itemInfo, 25)))
        {
          hp = (maxHp * 30) / 100;
          items[slot] = "\u65E0";
          GameScreen.instance.showMessage("<PD>." + label + "\u81EA\u52A8\u590D\u6d3b.");
          break;
        }
      }

    }
    // Positive means HP was lost; paint picks the number style from this sign.
    hpChange = getStat(9, 2) - hp;
    if (GameScreen.instance.inBattle)
      popTimer = 6;
    if (hpChange != 0)
      setStat(9, 0, (short)hp);

    if ((hpDelta > 0) && (getStat(9, 2) == maxHp) && (index >= 0) && (!GameScreen.instance.inBattle))
      GameScreen.instance.showMessage("<PD>." + label + "\u5175\u529B\u5DF2\u8FBE\u4E0A\u9650.");

    // If unit was dead and now has HP > 0, add it back to the battle
    if (wasDead && getStat(9, 2) > 0 && GameScreen.instance.inBattle)
    {
      flashTimer = 9;
      GameScreen.instance.addUnit(this);
    }
  }

  public final void learnSkill(String skill, boolean showMessage) {
    // Add new skill to learned skills array
    String[] merged = new String[learnedSkills.length + 1];
    int count = 0;
    for (int i = 0; i < learnedSkills.length; i++)
    {
      // A known skill leaves the list unchanged.
      if (learnedSkills[i].equals(skill))
        return; // Skill already known
      merged[i] = learnedSkills[i];
    }

    merged[learnedSkills.length] = skill;

    // Sort skills by level order from SkillAction.levels
    String[] sorted = new String[merged.length];
    sorted[count++] = merged[0]; // Base skill first
    // Skill 0 stays first; the others follow the order of the first SkillAction.levels row each
    // prefixes.
    for(int row = 0; row < SkillAction.levels.length; row++)
    {
      for(int j = 1; j < merged.length; j++)
      {
        if(SkillAction.levels[row][0].startsWith(merged[j]))
        {
          sorted[count++] = merged[j];
        }
      }

    }

    learnedSkills = sorted;
    if (showMessage)
      GameScreen.instance.showMessage("<PD>." + label + "\u5B66\u4F1A" + skill + ".");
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
    case Canvas.UP:
      // facing is the frameTable row in use. The first press only turns the unit; a second press
      // in the same direction moves it.
      if(facing == 0)
      {
        nextFrame();
        dy = -stepSizeY;
      }
      else
      {
        facing = 0;
        setFrames(frameTable[facing]);
      }
      break;

    case Canvas.LEFT:
      if(facing == 2)
      {
        nextFrame();
        dx = -stepSize;
      }
      else
      {
        facing = 2;
        setFrames(frameTable[facing]);
      }
      break;

    case Canvas.RIGHT:
      if(facing == 3)
      {
        nextFrame();
        dx = stepSize;
      }
      else
      {
        facing = 3;
        setFrames(frameTable[facing]);
      }
      break;

    case Canvas.DOWN:
      if(facing == 1)
      {
        nextFrame();
        dy = stepSizeY;
      }
      else
      {
        facing = 1;
        setFrames(frameTable[facing]);
      }
      break;

    case Canvas.FIRE:
      // Check for NPC interaction
      GameScreen.instance.lastKey = 0;
      target = GameScreen.instance.findNpcAt(worldX + offsetX - 3, worldY + offsetY - 8, 6, 8);
      // Interaction probes a 6x8 box centred on x, one step ahead using the offset of the last
      // step.
      if(target != null)
      {
        GameScreen.instance.showMessage(target.tag);
        GameScreen.instance.forceEvents = true;
      }
      return;
    }

    offsetX = dx;
    offsetY = dy;
    int newX = worldX + dx;
    int newY = worldY + dy;

    boolean free;
    // Without a camera the unit never moves.
    if(camera == null)
    {
      free = false;
    }
    else if(GameScreen.instance.findNpcAt(newX - 3, newY - 8, 6, 8) != null)
    {
      // Bumped into an NPC: interact with it instead of moving
      GameScreen.instance.clearPointer();
      move(Canvas.FIRE);
      GameScreen.instance.clearPointer();
      free = false;
    } else
    {
      int top = newY - 8;
      int left = newX - 7;
      // The top 16 pixels of the map are never enterable.
      if(top < 16)
      {
        free = false;
      } else if(camera == null)
      {
        free = true;
      } else
      {
        int right = left + 14;
        int bottom = top + 8;
        if(left < 0 || right > camera.pixelWidth || top < 0 || bottom > camera.pixelHeight)
        {
          free = false;
        } else
        {
          // Probe points near the bottom of the unit's box
          probes[0][0] = left + 3;
          probes[0][1] = bottom;
          probes[1][0] = right - 3;
          probes[1][1] = bottom;
          probes[2][0] = left + 3;
          probes[2][1] = bottom - 3;
          probes[3][0] = right - 3;
          probes[3][1] = bottom - 3;
          free = true;
          for(int p = 0; p < probes.length; p++)
          {
            int col = probes[p][0] >> 4;
            int row = probes[p][1] >> 4;
            int tile = camera.getTile(col, row);
            int variant = -1;
            int shape = -1;
            if(tile > 0)
            {
              // Tile ids past tileCount encode a variant. For tileCount 100, tile 113 gives attrId
              // 12, variant 2, base 2, which becomes attribute id 3 after attrId++.
              int attrId = tile - 1;
              if(attrId >= camera.tileCount)
              {
                variant = (attrId - camera.tileCount) % 5;
                attrId = (attrId - camera.tileCount) / 5;
              }
              byte attributes[][] = camera.tileAttributes;
              attrId++;
              // Find the collision shape assigned to this tile
              findShape:
              for(int r = 0; r < attributes.length; r++)
              {
                for(int c = 1; c < attributes[r].length; c++)
                {
                  if(attrId == attributes[r][c] && attributes[r][0] >= 0 && attributes[r][0] <= 8)
                  {
                    shape = attributes[r][0];
                    break findShape;
                  }
                }
              }
            }

            int rect[];
            switch(shape)
            {
            case 0:
              rect = null;
              break;

            case 1:
              rect = rotateRect(-8, -8, 8, 8, variant);
              break;

            case 2:
              rect = rotateRect(0, -8, 8, 8, variant);
              break;

            case 3:
              rect = rotateRect(-8, 0, 8, 8, variant);
              break;

            case 4:
              rect = rotateRect(0, 0, 8, 8, variant);
              break;

            case 5:
              rect = rotateRect(-8, -8, 16, 8, variant);
              break;

            case 6:
              rect = rotateRect(-8, -8, 8, 16, variant);
              break;

            case 7:
              rect = rotateRect(0, -8, 8, 16, variant);
              break;

            case 8:
              rect = rotateRect(-8, 0, 16, 8, variant);
              break;

            default:
              // Empty or unlisted tile blocks the whole cell
              rect = rotateRect(-8, -8, 16, 16, -1);
              break;
            }
            // Only the bottom 6 pixels of the 14-pixel-wide box are tested. Shape rects are
            // relative to the tile centre, hence tile*16 + 8.
            if(rect != null && AnimatedSprite.intersects(left, bottom - 6, 14, 6, rect[0] + (col << 4) + 8, rect[1] + (row << 4) + 8, rect[2], rect[3]))
            {
              free = false;
              break;
            }
          }
        }
      }
      if(free)
      {
        // fearTurns is static, so any unit's steps count it down from the 100 set in applyEffect.
        if(fearTurns > 0 && --fearTurns == 0)
        {
          GameScreen.instance.showMessage("<PD>\u9047\u654C\u51CF\u534A\u6548\u679C\u6D88\u5931");
        }
        camera.moveCamera(newX, newY - frameHeight / 2, stepSize, stepSizeY);
        setPosition(newX, newY);
      } else
      {
        GameScreen.instance.clearPointer();
      }
    }
    // turnOver is set whenever the probe finds the position free, including a turn with zero
    // offset. Otherwise forceEvents is raised.
    if(free)
    {
      turnOver = true;
      return;
    }
    GameScreen.instance.forceEvents = true;
  }

  /**
   * Moves a rect given relative to a tile centre for a variant: 0 mirrors x, 1 mirrors y, 3
   * mirrors both, and 2 and 4 swap the axes. Example: (0,-8,8,8) under variant 0 becomes
   * (-8,-8,8,8).
   */
  private static int[] rotateRect(int x, int y, int w, int h, int variant)
  {
    switch(variant)
    {
    default:
      return (new int[] {
        x, y, w, h
      });

    case 0:
      return (new int[] {
        -x - w, y, w, h
      });

    case 1:
      return (new int[] {
        x, -y - h, w, h
      });

    case 2:
      return (new int[] {
        y, -x - w, h, w
      });

    case 3:
      return (new int[] {
        -x - w, -y - h, w, h
      });

    case 4:
      return (new int[] {
        -y - h, x, h, w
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
          int attackBonus = calcStatValue(s, 11);
          int defenseBonus = calcStatValue(s, 12);
          int speedBonus = calcStatValue(s, 13);
          if (attackBonus > 0) {
            icon = 80;
          } else if (attackBonus < 0) {
            icon = 83;
          }
          if (defenseBonus > 0) {
            icon = 81;
          } else if (defenseBonus < 0) {
            icon = 84;
          }
          if (speedBonus > 0) {
            icon = 82;
          }
          else if (speedBonus < 0) {
            icon = 85;
          }
        }
        statusSprite.frameTable = GameCanvas2.frameGroups[icon];
        statusSprite.setFrames(statusSprite.frameTable[statusSprite.facing]);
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
          // down to 0xAAAAAA.
          g.setColor(11184810 + popTimer * 723723);
          g.drawString(popText, sprite.worldX, (sprite.worldY - 16) + 2 * popTimer, Graphics.BOTTOM | Graphics.HCENTER);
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
      String first = TextLine.getField(arg, 0, 1);
      TextLine.getField(arg, 1, 1);
      String name = null;
      char ch = first.charAt(0);
      if(ch >= '0' && ch <= '9')
      {
        int i;
        // Numeric fields are 1-based column/row pairs. "3 5 7 2 script" checks tiles (2,4) and
        // (6,1); the first non-numeric field starts the script.
        for(i = 0; (ch = (name = TextLine.getField(arg, i, 1)).charAt(0)) >= '0' && ch <= '9'; i += 2)
        {
          String rowText = TextLine.getField(arg, i + 1, 1);
          int tx = Integer.parseInt(name) - 1;
          int ty = Integer.parseInt(rowText) - 1;
          // The tile tested lies three step offsets ahead of the unit, or its own tile when
          // line.onTile is set.
          int unitTx = (worldX + 3 * offsetX) >> 4;
          int unitTy = (worldY + 3 * offsetY) >> 4;
          if(line.onTile)
          {
            unitTx = worldX >> 4;
            unitTy = (worldY - 1) >> 4;
          }
          if(unitTx == tx && unitTy == ty)
          {
            int next;
            for(next = i + 2; (ch = (name = TextLine.getField(arg, next, 1)).charAt(0)) >= '0' && ch <= '9'; next += 2);
            GameScreen.instance.runScript(TextLine.skipWords(arg, next));
            return true;
          }
        }

        return false;
      }
      if(target != null && first.equals(target.label))
      {
        GameScreen.instance.runScript(arg.substring(first.length() + 1));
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
        char c = 0;
        if (s.length() > 0) {
          c = s.charAt(0);
          s = s.substring(1);
        }
        if ('d' == c) {
          move(Canvas.DOWN);
        }
        else if ('u' == c) {
          move(Canvas.UP);
        }
        else if ('l' == c) {
          move(Canvas.LEFT);
        }
        else if ('r' == c) {
          move(Canvas.RIGHT);
        }
        else if ('D' == c) {
          camera.setCameraPosition(camera.cameraX, camera.cameraY + 2 * stepSizeY);
        }
        else if ('U' == c) {
          camera.setCameraPosition(camera.cameraX, camera.cameraY - 2 * stepSizeY);
        }
        else if ('L' == c) {
          camera.setCameraPosition(camera.cameraX - 2 * stepSize, camera.cameraY);
        }
        else if ('R' == c) {
          camera.setCameraPosition(camera.cameraX + 2 * stepSize, camera.cameraY);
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

  public final void useItem(BattleUnit user, String item) {
    String tag = getTag(item, 25);
    if (("\u590D\u6D3B".equals(tag)) || (getStat(9, 2) > 0)) {
      int[] deltas = calcStats(item);
      // HP (slot 9) is skipped here and applied through changeHp, so clamping, revival and the
      // popup apply.
      for (int k = 0; k < deltas.length && k < stats.length; k++) {
          if (k != 9)
            stats[k][0] += deltas[k];
      }

      int maxMp = getStat(6, 2);
      int currentMp = getStat(10, 2);
      if (currentMp > maxMp)
        stats[10][0] = (short)maxMp;
      else if (currentMp < 0) {
          stats[10][0] = 0;
      }

      changeHp(deltas[9]);
      if (tag != null) {
        int tagId = GameCanvas2.findIndex(tag);
        // Tags from bank 1 are run as a skill by user against this unit. Other tags become effects
        // with the tag 26 chance (default 100).
        if (((tagId >> 16) & 0xFF) == 1) {
          changeHp(user.skillAttack(this, GameCanvas2.texts[(tagId >> 16) & 0xFF][(tagId >> 8) & 0xFF][tagId & 0xFF]));
        } else {
          int chance = 100;
          String chanceTag = getTag(item, 26);
          if (chanceTag != null) {
            chance = Integer.parseInt(chanceTag);
          }
          if (GameScreen.randomInt(0, 100) <= chance) {
            applyEffect(tag);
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

  public final void setEquip(String item, int slot)
  {
    if(item != null)
    {
      if(slot == -1)
      {
        int id = GameCanvas2.findIndex(item);
        // Ids with a non-zero bank or middle byte fill the first empty slot of 0..2, else slot 0.
        // All others go to slot 3.
        if(((id >> 16) & 0xff) != 0 || ((id >> 8) & 0xff) != 0)
        {
          slot = 0;
          for(int i = 0; i < 3; i++)
          {
            if(items[i].equals("\u65E0"))
            {
              slot = i;
              break;
            }
          }

        } else
        {
          slot = 3;
        }
      }
      // The replaced item returns to the inventory only for non-negative indexes.
      if(index >= 0)
      {
        GameScreen.instance.addItem(items[slot], 1, false);
      }
      items[slot] = item;
    }
    // The equipment column is rebuilt from all slots, then current HP and MP are cut to the new
    // maxima.
    int itemStats[][] = new int[items.length][];
    for(int i = 0; i < items.length; i++)
    {
      if(items[i] != null)
      {
        itemStats[i] = calcStats(GameCanvas2.lookupName(items[i]));
      }
    }

    for(int stat = 0; stat < stats.length; stat++)
    {
      int sum = 0;
      for(int i = 0; i < itemStats.length; i++)
      {
        if(itemStats[i] != null)
        {
          sum += itemStats[i][stat];
        }
      }

      stats[stat][1] = (short)sum;
    }

    short max = getStat(5, 2); // HP
    if(getStat(9, 0) > max)
    {
      setStat(9, 0, max);
    }
    max = getStat(6, 2); // MP
    if(getStat(10, 0) > max)
    {
      setStat(10, 0, max);
    }
  }

  public final int[] calcStats(String info)
  {
    int values[] = new int[stats.length];
    for(int k = 0; k < values.length; k++)
    {
      values[k] = calcStatValue(info, k);
    }

    return values;
  }

  private int calcStatValue(String info, int statIdx)
  {
    String tag;
    if((tag = getTag(info, statIdx)) != null)
    {
      int percentAt = tag.indexOf("%");
      if(percentAt != -1)
      {
        int baseIdx = statIdx;
        if(tag.length() > percentAt + 1)
        {
          baseIdx = Integer.parseInt(tag.substring(percentAt + 1));
        }
        // The percent is taken of stat baseIdx's base + equipment and rounded up for positive
        // values. "50%" on a total of 15 gives (750+99)/100 = 8. "50%5" reads stat 5 instead of
        // stat statIdx.
        return ((stats[baseIdx][0] + stats[baseIdx][1]) * Integer.parseInt(tag.substring(0, percentAt)) + 99) / 100;
      }
      return Integer.parseInt(tag);
    }
    return 0;
  }

  public final void update()
  {
    if(getStat(9, 2) > 0)
    {
      int regen = 0;
      for(int slot = 0; slot < items.length; slot++)
      {
        String info = GameCanvas2.lookupName(items[slot]);
        // Slot 24 holds max HP, so "<24 10%>" on an item regenerates 10% of max per turn.
        setStat(24, 0, getStat(5, 2));
        regen += calcStatValue(info, 24);
      }

      if(regen > 0)
      {
        changeHp(regen);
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

  private void applyEffect(String effect)
  {
    if("\u4FA6\u5BDF".equals(effect))
    {
      GameScreen.instance.infoUnit = this;
      return;
    }
    if("\u9047\u654C\u51CF\u534A".equals(effect))
    {
      fearTurns = 100;
      GameScreen.instance.showMessage("<PD>" + "\u72B6\u6001\uFF1A\u9047\u654C\u51CF\u534A");
      return;
    }
    if("\u64A4\u9000".equals(effect))
    {
      if(GameScreen.instance.inBattle)
      {
        if(GameScreen.instance.hasBossEnemy())
        {
          GameScreen.instance.showMessage("<PD>" + ".\u64A4\u9000\u5931\u8D25.");
        } else
        {
          GameScreen.instance.showMessage("<PD>" + ".\u64A4\u9000\u6210\u529F.");
          GameScreen.instance.battleEnding = true;
        }
      }
      return;
    }
    // Clears when effect starts with the first marker, contains the revive marker, or prefixes the
    // second marker plus the current status.
    if(effect != null && (effect.startsWith("\u89E3\u9664") || effect.indexOf("\u590D\u6D3B") != -1 || ("\u53BB\u9664" + status).startsWith(effect)))
    {
      status = null;
      return;
    }
    String field = TextLine.getField(effect, 1, 1);
    boolean known = false;
    for(int k = 0; k < statusNames.length; k++)
    {
      if(effect.startsWith(statusNames[k]))
      {
        known = true;
      }
    }

    if(!known)
    {
      return;
    }
    if(field != null)
    {
      // The chance field drops its last character, so "30%" reads 30.
      int chance = Integer.parseInt(field.substring(0, field.length() - 1));
      if(GameScreen.randomInt(0, 100) > chance)
      {
        return;
      }
    }
    // An existing status blocks any new one.
    if(status != null)
    {
      return;
    }
    field = TextLine.getFieldWithSeparator(effect, 0, 1, ":");
    String value = TextLine.getFieldWithSeparator(effect, 1, 1, ":");
    // Default is 4 turns, statusNames[5] never expires and statusNames[6] lasts 1 turn.
    statusTurns = 4;
    if(field.equals(statusNames[5]))
    {
      statusTurns = -1;
    } else
    if(field.equals(statusNames[6]))
    {
      statusTurns = 1;
    }
    if(value != null)
    {
      int statIdx = -1;
      if(value.startsWith("+"))
      {
        value = value.substring(1);
      }
      if(field.equals(statusNames[0]))
      {
        statIdx = 11;
      } else
      if(field.equals(statusNames[1]))
      {
        statIdx = 12;
      } else
      if(field.equals(statusNames[2]))
      {
        statIdx = 13;
      }
      // Stat statuses are rewritten to "name:<11 value>" (or 12, 13), so getStat reads the bonus
      // through calcStatValue. The "+" is stripped because Integer.parseInt is given the bare
      // number.
      effect = field + ":<" + statIdx + " " + value + ">";
    }
    status = effect;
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
  public final int attack(BattleUnit defender, boolean canCrit) {
    // Hit chance calculated
    int hitRate = 60 + (30 * (20 * calcSpeed() / defender.calcSpeed() + (calcSpeed() - defender.calcSpeed())) / 20);

    // check if hit
    if (GameScreen.randomInt(0, 100) > hitRate) {
      defender.popText = "\u8EB2\u907F";
      defender.popTimer = 6;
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
    int criticalThreshold = (int)((long)getStat(11, 2) * getStat(1, 2) * effectiveHp * 10L * (40+(getStat(4, 2) - defender.getStat(4, 2)))/(6000*defender.getStat(12, 2) * 40));

    criticalThreshold = criticalThreshold * GameScreen.randomInt(90, 110) / 100;

    // Critical hit check (random)
    if (canCrit) {
      // Crit chance in percent is 10 plus half the speed lead, plus weapon tag 17.
      int critChance = 10 + (calcSpeed() - defender.calcSpeed()) / 2;
      setStat(17, 0, (short)critChance);
      critChance += calcStatValue(weaponName, 17);
      if(GameScreen.randomInt(0, 100) < critChance)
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

  public final int skillAttack(BattleUnit targetUnit, String skill)
  {
    if(getTag(skill, 29) != null)
    {
      int chance = 100;
      String tag = getTag(skill, 26);
      if(tag != null)
      {
        chance = Integer.parseInt(tag);
      }
      // Success chance scales tag 26 (default 100) by the stat 2 and level differences. Equal
      // stats give 100*50*15/50/15 = 100.
      int hitChance = (chance * (50 + (getStat(2, 2) - targetUnit.getStat(2, 2)))) * (15 + (this.getStat(0, 2) - targetUnit.getStat(0, 2))) / 50 / 15;
      setStat(21, 0, (short)hitChance);
      hitChance += calcStatValue(weaponName, 21);
      setStat(23, 0, (short)hitChance);
      hitChance += calcStatValue(targetUnit.weaponName, 23);
      // A skill with the default chance of 100 never misses.
      if(GameScreen.randomInt(0, 100) > hitChance && chance != 100)
      {
        targetUnit.popText = "\u56DE\u907F";
        targetUnit.popTimer = 6;
        return 0;
      }
      tag = getTag(skill, 25);
      if(tag != null)
      {
        targetUnit.applyEffect(tag);
      }
      tag = getTag(skill, 9);
      if(tag != null)
      {
        int damage = Integer.parseInt(tag);
        // Damage from tag 9: 100 base with stat 2 ahead by 6 gives 100*66/60 = 110, then a 90-110%
        // roll, then the level factor.
        damage = (damage * (60 + (getStat(2, 2) - targetUnit.getStat(2, 2)))) / 60;
        damage = damage * GameScreen.randomInt(90, 110) / 100;
        damage = (damage * (40 + (getStat(0, 2) - targetUnit.getStat(0, 2)))) / 40;
        setStat(22, 0, (short)damage);
        damage += calcStatValue(weaponName, 22);
        // Targets whose status starts with statusNames[3] take 30% more.
        if(targetUnit.status != null && targetUnit.status.startsWith(statusNames[3]))
        {
          damage += (damage * 30) / 100;
        }
        // Damage is returned negative and is at least 1.
        if(damage >= 0)
        {
          damage = -1;
        }
        return damage;
      }
    } else
    {
      int heal = 0;
      String effect = getTag(skill, 25);
      // Dead targets are affected only by the tag value this line compares against.
      if("\u590D\u6D3B".equals(effect) || targetUnit.getStat(9, 2) > 0)
      {
        if(effect != null)
        {
          targetUnit.applyEffect(effect);
        }
        int[] values = calcStats(skill);
        if(values[9] != 0)
        {
          // Healing amount: values[9]=70 with stat 2 at 35 gives 35, then a 90-110% roll, plus 2 per
          // level. At level 10 that is 55.
          heal = (values[9] * getStat(2, 2)) / 70;
          heal = (heal * GameScreen.randomInt(90, 110)) / 100;
          heal += 2 * getStat(0, 0);
          setStat(16, 0, (short)heal);
          heal += calcStatValue(weaponName, 16);
          return heal;
        }
      }
      return 0;
    }
    return 0;
  }
}
