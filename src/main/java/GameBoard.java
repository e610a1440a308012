/*
 * Runs one level of a top-down road race drawn on a MIDP canvas. startLevel reads a run-length
 * coded track resource into per-row road edges, then places fuel, bonus and mode pickups, sets the
 * clock and resets the car. Each tick advances a state machine (racing, finish, out of fuel, time
 * up, bonus count, leaving). In states 1 to 3 it then calls updatePhysics, updateTracks,
 * updateItems and checkCollisions in that order, and all of them share distance, speed, the car
 * position and the static mode. draw pastes four rolling 36-pixel background bands, the traffic
 * items, the car, the pickups and a HUD image that is only repainted where a cached value changed.
 * startLevel must run before tick or draw, and after releaseImages it allocates the buffers again.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds every piece of state for the running level. startLevel reinitialises the fields, so one
 * instance can run level after level, and the image buffers are only allocated when they are null.
 */
public final class GameBoard
{

    /**
     * Picks the signed pickup offsets, the item kinds and the item x positions.
     */
    public Random random;

    /**
     * Row of levelParams for the running level; updateItems reads its kind mask through this
     * index.
     */
    public short levelIndex;
    /**
     * Track number 0 to 2; it picks the row of spriteTable and matches the "/level" resource that
     * was read.
     */
    public short theme;

    /**
     * Carried over between levels through slot -1: startLevel reads it, and it is written back on
     * entering state 7 and at the end of the bonus count.
     */
    public int score;
    public int lastScore;

    /**
     * tickCounter drops from 0 to -1 on each tick and is reset to 0, so phaseTimer loses one per
     * tick: a phaseTimer of 20 changes state on the 21st tick.
     */
    private int tickCounter;
    private int phaseTimer;
    /**
     * Counts down from 10 only while the car moves; each wrap burns one unit of fuel, and its low
     * bit alternates the pickup animation frames.
     */
    private int animTick;
    /**
     * Distance at which the finish is reached; it stops 208 pixels short of the last row so the
     * final screen of road stays filled.
     */
    private int levelLength;
    /**
     * Pixels of road scrolled since the start; a screen y maps to road distance as distance - y,
     * which is what leftEdgeAt and rightEdgeAt take.
     */
    private int distance;
    /**
     * Fuel from 0 to 100; the HUD bar and the out-of-fuel check read it.
     */
    private int fuel;
    private int lastFuel;
    /**
     * Left edge of the car in screen pixels. From the finish on it holds an offset from the left
     * road edge, which draw adds back.
     */
    private int playerX;
    /**
     * Bottom of the car on screen; the car hit box runs 19 pixels up from it.
     */
    private int playerY;
    /**
     * Clamped to -6..6 and added to playerX on each moving tick before the finish.
     */
    private int lateralDrift;
    /**
     * Pixels scrolled per tick, 0 to 31; the HUD shows speed * 7.
     */
    private int speed;
    private int lastSpeed;
    /**
     * Set to 3 or -3 by the steering keys and kept after release until resetControls or a crash
     * sets it to 0.
     */
    private int lateralSpeed;
    /**
     * Per-tick change of speed: braking walks it from -1 down to -4, accelerating from 1 up to 2,
     * and with neither key pressed it keeps its value.
     */
    private int acceleration;
    /**
     * modeTimer counts mode steps; modeTick is reset to 0 each time, so in practice modeTimer
     * drops by one per physics call.
     */
    private int modeTimer;
    private int modeTick;

    /**
     * Input flags set by setInput and read by updatePhysics; leftKey also means skip in state 5.
     */
    public boolean brakeKey;
    public boolean accelKey;
    public boolean rightKey;
    public boolean leftKey;
    // player mode: 1 blinking after a crash, 2 normal, 3 crashing, 4 and 5 after a C pickup
    private static int mode;

    // timer and score
    public int levelScore;
    /**
     * Remaining time as minutes, seconds and tenths, counted down in tick; in state 5 the same
     * fields count the bonus down.
     */
    public int startMin;
    public int startSec;
    public int tenths;
    /**
     * Tenths run from 9 down to 0, so ten ticks make one second.
     */
    public int tenthsMax = 9;
    /**
     * HUD caches: draw only repaints a field whose value differs from the cache, and -1 forces a
     * repaint.
     */
    public int lastMin;
    public int lastSec;
    public int lastTenths;
    // game state: 1 racing, 2 finish reached, 3 out of fuel, 4 time up, 5 bonus count, 6 leaving, 7 left, 8 bonus done
    public byte state;

    // entities
    private int[][] items;
    /**
     * One byte per 36-pixel road row: the top three bits select the edge step (see leftEdgeStep),
     * the low five bits select a roadside sprite.
     */
    private byte[] tiles;
    /**
     * For each row, [0] is the left and [1] the right road edge x where the row begins, built by
     * adding up the steps of the rows before it.
     */
    public int[][] tileCoords;
    /**
     * Road edges of row 0, scaled from the file's 78-pixel width to the 118-pixel play area.
     */
    public int startLeft;
    public int startRight;
    /**
     * Pixel height of one edge sub-step: a 36-pixel row holds six of them, so a stepping row moves
     * its edges by 6 * scrollUnit.
     */
    private int tileSize = 6;
    private int scrollUnit = 1;

    /**
     * Only creates the random source; the buffers and level data are set up by startLevel.
     */
    public GameBoard() {
        this.random = new Random();
    }

    /**
     * Level runs from 0 to 7 as a row of levelParams; every two levels share a track, and levels 6
     * and 7 reuse track 1. For example, level 5 gives levelNumber 3 and theme 2, and reads 247
     * bytes from "/level3"; level 6 gives 4, which wraps to 1.
     */
    public final void startLevel(int level) {
        // Keeps the score gathered in earlier levels.
        this.score = RallyCanvas.readSlotValue(-1);
        this.bufferIndex = 0;
        this.scrollOffset = 0;
        this.currentCol = -1;
        this.digits = new byte[7];
        // Buffers are allocated once and reused on later levels until releaseImages nulls them.
        if (this.bufferImages == null) {
            try {
                this.bufferImages = new Image[4];
                this.bufferGraphics = new Graphics[4];

                for(int n = 0; n < 4; ++n) {
                    this.bufferImages[n] = Image.createImage(118, 36);
                    this.bufferGraphics[n] = this.bufferImages[n].getGraphics();
                }

                this.hudImage = Image.createImage(128, 24);
                this.hudGraphics = this.hudImage.getGraphics();
                this.sideImage = Image.createImage(10, 105);
                this.sideGraphics = this.sideImage.getGraphics();
            } catch (Exception e) {
            }
        }

        // Clears all four band buffers to black so no road from the previous level shows.
        for(int n = 0; n < 4; ++n) {
            this.bufferGraphics[n].setColor(0);
            this.bufferGraphics[n].fillRect(0, 0, 118, 36);
        }

        // Paints the HUD background and label regions once; the value fields are drawn later by
        // draw.
        this.hudGraphics.setClip(0, 0, 128, 24);
        this.hudGraphics.setColor(9276557);
        this.hudGraphics.fillRect(0, 0, 128, 24);
        this.hudGraphics.drawImage(ImageLoader.images[2], 120, 15, 0);
        this.hudGraphics.drawImage(RallyCanvas.btnDownImage, 119, 4, 0);
        // Each pair of clip and offset copies one fixed region of image 28 into the HUD.
        this.hudGraphics.setClip(10, 2, 4, 8);
        this.hudGraphics.drawImage(ImageLoader.images[28], -63, -14, 0);
        this.hudGraphics.setClip(32, 6, 4, 4);
        this.hudGraphics.drawImage(ImageLoader.images[28], -41, -10, 0);
        this.hudGraphics.setClip(47, 2, 29, 8);
        this.hudGraphics.drawImage(ImageLoader.images[28], 0, -6, 0);
        this.hudGraphics.setClip(26, 14, 26, 7);
        this.hudGraphics.drawImage(ImageLoader.images[28], -21, -2, 0);
        // Side strip for the progress column: background, a one-pixel vertical line at x 5 and a
        // border at x 0; draw places it at x 118.
        this.sideGraphics.setClip(0, 0, 10, 105);
        this.sideGraphics.setColor(9276557);
        this.sideGraphics.fillRect(0, 0, 10, 105);
        this.sideGraphics.setColor(16777215);
        this.sideGraphics.fillRect(5, 1, 1, 103);
        this.sideGraphics.setColor(6316128);
        this.sideGraphics.fillRect(0, 0, 1, 105);
        // Example: level 3 gives 3 / 2 + 1 = 2, so track 2 and theme 1.
        int levelNumber = level / 2 + 1;
        if (levelNumber > 3) {
            levelNumber = 1;
        }

        this.theme = (short)(levelNumber - 1);
        // Buffer sized to each track resource; readFully fills it completely or throws.
        byte[] data = new byte[levelNumber == 2 ? 239 : (levelNumber == 3 ? 247 : 269)];

        try {
            InputStream in;
            new DataInputStream(in = this.getClass().getResourceAsStream("/level" + levelNumber)).readFully(data);
            in.close();
        } catch (Exception e) {
        }

        this.tiles = null;
        int pos = 0;
        // Header: a little-endian 16-bit row count, then the start left and right edges; bytes
        // 0x2C, 0x01 give 44 + 256 = 300 rows.
        int tileCount = data[pos++] & 255;
        tileCount += (data[pos++] & 255) * 256;
        this.startLeft = data[pos++] & 255;
        this.startRight = data[pos++] & 255;
        // Scales to the 118-pixel play area; a start edge of 39 becomes 39 * 118 / 78 - 15 = 44.
        this.startLeft = this.startLeft * 118 / 78 - 15;
        this.startRight = this.startRight * 118 / 78 - 15;
        this.tiles = new byte[tileCount];

        // run-length coded track, filled from the end backwards
        while(tileCount > 0) {
            // Top three bits of each byte: 0, 32 and 64 write runs of 1, 2 and 4 rows of code 32
            // (no edge step), keeping the low five bits as the sprite; 96 and 128 write one row of
            // code 64 or 96 (edge step -1 or +1); other codes leave the row at 0. Once the data
            // runs out, each remaining row becomes 32.
            int run = 1;
            --tileCount;
            decode: {
                if (pos >= data.length) {
                    this.tiles[tileCount] = 32;
                } else {
                    switch (data[pos] & 224) {
                        case 0:
                            break;
                        case 64:
                            // Falls through on purpose: 3 plus the increment below gives a run of
                            // 4.
                            run = 3;
                        case 32:
                            ++run;
                            break;
                        case 96:
                            this.tiles[tileCount] = (byte)(64 | data[pos] & 31);
                            break decode;
                        case 128:
                            this.tiles[tileCount] = (byte)(96 | data[pos] & 31);
                            break decode;
                        default:
                            break decode;
                    }

                    // The tileCount >= 0 test keeps a long run from writing below index 0.
                    for(; run > 0 && tileCount >= 0; --run, --tileCount) {
                        this.tiles[tileCount] = (byte)(32 | data[pos] & 31);
                    }
                }
            }

            ++pos;
        }

        System.gc();
        // Half the road width minus 10, used to spread the first pickups; edges 44 and 104 give
        // (60 / 2) - 10 = 20.
        int laneRange = (this.startRight - this.startLeft) / 2 - 10;
        this.bgImageId = levelParams[level][0];
        this.tileCoords = new int[this.tiles.length][2];
        this.tileCoords[0][0] = this.startLeft;
        this.tileCoords[0][1] = this.startRight;

        for(int n = 1; n < this.tiles.length; ++n) {
            // Example: if the previous row has code 64, its step is -1 and this row's edges start
            // 6 pixels further left.
            this.tileCoords[n][0] = this.tileCoords[n - 1][0] + leftEdgeStep(this.tiles[n - 1]) * this.tileSize;
            this.tileCoords[n][1] = this.tileCoords[n - 1][1] + rightEdgeStep(this.tiles[n - 1]) * this.tileSize;
        }

        // Pickup A is placed every levelParams[3] pixels of road: 300 rows * 36 / 3000 gives 3
        // pickups, starting at y -3000, -6000 and -9000 above the screen.
        this.trackA = new int[this.tiles.length * 36 / levelParams[level][3]];

        for(int n = 0; n < this.trackA.length; ++n) {
            this.trackA[n] = (-n - 1) * levelParams[level][3];
        }

        this.indexA = 0;
        // The sign of the random value picks the edge: a positive offset of 3..laneRange+2 is
        // measured from the left edge, a negative one of -3..-(laneRange+2) from the right edge.
        // Java's % keeps the sign of its left operand, hence the negation.
        this.offsetA = this.random.nextInt();
        if (this.offsetA < 0) {
            this.offsetA = -3 - -this.offsetA % laneRange;
        } else {
            this.offsetA = 3 + this.offsetA % laneRange;
        }

        this.posA = this.trackA[this.indexA];
        // Once a pickup is within 30 pixels of the screen, it moves down at speed minus this
        // drift, so it seems to drive ahead of the car.
        this.driftA = levelParams[level][4];
        this.trackB = new int[this.tiles.length * 36 / levelParams[level][5]];

        for(int n = 0; n < this.trackB.length; ++n) {
            this.trackB[n] = (-n - 1) * levelParams[level][5];
        }

        this.indexB = 0;
        this.offsetB = this.random.nextInt();
        if (this.offsetB < 0) {
            this.offsetB = -3 - -this.offsetB % laneRange;
        } else {
            this.offsetB = 3 + this.offsetB % laneRange;
        }

        this.posB = this.trackB[this.indexB];
        this.driftB = levelParams[level][6];
        this.collectedB = false;
        this.trackC = new int[this.tiles.length * 36 / levelParams[level][7]];

        for(int n = 0; n < this.trackC.length; ++n) {
            this.trackC[n] = (-n - 1) * levelParams[level][7];
        }

        this.indexC = 0;
        this.offsetC = this.random.nextInt();
        if (this.offsetC < 0) {
            this.offsetC = -3 - -this.offsetC % laneRange;
        } else {
            this.offsetC = 3 + this.offsetC % laneRange;
        }

        this.posC = this.trackC[this.indexC];
        this.driftC = levelParams[level][8];
        // Each item's own speed, subtracted from the car's speed when the item moves on screen.
        this.itemSpeed = levelParams[level][10];
        this.lastDistance = this.distance = 0;
        this.fuel = 100;
        this.levelLength = this.tiles.length * 36 - 208;
        this.playerY = 88;
        // Centres the car on the road at the start, minus 12 for its width.
        this.playerX = leftEdgeAt(this.playerY) + (rightEdgeAt(this.playerY) - leftEdgeAt(this.playerY)) / 2 - 12 - 2;
        this.acceleration = this.lateralSpeed = this.lateralDrift = this.speed = this.modeTimer = 0;
        this.state = 1;
        mode = 2;
        this.maxItems = levelParams[level][9];
        // Item columns: [0] signed x offset from an edge, [1] bottom y on screen, [2] own speed,
        // [3] kind bit 1, 2 or 4, [4] image index, [5] fill colour.
        this.items = new int[this.maxItems][6];
        this.cullMargin = 208;
        // Vertical gap between spawned items; 3 items give 208 / 3 = 69 pixels.
        this.slotGap = 208 / this.maxItems;
        this.itemCount = 0;
        // The clock starts from the level's minutes and seconds, for example 3:30 on level 0.
        this.startMin = levelParams[level][1];
        this.startSec = levelParams[level][2];
        this.tenths = this.tenthsMax;
        // -1 never equals a real value, so the first draw repaints every HUD field.
        this.lastScore = this.lastTenths = this.lastSec = this.lastMin = this.lastSpeed = this.lastFuel = -1;
        this.levelIndex = (short)level;
    }

    /**
     * scrollOffset adds up the road moved since the last call. When it reaches 0, the offset drops
     * by one 36-pixel band, the next buffer in the ring of four becomes the newest, and the next
     * road row is painted into it. Example: offset -5 plus a move of 12 gives 7, which becomes -29
     * with one new band. At most one band is added per call, and a speed capped at 31 keeps normal
     * moves below one band.
     */
    public final void advanceScroll() {
        int moved = this.distance - this.lastDistance;
        this.scrollOffset += moved;
        if (this.scrollOffset >= 0) {
            this.scrollOffset -= 36;
            ++this.currentCol;
            this.bufferIndex = (this.bufferIndex + 1) % 4;
            Graphics buffer = this.bufferGraphics[this.bufferIndex];

            // Tiles the background image down the buffer; anything beyond its 36-pixel height is
            // clipped.
            for(int y = 0; y < 118; y += ImageLoader.images[this.bgImageId].getHeight()) {
                buffer.drawImage(ImageLoader.images[this.bgImageId], 0, y, 0);
            }

            int step = leftEdgeStep(this.tiles[this.currentCol]);
            int roadX = this.tileCoords[this.currentCol][0];

            // Draws image 29 at each of the six 6-pixel sub-rows, from the bottom up, starting at
            // the row's left edge and moving by its step, which is the same shape leftEdgeAt
            // computes.
            for(int y = 36; (y -= 6) >= 0; roadX += step) {
                buffer.drawImage(ImageLoader.images[29], roadX, y, 0);
            }

            int tile;
            if ((tile = this.currentCol + 1) >= this.tiles.length) {
                tile = this.tiles.length - 1;
            }

            // Paints the roadside sprites of the row above, this row and the row below at -36, 0
            // and 36, so a sprite taller than one band still shows its overlapping part.
            for(int rowY = -36; rowY < 72 && tile > -1; rowY += 36) {
                // The low five bits are wrapped to the theme's table length; with 8 entries on
                // track 1, bits 13 give entry 5, which is image 40 drawn 20 pixels right of the
                // right edge.
                int sprite = (this.tiles[tile] & 31) % spriteTable[this.theme].length;
                short image = spriteTable[this.theme][sprite][0];
                short side = spriteTable[this.theme][sprite][1];
                int anchor = 0;
                // Side 0 sprites hang off the left edge, drawn with their right side at that x;
                // side 1 sprites start from the right edge.
                if (side == 0) {
                    anchor = Graphics.TOP | Graphics.RIGHT;
                }

                // these sprites are drawn over the cars in draw()
                if (image != 34 && image != 35 && image != 48 && image != 49) {
                    buffer.drawImage(ImageLoader.images[image], this.tileCoords[tile][side] + spriteTable[this.theme][sprite][2], rowY, anchor);
                }

                --tile;
            }
        }

        this.lastDistance = this.distance;
    }

    /**
     * Paints the play area from the newest band at scrollOffset downwards, each older buffer 36
     * pixels lower, so four bands cover the 104-pixel view even when it is scrolled. Then come the
     * items, the car, the overlay sprites, the pickups, the HUD and the progress column, in that
     * order.
     */
    public final void draw(Graphics g) {
        int bufferY = this.scrollOffset;
        int buffer = this.bufferIndex;

        for(int n = 0; n < 4; ++n) {
            g.drawImage(this.bufferImages[buffer--], 0, bufferY, 0);
            if (buffer < 0) {
                buffer = 3;
            }

            bufferY += 36;
        }

        // Entities are drawn only once the intro has scrolled at least 104 pixels.
        if (this.distance >= 104) {
            for(int n = 0; n < this.itemCount; ++n) {
                int itemY = this.items[n][1];
                int height = ImageLoader.images[this.items[n][4]].getHeight();
                // Skips items whose box lies fully above or below the 104-pixel view.
                if (itemY >= -1 && itemY - height < 104) {
                    g.setColor(this.items[n][5]);
                    int width = ImageLoader.images[this.items[n][4]].getWidth();
                    int itemX = this.items[n][0];
                    // A positive x is measured from the left edge at the item's road distance,
                    // otherwise back from the right edge by the image width.
                    if (this.items[n][0] > 0) {
                        itemX += leftEdgeAt(this.distance - itemY);
                    } else {
                        itemX += rightEdgeAt(this.distance - itemY) - width;
                    }

                    // The colour fill sits under the image, inset one pixel on each side, so the
                    // same image shows in different colours.
                    g.fillRect(itemX + 1, itemY - height + 2, width - 2, height - 3);
                    g.drawImage(ImageLoader.images[this.items[n][4]], itemX, itemY, Graphics.BOTTOM | Graphics.LEFT);
                }
            }

            int carImage = 7;
            if (this.state == 1) {
                // Mode 1 alternates images 7 and 16 with the parity of modeTimer; mode 3 cycles
                // eight images starting at 7 around the car's centre (6 across, 9 up).
                switch(mode) {
                    case 1:
                        if ((this.modeTimer & 1) != 1) {
                            carImage = 16;
                        }

                        g.drawImage(ImageLoader.images[carImage], this.playerX, this.playerY, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 2:
                        g.drawImage(ImageLoader.images[7], this.playerX, this.playerY, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 3:
                        int carX = this.playerX + 6;
                        int carY = this.playerY - 9;
                        g.drawImage(ImageLoader.images[7 + this.modeTimer % 8], carX, carY, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    // Modes 4 and 5 draw the car 3 or 2 pixels up and to the left, with image 17
                    // under it and image 19 or 20 bobbing one pixel with modeTimer.
                    case 4:
                        g.drawImage(ImageLoader.images[17], this.playerX + 12, this.playerY, Graphics.BOTTOM | Graphics.RIGHT);
                        g.drawImage(ImageLoader.images[7], this.playerX - 3, this.playerY - 3, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawImage(ImageLoader.images[19], this.playerX - 3 + 2, this.playerY - 3 + this.modeTimer % 2, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 5:
                        g.drawImage(ImageLoader.images[17], this.playerX + 12, this.playerY, Graphics.BOTTOM | Graphics.RIGHT);
                        if ((this.modeTimer & 1) != 1) {
                            carImage = 16;
                        }

                        g.drawImage(ImageLoader.images[carImage], this.playerX - 2, this.playerY - 2, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawImage(ImageLoader.images[20], this.playerX - 2 + 2, this.playerY - 2 + this.modeTimer % 2, Graphics.TOP | Graphics.LEFT);
                }
            } else if (this.state == 2) {
                // From the finish on, playerX is relative to the left edge, so the current edge is
                // added back.
                g.drawImage(ImageLoader.images[7], this.playerX + leftEdgeAt(this.distance - this.playerY), this.playerY, Graphics.BOTTOM | Graphics.LEFT);
            } else if (this.state == 4 || this.state == 3) {
                g.drawImage(ImageLoader.images[7], this.playerX, this.playerY, Graphics.BOTTOM | Graphics.LEFT);
            }

            // Draws only the four sprite images skipped in advanceScroll, at the same band
            // positions, after the car so that they cover it.
            int tile;
            if ((tile = this.currentCol) >= this.tiles.length) {
                tile = this.tiles.length - 1;
            }

            for(int rowY = 0; rowY < 144 && tile > -1; rowY += 36) {
                int sprite = (this.tiles[tile] & 31) % spriteTable[this.theme].length;
                short image;
                if ((image = spriteTable[this.theme][sprite][0]) == 34 || image == 35 || image == 48 || image == 49) {
                    short side = spriteTable[this.theme][sprite][1];
                    int anchor = 0;
                    if (side == 0) {
                        anchor = Graphics.TOP | Graphics.RIGHT;
                    }

                    g.drawImage(ImageLoader.images[image], this.tileCoords[tile][side] + spriteTable[this.theme][sprite][2], this.scrollOffset + rowY, anchor);
                }

                --tile;
            }

            // posA > 0 means the pickup is on screen; the right-edge case subtracts 11 for its
            // width.
            if (this.posA > 0) {
                int pickupX = this.offsetA;
                if (this.offsetA > 0) {
                    pickupX += leftEdgeAt(this.distance - this.posA);
                } else {
                    pickupX += rightEdgeAt(this.distance - this.posA) - 11;
                }

                g.drawImage(ImageLoader.images[21 + (this.animTick & 1)], pickupX, this.posA, Graphics.BOTTOM | Graphics.LEFT);
            }

            if (this.posB > 0) {
                int pickupX;
                int pickupImage;
                // Once collected, offsetB holds an absolute screen x, so the sprite no longer
                // follows the road while it rises.
                if (this.collectedB) {
                    pickupX = this.offsetB;
                    pickupImage = 30;
                } else {
                    pickupX = this.offsetB;
                    if (this.offsetB > 0) {
                        pickupX += leftEdgeAt(this.distance - this.posB);
                    } else {
                        pickupX += rightEdgeAt(this.distance - this.posB) - 11;
                    }

                    pickupImage = 26 + (this.animTick & 1);
                }

                g.drawImage(ImageLoader.images[pickupImage], pickupX, this.posB, Graphics.BOTTOM | Graphics.LEFT);
            }

            if (this.posC > 0) {
                int pickupX = this.offsetC;
                if (this.offsetC > 0) {
                    pickupX += leftEdgeAt(this.distance - this.posC);
                } else {
                    pickupX += rightEdgeAt(this.distance - this.posC) - 11;
                }

                g.drawImage(ImageLoader.images[31 + (this.animTick & 1)], pickupX, this.posC, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        // Each HUD digit is an 8 by 8 clip of image 28 shifted left by digit * 8, so digit d is
        // the 8-pixel column at x 8d.
        if (this.lastMin != this.startMin) {
            this.hudGraphics.setColor(9276557);
            this.hudGraphics.setClip(1, 2, 8, 8);
            this.hudGraphics.fillRect(1, 2, 8, 8);
            this.hudGraphics.drawImage(ImageLoader.images[28], 1 - this.startMin * 8, 2, 0);
            this.lastMin = this.startMin;
        }

        if (this.lastSec != this.startSec) {
            this.hudGraphics.setColor(9276557);
            this.hudGraphics.setClip(15, 2, 16, 8);
            this.hudGraphics.fillRect(15, 2, 16, 8);
            this.hudGraphics.setClip(15, 2, 8, 8);
            this.hudGraphics.drawImage(ImageLoader.images[28], 15 - this.startSec / 10 * 8, 2, 0);
            this.hudGraphics.setClip(23, 2, 8, 8);
            this.hudGraphics.drawImage(ImageLoader.images[28], 23 - this.startSec % 10 * 8, 2, 0);
            this.lastSec = this.startSec;
        }

        if (this.lastTenths != this.tenths) {
            this.hudGraphics.setColor(9276557);
            this.hudGraphics.setClip(37, 2, 8, 8);
            this.hudGraphics.fillRect(37, 2, 8, 8);
            this.hudGraphics.drawImage(ImageLoader.images[28], 37 - this.tenths * 8, 2, 0);
            this.lastTenths = this.tenths;
        }

        // Digits are stored least significant first and drawn from the last one: 307 stores 7, 0,
        // 3 and draws 3, 0, 7 at x 78, 86 and 94.
        if (this.score != this.lastScore) {
            int digitX = 78;
            int value = this.score;
            int digitCount = 0;
            this.digits[digitCount++] = (byte)(value % 10);

            while((value /= 10) != 0) {
                this.digits[digitCount++] = (byte)(value % 10);
            }

            this.hudGraphics.setColor(9276557);
            this.hudGraphics.setClip(78, 2, digitCount * 8, 8);
            this.hudGraphics.fillRect(78, 2, digitCount * 8, 8);

            for(int n = digitCount; --n >= 0; digitX += 8) {
                this.hudGraphics.setClip(digitX, 2, 8, 8);
                this.hudGraphics.drawImage(ImageLoader.images[28], digitX - this.digits[n] * 8, 2, 0);
            }

            this.lastScore = this.score;
        }

        // The speed field is right-aligned: digits go leftwards from x 15, so speed 31 shows 217,
        // with the 7 at 15, the 1 at 7 and the 2 at -1.
        if (this.speed != this.lastSpeed) {
            int digitX = 15;
            this.hudGraphics.setColor(9276557);
            this.hudGraphics.setClip(-1, 13, 24, 8);
            this.hudGraphics.fillRect(-1, 13, 24, 8);
            int value = this.speed * 7;
            int digitCount = 0;
            this.digits[digitCount++] = (byte)(value % 10);

            while((value /= 10) != 0) {
                this.digits[digitCount++] = (byte)(value % 10);
            }

            for(int n = 0; n < digitCount; digitX -= 8) {
                this.hudGraphics.setClip(digitX, 13, 8, 8);
                this.hudGraphics.drawImage(ImageLoader.images[28], digitX - this.digits[n] * 8, 13, 0);
                ++n;
            }

            this.lastSpeed = this.speed;
        }

        if (this.lastFuel != this.fuel) {
            // The bar is 41 pixels at full fuel; fuel 50 gives 20 filled pixels, and the rest of
            // the 41 is filled in the empty colour.
            int barWidth = 41 * this.fuel / 100;
            this.hudGraphics.setClip(58, 11, 47, 12);
            int barColor = 65280;
            // The bar takes one colour below 33, a second below 66 and a third otherwise.
            if (this.fuel < 33) {
                barColor = 16711680;
            } else if (this.fuel < 66) {
                barColor = 16776960;
            }

            this.hudGraphics.setColor(barColor);
            this.hudGraphics.fillRect(61, 14, barWidth, 6);
            this.hudGraphics.setColor(255);
            this.hudGraphics.fillRect(61 + barWidth, 14, 41 - barWidth, 6);
            this.hudGraphics.drawImage(ImageLoader.images[28], 58, 3, 0);
            this.lastFuel = this.fuel;
        }

        // The HUD sits below the 104-pixel view and the side strip to its right.
        g.drawImage(this.hudImage, 0, 104, 0);
        g.drawImage(this.sideImage, 118, 0, 0);
        // The progress marker rises from y 99 as distance grows; halfway through the level gives
        // 99 - 103 / 2 = 48.
        g.drawImage(ImageLoader.images[23], 121, 99 - 103 * this.distance / this.levelLength, 0);
        // offsetA is -1 only once track A is used up, since live offsets are at least 3 in size,
        // so this shows the next fuel pickup only while one remains.
        if (this.state == 1 && this.offsetA != -1 && this.posA >= this.distance - this.levelLength) {
            g.drawImage(ImageLoader.images[24 + (this.animTick & 1)], 121, 98 - 103 * (this.distance - this.posA) / this.levelLength, 0);
        }

    }

    /**
     * Scrolls 16 pixels per call while distance is under 107: seven calls return false, and the
     * eighth, at 112, returns true.
     */
    public final boolean advanceIntro() {
        if (this.distance < 107) {
            this.distance += 16;
            return false;
        }

        return true;
    }

    /**
     * Drops the buffer references so the garbage collector can reclaim them; the null bufferImages
     * makes the next startLevel allocate them again.
     */
    public final void releaseImages() {
        if (this.bufferImages != null) {
            for(int n = 0; n < 4; ++n) {
                this.bufferImages[n] = null;
                this.bufferGraphics[n] = null;
            }
        }

        this.bufferImages = null;
        this.bufferGraphics = null;
        this.sideImage = null;
        this.hudImage = null;
        this.sideGraphics = null;
        this.hudGraphics = null;
        System.gc();
    }

    /**
     * Used at the start of the bonus count and at its end, so no held key or motion carries into
     * the next phase.
     */
    public final void resetControls() {
        this.rightKey = this.leftKey = this.accelKey = this.brakeKey = false;
        this.acceleration = this.lateralSpeed = this.lateralDrift = 0;
    }

    /**
     * All flags are cleared first, so only the latest action counts. In state 5 any action sets
     * leftKey, which tick reads as skip; outside states 1 and 5 input is ignored. The second
     * argument is not read.
     */
    public final void setInput(int action, int unused) {
        this.rightKey = this.leftKey = this.accelKey = this.brakeKey = false;
        if (this.state == 5) {
            this.leftKey = true;
        } else {
            if (this.state != 1) {
                return;
            }

            switch(action) {
                case Canvas.UP:
                    this.accelKey = true;
                    break;
                case Canvas.LEFT:
                    this.leftKey = true;
                    break;
                case Canvas.RIGHT:
                // FIRE steers right like RIGHT; GAME_A to GAME_D combine accelerate or brake with
                // a direction.
                case Canvas.FIRE:
                    this.rightKey = true;
                    break;
                case Canvas.DOWN:
                    this.brakeKey = true;
                    break;
                case Canvas.GAME_A:
                    this.accelKey = this.leftKey = true;
                    break;
                case Canvas.GAME_B:
                    this.accelKey = this.rightKey = true;
                    break;
                case Canvas.GAME_C:
                    this.brakeKey = this.leftKey = true;
                    break;
                case Canvas.GAME_D:
                    this.brakeKey = this.rightKey = true;
            }

        }
    }

    /**
     * One step of the game. The state branches run first, and states 1, 2 and 3 then fall through
     * to the physics, track, item and collision updates, while states 4, 5 and 6 return before
     * them.
     */
    public final void tick() {
        // Leaving: free the buffers, save the score, then park in state 7.
        if (this.state == 6) {
            this.releaseImages();
            this.state = 7;
            RallyCanvas.writeSlotValue(-1, this.score);
            return;
        } else if (this.state == 3) {
            --this.tickCounter;
            if (this.tickCounter < 0) {
                --this.phaseTimer;
                if (this.phaseTimer < 0) {
                    this.state = 6;
                    return;
                }

                this.tickCounter = 0;
            }
        } else if (this.state == 2) {
            --this.tickCounter;
            if (this.tickCounter < 0) {
                --this.phaseTimer;
                if (this.phaseTimer < 0) {
                    // Remaining tenths times 2480 / 1180: 1:05.3 left gives 653 * 2480 / 1180 =
                    // 1372 points added to the score.
                    this.levelScore = this.score + ((this.startMin * 60 + this.startSec) * 10 + this.tenths) * 31 * 80 / 1180;
                    this.resetControls();
                    this.state = 5;
                    return;
                }

                this.tickCounter = 0;
            }
        } else if (this.state == 4) {
            --this.tickCounter;
            if (this.tickCounter < 0) {
                --this.phaseTimer;
                if (this.phaseTimer < 0) {
                    this.state = 6;
                    return;
                }

                this.tickCounter = 0;
            }

            return;
        } else if (this.state == 5) {
            if (this.leftKey) {
                this.leftKey = false;
                this.score = this.levelScore;
                this.tenths = this.startSec = this.startMin = 0;
                this.phaseTimer = 20;
                this.tickCounter = 0;
                return;
            } else {
                // Plays sound 7 on each tick whose seconds value has its low three bits set.
                if ((this.startSec & 7) == 7) {
                    SoundPlayer.play((byte)7);
                }

                if (this.startMin == 0 && this.startSec == 0) {
                    if (this.tenths == 0) {
                        --this.tickCounter;
                        if (this.tickCounter < 0) {
                            --this.phaseTimer;
                            if (this.phaseTimer < 0) {
                                this.state = 8;
                                RallyCanvas.writeSlotValue(-1, this.score);
                                this.resetControls();
                                return;
                            }

                            this.tickCounter = 0;
                        }

                        return;
                    }

                    this.phaseTimer = 20;
                    this.tickCounter = 0;
                    // Below 8 tenths there is no full 7-tenth step left, so the exact total is
                    // set; for example 6 tenths gives levelScore.
                    if (this.tenths < 8) {
                        this.score = this.levelScore;
                        this.tenths = 0;
                    } else {
                        this.score += 14;
                        this.tenths -= 7;
                    }
                } else {
                    this.score += 21;
                    this.tenths -= 7;
                }

                // Borrows a second: 0:02.0 becomes 0:01.3 after one tick and 0:00.6 after the
                // next.
                if (this.tenths < 0) {
                    this.tenths += 10;
                    --this.startSec;
                    if (this.startSec < 0) {
                        this.startSec = 59;
                        if (this.startMin > 0) {
                            --this.startMin;
                        }
                    }
                }

                return;
            }
        } else {
            --this.tenths;
            if (this.tenths < 0) {
                this.tenths = this.tenthsMax;
                int speedPoints = this.speed * 80;
                this.score += speedPoints / 118;
                --this.startSec;
                if (this.startSec < 0) {
                    this.startSec = 59;
                    --this.startMin;
                    // The clock stops at 0:00.x, and time up starts with the 21-tick wait.
                    if (this.startMin < 0) {
                        this.startMin = 0;
                        this.state = 4;
                        this.phaseTimer = 20;
                        this.tickCounter = 0;
                    }
                }
            }
        }

        // The order matters: physics moves the car and the scroll, the pickup tracks and items
        // move by the new speed, and collisions test the resulting positions.
        if (this.state != 5) {
            this.updatePhysics();
            this.updateTracks();
            this.updateItems();
            this.checkCollisions();
        }

    }

    /**
     * The top three bits of a row code: 64 moves the edge -1 per sub-row, 96 moves it +1, anything
     * else keeps it straight. rightEdgeStep gives the same answer, so both edges shift together
     * and a row keeps its width.
     */
    public final int leftEdgeStep(int tile) {
        switch(tile & 224) {
            case 64:
                return -this.scrollUnit;
            case 96:
                return this.scrollUnit;
            default:
                return 0;
        }
    }

    public final int rightEdgeStep(int tile) {
        switch(tile & 224) {
            case 64:
                return -this.scrollUnit;
            case 96:
                return this.scrollUnit;
            default:
                return 0;
        }
    }

    /**
     * dist is road distance from the start; it is clamped to the last row, and must be above -36
     * or the row index goes negative. Example: dist 80 gives row 2 and (80 - 72) / 6 = 1 step; the
     * result carries a fixed +10 inset, against +12 on the right.
     */
    public final int leftEdgeAt(int dist) {
        int row;
        if ((row = dist / 36) >= this.tileCoords.length) {
            row = this.tileCoords.length - 1;
        }

        int steps = (dist - row * 36) / 6;
        int edge = this.tileCoords[row][0] + leftEdgeStep(this.tiles[row]) * steps;
        return edge + 12 - 2;
    }

    public final int rightEdgeAt(int dist) {
        int row;
        if ((row = dist / 36) >= this.tileCoords.length) {
            row = this.tileCoords.length - 1;
        }

        int steps = (dist - row * 36) / 6;
        int edge = this.tileCoords[row][1] + rightEdgeStep(this.tiles[row]) * steps;
        return edge + 12;
    }

    /**
     * Edges are inclusive, so boxes that only touch count as overlapping: (0,0,10,10) and
     * (10,0,5,5) overlap.
     */
    public final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
    }

    /**
     * Tests the car's bottom and its top 19 pixels up against the left edge, then against the
     * right edge less the 12-pixel car width; the right side is only tested when the left one is
     * not hit. In modes 1, 4 and 5, or at speed 4 or less, the car is pushed 2 pixels back inside
     * and the method returns false instead of reporting a crash.
     */
    private boolean hitRoadEdge() {
        boolean hitLeft = false;
        boolean hitRight = false;
        int edge;
        if (this.playerX < (edge = leftEdgeAt(this.distance - this.playerY))) {
            hitLeft = true;
        } else if (this.playerX + 1 < (edge = leftEdgeAt(this.distance - this.playerY - 19 + 1))) {
            hitLeft = true;
        }

        if (hitLeft) {
            if (mode == 1 || mode == 5 || mode == 4 || this.speed <= 4) {
                this.playerX = edge + 2;
                return false;
            }

            return true;
        } else if (this.playerX > (edge = rightEdgeAt(this.distance - this.playerY) - 12)) {
            hitRight = true;
        } else if (this.playerX - 1 > (edge = rightEdgeAt(this.distance - this.playerY - 19 - 12 + 1))) {
            hitRight = true;
        }

        if (hitRight) {
            if (mode == 1 || mode == 5 || mode == 4 || this.speed <= 4) {
                this.playerX = edge - 2;
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Car box: 10 by 17 pixels from one pixel inside the car image; item box: the image less one
     * pixel on each side, placed at the item's edge-relative x.
     */
    private boolean hitItem() {
        for(int n = 0; n < this.itemCount; ++n) {
            int itemX = this.items[n][0];
            if (this.items[n][0] > 0) {
                itemX += leftEdgeAt(this.distance - this.items[n][1]) + 1;
            } else {
                itemX += rightEdgeAt(this.distance - this.items[n][1]) - ImageLoader.images[this.items[n][4]].getWidth() + 1;
            }

            if (this.rectsOverlap(this.playerX + 1, this.playerY - 19 + 1, 10, 17, itemX, this.items[n][1] - ImageLoader.images[this.items[n][4]].getHeight() + 1, ImageLoader.images[this.items[n][4]].getWidth() - 2, ImageLoader.images[this.items[n][4]].getHeight() - 2)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs only when the car is not crashing and the state is not finish or bonus count. Edge
     * crashes are tested first; item hits count only in mode 2. A crash ends the method, so no
     * pickup is taken on that tick.
     */
    public final void checkCollisions() {
        if (mode != 3 && this.state != 2 && this.state != 5) {
            boolean crashed = false;
            if (this.hitRoadEdge()) {
                SoundPlayer.play((byte)3);
                crashed = true;
            } else if (mode != 1 && mode != 5 && mode != 4 && this.hitItem()) {
                SoundPlayer.play((byte)4);
                crashed = true;
            }

            if (crashed) {
                mode = 3;
                // Crash: mode 3 for 8 mode steps (modeTimer 7 down to -1), 20 fuel lost with a
                // floor of 0, and all motion zeroed.
                this.modeTimer = 7;
                this.modeTick = 0;
                SoundPlayer.vibrate();
                this.fuel -= 20;
                if (this.fuel < 0) {
                    this.fuel = 0;
                }

                this.acceleration = this.lateralSpeed = this.speed = this.lateralDrift = this.phaseTimer = 0;
                return;
            }

            int hitX = this.playerX + 1;
            int hitY = this.playerY - 19 + 1;
            // In modes 4 and 5 the hit box moves up and left with the shifted car image.
            if (mode == 5) {
                hitX -= 2;
                hitY -= 2;
            } else if (mode == 4) {
                hitX -= 3;
                hitY -= 3;
            }

            int pickupX = this.offsetA;
            if (this.offsetA > 0) {
                pickupX += leftEdgeAt(this.distance - this.posA) + 1;
            } else {
                pickupX += rightEdgeAt(this.distance - this.posA) - 11 + 1;
            }

            // Fuel pickup: +50 with a cap of 100 (70 becomes 100), and posA 134 is past 124, so
            // updateTracks fetches the next pickup.
            if (this.rectsOverlap(hitX, hitY, 10, 17, pickupX, this.posA - 14 + 1, 9, 12)) {
                this.fuel += 50;
                if (this.fuel > 100) {
                    this.fuel = 100;
                }

                this.posA = 134;
                SoundPlayer.vibrate();
                SoundPlayer.play((byte)2);
            }

            if (!this.collectedB) {
                pickupX = this.offsetB;
                if (this.offsetB > 0) {
                    pickupX += leftEdgeAt(this.distance - this.posB) + 1;
                } else {
                    pickupX += rightEdgeAt(this.distance - this.posB) - 11 + 1;
                }

                // Bonus: +100 points, and the absolute x stored in offsetB freezes the sprite's
                // column while it rises.
                if (this.rectsOverlap(hitX, hitY, 10, 17, pickupX, this.posB - 11 + 1, 9, 9)) {
                    this.collectedB = true;
                    this.offsetB = pickupX;
                    this.score += 100;
                    SoundPlayer.vibrate();
                    SoundPlayer.play((byte)7);
                }
            }

            pickupX = this.offsetC;
            if (this.offsetC > 0) {
                pickupX += leftEdgeAt(this.distance - this.posC) + 1;
            } else {
                pickupX += rightEdgeAt(this.distance - this.posC) - 11 + 1;
            }

            // Mode pickup: starts mode 4 for 51 steps, followed by mode 5 for 11 steps; both are
            // immune to item hits and push back at road edges.
            if (this.rectsOverlap(hitX, hitY, 10, 17, pickupX, this.posC - 11 + 1, 9, 9)) {
                this.posC = 134;
                mode = 4;
                this.modeTimer = 50;
                this.modeTick = 0;
                SoundPlayer.vibrate();
                SoundPlayer.play((byte)9);
            }

        }
    }

    /**
     * Keys act only while racing. With no fuel left, acceleration is forced to -1 on ticks where
     * the low three bits of animTick are set.
     */
    public final void updatePhysics() {
        if (this.state == 1) {
            if (this.fuel < 1) {
                if ((this.animTick & 7) == 7) {
                    this.acceleration = -1;
                }
            } else if (this.brakeKey) {
                if (this.acceleration > -1) {
                    this.acceleration = -1;
                } else {
                    --this.acceleration;
                    if (this.acceleration < -4) {
                        this.acceleration = -4;
                    }
                }
            } else if (this.accelKey) {
                if (this.acceleration < 1) {
                    this.acceleration = 1;
                } else {
                    ++this.acceleration;
                    if (this.acceleration > 2) {
                        this.acceleration = 2;
                    }
                }
            }

            if (this.rightKey) {
                this.lateralSpeed = 3;
            } else if (this.leftKey) {
                this.lateralSpeed = -3;
            }
        }

        // Movement runs outside finish and bonus count, and only when the car is not crashing;
        // steering moves the car only while it has speed.
        if (this.state != 2 && this.state != 5) {
            if (mode != 3) {
                if (this.speed > 0) {
                    this.playerX += this.lateralSpeed;
                }

                if (this.lateralDrift < -6) {
                    this.lateralDrift = -6;
                }

                if (this.lateralDrift > 6) {
                    this.lateralDrift = 6;
                }

                this.speed += this.acceleration;
                if (this.speed < 0) {
                    this.speed = 0;
                }

                // The cap of 31 stays below one 36-pixel band, so advanceScroll never needs more
                // than one new band per tick.
                if (this.speed > 31) {
                    this.speed = 31;
                }

                this.distance += this.speed;
                // At the finish the overshoot is moved into playerY so the car keeps rolling up
                // the screen, and playerX becomes relative to the left edge.
                if (this.distance > this.levelLength) {
                    this.playerY += this.levelLength - this.distance;
                    this.distance = this.levelLength;
                    this.state = 2;
                    this.playerX -= leftEdgeAt(this.distance - this.playerY);
                    this.phaseTimer = 25;
                    this.tickCounter = 0;
                    SoundPlayer.play((byte)0);
                } else {
                    this.playerX += this.lateralDrift;
                }

                // Called after distance changes, so the new bands match this tick's position.
                this.advanceScroll();
                // One fuel unit is burned per 10 moving ticks, so a full tank lasts 1000 moving
                // ticks.
                if (this.speed > 0) {
                    --this.animTick;
                    if (this.animTick < 1) {
                        this.animTick = 10;
                        if (this.fuel > 0) {
                            --this.fuel;
                        }
                    }
                } else if (this.state != 3 && this.fuel < 1) {
                    this.state = 3;
                    this.phaseTimer = 20;
                    this.tickCounter = 0;
                    SoundPlayer.play((byte)1);
                }
            }
        } else if (this.playerY >= 0) {
            this.playerY -= this.speed;
        }

        // Mode steps run in every state that reaches physics: modes 1 and 5 return to 2, mode 3
        // goes to 1 for 11 steps with the car centred on the road, and mode 4 goes to 5.
        switch(mode) {
            case 1:
            case 5:
                --this.modeTick;
                if (this.modeTick < 0) {
                    this.modeTick = 0;
                    --this.modeTimer;
                    if (this.modeTimer < 0) {
                        if (mode == 5) {
                            SoundPlayer.vibrate();
                            SoundPlayer.play((byte)8);
                        }

                        this.modeTimer = 0;
                        mode = 2;
                    }
                }
                break;
            case 2:
            default:
                break;
            case 3:
                --this.modeTick;
                if (this.modeTick < 0) {
                    this.modeTick = 0;
                    --this.modeTimer;
                    if (this.modeTimer < 0) {
                        mode = 1;
                        this.modeTimer = 10;
                        this.modeTick = 0;
                        int carDistance = this.distance - this.playerY;
                        this.playerX = leftEdgeAt(carDistance) + (rightEdgeAt(carDistance) - leftEdgeAt(carDistance) - 12) / 2;
                    }
                }
                break;
            case 4:
                --this.modeTick;
                if (this.modeTick < 0) {
                    this.modeTick = 0;
                    --this.modeTimer;
                    if (this.modeTimer < 0) {
                        SoundPlayer.vibrate();
                        mode = 5;
                        this.modeTimer = 10;
                        this.modeTick = 0;
                    }
                }
        }

    }

    /**
     * Spawns at most one item per call until maxItems, the first at y 0 and each later one slotGap
     * above the last slot in the array. It then moves every item and removes those that left the
     * screen.
     */
    private void updateItems() {
        if (this.itemCount < this.maxItems) {
            if (this.itemCount == 0) {
                this.items[this.itemCount][1] = 0;
            } else {
                this.items[this.itemCount][1] = this.items[this.itemCount - 1][1] - this.slotGap;
            }

            this.items[this.itemCount][2] = this.itemSpeed;
            // Random kind 0..2, moved cyclically to the first bit allowed by the level mask. With
            // mask 5 a roll of 1 moves to 2, giving kind 4. The mask must have one of its low
            // three bits set, or the loop never ends.
            int roll = Math.abs(this.random.nextInt());
            this.items[this.itemCount][3] = roll % 3;

            // pick the next item kind allowed by the level's bit mask
            while((1 << this.items[this.itemCount][3] & levelParams[this.levelIndex][11]) == 0) {
                ++this.items[this.itemCount][3];
                if (this.items[this.itemCount][3] >= 3) {
                    this.items[this.itemCount][3] = 0;
                }
            }

            this.items[this.itemCount][3] = 1 << this.items[this.itemCount][3];
            // Kind 1 uses image 18 with one of the first three colours; kind 2 uses image 15 with
            // colours[5]; kind 4 uses image 18 with colours[4].
            switch(this.items[this.itemCount][3]) {
                case 1:
                    this.items[this.itemCount][4] = 18;
                    this.items[this.itemCount][5] = colors[roll % 3];
                    break;
                case 2:
                    this.items[this.itemCount][4] = 15;
                    this.items[this.itemCount][5] = colors[5];
                    break;
                case 4:
                    this.items[this.itemCount][4] = 18;
                    this.items[this.itemCount][5] = colors[4];
            }

            // The x offset gets a random sign, as for pickups, with a size from margin to margin +
            // range - 1. range is half the road width minus the image width and must be positive
            // for the modulo.
            int range = (rightEdgeAt(this.distance - this.items[this.itemCount][1]) - leftEdgeAt(this.distance - this.items[this.itemCount][1])) / 2 - ImageLoader.images[this.items[this.itemCount][4]].getWidth();
            int margin = ImageLoader.images[this.items[this.itemCount][4]].getHeight() / 6;
            this.items[this.itemCount][0] = this.random.nextInt();
            if (this.items[this.itemCount][0] < 0) {
                this.items[this.itemCount][0] = -margin - -this.items[this.itemCount][0] % range;
            } else {
                this.items[this.itemCount][0] = margin + this.items[this.itemCount][0] % range;
            }

            ++this.itemCount;
        }

        int n = 0;
        while(n < this.itemCount) {
            if (this.state != 2 && this.state != 5) {
                // On screen an item moves down by the car's speed minus its own, so slower items
                // come towards the car and faster ones pull away upwards.
                this.items[n][1] += this.speed - this.items[n][2];
                if (this.items[n][3] == 4) {
                    int itemDistance = this.distance - this.items[n][1];
                    int left = leftEdgeAt(itemDistance);
                    int right = rightEdgeAt(itemDistance);
                    int room = right - left - 6 - ImageLoader.images[this.items[n][4]].getHeight();
                    // Kind 4 weaves as a triangle wave over 208 pixels of road: x is 3 + room at
                    // item distance 0 or 208, and 3 at 104.
                    this.items[n][0] = 3 + room * Math.abs(itemDistance % 208 - 104) / 104;
                }
            } else {
                this.items[n][1] -= this.items[n][2];
            }

            // Kept while not fully below the view and no more than cullMargin above it. On removal
            // the later rows shift down and n stays the same, so the shifted row is checked next.
            if (this.items[n][1] - ImageLoader.images[this.items[n][4]].getHeight() <= 104 && this.items[n][1] >= -this.cullMargin) {
                ++n;
                continue;
            }

            // remove the item that left the screen
            --this.itemCount;

            for(int i = n; i < this.itemCount; ++i) {
                for(int j = 0; j < this.items[i].length; ++j) {
                    this.items[i][j] = this.items[i + 1][j];
                }
            }
        }

    }

    /**
     * Moves the current pickup of each of the three tracks, and also every later entry by speed so
     * their road spacing stays fixed. Once a pickup passes y 124 (or, for a collected bonus, rises
     * above 0), the next entry takes over with a new offset of 3..22 from an edge; when a track
     * runs out its offset and position become -1.
     */
    private void updateTracks() {
        if (this.indexA < this.trackA.length) {
            // More than 30 pixels above the screen a pickup moves with the road; closer in, it
            // moves at speed minus its drift.
            if (this.posA < -30) {
                this.posA += this.speed;
            } else {
                this.posA += this.speed - this.driftA;
            }

            if (this.posA > 124) {
                ++this.indexA;
                if (this.indexA < this.trackA.length) {
                    this.offsetA = this.random.nextInt();
                    if (this.offsetA < 0) {
                        this.offsetA = -3 - -this.offsetA % 20;
                    } else {
                        this.offsetA = 3 + this.offsetA % 20;
                    }

                    this.posA = this.trackA[this.indexA];
                } else {
                    this.offsetA = this.posA = -1;
                }
            }
        }

        for(int n = this.indexA + 1; n < this.trackA.length; ++n) {
            this.trackA[n] += this.speed;
        }

        if (this.indexB < this.trackB.length) {
            boolean passed;
            if (this.collectedB) {
                this.posB -= 10;
                passed = this.posB < 0;
            } else {
                if (this.posB < -30) {
                    this.posB += this.speed;
                } else {
                    this.posB += this.speed - this.driftB;
                }

                passed = this.posB > 124;
            }

            if (passed) {
                ++this.indexB;
                if (this.indexB < this.trackB.length) {
                    this.collectedB = false;
                    this.offsetB = this.random.nextInt();
                    if (this.offsetB < 0) {
                        this.offsetB = -3 - -this.offsetB % 20;
                    } else {
                        this.offsetB = 3 + this.offsetB % 20;
                    }

                    this.posB = this.trackB[this.indexB];
                } else {
                    this.offsetB = this.posB = -1;
                }
            }
        }

        for(int n = this.indexB + 1; n < this.trackB.length; ++n) {
            this.trackB[n] += this.speed;
        }

        if (this.indexC < this.trackC.length) {
            if (this.posC < -30) {
                this.posC += this.speed;
            } else {
                this.posC += this.speed - this.driftC;
            }

            if (this.posC > 124) {
                ++this.indexC;
                if (this.indexC < this.trackC.length) {
                    this.offsetC = this.random.nextInt();
                    if (this.offsetC < 0) {
                        this.offsetC = -3 - -this.offsetC % 20;
                    } else {
                        this.offsetC = 3 + this.offsetC % 20;
                    }

                    this.posC = this.trackC[this.indexC];
                } else {
                    this.offsetC = this.posC = -1;
                }
            }
        }

        for(int n = this.indexC + 1; n < this.trackC.length; ++n) {
            this.trackC[n] += this.speed;
        }

    }

    /**
     * bufferIndex is the newest band buffer; scrollOffset is the y where that band is drawn;
     * lastDistance is the distance already turned into bands.
     */
    public int bufferIndex;
    public int scrollOffset;
    public int lastDistance;

    // background picture
    private int bgImageId;

    // A: fuel pickups
    private int trackA[];
    /**
     * Signed x offset: positive from the left edge, negative from the right edge less the 11-pixel
     * width, -1 once the track is used up.
     */
    private int offsetA;
    /**
     * Bottom y of the pickup on screen, negative while it is above the view.
     */
    private int posA;
    private int driftA;
    /**
     * Index of the current entry of trackA; the entries after it are the pickups still to come.
     */
    private int indexA;

    // B: bonus pickups
    private int trackB[];
    private boolean collectedB;
    private int offsetB;
    private int posB;
    private int driftB;
    private int indexB;

    // C: pickups that start modes 4 and 5
    private int trackC[];
    private int offsetC;
    private int posC;
    private int driftC;
    private int indexC;
    /**
     * itemCount is the number of live rows in items; slotGap and cullMargin set spawn spacing and
     * the top removal line.
     */
    private int itemCount;
    private int slotGap;
    private int cullMargin;
    private int maxItems = 1;
    private int itemSpeed = 6;
    /**
     * Scratch digits, least significant first, for the score and speed fields.
     */
    public byte digits[];
    /**
     * Index of the newest road row painted into a band, -1 before the first.
     */
    private int currentCol = -1;
    public Graphics[] bufferGraphics;
    public Image hudImage;
    public Graphics sideGraphics;
    public Graphics hudGraphics;
    public Image[] bufferImages;
    public Image sideImage;
    /**
     * Item fill colours: the first three are picked at random for kind 1, and index 4 or 5 serves
     * kinds 4 and 2.
     */
    public static final int colors[] = {
            0xFFFFAA, 0xFFAAFF, 0xAAFFFF, 0xFFAAAA, 0xAAFFAA, 0xAAAAFF
    };

    /**
     * Columns: 0 background image, 1 and 2 start minutes and seconds, 3 and 4 fuel spacing and
     * drift, 5 and 6 bonus spacing and drift, 7 and 8 mode pickup spacing and drift, 9 maximum
     * items, 10 item speed, 11 allowed item kind mask.
     */
    public static final int[][] levelParams = {
            { 33,  3, 30, 3000,  7, 1333,  6,  7000,  5, 2,  9,  1 },
            { 33,  3, 30, 3500,  7, 1650,  6, 10000,  5, 4,  9,  1 },
            { 41,  3,  0, 4000,  7, 2000,  6, 10000,  5, 3,  9,  3 },
            { 41,  3,  0, 5000,  9, 1000,  6, 10000,  5, 3, 10,  2 },
            { 50,  2, 30, 6000,  9, 2000,  6, 10000,  5, 2, 10,  5 },
            { 50,  2, 30, 6000,  9, 2000,  6, 10000,  5, 3, 10,  5 },
            { 33,  2, 30, 6000,  9, 2000,  6, 10000,  5, 3, 10,  7 },
            { 33,  2, 30, 6000,  9, 2000,  6, 10000,  5, 3, 10,  7 }
    };

    /**
     * Per theme, each entry is {image, side, x offset}: side 0 hangs off the left edge and side 1
     * starts from the right edge; a row's low five bits, wrapped to the entry count, pick the
     * entry.
     */
    public short[][][] spriteTable = {
            // track 1
            {{37,0,-1},{36,1,27},{39,0,-1},{38,1,27},{40,0,5},{40,1,20},{34,0,15},{35,1,11}},
            // track 2
            {{48,0,28},{49,1,-5},{44,1,26},{45,1,30},{46,1,27},{47,1,29},{48,0,22},{49,1,-5},
                    {44,1,26},{45,1,28},{46,1,28},{42,0,0},{42,0,0},{43,0,0},{43,0,0}},
            // track 3
            {
                  {52,0,-1},{52,0,-6},{53,1,22},{53,1,23},
                    {58,0,-1},{58,0,-4},{59,1,20},{59,1,22},
                    {60,0,-2},{60,0,-5},{61,1,23},{61,1,23},
                    {51,0,-10},{51,0,-5},{51,1,27},{51,1,29},
                  {48,0,28},{48,0,22},{49,1,-6},{49,1,-8},
                    {56,0,-2},{56,0,-7},{56,1,23},{56,1,26},
                    {57,0,-3},{57,0,-5},{57,1,23},{57,1,25},
                  {54,0,-2},{54,0,-7},{55,1,26},{55,1,30}
           }
     };
}
