/*
 * Scene actor tied to a GameCanvas: stepBy and stepTo spawn items, and onTick keeps type 12 items
 * just below world entity 0 until the world's actionState is zero, then finishes them.
 */
import engine.scene.Actor;

public class ActionPanel extends Actor {

    private GameCanvas game;

    public ActionPanel(boolean visible, GameCanvas game) {
        super(visible);
        this.game = game;
        setSlot(2, (byte) 4);
    }

    public void onGameStart() {
    }

    public void onGamePause() {
    }

    public void onGameReset() {
    }

    public void stepBy(byte direction) {
        // The spawn position of 0,0 does not last, because onTick moves a type 12 item under
        // entity 0 on each tick while its state is 0.
        spawn(0, 0, (short) 12, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, direction, (short) 0);
    }

    public void stepTo(int x, int y, short duration, byte startDelay, byte flags) {
        spawn(x, y, duration, (byte) 0, (byte) 0, false, "", startDelay, (byte) 0, flags, (short) 0);
    }

    @Override
    public void onTick(int id) {
        switch (getTypeId(id)) {
        case 12: {
            if (getState(id) != 0) break;
            // follow the first world entity, slightly below it
            setPosition(id, game.world.getX(0), game.world.getY(0) + 5);
            // The item is finished only when actionState is zero; any other value leaves it
            // following entity 0.
            if (game.world.actionState != 0) break;
            finish(id, true);
            break;
        }
        }
        step(id);
    }

    @Override
    public void onFrame(int frame) {
    }
}
