import engine.gfx.Actor;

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
        applyStep(0, 0, (short) 12, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, direction, (short) 0);
    }

    public void stepTo(int x, int y, short duration, byte startDelay, byte flags) {
        applyStep(x, y, duration, (byte) 0, (byte) 0, false, "", startDelay, (byte) 0, flags, (short) 0);
    }

    @Override
    public void onTick(int id) {
        switch (actionType(id)) {
        case 12: {
            if (getStatus(id) != 0) break;
            // follow the first world entity, slightly below it
            setPosition(id, game.world.getX(0), game.world.getY(0) + 5);
            if (game.world.actionState != 0) break;
            setActive(id, true);
            break;
        }
        }
        handleStep(id);
    }

    @Override
    public void onFrame(int frame) {
    }
}
