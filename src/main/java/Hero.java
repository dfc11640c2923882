/*
 * Models the player character: its stat block, HP/MP/spirit resources, experience and levelling,
 * key-driven movement, attacks, skills and potion use, and saving its state together with shared
 * screen-manager counters into two archive records. Raw key codes enter through onKeyPressed and
 * onKeyReleased, become small signed action codes, and handleKey routes them to the script menu,
 * task menu, shop menu or field action handler, depending on which mode flag is set. onTick does
 * the per-frame work: auto-recovery, death detection, movement, timed spirit drain for active
 * skills and tile-triggered scene changes, while sprite layers 1 and 2 follow layer 0. Many
 * branches read game.screenManager.eventFlags, and saveMain/loadMain must keep identical byte
 * layouts.
 */
import engine.script.data.Achievements;
import a.b.c.a.Balance;
import engine.scene.Actor;
import engine.scene.MapView;

public class Hero extends Actor {
	/**
	 * Attack and defense bonus per task tier, one {atk, def} row each. updateCombatStats reads row
	 * tasks[0]-1, so tasks[0] values 1..10 pick rows 0..9 and 0 adds nothing; tasks[0] = 3 adds 60
	 * attack and 35 defense.
	 */
	public final int statTable[][] = new int[][]{
				//atk,def
			{
				20, 15
			},
			{
				40, 25
			},
			{
				60, 35
			},
			{
				80, 45
			},
			{
				100, 60
			},
			{
				140, 75
			},
			{
				180, 90
			},
			{
				220, 105
			},
			{
				260, 120
			},
			{
				340, 140
			}
		};

	public byte level = 1;
	/**
	 * Upper bound enforced by addSpirit; unlockEvent(24) raises it to 120.
	 */
	public byte spiritCap = 100;

	public final int expPerLevel = 1000;

	/**
	 * Kept within 0..maxHp by the recovery code and takeDamage; maxHp itself is derived in
	 * recalcStats.
	 */
	public int hp;
	public int maxHp;

	public int mp;
	public int maxMp;

	/**
	 * Filled by addSpirit on hits and drained once per second by onTick while actionState is
	 * non-zero.
	 */
	public int spirit;

	/**
	 * Final combat values set by updateCombatStats from the base values plus a mode bonus;
	 * takeDamage reads defense.
	 */
	public int attack;
	public int defense;
	public int luck;

	public int exp;
	public int agility;
	/**
	 * Derived from the allocated stat bytes in recalcStats.
	 */
	public int baseAttack;
	public int baseDefense;

	/**
	 * Points gained per level: 3 for each of event flags 3 and 19, so 0, 3 or 6.
	 */
	public int statPoints;

	/**
	 * Allocated stat bytes; recalcStats turns each into one derived value (strength to maxHp,
	 * wisdom to maxMp, and so on).
	 */
	public byte strength;
	public byte wisdom;
	public byte dexterity;
	public byte vitality;
	public byte speedStat;
	public byte luckStat;

	public final byte maxStat = 99;

	public int itemCount;

	public int itemTotal;

	/**
	 * Counts distinct events unlocked through unlockEvent; it is separate from
	 * game.screenManager.killCount.
	 */
	public byte killCount;

	/**
	 * Counts potion uses up to 500; reaching exactly 500 unlocks event 23, after which potions
	 * restore an extra 30 percent.
	 */
	public int chargeCount;

	/**
	 * Counts skill and special casts up to 300; reaching 300 unlocks event 26 through game.world,
	 * which halves skill MP cost in useSkill.
	 */
	public int alarmCount;

	public byte menuState;

	/**
	 * 0 means no active skill; useSkill sets 1..4 and onTick drains spirit every 1000 ms from
	 * actionTime until spirit runs short.
	 */
	public byte actionState;
	public long actionTime;

	/**
	 * Percent of maxHp at or below which tryRecover drinks healing potions; with 50 and maxHp 800
	 * it triggers at hp 400 or less.
	 */
	public byte hpThreshold = 50;

	/**
	 * Percent of maxMp at or below which autoRecover drinks MP potions.
	 */
	public byte mpThreshold = 50;

	public int counter;

	public int ticks;
	/**
	 * Position held before the death move to screen centre and restored when a life is spent.
	 */
	public int savedX;
	public int savedY;

	/**
	 * lockA non-zero stops tile scene triggers in onTick; lockB, lockC and lockD each block tiles
	 * whose third lookup value is 0, 1 or 2.
	 */
	public byte lockA;
	public byte lockB;
	public byte lockC;
	public byte lockD;

	public byte taskCount;

	public byte menuCount;

	public byte subState;

	/**
	 * Spent one at a time by the revive key (13) in handleMenuKey; at 0 revive does nothing.
	 */
	public byte lives = 10;

	public long deathTime;

	public byte flagAm;

	public int savedMode;

	public int savedBonus;

	public byte bestItems;

	public byte flagAs;

	/**
	 * 0 hides sprite layers 1 and 2; 2 shows them and enables attack animations; updateCombatStats
	 * also has a flat-bonus case for 3.
	 */
	public byte mainState;

	/**
	 * While either flag is set, handleKey sends keys to the task or shop menu instead of field
	 * actions.
	 */
	public boolean taskActive;
	public boolean shopActive;

	public int taskIndex;
	public int shopIndex;

	/**
	 * Set by resetState and cleared by the next positive key; while true, key releases are
	 * ignored.
	 */
	private boolean idle = false;

	private GameCanvas game;

	/**
	 * Two tier entries. tasks[0] selects the statTable row, and onTick reads tasks[mainState - 2],
	 * so mainState 2 reads tasks[0].
	 */
	public byte[] tasks = new byte[]{
		0, 10
	};

	private long lastActiveTime;//the time when last act happens

	private final int maxHpCap = 400;

	/**
	 * Set by the attack key; onTick clears it once isRecentlyActive reports more than 400 ms
	 * without the key held.
	 */
	public boolean attacking;

	/**
	 * True while the attack key is held; release code -5 clears it, and isRecentlyActive refreshes
	 * its timestamp from it.
	 */
	public boolean active;

	public boolean paused;

	public byte flagAr;

	public boolean scriptActive;

	public int hitCount, criticalCount, modeTwoKillCount, modeThreeKillCount, awardCount;

	public Hero(GameCanvas game) {
		super(true);
		this.game = game;
		setSlot(3, (byte) 3);
	}

	/**
	 * Cancels combat, locks and any active skill, and marks the hero idle so stray key releases
	 * are ignored until the next press.
	 */
	public void resetState() {
		idle = true;
		attacking = false;
		paused = false;
		lockA = lockB = lockC = lockD = 0;
		actionState = 0; // stop actionState 
	}

	public void onFrameStart() {
	}

	public void onFrameEnd() {
	}

	/**
	 * Sets an event flag once; an already set flag returns early, so killCount counts each event
	 * only once. Events 6 and 14 also set unlock flags 1 and 2, and event 24 raises spiritCap to
	 * 120.
	 */
	public void unlockEvent(int eventId) {
		if (game.screenManager.eventFlags[eventId] != 0) {
			return;
		}

		game.screenManager.eventFlags[eventId] = 1;

		killCount += 1;

		if (eventId == 6) {
			game.screenManager.unlockFlags[1] = 1;
		} else if (eventId == 14) {
			game.screenManager.unlockFlags[2] = 1;
		} else if (eventId == 24) {
			spiritCap = 120;
		}
	}

	/**
	 * Rebuilds caps and base values from stat bytes. Strength 10 gives maxHp 500 + 300 = 800;
	 * wisdom 5 gives maxMp 200, or 700 with event flag 20. hp and mp are not clamped to the new
	 * caps here.
	 */
	public void recalcStats() {
		maxHp = 500 + strength * 30;
		int bonus = 0;
		if (game.screenManager.eventFlags[20] == 1) {
			bonus = 500;
		}
		maxMp = 100 + wisdom * 20 + bonus;
		agility = 110 + dexterity * 4;
		baseAttack = 100 + vitality * 3;
		baseDefense = 20 + speedStat * 2;
		luck = 50 + luckStat * 2;
	}

	/**
	 * Calls recalcStats first so bonuses land on fresh bases. Mode 2 adds the statTable row for
	 * tasks[0], mode 3 adds a flat 400/200, and any other mode leaves attack and defense
	 * unchanged. With vitality 10, speedStat 5 and tasks[0] = 2 in mode 2: attack 130 + 40 = 170,
	 * defense 30 + 25 = 55.
	 */
	public void updateCombatStats() {
		recalcStats();
		switch (mainState) {
			case 2: {
				int bonusAtk = 0;
				int bonusDef = 0;

				if (tasks[0] > 0) {
					bonusAtk = statTable[(tasks[0] - 1)][0];
					bonusDef = statTable[(tasks[0] - 1)][1];
				}

				attack = baseAttack + bonusAtk;
				defense = baseDefense + bonusDef;
				break;
			}
			case 3: {
				attack = baseAttack + 400;
				defense = baseDefense + 200;
				break;
			}
		}
	}

	/**
	 * Auto-drinks healing potions (types 0 and 1) when hp is at or below hpThreshold percent and
	 * event 34 is set. Slot 0 is tried, then slot 1, so both can be used in one call if the first
	 * does not fill hp. The amount is Balance.amountFor(type, 7), plus 30 percent with event 23; a
	 * base of 100 gives 130, using integer division.
	 */
	private void tryRecover() {
		if (hp <= hpThreshold * maxHp / 100 && game.screenManager.eventFlags[34] == 1) {
			int boost = 0;
			if (game.screenManager.eventFlags[23] == 1) {
				boost = 1;
			}
			if (game.screenManager.potions.hasItem(0) != 0) {
				int slot = game.screenManager.potions.itemType(0);
				if (slot < 2 && hp < maxHp) {
					// hp is raised first and clamped afterwards, so any overshoot above maxHp is
					// cut below.
					hp += Balance.amountFor(slot, 7) + boost * Balance.amountFor(slot, 7) * 3 / 10;
					if (chargeCount < 500) {
						chargeCount++;
						if (chargeCount == 500) {
							unlockEvent(23);
						}
					}
					if (hp > maxHp) {
						hp = maxHp;
					}
					game.screenManager.potions.consume(slot, 1);
					// Shared item-use counter stops at 9999, and the best-ever record follows it.
					if (game.screenManager.itemCount < 9999) {
						game.screenManager.itemCount++;
					}if (game.screenManager.itemCount > game.screenManager.bestItems) {
						game.screenManager.bestItems = game.screenManager.itemCount;
					}
					
				}
			}

			if (game.screenManager.potions.hasItem(1) != 0) {
				int slot = game.screenManager.potions.itemType(1);
				if (slot < 2 && hp < maxHp) {
					hp += Balance.amountFor(slot, 7) + boost * Balance.amountFor(slot, 7) * 3 / 10;
					if (chargeCount < 500) {
						chargeCount++;
						if (chargeCount == 500) {
							unlockEvent(23);
						}
					}
					if (hp > maxHp) {
						hp = maxHp;
					}
					game.screenManager.potions.consume(slot, 1);
					if (game.screenManager.itemCount < 9999) {
						game.screenManager.itemCount++;
					}
					if (game.screenManager.itemCount > game.screenManager.bestItems) {
						game.screenManager.bestItems = game.screenManager.itemCount;
					}
				}
			}
		}
	}

	/**
	 * Damage comes from GameUtil.remainingSpan of the raw damage and defense plus
	 * GameUtil.approach(0, 20), with defense doubled while actionState is 2. Kind 0 shows the hit
	 * as an effect at x, y; other kinds go through showDamage. tryRecover runs before the death
	 * check, so a potion can lift hp back above 0.
	 */
	public void takeDamage(int x, int y, int rawDamage, int kind) {
		int factor = 1;
		if (actionState == 2) {
			factor = 2;
		}
		int damage = GameUtil.remainingSpan(rawDamage, defense * factor + GameUtil.approach(0, 20));
		hp -= damage;
		if (kind == 0) {
			game.effects.applyEffect(x, y, (byte) 2, 100, damage, 0);
		} else {
			game.screenManager.showDamage(100, damage, 0);
		}
		tryRecover();
		// On death, hp is pinned at 0 and the death dialog starts. In hardcore mode the animation
		// becomes the plain facing. Otherwise 30 is added to the animation and the position is
		// saved before moving to screen centre; handleMenuKey undoes both when a life is spent.
		if (hp <= 0) {
			hp = 0;
			game.loader.startDialog("death");
			if (Config.hardcore) {
				setAnimation(getAnimation(0) % 3);
			} else {
				setAnimation(getAnimation(0) % 3 + 30);

				savedX = getX(0);
				savedY = getY(0);

				setPosition(0, MapView.getX() + GameCanvas.screenWidth / 2, MapView.getY() + GameCanvas.screenHeight / 2);
			}
		}
	}

	/**
	 * Assigns the four values directly, with no clamping against the caps.
	 */
	public void restoreStats(int hp, int mp, int spirit, int exp) {
		this.hp = hp;
		this.mp = mp;
		this.spirit = spirit;
		this.exp = exp;
	}

	/**
	 * levelGap is level minus levelDiff, and a lower gap earns more. Bosses give 500 when the gap
	 * is below 5. Other kills use the table (gap -5 gives 100, falling to 5 at gap 5), give 200
	 * below -5 and 0 above 5. Event 2 doubles the gain. Level 10 with levelDiff 12: gap -2 gives
	 * 70, or 140 doubled.
	 */
	public void gainExp(int levelDiff, boolean boss) {
		int levelGap = level - levelDiff;
		int gain = 0;
		if (boss) {
			if (levelGap < 5) {
				gain += 500;
			}
		} else {
			switch (levelGap) {
				case -5: {
					gain += 100;
					break;
				}
				case -4: {
					gain += 90;
					break;
				}
				case -3: {
					gain += 80;
					break;
				}
				case -2: {
					gain += 70;
					break;
				}
				case -1: {
					gain += 60;
					break;
				}
				case 0: {
					gain += 50;
					break;
				}
				case 1: {
					gain += 40;
					break;
				}
				case 2: {
					gain += 30;
					break;
				}
				case 3: {
					gain += 20;
					break;
				}
				case 4: {
					gain += 10;
					break;
				}
				case 5: {
					gain += 5;
					break;
				}
			}
			if (levelGap < -5) {
				gain += 200;
			}
		}
		if (game.screenManager.eventFlags[2] == 1) {
			gain = 2 * gain;
		}
		exp += gain;
		// Gain is at most 1000 (500 doubled) and exp stays below 1000 between calls, so one
		// level-up per call is enough. At level 99 exp is pinned at 1000.
		if (exp >= 1000) {
			if (level < 99) {
				level += 1;
				if (game.screenManager.eventFlags[3] == 1) {
					statPoints += 3;
				}
				if (game.screenManager.eventFlags[19] == 1) {
					statPoints += 3;
				}
				exp -= 1000;

				// Stats are recomputed before the refill, so hp and mp fill to the new caps.
				updateCombatStats();

				hp = maxHp;
				mp = maxMp;

				active = false;
			} else {
				exp = 1000;
			}
		}
	}

	/**
	 * Has no effect while a skill drains spirit (actionState non-zero); otherwise the total is
	 * clamped to spiritCap.
	 */
	public void addSpirit(int amount) {
		if (actionState != 0) {
			return;
		}
		spirit += amount;

		if (spirit > spiritCap) {
			spirit = spiritCap;
		}
	}

	// 1: the hero landed a hit (spirit grows), 2: the hero is hurt
	public void playEffect(int kind) {
		if (kind == 1) {
			addSpirit(1);
		} else {
			// Any kind other than 1 shakes the screen.
			game.startShake(1);
		}
	}

	// a tracked mission moved on
	public void refreshMissions() {
		game.screenManager.showMessage(4, 0, "");
	}

	/**
	 * Opens a dialog only when Achievements has a message at index 0.
	 */
	public void showMessage() {
		String message = Achievements.getMessage(0);
		if (message != null) {
			game.loader.startDialog(message);
		}
	}

	/**
	 * Called once per sprite layer: frame 0 is the hero body and other frames are layers that copy
	 * it. Position, box and velocity are read before anything moves, so tile triggers below use
	 * the start-of-tick values.
	 */
	public void onTick(int frame) {
		int x = getX(0);
		int y = getY(0);

		int offsetX = x + getBoxX(0);
		int offsetY = y + getBoxY(0);

		byte width = getBoxWidth(0);
		byte height = getBoxHeight(0);

		int rightX = width + offsetX;
		int bottomY = height + offsetY;

		int velX = getVelX(0);
		int velY = getVelY(0);

		int tile = MapView.toColumn(x);
		int hashKey = MapView.toRow(y);

		if (frame == 0) {
			tryRecover();

			autoRecover();
			// A dead hero with no script running switches the canvas to the dialog state.
			if (hp <= 0 && !CommandRunner.busy) {
				game.screenManager.subIndex = 0;

				game.textBox.release();

				GameCanvas.setState(GameCanvas.STATE_DIALOG);
			}

			// Skill 3 speeds movement by doubling each velocity's size minus 2 and keeping its
			// sign: 3 becomes 4, -3 becomes -4, and 1 becomes 0.
			if (actionState == 3) {
				if (velX > 0) {
					velX = velX * 2 - 2;
				} else if (velX < 0) {
					velX = velX * 2 + 2;
				}

				if (velY > 0) {
					velY = velY * 2 - 2;
				} else if (velY < 0) {
					velY = velY * 2 + 2;
				}

				setVelocity(0, (byte) velX, (byte) velY);
			}

			// Two steering passes, modes 1 and 10; velocity is re-read between them so the second
			// pass sees what the first changed.
			GameUtil.steerBounce(this, frame, offsetX, offsetY, rightX, bottomY, velX, velY, 1);

			velX = getVelX(0);
			velY = getVelY(0);

			GameUtil.steerBounce(this, frame, offsetX, offsetY, rightX, bottomY, velX, velY, 10);

			if (attacking) {
				if (!isRecentlyActive()) {
					attacking = false;
				}
			}
			// Animations 33 and above are the special attack; reaching cell 75 spawns its effect.
			if (getAnimation(frame) >= 33) {
				if (getCell(frame) == 75) {
					game.effects.spawnBounds();
				}
			}

			if (actionState == 0) {
			} else {
				// Every 1000 ms an active skill costs spirit: 5 for state 1, 4 for 2, 10 for 3 and
				// 2 for 4. When spirit cannot cover the cost the state ends; with spirit 12 in
				// state 3, one tick leaves 2 and the next ends the skill.
				if (System.currentTimeMillis() - actionTime >= 1000) {
					switch (actionState) {
						case 1: {
							if (spirit - 5 >= 0) {
								spirit -= 5;
								actionTime = System.currentTimeMillis();
							} else {
								actionState = 0;
							}
							break;
						}
						case 2: {
							if (spirit - 4 >= 0) {
								spirit -= 4;
								actionTime = System.currentTimeMillis();
							} else {
								actionState = 0;
							}
							break;
						}
						case 3: {
							if (spirit - 10 >= 0) {
								spirit -= 10;
								actionTime = System.currentTimeMillis();
							} else {
								actionState = 0;
							}
							break;
						}
						case 4: {
							if (spirit - 2 >= 0) {
								spirit -= 2;
								actionTime = System.currentTimeMillis();
							} else {
								actionState = 0;
							}
							break;
						}
					}
				}
			}
		} else {
			// Layers follow the body. The tier entry maps to taskLevel: 10 gives 3, 7..9 give 2,
			// 4..6 give 1, lower gives 0.
			if (mainState != 0) {
				byte lastTask = (byte) (tasks[mainState - 2]);

				int taskLevel;
				if (lastTask == 10) {
					taskLevel = 3;
				} else if (lastTask >= 7) {
					taskLevel = 2;
				} else if (lastTask >= 4) {
					taskLevel = 1;
				} else {
					taskLevel = 0;
				}

				// Only layer 1 gets an offset, and only while the body shows a walk animation
				// (below 6): taskLevel 1 adds 39, 2 adds 45, 3 adds 51. Body animation 2 with
				// taskLevel 2 shows 47.
				int animOffset = getAnimation(0) < 6 ? frame == 1 ? (taskLevel == 0 ? 0 : 39 + (taskLevel - 1) * 6) : 0 : 0;

				// Animation and flip are set only when they differ, so an unchanged animation
				// keeps running.
				if (getAnimation(frame) != getAnimation(0) + animOffset) {
					setAnimation(frame, getAnimation(0) + animOffset, 0);
				}

				if (isFlipped(frame) != isFlipped(0)) {
					setFlipped(frame, isFlipped(0));
				}

				// Layers sit one unit above the body.
				setPosition(frame, x, y - 1);

			}
		}
		step(frame);
		// Achievement triggers are looked up by scene mode and the hero's tile column and row.
		if (!game.screenManager.dialogOpen && !CommandRunner.busy) {
			if (Achievements.findIndex(game.screenManager.sceneMode, 0, tile, hashKey) != -1) {
				showMessage();
			}
		}

		// Tile triggers fire only for the body frame while moving and with lockA off. data[0] of
		// -1 means no trigger; data[0] and data[1] become the scene mode and parameter, and
		// data[2] is checked against lockB, lockC and lockD.
		if (frame == 0 && (velX | velY) != 0 && lockA == 0) {
			short data[] = MapView.lookupTile(x, y);
			if (data[0] != -1) {
				if (lockB == 1 && data[2] == 0) {
					return;
				}
				if (lockC == 1 && data[2] == 1) {
					return;
				}
				if (lockD == 1 && data[2] == 2) {
					return;
				}

				// Outside story phase 3, a trigger in scene mode 2 opens the task menu and resets
				// to the standing facing instead of changing scene; taskActive keeps it from
				// reopening every tick.
				if (Config.storyPhase != 3) {

					if (game.screenManager.sceneMode == 2) {
						if (!taskActive) {
							taskActive = true;

							setAnimation(0, getAnimation(0) % 3, 0);

						}
					} else {
						changeScene((byte) data[0], (byte) data[1]);
					}

				} else {
					changeScene((byte) data[0], (byte) data[1]);
				}
			}
		}
	}

	/**
	 * In mode 2, converts walk animations to attack animations while attacking (animation * 4 + 6,
	 * so 1 becomes 10) and back when not ((animation - 6) / 4, so 10 becomes 1). Does nothing
	 * while a script runs.
	 */
	public void onFrame(int frame) {
		if (CommandRunner.busy) {
			return;
		}

		int animState = getAnimation(0);
		if (animState < 6 || animState > 26) {
			if (attacking) {
				switch (mainState) {
					case 2: {
						setAnimation(0, animState * 4 + 6, 0);
						break;
					}
				}
			}
		} else {
			if (!attacking) {
				switch (mainState) {
					case 2: {
						setAnimation(0, (animState - 6) / 4, 0);
						break;
					}
				}
			}
		}
	}

	/**
	 * Applies the animation to the body and, unless mainState is 0, to layers 1 and 2 as well.
	 */
	public void setAnimation(int anim) {
		setAnimation(0, anim, 0);
		if (mainState != 0) {
			setAnimation(1, anim, 0);
			setAnimation(2, anim, 0);
		}
	}

	/**
	 * Maps walk animations 0..5 to 27 + facing, and in mode 2 attack animations 6..26 to 27 +
	 * (animation - 6) / 4, so 14 becomes 29.
	 */
	public void updateIdleAnim() {
		int animState = getAnimation(0);
		if (animState < 6) {
			setAnimation(0, animState % 3 + 27, 0);
		} else if (animState >= 6 && animState <= 26) {
			switch (mainState) {
				case 2: {
					setAnimation(0, (animState - 6) / 4 + 27, 0);
					break;
				}
			}
		}
	}

	/**
	 * Entering scene mode 2 refills hp and mp. The text box is released before reloadScene runs.
	 */
	public void changeScene(byte mode, byte param) {
		game.screenManager.sceneMode = mode;
		if (game.screenManager.sceneMode == 2) {
			hp = maxHp;
			mp = maxMp;
		}

		game.screenManager.sceneParam = param;
		game.textBox.release();
		game.screenManager.reloadScene();
	}

	/**
	 * Precedence: an open dialog swallows keys, then a running script, the task menu, the shop
	 * menu and pause are checked in that order before field actions.
	 */
	public void handleKey(int key) {
		if (game.screenManager.dialogOpen) {
			return;
		}

		if (CommandRunner.busy) {
			handleMenuKey(key);
			return;
		}

		if (taskActive) {
			handleTaskKey(key);
			return;
		}

		if (shopActive) {
			handleItemKey(key);
			return;
		}

		if (paused) {
			return;
		}

		handleAction(key);
	}

	/**
	 * While a title is shown, key 5 pages the text box; closing is allowed only for a living hero,
	 * so the death prompt stays. In text mode 5, keys 1 and 2 set pendingValue to 0 or 1.
	 */
	public void handleMenuKey(int key) {
		if (CommandRunner.titleShown) {
			if (key == 5) {
				if (game.textBox.hasPending()) {
					game.textBox.scrollDown();
				} else if (game.textBox.canClose()) {
					if (hp > 0) {
						CommandRunner.titleShown = false;
					}
				} else {
					game.textBox.cancel();
				}
			} else {
				if (CommandRunner.textMode == 5) {
					if (key == 1) {
						CommandRunner.pendingValue = 0;
					} else if (key == 2) {
						CommandRunner.pendingValue = 1;
					}
				} else {
					// Once a dead hero's text is done, key 13 spends a life, refills hp only,
					// removes the 30 death offset and restores the saved position. Key 14 gives up
					// and goes to the dialog state.
					if (hp <= 0 && !game.textBox.hasPending()) {
						if (key == 13) {
							if (lives > 0) {
								lives -= 1;
								hp = maxHp;
								deathTime = System.currentTimeMillis();

								game.screenManager.showMessage(3, 0, "");
								attacking = false;
								active = false;

								setAnimation(getAnimation(0) - 30);

								setPosition(0, savedX, savedY);

								CommandRunner.titleShown = false;
							}
						} else if (key == 14) {
							CommandRunner.titleShown = false;
							game.screenManager.subIndex = 0;

							game.textBox.release();

							GameCanvas.setState(GameCanvas.STATE_DIALOG);
						}
					}
				}
			}
		}
		// A scripted prompt waits for the key equal to CommandRunner.mode, then plays the matching
		// animation and clears the prompt; keys 3 and 4 also set the flip. Mode 11 handles attack
		// press and release, and mode 7 waits for key 6.
		if (CommandRunner.messageShown) {
			if (key == CommandRunner.mode) {
				switch (key) {
					case 1: {
						setAnimation(3);

						CommandRunner.messageShown = false;
						break;
					}
					case 2: {
						setAnimation(4);

						CommandRunner.messageShown = false;
						break;
					}
					case 3: {
						setAnimation(5);
						setFlipped(0, true);

						CommandRunner.messageShown = false;
						break;
					}
					case 4: {
						setAnimation(5);
						setFlipped(0, false);

						CommandRunner.messageShown = false;
						break;
					}
					case 5: {
						setAnimation(10);

						CommandRunner.messageShown = false;

						break;
					}
				}
			} else if (CommandRunner.mode == 11) {
				if (key == 5) {
					active = true;
					// A press while already attacking plays animation 10 and clears the prompt;
					// attacking is then set true again below in every case.
					if (attacking) {
						setAnimation(10);

						CommandRunner.messageShown = false;

						attacking = false;
						active = false;
					}

					attacking = true;
				} else if (key == -5) {
					active = false;
				}
			} else if (CommandRunner.mode == 7) {
				if (key == 6) {
					setAnimation(33);

					CommandRunner.messageShown = false;
				}
			}
		}
	}

	/**
	 * Keys 1 and 2 move the cursor and wrap over taskCount, so with 6 entries, up from 0 gives 5.
	 * Confirm (5 or 13) maps entries 0..4 to scene modes 3, 9, 15, 21 and 27, and entry 5 to mode
	 * 0 with parameter 1, then closes the menu. Key 14 closes it and sets y to 31 tiles.
	 */
	private void handleTaskKey(int key) {
		switch (key) {
			case 1: {
				taskIndex--;
				if (taskIndex < 0) {
					taskIndex = taskCount - 1;
				}
				break;
			}
			case 2: {
				taskIndex++;
				if (taskIndex >= taskCount) {
					taskIndex = 0;
				}
				break;
			}
			case 5:
			case 13: {
				switch (taskIndex) {
					case 0: {
						changeScene((byte) 3, (byte) 0);
						break;
					}
					case 1: {
						changeScene((byte) 9, (byte) 0);
						break;
					}
					case 2: {
						changeScene((byte) 15, (byte) 0);
						break;
					}
					case 3: {
						changeScene((byte) 21, (byte) 0);
						break;
					}
					case 4: {
						changeScene((byte) 27, (byte) 0);
						break;
					}
					case 5: {
						changeScene((byte) 0, (byte) 1);
						break;
					}
				}
				taskIndex = 0;
				taskActive = false;
				break;
			}
			case 14: {
				taskIndex = 0;
				taskActive = false;

				setY(0, 31 * GameCanvas.tileSize);
				break;
			}
		}
	}

	/**
	 * Same cursor handling over menuCount; confirm maps entries 0..2 to scene modes 2, 36 and 44.
	 * Key 14 closes the menu and sets y to 18 tiles.
	 */
	private void handleItemKey(int key) {
		switch (key) {
			case 1: {
				shopIndex--;
				if (shopIndex < 0) {
					shopIndex = menuCount - 1;
				}
				break;
			}
			case 2: {
				shopIndex++;
				if (shopIndex >= menuCount) {
					shopIndex = 0;
				}
				break;
			}
			case 5:
			case 13: {
				switch (shopIndex) {
					case 0: {
						changeScene((byte) 2, (byte) 0);
						break;
					}
					case 1: {
						changeScene((byte) 36, (byte) 0);
						break;
					}
					case 2: {
						changeScene((byte) 44, (byte) 0);
						break;
					}
				}
				shopIndex = 0;
				shopActive = false;
				break;
			}
			case 14: {
				shopIndex = 0;
				shopActive = false;

				setY(0, 18 * GameCanvas.tileSize);
				break;
			}
		}
	}

	/**
	 * skillSlots[slot] holds the skill id, where 0 means empty; nothing happens while another
	 * skill is active. alarmCount is counted before the MP check. Cost is base + level with bases
	 * 40, 30, 50 and 60 for ids 1..4, and event 26 subtracts half (rounded down). Id 1 at level 10
	 * costs 50, or 50 - 25 = 25. Short MP shows message 2.
	 */
	private void useSkill(int slot) {
		if (game.screenManager.skillSlots[slot] == 0 || actionState != 0) {
			return;
		}

		int reduce = 0;

		if (alarmCount < 300) {
			alarmCount++;
			if (alarmCount == 300) {
				game.world.unlockEvent(26);
			}
		}
		if (game.screenManager.eventFlags[26] == 1) {
			reduce = 1;
		}
		if (game.screenManager.skillSlots[slot] == 1) {
			if (mp - (40 + level - (40 + level) * reduce / 2) >= 0) {
				mp -= 40 + level - (40 + level) * reduce / 2;
				actionState = 1;
				actionTime = System.currentTimeMillis();
				game.panelC.stepBy((byte) 0);
				if (game.screenManager.killCount < 9999) {
					game.screenManager.killCount++;
				}
				if (game.screenManager.killCount > game.screenManager.bestKills) {
					game.screenManager.bestKills = game.screenManager.killCount;
				}
			} else {
				game.screenManager.showMessage(2, 0, "");
			}
		} else if (game.screenManager.skillSlots[slot] == 2) {
			if (mp - (30 + level - (30 + level) * reduce / 2) >= 0) {
				mp -= 30 + level - (30 + level) * reduce / 2;
				actionState = 2;
				actionTime = System.currentTimeMillis();
				game.panelC.stepBy((byte) 0);
				if (game.screenManager.killCount < 9999) {
					game.screenManager.killCount++;
				}
				if (game.screenManager.killCount > game.screenManager.bestKills) {
					game.screenManager.bestKills = game.screenManager.killCount;
				}
			} else {
				game.screenManager.showMessage(2, 0, "");
			}
		} else if (game.screenManager.skillSlots[slot] == 3) {
			if (mp - (50 + level - (50 + level) * reduce / 2) >= 0) {
				mp -= 50 + level - (50 + level) * reduce / 2;
				actionState = 3;
				actionTime = System.currentTimeMillis();
				game.panelC.stepBy((byte) 0);
				if (game.screenManager.killCount < 9999) {
					game.screenManager.killCount++;
				}
				if (game.screenManager.killCount > game.screenManager.bestKills) {
					game.screenManager.bestKills = game.screenManager.killCount;
				}
			} else {
				game.screenManager.showMessage(2, 0, "");
			}
		} else if (game.screenManager.skillSlots[slot] == 4) {
			if (mp - (60 + level - (60 + level) * reduce / 2) >= 0) {
				mp -= 60 + level - (60 + level) * reduce / 2;
				actionState = 4;
				actionTime = System.currentTimeMillis();
				// Skill 4 steps panelC with 1; the other skills use 0.
				game.panelC.stepBy((byte) 1);
				if (game.screenManager.killCount < 9999) {
					game.screenManager.killCount++;
				}
				if (game.screenManager.killCount > game.screenManager.bestKills) {
					game.screenManager.bestKills = game.screenManager.killCount;
				}
			} else {
				game.screenManager.showMessage(2, 0, "");
			}
		}
	}

	/**
	 * MP counterpart of tryRecover for potion types 2 and 3 at or below mpThreshold percent. It
	 * returns after the first potion, so each call uses at most one.
	 */
	private void autoRecover() {
		if (mp <= mpThreshold * maxMp / 100 && game.screenManager.eventFlags[34] == 1) {
			int boost = 0;
			if (game.screenManager.eventFlags[23] == 1) {
				boost = 1;
			}
			if (game.screenManager.potions.hasItem(0) != 0) {
				int slot = game.screenManager.potions.itemType(0);
				if (slot >= 2 && slot < 4 && mp < maxMp) {
					mp += Balance.amountFor(slot, 7) + boost * Balance.amountFor(slot, 7) * 3 / 10;
					if (chargeCount < 500) {
						chargeCount++;
						if (chargeCount == 500) {
							unlockEvent(23);
						}
					}
					if (mp > maxMp) {
						mp = maxMp;
					}
					game.screenManager.potions.consume(slot, 1);
					if (game.screenManager.itemCount < 9999) {
						game.screenManager.itemCount++;
					}
					if (game.screenManager.itemCount > game.screenManager.bestItems) {
						game.screenManager.bestItems = game.screenManager.itemCount;
					}
					return;
				}
			}

			if (game.screenManager.potions.hasItem(1) != 0) {
				int slot = game.screenManager.potions.itemType(1);
				if (slot >= 2 && slot < 4 && mp < maxMp) {
					mp += Balance.amountFor(slot, 7) + boost * Balance.amountFor(slot, 7) * 3 / 10;
					if (chargeCount < 500) {
						chargeCount++;
						if (chargeCount == 500) {
							unlockEvent(23);
						}
					}
					if (mp > maxMp) {
						mp = maxMp;
					}
					game.screenManager.potions.consume(slot, 1);
					if (game.screenManager.itemCount < 9999) {
						game.screenManager.itemCount++;
					}
					if (game.screenManager.itemCount > game.screenManager.bestItems) {
						game.screenManager.bestItems = game.screenManager.itemCount;
					}
					return;
				}
			}
		}
	}

	/**
	 * Ignores keys during the special attack (animation 33+). Positive keys are presses and
	 * negative keys are releases. Direction presses set walk animations 3, 4, 5 and 5, with the
	 * flip choosing left or right for 5.
	 */
	private void handleAction(int key) {
		int animState = getAnimation(0);
		if (animState >= 33) {
			return;
		}

		if (key > 0) {
			if (idle) {
				idle = false;
			}

			switch (key) {
				case 1: {
					animState = 3;
					setFlipped(0, false);
					break;
				}
				case 2: {
					animState = 4;
					setFlipped(0, false);
					break;
				}
				case 3: {
					animState = 5;
					setFlipped(0, true);
					break;
				}
				case 4: {
					animState = 5;
					setFlipped(0, false);
					break;
				}
				case 5: {
					// With a monster in focus, the attack key talks instead. Each id's checkTask
					// calls run in order and the first failure shows the message; when all pass, a
					// dialog starts, or for 102 story phase 4 begins.
					if (MonsterManager.focusedId != -1) {
						int focusCount = Achievements.getCount(MonsterManager.focusedId);
						switch (MonsterManager.focusedId) {
							case 102: {
								if (!checkTask(5, focusCount)) {
									showMessage();
								} else if (!checkTask(18, focusCount)) {
									showMessage();
								} else {
									Config.storyPhase = 4;

									game.screenManager.menuIndex = 0;

									game.textBox.release();
								}
								break;
							}
							case 103: {
								if (!checkTask(6, focusCount)) {
									showMessage();
								} else if (!checkTask(19, focusCount)) {
									showMessage();
								} else {
									game.loader.startDialog("task_103");
								}
								break;
							}
							case 104: {
								game.loader.startDialog("task_104");
								break;
							}
							case 107: {
								if (game.screenManager.eventFlags[24] == 0) {
									game.loader.startDialog("task_1061");
								} else {
									game.loader.startDialog("task_106");
								}
								break;
							}
							case 108: {
								game.loader.startDialog("task_108");
								break;
							}
							case 109: {
								if (!checkTask(13, focusCount)) {
									showMessage();
								} else {
									game.loader.startDialog("task_109");
								}
								break;
							}
							case 110: {
								game.loader.startDialog("task_110");
								break;
							}
							case 111: {
								game.loader.startDialog("task_111");
								break;
							}
							case 112: {
								if (!checkTask(19, focusCount)) {
									showMessage();
								} else {
									game.loader.startDialog("task_112");
								}
								break;
							}
							case 114: {
								game.loader.startDialog("task_114");
								break;
							}
							case 118: {
								if (!checkTask(7, focusCount)) {
									showMessage();
								} else if (!checkTask(20, focusCount)) {
									showMessage();
								} else if (!checkTask(21, focusCount)) {
									showMessage();
								} else if (!checkTask(22, focusCount)) {
									showMessage();
								} else if (!checkTask(23, focusCount)) {
									showMessage();
								} else if (!checkTask(17, focusCount)) {
									showMessage();
								} else {
									game.loader.startDialog("task_118");
								}
								break;
							}
						}
						return;
					}
					// No attacks in scene mode 2.
					if (game.screenManager.sceneMode == 2) {
						return;
					}
					// From a walk animation, facing (animation % 3) selects attack animation 6, 10
					// or 14 in mode 2. If already attacking, the press only keeps active true.
					if (animState < 6) {
						int facing = animState % 3;

						attacking = true;
						active = true;
						switch (facing) {
							case 0: {
								if (mainState == 2) {
									animState = 6;
								}
								break;
							}
							case 1: {
								if (mainState == 2) {
									animState = 10;
								}
								break;
							}
							case 2: {
								if (mainState == 2) {
									animState = 14;
								}
								break;
							}
						}
					} else {
						active = true;
						return;
					}
					break;
				}
				case 6: {
					if (animState < 6) {
						if (game.screenManager.sceneMode == 2) {
							return;
						}
						// Special cost is 30 + level, cut by 30 percent with event 22, otherwise
						// by 10 with event 27, and never below 1. At level 20 it is 50, 35 with
						// event 22 and 40 with event 27. Facing then selects animation 33, 34 or
						// 35.
						int cost = 30 + level;
						if (game.screenManager.eventFlags[22] == 1) {
							cost -= cost * 3 / 10;
						} else if (game.screenManager.eventFlags[27] == 1) {
							cost -= 10;
						}
						if (cost <= 0) {
							cost = 1;
						}

						if (mp >= cost) {
							mp -= cost;

							if (alarmCount < 300) {
								alarmCount++;

								if (alarmCount == 300) {
									game.world.unlockEvent(26);
								}
							}
							if (game.screenManager.killCount < 9999) {
								game.screenManager.killCount++;
							}
							if (game.screenManager.killCount > game.screenManager.bestKills) {
								game.screenManager.bestKills = game.screenManager.killCount;
							}

							switch (animState % 3) {
								case 0: {
									if (mainState == 2) {
										animState = 33;
									}
									break;
								}
								case 1: {
									if (mainState == 2) {
										animState = 34;
									}
									break;
								}
								case 2: {
									if (mainState == 2) {
										animState = 35;
									}
									break;
								}
							}
						} else {
							game.screenManager.showMessage(2, 0, "");
							return;
						}
						break;
					} else {
						return;
					}
				}
				case 7: {
					useSkill(0);
					return;
				}
				case 8: {
					useSkill(1);
					return;
				}
				case 9: {
					useSkill(2);
					return;
				}
				case 10: {
					useSkill(3);
					return;
				}
				// Key 11 drinks from slot 1 and key 12 from slot 0. chargeCount counts whenever
				// the slot holds a potion, even when hp or mp is full and nothing is consumed.
				// Types below 2 restore hp; others restore mp.
				case 11: {
					if (game.screenManager.potions.hasItem(1) != 0) {
						if (chargeCount < 500) {
							chargeCount++;
							if (chargeCount == 500) {
								unlockEvent(23);
							}
						}
						int boost = 0;
						if (game.screenManager.eventFlags[23] == 1) {
							boost = 1;
						}
						int potionType = game.screenManager.potions.itemType(1);
						if (potionType < 2) {
							if (hp < maxHp) {
								hp += Balance.amountFor(potionType, 7) + boost * Balance.amountFor(potionType, 7) * 3 / 10;
								if (hp > maxHp) {
									hp = maxHp;
								}

								game.screenManager.potions.consume(potionType, 1);
								if (game.screenManager.itemCount < 9999) {
									game.screenManager.itemCount++;
								}
								if (game.screenManager.itemCount > game.screenManager.bestItems) {
									game.screenManager.bestItems = game.screenManager.itemCount;
								}
							}
						} else {
							if (mp < maxMp) {
								mp += Balance.amountFor(potionType, 7) + boost * Balance.amountFor(potionType, 7) * 3 / 10;
								if (mp > maxMp) {
									mp = maxMp;
								}

								game.screenManager.potions.consume(potionType, 1);
								if (game.screenManager.itemCount < 9999) {
									game.screenManager.itemCount++;
								}
								if (game.screenManager.itemCount > game.screenManager.bestItems) {
									game.screenManager.bestItems = game.screenManager.itemCount;
								}
							}
						}
					}
					return;
				}
				case 12: {
					if (game.screenManager.potions.hasItem(0) != 0) {
						if (chargeCount < 500) {
							chargeCount++;
							if (chargeCount == 500) {
								unlockEvent(23);
							}
						}
						int boost = 0;
						if (game.screenManager.eventFlags[23] == 1) {
							boost = 1;
						}
						int potionType = game.screenManager.potions.itemType(0);
						if (potionType < 2) {
							if (hp < maxHp) {
								hp += Balance.amountFor(potionType, 7) + boost * Balance.amountFor(potionType, 7) * 3 / 10;
								if (hp > maxHp) {
									hp = maxHp;
								}

								game.screenManager.potions.consume(potionType, 1);
								if (game.screenManager.itemCount < 9999) {
									game.screenManager.itemCount++;
								}
								if (game.screenManager.itemCount > game.screenManager.bestItems) {
									game.screenManager.bestItems = game.screenManager.itemCount;
								}
							}
						} else {
							if (mp < maxMp) {
								mp += Balance.amountFor(potionType, 7) + boost * Balance.amountFor(potionType, 7) * 3 / 10;
								if (mp > maxMp) {
									mp = maxMp;
								}

								game.screenManager.potions.consume(potionType, 1);
								if (game.screenManager.itemCount < 9999) {
									game.screenManager.itemCount++;
								}
								if (game.screenManager.itemCount > game.screenManager.bestItems) {
									game.screenManager.bestItems = game.screenManager.itemCount;
								}
							}
						}
					}
					return;
				}
				// Keys 13 and 14 reset to the standing facing and set story phase 2 (clearing
				// cursorMode) or 1 (clearing cursorPos).
				case 13: {
					game.screenManager.cursorMode = 0;
					setAnimation(getAnimation(0) % 3);
					Config.storyPhase = 2;
					return;
				}
				case 14: {
					game.screenManager.cursorPos = 0;
					setAnimation(getAnimation(0) % 3);
					Config.storyPhase = 1;
					return;
				}
				default: {
					return;
				}
			}
		} else {
			if (idle) {
				return;
			}

			// Releases turn walk animations back into standing ones: 3 becomes 0, 4 becomes 1, and
			// 5 becomes 2 only when the released side matches the flip. Release -5 ends the attack
			// hold.
			switch (key) {
				case -5: {
					active = false;
					return;
				}
				case -4: {
					if (!isFlipped(0) && animState == 5) {
						animState = 2;
					}
					break;
				}
				case -3: {
					if (isFlipped(0) && animState == 5) {
						animState = 2;
					}
					break;
				}
				case -2: {
					if (animState == 4) {
						animState = 1;
					}
					break;
				}
				case -1: {
					if (animState == 3) {
						animState = 0;
					}
					break;
				}
				default: {
					return;
				}
			}
		}
		setAnimation(animState);
	}

	/**
	 * Maps character codes '2', '8', '4', '6' and '5' (or codes 1, 6, 2, 5 and 8) to internal keys
	 * 1..5. It maps '0', '1', '3', '7', '9', '*' and '#' to 6..12, and -22 and -21 to 13 and 14.
	 */
	public void onKeyPressed(int key) {
		if (key == 50 || key == 1) {
			handleKey(1);
		} else if (key == 56 || key == 6) {
			handleKey(2);
		} else if (key == 52 || key == 2) {
			handleKey(3);
		} else if (key == 54 || key == 5) {
			handleKey(4);
		} else if (key == 53 || key == 8) {
			handleKey(5);
		} else if (key == 48) {
			handleKey(6);
		} else if (key == 49) {
			handleKey(7);
		} else if (key == 51) {
			handleKey(8);
		} else if (key == 55) {
			handleKey(9);
		} else if (key == 57) {
			handleKey(10);
		} else if (key == '*') {
			handleKey(11);
		} else if (key == '#') {
			handleKey(12);
		} else if (key == -22) {
			handleKey(13);
		} else if (key == -21) {
			handleKey(14);
		}
	}

	/**
	 * Same mapping negated for releases; codes -22 and -21 send no release.
	 */
	public void onKeyReleased(int key) {
		if (key == 50 || key == 1) {
			handleKey(-1);
		} else if (key == 56 || key == 6) {
			handleKey(-2);
		} else if (key == 52 || key == 2) {
			handleKey(-3);
		} else if (key == 54 || key == 5) {
			handleKey(-4);
		} else if (key == 53 || key == 8) {
			handleKey(-5);
		} else if (key == 48) {
			handleKey(-6);
		} else if (key == 49) {
			handleKey(-7);
		} else if (key == 51) {
			handleKey(-8);
		} else if (key == 55) {
			handleKey(-9);
		} else if (key == 57) {
			handleKey(-10);
		} else if (key == '*') {
			handleKey(-11);
		} else if (key == '#') {
			handleKey(-12);
		}
	}

	/**
	 * Mode 3 is folded into 2 before storing. Mode 0 hides layers 1 and 2 and mode 2 shows them;
	 * other modes leave visibility as it is. The animation is reset to the standing facing.
	 */
	public void setMode(int mode) {
		if (mode == 3) {
			mode = 2;
		}
		mainState = (byte) mode;

		switch (mainState) {
			case 0: {
				setHidden(2, true);
				setHidden(1, true);
				break;
			}
			case 2: {
				setHidden(2, false);
				setHidden(1, false);
				break;
			}
		}
		setAnimation(getAnimation(0) % 3);
	}

	/**
	 * Refreshes the timestamp while the key is held and then allows a 400 ms grace period, so a
	 * quick tap keeps attacking set briefly.
	 */
	private boolean isRecentlyActive() {
		if (active) {
			lastActiveTime = System.currentTimeMillis();
			return true;
		}

		if (System.currentTimeMillis() - lastActiveTime <= 400) {
			return true;
		}
		return false;
	}

	/**
	 * Passes when the task's type is 4 or when count is -1; handleAction passes the same count to
	 * every check for one monster.
	 */
	public boolean checkTask(int taskId, int count) {
		if (Achievements.typeOf(taskId) != 4 && count != -1) {
			return false;
		}
		return true;
	}

	public boolean isStateDone(int taskId) {
		if (Achievements.typeOf(taskId) == 3) {
			return true;
		}
		return false;
	}

	/**
	 * Fixed fields take 126 bytes (117 + 9), plus one byte per array element. This must equal what
	 * saveMain writes and loadMain reads, so the array lengths must match between save and load.
	 */
	public int getMainSize() {
		return 117 + 9 + tasks.length + game.screenManager.eventFlags.length + game.screenManager.unlockFlags.length + game.screenManager.skillSlots.length;
	}

	/**
	 * 10 ints of 4 bytes plus one byte gives 41.
	 */
	public int getExtraSize() {
		return 41;
	}

	/**
	 * Writes record 2 in a fixed order that loadExtra reads back with the same offsets.
	 */
	public boolean saveExtra() {
		ArchiveStore.resetBuffer();
		ArchiveStore.allocateBuffer(getExtraSize());

		ArchiveStore.writeInt(game.screenManager.attack);
		ArchiveStore.writeInt(game.screenManager.ticks);
		ArchiveStore.writeInt(game.screenManager.distance);
		ArchiveStore.writeInt(game.screenManager.steps);
		ArchiveStore.writeInt(game.screenManager.bonusPoints);
		ArchiveStore.writeInt(game.screenManager.stageCount);
		ArchiveStore.writeInt(game.screenManager.coins);
		ArchiveStore.writeInt(game.screenManager.bestItems);
		ArchiveStore.writeInt(game.screenManager.bestKills);
		ArchiveStore.writeInt(game.screenManager.fame);
		ArchiveStore.writeByte(game.screenManager.unlocked);

		ArchiveStore.writeArchiveRecord(ArchiveStore.getBuffer(), (byte) 2); // append data to active record

		ArchiveStore.resetBuffer();
		return true;
	}

	/**
	 * A one-byte probe comes first: a first byte of -1 means there is no record. Then the full 41
	 * bytes are read and each int is rebuilt from four consecutive bytes in write order.
	 */
	public boolean loadExtra() {
		byte[] bytes = ArchiveStore.readArchiveRecord((byte) 2, 1);
		if (bytes[0] == -1) {
			return false;
		}

		byte[] data = null;

		int index = 0;

		data = ArchiveStore.readArchiveRecord((byte) 2, getExtraSize());

		game.screenManager.attack = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		game.screenManager.ticks = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		game.screenManager.distance = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		game.screenManager.steps = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		game.screenManager.bonusPoints = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		game.screenManager.stageCount = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		game.screenManager.coins = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		game.screenManager.bestItems = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		game.screenManager.bestKills = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		game.screenManager.fame = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		game.screenManager.unlocked = data[index++];

		return true;
	}

	/**
	 * Writes record 1. Position is saved as tile column and row plus the facing only, not pixel
	 * coordinates or the full animation.
	 */
	public boolean saveMain() {
		ArchiveStore.resetBuffer();
		ArchiveStore.allocateBuffer(getMainSize());

		ArchiveStore.writeByte(level);
		ArchiveStore.writeInt(hp);
		ArchiveStore.writeInt(mp);
		ArchiveStore.writeInt(spirit);
		ArchiveStore.writeInt(exp);
		ArchiveStore.writeInt(luck);
		ArchiveStore.writeByte(game.screenManager.sceneMode);
		ArchiveStore.writeInt(MapView.toColumn(getX(0)));
		ArchiveStore.writeInt(MapView.toRow(getY(0)));
		ArchiveStore.writeByte((byte) (getAnimation(0) % 3));
		ArchiveStore.writeByte(game.screenManager.weapon);
		ArchiveStore.writeByte(game.screenManager.armor);
		ArchiveStore.writeByte(game.screenManager.shield);
		ArchiveStore.writeInt(statPoints);
		ArchiveStore.writeByte(strength);
		ArchiveStore.writeByte(wisdom);
		ArchiveStore.writeByte(dexterity);
		ArchiveStore.writeByte(vitality);
		ArchiveStore.writeByte(speedStat);
		ArchiveStore.writeByte(luckStat);
		ArchiveStore.writeByte(mainState);
		ArchiveStore.writeByte(lockA);
		ArchiveStore.writeByte(lockB);
		ArchiveStore.writeByte(lockC);
		ArchiveStore.writeByte(lockD);
		ArchiveStore.writeByte(game.loader.flag);
		ArchiveStore.writeByte(taskCount);
		ArchiveStore.writeByte(subState);
		ArchiveStore.writeByte(flagAs);
		ArchiveStore.writeInt(itemCount);
		ArchiveStore.writeInt(itemTotal);
		ArchiveStore.writeByte(killCount);
		ArchiveStore.writeInt(counter);
		ArchiveStore.writeInt(chargeCount);
		ArchiveStore.writeByte(spiritCap);
		ArchiveStore.writeInt(alarmCount);
		ArchiveStore.writeByte(menuState);
		ArchiveStore.writeByte(game.screenManager.difficulty);

		ArchiveStore.writeByte(hpThreshold);
		ArchiveStore.writeByte(mpThreshold);
		ArchiveStore.writeInt(game.screenManager.crystals);
		ArchiveStore.writeInt(game.screenManager.seed);
		ArchiveStore.writeInt(game.screenManager.unitCount);
		ArchiveStore.writeInt(game.screenManager.deaths);
		ArchiveStore.writeInt(game.screenManager.lastSave);
		ArchiveStore.writeInt(game.screenManager.capBonus);

		ArchiveStore.writeInt(game.screenManager.wealth);

		ArchiveStore.writeInt(game.screenManager.itemCount);
		ArchiveStore.writeInt(game.screenManager.killCount);
		ArchiveStore.writeInt(game.screenManager.rank);
		ArchiveStore.writeByte(flagAm);
		ArchiveStore.writeByte(lives);
		ArchiveStore.writeByte(flagAr);

		ArchiveStore.writeInt(ticks);

		for (int i = 0; i < tasks.length; ++i) {
			ArchiveStore.writeByte(tasks[i]);
		}

		// Save event flags.
		for (int i = 0; i < game.screenManager.eventFlags.length; ++i) {
			ArchiveStore.writeByte(game.screenManager.eventFlags[i]);
		}

		for (int i = 0; i < game.screenManager.unlockFlags.length; ++i) {
			ArchiveStore.writeByte(game.screenManager.unlockFlags[i]);
		}

		for (int i = 0; i < game.screenManager.skillSlots.length; ++i) {
			ArchiveStore.writeByte(game.screenManager.skillSlots[i]);
		}

		ArchiveStore.writeArchiveRecord(ArchiveStore.getBuffer(), (byte) 1); // append data to active record
		ArchiveStore.resetBuffer();
		return true;
	}

	/**
	 * Reads record 1 at the same offsets as saveMain; the column, row and facing slots are read
	 * into savedMode, savedBonus and bestItems. Derived stats such as maxHp and attack are not
	 * recomputed here.
	 */
	public boolean loadMain() {
		byte[] bytes = ArchiveStore.readArchiveRecord((byte) 1, 1);
		if (bytes[0] == -1) {
			return false;
		}
		byte[] data = null;
		int index = 0;
		data = ArchiveStore.readArchiveRecord((byte) 1, getMainSize());
		// The level is copied to the screen manager too, and the scene mode below also becomes
		// lastState.
		game.screenManager.heroLevel = level = data[index++];
		hp = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		mp = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		spirit = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		exp = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		luck = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		game.screenManager.lastState = game.screenManager.sceneMode = data[index++];
		savedMode = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		savedBonus = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		bestItems = data[index++];
		game.screenManager.weapon = data[index++];
		game.screenManager.armor = data[index++];
		game.screenManager.shield = data[index++];
		statPoints = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		strength = data[index++];
		wisdom = data[index++];
		dexterity = data[index++];
		vitality = data[index++];
		speedStat = data[index++];
		luckStat = data[index++];
		mainState = data[index++];
		lockA = data[index++];
		lockB = data[index++];
		lockC = data[index++];
		lockD = data[index++];
		game.loader.flag = data[index++];
		taskCount = data[index++];
		subState = data[index++];
		flagAs = data[index++];
		itemCount = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		itemTotal = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		killCount = data[index++];
		counter = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		chargeCount = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		spiritCap = data[index++];
		alarmCount = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		menuState = data[index++];
		game.screenManager.difficulty = data[index++];
		hpThreshold = data[index++];
		mpThreshold = data[index++];

		game.screenManager.crystals = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		game.screenManager.seed = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		game.screenManager.unitCount = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		game.screenManager.deaths = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		game.screenManager.lastSave = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		game.screenManager.capBonus = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);

		game.screenManager.wealth = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);

		game.screenManager.itemCount = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		game.screenManager.killCount = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		game.screenManager.rank = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);
		flagAm = data[index++];
		lives = data[index++];
		flagAr = data[index++];

		ticks = ArchiveStore.bytesToInt(data[index++], data[index++], data[index++], data[index++]);

		// Arrays are filled in the same order saveMain wrote them: tasks, event flags, unlock
		// flags, skill slots.
		for (int i = 0; i < tasks.length; ++i) {
			tasks[i] = data[index++];
		}

		// Load event flags.
		for (int i = 0; i < game.screenManager.eventFlags.length; ++i) {
			game.screenManager.eventFlags[i] = data[index++];
		}

		for (int i = 0; i < game.screenManager.unlockFlags.length; ++i) {
			game.screenManager.unlockFlags[i] = data[index++];
		}

		for (int i = 0; i < game.screenManager.skillSlots.length; ++i) {
			game.screenManager.skillSlots[i] = data[index++];
		}


		return true;
	}
}
