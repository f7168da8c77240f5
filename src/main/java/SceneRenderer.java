/*
 * Static scene-drawing routines that work through AppTHQsusi helpers and shared static state.
 * drawHookAndLine draws a sprite, a vertical line and a hook, and writes the hook and line
 * positions back to hookX and lineX. In bonus states 2-3 it swings the hook, and in state 7 it
 * shows a result message. drawBackground scales screen time so the full duration maps to 1536
 * phase units, which drive camera shake, one-shot splash effects, light beams and then a fade
 * offset. drawStars draws 14 seeded stars that sparkle with progress, and for the current world it
 * adds a 2000-tick flash with rays.
 */
import javax.microedition.lcdui.Graphics;

public final class SceneRenderer {
    static final void drawHookAndLine(Graphics g, int w, int h) {
        // The sprite sits 64 px in from the right edge, and the line hangs 24 px further left.
        int spriteX = w - 40 - 24;
            AppTHQsusi.drawSprite(g, 62, spriteX, h);
            AppTHQsusi.setColor(g, 0x888888);
            int panelX = spriteX - 24;
            // The line runs from h-52 down by lineLength, and lineX records its x for other code.
            int baseY = h - 52;
            AppTHQsusi.drawVerticalLine(g, panelX, baseY, baseY + AppTHQsusi.lineLength);
            AppTHQsusi.lineX = panelX;
            // Bonus states 2 and 3 swing the hook.
            if (AppTHQsusi.bonusState <= 3 && AppTHQsusi.bonusState >= 2) {
                // Sound plays only during the first 500 units of bonus time and on every eighth
                // tick; its pitch is the table entry plus the hook's distance from the right edge
                // times soundStep.
                if (AppTHQsusi.bonusStateTime() < 500 && (AppTHQsusi.elapsedTicks & 7) == 0) {
                    AppTHQsusi.playSound(AppTHQsusi.soundTable[AppTHQsusi.soundIndex] + AppTHQsusi.toFixed(w - AppTHQsusi.hookX) * AppTHQsusi.soundStep);
                }
                // The drop is time*18/1024, so at 512 the hook sits 9 px lower.
                int yOffset = (AppTHQsusi.bonusStateTime() * 18) >> 10;
                // The hook sways about panelX-24 with amplitude 3, and the angle wraps at 512.
                AppTHQsusi.hookX = panelX - 24 + AppTHQsusi.sine((AppTHQsusi.elapsedTicks * 12) % 512, 3);
                AppTHQsusi.drawSprite(g, 64, AppTHQsusi.hookX, AppTHQsusi.groundY - 26 - 6 + yOffset);
            } else {
                // Outside the swing states, the hook hangs 9 px below the end of the line.
                AppTHQsusi.drawSprite(g, 64, panelX, baseY + AppTHQsusi.lineLength + 9);
                AppTHQsusi.hookX = panelX;
            }

            // A catchFrame of -1 means no catch image is drawn.
            if (AppTHQsusi.catchFrame != -1) {
                AppTHQsusi.drawRegion(g, 63, panelX, baseY + AppTHQsusi.lineLength + 18 + 52, AppTHQsusi.catchFrame);
            }

            if (AppTHQsusi.bonusState == 7) {
                int startX = 67;
                String text;
                                    // A positive result, -1, -2 and any other value select strings
                                    // 340, 342, 341 and 343.
                                    if (AppTHQsusi.catchResult > 0) {
                        text = AppTHQsusi.getString(340);
                    } else if (AppTHQsusi.catchResult == -1) {
                        text = AppTHQsusi.getString(342);
                    } else if (AppTHQsusi.catchResult == -2) {
                        text = AppTHQsusi.getString(341);
                    } else {
                        text = AppTHQsusi.getString(343);
                    }

                    AppTHQsusi.drawWrappedText(g, 0, 0, AppTHQsusi.screenWidth, 110, text, 3, 3, 3, true);
                    // The caption is pushed down by half of what layoutLines returns for the
                    // wrapped text.
                    startX += AppTHQsusi.layoutLines(AppTHQsusi.screenWidth, 110, text, 3, 3) >> 1;
                    if (AppTHQsusi.catchResult > 0){
                                            // For a positive result, marker 0 in string 344 is
                                            // replaced by the count.
                                            AppTHQsusi.setText(AppTHQsusi.getString(344));
                    String num = String.valueOf(AppTHQsusi.catchResult);
                    AppTHQsusi.replaceMarker(AppTHQsusi.textBuffer, 0, num);
                        AppTHQsusi.drawCaption(g, AppTHQsusi.textBuffer.toString(), 1, 0, startX, AppTHQsusi.screenWidth);
                    } else if (AppTHQsusi.catchTextId != -1) {
                        AppTHQsusi.drawCaption(g, AppTHQsusi.getString(AppTHQsusi.catchTextId), 1, 0, startX, AppTHQsusi.screenWidth);
                    }
            }

    }

    static final void drawBackground(Graphics g) {
        // phase = screenTime*1536/duration, so half the duration gives 768; phases below 1024
        // animate and later phases fade.
        int phase = (AppTHQsusi.getScreenTime() * 1536) / AppTHQsusi.getDuration();
            if (phase < 1024) {
                // Seeding from phase makes the jitter repeat exactly for a given phase.
                AppTHQsusi.setRandomSeed(phase + 672283);
                int spacing = 2;
                // Shake amplitude starts at 2 and adds sine(phase/2,128) for the first 512 phase
                // units.
                if (phase < 512) {
                    spacing += AppTHQsusi.sine(phase / 2, 128);
                }

                AppTHQsusi.cameraX = 0;
                // cameraY stays 0 up to phase 256 and is -(unitSize<<3) from 768 on; in between it
                // is minus (unitSize<<1) plus a sine term.
                AppTHQsusi.cameraY = 0 - (phase <= 256 ? 0 : (phase >= 768 ? (AppTHQsusi.unitSize << 3) : (AppTHQsusi.unitSize << 1) + AppTHQsusi.sine(((phase - 768) >> 2), (AppTHQsusi.unitSize << 1))));
                // Sine plus random jitter is scaled by 24/256 before it is added to the camera.
                AppTHQsusi.cameraX += (AppTHQsusi.sine((AppTHQsusi.elapsedTicks << 5), spacing) + AppTHQsusi.random(spacing)) * 24 / 256;
                AppTHQsusi.cameraY += (AppTHQsusi.sine((AppTHQsusi.elapsedTicks << 6) + 120, spacing >> 1) + AppTHQsusi.random(spacing >> 1)) * 24 / 256;
                // Resetting effectStage once phase drops below 128 again lets both splashes fire
                // on the next pass.
                if (phase < 128 && AppTHQsusi.effectStage > 1) {
                    AppTHQsusi.effectStage = 0;
                }

                // Stage 1 fires a splash and ripple once below phase 128, and stage 2 fires once
                // after phase 350.
                if ((phase < 128) && AppTHQsusi.effectStage < 1) {
                    AppTHQsusi.spawnSplash(AppTHQsusi.toFixed(AppTHQsusi.getObjectX(0) + 160), AppTHQsusi.toFixed(AppTHQsusi.groundY - 30 - AppTHQsusi.lineLength));
                    AppTHQsusi.spawnRipple(AppTHQsusi.toFixed(AppTHQsusi.getObjectX(0) + 160), AppTHQsusi.toFixed(AppTHQsusi.groundY - 30 - AppTHQsusi.lineLength));
                    AppTHQsusi.effectStage = 1;
                } else if ((phase > 350) & (AppTHQsusi.effectStage < 2)) {
                    AppTHQsusi.spawnSplash(AppTHQsusi.toFixed(AppTHQsusi.getObjectX(0) + 160), AppTHQsusi.toFixed(AppTHQsusi.groundY - 30 - AppTHQsusi.lineLength));
                    AppTHQsusi.spawnRipple(AppTHQsusi.toFixed(AppTHQsusi.getObjectX(0) + 160), AppTHQsusi.toFixed(AppTHQsusi.groundY - 30 - AppTHQsusi.lineLength));
                    AppTHQsusi.effectStage = 2;
                }

                // Beams appear between phases 800 and 900, and a fixed seed keeps their widths
                // identical each frame.
                if (phase > 800 && phase < 900) {
                    AppTHQsusi.setRandomSeed(0xA41BE5);
                    AppTHQsusi.setColor(g, 0xFFFFFF);
                    int x = -320;
    
                    // Each beam is a triangle from an apex at (x1>>3)+160 on y=-240 to a base from
                    // x1 to x on y=240. Bases slide left by (phase-800)*24/30, reaching 79 at
                    // phase 899.
                    for(int i = 7; i > 0; --i) {
                        int x1 = x + (22 + AppTHQsusi.random(64));
                        x = x1 + (22 + AppTHQsusi.random(64));
    
                        int z;
                        z  = (x1 >> 3) + 160;
                        AppTHQsusi.fillTriangle(g, z, -240, x1 + (160 - ((phase - 800) * 24 / 30)), 240, x + (160 - ((phase - 800) * 24 / 30)), 240);
                    }
                }
            } else {
                // Phases 1024 to 1535 give v from 0 to 958, for example 120 at phase 1088, and v
                // is stored through toFixed.
                int v = 240 * (phase - 1024) / 128;
                AppTHQsusi.fadeOffset = AppTHQsusi.toFixed(v);
            }
    }

    static final void drawStars(int col1, int col2, int progress, int startTime, boolean night) {
        Graphics g = AppTHQsusi.screenGraphics;
        // A fixed seed keeps star positions identical from frame to frame.
        AppTHQsusi.setRandomSeed(0x55AA367);
        int sx = -1;
        int sy = -1;
        // A non-positive startTime is used directly as the cycle (-1 shows no reveal); otherwise
        // cycle is the ticks since start.
        int cycle = startTime <= 0 ? startTime : (AppTHQsusi.getTicks() - startTime);
        // The sweep position is (cycle*screenWidth)*2/3000-160, so width 320 at cycle 1500 gives
        // 160.
        int drop = ((cycle * AppTHQsusi.screenWidth << 1) / 3000) - 160;

        for (int i = 0; i < 14; ++i) {
            // Stars are spaced at width*(i+1)/15 with up to 12 px of jitter either side.
            int cx = (AppTHQsusi.screenWidth * (i + 1) / 15) + AppTHQsusi.random(24) - 12;
            // For example, a draw of 300 gives (300%110)*5/8+13 = 63.
            int cy = (AppTHQsusi.random(512) % 110) * 5 / 8 + 13;
            int glow = 0;
            int shadow = 0x99BBFF;
            // The base colour blends from col1 to col2 as cy grows.
            int baseCol = AppTHQsusi.blendColor(col1, col2, cy * 255 / 110);

            // Stars beyond currentWorld, and the current star during the first 3000 of its cycle,
            // stay as 2x2 dim dots that are tinted toward 0x99BBFF by progress>>4.
            if (i > AppTHQsusi.currentWorld || (i == AppTHQsusi.currentWorld && cycle != -1 && cycle < 3000)) {
                AppTHQsusi.setColor(g, AppTHQsusi.blendColor(baseCol, shadow, progress >> 4));
                AppTHQsusi.fillRect(g, cx - 1, cy - 1, 2, 2);
                // advanceRandom is called at the point where lit stars draw random(140).
                AppTHQsusi.advanceRandom();
                continue;
            }

            int pulse = AppTHQsusi.random(140);
            // Addition binds before >>, so (ticks+i*500)>>4 folds into a 0..64 triangle wave that
            // is offset per star.
            int ripple = (AppTHQsusi.getTicks() + (i * 500) >> 4) % 128;
            if (ripple > 64) {
                ripple = 128 - ripple;
            }

            if (i == AppTHQsusi.currentWorld) {
                sx = cx;
                sy = cy;
            }

            if (cy <= 0) {
                continue;
            }

            int sparkle = 0;
            // While the sweep passes, dropX between 0 and 160 maps to a sine argument of
            // (dropX<<8)/160.
            if (cycle > 0 && cycle < 3000) {
                int dropX = cx - drop + (cy * 20 / 110);
                if (dropX > 0 && dropX < 160) {
                    sparkle = AppTHQsusi.sine((dropX << 8) / 160, 255);
                }
            } else if (progress > 512) {
                // After the reveal, with progress above 512, each star sparkles for 10 ticks of
                // every 150, starting at its own pulse offset.
                int d = AppTHQsusi.elapsedTicks % 150;
                if (d > pulse && d < pulse + 10) {
                    sparkle = AppTHQsusi.sine((d - pulse << 8) / 10, 255);
                }
            }

            if (sparkle > 0) {
                // OR-ing with 1 keeps the size odd, so a sparkle of 255 gives 13; circles are
                // drawn only when the size is above 3.
                int sparkleSize = sparkle * 12 / 255 | 1;
                if (sparkleSize > 3) {
                    baseCol = AppTHQsusi.drawGradientCircles(g, cx - 1, cy - 1, sparkleSize, 2, 0xFFFFFF, baseCol, (sparkle >> 1) * (progress - 512) / 512);
                }

                // Because sparkle peaks at 255, glow is at most 3 and lengthens the cross arms.
                glow = sparkle >> 6;
            }

            // The three shades are for the outer arms, the inner arms and the centre pixel, and
            // they move toward the lighter colour as progress and ripple grow.
            int flickA = AppTHQsusi.blendColor(baseCol, shadow, progress * (ripple + 60) >> 10);
            int flickB = AppTHQsusi.blendColor(baseCol, shadow, progress * (ripple + 120) >> 10);
            int flickC = AppTHQsusi.blendColor(baseCol, 0xFFFFFF, progress * (ripple + 170) >> 10);
            AppTHQsusi.setColor(g, flickA);
            // The outer arms are glow+5 long, the inner arms glow+3, and the centre is a single
            // pixel.
            AppTHQsusi.fillRect(g, cx - 2 - (glow >> 1), cy - 1, glow + 5, 1);
            AppTHQsusi.fillRect(g, cx, cy - 3 - (glow >> 1), 1, glow + 5);
            AppTHQsusi.setColor(g, flickB);
            AppTHQsusi.fillRect(g, cx - 1 - (glow >> 1), cy - 1, glow + 3, 1);
            AppTHQsusi.fillRect(g, cx, cy - 2 - (glow >> 1), 1, glow + 3);
            AppTHQsusi.setColor(g, flickC);
            AppTHQsusi.fillRect(g, cx, cy - 1, 1, 1);

        }

        // The flash needs a visible current star and a cycle from 3000 to 4999.
        if (sx <= 0 || cycle < 3000 || cycle >= 5000) {
            return;
        }

        // Subtraction binds before <<, so rise = (cycle-3000)*1024/2000, and cycle 4000 gives 512.
        int rise = (cycle - 3000 << 10) / 2000;
        int flash = AppTHQsusi.blendColor(col1, col2, (sy + 13) * 255 / 110);
        if (rise <= 0 || rise >= 0x401) {
            return;
        }

        int radius = 20 + (rise >> 2);
        int limit = AppTHQsusi.distance(110, 320) << 1;
        // Alpha rises to 255 at rise 300, falls to 0 at 600, and then pulses again over
        // 600-800-1024; at rise 150 it is 127.
        int alpha = rise < 300 ? 255 * rise / 300 : (rise < 600 ? 255 * (600 - rise) / 300 : (rise < 800 ? 255 * (rise - 600) / 200 : (rise < 1024 ? 255 * (1024 - rise) / 224 : 0)));
        // glowSize is alpha*24/256, and circles are drawn only when it is above 4.
        int glowSize = alpha * 24 >> 8;
        if (glowSize > 4) {
            flash = AppTHQsusi.drawGradientCircles(g, sx, sy, glowSize, 4, 0xFFFFFF, flash, alpha >> 1);
        }

        if (rise >= 800) {
            return;
        }

        // boost climbs to 200 at rise 400; above that it is (200-(rise-600))>>1, which gives 150
        // at rise 500 and 0 at rise 799.
        int boost = rise > 400 ? 200 - (rise - 600) >> 1 : rise >> 1;
        AppTHQsusi.setColor(g, 0xFFFFFF);
        AppTHQsusi.saveClip(g);
        // Rays are clipped to a 320x126 band and the clip is restored afterwards.
        AppTHQsusi.setClip(g, 0, 0, 320, 126);
        // Four rays of length limit, one every 128 angle units, rotate as rise grows and widen
        // with boost>>3.
        for (int i = 4; i > 0; --i) {
            int t = (radius += 128);
            AppTHQsusi.fillTriangle(g, sx, sy, AppTHQsusi.cos(t, limit), AppTHQsusi.sine(t, limit), AppTHQsusi.cos(t + (boost >> 3), limit), AppTHQsusi.sine(t + (boost >> 3), limit));
        }

        int y2 = 30;
        // Three narrower rays of width boost>>4 sit at random gaps that grow with rise.
        for (int i = 3; i > 0; --i) {
            int t = 128 + ((AppTHQsusi.random(10) + 10) * rise >> 7);
            y2 += t;
            AppTHQsusi.fillTriangle(g, sx, sy, AppTHQsusi.cos(y2, limit), AppTHQsusi.sine(y2, limit), AppTHQsusi.cos(y2 + (boost >> 4), limit), AppTHQsusi.sine(y2 + (boost >> 4), limit));
        }

        AppTHQsusi.restoreClip(g);
        if (boost < 0) {
            boost = 0;
        }

        // The final cross grows with boost>>6 and blends toward white as boost rises.
        int sizeMod = boost >> 6;
        int cFlickA = AppTHQsusi.blendColor(flash, 0xFFFFFF, boost * 120 / 200);
        int cFlickB = AppTHQsusi.blendColor(flash, 0xFFFFFF, boost * 180 / 200);
        int cFlickC = AppTHQsusi.blendColor(flash, 0xFFFFFF, boost * 250 / 200);
        AppTHQsusi.setColor(g, cFlickA);
        AppTHQsusi.fillRect(g, sx - 4 - (sizeMod >> 1), sy - 1, sizeMod + 9, 1);
        AppTHQsusi.fillRect(g, sx, sy - 5 - (sizeMod >> 1), 1, sizeMod + 9);
        AppTHQsusi.setColor(g, cFlickB);
        AppTHQsusi.fillRect(g, sx - 2 - (sizeMod >> 1), sy - 1, sizeMod + 5, 1);
        AppTHQsusi.fillRect(g, sx, sy - 3 - (sizeMod >> 1), 1, sizeMod + 5);
        AppTHQsusi.setColor(g, cFlickC);
        AppTHQsusi.fillRect(g, sx, sy - 1, 1, 1);

    }
}
