import javax.microedition.lcdui.Image;

/**
 * Mode 0 is a volley of shots, one Particle each; mode 2 is a volley whose shots run() steers
 * with trackTo. Mode 1 is an explosion drawn from GameCanvas.bombImages by frame at posX, posY;
 * when it ends, a dropType of 6-9 leaves the weapon item of type dropType + 4 on its spot and 14
 * starts the flash.
 */
public final class Effect {
    private static final int TRACK_STEP = 4;

    boolean alive = true;
    int mode;
    Particle[] particles;
    Image image;
    int frame;
    int posX;
    int posY;
    int dropType;
    private int damage;
    private byte owner;

    /**
     * owner 1 marks the player's shots, 0 an enemy's. Shot i starts at startX[i], startY[i],
     * moves by speedX[i], speedY[i] and lives range[i] frames.
     */
    public Effect(int damage, Image image, int[] range, int[] startX, int[] startY, int count,
            int[] speedX, int[] speedY, byte owner) {
        this.damage = damage;
        this.image = image;
        this.owner = owner;
        particles = new Particle[count];
        for (int i = 0; i < count; i++) {
            particles[i] = new Particle();
            particles[i].start(startX[i], startY[i], speedX[i], speedY[i], range[i], 0);
        }
    }

    public Effect(int x, int y) {
        mode = 1;
        posX = x;
        posY = y;
    }

    public void update() {
        if (mode == 1) {
            if (++frame >= GameCanvas.bombImages.length) {
                alive = false;
                if (dropType >= 6 && dropType <= 9) {
                    Actor item = iApp.game.spawnActor(dropType + 4, 1, 0, 0);
                    item.posX = posX;
                    item.posY = posY;
                } else if (dropType == 14) {
                    GameCanvas.startShake();
                }
            }
            return;
        }
        alive = false;
        for (int i = 0; i < particles.length; i++) {
            particles[i].update();
            if (particles[i].life > 0) {
                alive = true;
            }
        }
    }

    /**
     * The player's shots hit any actor but the player, and enemy shots only the player.
     */
    public void checkHit(Actor actor) {
        if (mode == 1 || actor.dead || (owner == 1) == (actor.type == 0)) {
            return;
        }
        for (int i = 0; i < particles.length; i++) {
            Particle particle = particles[i];
            if (particle.life > 0 && actor.contains(particle.x, particle.y)) {
                particle.life = 0;
                actor.hp -= damage;
                GameCanvas.addBombEffect(particle.x, particle.y);
                if (actor.hp <= 0) {
                    actor.dead = true;
                    if (actor.type == 0) {
                        // The lost mission: STATE_PAUSED_TEXT, shown for 50 frames from now.
                        iApp.game.frameCount = 0;
                        GameCanvas.state = 13;
                    }
                    return;
                }
            }
        }
    }

    public void trackTo(int x, int y) {
        for (int i = 0; i < particles.length; i++) {
            particles[i].x += Math.max(-TRACK_STEP, Math.min(TRACK_STEP, x - particles[i].x));
            particles[i].y += Math.max(-TRACK_STEP, Math.min(TRACK_STEP, y - particles[i].y));
        }
    }
}
