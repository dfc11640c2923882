/*
 * Manages a pool of short-lived actors (type-4 effects, type-5 sliders, type-15 casts, type-118
 * homing markers, and type-7, 8 and 9 pickups) and runs their per-tick behaviour. The spawn
 * helpers place an actor of a given type id in a slot. For pickups they also stamp the time in
 * times, and spawnBounds and setRect fill the slot's row of rects. onTick switches on the type id.
 * It steers pickups toward the world actor in slot 0, pays out rewards on contact and expires
 * pickups after ten seconds, then calls step. allocate must run before any helper that writes
 * rects or times.
 */
import javax.microedition.lcdui.Graphics;

import engine.scene.Actor;
import engine.scene.MapView;
import game.logic.items.text.ItemText;
import engine.script.data.Achievements;

public class UnitAnimator extends Actor {

    private GameCanvas game;
    /**
     * Per-slot line for type-5 actors, read by slideTo each tick: entries 0 and 1 are the start
     * point, and entries 2 and 3 are the end point.
     */
    public int[][] rects;
    /**
     * Per-slot spawn time in milliseconds for pickups of types 7, 8 and 9; onTick finishes a
     * pickup once 10000 ms have passed since this stamp.
     */
    private long[] times;

    public UnitAnimator(boolean z, GameCanvas canvas) {
        super(z);
        game = canvas;
        setSlot(2,(byte)4);
    }

    public void onStart() {
    }

    public void release() {
        // After release, onTick on a type-5 or pickup slot would read null arrays, so allocate
        // must run again first.
        rects = (int[][])null;
        times = null;
    }

    public void onStop() {
    }

    public void queueCast(int x, int y, int dir, int speed) {
        // onTick finishes a type-15 actor while its state is 0 and MonsterManager.focusedId is -1.
        spawn(x,y,(short)15,(byte)0,(byte)0,false,"",(byte)0,(byte)0,(byte)dir,(short)speed);
    }

    public void dropScroll(int x, int y, byte dir, short amount) {
        // A result of -1 is not a slot index, so no timestamp is written.
        int index = spawn(x,y,(short)7,(byte)0,(byte)0,false,"",(byte)0,(byte)0,dir,amount);
        if(index != -1) {
            this.times[index] = System.currentTimeMillis();
        }
    }

    public void dropItem(int x, int y, byte dir, short amount) {
        int index = spawn(x,y,(short)8,(byte)0,(byte)0,false,"",(byte)0,(byte)0,dir,amount);
        if(index != -1) {
            this.times[index] = System.currentTimeMillis();
        }
    }

    public void dropGold(int x, int y, byte dir, short amount) {
        int index = spawn(x,y,(short)9,(byte)0,(byte)0,false,"",(byte)0,(byte)0,dir,amount);
        if(index != -1) {
            this.times[index] = System.currentTimeMillis();
        }
    }

    // Points the item one step toward the world actor on each axis.
    private void stepToward(int index) {
        int x = getX(index);
        int y = getY(index);
        byte targetX = 0;
        byte targetY = 0;
        if (x > game.world.getX(0)) {
            targetX = (byte)-1;
        } else if (x < game.world.getX(0)) {
            targetX = (byte)1;
        }
        if (y > game.world.getY(0)) {
            targetY = (byte)-1;
        } else if (y < game.world.getY(0)) {
            targetY = (byte)1;
        }
        setVelocity(index, targetX, targetY);
    }

    public void onTick(int index) {
        short kind = getTypeId(index);
        int ax, ay, ahw, ahh, pw, ph, abx2, aby2;
        int bx2, by2, bw2, bh2;
        byte abw, abh, abx1, aby1, bx1, by1, bw1, bh1;
        int i;
        byte amount;
        switch(kind) {
            case 4:
                // The value selects what a type-4 actor is pinned to. 100 is the world actor in
                // slot 0, 101 keeps its position, and any other value is a monster index. The
                // stored offsets are re-added each tick, so the actor moves with its target.
                short power = getValue(index);
                amount = getOffsetX(index);
                byte offsetY = getOffsetY(index);
                if(power == 100) {
                    setPosition(index,game.world.getX(0) + amount, offsetY + game.world.getY(0));
                } else if(power != 101) {
                    setPosition(index,amount + game.monsters.getX(power), offsetY + game.monsters.getY(power));
                }
                break;
            case 5:
                // Moves 8 units per tick along the slot's rects line; the actor is finished once
                // isInUse reports the slot free.
                slideTo(index,rects[index],8);
                if(!isInUse(index)) {
                    finish(index,true);
                }
                break;
            case 15:
                switch(getState(index)) {
                    case 0:
                        if(MonsterManager.focusedId == -1) {
                            finish(index,true);
                        }
                        break;
                }
        }
        if(kind == 118 || kind >= 7 && kind <= 9) {
            // The item's body box has origin ahw, ahh and size abx1 by aby1, and its attack box
            // has origin pw, ph and size abw by abh. For the world actor, the body box is bx2, by2
            // sized bw1 by bh1, and the attack box is bw2, bh2 sized bx1 by by1.
            ax = getX(index);
            ay = getY(index);
            ahw = ax + getBoxX(index);
            ahh = ay + getBoxY(index);
            pw = ax + getAttackX(index);
            ph = ay + getAttackY(index);
            abw = getAttackWidth(index);
            abh = getAttackHeight(index);
            abx1 = getBoxWidth(index);
            aby1 = getBoxHeight(index);
            abx2 = game.world.getX(0);
            aby2 = game.world.getY(0);
            bx2 = abx2 + game.world.getBoxX(0);
            by2 = aby2 + game.world.getBoxY(0);
            bw2 = abx2 + game.world.getAttackX(0);
            bh2 = aby2 + game.world.getAttackY(0);
            bx1 = game.world.getAttackWidth(0);
            by1 = game.world.getAttackHeight(0);
            bw1 = game.world.getBoxWidth(0);
            bh1 = game.world.getBoxHeight(0);
            switch(kind) {
                case 118:
                    // From state 17 on, the marker homes in and is finished when the world actor's
                    // attack box touches its body box. The test is skipped if either box has both
                    // sizes zero.
                    if(getState(index) >= 17) {
                        approachTarget(index);
                        if((bx1 | by1) != 0 && (abx1 | aby1) != 0 && GameUtil.rectsOverlap(bw2,bh2,bx1,by1,ahw,ahh,abx1,aby1)) {
                            finish(index,true);
                        }
                    }
                    break;
                case 7:
                    stepToward(index);
                    if(GameUtil.rectsOverlap(bx2,by2,bw1,bh1,ahw,ahh,abx1,aby1)) {
                        // When canAfford fails, message 6 is shown instead, and the item is still
                        // finished below.
                        if(game.screenManager.playerData.canAfford(game.screenManager.playerData,1)) {
                            game.screenManager.showMessage(0,0,ItemText.format(getValue(index),1));
                            game.screenManager.playerData.addItem(getValue(index),1);
                            Achievements.record(getValue(index));
                            // The else-if chain calls refreshMissions at most once, when any of
                            // states 10, 11, 13, 14 or 15 is done.
                            if(game.world.isStateDone(10)) {
                                game.world.refreshMissions();
                            } else if(game.world.isStateDone(11)) {
                                game.world.refreshMissions();
                            } else if(game.world.isStateDone(13)) {
                                game.world.refreshMissions();
                            } else if(game.world.isStateDone(14)) {
                                game.world.refreshMissions();
                            } else if(game.world.isStateDone(15)) {
                                game.world.refreshMissions();
                            }
                        } else {
                            game.screenManager.showMessage(6,0,"");
                        }
                        finish(index,true);
                    }
                    // Ten-second lifetime, measured from the stamp written by the spawn helper.
                    if(System.currentTimeMillis() - this.times[index] >= 10000L) {
                        finish(index,true);
                    }
                    break;
                case 8:
                    stepToward(index);
                    if(GameUtil.rectsOverlap(bx2,by2,bw1,bh1,ahw,ahh,abx1,aby1)) {
                        if(game.screenManager.playerData.canAfford(game.screenManager.playerData,1)) {
                            game.screenManager.showMessage(0,0,ItemText.format(getValue(index),1));
                            game.screenManager.playerData.addItem(getValue(index),1);
                            Achievements.record(getValue(index));
                            if(game.world.isStateDone(10)) {
                                game.world.refreshMissions();
                            } else if(game.world.isStateDone(11)) {
                                game.world.refreshMissions();
                            } else if(game.world.isStateDone(13)) {
                                game.world.refreshMissions();
                            } else if(game.world.isStateDone(14)) {
                                game.world.refreshMissions();
                            } else if(game.world.isStateDone(15)) {
                                game.world.refreshMissions();
                            }
                            // coins stops rising at 9999, and maxCoins keeps the highest count
                            // reached.
                            if(game.screenManager.coins < 9999) {
                                ++game.screenManager.coins;
                            }
                            if(game.screenManager.coins > game.screenManager.maxCoins) {
                                game.screenManager.maxCoins = game.screenManager.coins;
                            }
                            // Only values below 2 count. Because the counter stops at 100,
                            // unlockEvent(28) fires once, on the hundredth such pickup.
                            if(game.world.awardCount < 100 && getValue(index) < 2) {
                                ++game.world.awardCount;
                                if(game.world.awardCount == 100) {
                                    game.world.unlockEvent(28);
                                }
                            }
                        } else {
                            game.screenManager.showMessage(6,0,"");
                        }
                        finish(index,true);
                    }
                    if(System.currentTimeMillis() - this.times[index] >= 10000L) {
                        finish(index,true);
                    }
                    break;
                case 9:
                    stepToward(index);
                    if(GameUtil.rectsOverlap(bx2,by2,bw1,bh1,ahw,ahh,abx1,aby1)) {
                        i = getValue(index);
                        // With event flag 8 set, the gold is doubled; for example, value 25 adds
                        // 50. score is clamped to 99999, but the full amount is shown and added to
                        // money.
                        if(game.screenManager.eventFlags[8] == 1) {
                            i = 2 * i;
                        }
                        game.screenManager.score += i;
                        if(game.screenManager.score > 99999) {
                            game.screenManager.score = 99999;
                        }
                        if(game.screenManager.score > game.screenManager.bestScore) {
                            game.screenManager.bestScore = game.screenManager.score;
                        }
                        game.screenManager.showMessage(1,i,"");
                        game.screenManager.playerData.setMoney(game.screenManager.playerData.getMoney() + i);
                        finish(index,true);
                    }
                    if(System.currentTimeMillis() - this.times[index] >= 10000L) {
                        finish(index,true);
                    }
            }
            // The item's attack box hitting the world actor's body box.
            if((abw | abh) != 0 && (bw1 | bh1) != 0 && GameUtil.rectsOverlap(pw,ph,abw,abh,bx2,by2,bw1,bh1)) {
                // Damage is applied at the world actor's position using the item's attack type,
                // and the item is removed after a single hit.
                game.world.takeDamage(abx2,aby2,getAttackType(index), 0);
                finish(index,true);
            }
        }
        // step runs for every type, including slots finished earlier in this tick.
        step(index);
    }

    public void onFrame(int index) {
        switch(getTypeId(index)) {
            // A type-4 effect is finished the first time onFrame reaches its slot; other types
            // ignore onFrame.
            case 4:
                finish(index,true);
        }
    }

    // Moves the item along the line from (array[0], array[1]) to (array[2], array[3]).
    private void slideTo(int item, int[] array, int speed) {
        // The start-minus-end sign gives the direction, so subtracting it moves toward the end
        // point. The longer axis advances by speed, and the other coordinate is read off the line.
        // For example, with start (0,0) and end (100,50), dx is -1, so x goes from 0 to 8 and y
        // becomes 8*50/100 = 4.
        int diffX = array[0] - array[2];
        int diffY = array[1] - array[3];
        int absX = GameUtil.absValue(diffX);
        int absY = GameUtil.absValue(diffY);
        int dx = absX == 0 ? 1 : diffX / absX;
        int dy = absY == 0 ? 1 : diffY / absY;
        int s = speed;
        if(absX > absY) {
            int x = getX(item) - dx * s;
            setPosition(item,x,interpolateY(x,array[0],array[1],array[2],array[3]));
        } else {
            int y = getY(item) - dy * s;
            setPosition(item,interpolateX(y,array[0],array[1],array[2],array[3]),y);
        }
    }

    /**
     * Works like slideTo, but at speed 6 along a line from the item's current position to the
     * world actor, redrawn each tick. For example, with the item at (100,40) and the actor at
     * (0,0), x becomes 94 and y = (-6)*(-40)/(-100)+40, where -2.4 truncates to -2, giving 38.
     */
    private void approachTarget(int item) {
        int scrollX = game.world.getX(0);
        int scrollY = game.world.getY(0);
        int x = getX(item);
        int y = getY(item);
        int absX = x - scrollX;
        int absY = y - scrollY;
        int absDx = GameUtil.absValue(absX);
        int absDy = GameUtil.absValue(absY);
        int dx = absDx == 0 ? 1 : absX / absDx;
        int dy = absDy == 0 ? 1 : absY / absDy;
        int speed = 6;
        if(absDx > absDy) {
            int newX = getX(item) - dx * speed;
            setPosition(item,newX,interpolateY(newX,x,y,scrollX,scrollY));
        } else {
            int newY = getY(item) - dy * speed;
            setPosition(item,interpolateX(newY,x,y,scrollX,scrollY),newY);
        }
    }

    private int interpolateX(int y, int x1, int y1, int x2, int y2) {
        // Point at the given y on the line through (x1,y1) and (x2,y2), using integer division;
        // returns 0 when y1 equals y2.
        return y2 == y1?0:(x2 - x1) * (y - y1) / (y2 - y1) + x1;
    }

    private int interpolateY(int x, int x1, int y1, int x2, int y2) {
        // Point at the given x on the same line; returns 0 when x1 equals x2.
        return x2 == x1?0:(x - x1) * (y2 - y1) / (x2 - x1) + y1;
    }

    public void allocate() {
        // Both arrays are indexed by spawn slot, with 40 rows each.
        this.rects = new int[40][4];
        this.times = new long[40];
    }

    public void applyEffect(int x, int y, byte type, int dir, int extraX, int extraY) {
        // Spawns a type-4 effect with offsets from GameUtil.approach(-5, 5) and dir as the last
        // spawn argument. showDamage then receives dir, extraX and extraY.
        spawn(x, y,(short)4, (byte)0, (byte)0, false, "", (byte) GameUtil.approach(-5, 5), (byte) GameUtil.approach(-5, 5), type,(short)dir);
        game.screenManager.showDamage(dir, extraX, extraY);
    }

    // Spawns four items around the world actor, each sliding toward a screen edge.
    public void spawnBounds() {
        // Each start point is 60 units from the world actor on one side, with the other coordinate
        // offset by GameUtil.approach(-60, 60). Each end point is a screen-space point on the
        // left, right, top or bottom edge, moved to map coordinates by adding MapView's offsets.
        int worldX = game.world.getX(0);
        int worldY = game.world.getY(0);
        int r0x = -60;
        int r0y = GameUtil.approach(-60, 60);
        int r0z = GameUtil.approach(0, GameCanvas.screenHeight);
        int s0 = spawn(worldX + r0x, worldY + r0y,(short)5,(byte)0,(byte)0,false,"",(byte)0,(byte)0,(byte)0,(short)0);
        // A failed spawn leaves its rects row untouched.
        if(s0 != -1) {
            rects[s0][0] = worldX + r0x;
            rects[s0][1] = worldY + r0y;
            rects[s0][2] = 0 + MapView.getX();
            rects[s0][3] = r0z + MapView.getY();
        }
        int r1x = 60;
        int r1y = GameUtil.approach(-60, 60);
        int r1z = GameCanvas.screenWidth;
        int r1w = GameUtil.approach(0, GameCanvas.screenHeight);
        int s1 = spawn(worldX + r1x, worldY + r1y,(short)5,(byte)0,(byte)0,false,"",(byte)0,(byte)0,(byte)0,(short)0);
        if(s1 != -1) {
            rects[s1][0] = worldX + r1x;
            rects[s1][1] = worldY + r1y;
            rects[s1][2] = r1z + MapView.getX();
            rects[s1][3] = r1w + MapView.getY();
        }
        int r2x = GameUtil.approach(-60, 60);
        int r2y = -60;
        int r2z = GameUtil.approach(0, GameCanvas.screenWidth);
        int r2w = 0;
        int s2 = spawn(worldX + r2x, worldY + r2y,(short)5,(byte)0,(byte)0,false,"",(byte)0,(byte)0,(byte)0,(short)0);
        if(s2 != -1) {
            rects[s2][0] = worldX + r2x;
            rects[s2][1] = worldY + r2y;
            rects[s2][2] = r2z + MapView.getX();
            rects[s2][3] = r2w + MapView.getY();
        }
        int r3x = GameUtil.approach(-60, 60);
        int r3y = 60;
        int r3z = GameUtil.approach(0, GameCanvas.screenWidth);
        int r3w = GameCanvas.screenHeight;
        int s3 = spawn(worldX + r3x, worldY + r3y,(short)5,(byte)0,(byte)0,false,"",(byte)0,(byte)0,(byte)0,(short)0);
        if(s3 != -1) {
            rects[s3][0] = worldX + r3x;
            rects[s3][1] = worldY + r3y;
            rects[s3][2] = r3z + MapView.getX();
            rects[s3][3] = r3w + MapView.getY();
        }
    }

    public void markHit(int x, int y, byte dir, short amount) {
        // amount is also stored as power; the marker only moves and collides once its state
        // reaches 17.
        int index = spawn(x,y,(short)118,(byte)0,(byte)0,false,"",(byte)0,(byte)0,dir,amount);
        if(index != -1) {
            setPower(index,amount);
        }
    }

    public void setRect(int index, int x, int y) {
        // Sets a line from (x, y) to the world actor's current position, in the form slideTo
        // reads. -1 is ignored, so a spawn result can be passed in unchecked.
        if(index != -1) {
            int scrollX = game.world.getX(0);
            int scrollY = game.world.getY(0);

            rects[index][0] = x;
            rects[index][1] = y;
            rects[index][2] = scrollX;
            rects[index][3] = scrollY;
        }
    }

    public void paintBar(Graphics g, int index) {
        // Draws a full-width band for a type-4 slot, using the same slot index in game.effects for
        // its box. The band's top is that box top converted to screen y.
        if(getTypeId(index) == 4) {
            byte barHeight = game.effects.getBoxHeight(index);
            if(barHeight != 0) {
                int i = game.effects.getY(index) + game.effects.getBoxY(index) - MapView.getY();
                // A white fill barHeight rows tall, then blue lines at rows i and i+barHeight,
                // with lighter cyan lines one row inside each.
                g.setColor(16777215);
                g.fillRect(0,i,GameCanvas.screenWidth, barHeight);
                g.setColor(0,204,255);
                g.fillRect(0,i,GameCanvas.screenWidth,1);
                g.fillRect(0,i + barHeight,GameCanvas.screenWidth,1);
                g.setColor(57,255,255);
                g.fillRect(0,i + 1,GameCanvas.screenWidth,1);
                g.fillRect(0,i + barHeight - 1,GameCanvas.screenWidth,1);
            }
        }
    }
}
