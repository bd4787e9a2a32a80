/*
 * Spawns and animates spark sprites for four wheels. emit adds a spark only when that wheel's
 * youngest spark is older than 0.2667 s; ageAll advances every spark by one 33 ms tick and drops
 * those past 0.8 s; computeAll writes each live spark's position and size factor into its wheel's
 * slot; render draws each active slot as a textured point sprite. init must run before computeAll,
 * since it creates the position vectors.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.util.Vector;

/**
 * Short-lived sprites in four per-wheel groups of four slots each. Live sparks sit in particles and
 * write their draw state into the slot arrays.
 */
public final class SparkParticle implements LookupTables, Constants {
  /**
   * One texture per slot index, filled by loadTextures.
   */
  private static Texture[] textures;
  private static Vector particles;
  /**
   * Age of each wheel's youngest spark; ageAll resets it to the largest float and update lowers
   * it, so emit's spacing test sees only live sparks.
   */
  private static float[] lastAge;
  private static boolean[][] active;
  private static Vector3D[][] positions;
  private static float[][] alphas;
  /**
   * Next slot per wheel, cycling 0 to 3, so a new spark takes the slot used four emits earlier.
   */
  private static int[] slotCounters;
  private static final int[] coords = new int[3];
  /**
   * Entries 0 and 1 are rewritten per sprite with its width and height.
   */
  private static final int[] spriteParams = { 16, 16, 0, 0, 0, 16, 16, 0 };
  private Vector3D origin;
  private float velX;
  private float velY;
  private float velZ;
  private int wheel;
  private float age;
  private int slot;

  static {
    SparkParticle.textures = new Texture[4];
    SparkParticle.particles = new Vector();
    SparkParticle.lastAge = new float[4];
    SparkParticle.active = new boolean[4][4];
    SparkParticle.positions = new Vector3D[4][4];
    SparkParticle.alphas = new float[4][4];
    SparkParticle.slotCounters = new int[] { 0, 0, 0, 0 };
  }

  /**
   * Setting lastAge to 0 refuses a second emit for this wheel until ageAll runs. Velocity runs
   * opposite the given direction at a tenth of its size, with a fixed upward 5.
   */
  private SparkParticle(final int wheel, final Vector3D origin, final float dirX, final float dirY) {
    this.wheel = wheel;
    SparkParticle.lastAge[wheel] = 0.0f;
    this.origin = origin;
    this.velX = -dirX * 0.1f;
    this.velY = -dirY * 0.1f;
    this.velZ = 5.0f;
    this.slot = SparkParticle.slotCounters[wheel]++;
    if (SparkParticle.slotCounters[wheel] >= 4) {
      SparkParticle.slotCounters[wheel] = 0;
    }
    SparkParticle.active[wheel][this.slot] = true;
  }

  public static void emit(final int wheel, final Vector3D origin, final float dirX, final float dirY) {
    if (SparkParticle.lastAge[wheel] > 0.26666668f) {
      SparkParticle.particles.addElement(new SparkParticle(wheel, origin, dirX, dirY));
    }
  }

  public static void init() {
    for (int i = 0; i < 4; ++i) {
      for (int j = 0; j < 4; ++j) {
        SparkParticle.positions[i][j] = new Vector3D();
        SparkParticle.alphas[i][j] = 0.0f;
      }
    }
    int k = 4;
    while (--k >= 0) {
      SparkParticle.lastAge[k] = Float.MAX_VALUE;
    }
  }

  private void update() {
    // Each call is one 33 ms tick; after 0.8 s the spark leaves the list and frees its slot.
    this.age += 0.033f;
    if (this.age > 0.8f) {
      SparkParticle.particles.removeElement(this);
      SparkParticle.active[this.wheel][this.slot] = false;
      return;
    }
    if (SparkParticle.lastAge[this.wheel] > this.age) {
      SparkParticle.lastAge[this.wheel] = this.age;
    }
  }

  private void computeRenderPos() {
    SparkParticle.positions[this.wheel][this.slot].set((int)(this.origin.x + this.age * this.velX), (int)(this.origin.y + this.age * this.velY), (int)(this.origin.z + this.age * this.velZ));
    // Size factor rises linearly from 0.1 at birth to 1.1 at 0.4 s and falls back to 0.1 at 0.8 s.
    SparkParticle.alphas[this.wheel][this.slot] = (0.4f - Math.abs(this.age - 0.4f)) / 0.4f + 0.1f;
  }

  public static void ageAll() {
    int i = SparkParticle.lastAge.length;
    while (--i >= 0) {
      SparkParticle.lastAge[i] = Float.MAX_VALUE;
    }
    int j = SparkParticle.particles.size();
    // Walking backwards lets update remove the current spark without skipping the next one.
    while (--j >= 0) {
      ((SparkParticle)SparkParticle.particles.elementAt(j)).update();
    }
  }

  public static void computeAll() {
    int i = SparkParticle.particles.size();
    while (--i >= 0) {
      ((SparkParticle)SparkParticle.particles.elementAt(i)).computeRenderPos();
    }
  }

  public static void render(final Graphics3D graphics3D, final Camera camera, final Effect3D effect3D) {
    for (int i = 0; i < 4; ++i) {
      for (int j = 0; j < 4; ++j) {
        if (SparkParticle.active[i][j]) {
          SparkParticle.coords[0] = SparkParticle.positions[i][j].x;
          SparkParticle.coords[1] = SparkParticle.positions[i][j].y;
          SparkParticle.coords[2] = SparkParticle.positions[i][j].z;
          // Width and height are 64 times the size factor, e.g. 70 at the 1.1 peak.
          SparkParticle.spriteParams[1] = SparkParticle.spriteParams[0] = (int)(64.0f * SparkParticle.alphas[i][j]);
          // The texture follows the slot, not the wheel.
          graphics3D.renderPrimitives(SparkParticle.textures[j], 88, 110, camera.buildLayout(PlayerKart.identityMatrix), effect3D, 83890224, 1, SparkParticle.coords, PlayerKart.lightVector, SparkParticle.spriteParams, PlayerKart.textureOffset);
        }
      }
    }
  }

  public static void loadTextures(final int set) throws Exception {
    for (int i = 0; i < 4; ++i) {
      // Each set uses four consecutive resources, one per slot.
      SparkParticle.textures[i] = new Texture(ResourceStore.getBytes(458921 + set * 4 + i, 0), true);
    }
  }

  public static void releaseTextures() {
    for (int i = 0; i < 4; ++i) {
      SparkParticle.textures[i] = null;
    }
  }
}
