/*
 * A combat unit that walks on the field map and also fights in battle, built from static per-unit
 * tables indexed by the absolute value of its side. Its attributes sit in a two-layer table: a
 * base layer changed by levelling and skills, and an equipment layer that setEquipped rebuilds
 * from the four slots; getStat adds the two layers plus any status bonus. Combat runs through
 * calcInitiative and the two attack overloads, which return a signed amount that the target takes
 * through applyDamage or useSkill. Skill values and title modifiers come from tag strings such as
 * "<9 120>", read by extractTag and readTagValue. Movement goes through handleAction, tryStep and
 * canMoveTo, and handleMessage can start run on its own thread to play a scripted path.
 */
import javax.microedition.lcdui.Graphics;

public final class Fighter extends Sprite implements Runnable {

    /**
     * Negative sides skip growth tables and experience and take skills straight from their links;
     * the absolute value indexes names, unitStats, extras and layouts. A non-negative side also
     * indexes levelPercent, so it must stay below 9.
     */
    final int side;
    
    /**
     * Index [i][0] is the base value and [i][1] is the equipment total that setEquipped rewrites.
     * Base entries 15 to 24 serve as scratch: a formula stores a value there just before reading a
     * title tag, so a percentage tag such as "<19 10%>" scales that value.
     */
    final short[][] attrs = new short[25][2];
    
    /**
     * Rows of per-level gains for attributes 4, 5 and 6, read by levelUp.
     */
    private byte[][] growth;
    
    /**
     * Frames left for the damage number and popup text; paintUnit counts it down from 6.
     */
    int popupTimer;
    
    private String popupText;
    
    int animTick;
    
    /**
     * Old troops minus new troops from the last applyDamage, so damage is positive and healing is
     * negative.
     */
    int damageShown;
    
    private short[] stats;
    
    private byte[][] skillLinks;
    
    /**
     * Per-unit start entries; those whose top byte is zero pack three byte indexes into
     * GameMidlet.dictionary for starting equipment.
     */
    static int[][] layouts;
    
    int[] layout = null;
    
    String status;
    
    /**
     * Turns left for the status. At -1 tickTurn keeps decrementing away from zero, so such a
     * status stays until something clears it.
     */
    private int statusTurns;
    
    Sprite statusSprite = new Sprite();
    
    /**
     * Per-side scaling of expTable in percent; with side 1 at 106, each threshold is 6% higher
     * than the table value.
     */
    final static int[] levelPercent
            = new int[]{100, 106, 94, 95, 95, 95, 95, 95, 95};
    
    static int[] expTable;
    
    boolean inBattle = false;
    
    boolean attacking;
    
    /**
     * Successful steps left for the halved-encounter effect; tryStep counts it down and reports
     * when it reaches zero.
     */
    static int halfEncounterLeft;
    
    private String moveCommand;
    
    /**
     * Learned skill names; entry 0 starts as "0" and addSkill keeps it in first place.
     */
    String[] equippedSkills = {"0"};
    
    String[] defaultSkills = {"无", "无", "无", "无"};

    /**
     * Four equipment slots holding "无" when empty. This is the same array object as defaultSkills,
     * so a slot write shows through both fields.
     */
    String[] skills = defaultSkills;

    /**
     * Caps the troop count that a normal attack can use; the constructor overrides it when the
     * unit's stats row has a tenth entry.
     */
    int maxDamage = 999;
    
    int flashTimer;
    
    boolean turnOver;
    
    /**
     * Offset of the last attempted step; the inspect action and handleMessage use it to look at
     * the tile ahead.
     */
    private int cursorDx;
    
    private int cursorDy;
    
    static String[] descriptions;
    
    /**
     * While set, incoming damage is divided by 3 with a floor of 1.
     */
    public boolean slowed = false;
    
    static byte[][][] troopTable;
    
    public boolean keepActed;
    
    boolean moving;
    
    Sprite sprite;

    static short[][] unitStats;

    Sprite target;
    
    boolean boss;
    
    /**
     * Label text chosen by attribute 3; it is read only as a tag string of modifiers added to the
     * scratch values in attrs.
     */
    String title;
    
    static String[] names;

    static byte[][][] extras;
    
    /**
     * Scratch for the four probe points that canMoveTo tests.
     */
    int[][] hitBoxes = new int[4][2];
    
    int experience;
    
    /**
     * Pixels moved per step; run scrolls the view by twice this.
     */
    int stepX = 4;
    
    int stepY = 4;


    /**
     * The static tables and GameMidlet tables must be filled before construction, since every
     * lookup below indexes them directly.
     */
    public Fighter(int side) {
        this.side = side;
        int tableIdx = Math.abs(side);
        String name = names[tableIdx];
        String bossPrefix = "BOSS:";
        // A "BOSS:" prefix on the table name sets boss and is dropped from the shown text.
        if (name != null && name.startsWith(bossPrefix)) {
            boss = true;
            name = name.substring(bossPrefix.length());
        }
        text = name;
        stats = unitStats[tableIdx];
        skillLinks = extras[tableIdx];
        layout = layouts[tableIdx];
        // Player sides get growth rows and receive their linked skills later through levelUp.
        // Enemy sides learn every linked skill now, taking the first space-separated word of the
        // linked stringTable row.
        if (side >= 0) {
            growth = troopTable[side];
        } else if (skillLinks != null) {
            for (int i = 0; i < skillLinks.length; i++) {
                String skill = StoryScene.stringTable[skillLinks[i][0]][0];
                skill = skill.substring(0, skill.indexOf(" "));
                this.addSkill(skill, false);
            }
        }
        // Only the first nine table values become base attributes; a tenth value is the damage
        // cap.
        for (int i = 0; i < stats.length && i < 9; i++) {
            this.setStat(i, 0, stats[i]);
        }
        if (stats.length > 9) {
            maxDamage = stats[9];
        }
        // A value of -1 in attribute 3 means the unit has no title.
        short tmpStat = this.getStat(3, 0);
        if (tmpStat != -1) {
            title = GameMidlet.labels[tmpStat];
        }
        // Each packed entry picks a dictionary text whose first word is equipped with slot -1, so
        // setEquipped chooses the slot.
        for (int i = 0; i < layout.length; i++) {
            int type;
            if ((type = layout[i] >> 24) == 0) {
                int item = layout[i] & 0x00ffffff;
                String entry = GameMidlet.dictionary
                        [(item >> 16) & 0xff]
                        [(item >> 8) & 0xff]
                        [item & 0xff];
                this.setEquipped(Sprite.word(entry, 0, 1), -1);
            }
        }
        // Current troops (9) and attribute 10 start at their effective maxima (5 and 6), equipment
        // included, which is why this runs after the equipment loop.
        this.setStat(9, 0, this.getStat(5, 2));
        this.setStat(10, 0, this.getStat(6, 2));

        // Granting exactly the threshold of the current level makes addExperience call levelUp at
        // that same level. No growth is applied then, but linked skills up to that level are
        // learned.
        if (side >= 0) {
            short levelValue = this.getStat(0, 0);
            this.addExperience
                    (expTable[levelValue - 1] * levelPercent[side] / 100, false);
        }
    }

    /**
     * Adds experience, then levels the unit to the highest table level whose scaled threshold it
     * reaches.
     */
    public final void addExperience(int plus, boolean message) {
        experience += plus;
        // Scanning from the top means the first match is the highest level reached; index i gives
        // level i + 1.
        for (int i = expTable.length - 1; i >= 0; i--) {
            if (experience >= expTable[i] * levelPercent[side] / 100) {
                levelUp(i + 1, message);
                return;
            }
        }
    }

    /**
     * Reads every attribute tag from a text into an array indexed like attrs, with 0 for each
     * missing tag.
     */
    public final int[] parseStats(String status) {
        int[] values = new int[attrs.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = readTagValue(status, i);
        }
        return values;
    }

    /**
     * Does nothing on a duplicate name. Otherwise it appends the name, re-sorts the list and can
     * announce the new skill.
     */
    public final void addSkill(String name, boolean message) {
        String[] merged = new String[equippedSkills.length + 1];
        for (int i = 0; i < equippedSkills.length; i++) {
            if (equippedSkills[i].equals(name)) {
                return;
            }
            merged[i] = equippedSkills[i];
        }
        merged[equippedSkills.length] = name;
        // Entry 0 stays in place; the others are placed in the order of the first stringTable rows
        // whose first column starts with them.
        String[] sorted = new String[merged.length];
        sorted[0] = merged[0];
        int k = 1;
        for (int row = 0; row < StoryScene.stringTable.length; row++) {
            for (int j = 1; j < merged.length; j++) {
                if (StoryScene.stringTable[row][0].startsWith(merged[j])) {
                    sorted[k++] = merged[j];
                }
            }
        }
        equippedSkills = sorted;
        if (message) {
            GameCanvas.instance.showMessage("<PD>." + text
                    + "学会" + name + ".");
        }
    }

    /**
     * Negative hp is damage and positive hp is healing. The result is clamped to the range from 0
     * to the effective maximum of attribute 5, with popups, revival and battle re-entry handled
     * along the way.
     */
    public final void applyDamage(int hp) {
        boolean wasDown = this.getStat(9, 2) == 0;
        // Damage goes through the title's tag 15, computed against the raw damage stored in
        // attribute 15, and stays at least 1. With title "<15 30>", -100 becomes -70; with "<15
        // 150>" it would be +50, so it is forced to -1.
        if (hp < 0) {
            this.setStat(15, 0, (short) hp);
            hp += readTagValue(title, 15);
            if (hp >= 0) {
                hp = -1;
            }
            if ("睡眠".equals(status)) {
                applyStatus("解除");
            }
            // Java division truncates toward zero, so -10 becomes -3 and -2 becomes 0, which is
            // then raised back to 1 damage.
            if (slowed) {
                hp /= 3;
                if (hp == 0) {
                    hp = -1;
                }
            }
        }
        int HP;
        if ((HP = this.getStat(9, 2) + hp) > this.getStat(5, 2)) {
            HP = this.getStat(5, 2);
        } else if (HP < 0) {
            HP = 0;
        }
        // Dropping to zero consumes the first equipped item whose tag 25 is "自动复活" and restores
        // 30% of the troop cap, so a cap of 500 gives 150.
        if (HP == 0) {
            flashTimer = 9;
            for (int slot = 0; slot < skills.length; slot++) {
                if ("自动复活".equals(extractTag(GameMidlet.lookup(skills[slot]), 25))) {
                    HP = this.getStat(5, 2) * 30 / 100;
                    skills[slot] = "无";
                    GameCanvas.instance.showMessage
                            ("<PD>." + text + "自动复活.");
                    break;
                }
            }
        }
        // This is positive for damage and negative for healing. The popup in paintUnit uses its sign
        // to pick the number style.
        damageShown = this.getStat(9, 2) - HP;
        // The popup only counts down in battle, so outside battle the number is never drawn.
        if (GameCanvas.instance.inBattle) {
            popupTimer = 6;
        }
        if (damageShown != 0) {
            this.setStat(9, 0, (short) HP);
        }
        // The "at cap" message is only shown for player units healed outside battle.
        if (hp > 0 && this.getStat(9, 2) == this.getStat(5, 2)
                && side >= 0 && !GameCanvas.instance.inBattle) {
            GameCanvas.instance.showMessage("<PD>." + text + "兵力已达上限.");
        }
        // A unit that was at zero and now has troops is handed back to the canvas for the battle
        // order.
        if (wasDown && this.getStat(9, 2) > 0 && GameCanvas.instance.inBattle) {
            flashTimer = 9;
            GameCanvas.instance.insertUnit(this);
        }
    }

    /**
     * Leaves battle and drops the battle sprite. Passing null to setEquipped only recomputes the
     * equipment layer.
     */
    public final void reset() {
        inBattle = false;
        attacking = false;
        sprite = null;
        this.setEquipped(null, 0);
        status = null;
    }

    /**
     * In battle it draws the battle sprite, status icon and popups; elsewhere it draws the field
     * sprite inherited from Sprite.
     */
    public final void paintUnit(Graphics g) {
        if (inBattle) {
            // animTick only advances when troops are zero, so a defeated unit blinks, shown for
            // two frames out of four.
            if (this.getStat(9, 2) > 0 || animTick++ / 2 % 2 == 0) {
                sprite.paint(g);
            }
            if (flashTimer > 0) {
                flashTimer--;
            }
            if (sprite.animationRate != 0) {
                sprite.nextFrame();
            }
            // Picks a frameRefs entry for the status icon. Named statuses have fixed codes; buff
            // statuses are chosen by the sign of their bonus.
            if (status != null) {
                int code = 89;
                if (status.startsWith(skillNames[5])) {
                    code = 79;
                } else if (status.startsWith(skillNames[6])) {
                    code = 79;
                } else if (status.startsWith(skillNames[4])) {
                    code = 87;
                } else if (status.startsWith(skillNames[3])) {
                    code = 86;
                } else {
                    // The later checks overwrite the earlier ones, so a speed bonus wins over
                    // defense, and defense over attack. With no bonus the default 89 stays.
                    int attackBonus = this.readTagValue(status, 11);
                    int defenseBonus = this.readTagValue(status, 12);
                    int speedBonus = this.readTagValue(status, 13);
                    if (attackBonus > 0) {
                        code = 80;
                    } else if (attackBonus < 0) {
                        code = 83;
                    }
                    if (defenseBonus > 0) {
                        code = 81;
                    } else if (defenseBonus < 0) {
                        code = 84;
                    }
                    if (speedBonus > 0) {
                        code = 82;
                    } else if (speedBonus < 0) {
                        code = 85;
                    }
                }
                statusSprite.cells = GameMidlet.frameRefs[code];
                statusSprite.setFrameCode
                        (statusSprite.cells[statusSprite.cellIndex]);
                statusSprite.animated = true;
                statusSprite.large = true;
                statusSprite.setPosition
                        (sprite.posX + 12, sprite.posY);
                statusSprite.paint(g);
            }
            // The timer is decremented before drawing, so offsets run from 2*5 down to 0 and the
            // number rises toward its final spot.
            if (popupTimer > 0) {
                popupTimer--;
                if (damageShown != 0) {
                    int type = 1;
                    if (damageShown > 0) {
                        type = 2;
                    }
                    GameCanvas.instance.drawNumber
                            (g, damageShown, sprite.posX,
                            sprite.posY - 28 + 2 * popupTimer, type);
                }
                if (popupText != null) {
                    // Each colour channel fades from 0xE1 at timer 5 down to 0xAA at timer 0,
                    // after which the text is cleared.
                    int lv = 0xAAAAAA + popupTimer * 0xB0B0B;
                    g.setColor(lv);
                    g.drawString(popupText, sprite.posX,
                            sprite.posY - 16 + 2 * popupTimer,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    if (popupTimer == 0) {
                        popupText = null;
                    }
                }
            }
        } else {
            super.paint(g);
        }
    }

    /**
     * Codes 1, 2, 6 and 5 are up, left, down and right, and 8 inspects. A move key first only
     * turns the sprite to face that way; the step happens when it is pressed again while facing
     * the same way.
     */
    public final void handleAction(int direction) {
        int dx = 0;
        int dy = 0;
        target = null;
        switch (direction) {
            case 1:
                // Cell 0 faces up, 1 down, 2 left and 3 right, matching the cases below.
                if (cellIndex == 0) {
                    nextFrame();
                    dy = -stepY;
                } else {
                    cellIndex = 0;
                    setFrameCode(cells[cellIndex]);
                }
                break;
            case 2:
                if (cellIndex == 2) {
                    nextFrame();
                    dx = -stepX;
                } else {
                    cellIndex = 2;
                    setFrameCode(cells[cellIndex]);
                }
                break;
            case 6:
                if (cellIndex == 1) {
                    nextFrame();
                    dy = stepY;
                } else {
                    cellIndex = 1;
                    setFrameCode(cells[cellIndex]);
                }
                break;
            case 5:
                if (cellIndex == 3) {
                    nextFrame();
                    dx = stepX;
                } else {
                    cellIndex = 3;
                    setFrameCode(cells[cellIndex]);
                }
                break;
            // Looks in a 6 by 8 box offset by the last step and shows the found sprite's message,
            // which also sets target for a later talkTo. It returns early, so no step is tried.
            case 8:
                GameCanvas.instance.pendingPress = 0;
                target = GameCanvas.instance.findSpriteAt
                        (posX + cursorDx - 3, posY + cursorDy - 8, 6, 8);
                if (target != null) {
                    GameCanvas.instance.showMessage(target.message);
                    GameCanvas.instance.needRedraw = true;
                }
                return;
        }
        // A turn without a step still calls tryStep, with a zero offset.
        if (this.tryStep(dx, dy)) {
            turnOver = true;
        } else {
            GameCanvas.instance.needRedraw = true;
        }
    }

    /**
     * Adds speed-like attribute 13 and a third of attribute 4, then the title's tag 19, which is
     * computed against the value just stored. With 30 and 45 this gives 45 before the title
     * modifier.
     */
    public final int calcInitiative() {
        int initiative = (int) this.getStat(13, 2) + this.getStat(4, 2) / 3;
        this.setStat(19, 0, (short) initiative);
        return initiative + this.readTagValue(title, 19);
    }

    /**
     * Handles three special effects by exact name, clears the status for removal effects, and
     * otherwise sets a status from the skillNames list after a chance roll, if no status is
     * already active.
     */
    private void applyStatus(String effect) {
        if ("侦察".equals(effect)) {
            GameCanvas.instance.detailUnit = this;
            return;
        }
        if ("遇敌减半".equals(effect)) {
            halfEncounterLeft = 100;
            GameCanvas.instance.showMessage
                    ("<PD>" + "状态：遇敌减半");
            return;
        }
        if ("撤退".equals(effect)) {
            if (GameCanvas.instance.inBattle) {
                if (GameCanvas.instance.hasRetreated()) {
                    GameCanvas.instance.showMessage
                            ("<PD>" + ".撤退失败.");
                } else {
                    GameCanvas.instance.showMessage
                            ("<PD>" + ".撤退成功.");
                    GameCanvas.instance.cancelRequested = true;
                }
            }
            return;
        }
        // The status is cleared by any effect starting with "解除" or containing "复活", or by one
        // that "去除" plus the current status name starts with.
        if ((effect != null && (effect.startsWith("解除")
                || effect.indexOf("复活") != -1
                || ("去除" + status).startsWith(effect)))) {
            status = null;
            return;
        }
        // The second word may carry a chance such as "30%"; its last character is dropped before
        // parsing.
        String chance = Sprite.word(effect, 1, 1);
        boolean matched = false;
        for (int skillIndex = 0; skillIndex < skillNames.length; skillIndex++) {
            if (effect.startsWith(skillNames[skillIndex])) {
                matched = true;
                break;
            }
        }
        if (!matched) return;
        if (chance != null) {
            int percent = Integer.parseInt(chance.substring(0, chance.length() - 1));
            if (GameCanvas.randomRange(0, 100) > percent) {
                return;
            }
        }
        // An active status is never replaced; it must first expire or be cleared.
        if (status != null) {
            return;
        }
        String skillName = Sprite.word(effect, 0, 1, ":");
        String value = Sprite.word(effect, 1, 1, ":");
        // Statuses last 4 turns by default, the sixth name lasts 1, and the fifth gets -1, which
        // never counts down to zero.
        statusTurns = 4;
        if (skillName.equals(skillNames[5])) {
            statusTurns = -1;
        } else if (skillName.equals(skillNames[6])) {
            statusTurns = 1;
        }
        // A value after the colon becomes an attribute tag that getStat reads. For example,
        // "攻击:+20" becomes "攻击:<11 20>" and adds 20 to attribute 11.
        if (value != null) {
            int attrIndex = -1;
            if (value.startsWith("+")) {
                value = value.substring(1);
            }
            if (skillName.equals(skillNames[0])) {
                attrIndex = 11;
            } else if (skillName.equals(skillNames[1])) {
                attrIndex = 12;
            } else if (skillName.equals(skillNames[2])) {
                attrIndex = 13;
            }
            effect = skillName + ":<" + attrIndex + " " + value + ">";
        }
        status = effect;
    }

    /**
     * Returns the text between "<index " and the next ">", or to the end if no ">" follows. The
     * trailing space keeps "<1 " from matching "<11 ". Example: "<9 120><25 混乱>" with index 25
     * gives "混乱".
     */
    public static String extractTag(String text, int index) {
        if (text == null) {
            return null;
        }
        String open = "<" + index + " ";
        String close = ">";
        String result = null;
        int start = text.indexOf(open);
        int end = text.indexOf(close, start + open.length());
        if (start != -1) {
            if (end == -1) {
                end = text.length();
            }
            result = text.substring(start + open.length(), end);
        }
        return result;
    }

    /**
     * Maps a 1-based tile number to a collision box relative to the tile centre. It returns null
     * for tiles whose group has shape code 0, a shaped box for listed tiles, and a full 16 by 16
     * box for tile 0 or unlisted tiles.
     */
    private int[] findSpriteBox(int tile) {
        if (tile > 0) {
            tile--;
            int position = -1;
            // Tiles from specialTileStart on come in runs of five variants: offset % 5 picks the
            // flip or rotation, and offset / 5 is the base tile looked up in tileFlags.
            if (tile >= battleMap.specialTileStart) {
                position = (tile - battleMap.specialTileStart) % 5;
                tile = (tile - battleMap.specialTileStart) / 5;
            }
            byte[][] flagGroups = battleMap.tileFlags;
            int b;
            // Each tileFlags row holds a shape code at index 0 followed by the 1-based tile
            // numbers that use it.
            for (tile++, b = 0; b < flagGroups.length; b++) {
                for (int j = 1; j < flagGroups[b].length; j++) {
                    if (tile == flagGroups[b][j]) {
                        switch (flagGroups[b][0]) {
                            case 0:
                                return null;
                            case 1:
                                return hitBoxFor(-8, -8, 8, 8, position);
                            case 2:
                                return hitBoxFor(0, -8, 8, 8, position);
                            case 3:
                                return hitBoxFor(-8, 0, 8, 8, position);
                            case 4:
                                return hitBoxFor(0, 0, 8, 8, position);
                            case 5:
                                return hitBoxFor(-8, -8, 16, 8, position);
                            case 6:
                                return hitBoxFor(-8, -8, 8, 16, position);
                            case 7:
                                return hitBoxFor(0, -8, 8, 16, position);
                            case 8:
                                return hitBoxFor(-8, 0, 16, 8, position);
                        }
                    }
                }
            }
        }
        return hitBoxFor(-8, -8, 16, 16, -1);
    }

    /**
     * Slots 0 and 1 return a layer as stored. Any other slot returns base plus equipment, plus the
     * status tag when the status is the matching buff. The sum is cast to short.
     */
    public final short getStat(int index, int slot) {
        switch (slot) {
            case 0:
            case 1:
                return attrs[index][slot];
            default:
                int bonus = attrs[index][0] + attrs[index][1];
                if (status != null) {
                    switch (index) {
                        case 11:
                            if (status.startsWith("攻击")) {
                                bonus += readTagValue(status, 11);
                            }
                            break;
                        case 12:
                            if (status.startsWith("防御")) {
                                bonus += readTagValue(status, 12);
                            }
                            break;
                        case 13:
                            if (status.startsWith("速度")) {
                                bonus += readTagValue(status, 13);
                            }
                            break;
                    }
                }
                return (short) bonus;
        }
    }

    /**
     * Runs once per turn. Living units heal by the tag 24 of each equipped item, and the status
     * countdown may end the status or, for "流言", take 10% of current troops (200 troops lose 20).
     */
    public final void tickTurn() {
        if (this.getStat(9, 2) > 0) {
            int damage = 0;
            for (int slot = 0; slot < skills.length; slot++) {
                String tmpStr = GameMidlet.lookup(skills[slot]);
                // The troop cap is stored in attribute 24 first so that a percentage tag such as
                // "<24 5%>" is taken of it.
                this.setStat(24, 0, this.getStat(5, 2));
                damage += readTagValue(tmpStr, 24);
            }
            if (damage > 0) {
                this.applyDamage(damage);
            }
        }
        // A negative count keeps falling and never hits zero, so such a status stays until it is
        // cleared.
        if (statusTurns != 0) {
            statusTurns--;
            if ("流言".equals(status)) {
                this.applyDamage(-this.getStat(9, 2) * 10 / 100);
            }
            if (statusTurns == 0) {
                status = null;
            }
        }
    }

    /**
     * Turns a tag string into display lines of description plus value, skipping tags 26 and 29.
     * For example, "<11 20>" gives descriptions[11] + "+20", a value starting with a non-digit is
     * appended as it is, and text after the first "%" is dropped.
     */
    public static String[] splitSkills(String templateText) {
        String[] result = new String[descriptions.length];
        int count = 0;
        for (int i = 0; i < descriptions.length; i++) {
            if (i != 26 && i != 29) {
                String valueText = extractTag(templateText, i);
                if (valueText != null) {
                    int end = valueText.indexOf("%");
                    if (end != -1) {
                        valueText = valueText.substring(0, end + 1);
                    }
                    if (valueText.length() == 0) {
                        result[count++] = descriptions[i];
                    } else {
                        char first = valueText.charAt(0);
                        if (first < '0' || first > '9') {
                            result[count++] = descriptions[i] + valueText;
                        } else {
                            result[count++] = descriptions[i] + "+" + valueText;
                        }
                    }
                }
            }
        }
        String[] trimmed = new String[count];
        System.arraycopy(result, 0, trimmed, 0, count);
        return trimmed;
    }

    /**
     * Skill attack. With tag 29 the skill is offensive: it rolls to hit, applies tag 25 as a
     * status on the target, and returns at least 1 damage as a negative number if tag 9 is
     * present, or 0 otherwise. Without tag 29 it is supportive and returns a positive heal, or 0.
     */
    public final int attack(Fighter target, String skillText) {
        int damage;
        if (extractTag(skillText, 29) != null) {
            int chance = 100;
            String chanceText;
            if ((chanceText = extractTag(skillText, 26)) != null) {
                chance = Integer.parseInt(chanceText);
            }
            // Hit rate scales the tag 26 chance by the attribute 2 and level differences. With
            // chance 80, attribute 2 ahead by 10 and equal levels: 80*60*15/50/15 = 96.
            damage = chance * (50 + (this.getStat(2, 2) - target.getStat(2, 2))) * (15 + (this.getStat(0, 2) - target.getStat(0, 2))) / 50 / 15;
            this.setStat(21, 0, (short) damage);
            damage += readTagValue(title, 21);
            this.setStat(23, 0, (short) damage);
            damage += readTagValue(target.title, 23);
            // A chance of 100 skips the miss roll entirely.
            if (GameCanvas.randomRange(0, 100) > damage && chance != 100) {
                target.popupText = "回避";
                target.popupTimer = 6;
                return 0;
            }
            String newStatus = extractTag(skillText, 25);
            if (newStatus != null) {
                target.applyStatus(newStatus);
            }
            String damageText = extractTag(skillText, 9);
            if (damageText != null) {
                int raw = Integer.parseInt(damageText);
                // With raw damage 100, attribute 2 ahead by 12, a roll of 100 and a level lead of
                // 4: 100 becomes 120, then 132.
                damage = raw * (60 + (this.getStat(2, 2) - target.getStat(2, 2))) / 60;
                damage = damage * GameCanvas.randomRange(90, 110) / 100;
                damage = damage * (40 + (this.getStat(0, 2) - target.getStat(0, 2))) / 40;
                this.setStat(22, 0, (short) damage);
                damage += readTagValue(title, 22);
                // A target under the fourth status name takes 30% more damage.
                if (target.status != null && target.status.startsWith(skillNames[3])) {
                    damage += damage * 30 / 100;
                }
                if (damage >= 0) {
                    damage = -1;
                }
                return damage;
            }
        } else {
            // A dead target only accepts a "复活" effect.
            String effect = extractTag(skillText, 25);
            if (!"复活".equals(effect) && target.getStat(9, 2) <= 0) {
                return 0;
            }
            if (effect != null) {
                target.applyStatus(effect);
            }
            // The heal scales with the caster's attribute 2 over 70, plus twice the base level.
            // For example, 70 with attribute 2 at 84 and level 10 gives 84, then 104.
            damage = this.parseStats(skillText)[9];
            if (damage != 0) {
                damage = damage * this.getStat(2, 2) / 70;
                damage = damage * GameCanvas.randomRange(90, 110) / 100;
                damage += 2 * this.getStat(0, 0);
                this.setStat(16, 0, (short) damage);
                return damage += readTagValue(title, 16);
            }
        }
        return 0;
    }

    /**
     * Runs script commands. "talkTo" fires on a matching tile list or a matching inspected target,
     * "move" plays a path on a new thread, and "on" is handled like "talkTo". It returns whether a
     * command ran.
     */
    public final boolean handleMessage(Sprite sourceSprite, String command, String scriptText) {
        boolean result = false;
        if ("talkTo".equals(command)) {
            String name = Sprite.word(scriptText, 0, 1);
            Sprite.word(scriptText, 1, 1);
            String text;
            // A leading digit means the script starts with 1-based column and row pairs before the
            // command.
            if (name.charAt(0) >= '0' && name.charAt(0) <= '9') {
                // pairs of 1-based column/row numbers, followed by the command to run
                for (int pos = 0; (text = Sprite.word(scriptText, pos, 1)).charAt(0) >= '0'
                        && text.charAt(0) <= '9'; pos += 2) {
                    String rowText = Sprite.word(scriptText, pos + 1, 1);
                    int col = Integer.parseInt(text) - 1;
                    int row = Integer.parseInt(rowText) - 1;
                    // The checked tile is three step offsets ahead in 16-pixel tiles: at posX 100
                    // facing right, (100+12)>>4 = 7, which is column 8. When the source sprite is
                    // visible, the unit's own tile is used instead.
                    int unitCol = posX + 3 * cursorDx >> 4;
                    int unitRow = posY + 3 * cursorDy >> 4;
                    if (sourceSprite.visible) {
                        unitCol = posX >> 4;
                        unitRow = posY - 1 >> 4;
                    }
                    if (unitCol == col && unitRow == row) {
                        int next;
                        // Skips any remaining coordinate pairs so that only the command text is
                        // run.
                        for (next = pos + 2; (text = Sprite.word(scriptText, next, 1)).charAt(0) >= '0'
                                && text.charAt(0) <= '9'; next += 2) {
                        }
                        GameCanvas.instance.runCommand(Sprite.skipWords(scriptText, next));
                        return true;
                    }
                }
                return false;
            }
            // The name must match the sprite found by the last inspect action.
            if (target != null && name.equals(target.text)) {
                GameCanvas.instance.runCommand(scriptText.substring(name.length() + 1));
                result = true;
            }
        } else if ("move".equals(command)) {
            // run reads moveCommand, so it has to be set before the thread starts.
            if ((moveCommand = scriptText) != null) {
                new Thread(this).start();
                result = true;
            }
        } else if ("on".equals(command)) {
            result = handleMessage(sourceSprite, "talkTo", scriptText);
        }
        return result;
    }

    /**
     * Records the offset even when the step fails, so inspecting and talking still face that way.
     * A sprite in the 6 by 8 box, a missing map or blocked terrain stops the step.
     */
    private boolean tryStep(int dx, int dy) {
        cursorDx = dx;
        cursorDy = dy;
        int nextX = posX + dx;
        int nextY = posY + dy;
        if (battleMap == null) {
            return false;
        }
        if (GameCanvas.instance.findSpriteAt(nextX - 3, nextY - 8, 6, 8) != null) {
            return false;
        }
        if (canMoveTo(nextX - 7, nextY - 8, 14, 8)) {
            if (halfEncounterLeft > 0) {
                halfEncounterLeft--;
                if (halfEncounterLeft == 0) {
                    GameCanvas.instance.showMessage("<PD>遇敌减半效果消失");
                }
            }
            // Moving the view before the sprite keeps the camera following the unit's vertical
            // centre.
            battleMap.moveView(nextX, nextY - frameHeight / 2, stepX, stepY);
            this.setPosition(nextX, nextY);
            return true;
        }
        return false;
    }

    /**
     * Tests a foot box against the map. Rows above y 16 and positions outside the map are blocked,
     * then four probe points near the bottom corners test tile collision boxes.
     */
    private boolean canMoveTo(int x, int y, int w, int h) {
        if (y < 16) {
            return false;
        }
        int x2 = x + w;
        int y2 = y + h;
        if (battleMap == null) {
            return true;
        }
        if (x < 0 || x2 > battleMap.pixelWidth
                || y < 0 || y2 > battleMap.pixelHeight) {
            return false;
        }
        // The probes sit 3 pixels inside each side, on the bottom edge and 3 pixels above it. With
        // x 93 and width 14 they land at x 96 and 104, both in column 6.
        hitBoxes[0][0] = x + 3;
        hitBoxes[0][1] = y2;
        hitBoxes[1][0] = x2 - 3;
        hitBoxes[1][1] = y2;
        hitBoxes[2][0] = x + 3;
        hitBoxes[2][1] = y2 - 3;
        hitBoxes[3][0] = x2 - 3;
        hitBoxes[3][1] = y2 - 3;
        for (int corner = 0; corner < hitBoxes.length; corner++) {
            int col = hitBoxes[corner][0] >> 4;
            int row = hitBoxes[corner][1] >> 4;
            int[] hit = findSpriteBox(battleMap.tileAt(col, row));
            // Only a 6-pixel strip at the bottom of the box collides, so the upper body may
            // overlap solid tiles.
            if (hit != null && Sprite.intersects(x, y2 - 6, w, 6,
                    hit[0] + (col << 4) + 8, hit[1] + (row << 4) + 8, hit[2], hit[3])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Normal attack. It returns 0 on a miss and otherwise a negative damage of at least 1, ready
     * for target.applyDamage.
     */
    public final int attack(Fighter target, boolean allowCritical) {//攻击公式
        int hitChance = 60;
        int initiativeDiff = calcInitiative() - target.calcInitiative();
        // With equal initiatives of 40, the rate is 60 + 30*(20+0)/20 = 90.
        int hitValue = hitChance + 30 * (20 * calcInitiative() / target.calcInitiative() + initiativeDiff) / 20;
        if (GameCanvas.randomRange(0, 100) > hitValue) {
            target.popupText = "躲避";
            target.popupTimer = 6;
            return 0;
        }
        short troops = this.getStat(9, 2);
        short maxTroops = this.getStat(5, 2);
        // Missing troops are stored in attribute 20, so a title tag such as "<20 50%>" adds half
        // of them to the troops that count.
        this.setStat(20, 0, (short) (maxTroops - troops));
        int damage;
        if ((damage = (int) (troops + readTagValue(title, 20))) > maxTroops) {
            damage = maxTroops;
        }
        if (damage > maxDamage) {
            damage = maxDamage;
        }
        // Long arithmetic keeps the numerator from overflowing int. Attack 50, attribute 1 at 60,
        // 1000 troops, target defence 50 and equal attribute 4 give 1.2e9 / 1.2e7 = 100.
        damage = (int) ((long) this.getStat(11, 2) * (long) this.getStat(1, 2)
                * (long) damage * 10L * (long) (40 + (this.getStat(4, 2) - target.getStat(4, 2)))
                / (6000 * target.getStat(12, 2) * 40));
        damage = damage * GameCanvas.randomRange(90, 110) / 100;
        if (allowCritical) {
            // Critical chance is 10 plus half the initiative lead, plus the title's tag 17; a
            // critical hit adds half again.
            int critBase = 10 + (calcInitiative() - target.calcInitiative()) / 2;
            this.setStat(17, 0, (short) critBase);
            int critChance = critBase + readTagValue(title, 17);
            if (GameCanvas.randomRange(0, 100) < critChance) {
                popupText = "会心";
                popupTimer = 6;
                damage += damage / 2;
            }
        }
        this.setStat(18, 0, (short) damage);
        // The title's tag 18 is applied last, and the result is raised to at least 1.
        if ((damage += readTagValue(title, 18)) <= 0) {
            damage = 1;
        }
        return -damage;
    }

    /**
     * A plain tag value is parsed as an int. A value with "%" takes that percent of attribute
     * statIndex, or of the attribute numbered after "%", summed over both layers and rounded up:
     * 20% of 150 is (3000+99)/100 = 30. A missing tag gives 0.
     */
    private int readTagValue(String templateText, int statIndex) {
        String str;
        if ((str = extractTag(templateText, statIndex)) != null) {
            int percent = str.indexOf("%");
            if (percent != -1) {
                int baseStat = statIndex;
                if (str.length() > percent + 1) {
                    baseStat = Integer.parseInt(str.substring(percent + 1));
                }
                int total = attrs[baseStat][0] + attrs[baseStat][1];
                int value = total * Integer.parseInt(str.substring(0, percent));
                return (value + 99) / 100;
            }
            return Integer.parseInt(str);
        }
        return 0;
    }

    /**
     * Lowercase udlr moves the fighter and uppercase UDLR scrolls the view by two steps. The first
     * other character, which is dropped, or the end of the path ends it, and the rest runs as a
     * command.
     */
    public final void run() {
        String path = moveCommand;
        GameCanvas.instance.visible = false;
        char nextStep = 0;
        while (true) {
            {
                // While the canvas is in a transition, no path character is used, but the loop
                // still redraws and sleeps 40 ms.
                if (!GameCanvas.instance.transition) {
                    // The end of the path ends the walk too, with nothing left to run.
                    nextStep = 0;
                    if (path.length() > 0) {
                        nextStep = path.charAt(0);
                        path = path.substring(1);
                    }
                    if ('d' == nextStep) {
                        this.handleAction(6);//down
                    } else if ('u' == nextStep) {
                        this.handleAction(1);//up
                    } else if ('l' == nextStep) {
                        this.handleAction(2);//left
                    } else if ('r' == nextStep) {
                        this.handleAction(5);//right
                    } else if ('D' == nextStep) {
                        battleMap.setViewPosition(battleMap.viewX, battleMap.viewY + 2 * stepY);
                    } else if ('U' == nextStep) {
                        battleMap.setViewPosition(battleMap.viewX, battleMap.viewY - 2 * stepY);
                    } else if ('L' == nextStep) {
                        battleMap.setViewPosition(battleMap.viewX - 2 * stepX, battleMap.viewY);
                    } else if ('R' == nextStep) {
                        battleMap.setViewPosition(battleMap.viewX + 2 * stepX, battleMap.viewY);
                    } else {
                        break;
                    }
                }
                GameCanvas.instance.flushDisplay();
                try {
                    Thread.sleep(40L);
                } catch (Exception localException) {
                }
            }
        }
        // Clearing bufferReady forces the map to be redrawn after the view moved.
        battleMap.bufferReady = false;
        GameCanvas.instance.flushDisplay();
        GameCanvas.instance.visible = true;
        GameCanvas.instance.runCommand(path);
    }

    /**
     * Sets the level if it is not lower and lies between 1 and 59. It applies growth once per
     * level gained, refills troops and attribute 10 when any level was gained, then learns every
     * linked skill whose required level is met.
     */
    private void levelUp(int level, boolean message) {
        short currentLevel = this.getStat(0, 0);
        int gained = level - currentLevel;
        if (gained < 0 || level <= 0 || level >= 60) {
            return;
        }
        this.setStat(0, 0, (short) level);
        if (gained != 0) {
            for (int i = 0; i < gained; i++) {
                // A step from level L reads growth row L - 6, so gains must start at level 6 or
                // above.
                byte[] rates = growth[currentLevel + i - 6];
                attrs[4][0] = (short) (attrs[4][0] + rates[0]);
                attrs[5][0] = (short) (attrs[5][0] + rates[1]);
                attrs[6][0] = (short) (attrs[6][0] + rates[2]);
            }
            attrs[9][0] = this.getStat(5, 2);
            attrs[10][0] = this.getStat(6, 2);
        }
        // This runs even when no level was gained; addSkill ignores skills already known.
        if (skillLinks != null) {
            for (int i = 0; i < skillLinks.length; i++) {
                byte[] skillLink = skillLinks[i];
                byte requiredLevel = skillLink[1];
                if (attrs[0][0] >= requiredLevel) {
                    this.addSkill(StoryScene.stringTable[skillLinks[i][0]][0].
                            substring(0, StoryScene.stringTable[skillLinks[i][0]][0].
                            indexOf(" ")), message);
                }
            }
        }
        if (message && gained > 0) {
            GameCanvas.instance.showMessage("<PD>." + text + "升级了.");
        }
    }

    public final void setStat(int index, int layer, short value) {
        attrs[index][layer] = value;
    }

    /**
     * Builds the battle sprite from frameRefs at the absolute side plus one and puts the unit into
     * battle mode.
     */
    public final void spawnAt(int centerX, int groundY) {
        sprite = new Sprite();
        sprite.setPosition(centerX, groundY);
        sprite.cells = GameMidlet.frameRefs[Math.abs(side) + 1];
        sprite.setFrameCode(sprite.cells[0]);
        sprite.large = true;
        inBattle = true;
        moving = false;
    }

    /**
     * Applies a skill to this unit, unless it is down and the skill is not "复活". Attribute tags
     * change base values, tag 9 goes through applyDamage, and tag 25 either makes the caster
     * attack with a dictionary group 1 entry or rolls a status.
     */
    public final void useSkill(Fighter caster, String fullSkillText) {
        String skillText = fullSkillText;
        String skillName = extractTag(fullSkillText, 25);
        if ("复活".equals(skillName) || this.getStat(9, 2) > 0) {
            if (skillText == null) {
                skillText = fullSkillText;
            }
            int[] statChanges = this.parseStats(skillText);
            for (int i = 0; i < statChanges.length && i < attrs.length; i++) {
                // Troops are skipped here because applyDamage applies them with clamping and
                // popups.
                if (i != 9) {
                    attrs[i][0] = (short) (attrs[i][0] + statChanges[i]);
                }
            }
            // Only the base layer of attribute 10 is clamped, to between 0 and the effective
            // maximum.
            short maxMp = this.getStat(6, 2);
            if (this.getStat(10, 2) > maxMp) {
                attrs[10][0] = (short) maxMp;
            } else if (this.getStat(10, 2) < 0) {
                attrs[10][0] = 0;
            }
            this.applyDamage(statChanges[9]);
            if (skillName != null) {
                int skillIndex;
                // findIndex packs group, subgroup and entry into bytes; group 1 names a dictionary
                // text used as an attack.
                if (((skillIndex = GameMidlet.findIndex(skillName)) >> 16 & 255) == 1) {
                    this.applyDamage(caster.attack(this, GameMidlet.dictionary
                            [skillIndex >> 16 & 255][skillIndex >> 8 & 255][skillIndex & 255]));
                } else {
                    int chance = 100;
                    skillName = extractTag(skillText, 25);
                    String chanceText;
                    if ((chanceText = extractTag(skillText, 26)) != null) {
                        chance = Integer.parseInt(chanceText);
                    }
                    if (skillName != null && GameCanvas.randomRange(0, 100) <= chance) {
                        this.applyStatus(skillName);
                    }
                }
            }
        }
    }

    /**
     * Builds a box of x, y, width and height around the tile centre. Position 0 mirrors
     * horizontally, 1 vertically and 3 both; 2 and 4 swap the axes; anything else keeps the box.
     * Example: (0,-8,8,8) at position 0 becomes (-8,-8,8,8).
     */
    private static int[] hitBoxFor(int hx, int hy, int w, int h, int position) {
        switch (position) {
            case 0:
                return new int[]{-hx - w, hy, w, h};
            case 1:
                return new int[]{hx, -hy - h, w, h};
            case 2:
                return new int[]{hy, -hx - w, h, w};
            case 3:
                return new int[]{-hx - w, -hy - h, w, h};
            case 4:
                return new int[]{-hy - h, hx, h, w};
            default:
                return new int[]{hx, hy, w, h};
        }
    }

    /**
     * Slot -1 picks a slot automatically: the first empty slot of 0 to 2 (or 0 if all are full)
     * when findIndex has a nonzero group or subgroup, and slot 3 otherwise.
     */
    public final void setEquipped(String skillText, int slot) {
        if (skillText != null) {
            if (slot == -1) {
                int rank;
                if (((rank = GameMidlet.findIndex(skillText)) >> 16 & 255) != 0
                        || (rank >> 8 & 255) != 0) {
                    slot = 0;
                    for (int k = 0; k < 3; k++) {
                        if (skills[k].equals("无")) {
                            slot = k;
                            break;
                        }
                    }
                } else {
                    slot = 3;
                }
            }
            // Player units get the replaced slot content back as an inventory item.
            if (side >= 0) {
                GameCanvas.instance.addItem(skills[slot], 1, false);
            }
            skills[slot] = skillText;
        }
        // The equipment layer is rebuilt from scratch each call, so null text or reset only
        // recomputes it.
        int[][] templateValues = new int[skills.length][];
        for (int k = 0; k < skills.length; k++) {
            if (skills[k] != null) {
                templateValues[k] = this.parseStats(GameMidlet.lookup(skills[k]));
            }
        }
        for (int attrIndex = 0; attrIndex < attrs.length; attrIndex++) {
            int sum = 0;
            for (int k = 0; k < templateValues.length; k++) {
                if (templateValues[k] != null) {
                    sum += templateValues[k][attrIndex];
                }
            }
            attrs[attrIndex][1] = (short) sum;
        }
        // After the rebuild, current troops and attribute 10 are cut back to the new effective
        // maxima.
        short maxHp = this.getStat(5, 2);
        if (this.getStat(9, 0) > maxHp) {
            this.setStat(9, 0, maxHp);
        }
        short maxMp = this.getStat(6, 2);
        if (this.getStat(10, 0) > maxMp) {
            this.setStat(10, 0, maxMp);
        }
    }

    static {
        // Indexes 0 to 2 are the attack, defense and speed buffs read by getStat. Index 3 raises
        // skill damage taken by 30%, 5 never expires and 6 lasts one turn.
        skillNames = new String[]{"攻击", "防御", "速度", "计谋伤害减少", "混乱", "流言", "反间"};
    }
    
    final static String[] skillNames;
}
