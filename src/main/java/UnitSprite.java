/*
 * Draws monster health bars and oval ground shadows for a map-based sprite layer, reading
 * positions and stats from the owning GameCanvas. For each cell, the inherited typeAt and indexAt
 * choose what to draw: type 1 is a monster index and type 3 refers to owner.world. Positions
 * become screen coordinates by subtracting the MapView offset. Both paint methods need owner,
 * which detach clears.
 */
import javax.microedition.lcdui.Graphics;

import engine.scene.Actor;
import engine.scene.MapView;
import engine.scene.Sprite;

public class UnitSprite extends Sprite {
   GameCanvas owner;

   public UnitSprite(final int x, final int y, final int w, final int h, GameCanvas owner) {
      super(x, y, w, h);

// Copy references
      this.owner = owner;
   }

   public void detach() {
      owner = null;
      clearSprite();

   }

   public void paintOverlay(Graphics g, int sx, int sy) {
      final byte type = typeAt(sx, sy);
      final short index = indexAt(sx, sy);

      switch(type) {
         case 1:
            // Only monsters of kind 101 get a bar, with its top 45 pixels above the monster's
            // position.
            final short kind = owner.monsters.getTypeId(index);
            final int ux = owner.monsters.getX(index), uy = owner.monsters.getY(index);
            final int x = ux - MapView.getX(), y = uy - MapView.getY();

            switch(kind) {
               case 101:
                  drawHealthBar(g, x, y - 40 - 5, 30, index);
                  break;
            }
      }
   }

   private void drawHealthBar(Graphics g, final int x, final int y, final int w, final int index) {
      g.setColor(55, 14, 18);
      g.fillRect(x - w / 2, y, w, 5);
      g.setColor(255, 203, 0);

      // Fills the w - 2 inner pixels in proportion to stats[index][2], measured against the getHp
      // total for getValue(index) - 200. Example: w 30 with 50 of 100 gives 14 pixels on rows 1 to
      // 3 inside the 5-pixel dark frame.
      final int percent = GameUtil.scaleByRatio(owner.monsters.stats[index][2],
         owner.monsters.getHp(owner.monsters.getValue(index) - 200), w - 2);

      g.fillRect(x - w / 2 + 1, y + 1, percent, 1);
      g.fillRect(x - w / 2 + 1, y + 3, percent, 1);

      g.setColor(255, 255, 0);
      g.fillRect(x - w / 2 + 1, y + 2, percent, 1);

      final int lvl = owner.monsters.getDefense(owner.monsters.getValue(index) - 200);
      owner.screenManager.drawIcon(g, x - w / 2 - 6, y - 1, lvl, owner.screenManager.images[4], 5, 7);
   }

   public void paintUnit(Graphics g, int sx, int sy) {
      final byte type = typeAt(sx, sy);
      final short index = indexAt(sx, sy);

      switch(type) {
         case 1:
            drawShadow(owner.monsters, index, g, 1);
            break;
         case 3:
            // For world entries, only index 0 gets a shadow.
            if(index == 0) {
               drawShadow(owner.world, index, g, 0);
            }
            break;
      }
   }

   private void drawShadow(final Actor actor, final int index, final Graphics g, final int shadowOffset) {
      final short[] bounds = actor.getBounds(index);
      final byte maxW = actor.getMaxW(index), maxH = actor.getMaxH(index);
      final int x = actor.getX(index), y = actor.getY(index);

      // The actor's x and y cancel out, leaving two thirds of the bounds width and a quarter of
      // the bounds height; a non-zero maxW or maxH caps them. Example: bounds spanning 30 by 40
      // give 20 by 10, and maxH 8 trims that to 20 by 8.
      int w = ((x + bounds[2] - (x + bounds[0])) * 2 / 3),
         h = ((y + bounds[3] - (y + bounds[1])) / 4);

      if(maxW != 0 && w > maxW) {
         w = maxW;
      }

      if(maxH != 0 && h > maxH) {
         h = maxH;
      }

      final int _x = x - w / 2 - MapView.getX(), _y = y - h / 2 - MapView.getY();

      g.setColor(80, 75, 76);
      g.fillArc(_x, _y, w, h, 0, 360);
   }
}
