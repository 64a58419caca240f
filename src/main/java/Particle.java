/**
 * One moving point: it waits delay frames, then moves by its speed each frame while life lasts.
 */
public final class Particle {
    int x;
    int y;
    int life;
    private int speedX;
    private int speedY;
    private int delay;

    public void start(int x, int y, int speedX, int speedY, int life, int delay) {
        this.x = x;
        this.y = y;
        this.speedX = speedX;
        this.speedY = speedY;
        this.life = life;
        this.delay = delay;
    }

    void update() {
        if (delay > 0) {
            delay--;
        } else if (life > 0) {
            x += speedX;
            y += speedY;
            life--;
        }
    }
}
