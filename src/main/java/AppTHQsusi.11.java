import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet holding all game state in static fields. Effects live in parallel arrays indexed by slot.
 */
public class AppTHQsusi extends MIDlet implements Runnable {
    private static boolean started = false;
    protected static int viewWidth;
    protected static int viewHeight;
    private static TrackInfo[] tracks = new TrackInfo[27];
    private static FadeController[] faders = new FadeController[1];
    private static boolean active;
    private static byte[] resourceBytes;
    private static boolean loaded;
    private static boolean ready;
    private static short[][] shortTable;
    private static long startTime;
    private static long lastTime;
    private static byte[] dataBuffer;
    private static int state;
    private static int stateStart;
    private static int stateEnd;
    private static boolean running;
    private static boolean markDirty;
    private static byte[] effectType;
    /**
     * Effect positions are 12-bit fixed point, so >> 12 gives pixels.
     */
    static int[] effectX;
    static int[] effectY;
    static int[] effectArgX;
    static int[] effectArgY;
    static int[] effectArg;
    private static int[] effectCounter;
    private static boolean[] effectDirty;
    private static int randomSeed;
    private static int[] intTable;
    private static boolean targetOneVisible;
    private static boolean targetTwoVisible;
    private static byte[] levelBytes;
    private static int liftOffset;
    private static int bounceMode;
    private static int liftedEffect;
    static boolean shadowEnabled;
    static boolean[] highlighted;
    static int displayValue;
    static int selectedValue;
    static int screenHeight;
    static int selectedEffect;
    static int animId;
    static int animTick;
    static int animFrame;
    static int facing;
    static int playerX;
    static int offsetY;
    static int shakeX;
    static int shakeY;
    static int liftY;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    static boolean effectSpawned;
    private static int gameMode;
    static int frameCounter;
    private static Image backgroundImage;
    static int stripHeight;
    private static int fadeLevel;
    private static String[] texts;
    private static boolean redrawPending;
    private static int fadeOne;
    private static int fadeTwo;
    private static boolean effectsMoving;

    // Draws one effect slot; progress runs from 0 to 1024 over the effect's life.
    private static void drawEffect(Graphics graphics, int index, int progress) {
        if (effectType[index] >= 30) {
            int x = effectX[index] >> 12;
            int y = effectY[index] >> 12;
            // The flag latches to true here and is never cleared in this method.
            if (isRedrawPending()) {
                redrawPending = true;
            }
            if (effectType[index] < 65) {
                switch (effectType[index]) {
                    case 31:
                        {
                            int kind = effectArgY[index];
                            // progress >> 3 maps 0..1024 to a 0..128 angle for the eased curve.
                            int eased = sinScale(progress >> 3, 1024);
                            switch (kind) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    {
                                        // Reseeding from the position before each loop makes
                                        // random() repeat the same draws every frame. Each
                                        // particle therefore keeps its direction and moves
                                        // smoothly instead of jumping about. The second loop
                                        // reseeds for the same reason.
                                        randomSeed = x + y;
                                        // Additive operators bind tighter than shifts, so this is
                                        // (eased + progress) >> 1, the mean of the sine curve and
                                        // the linear progress. If sinScale gives 1024 at full
                                        // progress, spread ends at (1024 + 1024) >> 1 = 1024.
                                        int spread = sinScale(progress >> 3, 1024) + progress >> 1;
                                        for (int n = 0; n < 7; n++) {
                                            // Angles fall in 304..463, the same narrow band for
                                            // every particle.
                                            int angle = random(160) + 256 + 48;
                                            int radius = (random(72) + 48) * spread >> 10;
                                            int dx = cosScale(angle, radius);
                                            int dy = sinScale(angle, (radius << 1) / 3) - sinScale(progress >> 2, random(48));
                                            // Bit 0x80 of the angle selects a fast or slow frame
                                            // rate, and bit 0x10 runs the frames backwards from
                                            // 1024.
                                            int frameBase = progress >> ((angle & 0x80) == 0 ? 7 : 8);
                                            if ((angle & 0x10) == 0) {
                                                frameBase = 1024 - frameBase;
                                            }
                                            int frame = abs(frameBase);
                                            // Late in life, particles become small boxes instead
                                            // of sprites.
                                            if (progress > 800) {
                                                fillBox(graphics, x + dx, y + dy, (angle >> 2 & 1) + 1,
                                                        (angle >> 4 & 1) + 1);
                                            } else {
                                                drawSprite(graphics, 14, x + dx, y + dy, n + frame);
                                                if ((angle & 0x40) == 0 && progress < 512) {
                                                    drawSprite(graphics, 14, x + dx, y + dy, n + frame + 3);
                                                }
                                            }
                                        }
                                        randomSeed = x + y;
                                        graphics.setColor(16777215);
                                        for (int n = 0; n < 15; n++) {
                                            int angle = random(160) + 256 + 48;
                                            int radius = (random(48) + 48) * eased >> 10;
                                            int dx = cosScale(angle, radius << 1);
                                            int dy = sinScale(angle, radius << 1) - sinScale(progress >> 2, random(48));
                                            // Particles switch to single pixels at staggered times
                                            // between 700 and 763, using the low six angle bits.
                                            if (progress < 700 + (angle & 0x3f)) {
                                                fillBox(graphics, x + dx, y + dy, (angle >> 2 & 1) + 1,
                                                        (angle >> 4 & 1) + 1);
                                            } else {
                                                fillBox(graphics, x + dx, y + dy, 1, 1);
                                            }
                                        }
                                        drawBurst(graphics, kind, progress, eased, x, y, 1);
                                        return;
                                    }
                                case 5:
                                    {
                                        boolean secondTarget = effectArg[index] == 1;
                                        // Sparks fly towards the packed target position when it is visible
                                        spark: {
                                            int targetX;
                                            int targetY;
                                            if (secondTarget) {
                                                // The fade counters rise by 3 up to 32 on every
                                                // drawn frame, even when the target is hidden and
                                                // the spark loop is skipped.
                                                if ((fadeTwo += 3) > 32) {
                                                    fadeTwo = 32;
                                                }
                                                if (!targetTwoVisible) {
                                                    break spark;
                                                }
                                                int packed = packedTargetTwo();
                                                // The packed value holds X in the high 16 bits and Y
                                                // in the low 16 bits, each stored with 2000 added so
                                                // that negative coordinates stay positive. For
                                                // example, a target at (10, -5) arrives as (2010 <<
                                                // 16) | 1995.
                                                targetX = (packed >> 16) - 2000;
                                                targetY = (packed & 0xffff) - 2000;
                                            } else {
                                                if ((fadeOne += 3) > 32) {
                                                    fadeOne = 32;
                                                }
                                                if (!targetOneVisible) {
                                                    break spark;
                                                }
                                                int packed = packedTargetOne();
                                                targetX = (packed >> 16) - 2000;
                                                targetY = (packed & 0xffff) - 2000;
                                            }
                                            randomSeed = x * y + x;
                                            for (int n = 0; n < 3; n++) {
                                                int frame = 2 - min(2, sinScale(progress >> 2, 3));
                                                int count = min(6, sinScale(progress >> 2, 7));
                                                int angle = random(512) + ((random(20) - 10) * progress >> 4);
                                                int mirrored = progress > 512 ? progress : 1024 - progress;
                                                // Distance from mid-life is cubed and subtracted
                                                // from 1024, so the spark spread peaks halfway
                                                // through. At progress 512, mirrored is 512, 512³ >>
                                                // 20 is 128, and falloff is 896. At progress 0 or
                                                // 1024, falloff is 0.
                                                int falloff = 1024 - ((mirrored * mirrored >> 10) * mirrored >> 10);
                                                int radius = sinScale(falloff >> 2, random(48));
                                                // The cluster centre slides from the effect position
                                                // to the target in proportion to eased / 1024.
                                                int px = x + ((targetX - x) * eased >> 10) + cosScale(angle, radius);
                                                int py = y + ((targetY - y) * eased >> 10) + sinScale(angle, radius);
                                                for (int k = 0; k < count; k++) {
                                                    drawSprite(graphics, 19, px, py, frame);
                                                }
                                            }
                                        }
                                        if (progress < 300) {
                                            // The burst is squeezed into the first 300 units of
                                            // progress and rescaled to the full 0..1024 range. For
                                            // example, progress 150 gives 512.
                                            int scaled = (progress << 10) / 300;
                                            int scaledEased = sinScale(scaled >> 3, 1024);
                                            drawBurst(graphics, kind, scaled, scaledEased, x, y, 0);
                                            return;
                                        }
                                        return;
                                    }
                                case 6:
                                    {
                                        randomSeed = x * y;
                                        // The four points sit at angles -224, -176, -128 and -80,
                                        // stepping by 48.
                                        int offset = -224;
                                        // Reach grows to a maximum of 120 * 512 >> 10 = 60 pixels
                                        // at progress 512 and then holds.
                                        int reach = 120 * min(progress, 512) >> 10;
                                        for (int n = 0; n < 4; n++) {
                                            int px = x + cosScale(offset, reach);
                                            int py = y + sinScale(offset, reach);
                                            if (progress < 512) {
                                                drawSprite(graphics, 20, px, py, n);
                                            } else {
                                                for (int k = 0; k < 16; k++) {
                                                    int late = progress - 512;
                                                    // After progress 512, the sparks spread from each
                                                    // point using the time past 512 over a 512-unit
                                                    // window.
                                                    int radius = (random(48) + 48) * late >> 9;
                                                    int angle = random(512);
                                                    int dx = cosScale(angle, radius << 1);
                                                    int dy = sinScale(angle, radius) - sinScale(late >> 1, random(48));
                                                    graphics.setColor(Palette.sparkColors[random(Palette.sparkColors.length)]);
                                                    if (progress > 800) {
                                                        fillBox(graphics, px + dx, py + dy, 1, 1);
                                                    } else {
                                                        fillBox(graphics, px + dx, py + dy, (angle >> 4 & 1) + 1,
                                                                (angle >> 3 & 1) + 1);
                                                    }
                                                }
                                            }
                                            offset += 48;
                                        }
                                        drawBurst(graphics, kind, progress, eased, x, y, 0);
                                        return;
                                    }
                                case 7:
                                    {
                                        randomSeed = y * x;
                                        graphics.setColor(Palette.typeColors[kind]);
                                        for (int n = 0; n < 10; n++) {
                                            int radius = (random(48) + 48) * progress >> 10;
                                            int angle = random(512);
                                            int dx = cosScale(angle, radius << 1);
                                            int dy = sinScale(angle, radius) - sinScale(progress >> 2, random(24));
                                            if (progress > 800) {
                                                fillBox(graphics, x + dx, y + dy, 1, 1);
                                            } else {
                                                fillBox(graphics, x + dx, y + dy, (angle >> 4 & 1) + 1,
                                                        (angle >> 3 & 1) + 1);
                                            }
                                        }
                                        if (effectArg[index] < 6) {
                                            // The argument doubles as a frame counter that
                                            // advances on every draw. The sprite steps one frame
                                            // per two draws and stops after six draws, which shows
                                            // frames 0, 1 and 2.
                                            drawSprite(graphics, 21, x, y, effectArg[index]++ >> 1);
                                        }
                                        return;
                                    }
                                case 8:
                                    {
                                        randomSeed = y * x;
                                        graphics.setColor(Palette.typeColors[kind]);
                                        for (int n = 0; n < 10; n++) {
                                            int radius = (random(48) + 48) * progress >> 10;
                                            int angle = random(512);
                                            int dx = cosScale(angle, radius << 1);
                                            int dy = sinScale(angle, radius) - sinScale(progress >> 2, random(24));
                                            // The box size is 2 pixels while eased is at most 682
                                            // and 1 pixel after that. For example, eased 0 gives
                                            // (24 * 1024 >> 13) + 1 = 4, which min caps to 2.
                                            int size = min(2, (24 * (1024 - eased) >> 13) + 1);
                                            fillBox(graphics, x + dx - (size >> 1), y + dy - (size >> 1), size, size);
                                        }
                                        return;
                                    }
                                default:
                                    return;
                            }
                        }
                    default:
                        break;
                }
                return;
            }
            // Types 65 and above are drawn in screen space, relative to the scroll position
            int screenX = x - scrollX(0);
            switch (effectType[index]) {
                case 65:
                    {
                        randomSeed = index;
                        int spread = sinScale(progress >> 3, 1024) + progress >> 1;
                        graphics.setColor(16777215);
                        // The ground line sits 26 pixels above the bottom. This matches the clip
                        // height used for the player sprite.
                        int baseY = screenHeight - 26;
                        for (int n = 0; n < 48; n++) {
                            // Each particle gets its own random blend between the two colours,
                            // weight 0..255.
                            graphics.setColor(blendColor(11391185, 7256521, random(256)));
                            int angle = random(160) + 256 + 48;
                            int radius = (random(72) + 48) * spread >> 10;
                            int dx = cosScale(angle, radius << 1) + (random(48) - 24);
                            int dy = sinScale(angle, radius >> 1) - sinScale(progress >> 2, random(72) + 24)
                                    + (spread * 24 >> 10);
                            // Each particle shows full size until a random start in 400..999, then
                            // as one pixel for up to 399 more, and after that is not drawn.
                            int fadeStart = random(600) + 400;
                            int fadeEnd = fadeStart + random(400);
                            if (progress < fadeStart) {
                                fillBox(graphics, screenX + dx, baseY + dy, (angle >> 2 & 1) + 1, (angle >> 4 & 1) + 1);
                            } else if (progress < fadeEnd) {
                                fillBox(graphics, screenX + dx, baseY + dy, 1, 1);
                            }
                        }
                        return;
                    }
                case 66:
                    {
                        randomSeed = index;
                        int baseY = screenHeight - 26;
                        int spread = sinScale(progress >> 3, 1024) + progress >> 1;
                        // Colour drifts between the two colours as progress runs, weight 0..256.
                        graphics.setColor(blendColor(7256521, 4090742, progress >> 2));
                        int size = 96;
                        for (int n = 0; n < 3; n++) {
                            int width = size * spread >> 10;
                            // Height is width * 100 / 256, about 0.39 of the width, which gives a
                            // flat ellipse. Ring sizes are 96, 144 and 192.
                            int height = width * 100 >> 8;
                            fillEllipse(graphics, screenX - (width >> 1), baseY - (height >> 1), width, height);
                            size += 48;
                        }
                        return;
                    }
                case 67:
                    {
                        randomSeed = index;
                        int baseY = screenHeight - 26;
                        screenX += 40;
                        int spread = sinScale(progress >> 3, 1024) + progress >> 1;
                        graphics.setColor(blendColor(7256521, 4090742, progress >> 2));
                        int size = 96;
                        for (int n = 0; n < 3; n++) {
                            int width = size * spread >> 10;
                            int height = width * 100 >> 8;
                            // Half the sweep grows from 20 to 140 as progress goes from 0 to 1024,
                            // and the drawn span is twice that.
                            int sweep = (progress * 120 >> 10) + 20;
                            int centerX = screenX - ((width >> 1) * progress >> 10);
                            int arcWidth = width + (width * progress >> 10) * facing;
                            // Left-facing arcs start 180 further round, so the swing mirrors the
                            // right-facing one.
                            if (facing < 0) {
                                drawArcSegment(graphics, centerX - (arcWidth >> 1), baseY - (height >> 1), arcWidth, height,
                                        -sweep - 180, sweep << 1);
                            } else {
                                drawArcSegment(graphics, centerX - (arcWidth >> 1), baseY - (height >> 1), arcWidth, height,
                                        -sweep, sweep << 1);
                            }
                            size += 48;
                        }
                        return;
                    }
                case 68:
                    {
                        randomSeed = index;
                        int spread = sinScale(progress >> 3, 1024) + progress >> 1;
                        graphics.setColor(16777215);
                        int originX = AppTHQsusi.playerX;
                        int baseY = screenHeight - 26;
                        for (int n = 0; n < 12; n++) {
                            graphics.setColor(blendColor(11391185, 7256521, random(256)));
                            int angle = random(160) + 256 + 48;
                            int radius = (random(72) + 48) * spread >> 10;
                            int dx = cosScale(angle, radius >> 1) + (random(12) - 6);
                            int dy = sinScale(angle, radius >> 1) - sinScale(progress >> 2, random(12) + 6)
                                    + (spread * 24 >> 10);
                            int size = min(2, (24 * (1024 - spread) >> 13) + 1);
                            fillBox(graphics, originX + dx - (size >> 1), baseY + dy - (size >> 1), size, size);
                        }
                        return;
                    }
                case 69:
                    {
                        randomSeed = index;
                        int baseY = screenHeight - 26;
                        int spread = sinScale(progress >> 3, 1024) + progress >> 1;
                        graphics.setColor(blendColor(7256521, 4090742, progress >> 2));
                        int width = spread * 48 >> 10;
                        int height = width * 100 >> 8;
                        fillEllipse(graphics, screenX - (width >> 1), baseY - (height >> 1), width, height);
                        return;
                    }
                case 70:
                    {
                        // Seeding by slot index gives each drop its own jitter while keeping it
                        // the same from frame to frame.
                        randomSeed = index + 671362;
                        int jitter = random(64);
                        // Fall distance over the whole life is 240 to 287 pixels, depending on
                        // jitter 0..63.
                        int dropY = y + progress * (240 + jitter * 24 / 32) / 1024;
                        // Drops land up to 23 pixels above the line at screenHeight - 18. A drop
                        // with negative y or off the left edge is also treated as landed.
                        if (dropY <= screenHeight - 18 - jitter * 24 / 64 && y >= 0 && screenX >= 0) {
                            int size = (random(32) + 96) * 24 / 512;
                            graphics.setColor(3158061);
                            fillBox(graphics, screenX - (size >> 1), dropY - (size >> 1), size, size);
                            break;
                        }
                        // The drop has landed: leave a splash and free the slot
                        spawnSplash((screenX + scrollX(0)) << 12);
                        removeEffect(index);
                        return;
                    }
                default:
                    break;
            }
            return;
        }
        switch (gameMode) {
            case 5:
                {
                    int cameraX = -scrollX(0);
                    switch (effectType[index]) {
                        case 4:
                            {
                                int drawX = (effectX[index] >> 12) + cameraX;
                                int drawY = (effectY[index] >> 12) + offsetY;
                                int flipOffset = 0;
                                if (facing < 0) {
                                    // Left-facing frames of sprite 47 start 33 after the
                                    // right-facing ones.
                                    flipOffset = 33;
                                }
                                int frame = animFrame + flipOffset;
                                boolean special = animId == 7;
                                // The latch clears whenever the animation leaves frame 17.
                                // Animation 7 therefore spawns its arc effect once per cycle
                                // rather than on every frame at tick 0.
                                if (animFrame != 17) {
                                    effectSpawned = false;
                                }
                                if (special && animTick == 0 && !effectSpawned) {
                                    addEffect((byte) 67, effectX[index], drawY, 0, 0, 0, 0, (byte) 2);
                                    effectSpawned = true;
                                }
                                // The clip is saved to fields so the sprite can be limited to the
                                // play area above the bottom strip. The saved values are then put
                                // back.
                                savedClipX = graphics.getClipX();
                                savedClipY = graphics.getClipY();
                                savedClipWidth = graphics.getClipWidth();
                                savedClipHeight = graphics.getClipHeight();
                                clipTo(graphics, 0, 0, 320, screenHeight - 26);
                                if (AppTHQsusi.state == 9) {
                                    drawX += shakeX;
                                    drawY += shakeY;
                                } else if (AppTHQsusi.state == 8) {
                                    // In state 8 the sprite stays hidden for the first half of the
                                    // state and is raised until two thirds have passed. For
                                    // example, a 3000 ms state hides it until 1500 and raises it
                                    // until 2000.
                                    int riseEnd = stateEnd - stateStart - (stateEnd - stateStart) / 3;
                                    if (stateTime() < stateEnd - stateStart >> 1) {
                                        return;
                                    }
                                    if (stateTime() < riseEnd) {
                                        int remaining = riseEnd - stateTime();
                                        int quarter = stateTime() >> 2;
                                        int part = min(remaining, quarter);
                                        int height = abs(240);
                                        drawY -= sign(240) * (sinScale(384 + (part << 7) / quarter, height) + height);
                                    }
                                }
                                if (shadowEnabled) {
                                    Shadow.draw(graphics, drawX, drawY);
                                }
                                int lift = 0;
                                if (special) {
                                    // Animation 7 draws the sprite 26 pixels higher.
                                    lift = -26;
                                }
                                drawSprite(graphics, 47, drawX, drawY - 52 + lift, frame);
                                restoreClip(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                                return;
                            }
                        case 5:
                            {
                                int drawX = (effectX[index] >> 12) + cameraX;
                                int drawY = (effectY[index] >> 12) + offsetY;
                                int valueId = effectArgX[index];
                                int variant = effectArgY[index];
                                int alt = 0;
                                if (variant == 1) {
                                    alt = 1;
                                }
                                boolean lit = AppTHQsusi.highlighted[effectArg[index]];
                                boolean finale = AppTHQsusi.state == 8;
                                // During the finale only the selected slot is drawn.
                                if (!finale || selectedEffect == index) {
                                    // The pose is 0 normally and 1 in the finale. A lit slot
                                    // always uses pose 2.
                                    int pose = 0;
                                    if (finale) {
                                        pose = 1;
                                    }
                                    if (lit) {
                                        pose = 2;
                                    }
                                    // The bob is a sine wave of amplitude 3 whose phase advances
                                    // 16 per frame and wraps at 512.
                                    int bob = sinScale((frameCounter << 4) % 512, 3);
                                    // Seeding from the value id fixes the three random frames for
                                    // each value, so they do not change between frames.
                                    randomSeed = valueId * 999;
                                    int topFrame = random(9);
                                    int backFrame = random(9);
                                    int frontFrame = random(9);
                                    if (drawSpriteIfReady(graphics, 51, drawX, drawY - 49, 3 + (alt << 2))) {
                                        int baseX = drawX;
                                        if (finale) {
                                            int flashColor;
                                            if (stateTime() < 2048) {
                                                // The flash fades from white to grey between state
                                                // times 1024 and 2048. The blend weight (t - 1024)
                                                // >> 2 runs from 0 to 256, and t = 1536 gives 128.
                                                flashColor = blendColor(16777215, 13421772, max(stateTime() - 1024 >> 2, 0));
                                            } else {
                                                flashColor = 13421772;
                                            }
                                            drawX += randomJitter(3) - 1;
                                            drawY += randomJitter(3) - 1;
                                            bob = 0;
                                            int top = drawY - 98 + 12;
                                            int stripY = top;
                                            int phase = effectTime() >> 3;
                                            if (effectTime() < 1024) {
                                                int burst = (effectTime() << 1) / 3 + 256;
                                                int spread = sinScale(burst >> 3, 1024) + burst >> 1;
                                                randomSeed = 1000;
                                                graphics.setColor(16777215);
                                                for (int n = 0; n < 20; n++) {
                                                    int angle = random(160) + 256 + 48;
                                                    int radius = (random(48) + 48) * spread >> 10;
                                                    int dx = cosScale(angle, radius << 1);
                                                    int dy = sinScale(angle, radius << 1) - sinScale(burst >> 2, random(48));
                                                    int size = (1024 - burst) * 24 >> 12;
                                                    fillBox(graphics, baseX + dx - (size >> 1), stripY + dy - (size >> 1), size,
                                                            size);
                                                }
                                            }
                                            // Beam drawn as horizontal strips from the top of the screen down
                                            int rows = stripY / stripHeight + 1;
                                            int widthPhase = 0;
                                            // widthPhase covers 0..32768 over all rows, so
                                            // widthPhase >> 8 sweeps 0..128 from the bottom of the
                                            // beam to the top.
                                            int phaseStep = 32768 / rows;
                                            int row = 0;
                                            while (stripY > 0) {
                                                // Only strips above y = 240 are filled. Their width
                                                // grows with distance above the beam's base.
                                                if ((stripY -= stripHeight) < 240) {
                                                    int width = (sinScale(widthPhase >> 8, 255) << 2) * (top - stripY) / 240;
                                                    // This evaluates as (phase - 2 * row) << 1. Noise
                                                    // therefore scrolls with time and differs per row,
                                                    // and the right side is offset by 2000 to
                                                    // decorrelate it.
                                                    int leftSeed = phase + (-row << 1) << 1;
                                                    int leftNoise = noise(leftSeed, 1, 5) + noise(leftSeed, 2, 4);
                                                    int rightSeed = phase + (-row << 1) + 2000 << 1;
                                                    int rightNoise = noise(rightSeed, 1, 5) + noise(rightSeed, 2, 4);
                                                    int leftWidth = leftNoise * width >> 8;
                                                    int rightWidth = rightNoise * width >> 8;
                                                    int left = drawX - (leftWidth * 28 >> 8) - 16;
                                                    int right = drawX + (rightWidth * 28 >> 8) + 16;
                                                    int outerLeft = left - (width * 24 >> 9);
                                                    int outerRight = right + (width * 24 >> 9);
                                                    graphics.setColor(16777215);
                                                    fillBox(graphics, outerLeft, stripY, outerRight - outerLeft, stripHeight);
                                                    graphics.setColor(16777215);
                                                    int innerWidth = width + 255 >> 1;
                                                    // Two white inner layers are drawn first, then two
                                                    // narrower layers in the flash colour. Each pass
                                                    // moves both seeds, so the layers do not line up.
                                                    for (int n = 0; n < 2; n++) {
                                                        leftSeed += 4500;
                                                        rightSeed += 3000;
                                                        int leftSum = noise(leftSeed, 1, 5) + noise(leftSeed, 2, 4);
                                                        int rightSum = noise(rightSeed, 1, 5) + noise(rightSeed, 2, 4);
                                                        int innerLeft = drawX - (leftSum * 24 * innerWidth >> 17);
                                                        int innerRight = drawX + (rightSum * 24 * innerWidth >> 17);
                                                        int swayLeft = innerLeft
                                                                + ((noise(leftSeed + 1000, 0, 7) - 127) * innerWidth * 28 >> 14);
                                                        fillBox(graphics, swayLeft, stripY,
                                                                innerRight + ((noise(leftSeed + 1000, 0, 7) - 127) * innerWidth * 28 >> 14)
                                                                - swayLeft, stripHeight);
                                                    }
                                                    graphics.setColor(flashColor);
                                                    for (int n = 0; n < 2; n++) {
                                                        leftSeed += 4500;
                                                        rightSeed += 3000;
                                                        int leftSum = noise(leftSeed, 1, 5) + noise(leftSeed, 2, 4);
                                                        int rightSum = noise(rightSeed, 1, 5) + noise(rightSeed, 2, 4);
                                                        int innerLeft = drawX - (leftSum * 24 * innerWidth >> 17);
                                                        int innerRight = drawX + (rightSum * 24 * innerWidth >> 17);
                                                        int swayLeft = innerLeft
                                                                + ((noise(leftSeed + 1000, 0, 6) - 127) * innerWidth * 28 >> 15);
                                                        fillBox(graphics, swayLeft, stripY,
                                                                innerRight + ((noise(leftSeed + 1000, 0, 6) - 127) * innerWidth * 28 >> 15)
                                                                - swayLeft, stripHeight);
                                                    }
                                                }
                                                widthPhase += phaseStep;
                                                row++;
                                            }
                                            graphics.setColor(16777215);
                                            randomSeed = 16702507;
                                            int sparkBase = drawY - 98 + 12;
                                            for (int n = 0; n < 20; n++) {
                                                int side;
                                                // random(48) - 24 gives -24..23. Negatives are
                                                // pushed to -48..-25 and the rest to 24..47, so no
                                                // spark starts within 24 pixels of the centre.
                                                if ((side = random(48) - 24) < 0) {
                                                    side -= 24;
                                                } else {
                                                    side += 24;
                                                }
                                                // Each spark climbs at its own rate, 1 to just under
                                                // 2 times the effect time over 512, from a random
                                                // start. It wraps every 1024 units.
                                                int rise = (effectTime() * (random(512) + 512) >> 9) - random(1024) & 0x3ff;
                                                int scale = sinScale(rise >> 3, 512) + 512;
                                                int size = (random(6) + 6) * scale >> 10;
                                                int wide = size * 200 >> 8;
                                                int narrowWidth = wide * 180 >> 8;
                                                int narrowHeight = size * 180 >> 8;
                                                int sparkX = drawX + (side * scale >> 10);
                                                // Height goes linearly from the beam base at rise 0
                                                // up to y = 0 at rise 1024.
                                                int sparkY = sparkBase - (sparkBase * rise >> 10);
                                                // A wide-short box and a narrow-tall box overlap to
                                                // make a small cross.
                                                fillBox(graphics, sparkX - (wide >> 1), sparkY - (narrowHeight >> 1), wide,
                                                        narrowHeight);
                                                fillBox(graphics, sparkX - (narrowWidth >> 1), sparkY - (size >> 1), narrowWidth,
                                                        size);
                                            }
                                        }
                                        drawSpriteIfReady(graphics, 51, drawX, drawY - 49 + bob, pose + (alt << 2));
                                        int frontSprite;
                                        int backSprite;
                                        if (lit) {
                                            frontSprite = 57;
                                            backSprite = 56;
                                        } else {
                                            frontSprite = 55;
                                            backSprite = 54;
                                        }
                                        int currentState = AppTHQsusi.state;
                                        drawSprite(graphics, backSprite, drawX, drawY - 49 + bob,
                                                backFrame + alt * (frameCount(backSprite) >> 1));
                                        drawSprite(graphics, frontSprite, drawX, drawY - 49 + bob,
                                                frontFrame + alt * (frameCount(frontSprite) >> 1));
                                        // The lift only applies during the finale state.
                                        if (currentState != 8) {
                                            liftY = 0;
                                        }
                                        if (currentState == 7 || currentState == 8) {
                                            int time = effectTime();
                                            int half = stateEnd - stateStart >> 1;
                                            int overlayFrame = variant == 1 ? 2 : 0;
                                            drawSprite(graphics, 52, drawX, drawY - 49 + bob, overlayFrame);
                                            // The second overlay frame appears once half of the
                                            // state has passed, and always in state 8.
                                            if (time > half || currentState == 8) {
                                                drawSprite(graphics, 52, drawX, drawY - 49 + bob, overlayFrame + 1);
                                            }
                                        }
                                        drawSprite(graphics, 53, drawX, drawY - 49 + bob - liftY, topFrame + alt * 9);
                                        if (selectedEffect == index) {
                                            // The selected slot shows selectedValue, and the
                                            // others show displayValue. Both are stored in 12-bit
                                            // fixed point.
                                            drawValue(graphics, valueId, baseX, AppTHQsusi.selectedValue >> 12, lit);
                                            return;
                                        }
                                        drawValue(graphics, valueId, baseX, AppTHQsusi.displayValue >> 12, lit);
                                    }
                                }
                                return;
                            }
                        default:
                            return;
                    }
                }
            default:
                switch (effectType[index]) {
                    case 1:
                        {
                            // Glides towards its destination, with an optional hop while the counter runs
                            int frame = effectArg[index] - 1;
                            int currentX = effectX[index];
                            int currentY = effectY[index];
                            int destX = effectArgX[index];
                            int destY = effectArgY[index];
                            int bounce = effectCounter[index];
                            int hop = 0;
                            if (bounce > 0) {
                                int duration = 10;
                                int height = 24;
                                if (bounceMode == 0 || bounceMode == 3) {
                                    // clamp(6, 2, 99) is always 6, so modes 0 and 3 hop 6 pixels
                                    // over 5 counts instead of 24 over 10.
                                    height = clamp(6, 2, 99);
                                    duration = 5;
                                }
                                // The counter runs down from duration, so the phase goes 0 → 1024.
                                // With duration 10, a count of 1 gives 1024 - 102 = 922.
                                int hopPhase = clamp(1024 - (bounce << 10) / duration, 0, 1024);
                                hop = sinScale(hopPhase >> 2, height);
                                bounce--;
                            }
                            if (index == liftedEffect) {
                                // The lifted slot aims liftOffset higher, in fixed-point units.
                                destY -= liftOffset;
                            }
                            int deltaX = currentX - destX;
                            int deltaY = currentY - destY;
                            int newX;
                            // Each frame closes half the gap, with the step held between 2 and 64
                            // pixels (8192 and 262144 in 12-bit fixed point). The slot snaps to
                            // the destination once within 2 pixels. For example, a 40-pixel gap
                            // moves 20.
                            if (abs(deltaX) > 8192) {
                                newX = currentX - sign(deltaX) * clamp(abs(deltaX) >> 1, 8192, 262144);
                            } else {
                                newX = destX;
                            }
                            int newY;
                            if (abs(deltaY) > 8192) {
                                newY = currentY - sign(deltaY) * clamp(abs(deltaY) >> 1, 8192, 262144);
                            } else {
                                newY = destY;
                            }
                            // Until the fade completes, Y snaps straight to the destination and
                            // only X glides.
                            if (fadeLevel < 1024) {
                                newY = destY;
                            }
                            drawSprite(graphics, 13, newX >> 12, (newY >> 12) - hop, frame);
                            effectX[index] = newX;
                            effectY[index] = newY;
                            effectCounter[index] = bounce;
                            // effectsMoving stays set while any slot is still travelling or
                            // hopping, which keeps redraws going.
                            if (newX != destX || newY != destY || bounce > 0) {
                                effectsMoving = true;
                                if (markDirty) {
                                    effectDirty[index] = true;
                                }
                            }
                            return;
                        }
                    case 2:
                        {
                            // Falls under gravity until it leaves the view
                            int frame = effectArg[index] - 1;
                            int oldX = effectX[index];
                            int oldY = effectY[index];
                            effectX[index] += effectArgX[index];
                            effectY[index] += effectArgY[index];
                            // effectCounter acts as gravity, added to the vertical velocity every
                            // frame.
                            effectArgY[index] += effectCounter[index];
                            // The old position is drawn before the velocity and gravity step, so
                            // the sprite appears one frame behind the stored position.
                            drawSprite(graphics, 13, oldX >> 12, oldY >> 12, frame);
                            // The slot is kept only while it is between 96 pixels above the view
                            // and 24 pixels below its bottom, and freed otherwise.
                            if (effectY[index] <= (viewHeight + 24) << 12) {
                                if (effectY[index] >= -(96 << 12)) {
                                    effectsMoving = true;
                                    if (markDirty) {
                                        effectDirty[index] = true;
                                    }
                                    return;
                                }
                            }
                            removeEffect(index);
                            return;
                        }
                    case 3:
                        {
                            int textX = effectX[index] >> 12;
                            // The text rises up to 24 pixels as progress runs on.
                            int textY = (effectY[index] >> 12) - sinScale(progress >> 3, 24);
                            // The shown number is the negated argument.
                            String text = String.valueOf(-effectArgX[index]);
                            setTextArg(3, (Object) text);
                            selectFont(3);
                            drawText(3, text, textX, textY, 3);
                            return;
                        }
                    default:
                        return;
                }
        }
    }
}
