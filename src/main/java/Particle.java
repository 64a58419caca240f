/**
 * One moving point: it moves by its speed each frame while life lasts.
 */
public final class Particle {
    int x;
    int y;
    int life;
    private int speedX;
    private int speedY;

    /** The last argument is 0 at every call and changes nothing. */
    public void start(int x, int y, int speedX, int speedY, int life, int unused) {
        this.x = x;
        this.y = y;
        this.speedX = speedX;
        this.speedY = speedY;
        this.life = life;
    }

    void update() {
        if (life > 0) {
            x += speedX;
            y += speedY;
            life--;
        }
    }
}
