/*
 * Plays one battle action as an animated sprite: a plain attack (mode 0), a skill (mode 1) or an
 * item (mode 3) from owner onto its targets. The constructor takes effect frames from tag 30 of
 * the name, from group 88 in mode 0, or else four default frames with a longer wait. Each update
 * call advances the action: the first one steps the owner's and this sprite's frames and may
 * replace a dead single target. Later calls run the animation until frameCursor is 0, wait out
 * waitTicks, apply the effect once and clear active. paint draws at every living target until that
 * wait begins.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SkillAction extends AnimatedSprite
{
    private int waitTicks;
    private int ticks;
    final BattleUnit owner;
    private BattleUnit[] targets;
    String name;
    private boolean revive;
    static String[][] levels;
    private boolean started;
    boolean active;
    int mode;
    /**
     * Share of skill damage each target takes, indexed by the number of living targets minus one:
     * with three alive, each takes 45%.
     */
    static final int[] damagePercent = { 100, 60, 45, 38, 30 };

    public SkillAction(BattleUnit source, BattleUnit[] targets, String name, int mode)
    {
        this.waitTicks = 4;
        this.active = true;

        // Setting started and clearing active makes update do nothing for a null source.
        if (source == null)
        {
            started = true;
            active = false;
        }

        if (name != null)
            this.name = GameCanvas2.lookupName(name);

        owner = source;
        this.targets = targets;
        this.mode = mode;

        String effectId = BattleUnit.getTag(this.name, 30);
        // Tag 25 matching this text sets revive, which lets the skill reach dead targets and skips
        // the retargeting in update.
        this.revive = "复活".equals(BattleUnit.getTag(this.name, 25));

        if (mode == 0)
            effectId = "88";

        if (effectId != null)
        {
            frameTable = GameCanvas2.frameGroups[Integer.parseInt(effectId)];
            this.facing = 0;
            setFrames(frameTable[this.facing]);
            centered = true;
        }
        else
        {
            this.waitTicks = 8;
            setFrames(new int [] { 0, 1, 2, 3 });
        }
    }

    public static String lookupLevel(String skill)
    {
        int idx = GameCanvas2.findIndex(skill);

        if (idx == -1)
            return null;

        // Bits 8 to 15 of the found index pick the row of levels, so 0x0305 selects row 3; column
        // 1 of that row is returned.
        return levels[idx >> 8 & 0xFF][1];
    }

    public final void paint(Graphics g)
    {
        if (ticks != 0)
            return;

        for (int i = 0; i < targets.length; ++i)
        {
            // A positive getStat(9, 2) is treated as alive throughout this class.
            if (targets[i].getStat(9, 2) > 0)
            {
                setPosition(targets[i].sprite.worldX, targets[i].sprite.worldY);
                super.paint(g);
            }
        }
    }

    public final void update()
    {
        if (!started)
        {
            started = true;

            if (owner != null)
                owner.sprite.nextFrame();

            nextFrame();

            if (targets.length == 1 && !revive)
            {
                // retarget a random living unit of the same side if the target is dead
                if (targets[0].getStat(9, 2) <= 0)
                {
                    Vector side = null;

                    // A non-negative index draws the replacement from rightUnits and a negative
                    // one from leftUnits; an empty list cancels the action.
                    if (targets[0].index >= 0)
                        side = GameScreen.instance.rightUnits;
                    else
                        side = GameScreen.instance.leftUnits;

                    int count = side.size();

                    if (count > 0)
                    {
                        targets[0] = ((BattleUnit)side.elementAt(GameScreen.randomInt(0, count - 1)));
                    }
                    else
                    {
                        active = false;
                    }
                }
                return;
            }
        }

        if (active)
        {
            if (frameCursor != 0)
            {
                nextFrame();
                return;
            }

            // Because of the post-increment, with waitTicks 4 the effect fires on the fifth call
            // here, and the nonzero ticks stops painting.
            if (ticks++ < waitTicks)
                return;

            int size = 0;

            int i = 0;

            if (!revive)
            {
                for (i = 0; i < targets.length; ++i)
                    if (targets[i].getStat(9, 2) > 0)
                        ++size;
            }
            else
                size = 1;

            if (size > 0)
            {
                switch (mode)
                {
                case 0:

                    for (i = 0; targets != null && i < targets.length; ++i)
                        if (targets[i].getStat(9, 2) > 0)
                        {
                            // Damage is split evenly among living targets, so 60 with three alive
                            // gives 20 each; the second argument is true only for a lone target.
                            int damage = owner.attack(targets[i], (targets.length == 1));
                            targets[i].changeHp(damage / size);
                        }

                    break;

                case 1:

                    owner.useItem(null, lookupLevel(name));

                    for (i = 0; targets != null && i < targets.length; ++i)
                        if (revive || targets[i].getStat(9, 2) > 0)
                        {
                            int damage = owner.skillAttack(targets[i], name);
                            // For example, 100 damage with two living targets becomes 60 each.
                            targets[i].changeHp(damage * damagePercent[size - 1] / 100);
                        }

                    break;

                case 3:

                    // Items reach every target, living or not, with owner passed as the user.
                    for (i = 0; targets != null && i < targets.length; ++i)
                        targets[i].useItem(owner, this.name);

                    break;

                default:

                    break;
                }
            }

            // Clearing active turns every later update into a no-op.
            owner.update();
            active = false;
        }
    }
}
