/**
 * Holds one game unit's animation and combat state and draws it. Shared static tables, set once
 * through loadTables, describe the frames of each animation, the parts each frame is built from
 * and the source rectangles in the textures. loadTables must run before any Sprite is constructed,
 * because each instance sizes its per-animation frame pair from those tables. On each call, draw
 * moves the current animation on by one frame and then blits each piece of that frame to the
 * screen through BattleCanvas. It applies mirroring, the sprite position, the shared offset and a
 * frame offset.
 */
public final class Sprite {

    /**
     * frames[anim][frame]: index 0 and 1 are the frame's x and y offset, 3 its flip bits and 4 its
     * part id.
     */
    private static short frames[][][];
    /**
     * frameCounts[anim][0] is the number of frames. [anim][1] holds flip bits that are ORed into
     * every frame of that animation.
     */
    private static short frameCounts[][];
    /**
     * Per animation, slot 0 holds the next frame and slot 1 the frame on show. Building this reads
     * frameCounts.length, so it throws unless loadTables ran first.
     */
    private short frameIndices[][] = new short[frameCounts.length][2];
    /**
     * partData[part][i]: column 1 is the texture index, 2 the piece id, and 4 and 5 the piece's
     * offset inside the part.
     */
    private static short partData[][][];
    /**
     * partSizes[part] holds the piece count, then the part width and height that mirroring is
     * measured against.
     */
    private static short partSizes[][];
    /**
     * pieceRects[piece] holds source x, y, width and height within the texture image.
     */
    private static short pieceRects[][];
    private static int animationCount;
    public int animIndex;
    public int lastAnimIndex;
    private boolean loop;
    public short x;
    public short y;
    public byte direction;
    public boolean active;
    /**
     * Shared offset added to every sprite when it is drawn.
     */
    public static int offsetX;
    public static int offsetY;
    public int flags;
    public byte weapon;
    public int health;
    public byte armour;
    public short money;
    public short kills;
    public short deaths;
    public byte extrasKilled;
    public int behaviorFlags;
    public boolean canMove;
    public byte weaponMask;
    public byte ammo[];
    public int timer;
    public int rowOffset;
    public byte targetIndex;
    public int colOffset;
    public byte zone;
    public int cooldown;
    public int turnCounter;
    public short cellRow;
    public short cellCol;
    public boolean knockedBack;
    public int tactic;
    public int shotCount;
    public boolean actionActive;
    public int retargetTimer;
    public int actionTimer;

    public Sprite() {
        ammo = new byte[4];
    }

    public static void loadTables(short newFrames[][][], short newFrameCounts[][], short newPartData[][][], short newPartSizes[][], short newPieceRects[][]) {
        frames = newFrames;
        frameCounts = newFrameCounts;
        animationCount = frames.length;
        partData = newPartData;
        partSizes = newPartSizes;
        pieceRects = newPieceRects;
    }

    /**
     * The second argument goes to the shown slot and the third to the next-frame slot.
     */
    public final void setFrame(int anim, short current, short target) {
        frameIndices[anim][1] = current;
        frameIndices[anim][0] = target;
    }

    public final short getFrameIndex(int anim) {
        return frameIndices[anim][1];
    }

    public final short getFrameTarget(int anim) {
        return frameIndices[anim][0];
    }

    public final void addMoney(int amount) {
        // Money is capped at 16000; only the upper bound is enforced, so negative additions can
        // go below zero.
        money = (short) (money + amount >= 16000 ? 16000 : money + amount);
    }

    public final boolean isPresent() {
        return (flags & 0x20000) == 0;
    }

    /**
     * Alive needs both 0x10000 and 0x20000 clear, while isPresent checks only 0x20000.
     */
    public final boolean isAlive() {
        return (flags & 0x30000) == 0;
    }

    public final boolean sameSide(int otherFlags) {
        // Compares bit 12 of the given value with bit 12 of flags.
        return (otherFlags >> 12 & 1) == (flags >> 12 & 1);
    }

    /**
     * Side A means both 0x1000 and 0x2000 are clear.
     */
    public final boolean isSideA() {
        return (flags & 0x3000) == 0;
    }

    public final boolean isSideB() {
        // Bit 0x2000 takes priority, so side B means bit 0x1000 set while 0x2000 is clear.
        if ((flags & 0x2000) != 0) {
            return false;
        }
        return (flags & 0x1000) != 0;
    }

    public final boolean isExtra() {
        return (flags & 0x2000) != 0;
    }

    public final void reset(int newX, int newY, byte newDirection, boolean initialActive, int weaponBits) {
        setPosition(newX, newY);
        direction = newDirection;
        health = 100;
        active = initialActive;
        // Bit 0 of weaponMask is always set here; earlier bits are kept, never cleared.
        weaponMask = (byte) (weaponMask | 1);
        weaponMask = (byte) (weaponMask | weaponBits);
        targetIndex = -1;
        zone = -1;
        knockedBack = false;
        loop = true;
        animIndex = 0;
        lastAnimIndex = 0;
        for (int l = 0; l < animationCount; l++) {
            resetFrame(l);
        }
    }

    public final void setPosition(int newX, int newY) {
        x = (short) newX;
        y = (short) newY;
    }

    public final void addFlags(int mask) {
        flags |= mask;
    }

    public final void clearFlags(int mask) {
        flags &= ~mask;
    }

    public static void setOffset(int newOffsetX, int newOffsetY) {
        offsetX = newOffsetX;
        offsetY = newOffsetY;
    }

    /**
     * Checks the next-frame slot against the last index; isOnTargetFrame checks the shown slot
     * instead.
     */
    public final boolean isLastFrame(int anim) {
        return frameIndices[anim][0] == frameCounts[anim][0] - 1;
    }

    public final boolean isOnTargetFrame(int anim) {
        return frameIndices[anim][1] == frameCounts[anim][0] - 1;
    }

    private void resetFrame(int anim) {
        frameIndices[anim][0] = 0;
        frameIndices[anim][1] = 0;
    }

    /**
     * The next frame becomes the shown frame. When looping, the next index then steps on and
     * wraps: with 3 frames, 0 goes to 1, 1 to 2 and 2 to 0. Without looping it stays put, so the
     * animation holds on that frame.
     */
    private void advanceFrame(int anim, boolean looping) {
        frameIndices[anim][1] = frameIndices[anim][0];
        if (looping) {
            frameIndices[anim][0] = frameIndices[anim][0]++ >= frameCounts[anim][0] - 1 ? 0 : frameIndices[anim][0];
        }
    }

    public final void setAnimation(int anim, boolean looping) {
        applyAnimation(x, y, anim, looping, direction);
    }

    /**
     * Leaving an animation resets its indices, so coming back to it starts at frame 0. Setting the
     * same animation again keeps its current frame.
     */
    private void applyAnimation(int newX, int newY, int anim, boolean looping, byte newDirection) {
        loop = looping;
        direction = newDirection;
        animIndex = anim;
        if (lastAnimIndex != animIndex) {
            resetFrame(lastAnimIndex);
            lastAnimIndex = animIndex;
        }
        setPosition(newX, newY);
    }

    /**
     * Each call also moves the animation on, so drawing twice in one tick moves it on twice.
     */
    public final void draw() {
        if (!active) {
            return;
        }
        // While the battle is frozen, frames stop advancing and the shown frame holds.
        if (BattleCanvas.frozen) {
            loop = false;
        }
        advanceFrame(animIndex, loop);
        short frame = frameIndices[animIndex][1];
        short frameOffsetX = frames[animIndex][frame][0];
        short frameOffsetY = frames[animIndex][frame][1];
        int partId = frames[animIndex][frame][4];
        // Frame and animation flip bits are combined. The switch below handles 1 to 3, and any
        // other value draws the piece unmirrored.
        int flip = frames[animIndex][frame][3] | frameCounts[animIndex][1];
        short data[][] = partData[partId];
        short info[] = partSizes[partId];
        int partCount = info[0];
        int partW = info[1];
        int partH = info[2];
        int dstX = 0;
        int dstY = 0;
        for (int i = 0; i < partCount; i++) {
            int texture = data[i][1];
            int pieceId = data[i][2];
            dstX = data[i][4];
            dstY = data[i][5];
            int srcX = pieceRects[pieceId][0];
            int srcY = pieceRects[pieceId][1];
            int width = pieceRects[pieceId][2];
            int height = pieceRects[pieceId][3];
            int x = dstX;
            int y = dstY;
            // bit 0 mirrors horizontally, bit 1 vertically
            switch (flip) {
                default:
                    break;

                case 1:
                    // Mirrors within the part's width: with partW 20, dstX 2 and width 5, x = 13,
                    // so the piece's right edge sits 2 pixels from the right edge.
                    x = partW - dstX - width;
                    break;

                case 2:
                    y = partH - dstY - height;
                    break;

                case 3:
                    x = partW - dstX - width;
                    y = partH - dstY - height;
                    break;
            }
            x += this.x + offsetX + frameOffsetX;
            y += this.y + offsetY + frameOffsetY;
            // Pieces are drawn only if they overlap the 176 x 208 drawing area.
            if (x < 176 && y < 208 && x + width > 0 && y + height > 0) {
                BattleCanvas.drawImageRect(BattleCanvas.images[texture], srcX, srcY, width, height, x, y);
            }
        }
    }
}
