/*
 * Plays a skill or attack animation and then applies its effect once. The caller keeps calling
 * commit. The first call advances the owner's and the scene's frames and may retarget a fallen
 * single target. Later calls run the animation to its end and wait waitTurns more calls. The final
 * call applies the effect for its mode if any target counts as standing, then calls owner.tickTurn
 * and stops the scene.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StoryScene extends Sprite {
    static String[][] stringTable;
    String skillCode;
    boolean reviving;
    boolean inactive;
    final Fighter owner;
    Fighter[] units;
    boolean ended;
    private int idleCount;
    private int waitTurns = 4;
    int mode;
    /**
     * Share of mode 1 damage that is kept, indexed by the number of targets still standing minus
     * one.
     */
    static final int[] DAMAGE_PERCENT = new int[]{100, 60, 45, 38, 30};
    boolean active = true;
    /**
     * With no owner the scene starts inactive and never acts. Mode 0 always uses
     * frame set 88.
     */
    public StoryScene(Fighter owner, Fighter[] units, String desc, int mode) {
        if (owner == null) {
            inactive = true;
            active = false;
        }
        if (desc != null) {
            skillCode = GameMidlet.lookup(desc);
        }
        this.owner = owner;
        this.units = units;
        this.mode = mode;
        String tag = Fighter.extractTag(skillCode, 30);
        reviving = "复活".equals(Fighter.extractTag(skillCode, 25));
        if (mode == 0) {
            tag = "88";
        }
        if (tag != null) {
            cells = GameMidlet.frameRefs[Integer.parseInt(tag)];
            cellIndex = 0;
            setFrames(cells[cellIndex]);
            large = true;
        } else {
            waitTurns = 8;
            setFrames(new int[]{0, 1, 2, 3});
        }
    }

    /**
     * Draws this sprite once over each target whose getStat(9, 2) is positive, but only until the
     * wait count starts.
     */
    public final void paintRange(Graphics g) {
        if (idleCount != 0) {
            return;
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i].getStat(9, 2) > 0) {
                setPosition(units[i].sprite.posX, units[i].sprite.posY);
                super.paint(g);
            }
        }
    }

    /**
     * Bits 8 to 15 of the index found for str select the row, and column 1 of that row is
     * returned; null is returned when str is not found.
     */
    public static String lookupString(String str) {
        int idx = GameMidlet.findIndex(str);
        if (idx == -1) {
            return null;
        }
        return stringTable[idx >> 8 & 0xff][1];
    }

    public final void commit() {
        if (!inactive) {
            inactive = true;
            if (owner != null && !ended) {
                owner.sprite.nextFrame();
            }
            nextFrame();
            // A single target that has fallen is swapped for a random member of its side's list:
            // fighters for side 0 or more, allies otherwise. With an empty list the scene stops.
            if (units.length == 1 && !reviving) {
                if (units[0].getStat(9, 2) <= 0) {
                    Vector list = units[0].side >= 0 ? GameCanvas.instance.fighters : GameCanvas.instance.allies;
                    int count = list.size();
                    if (count > 0) {
                        units[0] = (Fighter) list.elementAt(GameCanvas.randomRange(0, count - 1));
                    } else {
                        active = false;
                    }
                }
                return;
            }
        }
        if (!active) {
            return;
        }
        if (sequenceIndex != 0) {
            nextFrame();
            return;
        }
        // With waitTurns 4, the calls that see idleCount 0 to 3 return, so the effect lands on the
        // fifth call after the animation ends.
        if (idleCount++ < waitTurns) {
            return;
        }
        int alive = 0;
        if (reviving) {
            alive = 1;
        } else {
            for (int i = 0; i < units.length; i++) {
                if (units[i].getStat(9, 2) > 0) {
                    alive++;
                }
            }
        }
        if (alive > 0) {
            // Mode 0 splits each hit by the number of standing targets. Mode 1 scales each hit by
            // DAMAGE_PERCENT, so 3 standing targets each take 45 percent.
            switch (mode) {
                case 0:
                    for (int i = 0; units != null && i < units.length; i++) {
                        if (units[i].getStat(9, 2) > 0) {
                            int dmg = owner.attack(units[i], units.length == 1);
                            units[i].applyDamage(dmg / alive);
                        }
                    }
                    break;
                case 1:
                    owner.useSkill(null, lookupString(skillCode));
                    for (int i = 0; units != null && i < units.length; i++) {
                        if (reviving || units[i].getStat(9, 2) > 0) {
                            int damage = owner.resolveSkill(units[i], skillCode);
                            units[i].applyDamage(damage * DAMAGE_PERCENT[alive - 1] / 100);
                        }
                    }
                    break;
                case 3:
                    for (int i = 0; units != null && i < units.length; i++) {
                        units[i].useSkill(owner, skillCode);
                    }
                    break;
            }
        }
        owner.tickTurn();
        active = false;
    }
}
