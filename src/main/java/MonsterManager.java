/*
 * Drives 40 monster slots held by the Actor base. Per-slot arrays hold patrol paths, stats, timers
 * and death state, and the per-type AI picks walking, attack and idle animations from the
 * monster's distance to the player, who is always slot 0 of canvas.world. onTick runs one slot's
 * AI, applies player hits, skill hits and the monster's own attack, then moves and steps the slot;
 * onFrame re-runs only the movement choice. tick handles respawn timing and the death blink for
 * every slot, and die hands out drops, counters, experience and boss dialogs. init must run after
 * reset and before the per-slot calls, and table must be assigned before loadStats reads it.
 */
import engine.scene.Actor;
import engine.scene.MapView;
import engine.script.data.Achievements;
import engine.data.table.model.DataTable;

public class MonsterManager extends Actor {
  /**
   * Game context; every player, effect, screen and loader access goes through it.
   */
  private GameCanvas canvas;

  /** Patrol path of each monster: [i][0] holds the columns and [i][1] the rows of its points. */
  private int[][][] path;
  /** Direction flag for walking the patrol path. */
  private boolean[] reversed;
  /** Index of the path point the monster is heading for. */
  private int[] pathStep;
  /**
   * Per-slot numbers filled by loadStats: 0 and 1 are the approach and flee radii, 2 is current
   * hp, 3 and 4 are the spawn position used on respawn, 5 is the experience passed to gainExp, 6
   * is the damage dealt to the player and sent to markHit, 7 is passed with attack power to
   * GameUtil.remainingSpan, and 8 is the gold column.
   */
  public int[][] stats;
  /**
   * Per-slot timestamp read and restarted by timeout; tick also treats a non-zero value on a
   * hidden 101 to 106 slot as a pending respawn, and a value of 0 makes the first timeout pass at
   * once.
   */
  private long[] lastActionTime;
  /**
   * lastHitTime spaces skill hits at least 1000 ms apart per slot; deathTime marks when the death
   * blink began.
   */
  public long[] lastHitTime, deathTime;
  /**
   * pursuing flips every ten seconds for type 118 and chooses flee over patrol beyond both radii;
   * deadToggle is the blink phase while dead.
   */
  private boolean[] pursuing, deadToggle;
  /**
   * True from die until tickStun ends the blink one second later; while set it blocks further
   * damage, approach and flee.
   */
  public boolean[] dead;
  /** Approach and flee radii per monster type, indexed by type - 101. */
  private final int[][] BASE_STATS = {{40, 140}, {80, 140}, {60, 140}, {40, 140}, {35, 120}, {40, 140}, {0, 0}, {0, 0},
  {0, 0}, {0, 0}, {0, 0}, {0, 0},{0, 0}, {0, 0}, {0, 0}, {40, 80}, {40, 120}, {40, 60}, {90, 90}, {50, 50}, {50, 50}};
  
  /**
   * Animation indices used as states; approach, flee, rest and enterAttackState add 12 or 24 when
   * the current animation lies in 12 to 23 or 24 to 35, so each band of twelve repeats the same
   * layout.
   */
  private final int SLOT_COUNT = 9,
    STATE_IDLE = 0,
    STATE_ONE = 1;
  public final int STATE_TWO = 2;
  private final int STATE_THREE = 3,
    STATE_FOUR = 4,
    STATE_FIVE = 5,
    STATE_SIX = 6,
    STATE_SEVEN = 7,
    STATE_EIGHT = 8;

  DataTable table;
  /**
   * Single flags shared by all slots rather than kept per slot; only type 118 code reads or sets
   * them. waiting holds a stopped boss on patrol for five seconds, enraged and rageReady choose
   * which markHit kinds its attack poses send, and timerRunning starts the five-second clock of
   * animations 9 to 14 only once.
   */
  private boolean timerRunning, waiting, enraged, rageReady;
  /**
   * Half sizes of the box that collides builds around a type 118 monster, giving a box 80 wide and
   * 280 tall.
   */
  private final int rangeX = 40, rangeY = 140;
  /** Current focused monster.*/
  static int focusedId;

  public MonsterManager(boolean loaderBusy, GameCanvas canvas) {
    super(loaderBusy);
    this.canvas = canvas;
  }
  /** Set focus to nothing.*/
  public void clearFocus() {
    focusedId = -1;
  }
  /** Reset arrays of each monster.*/
  @Override
	public void reset(){
    // Afterwards every per-slot array is null, so init must run again before onTick, onFrame or
    // tick index them.
    path = null;
    pathStep = null;
    reversed = null;
    stats = null;
    lastActionTime = null;
    lastHitTime = null;
    pursuing = null;
    timerRunning = false;
    waiting = false;
    enraged = false;
    rageReady = false;
    dead = null;
    deathTime = null;
    deadToggle = null;

    focusedId = -1;
  }
  /** Reset data table. */
  public void clearTable() {
    // With table null, each table getter below throws a NullPointerException until table is
    // assigned again.
    table = null;
  }
  /** The start of the controller of a monster.*/
  public void onTick(int i) {
    // Slots at negative coordinates or beyond the map's width or height skip all AI, hits and
    // movement for this tick.
    final int monsterX = getX(i), monsterY = getY(i);
    if(monsterX < 0 || monsterY < 0 || monsterX > MapView.getMapWidth() || monsterY > MapView.getMapHeight())
      return;
    // The foot values are the collision box origin, and monsterLeft and monsterTop are its far
    // edges, origin plus width and height. Attack and hit boxes are offsets from the sprite
    // position.
    final int monsterFootX = monsterX + getBoxX(i), monsterFootY = monsterY + getBoxY(i),
    monsterLeft = getBoxWidth(i) + monsterFootX,
    monsterTop = getBoxHeight(i) + monsterFootY,
    monsterColumn = MapView.toColumn(monsterX), monsterRow = MapView.toRow(monsterY),
    IID = getTypeId(i), spawn = getValue(i),
    attackXCenter = monsterX + getAttackX(i), attackYCenter = monsterY + getAttackY(i),
    attackWidth = getAttackWidth(i), attackHeight = getAttackHeight(i),
    playerX = canvas.world.getX(0), playerY = canvas.world.getY(0),
    playerFootX = playerX + canvas.world.getBoxX(0), playerFootY = playerY + canvas.world.getBoxY(0),
    playerWidth = canvas.world.getBoxWidth(0), playerHeight = canvas.world.getBoxHeight(0),
    playerColumn = MapView.toColumn(playerX), playerRow = MapView.toRow(playerY),
    hitXCenter = playerX + canvas.world.getAttackX(0), hitYCenter = playerY + canvas.world.getAttackY(0),
    hitWidth = canvas.world.getAttackWidth(0), hitHeight = canvas.world.getAttackHeight(0);
    // Only types 101 and 118 have AI here. A return inside a case skips everything below,
    // including step, while a break falls through to the shared hit, attack and movement code.
    switch(IID) {
    case 101:
      // While a command runs, type 101 only takes scene-mode-1 damage: each tick with a player
      // attack box subtracts the raw attack, with no overlap test and no critical roll.
      if(CommandRunner.busy) {
        // (a | b) != 0 is true when either size is non-zero.
        if(canvas.screenManager.sceneMode == 1 && (canvas.world.getAttackWidth(0) | canvas.world.getAttackHeight(0)) != 0
          && (getBoxWidth(i) | getBoxHeight(i)) != 0
          && !dead[i]){
          stats[i][2] -= canvas.world.attack;
          if(stats[i][2] <= 0) {
            die(spawn, monsterX, monsterY, IID, i);
          }
          canvas.effects.applyEffect(monsterX, monsterY, (byte)0, i, canvas.world.attack, 0);
        }
        return;
      }
      // An inactive 101 slot skips everything below, including hits and step.
      if(!isActive(i))
        return;
      // The approach radius is tested first. With {40, 140}, a player 50 units away gets flee, and
      // one 150 away gets rest or patrol.
      if(inRange(i, monsterX, monsterY, playerX, playerY, stats[i][0]))
        approach(playerColumn, playerRow, monsterColumn, monsterRow, i, 0);
      else if(inRange(i, monsterX, monsterY, playerX, playerY, stats[i][1]))
        flee(playerColumn, playerRow, monsterColumn, monsterRow, i, 0);
      else if(getState(i) == 4)
        rest(i);
      else
        patrol(i, monsterColumn, monsterRow, 0);
      break;
    case 118:
      // During a command, a type 118 boss keeps stepping only while in animation 4.
      if(CommandRunner.busy) {
        if(getAnimation(i) == 4){
          step(i);
        }
        return;
      }
      // In scene mode 2 the boss acts only as a focus target: overlapping feet set the focus and
      // queue one cast, and moving away clears it.
      if(canvas.screenManager.sceneMode == 2) {
        if(GameUtil.rectsOverlap(playerFootX, playerFootY, playerWidth, playerHeight, monsterFootX, monsterFootY, getBoxWidth(i), getBoxHeight(i))) {
          if(!CommandRunner.busy && focusedId != spawn) {
            focusedId = spawn;
            canvas.effects.queueCast(monsterX, monsterFootY, 0, 0);
          }
        }
        else if(focusedId == spawn) {
          focusedId = -1;
        }
        return;
      }
      if(canvas.screenManager.paused)
        return;
      else {
        int currDirection = getAnimation(i);
        // Animations 6 to 8 are attack poses. While enraged, pose 6 sends markHit kind 16 and pose
        // 7 sends kind 15; while rageReady, kind 17 is sent. Each needs the monster's attack box.
        if(currDirection >= STATE_SIX && currDirection < 9){
          if(enraged && (attackWidth | attackHeight) != 0){
            if(currDirection == STATE_SIX) {
              canvas.effects.markHit(monsterX, monsterY, (byte)16, (short)stats[i][6]);
            }
            else if(currDirection == STATE_SEVEN) {
              canvas.effects.markHit(monsterX, monsterY, (byte)15, (short)stats[i][6]);
            }
          }
          if(rageReady && (attackWidth | attackHeight) != 0) {
            canvas.effects.markHit(monsterX, monsterY, (byte)17, (short)stats[i][6]);
          }
          
            // This is a break rather than a return, so the hit and attack code below still runs
            // during the pose.
            break;
        }
        else if(currDirection >= 9 && currDirection < 15){
          // timerRunning starts the clock only on the first tick in this range, not on every tick.
          if(!timerRunning) {
            timerRunning = true;
            lastActionTime[i] = System.currentTimeMillis();
          }
          if(timeout(i, 5000)) {
            setPath(GameUtil.approach(0, 4), monsterColumn, monsterRow, i);
            timerRunning = false;
            setAnimation(i, getAnimation(i) % 3 + 3, 0);
            pursuing[i] = true;
          }
          chase(i, monsterX, monsterY, playerX, playerY);
        }
        else {
          if(inRange(i, monsterX, monsterY, playerX, playerY, stats[i][0])) {
            approach(playerColumn, playerRow, monsterColumn, monsterRow, i, 0);
          }
          else if(inRange(i, monsterX, monsterY, playerX, playerY, stats[i][1])) {
            // A waiting boss patrols instead of fleeing inside the flee radius.
            if(waiting) {
              patrol(i, monsterColumn, monsterRow, 0);
            }
            else
              flee(playerColumn, playerRow, monsterColumn, monsterRow, i, 0);
          }
          else if(collides(i, monsterX, monsterY, playerX, playerY, rangeX, rangeY)) {
            // Beyond both radii but inside the collides box, every five seconds the boss takes
            // pose 7 when above the player (smaller y) and pose 6 otherwise, and becomes enraged
            // unless rageReady is set.
            if(timeout(i, 5000)) {
              if(!rageReady)
                enraged = true;
              if(monsterY < playerY) {
                setAnimation(i, STATE_SEVEN, 0);
              }
              else {
                setAnimation(i, STATE_SIX, 0);
              }
            }
          }
          else {
            // Farther out, pursuing flips every ten seconds. Turning it off also rerolls the path,
            // rageReady is set unless enraged, and the pose becomes currDirection % 3 + 6, so
            // animation 4 becomes 7.
            if(timeout(i, 10000)) {
              pursuing[i] = !pursuing[i];
              if(!pursuing[i])
                  setPath(GameUtil.approach(0, 4), monsterColumn, monsterRow, i);
              if(!enraged)
                rageReady = true;
              setAnimation(i, (currDirection % 3 + STATE_SIX), 0);
            }
            if(pursuing[i])
              flee(playerColumn, playerRow, monsterColumn, monsterRow, i, 0);
            else
              patrol(i, monsterColumn, monsterRow, 0);
          }
        }
        break;
      } 
    } //end of monster A.I.

    // A player attack hit needs a player hit box, a monster box, a living monster and a type above
    // 100, and then an overlap of the two boxes.
    if((hitWidth | hitHeight) != 0 && (getBoxWidth(i) | getBoxHeight(i)) != 0 && !dead[i] 
      && IID > 100){
      if(GameUtil.rectsOverlap(hitXCenter, hitYCenter, hitWidth, hitHeight, monsterFootX, monsterFootY, getBoxWidth(i), getBoxHeight(i))){
        // hitCount stops at 300, and reaching it unlocks event 13 once.
        if(canvas.world.hitCount < 300) {
          canvas.world.hitCount++;
          if(canvas.world.hitCount == 300) {
            canvas.world.unlockEvent(13);
          }
        }

        // criticalChance starts as luck plus 100 under flag 13 and 50 under flag 16, and is later
        // compared with GameUtil.approach(0, 1000).
        int chance = canvas.screenManager.eventFlags[13]
         == 1 ? 100 : 0;
        chance += canvas.screenManager.eventFlags[16]
         == 1 ? 50 : 0;
        // actionState 1 doubles attack power, and flag 21 adds a third of it: an attack of 30
        // doubled to 60 adds 20.
        int attackInit = canvas.world.actionState == 1 ? 2 : 1;
        int attackPower = canvas.world.attack * attackInit;
        int increasedDmg = 0;
        if(canvas.screenManager.eventFlags[21] == 1)
          increasedDmg = attackPower / 3;
        // Event flag 0 sets stats[i][7] to 0, where it stays until loadStats runs again.
        if(canvas.screenManager.eventFlags[0] == 1) {
          stats[i][7] = 0;
        }
        int criticalChance = canvas.world.luck + chance;
        int damageMultiplier = 1;
        // In mainState 2, player animations 9, 13 and 17 add 500 to the chance under flag 10.
        // Animations 6, 10 and 14 under flag 12 triple the damage when GameUtil.approach(0, 100)
        // returns below 10.
        if(canvas.world.mainState == 2) {
          int currShortcut = canvas.world.getAnimation(0);
          if((currShortcut == 9 || currShortcut == 13 
            || currShortcut == 17) && canvas.screenManager.eventFlags[10] == 1) {
            criticalChance += 500;
          }
          if(canvas.screenManager.eventFlags[12] == 1
            && (currShortcut == 6 || currShortcut == 10 || currShortcut == 14)
            && GameUtil.approach(0, 100) < 10) {
            damageMultiplier = 3;
          }
        }
        int criticalMultiplier = 1;
        // actionState 4 doubles the chance: luck 30 with flag 13 gives 130, doubled to 260.
        if(canvas.world.actionState == 4) {
          criticalMultiplier = 2;
        }
        if(GameUtil.approach(0, 1000) < criticalChance*criticalMultiplier) {
          // The critical count stops at 9999, and the best record follows it upward.
          if(canvas.screenManager.criticals < 9999) {
            canvas.screenManager.criticals++;
          }
          if(canvas.screenManager.criticals > canvas.screenManager.bestCriticals) {
            canvas.screenManager.bestCriticals = canvas.screenManager.criticals;
          }
          
          // criticalCount stops at 200; reaching 200 unlocks event 11 and sets unlockFlags[3].
          if(canvas.world.criticalCount < 200){
            canvas.world.criticalCount++;
            if(canvas.world.criticalCount == 200) {
              canvas.world.unlockEvent(11);
              canvas.screenManager.unlockFlags[3] = 1;
            }
          }
          canvas.startShake(2);
          // A critical adds agility to the power before remainingSpan, and the multiplier also
          // scales the random bonus.
          int effectiveDamage = (GameUtil.remainingSpan(attackPower + canvas.world.agility + increasedDmg, stats[i][7])
           + GameUtil.approach(0, 20)) * damageMultiplier;
          // With flag 18 the player regains damage / 100 hp, at least 1, doubled by flag 30 and
          // capped at maxHp. For example, 250 damage with flag 30 gives 500 / 100 = 5 hp, and 80
          // damage gives 1.
          int atkDrainMultiplier = canvas.screenManager.eventFlags[30] == 1 ? 2 : 1;
          if(canvas.screenManager.eventFlags[18] == 1) {
            int attackDrain = atkDrainMultiplier * effectiveDamage;
            if(attackDrain / 100 == 0)
              canvas.world.hp += 1;
            else
              canvas.world.hp += attackDrain / 100;
            if(canvas.world.hp > canvas.world.maxHp)
              canvas.world.hp = canvas.world.maxHp;
          }
          stats[i][2] -= effectiveDamage;
          // Best-damage records leave out scene mode 1.
          if(canvas.screenManager.sceneMode != 1 && effectiveDamage > canvas.screenManager.bestCriticalDamage) {
            canvas.screenManager.bestCriticalDamage = effectiveDamage;
          }
          canvas.effects.applyEffect(monsterX, monsterY, (byte)1, i, effectiveDamage, 1);
        }
        else {//hit but wasn't critical
          // Without a critical no agility is added. The drain uses the damage before tripling,
          // while the hp loss, the record and the effect use the tripled value.
          int effectiveDamage = GameUtil.remainingSpan(attackPower + increasedDmg, stats[i][7])
           + GameUtil.approach(0, 20);
          if(canvas.screenManager.eventFlags[18] == 1) {
            if(effectiveDamage / 100 == 0)
              canvas.world.hp += 1;
            else
              canvas.world.hp += effectiveDamage / 100;
            if(canvas.world.hp > canvas.world.maxHp)
              canvas.world.hp = canvas.world.maxHp;
          }
          stats[i][2] -= damageMultiplier * effectiveDamage;
          if(canvas.screenManager.sceneMode != 1 && damageMultiplier * effectiveDamage > canvas.screenManager.bestDamage) {
            canvas.screenManager.bestDamage = damageMultiplier * effectiveDamage;
          }
          canvas.effects.applyEffect(monsterX, monsterY, (byte)1, i, damageMultiplier * effectiveDamage, 0);
        }
        canvas.world.playEffect(1);
        // die runs once hp reaches zero or below, and types 101 to 106 still switch to their
        // attack state afterwards.
        if(stats[i][2] <= 0) {
          die(spawn, monsterX, monsterY, IID, i);
        }
        if(IID >= 101 && IID <= 106)
          enterAttackState(i);
      }
    }
    // A skill hit happens while the player shows animations 33 to 35. It affects living, active
    // monsters of type above 100 and the listed lower types, at most once per 1000 ms per slot,
    // and has no critical, drain or record logic.
    if(!dead[i] && isActive(i) && (IID > 100 || IID == 78 
      || IID == 76 || IID == 80 || IID == 62 || IID == 64)
      && canvas.world.getAnimation(0) >= 33 && canvas.world.getAnimation(0) < 36
      && System.currentTimeMillis() - lastHitTime[i] >= 1000) {
      lastHitTime[i] = System.currentTimeMillis();
      if(canvas.screenManager.eventFlags[0] == 1) {
        stats[i][7] = 0;
      }
      int increaseDamage = 1;
      // actionState 1 doubles the skill attack, as it does for the normal hit.
      if(canvas.world.actionState == 1) {
        increaseDamage += 1;
      }
      int effectiveDamage = GameUtil.remainingSpan(canvas.world.attack * increaseDamage, stats[i][7])
       + GameUtil.approach(0, 20);
      stats[i][2] -= effectiveDamage;
      if(stats[i][2] <= 0) {
        die(spawn, monsterX, monsterY, IID, i);
      }
      canvas.effects.applyEffect(monsterX, monsterY, (byte)0, i, effectiveDamage, 0);
    }
    // The monster's attack box must overlap the player's box, and the player is spared for 2000 ms
    // after world.deathTime.
    if((attackWidth | attackHeight) != 0 && (playerWidth | playerHeight) != 0 
      && GameUtil.rectsOverlap(attackXCenter, attackYCenter, attackWidth, attackHeight, playerFootX, playerFootY, playerWidth, playerHeight)
      && System.currentTimeMillis() - canvas.world.deathTime > 2000) {

      canvas.world.playEffect(2);
      
        canvas.world.takeDamage(playerX, playerY, stats[i][6], 0);
    }
    // steerBounce runs twice, with last argument 1 and then 10. The second call reads the velocity
    // again, so it sees any change made by the first.
    GameUtil.steerBounce(this, i, monsterFootX, monsterFootY, monsterLeft, monsterTop, getVelX(i), getVelY(i), 1);
    GameUtil.steerBounce(this, i, monsterFootX, monsterFootY, monsterLeft, monsterTop, getVelX(i), getVelY(i), 10);
    //a stopped 118 monster in states 3 to 5 waits and takes a new path
    if((getVelX(i) | getVelY(i)) == 0 && IID == 118 && getAnimation(i) >= 3 && getAnimation(i) < 6) {
      // While the boss stays stopped in animations 3 to 5, each tick restarts the timer and
      // rerolls the path, so the five-second wait counts from the last stopped tick.
      waiting = true;
      lastActionTime[i] = System.currentTimeMillis();
      setPath(GameUtil.approach(0, 4), monsterColumn, monsterRow, i);
    }
    // After five seconds waiting clears, letting the boss flee again inside its flee radius.
    if(IID == 118 && waiting && timeout(i, 5000))
      waiting = false;
    
    // Types below 100 outside scene mode 14 become the focus while the player's box overlaps
    // theirs, and the cast is queued only when the focus changes to this spawn.
    if(IID < 100 && canvas.screenManager.sceneMode != 14) {
      if(GameUtil.rectsOverlap(playerFootX, playerFootY, playerWidth, playerHeight, monsterFootX, monsterFootY, getBoxWidth(i), getBoxHeight(i))) {
        if(!CommandRunner.busy && focusedId != spawn) {
          focusedId = spawn;
          canvas.effects.queueCast(monsterX, monsterFootY, 0, 0);
        }
      }
      else if(focusedId == spawn){
        focusedId = -1;
      }
    }
    // step runs last, after velocities are set, unless an early return above skipped it.
    step(i);
  }

  /** Blinks a dying monster and hides it after one second. */
  public void tickStun(int i) {
    // Each call flips visibility, so a dead slot blinks at the rate tick calls this.
    short IID = getTypeId(i);
    if(dead[i]){
      deadToggle[i] = !deadToggle[i];
      if(deadToggle[i]) {
        setHidden(i, true);
      }
      else {
        setHidden(i, false);
      }
      // After one second the slot ends hidden and no longer dead. For types 101 to 106 outside
      // scene modes 1 and 14, and unless world.lockA is 1, the new timestamp starts tick's
      // 20-second respawn countdown.
      if(System.currentTimeMillis()- deathTime[i] > 1000) {
        dead[i] = false;
        setHidden(i, true); 
        if(IID >= 101 && IID <= 106 
          && canvas.screenManager.sceneMode != 1 && canvas.world.lockA != 1
          && canvas.screenManager.sceneMode != 14)
            lastActionTime[i] = System.currentTimeMillis();
      }
    }
  }
  /**
   * Re-runs the movement choice of monsters 101 and 118, letting them leave their current state.
   */
  public void onFrame(int i) {
    // Unlike onTick, approach, flee and patrol get noRandom 1 here, so the slot's lowest
    // animations in its band may also change.
    short weakMonsterTypes= getTypeId(i);
    final int monsterX = getX(i), monsterY = getY(i);
    if(monsterX < 0 || monsterY < 0 || monsterX > MapView.getMapWidth() || monsterY > MapView.getMapHeight())
      return;
    final int monsterColumn = MapView.toColumn(monsterX), monsterRow = MapView.toRow(monsterY),    
    playerX = canvas.world.getX(0), playerY = canvas.world.getY(0),
    playerColumn = MapView.toColumn(playerX), playerRow = MapView.toRow(playerY);

    // Only types 101 and 118 react. Both stop during a command; 118 also stops while paused or in
    // scene mode 2, and an inactive 101 does nothing.
    if(weakMonsterTypes == 101 || weakMonsterTypes == 118) {
      if(CommandRunner.busy)
        return;
      if(weakMonsterTypes == 118){
        if(canvas.screenManager.paused)
          return;
        if(CommandRunner.busy)
          return;
        if(canvas.screenManager.sceneMode == 2)
          return;
      }
      if(weakMonsterTypes == 101) {
        if(!isActive(i))
          return;
      }
      if(weakMonsterTypes == 118) {
        // Each run clears the boss's enraged and rageReady flags, so the markHit kinds they enable
        // last only until the next onFrame.
        if(enraged) {
          enraged = !enraged;
        }
        if(rageReady)
          rageReady = !rageReady;
      }

      if(weakMonsterTypes == 101) {
        if(!isActive(i))
          return;
      }

      // The range order matches onTick: approach radius first, then flee radius, then patrol or
      // rest.
      if(inRange(i, monsterX, monsterY, playerX, playerY, stats[i][0]))
        approach(playerColumn, playerRow, monsterColumn, monsterRow, i, 1);
      else if(inRange(i, monsterX, monsterY, playerX, playerY,  stats[i][1])) {
        if(weakMonsterTypes == 118) {
          if(waiting) {
            patrol(i, monsterColumn, monsterRow, 1);
          }
          else
            flee(playerColumn, playerRow, monsterColumn, monsterRow, i, 1);
        }
        else
          flee(playerColumn, playerRow, monsterColumn, monsterRow, i, 1);
      }
      else {
        // Outside both radii, 118 flees while pursuing and patrols otherwise, and 101 rests in
        // state 4 and patrols otherwise.
        if(weakMonsterTypes == 118) {
          if(pursuing[i])
            flee(playerColumn, playerRow, monsterColumn, monsterRow, i, 1);
          else
            patrol(i, monsterColumn, monsterRow, 1);
        }
        else if(weakMonsterTypes == 101) {
          if(getState(i) == 4)
            rest(i);
          else
            patrol(i, monsterColumn, monsterRow, 1);
        }
      }
    }
  }   
  /** Actor died, add items that it has dropped. Remove from game. */
  private void die(int IID, int monsterX, int monsterY, int type, int i) {
    // IID here holds the caller's spawn value and type holds the type id, and table rows are spawn
    // - 200. Gold drops only when GameUtil.approach(0, 100) is below 20 and the gold column is
    // non-zero.
    if(GameUtil.approach(0, 100) < 20) {
      int gold = getGold(IID - 200);
      if(gold != 0) {
        int goldCoinType = 0;

        // Coin kind is 1 below 100 gold and 2 from 100 up, so 150 gold gives kind 2; negative gold
        // keeps kind 0.
        if(gold >= 0 && gold <100) {
          goldCoinType = 1;
        }
        else if(gold >= 100) {
          goldCoinType = 2;
        }
        canvas.effects.dropGold(monsterX, monsterY, (byte)goldCoinType, (short)gold);
      }
    }
    // newItemsX and newItemsY stay 0, so every drop lands at the monster position.
    int newItemsX = 0, newItemsY = 0;
    for(int b = 0; b < getCount(IID-200); b++) {
      int newIID = getDropId(IID-200, b);
      int increaseChance = 0;
      // Flag 32 adds 10 to the chance of drop 40, and flag 28 adds 10 to drops 0 and 1. A drop
      // happens when GameUtil.approach(0, 100) is below the chance plus these bonuses.
      if(canvas.screenManager.eventFlags[32] == 1 && newIID == 40) {
        increaseChance = 10;
      }
      if(canvas.screenManager.eventFlags[28] == 1 && newIID < 2) {
        increaseChance += 10;
      }
      if(GameUtil.approach(0, 100) < getDropChance(IID-200, b) + increaseChance) {
        // Ids below 2 drop as kind 0, ids 2 and 3 as kind 1, ids 4 to 39 as kind 2, ids 40 to 42
        // as scrolls numbered 0 to 2, and ids 53 or 54 as kind 2; other ids drop nothing.
        if(newIID < 2){
          canvas.effects.dropItem(newItemsX + monsterX, newItemsY + monsterY, (byte)0, (short)newIID);
        }
        else if(newIID < 4){
          canvas.effects.dropItem(newItemsX + monsterX, newItemsY + monsterY, (byte)1, (short)newIID);
        }
        else if(newIID < 40) {
          //only dropped while not owned yet
          if(canvas.screenManager.eventFlags[newIID - 4] == 0) {
            // eventFlags[id - 4] is checked, so id 10 drops only while flag 6 is 0.
            canvas.effects.dropItem(newItemsX + monsterX, newItemsY + monsterY, (byte)2, (short)newIID);
          }
        }
        else if(newIID < 43){
          canvas.effects.dropScroll(newItemsX + monsterX, newItemsY + monsterY, (byte)(newIID - 40), (short)newIID);
        }
        else if(newIID == 53 || newIID == 54) {
          canvas.effects.dropItem(newItemsX + monsterX, newItemsY + monsterY, (byte)2, (short)newIID);
        }
      }
    }
    // Kill counts stop at 99999 and mode kills at 9999, each raising its best record. Scene mode 1
    // kills are left out of killCount and modeThreeKills but still count toward modeTwoKills.
    if(canvas.screenManager.sceneMode != 1) {
      if(canvas.screenManager.killCount < 99999){
        canvas.screenManager.killCount += 1;
      }
      if(canvas.screenManager.killCount > canvas.screenManager.bestKills) {
        canvas.screenManager.bestKills = canvas.screenManager.killCount;
      }
    }

    if(canvas.world.mainState == 2){
      if(canvas.screenManager.modeTwoKills < 9999){
        canvas.screenManager.modeTwoKills += 1;
      }
      if(canvas.screenManager.modeTwoKills > canvas.screenManager.bestModeTwoKills) {
        canvas.screenManager.bestModeTwoKills = canvas.screenManager.modeTwoKills;
      }
    }
    else if(canvas.world.mainState == 3) {
      if(canvas.screenManager.sceneMode != 1) {
        if(canvas.screenManager.modeThreeKills < 9999){
          canvas.screenManager.modeThreeKills += 1;
        }
        if(canvas.screenManager.modeThreeKills > canvas.screenManager.bestModeThreeKills) {
          canvas.screenManager.bestModeThreeKills = canvas.screenManager.modeThreeKills;
        }
      }
    }
    // Experience from stats[i][5] is skipped in scene mode 1, and the boolean passed is true only
    // for type 118.
    if(canvas.screenManager.sceneMode != 1) {
      if(type != 118) {
        canvas.world.gainExp(stats[i][5], false);
      }
      else {
        canvas.world.gainExp(stats[i][5], true);
      }
    } 
    // The world's per-mode kill count stops at 999. Reaching it unlocks events 18 and 30 in
    // mainState 2, or 15 and 30 in mainState 3, plus event 31 when flag 15 or flag 18 respectively
    // is set.
    if(canvas.world.mainState == 2){
      if(canvas.world.modeTwoKillCount < 999) {
        canvas.world.modeTwoKillCount += 1;
        if(canvas.world.modeTwoKillCount == 999) 
        {
          canvas.world.unlockEvent(18);
          canvas.world.unlockEvent(30);
          if(canvas.screenManager.eventFlags[15] == 1) {
            canvas.world.unlockEvent(31);
          }
        }
      }
    }
    else if(canvas.world.mainState == 3) {
      if(canvas.world.modeThreeKillCount < 999) {
        canvas.world.modeThreeKillCount += 1;
        if(canvas.world.modeThreeKillCount == 999) {
          canvas.world.unlockEvent(15);
          canvas.world.unlockEvent(30);
          if(canvas.screenManager.eventFlags[18] == 1) {
            canvas.world.unlockEvent(31);
          }
        }
      }
    }

    // recordKill and the mission refresh run before any return, so they also happen for bosses.
    // Mission state 17 hides the slot at once and skips the blink.
    Achievements.recordKill(IID-200);
    if(canvas.world.isStateDone(12)) {
      canvas.world.refreshMissions();
    }
    else if(canvas.world.isStateDone(17)) {
      canvas.world.refreshMissions();
      setHidden(i, true);
      return;
    }
    // A type 118 killed in one of the listed scene modes starts that scene's dialog and returns,
    // so dead and deathTime stay unset and no blink runs.
    if(canvas.screenManager.sceneMode == 1 && type == 118){
      canvas.loader.startDialog("boss121");
      return;
    }
    else if(canvas.screenManager.sceneMode == 5 && type == 118){
      canvas.loader.startDialog("boss116");
      return;
    }
    else if(canvas.screenManager.sceneMode == 7 && type == 118){
      canvas.loader.startDialog("boss117");
      return;
    }
    else if(canvas.screenManager.sceneMode == 13 && type == 118){
      canvas.loader.startDialog("boss118");
      return;
    }
    else if(canvas.screenManager.sceneMode == 20 && type == 118){
      canvas.loader.startDialog("boss119");
      return;
    }
    else if(canvas.screenManager.sceneMode == 26 && type == 118){
      canvas.loader.startDialog("boss120");
      return;
    }
    else if(canvas.screenManager.sceneMode == 35 && type == 118){
      canvas.loader.startDialog("boss1201");
      return;
    }
    
      // Setting dead hands the slot to tickStun for the one-second blink.
      deathTime[i] = System.currentTimeMillis();
      dead[i] = true;
    
  }
  
  /**
   * Compares the squared distance with the squared radius: offsets of 30 and 40 give 2500, which
   * is outside radius 40 (1600) but inside radius 140 (19600).
   */
  private boolean inRange(int i, int ax, int ay, int bx, int by, int radius) {
    int distSquared = ((bx - ax) * (bx - ax)
    + (by - ay) * (by - ay));
    if(distSquared <= radius*radius)
      return true;
    else
      return false;
  }
  
  /**
   * Builds a box of twice width by twice height centred on (ax, ay) and tests it against a
   * zero-size box at (bx, by); rangeX and rangeY give 80 by 280.
   */
  private boolean collides(int i, int ax, int ay, int bx, int by, int width, int height) {
    if(GameUtil.rectsOverlap(ax - width, ay - height, width+width, height+height, bx, by, 0, 0))
      return true;
    else
      return false;
  }
  
  /**
   * Sets each axis to +2 or -2 toward the target, or 0 when aligned, so off-axis targets are
   * chased diagonally at 2 on both axes.
   */
  private void chase(int i, int ax, int ay, int bx, int by) {
    int speed = 2,
    reqXSpeed = 0, reqYSpeed = 0;
    if(ax < bx) {
      reqXSpeed = speed;
    }
    else if(ax > bx) {
      reqXSpeed = -speed;
    }
    else
      reqXSpeed = 0;
    if(ay < by) {
      reqYSpeed = speed;
    }
    else if(ay > by) {
      reqYSpeed = -speed;
    }
    else
      reqYSpeed = 0;
    setVelocity(i, (byte)reqXSpeed, (byte)reqYSpeed);
  }

  /**
   * prevc and prevr are the target cell and c and r the monster's, so xDiff and yDiff point from
   * target to monster. The band of the current animation, 1 for 12 to 23 and 2 for 24 to 35,
   * shifts the chosen pose by 12 or 24.
   */
  private void approach(int prevc, int prevr, int c, int r, int i, int noRandom) {
    if(dead[i])
      return;
    int xDiff = c - prevc, yDiff = r - prevr;
    //plus12 is 12 or 24
    byte state = 0;
    int t = getAnimation(i);
    if(t >= 12 && t <= 23)
      state = 1;
    else if(t >= 24 && t <= 35)
      state = 2;
    int type = getTypeId(i);
    // Only animations below 9 in the band are replaced, so attack-state animations keep playing.
    if(t < STATE_THREE + (type >= 116 ? 0 : 12*state) && noRandom == 0) // as in flee, a boss has no phases
      return;
    if(t < 9 + 12*state) {
      // The larger squared difference picks the axis, and a tie takes the vertical branch.
      if(xDiff*xDiff > yDiff*yDiff){
        boolean facedLeft = isFlipped(i);
        if(xDiff < 0) {
          // Bosses pick a pose set: 116 always uses 0; 117 maps 4 to 2 and other values to 0 or 1;
          // 118 maps 4 to 1 and other values to 0. The pose is 8 plus 3 times the set, so set 2
          // gives 14. Types 107 to 115 and below 101 get no pose.
          if(type >= 116) {
            int randomNum = GameUtil.approach(0, 5);
            switch(type) {
              case 116:
                randomNum = 0;
                break;
              case 117:
                if(randomNum == 4) {
                  randomNum = 2;
                }
                else {
                  randomNum %= 2;
                }
                break;
              case 118:
                if(randomNum == 4) {
                  randomNum = 1;
                }
                else {
                  randomNum = 0;
                }  
            }
            // The pose is set only when facing or animation differ, so the animation does not
            // restart every tick.
            if(facedLeft || t != STATE_EIGHT + 3*randomNum) {
              setAnimation(i, STATE_EIGHT + 3*randomNum, 0);
              setFlipped(i, false);
            }
          }
          else if(type >= 101 && type <= 106) {
            if(facedLeft || t != STATE_EIGHT + 12*state) {
              setAnimation(i, STATE_EIGHT + 12*state, 0);
              setFlipped(i, false);
            }
          }
        }
        else {
          if(type >= 116) {
            int randomNum = GameUtil.approach(0, 5);
            switch(type) {
              case 116:
                randomNum = 0;
                break;
              case 117:
                if(randomNum == 4) {
                  randomNum = 2;
                }
                else 
                  randomNum %= 2;
                break;
              case 118:
                if(randomNum == 4) {
                  randomNum = 1;
                }
                else
                  randomNum = 0;
            }
            if(!facedLeft || t != STATE_EIGHT + 3*randomNum) {
              setAnimation(i, STATE_EIGHT + 3*randomNum, 0);
              //right facing
              setFlipped(i, true);
            }
          }
          else if(type >= 101 && type <= 106) {
            if(!facedLeft || t != STATE_EIGHT + 12*state) {
              setAnimation(i, STATE_EIGHT + 12*state, 0);
              //right facing
              setFlipped(i, true);
            }
          }
        }
      }//end of left/right:up/down
      else {
        // A yDiff of 0 takes this branch and pose 7; a positive yDiff gives pose 6.
        if(yDiff <= 0) {
          if(type >= 116) {
            int randomNum = GameUtil.approach(0, 5);
            switch(type) {
              case 116:
                randomNum = 0;
                break;
              case 117:
                if(randomNum == 4) {
                  randomNum = 2;
                }
                else {
                  randomNum %= 2;
                }
                break;
              case 118:
                if(randomNum == 4) {
                  randomNum = 1;
                }
                else {
                  randomNum = 0;
                }
                break;
            }
            if(t != STATE_SEVEN + 3*randomNum) {
              setAnimation(i, STATE_SEVEN + 3*randomNum, 0);
            }
          }
          else if(type >= 101 && type <= 106) {
            if(t != STATE_SEVEN + 12*state) {
              setAnimation(i, STATE_SEVEN + 12*state, 0);
            }
          }
        }
        else {
          if(type >= 116) {
            int randomNum = GameUtil.approach(0, 5);
            switch(type) {
              case 116:
                randomNum = 0;
                break;
              case 117:
                if(randomNum == 4) {
                  randomNum = 2;
                }
                else {
                  randomNum %= 2;
                }
                break;
              case 118:
                if(randomNum == 4) {
                  randomNum = 1;
                }
                else {
                  randomNum = 0;
                }
                break;
            }
            if(t != STATE_SIX + 3*randomNum) {
              setAnimation(i, STATE_SIX + 3*randomNum, 0);
            }
          }
          else if(type >= 101 && type <= 106) {
            if(t != STATE_SIX + 12*state) {
              setAnimation(i, STATE_SIX + 12*state, 0);
            }
          }
        }
      }
    }
  }

  private void patrol(int i, int c, int r, int noRandom) {
    // On reaching its target point the index moves on and bounces at the ends. With five points,
    // passing index 0 flips direction and targets 1, and passing index 4 targets 3. Bosses get a
    // fresh path centred on their cell at each end.
    if(c == path[i][0][pathStep[i]] && r == path[i][1][pathStep[i]]) {
      if(!reversed[i]) {
        pathStep[i] -= 1;
        if(pathStep[i] == -1) {
          if(getTypeId(i) >= 116)
            setPath(GameUtil.approach(0, 4), c, r, i);
          reversed[i] = true;
          pathStep[i] = 1;
        }
      }
      else {
        pathStep[i] += 1;
        if(pathStep[i] == path[i][0].length) {
          if(getTypeId(i) >= 116)
            setPath(GameUtil.approach(0, 4), c, r, i);
          reversed[i] = false;
          pathStep[i] = path[i][0].length - 2;
        }
      }
    }
    // Walking to the target uses flee, which picks only the walking pose from the direction.
    flee(path[i][0][pathStep[i]], path[i][1][pathStep[i]], c, r, i, noRandom);
  }

  private void rest(int i) {
    // Animations past the first three in their band fall back to t % 3 in that band: 16 lies in
    // band 1 and is above 14, so it becomes 13.
    int plusTwelve = 0;
    int t = getAnimation(i);
    if(t >= 12 && t <= 23)
      plusTwelve = 1;
    else if(t >= 24 && t <= 35)
      plusTwelve = 2;
    if(t > STATE_IDLE + 2 + plusTwelve*12)
      setAnimation(i, getAnimation(i)%3 + plusTwelve*12, 0);
  }

  /**
   * Chooses walking pose 5 for horizontal moves, flipping by side; for vertical moves it picks 4
   * when yDiff is negative and 3 otherwise. Bosses always use band 0.
   */
  private void flee(int prevc, int prevr, int c, int r, int i, int noRandom) {
    if(dead[i])
      return;
    int xDiff = c - prevc, yDiff = r - prevr;
    //plus12 is 12 or 24
    byte state = 0;
    int t = getAnimation(i);
    if(t >= 12 && t <= 23)
      state = 1;
    else if(t >= 24 && t <= 35)
      state = 2;
    int IID = getTypeId(i);
    if(IID >= 116)
      state = 0;
    if(t < STATE_THREE + 12*state && noRandom == 0)
      return;
    if(t < 9 + 12*state) {
      if(xDiff*xDiff > yDiff*yDiff){
        boolean facedLeft = isFlipped(i);
        if(xDiff < 0) {
          if(facedLeft || t != STATE_FIVE + 12*state) {
            setAnimation(i, STATE_FIVE + 12*state, 0);
            setFlipped(i, false);
          }
        }
        else {
          if(!facedLeft || t != STATE_FIVE + 12*state) {
            setAnimation(i, STATE_FIVE + 12*state, 0);
            //right facing
            setFlipped(i, true);
          }
        }
      }//end of left/right:up/down
      else {
        if(yDiff < 0) {
          if(t != STATE_FOUR + 12*state)
            setAnimation(i, STATE_FOUR + 12*state, 0);
        }
        else {
          if(t != STATE_THREE + 12*state)
            setAnimation(i, STATE_THREE + 12*state, 0);
        }
      }
    }
  }

  public void init() {
    // Allocates fresh arrays for 40 slots, so all timers, flags and path indexes start at 0 or
    // false, and loads stats only for visible slots.
    path = new int[40][][];
    pathStep = new int[40];
    reversed = new boolean[40];
    stats = new int[40][9];
    lastActionTime = new long[40];
    lastHitTime = new long[40];
    pursuing = new boolean[40];
    dead = new boolean[40];
    deathTime = new long[40];
    deadToggle = new boolean[40];

    for(int b = 0; b < 40; b++) {
      if(!isHidden(b)) {
        loadStats(b);
      }
    }
  }

  private void enterAttackState(int i) {
    // Moves to pose t % 3 + 9 in the band; unlike rest, any t from 24 up counts as band 2.
    // Animation 5 becomes 11.
    int plusTwelve = 0;
    int t = getAnimation(i);
    if(t >= 12 && t <= 23)
      plusTwelve = 1;
    else if(t >= 24)
      plusTwelve = 2;
    setAnimation(i, t%3 + 9 + plusTwelve*12, 0);
  }

  public void loadStats(int i) {
    int IID = getTypeId(i), spawn = getValue(i);
    // Nothing is set in scene mode 2. Otherwise types 101 to 121 take radii from BASE_STATS and
    // the other stats from table row spawn - 200, and every slot gets a path around its current
    // cell.
    if(canvas.screenManager.sceneMode != 2) {
      if(IID >= 101 && IID <= 121) {
        stats[i][0] = BASE_STATS[IID - 101][0];
        stats[i][1] = BASE_STATS[IID - 101][1];
        stats[i][2] = getHp(spawn - 200);
        stats[i][3] = getX(i);
        stats[i][4] = getY(i);
        stats[i][5] = getDefense(spawn-200);
        stats[i][6] = getSpeed(spawn-200);
        stats[i][7] = getRange(spawn-200);
        stats[i][8] = getGold(spawn-200);
      }
      // setPath changes nothing for a value outside 0 to 3.
      int rand = GameUtil.approach(0, 4);
      int column = MapView.toColumn(getX(i));
      int row = MapView.toRow(getY(i));
      setPath(rand, column, row, i);
    }
  }
  /** Call stuns. */
  public void tick() {
    // Hidden 101 to 106 slots with a non-zero timestamp respawn 20 seconds later at the saved
    // position with hp reloaded, and zeroing the timestamp prevents a second respawn.
    for(int i = 0; i < 40; i++) {
      //hidden monsters come back at their spawn point with full hp after 20 seconds
      if(lastActionTime[i] != 0 &&
      getTypeId(i) >= 101 && getTypeId(i) <= 106
      && isHidden(i)) {
        if(timeout(i, 20000)) {
          setHidden(i, false);
          setPosition(i, stats[i][3], stats[i][4]);
          stats[i][2] = getHp(getValue(i)-200);
          lastActionTime[i] = 0;
        }
      }
      tickStun(i);
    }
  }

  private boolean timeout(int i, long interval) {
    // Passing restarts the slot's single timestamp, so the five- and ten-second checks on one slot
    // share the same clock and reset it for each other.
    if(System.currentTimeMillis()-lastActionTime[i] >= interval) {
      lastActionTime[i] = System.currentTimeMillis();
      return true;
    }
    else
      return false;
  }

  public void setPath(int pathId, int column, int row, int i) {
    // Builds five points through the given cell: 0 runs rows r-2 to r+2, 1 the reverse, 2 columns
    // c-2 to c+2, and 3 the reverse. The middle point is the cell itself.
    switch(pathId) {
      case 0:
        path[i] = new int[][] {{column, column, column, column, column}, {row-2, row-1, row, row+1, row+2}};
      break;
      case 1:
        path[i] = new int[][] {{column, column, column, column, column}, {row+2, row+1, row, row-1, row-2}};
      break;
      case 2:
        path[i] = new int[][] {{column-2, column-1, column, column+1, column+2}, {row, row, row, row, row}};
      break;
      case 3:
        path[i] = new int[][] {{column+2, column+1, column, column-1, column-2}, {row, row, row, row, row}};
      break;
    }
  }

  /**
   * Each getter reads the given table row, and callers pass the slot value minus 200.
   */
  public String getText(int spawn) {return table.getString(spawn, 0);}
  
  public int getType(int spawn) {return table.getInt(spawn, 1);}

  public int getDefense(int spawn) {return table.getInt(spawn, 2);}

  public int getHp(int spawn) {return table.getInt(spawn, 3);}
  
  public int getSpeed(int spawn){return table.getInt(spawn, 4);}

  public int getRange(int spawn) {return table.getInt(spawn, 5);}
  
  public int getGold(int spawn) {return table.getInt(spawn, 6);}

  /** Return amount of items the mob drops. */
  public int getCount(int spawn) {return table.getInt(spawn, 7);}
  
  /**
   * Drop entries are column pairs after column 7: item 0 uses columns 8 and 9, and item 1 uses
   * columns 10 and 11.
   */
  public int getDropId(int spawn, int item) {return table.getInt(spawn, 8 + item*2);}
  
  public int getDropChance(int spawn, int item) {return table.getInt(spawn, 9 + item*2);}
}
