/*
 * Scene actor that keeps a GameCanvas reference but leaves its lifecycle hooks empty; each tick it
 * only passes the id to the inherited step.
 */
import engine.scene.Actor;

public class MenuPanel extends Actor {

    private GameCanvas game;

    public MenuPanel(boolean visible, GameCanvas game) {
        super(visible);
        this.game = game;
    }

    public void onEnter() {
    }

    public void onReset() {
    }

    public void onUpdate() {
    }

    @Override
    public void onTick(int id) {
        step(id);
    }

    @Override
    public void onFrame(int frame) {
    }
}
