/*
 * Builds roadside objects from numeric type codes. Type 1 is a solid object with no image. Types 2
 * to 15 come in pairs that share an image and size, with the even type using variant 0 and the odd
 * type using variant 1. Sizes are 12-bit fixed point. For image types, a sprite set is pre-scaled
 * for each depth step using the renderer's track scale. An unknown type yields a zero-sized object
 * with no sprite.
 */
package Raldeno;

public final class Obstacle {
  /**
   * Position, size and screen fields are 12-bit fixed point. create() fills only position and
   * size, leaving screen and depth fields zero.
   */
  public long x;
  public long elevation;
  public long y;
  public long height;
  public long width;
  public long screenX;
  public long screenY;
  public int variant = 0;
  /**
   * 1 only for type 1; every image type is 0.
   */
  public int solid;
  public long depth;
  public SpriteSet sprite;
  public long trackPos;

  public static Obstacle create(int type, long x, long distance, long y) {
    String f_id = null;
    Obstacle obj = new Obstacle();
    obj.x = x;
    obj.elevation = 0L;
    obj.y = y;
    if (type == 1) {
      obj.width = 360<<12;
      obj.height = 196<<12;
      obj.solid = 1;
      obj.variant = 0;
      f_id = null;
    } else if (type == 2) {
      obj.width  = 73<<12;
      obj.height = 120<<12;
      obj.solid = 0;
      obj.variant = 0;
      f_id = new String("/TREE_1.png");
    } else if (type == 3) {
      obj.width  = 73<<12;
      obj.height = 120<<12;
      obj.solid = 0;
      obj.variant = 1;
      f_id = new String("/TREE_1.png");
    } else if (type == 4) {
      obj.width  = 30<<12;
      obj.height = 31<<12;
      obj.solid = 0;
      obj.variant = 0;
      f_id = new String("/bush_3.png");
    } else if (type == 5) {
      obj.width  = 30<<12;
      obj.height = 31<<12;
      obj.solid = 0;
      obj.variant = 1;
      f_id = new String("/bush_3.png");
    } else if (type == 6) {
      obj.width  = 45<<12;
      obj.height = 18<<12;
      obj.solid = 0;
      obj.variant = 0;
      f_id = new String("/bush_9.png");
    } else if (type == 7) {
      obj.width  = 45<<12;
      obj.height = 18<<12;
      obj.solid = 0;
      obj.variant = 1;
      f_id = new String("/bush_9.png");
    } else if (type == 8) {
      obj.width  = 52<<12;
      obj.height = 38<<12;
      obj.solid = 0;
      obj.variant = 0;
      f_id = new String("/signarrow1_R.png");
    } else if (type == 9) {
      obj.width  = 52<<12;
      obj.height = 38<<12;
      obj.solid = 0;
      obj.variant = 1;
      f_id = new String("/signarrow1_R.png");
    } else if (type == 10) {
      obj.width  = 43<<12;
      obj.height = 120<<12;
      obj.solid = 0;
      obj.variant = 0;
      f_id = new String("/TREE_2.png");
    } else if (type == 11) {
      obj.width  = 43<<12;
      obj.height = 120<<12;
      obj.solid = 0;
      obj.variant = 1;
      f_id = new String("/TREE_2.png");
    } else if (type == 12) {
      obj.width  = 60<<12;
      obj.height = 120<<12;
      obj.solid = 0;
      obj.variant = 0;
      f_id = new String("/TREE_3.png");
    } else if (type == 13) {
      obj.width  = 60<<12;
      obj.height = 120<<12;
      obj.solid = 0;
      obj.variant = 1;
      f_id = new String("/TREE_3.png");
    } else if (type == 14) {
      obj.width  = 50<<12;
      obj.height = 140<<12;
      obj.solid = 0;
      obj.variant = 0;
      f_id = new String("/lampa1_R.png");
    } else if (type == 15) {
      obj.width  = 50<<12;
      obj.height = 140<<12;
      obj.solid = 0;
      obj.variant = 1;
      f_id = new String("/lampa1_R.png");
    }
          
    // Pre-scaled sprite frames, one per depth step
    if(f_id != null) {
      // Any nonzero variant is passed to the sprite loader as 2.
      if(obj.variant > 0) { obj.variant = 2; }
      // This sets the shared SpriteSet step count, which stays in effect after this call.
      SpriteSet.steps = SpriteSet.sceneryFrames;
      // The smallest scale is 1.3 times the renderer's progress value, and the step brings the
      // last frame near 4096 (1.0). Example: if sp = 1024 and there are 4 steps, dlta = 1024,
      // giving 1024, 2048, 3072 and 4096. Truncation in the division can leave the last frame
      // slightly under 4096.
      long sp = 13L * Application.renderer.computeProgress() / 10L;
      long dlta = (((long)1<<12) - sp)/((long)(SpriteSet.steps-1));
      int widths[] = new int[SpriteSet.steps];
      int heights[] = new int[SpriteSet.steps];
      for(int i=0; i < SpriteSet.steps; ++ i) { 
        // Track scale times the pixel size times the step scale, divided by 2^24, drops both
        // 12-bit fractions.
        widths[i] = (int)(((long)Application.renderer.track.scale)
                                *(obj.width / 4096L)
                                  *(sp+dlta*i) / 16777216L);
        heights[i] = (int)(((long)Application.renderer.track.scale)
                                *(obj.height / 4096L)
                                  *(sp+dlta*i) / 16777216L);
      }
        obj.sprite = RaceScene.getResourceLoader().loadSprite(f_id,0,1,widths,heights);
    }
    return obj;
  }
}
