import engine.scene.Actor2;

public class Unit extends Actor2 {

    public int left;
    public int top;
    public int width;
    public int height;
    public byte stepX;
    public byte stepY;
    public byte defaultStep = 8;
    GameCanvas game;

    public Unit(int initialX, int initialY, int frameW, boolean autoAnimate, GameCanvas game) {
        super(initialX, initialY, frameW, autoAnimate);
        this.game = game;
    }

    public void reset() {
        this.game = null;
        setVisible(true);
    }

    public void applyMove(int dirX, int dirY, boolean checkCollision) {
        setStep((short) dirX, (byte) dirY);
        if (checkCollision) {
            checkCollision(game.panelJ, game.panelH, game.panelB);
        }
    }

    private void updateBounds(byte type, int id) {
        if (type == 0) {
            left = game.world.getX(id) - Actor2.getX();
            top = game.world.getY(id) - Actor2.getY();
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

        stepX = stepX >= GameCanvas.tileSize ? (byte) (GameCanvas.tileSize - 2) : stepX;
        stepY = stepY >= GameCanvas.tileSize ? (byte) (GameCanvas.tileSize - 2) : stepY;

        // scroll horizontally by at most stepX until the bounds fit the target area
        if (left + width > targetX + targetW && GameUtil.absValue(left + width - (targetX + targetW)) > stepX) {
            Actor2.setSpeedX(stepX);
        } else if (left + width > targetX + targetW && GameUtil.absValue(left + width - (targetX + targetW)) <= stepX) {
            Actor2.setSpeedX(GameUtil.absValue(left + width - (targetX + targetW)));
        } else if (left < targetX && GameUtil.absValue(left - targetX) > stepX) {
            Actor2.setSpeedX(-stepX);
        } else if (left < targetX && GameUtil.absValue(left - targetX) <= stepX) {
            Actor2.setSpeedX(-GameUtil.absValue(left - targetX));
        } else {
            Actor2.setSpeedX(0);
        }

        // same vertically, limited by stepY
        if (top + height > targetY + targetH && GameUtil.absValue(top + height - (targetY + targetH)) > stepY) {
            Actor2.setSpeedY((int) stepY);
        } else if (top + height > targetY + targetH && GameUtil.absValue(top + height - (targetY + targetH)) <= stepY) {
            Actor2.setSpeedY(GameUtil.absValue(top + height - (targetY + targetH)));
        } else if (top < targetY && GameUtil.absValue(top - targetY) > stepY) {
            Actor2.setSpeedY(-stepY);
        } else if (top < targetY && GameUtil.absValue(top - targetY) <= stepY) {
            Actor2.setSpeedY(-GameUtil.absValue(top - targetY));
        } else {
            Actor2.setSpeedY(0);
        }

        Actor2.update();
    }

    public void centerCamera(int gridX, int gridY, int gridSize) {
        byte tilesW = (byte) (GameCanvas.screenWidth / gridSize);
        byte tilesH = (byte) (GameCanvas.screenHeight / gridSize);
        int camX = gridX - (tilesW >> 1);
        int camY = gridY - (tilesH >> 1);

        if (camX + tilesW >= Actor2.getMapWidth() / gridSize - 2) {
            camX = Actor2.getMapWidth() / gridSize - 2 - tilesW;
        }
        if (camX <= 0) {
            camX = 0;
        }
        if (camY + tilesH >= Actor2.getMapHeight() / gridSize - 2) {
            camY = Actor2.getMapHeight() / gridSize - 2 - tilesH;
        }
        if (camY <= 0) {
            camY = 0;
        }
        Actor2.setPosition(camX * gridSize, camY * gridSize);
    }
}
