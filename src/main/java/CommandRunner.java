/*
 * Runs numbered script commands and answers numbered state queries for the ScriptEngine it owns,
 * registering itself as that engine's handler. runCommand sends a command id to a handler that
 * reads its arguments in order through nextInt and nextString. Each handler returns true when the
 * command is finished, or false when it must be called again on a later frame. Commands that span
 * several frames keep their progress in fields such as waitCount, cursorX/cursorY, timeout and the
 * static titleShown/messageShown, and paint draws the text panel and cursor images that this state
 * describes. The static busy flag is set by startDialog and cleared by command 1, command 17, the
 * constructor, release and reset.
 */
import engine.ui.text.Surface;
import engine.script.data.Achievements;
import engine.script.runtime.ScriptEngine;
import engine.script.runtime.ScriptHandler;
import engine.scene.MapView;
import javax.microedition.lcdui.Graphics;

public class CommandRunner implements ScriptHandler {
    /** 是否正忙（当前正在执行某条命令） */
    static boolean busy = false;

    /** 对话框实例 */
    public ScriptEngine dialog;
    int pendingCount;
    boolean finished;
    GameCanvas game; // 游戏画布引用
    /**
     * Written only by command 27 through a byte cast, so script values outside -128..127 wrap
     * before query 28 returns them.
     */
    public byte flag;       // 状态标志（查询 28 返回）
    private boolean cursorVisible;
    int tick;
    /**
     * Set back to 0 at the start of every runCommand call, so a command that spans frames reads
     * the same arguments again on each call.
     */
    int argIndex;            // 当前命令的参数序号
    /**
     * Counts calls to waitTicks and is shared by command 5 and the closing wait in showMessage; it
     * returns to 0 each time a wait completes.
     */
    int waitCount;           // 等待计数
    /**
     * Holds the id cast to byte, or -1 after an unrecognised command has run.
     */
    int currentCmd;          // 当前命令ID

    /** 标题是否已显示 */
    static boolean titleShown = false;
    /** 消息是否已显示 */
    static boolean messageShown = false;
    /** 是否显示高亮/十字光标 */
    private boolean highlightVisible;
    /** 文本模式（决定显示方式） */
    static int textMode;

    /** 待取值（查询 3 取出后清零） */
    static int pendingValue;
    /** 光标X坐标 */
    private int cursorX;
    /** 光标Y坐标 */
    private int cursorY;
    /** 计时器 */
    private int timeout;
    /** 模式 */
    static int mode;

    public boolean loopFlag;  // 由命令 12 设置的标志

    /** 构造函数 */
    public CommandRunner(GameCanvas c) {
        // Passes this instance as the engine's handler; the engine is disabled straight away and
        // stays that way until other code enables it.
        dialog = new ScriptEngine(this, false, 3, 5, 5);
        game = c;
        dialog.setEnabled(false);
        // busy is static, so building a new runner also clears any flag left set by an earlier
        // one.
        busy = false;
    }

    /** 释放资源 */
    public void release() {
        // Drops the game reference last; after this call, most commands and paint would
        // dereference a null game, so the runner must not be used again.
        dialog.release();
        busy = false;
        game = null;
    }

    /** 加载剧本数据 */
    public void loadScript(String s) {
        // Any load failure is printed and swallowed, so callers such as startDialog carry on with
        // whatever the engine already holds.
        try {
            dialog.load(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 显示文本 */
    public void showText(String s) {
        dialog.show(s);
    }

    /** 设置文本 */
    public void setText(String s) {
        dialog.setText(s);
    }

    /**
     * 添加文本到对话队列
     * @return 是否成功
     */
    public boolean queueText(String text) {
        dialog.queue(text);
        // Always reports success, whatever the engine does with the queued text.
        return true;
    }

    /** 加载剧本并立即执行 */
    public void startDialog(String s) {
        busy = true;
        // Reducing the animation modulo 3 keeps only the base facing, so for example animation 5
        // becomes 2.
        game.world.setAnimation(0, game.world.getAnimation(0) % 3, 0); // the hero stops, as the teleporter list stops him
        loadScript(s);
        // The same string is both loaded as the script and queued as text.
        queueText(s);
    }

    // =========================================================
    // 公开接口
    // =========================================================

    // -----------------------------------------------------------
    // 查询接口
    // -----------------------------------------------------------

    /**
     * 查询游戏当前状态
     * @param queryId 查询ID
     * @return 查询结果（具体含义由各case定义）
     */
    public int queryState(int queryId) {
        int result = 0;
        // Every query zeroes tick, including queries whose ids match no case.
        tick = 0;
        switch (queryId) {
            case 3: // 取出待取值并清零
                int val = pendingValue;
                pendingValue = 0;
                return val;
            case 9:
                return game.screenManager.optionValue;
            case 16:
                return Achievements.getCount();
            case 28: // 状态标志
                return flag;
            case 35:
                return game.world.flagAs;
            case 39:
                return game.world.flagAm;
            case 48:
                return 0;
            case 52:
                return !Config.featureEnabled ? 0 : 1;
            case 54:
                // When the feature is off, this case has no return and falls through to default,
                // which returns 0. When it is on, the result is 1 only while menuState is 0.
                if (Config.featureEnabled) {
                    if(game.screenManager.menuState == 0) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            // Unrecognised query ids return 0.
            default:
                return result;
        }
    }

    // =========================================================
    // 内部辅助
    // =========================================================

    /** 从剧本数据中读取下一个 int 参数 */
    private int nextInt() {
        // The post-increment means each call consumes exactly one argument, so handlers must read
        // arguments in the order the script stores them.
        return dialog.getInt(argIndex++);
    }
    private String nextString() {
        return dialog.getString(argIndex++);
    }
    /**
     * 执行一条剧本命令
     * @param cmdId 命令ID
     * @return 是否执行完毕（false 表示需要继续等待）
     */
    public boolean runCommand(int cmdId) {
        boolean done = true;
        if (currentCmd != cmdId) {
            // Ids above 127 would wrap in the byte cast. Logging happens only when the id changes,
            // so a command that repeats across frames is printed once.
            currentCmd = (byte)cmdId;
            System.out.println("发布命令 runCmd：" + currentCmd);
        }

        argIndex = 0;  // 重置参数序号，准备读取命令参数

        switch (cmdId) {
            case 0:
                done = showTitle();
                break;
            case 1:
                // Returns directly, so the default branch's reset of currentCmd never applies to
                // command 1.
                return finishCommand();
            case 2:
                done = scrollCursorToTarget();
                break;
            case 4:
                done = showMessage();
                break;
            case 5:
                done = waitTicks();
                break;
            case 6:
                done = setMode();
                break;
            case 7:
                done = setFlags();
                break;
            case 8:
                done = loadMission();
                break;
            case 11:
                done = updateSave();
                break;
            case 12:
                done = setLoopFlag();
                break;
            case 13:
                done = setDirection();
                break;
            case 14:
                done = spawnUnits();
                break;
            case 15:
                done = scrollCameraTo();
                break;
            case 17:
                // Performs the same teardown as finishCommand, except that it releases the text
                // box and changes scene instead of finishing the dialog.
                game.textBox.release();
                busy = false;
                game.world.scriptActive = false;
                game.world.paused = false;
                MonsterManager.focusedId = -1;
                // Java evaluates arguments from left to right, so the first script argument
                // becomes the first changeScene parameter.
                game.world.changeScene((byte) nextInt(), (byte) nextInt());
                done = true;
                break;
            case 18:
                game.world.setMode(nextInt());
                game.world.tasks[0] = 0;
                game.world.updateCombatStats();
                done = true;
                break;
            case 19:
                // This command spans frames. The first call places the cursor 7 px left of the
                // hero and 60 px above it, then starts a shake. Each later call moves the cursor
                // down 1 px until cursorY + 37 reaches the hero's Y. For example, with the hero at
                // Y 200 the cursor starts at 140 and needs 23 more calls to reach 163.
                done = false;
                if (!cursorVisible) {
                    cursorX = game.world.getX(0) - 7;
                    cursorY = game.world.getY(0) - 60;
                    cursorVisible = true;
                    game.startShake(2);
                } else {
                    if (cursorY + 37 >= game.world.getY(0)) {
                        cursorVisible = false;
                        // The event id is read only on this final call; this works because
                        // argIndex starts at 0 on every call.
                        game.world.unlockEvent(nextInt());
                        done = true;
                    } else {
                        cursorY++;
                    }
                }
                break;
            case 20:
                // Any value other than 1 deactivates the hero.
                if (nextInt() == 1) {
                    game.world.setActive(0, true);
                } else {
                    game.world.setActive(0, false);
                }

                done = true;
                break;
            case 21:
                game.screenManager.playerData.setItemCount(nextInt(), nextInt());
                done = true;
                break;
            case 22:
                // Uses getString(0) directly instead of nextString, so argIndex stays at 0 and the
                // append below still reads the first argument. When the text is already logged,
                // done remains true and the command counts as finished.
                if (game.screenManager.logText.indexOf(dialog.getString(0)) >= 0) {
                    break; // logged already: the scripts that give or close a mission run again on each talk
                }
                game.screenManager.hasNewLog = true;
                // The new text is appended directly, with no separator, to the existing log.
                String p1 = new StringBuffer().append(game.screenManager.logText).append(nextString()).toString();
                game.screenManager.logText = p1;  // 保存累积后的字符串
                done = true;
                break;
            case 23:
                int monsterId = nextInt();
                int idx4 = game.monsters.indexOf((short)monsterId);
                game.monsters.finish(idx4, true);
                // The id range is inclusive, and it is the same range for which command 24
                // switches the marker on.
                if (monsterId >= 377 && monsterId <= 385) game.screenManager.markerActive = false;

                done = true;
                break;
            case 24:
                int monsterId3 = nextInt();
                int p7 = nextInt();
                int p8 = nextInt();
                // Tile coordinates become pixels; for example, tile (3, 5) becomes (3*tileSize,
                // 5*tileSize).
                p7 *= GameCanvas.tileSize;
                p8 *= GameCanvas.tileSize;
                int idx3 = game.monsters.indexOf((short)monsterId3);
                game.monsters.setPosition(idx3, p7, p8);
                if (monsterId3 >= 377 && monsterId3 <= 385) {
                    int idx16 = game.monsters.indexOf((short)monsterId3);
                    game.screenManager.markerIndex = idx16;
                    // Sets the marker monster's path using its own current column and row after
                    // the move.
                    game.monsters.setPath(GameUtil.approach(0, 4), MapView.toColumn(game.monsters.getX(idx16)), MapView.toRow(game.monsters.getY(idx16)), idx16);
                    game.screenManager.markerActive = true;
                }

                done = true;
                break;
            case 25:
                int k1 = nextInt();
                byte[] aB33 = game.world.tasks;
                // The argument is offset by 2, so 3 increments tasks[1]. Any argument below 2
                // would give a negative index, so scripts must pass 2 or more.
                int idx33 = k1 - 2;
                aB33[idx33]++;
                // Any positive tasks[0] becomes exactly 10, so for example 3 becomes 10; zero and
                // negative values are left alone.
                if (game.world.tasks[0] > 0) {
                    game.world.tasks[0] = 10;
                }
                game.world.updateCombatStats();

                done = true;
                break;
            case 26:
                int monsterId2 = nextInt();
                int direction = nextInt();
                int idx2 = game.monsters.indexOf((short)monsterId2);
                game.monsters.setAnimation(idx2, direction, 0);

                done = true;
                break;
            case 27:
                flag = (byte)nextInt();
                done = true;
                break;
            case 29:
                game.world.flagAr = (byte)nextInt();
                done = true;
                break;
            case 30:
                done = followPlayer();
                break;
            case 31:
                int tileId = nextInt();
                byte[] az0 = game.screenManager.unlockFlags;
                // tileId must be a valid index into unlockFlags.
                az0[tileId] = 1;
                done = true;
                break;
            case 32:
                game.screenManager.progress = nextInt();
                done = true;
                break;
            case 33:
                int monsterSpawnCount = nextInt();
                // Scans all 40 monster slots. It skips hidden slots, slots whose type equals the
                // argument, and slots of type 380 or 119, and finishes every other slot.
                for (int mi = 0; mi < 40; mi++) {
                    if (game.monsters.isHidden(mi)) continue;
                    int panelType = game.monsters.getType(mi);
                    if (panelType == monsterSpawnCount || panelType == 380 || panelType == 119) continue;

                    game.monsters.finish(mi, true);
                    // Because && binds before ||, the effect below runs only when the argument is
                    // 380 or 377 and the finished slot is not marked dead.
                    if (monsterSpawnCount != 380 && monsterSpawnCount != 377 || game.monsters.dead[mi]) continue;

                    UnitAnimator effects = game.effects;
                    int px = game.monsters.getX(mi);
                    int py = game.monsters.getY(mi);
                    int[] ah = game.monsters.stats[mi];
                    effects.applyEffect(px, py, (byte)0, mi, ah[2], 0);
                }

                done = true;
                break;
            case 34:
                // Reads no script argument. It truncates pendingValue to a byte and then zeroes
                // it, just as query 3 does.
                game.world.flagAs = (byte)pendingValue;
                pendingValue = 0;
                done = true;
                break;
            case 36:
                int x1 = nextInt();
                int y1 = nextInt();
                int i2 = nextInt();
                int j2 = nextInt();
                int i8 = nextInt();
                // The five arguments are read in script order as x, y, then three values narrowed
                // to short, byte and byte.
                game.panelC.stepTo(x1, y1, (short)i2, (byte)j2, (byte)i8);
                done = true;
                break;
            case 37:
                game.screenManager.sceneParam = nextInt();
                done = true;
                break;
            case 38:
                game.screenManager.timer = 0;
                game.textBox.release();
                // The timer is reset and the text box released before the state switch, so the
                // dialog state starts with both cleared.
                GameCanvas.setState(GameCanvas.STATE_DIALOG);
                done = true;
                break;
            case 40:
                game.world.flagAm = (byte)nextInt();
                done = true;
                break;
            case 41:
                game.startShake(nextInt());
                done = true;
                break;
            case 42:
                int limit = nextInt();
                int effectId = nextInt();
                int direction1 = nextInt();
                // The third argument of queueCast is always 1 here; the script supplies only the
                // other three.
                game.effects.queueCast(limit, effectId, 1, direction1);
                done = true;
                break;
            case 43:
                int effectPanelId = nextInt();
                int effectIdx = game.effects.indexOf((short)effectPanelId);
                game.effects.finish(effectIdx, true);
                done = true;
                break;
            case 44:
                int targetX = nextInt() * GameCanvas.tileSize;
                int targetY = nextInt() * GameCanvas.tileSize;
                done = true;
                break;
            case 45:
                int monsterId4 = nextInt();
                int action = nextInt();
                int idx6 = game.monsters.indexOf((short)monsterId4);
                // Action values other than 0 or 1 leave the monster's active state unchanged.
                if (action == 0) {
                    game.monsters.setActive(idx6, false);
                } else if (action == 1) {
                    game.monsters.setActive(idx6, true);
                }

                done = true;
                break;
            case 46:
                int tileX2 = nextInt();
                int tileY2 = nextInt();
                tileX2 *= GameCanvas.tileSize;
                tileY2 *= GameCanvas.tileSize;
                game.world.setPosition(0, tileX2, tileY2);

                done = true;
                break;
            case 47:
                int monsterId5 = nextInt();
                int i3 = nextInt();
                int j3 = nextInt();
                game.monsters.setPosition(game.monsters.indexOf((short)monsterId5), i3 * GameCanvas.tileSize, j3 * GameCanvas.tileSize);

                done = true;
                break;
            case 49:
                // Adds the argument to the current money, so a negative argument subtracts money.
                game.screenManager.playerData.setMoney(game.screenManager.playerData.getMoney() + nextInt());
                done = true;
                break;
            case 50:
                int l2 = nextInt();
                // tasks[0] is a byte, so the compound add narrows silently. Any positive result is
                // then set to 10: for example, 0 + 4 becomes 10, while 0 + -3 stays -3.
                game.world.tasks[0] += l2;
                if (game.world.tasks[0] > 0) {
                    game.world.tasks[0] = 10;
                }
                game.world.updateCombatStats();

                done = true;
                break;
            case 51:
                int i1 = nextInt();
                int ii4 = nextInt();
                game.screenManager.playerData.addItem(i1, ii4);
                done = true;
                break;
            case 53:
                game.screenManager.setValue(0, nextInt());
                game.textBox.release();
                done = true;
                break;
            case 55:
                // Returns false while the game is paused, so the script stays on this command
                // until the pause ends.
                if (GameCanvas.state != GameCanvas.STATE_PAUSED)
                    done = true;
                else
                    done = false;
                break;
            case 56:
                Achievements.setState(nextInt(), (byte) 2);
                // Moves the hero 16 px down after the achievement state is set to 2.
                game.world.setY(0, game.world.getY(0) + 16);

                done = true;
                break;
            default:
                // done is still true here, so an unrecognised id sets currentCmd to -1 and is
                // reported as finished.
                if (done)
                    currentCmd = -1;
                break;
        }
        return done;
    }

    /** 绘制剧本相关UI（标题、消息框、十字光标） */
    public void paint(Graphics g) {
        // The engine is advanced once per paint call, before any drawing.
        dialog.update();
        if (titleShown || messageShown) {
            // The text panel is 80 px tall and sits at the bottom of the screen.
            int y = GameCanvas.screenHeight - 80;
            // Mode 7 (see showMessage) draws only an icon near the bottom-right corner, instead of
            // the panel and text.
            if (mode != 7) {
                game.screenManager.drawPanel(g, 0, y, GameCanvas.screenWidth, 80);
                game.textBox.draw(g, 8, y + 8);
            } else {
                game.screenManager.drawIcon(g, GameCanvas.screenWidth - 32 - 11, GameCanvas.screenHeight - 47 + 5, 100);
            }
            if (textMode == 5) {
                // The cursor's row is pendingValue times the font height; for example, a value of
                // 2 with a 12 px font puts it 24 px below the first line.
                Surface.drawCursor(g, 8, y + 8 + pendingValue * GameCanvas.font.getHeight(), 65280, 65280, GameCanvas.font.stringWidth("\u554a") / 2);
            }
        }
        if (highlightVisible) {
            // Subtracting the camera position turns map coordinates into screen coordinates.
            g.drawImage(game.screenManager.images[29], cursorX - MapView.getX(), cursorY - MapView.getY(), 0);
        }
        if (cursorVisible) {
            g.drawImage(game.screenManager.images[26], cursorX - MapView.getX(), cursorY - MapView.getY(), 0);
        }
    }

    /** 事件回调（空实现） */
    public void onEvent(int eventId) {}

    /**
     * 重置命令执行状态
     */
    public void reset() {
        // Clears only the command counters and busy; the title, message, cursor and highlight
        // flags keep their values.
        tick = 0;
        currentCmd = 0;
        argIndex = 0;
        busy = false;
        waitCount = 0;
    }

    // =========================================================
    // 私有命令处理方法
    // =========================================================

    /**
     * 命令 0：显示标题文字
     * 参数：textMode(int), titleText(String)
     */
    private boolean showTitle() {
        // Arguments are read before the titleShown check, so the argument layout is the same on
        // every call.
        textMode = nextInt();
        String titleStr = nextString();
        if (!titleShown) {
            // If the text box is not ready on a call before the title is shown, the box is
            // released and the command ends at once.
            if (!game.textBox.isReady()) {
                game.textBox.release();
                return true;
            }
            game.textBox.setText(titleStr, GameCanvas.screenWidth - 16, 64, true, 0, 16777215);
            titleShown = true;
        }
        // Once the title is up, the command keeps returning false, so the script stays on it on
        // every later call.
        return false;
    }

    /**
     * 命令 1：结束当前对话框
     */
    private boolean finishCommand() {
        // Clears busy, script activity, the pause and the focused monster before finishing the
        // engine's dialog.
        busy = false;
        game.world.scriptActive = false;
        game.world.paused = false;
        MonsterManager.focusedId = -1;
        dialog.finish();
        return true;
    }

    /**
     * 命令 2：滚动光标（十字光标跟随英雄）
     * 在地图上平滑移动高亮十字光标，到达目标后设置模式
     */
    private boolean scrollCursorToTarget() {
        boolean done = false;
        if (!highlightVisible) {
            // The first call places the highlight at tile (12, 17) and finishes nothing yet.
            cursorX = 12 * GameCanvas.tileSize;
            cursorY = 17 * GameCanvas.tileSize;
            highlightVisible = true;
        } else {
            timeout++;
            if (timeout < 0) {
                cursorY--;
            } else {
                // Each axis moves 2 px per call until it is within 38 px (X) or 37 px (Y) of the
                // hero. For example, from X 100 toward a hero at 150 it moves while X < 112, which
                // takes 6 calls.
                if (cursorX + 38 < game.world.getX(0)) cursorX += 2;
                if (cursorY + 37 < game.world.getY(0)) cursorY += 2;
                if (cursorX + 38 >= game.world.getX(0) && cursorY + 37 >= game.world.getY(0)) {
                    highlightVisible = false;
                    timeout = 0;
                    // The mode argument is read only once the highlight arrives. Mode 3 sets
                    // tasks[0] to 10 and any other mode sets it to 0, before setMode and the stats
                    // update.
                    int newMode = nextInt();
                    if (newMode == 3) {
                        game.world.tasks[0] = 10;
                    } else {
                        game.world.tasks[0] = 0;
                    }
                    game.world.setMode(newMode);
                    game.world.updateCombatStats();
                    done = true;
                }
            }
        }
        return done;
    }

    /**
     * 命令 4：显示对话消息气泡
     * 参数：mode(int), text(String)
     */
    private boolean showMessage() {
        // The arguments are mode, text, then a tick count that is read only by the closing wait.
        // Mode 7 selects text mode 0, and any other mode selects 1.
        mode = nextInt();
        if (mode == 7) {
            textMode = 0;
        } else {
            textMode = 1;
        }
        String text = nextString();
        // On the first call when the box is ready, the text is set and key prompt 121 is placed
        // beside the hero: 30 px below for mode 7, 50 px above otherwise.
        if (!messageShown) {
            if (game.textBox.isReady()) {
                game.textBox.setText(text, GameCanvas.screenWidth - 16, 64, true, 0, 16777215);
                messageShown = true;
                int idx = game.keyPrompts.indexOf((short) 121);
                int msgY;
                if (mode == 7) {
                    msgY = game.world.getY(0) + 30;
                } else {
                    msgY = game.world.getY(0) - 50;
                }
                game.keyPrompts.setPosition(idx, game.world.getX(0), msgY);
                if (mode == 7) {
                    game.keyPrompts.setAnimation(idx, 7, 0);
                } else {
                    // The animation index is mode % 6 - 1, so for example mode 4 gives animation
                    // 3.
                    game.keyPrompts.setAnimation(idx, mode % 6 - 1, 0);
                }
            } else {
                // Once the text box is no longer ready, waitTicks counts calls using the third
                // argument. When the count completes, the prompt moves to x -50, the text box is
                // released and the hero's animation is reset.
                if (waitTicks()) {
                    int idx2 = game.keyPrompts.indexOf((short) 121);
                    game.keyPrompts.setPosition(idx2, -50, game.world.getY(0) - 50);
                    game.textBox.release();
                    // Animations 6 and above fall back to 1; lower ones keep their base facing
                    // modulo 3.
                    if (game.world.getAnimation(0) >= 6) {
                        game.world.setAnimation(1);
                    } else {
                        game.world.setAnimation(game.world.getAnimation(0) % 3);
                    }
                    // Resetting mode to 0 makes paint stop using the icon-only layout that mode 7
                    // selects.
                    mode = 0;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 命令 5：等待指定 tick 数
     * 参数：ticks(int)
     */

    public boolean waitTicks() {
        // Reads the next argument on every call: the first argument for command 5, the third for
        // showMessage. With a value of 3 it returns true on the third call; values of 1 or less
        // finish on the first call.
        int val = nextInt();
        waitCount++;
        if (waitCount >= val) {
            waitCount = 0;
            return true;
        }
        return false;
    }

    /**
     * 命令 6：设置 lockA
     * 参数：value(int)
     */
    public boolean setMode() {
        game.world.lockA = (byte)nextInt();
        return true;
    }

    /** 命令 7：设置和清除各种锁定标志 */

    public boolean setFlags() {
        int flagType = nextInt();
        // 10 clears all three locks together; 0, 1 and 2 each set one lock; any other value
        // changes nothing. w and w2 both refer to game.world.
        if (flagType == 10) {
            Hero w = game.world;
            Hero w2 = game.world;
            game.world.lockD = 0;
            w2.lockC = 0;
            w.lockB = 0;
        } else if (flagType == 0) {
            game.world.lockB = 1;
        } else if (flagType == 1) {
            game.world.lockC = 1;
        } else if (flagType == 2) {
            game.world.lockD = 1;
        }
        return true;
    }

    /** 命令 8：加载指定任务 */
    private boolean loadMission() {
        int missionId = nextInt();
        Achievements.load("/mission.dat", missionId);
        Achievements.select(missionId);
        int missionNo = Achievements.getIndex(missionId);
        // Rewards are applied only when the mission's status is 1. The mission data is released
        // afterwards in every case, and message 4 is shown in every case.
        if (Achievements.getStatus(missionNo) != 2 && Achievements.getStatus(missionNo) == 1) {
            Achievements.apply(game.screenManager.playerData);
            if (game.world.isStateDone(missionId)) {
                game.world.refreshMissions();
            }
        }
        Achievements.release();
        game.screenManager.showMessage(4, 0, "");
        return true;
    }

    /** 命令 11：按参数更新 Achievements 数据 */

    public boolean updateSave() {
        Achievements.update(nextInt());
        return true;
    }

    /** 命令 12：设置循环标志 */
    private boolean setLoopFlag() {
        // Any argument other than 1 clears the flag.
        if (nextInt() == 1) {
            loopFlag = true;
        } else {
            loopFlag = false;
        }
        return true;
    }

    /** 命令 13：设置方向/朝向标志 */
    private boolean setDirection() {
        game.world.setAnimation(nextInt());
        return true;
    }

    /**
     * 命令 14：在指定位置生成怪物/道具
     * 参数：count(int), monsterId(int), teamFlag(int)，随后每个单位 x(int), y(int)
     */
    private boolean spawnUnits() {
        // The argument layout is count, monster id, team, then one x/y tile pair per unit; for
        // example, a count of 2 uses 7 arguments in total.
        int count = nextInt();
        int monsterId = nextInt();
        int teamFlag = nextInt();
        for (int i = 0; i < count; i++) {
            int x = nextInt();
            int y = nextInt();
            game.monsters.spawn(x * GameCanvas.tileSize, y * GameCanvas.tileSize, (short) monsterId, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 25, (short) teamFlag);
        }
        // Reloads stats for every visible slot among the 40, including units that existed before
        // this command.
        for (int i = 0; i < 40; i++) {
            if (!game.monsters.isHidden(i)) game.monsters.loadStats(i);
        }
        return true;
    }

    /**
     * 命令 15：平滑滚动视角（坐标版）
     * 参数：targetX(int), targetY(int), speedX(int), speedY(int)
     */

    public boolean scrollCameraTo() {
        int targetTileX = nextInt();
        int targetTileY = nextInt();
        int speedX = nextInt();
        int speedY = nextInt();
        int screenW = GameCanvas.screenWidth;
        int screenH = GameCanvas.screenHeight;
        // Centres the target tile on screen. For example, target tile 10 with a tileSize of 16 and
        // a 240 px screen gives 160 - 120 = 40. The result is then clamped to the map bounds.
        int destX = targetTileX * GameCanvas.tileSize - screenW / 2;
        int destY = targetTileY * GameCanvas.tileSize - screenH / 2;
        if (destX < 0) destX = 0;
        if (destY < 0) destY = 0;
        if (destX + screenW > MapView.getMapWidth()) destX = MapView.getMapWidth() - screenW;
        if (destY + screenH > MapView.getMapHeight()) destY = MapView.getMapHeight() - screenH;
        if (MapView.getX() != destX) {
            if (MapView.getX() > destX) MapView.setSpeedX(-speedX);
            else if (MapView.getX() < destX) MapView.setSpeedX(speedX);
        }
        // Stops an axis once it is within one step of the destination, so the camera does not
        // oscillate around it.
        if (Math.abs(MapView.getX() - destX) <= speedX) MapView.setSpeedX(0);
        if (MapView.getY() != destY) {
            if (MapView.getY() > destY) MapView.setSpeedY(-speedY);
            else if (MapView.getY() < destY) MapView.setSpeedY(speedY);
        }
        if (Math.abs(MapView.getY() - destY) <= speedY) MapView.setSpeedY(0);
        boolean arrived = false;
        MapView.update();
        // When both axes are close enough, the camera snaps exactly onto the destination and is
        // updated again, and the command reports that it has arrived.
        if (Math.abs(MapView.getX() - destX) <= speedX && Math.abs(MapView.getY() - destY) <= speedY) {
            MapView.setSpeedX(0);
            MapView.setSpeedY(0);
            MapView.setPosition(destX, destY);
            MapView.update();
            arrived = true;
        }
        return arrived;
    }

    /** 命令 30：平滑让视角跟随玩家 */

    public boolean followPlayer() {
        // Converts the hero's position to a tile and back, so the camera centres on the hero's
        // tile rather than the exact pixel, moving at a fixed 8 px per call on each axis.
        int targetTileX = MapView.toColumn(game.world.getX(0));
        int targetTileY = MapView.toRow(game.world.getY(0));
        int speedX = 8;
        int speedY = 8;
        int screenW = GameCanvas.screenWidth;
        int screenH = GameCanvas.screenHeight;
        int destX = targetTileX * GameCanvas.tileSize - screenW / 2;
        int destY = targetTileY * GameCanvas.tileSize - screenH / 2;
        if (destX < 0) destX = 0;
        if (destY < 0) destY = 0;
        if (destX + screenW > MapView.getMapWidth()) destX = MapView.getMapWidth() - screenW;
        if (destY + screenH > MapView.getMapHeight()) destY = MapView.getMapHeight() - screenH;
        if (MapView.getX() != destX) {
            if (MapView.getX() > destX) MapView.setSpeedX(-speedX);
            else if (MapView.getX() < destX) MapView.setSpeedX(speedX);
        }
        if (Math.abs(MapView.getX() - destX) <= speedX) MapView.setSpeedX(0);
        if (MapView.getY() != destY) {
            if (MapView.getY() > destY) MapView.setSpeedY(-speedY);
            else if (MapView.getY() < destY) MapView.setSpeedY(speedY);
        }
        if (Math.abs(MapView.getY() - destY) <= speedY) MapView.setSpeedY(0);
        boolean arrived = false;
        MapView.update();
        if (Math.abs(MapView.getX() - destX) <= speedX && Math.abs(MapView.getY() - destY) <= speedY) {
            MapView.setSpeedX(0);
            MapView.setSpeedY(0);
            MapView.setPosition(destX, destY);
            MapView.update();
            arrived = true;
        }
        return arrived;
    }
}
