/*
 * Moves the map view so that a tracked object stays inside a target rectangle on screen, and
 * places the view around a grid cell. resolveCollision first gets the object's screen-relative
 * bounds and per-frame step, then sets MapView's horizontal and vertical speed to close the gap by
 * at most that step, and calls MapView.update. centerCamera sets the view position directly,
 * clamped to the map. resolveCollision and collision-checked moves rely on the canvas link given
 * at construction, which reset clears.
 */
import engine.scene.MapView;

public class Unit extends MapView {

    public int left;
    public int top;
    public int width;
    public int height;
    public byte stepX;
    public byte stepY;
    public byte defaultStep = 8;
    GameCanvas game;

    /**
     * GameCanvas passes the screen width, the screen height and the tile size here.
     */
    public Unit(int initialX, int initialY, int frameW, boolean autoAnimate, GameCanvas game) {
        super(initialX, initialY, frameW, autoAnimate);
        this.game = game;
    }

    /**
     * Drops the link to the canvas and makes the view visible; applyMove with checkCollision and
     * resolveCollision need that link afterwards.
     */
    public void reset() {
        this.game = null;
        setVisible(true);
    }

    public void applyMove(int dirX, int dirY, boolean checkCollision) {
        setStep((short) dirX, (byte) dirY);
        if (checkCollision) {
            checkCollision(game.keyPrompts, game.monsters, game.panelB);
        }
    }

    /**
     * Type 0 is an entity of game.world. Its position minus the view origin gives screen-relative
     * coordinates, its size is one pixel, and its step is the absolute velocity on each axis, or
     * defaultStep (8) when that velocity is zero. Other types are passed to
     * screenManager.setBounds, and the fields are not set here.
     */
    private void updateBounds(byte type, int id) {
        if (type == 0) {
            left = game.world.getX(id) - MapView.getX();
            top = game.world.getY(id) - MapView.getY();
            width = 1;
            height = 1;
            stepX = GameUtil.absValue(game.world.getVelX(id)) == 0
                    ? defaultStep
                    : (byte) GameUtil.absValue(game.world.getVelX(id));
            stepY = GameUtil.absValue(game.world.getVelY(id)) == 0
                    ? defaultStep
                    : (byte) GameUtil.absValue(game.world.getVelY(id));
        } else {
            game.screenManager.setBounds(type, id);
        }
    }

    public void resolveCollision(int srcType, int srcId, int targetX, int targetY, int targetW, int targetH) {
        updateBounds((byte) srcType, srcId);

        // Steps of a tile or more are cut to tileSize - 2 (14 with 16), so the view never moves a
        // whole tile in one frame.
        stepX = stepX >= GameCanvas.tileSize ? (byte) (GameCanvas.tileSize - 2) : stepX;
        stepY = stepY >= GameCanvas.tileSize ? (byte) (GameCanvas.tileSize - 2) : stepY;

        // scroll horizontally by at most stepX until the bounds fit the target area
        if (left + width > targetX + targetW && GameUtil.absValue(left + width - (targetX + targetW)) > stepX) {
            // With left 100, width 1 and a target from 0 to 80, the overshoot is 21, above a step
            // of 8, so the view moves 8. Once the overshoot is 5, it moves exactly 5 and fits.
            MapView.setSpeedX(stepX);
        } else if (left + width > targetX + targetW && GameUtil.absValue(left + width - (targetX + targetW)) <= stepX) {
            MapView.setSpeedX(GameUtil.absValue(left + width - (targetX + targetW)));
        } else if (left < targetX && GameUtil.absValue(left - targetX) > stepX) {
            MapView.setSpeedX(-stepX);
        } else if (left < targetX && GameUtil.absValue(left - targetX) <= stepX) {
            MapView.setSpeedX(-GameUtil.absValue(left - targetX));
        } else {
            MapView.setSpeedX(0);
        }

        // same vertically, limited by stepY
        if (top + height > targetY + targetH && GameUtil.absValue(top + height - (targetY + targetH)) > stepY) {
            MapView.setSpeedY((int) stepY);
        } else if (top + height > targetY + targetH && GameUtil.absValue(top + height - (targetY + targetH)) <= stepY) {
            MapView.setSpeedY(GameUtil.absValue(top + height - (targetY + targetH)));
        } else if (top < targetY && GameUtil.absValue(top - targetY) > stepY) {
            MapView.setSpeedY(-stepY);
        } else if (top < targetY && GameUtil.absValue(top - targetY) <= stepY) {
            MapView.setSpeedY(-GameUtil.absValue(top - targetY));
        } else {
            MapView.setSpeedY(0);
        }

        MapView.update();
    }

    /**
     * Centres a tilesW by tilesH window on the cell, then clamps it to stay 2 cells short of the
     * map's right and bottom edges and not below 0. A 240-pixel screen with 16-pixel cells gives
     * 15 cells, and gridX 3 gives camX -4, clamped to 0. The lower clamp runs last, so on a map
     * too small for the window the view starts at 0.
     */
    public void centerCamera(int gridX, int gridY, int gridSize) {
        byte tilesW = (byte) (GameCanvas.screenWidth / gridSize);
        byte tilesH = (byte) (GameCanvas.screenHeight / gridSize);
        int camX = gridX - (tilesW >> 1);
        int camY = gridY - (tilesH >> 1);

        if (camX + tilesW >= MapView.getMapWidth() / gridSize - 2) {
            camX = MapView.getMapWidth() / gridSize - 2 - tilesW;
        }
        if (camX <= 0) {
            camX = 0;
        }
        if (camY + tilesH >= MapView.getMapHeight() / gridSize - 2) {
            camY = MapView.getMapHeight() / gridSize - 2 - tilesH;
        }
        if (camY <= 0) {
            camY = 0;
        }
        MapView.setPosition(camX * gridSize, camY * gridSize);
    }
}
