public final class Sprite {

    private static short frames[][][];
    private static short frameCounts[][];
    /**
     * Built from frameCounts at construction, so loadTables must run before any Sprite is made.
     */
    private short frameIndices[][] = new short[frameCounts.length][2];
    private static short partData[][][];
    private static short partSizes[][];
    private static short pieceRects[][];
    private static int layerCount;
    public int animIndex;
    public int lastAnimIndex;
    private boolean loop;
    public short x;
    public short y;
    public byte direction;
    public boolean active;
    public static int offsetX;
    public static int offsetY;
    public int flags;
    public byte layer;
    public int health;
    public byte subFrame;
    public short money;
    public short energy;
    public short velY;
    public byte dir;
    public int state;
    public boolean hitFlag;
    public byte statusFlags;
    public byte buffer[];
    public int timer;
    public int rowOffset;
    public byte targetIndex;
    public int colOffset;
    public byte zone;
    public int cooldown;
    public int turnCounter;
    public short cellRow;
    public short cellCol;
    public boolean dead;
    public int tactic;
    public int shotCount;
    public boolean actionActive;
    public int retargetTimer;
    public int actionTimer;

    public Sprite() {
        buffer = new byte[4];
    }

    public static void loadTables(short newFrames[][][], short newFrameCounts[][], short newPartData[][][], short newPartSizes[][], short newPieceRects[][]) {
        frames = newFrames;
        frameCounts = newFrameCounts;
        layerCount = frames.length;
        partData = newPartData;
        partSizes = newPartSizes;
        pieceRects = newPieceRects;
    }

    /**
     * Slot 1 holds the frame shown, slot 0 the next frame to show.
     */
    public final void setFrame(int part, short current, short target) {
        frameIndices[part][1] = current;
        frameIndices[part][0] = target;
    }

    public final short getFrameIndex(int part) {
        return frameIndices[part][1];
    }

    public final short getFrameTarget(int part) {
        return frameIndices[part][0];
    }

    public final void addEnergy(int i) {
        // Money is capped at 16000; only the upper bound is enforced, so negative additions can
        // go below zero.
        money = (short) (money + i >= 16000 ? 16000 : money + i);
    }

    public final boolean isGrounded() {
        return (flags & 0x20000) == 0;
    }

    public final boolean isAlive() {
        // True only when both bits 0x10000 and 0x20000 are clear.
        return (flags & 0x30000) == 0;
    }

    public final boolean sameSide(int j1) {
        // Compares bit 12 of the given value with bit 12 of flags.
        return (j1 >> 12 & 1) == (flags >> 12 & 1);
    }

    public final boolean isIdle() {
        return (flags & 0x3000) == 0;
    }

    public final boolean isJumping() {
        // Bit 0x2000 takes priority, so jumping means bit 0x1000 set while 0x2000 is clear.
        if ((flags & 0x2000) != 0) {
            return false;
        }
        return (flags & 0x1000) != 0;
    }

    public final boolean isFlying() {
        return (flags & 0x2000) != 0;
    }

    public final void reset(int newX, int newY, byte newDirection, boolean initialActive, int newStatusFlags) {
        setPosition(newX, newY);
        direction = newDirection;
        health = 100;
        active = initialActive;
        // Bit 0 of statusFlags is always set here; earlier bits are kept, never cleared.
        statusFlags = (byte) (statusFlags | 1);
        statusFlags = (byte) (statusFlags | newStatusFlags);
        targetIndex = -1;
        zone = -1;
        dead = false;
        loop = true;
        animIndex = 0;
        lastAnimIndex = 0;
        for (int l = 0; l < layerCount; l++) {
            resetFrame(l);
        }
    }

    public final void setPosition(int newX, int newY) {
        x = (short) newX;
        y = (short) newY;
    }

    public final void addFlags(int i) {
        flags |= i;
    }

    public final void clearFlags(int j1) {
        flags &= ~j1;
    }

    public static void setOffset(int newOffsetX, int newOffsetY) {
        offsetX = newOffsetX;
        offsetY = newOffsetY;
    }

    public final boolean isLastFrame(int part) {
        return frameIndices[part][0] == frameCounts[part][0] - 1;
    }

    public final boolean isOnTargetFrame(int part) {
        return frameIndices[part][1] == frameCounts[part][0] - 1;
    }

    private void resetFrame(int part) {
        frameIndices[part][0] = 0;
        frameIndices[part][1] = 0;
    }

    /**
     * Copies the pending frame to the shown slot, then steps the pending frame, wrapping to 0
     * after the last one. With 4 frames it runs 0,1,2,3,0.
     */
    private void advanceFrame(int part, boolean looping) {
        frameIndices[part][1] = frameIndices[part][0];
        if (looping) {
            // The post-increment writes the stepped value first; the ternary then either stores 0
            // on wrap or keeps it.
            frameIndices[part][0] = frameIndices[part][0]++ >= frameCounts[part][0] - 1 ? 0 : frameIndices[part][0];
        }
    }

    public final void setAnimation(int anim, boolean looping) {
        applyAnimation(x, y, anim, looping, direction);
    }

    private void applyAnimation(int newX, int newY, int anim, boolean looping, byte newDirection) {
        loop = looping;
        direction = newDirection;
        animIndex = anim;
        // The old animation is rewound when switching, so returning to it restarts from frame 0.
        if ((lastAnimIndex != animIndex)) {
            resetFrame(lastAnimIndex);
            lastAnimIndex = animIndex;
        }
        setPosition(newX, newY);
    }

    public final void draw() {
        if (!active) {
            return;
        }
        // While units are ready, frames stop advancing and the shown frame holds.
        if (BattleCanvas.unitsReady) {
            loop = false;
        }
        advanceFrame(animIndex, loop);
        short part = frameIndices[animIndex][1];
        short frameOffsetX = frames[animIndex][part][0];
        short frameOffsetY = frames[animIndex][part][1];
        int partId = frames[animIndex][part][4];
        // Frame flip bits are OR-ed with the animation's own flip bits, so either can mirror the
        // piece.
        int flip = frames[animIndex][part][3] | frameCounts[animIndex][1];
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
                    // Mirroring reflects the piece inside the part box, so its far edge lands
                    // where the near edge was.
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
            // Pieces wholly outside a 176 by 208 area are skipped; partly actionActive ones are still
            // drawn.
            if (x < 176 && y < 208 && x + width > 0 && y + height > 0) {
                BattleCanvas.drawImageRect(BattleCanvas.images[texture], srcX, srcY, width, height, x, y);
            }
        }
    }
}
