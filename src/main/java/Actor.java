import javax.microedition.lcdui.Image;

/**
 * A figure on the map: the player (type 0), enemies (1-3), bosses (4, 5), crates (6-9, 14) and
 * weapon items (10-13). Its numbers come from its type's record in GameCanvas.sprData, and it
 * loads at creation every image that it or its drop needs, since the packs are closed in play.
 */
public final class Actor {
    /**
     * A record of /spr.spr, after its 2-byte count: hit points (2 bytes, big-endian), then one byte
     * each for speed, image count, walkFrames, diagonalFrames, the foot box (x, y, width,
     * height), the hit box (x, y, width, height), sightRange, kind, damage, weapon, movable and
     * the shot image count.
     */
    private static final int RECORD_SIZE = 20;

    /** Steps by scrollView's numbering: 1 down, 2 up, 3 right, 4 left. */
    private static final int[] STEP_X = {0, 0, 0, 1, -1};
    private static final int[] STEP_Y = {0, 1, -1, 0, 0};

    int type;
    int id;
    int kind;
    /** Map pixels. */
    int posX;
    int posY;
    /** Screen pixels, kept for the player. */
    int screenX;
    int screenY;
    int width;
    int height;
    /** 1 up, 2 down, 3 left, 4 right, 5-8 the diagonals. */
    int direction;
    int step;
    int lastStep;
    int frame;
    Image[] frames;
    int walkFrames;
    int diagonalFrames;
    int ticks;
    int hp;
    int maxHp;
    boolean dead;
    int stage;
    int speed;
    boolean movable;
    int sightRange;
    int damage;
    int weapon;
    Image[][] bulletImages;
    int footX;
    int footY;
    int footWidth;
    int footHeight;
    int hitX;
    int hitY;
    int hitWidth;
    int hitHeight;
    int[] diagonalDirs = new int[2];

    public Actor(int type, int id) {
        this.type = type;
        this.id = id;
        byte[] data = GameCanvas.sprData;
        int at = 2 + type * RECORD_SIZE;
        maxHp = ((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF);
        hp = maxHp;
        speed = data[at + 2];
        int imageCount = data[at + 3];
        walkFrames = data[at + 4];
        diagonalFrames = data[at + 5];
        footX = data[at + 6];
        footY = data[at + 7];
        footWidth = data[at + 8];
        footHeight = data[at + 9];
        hitX = data[at + 10];
        hitY = data[at + 11];
        hitWidth = data[at + 12];
        hitHeight = data[at + 13];
        sightRange = data[at + 14];
        kind = data[at + 15];
        damage = data[at + 16];
        weapon = data[at + 17];
        movable = data[at + 18] != 0;
        int shotCount = data[at + 19];

        frames = GameCanvas.loadImageSet(GameCanvas.mainPack, GameCanvas.spriteNames[type],
                imageCount - 1);
        width = frames[0].getWidth();
        height = frames[0].getHeight();

        // Shots 0-7 are the directional ones (row 0); a strip longer than eight gives one more row
        // per shot, the player's weapons 1-3.
        if (shotCount > 0) {
            Image[] shots = GameCanvas.loadAnimation(GameCanvas.mainPack,
                    GameCanvas.spriteAltNames[type], shotCount - 1);
            bulletImages = new Image[Math.max(1, shotCount - 7)][];
            bulletImages[0] = new Image[Math.min(8, shotCount)];
            System.arraycopy(shots, 0, bulletImages[0], 0, bulletImages[0].length);
            for (int i = 1; i < bulletImages.length; i++) {
                bulletImages[i] = new Image[] {shots[7 + i]};
            }
        }

        // A crate caches the strip of the item it drops, which loadWeaponIcon also looks up by
        // that name, and crate 14 loads the flash.
        if (type >= 6 && type <= 9) {
            GameCanvas.loadImageSet(GameCanvas.mainPack, GameCanvas.spriteNames[type + 4], 0);
        } else if (type == 14) {
            GameCanvas.flashImages = GameCanvas.loadImageSet(GameCanvas.mainPack,
                    GameCanvas.spriteAltNames[type], 1);
        }
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    /** Puts the player back at the map's and the screen's top left corner. */
    public void reset() {
        posX = 0;
        posY = 0;
        screenX = 0;
        screenY = 0;
    }

    /** Whether the point lies in the hit box. */
    public boolean contains(int x, int y) {
        return x >= posX + hitX && x < posX + hitX + hitWidth && y >= posY + hitY
                && y < posY + hitY + hitHeight;
    }

    /** A step while the map scrolls under the actor: it moves on the map, not on screen. */
    public void move(int dir) {
        posX += STEP_X[dir] * speed;
        posY += STEP_Y[dir] * speed;
        step++;
    }

    /** A step on screen and on the map, taken only if the sprite stays inside the box. */
    public void moveWithin(int dir, int minX, int minY, int maxX, int maxY) {
        int x = screenX + STEP_X[dir] * speed;
        int y = screenY + STEP_Y[dir] * speed;
        if (x >= minX && y >= minY && x + width <= maxX && y + height <= maxY) {
            screenX = x;
            screenY = y;
            move(dir);
        }
    }
}
