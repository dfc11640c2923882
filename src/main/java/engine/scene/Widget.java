package engine.scene;

/** The base of the game's static helper classes. */
public abstract class Widget {
}
