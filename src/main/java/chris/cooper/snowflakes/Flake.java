/*
 * Each Flake is one particle of an animated snowfall: it picks a bitmap and size, a starting
 * position and velocity, and a colour effect from the shared settings, then on every frame updates
 * its colour, moves and draws itself. The constructor runs generateFlakeGraphics before
 * initialiseFlakePhysics because placement reads actualFlakeSize, which the graphics step sets.
 * updateFlake first advances the colour effect selected by effectMode, then moves the flake by the
 * physics type read from settings, and draws the alpha-only bitmap tinted by basePaint. effectMode
 * and scrollSpeed are static, so every flake shares them.
 */
package chris.cooper.snowflakes;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.FloatMath;

import java.util.Random;

/**
 * Each instance keeps its own bitmap, paint and motion state, while the colour mode and scroll
 * push live on the class and are shared by all flakes.
 */
public class Flake {

    // Paint variables
    private Paint basePaint = new Paint();
    /**
     * Modes 5 and 6 use these two paints only to hold randomly chosen colours whose channels are
     * read back to build the blend; they are never drawn with.
     */
    private Paint effectTargetPaint = new Paint();
    private Paint effectOldPaint = new Paint();
    /**
     * Scratch values written by getRandomColourFromIntensity on every call; nothing in them is
     * carried from one call to the next.
     */
    private int appropriateRed;
    private int appropriateGreen;
    private int appropriateBlue;
    private int red;
    private int blue;
    private int green;
    private int colourPref;
    /**
     * Static, so it is shared by every flake. Each call to initialiseFlakeColours overwrites it
     * from settings, and updateFlake on any flake then branches on the latest value, even if that
     * flake's own effect fields were set up for another mode.
     */
    private static int effectMode = 3;
    /**
     * Opacity setting times a random factor in [0.7, 1.0). For example, opacity 200 and a factor
     * of 0.85 give 170.
     */
    private int baseAlpha;
    /**
     * Phase of the colour effect in radians, advanced by effectSpeed each frame. Modes 2, 4 and 6
     * keep it within about 0..π by restarting it, mode 5 restarts it past 2π, and modes 1 and 3
     * let it grow.
     */
    private float effectTheta;
    private float effectSpeed;
    /**
     * In modes 1 and 2 this is the alpha swing amplitude. getRandomColourFromIntensity overwrites
     * it with the raw intensity setting, which does not reach modes 1 and 2 because they never
     * call that method.
     */
    private float effectIntensity;
    /**
     * Centre of the alpha oscillation in modes 1 and 2, chosen so that the peak at cos = 1 equals
     * baseAlpha.
     */
    private float effectOffset;
    /**
     * Centre (offset) and amplitude (intensity) pairs per channel. Each channel is drawn as
     * cos(effectTheta) × intensity + offset, so it swings between offset − intensity and offset +
     * intensity.
     */
    private float effectOffsetAlpha;
    private float effectIntensityAlpha;
    private float effectOffsetRed;
    private float effectIntensityRed;
    private float effectOffsetGreen;
    private float effectIntensityGreen;
    private float effectOffsetBlue;
    private float effectIntensityBlue;
    /**
     * The latest random target colour of modes 5 and 6. effectOldColor is the random start colour
     * that mode 6 picks at each restart.
     */
    private int effectTargetColor;
    private int effectOldColor;

    // Physics variables
    private float flakeX;
    private float flakeY;
    /**
     * Per-frame velocity in pixels before it is multiplied by the flake-speed setting; its sign
     * and limits depend on the physics type.
     */
    private float flakeSpeedX;
    private float flakeSpeedY;
    /**
     * Constant horizontal push chosen at start: negative (leftward) for type 3 and positive for
     * type 4.
     */
    private float windSpeed;
    /**
     * Recomputed each frame in types 3 and 4 as windSpeed scaled by how far down the canvas the
     * flake is.
     */
    private float windFactor;
    /**
     * Static, so one value applies to all flakes. The drifting types add it to flakeSpeedX every
     * frame, so while it is non-zero it keeps accumulating into their horizontal speed.
     */
    static float scrollSpeed;

    // Graphical variables
    private Bitmap flakeImage;
    /**
     * Final scale applied to the source drawable, after the shape family's multiplier.
     */
    private float flakeScale;
    /**
     * Pixel size of the scaled and rotated bitmap. Placement and wrapping use it so that a flake
     * fully leaves the canvas before it reappears on the other side.
     */
    private Point actualFlakeSize;

    // Weird physics variables
    float flakeXOffset;
    float flakeYOffset;
    /**
     * Amount added to flakeSpeedY per frame: a fresh random step in the drifting types, or a
     * constant 0.1 set at start in type 5 (gravity) and type 7 (deceleration).
     */
    float changeY;
    float changeX;
    /**
     * Pixel amplitudes of the type 11 swing; they are zero for every other type.
     */
    float radiusX; // Used for cyclical motions
    float radiusY; // Used for cyclical motions
    /**
     * Phase of the type 11 swing, advanced by rotationSpeed times the flake-speed setting each
     * frame.
     */
    float theta; // Used for cyclical motions
    float rotationSpeed; // Used for cyclical motions

    /*
        Constructor
     */

    Flake(Random random, Resources res) {
        // Must run first: it sets actualFlakeSize, which initialiseFlakePhysics dereferences, and
        // it builds the bitmap that every draw uses.
        generateFlakeGraphics(random, res);
        initialiseFlakePhysics(random);
        // In modes 5 and 6 the first random colour is built while baseAlpha is still 0 on a new
        // flake, but the setAlpha call that follows replaces that alpha.
        initialiseFlakeColours(random);
    }

    /*
        Sub-constructors
     */

    public void initialiseFlakeColours(Random random) {
        // The mode is parsed from a string setting, so a non-numeric value throws
        // NumberFormatException. A value outside 0–6 leaves basePaint as it was, and updateFlake
        // falls into its default case.
        effectMode = Integer.parseInt(Androids.currentSettings.getEffectMode());
        // Mode 0 is a static colour: the preference colour with this flake's random alpha,
        // unchanged afterwards.
        if (effectMode == 0) {
            basePaint.setColor(Integer.parseInt(Androids.currentSettings.getFlakeColour()));
            baseAlpha = (int) (Androids.currentSettings.getOpacity() * ((random.nextFloat() * 0.3f) + 0.7f));
            basePaint.setAlpha(baseAlpha);
        } else if (effectMode == 1) {
            basePaint.setColor(Integer.parseInt(Androids.currentSettings.getFlakeColour()));
            baseAlpha = (int) (Androids.currentSettings.getOpacity() * ((random.nextFloat() * 0.3f) + 0.7f));
            effectTheta = (float) (random.nextDouble() * 6.2832f);
            effectSpeed = Androids.currentSettings.getEffectSpeed();
            effectIntensity = Androids.currentSettings.getEffectIntensity() * (baseAlpha / 2);
            effectOffset = baseAlpha - effectIntensity;
        } else if (effectMode == 2) {
            basePaint.setColor(Integer.parseInt(Androids.currentSettings.getFlakeColour()));
            baseAlpha = (int) (Androids.currentSettings.getOpacity() * ((random.nextFloat() * 0.3f) + 0.7f));
            effectTheta = (float) (random.nextDouble() * 3.1416f);
            effectSpeed = Androids.currentSettings.getEffectSpeed() * 0.5f;
            effectIntensity = Androids.currentSettings.getEffectIntensity() * (baseAlpha / 2);
            effectOffset = baseAlpha - effectIntensity;
        } else if (effectMode == 3) {
            basePaint.setColor(Integer.parseInt(Androids.currentSettings.getFlakeColour()));
            baseAlpha = (int) (Androids.currentSettings.getOpacity() * ((random.nextFloat() * 0.3f) + 0.7f));
            basePaint.setAlpha(baseAlpha);
            effectTheta = (float) (random.nextDouble() * 6.2832f);
            effectSpeed = Androids.currentSettings.getEffectSpeed();
            effectOffsetAlpha = (Color.alpha(basePaint.getColor()) + 255) / 2;
            effectOffsetRed = (Color.red(basePaint.getColor()) + 255) / 2;
            effectOffsetGreen = (Color.green(basePaint.getColor()) + 255) / 2;
            effectOffsetBlue = (Color.blue(basePaint.getColor()) + 255) / 2;
            effectIntensityAlpha = Androids.currentSettings.getEffectIntensity() * (effectOffsetAlpha - Color.alpha(basePaint.getColor()));
            effectIntensityRed = Androids.currentSettings.getEffectIntensity() * (effectOffsetRed - Color.red(basePaint.getColor()));
            effectIntensityGreen = Androids.currentSettings.getEffectIntensity() * (effectOffsetGreen - Color.green(basePaint.getColor()));
            effectIntensityBlue = Androids.currentSettings.getEffectIntensity() * (effectOffsetBlue - Color.blue(basePaint.getColor()));
        } else if (effectMode == 4) {
            basePaint.setColor(Integer.parseInt(Androids.currentSettings.getFlakeColour()));
            baseAlpha = (int) (Androids.currentSettings.getOpacity() * ((random.nextFloat() * 0.3f) + 0.7f));
            basePaint.setAlpha(baseAlpha);
            effectTheta = (float) (random.nextDouble() * 3.1416f);
            effectSpeed = Androids.currentSettings.getEffectSpeed() * 0.5f;
            effectOffsetAlpha = (Color.alpha(basePaint.getColor()) + 255) / 2;
            effectOffsetRed = (Color.red(basePaint.getColor()) + 255) / 2;
            effectOffsetGreen = (Color.green(basePaint.getColor()) + 255) / 2;
            effectOffsetBlue = (Color.blue(basePaint.getColor()) + 255) / 2;
            effectIntensityAlpha = Androids.currentSettings.getEffectIntensity() * (effectOffsetAlpha - Color.alpha(basePaint.getColor()));
            effectIntensityRed = Androids.currentSettings.getEffectIntensity() * (effectOffsetRed - Color.red(basePaint.getColor()));
            effectIntensityGreen = Androids.currentSettings.getEffectIntensity() * (effectOffsetGreen - Color.green(basePaint.getColor()));
            effectIntensityBlue = Androids.currentSettings.getEffectIntensity() * (effectOffsetBlue - Color.blue(basePaint.getColor()));
        } else if (effectMode == 5) {
            basePaint.setColor(getRandomColourFromIntensity(random));
            baseAlpha = (int) (Androids.currentSettings.getOpacity() * ((random.nextFloat() * 0.3f) + 0.7f));
            basePaint.setAlpha(baseAlpha);
            effectTheta = (float) (random.nextDouble() * 6.2832f);
            effectSpeed = Androids.currentSettings.getEffectSpeed();
            effectTargetColor = getRandomColourFromIntensity(random);
            effectTargetPaint.setColor(effectTargetColor);
            // These midpoints use integer division, so a channel sum of 301 gives 150; updateFlake
            // recomputes them with float division.
            effectOffsetRed = (Color.red(effectTargetPaint.getColor()) + Color.red(basePaint.getColor())) / 2;
            effectOffsetGreen = (Color.green(effectTargetPaint.getColor()) + Color.green(basePaint.getColor())) / 2;
            effectOffsetBlue = (Color.blue(effectTargetPaint.getColor()) + Color.blue(basePaint.getColor())) / 2;
            effectIntensityRed = effectOffsetRed - Color.red(basePaint.getColor());
            effectIntensityGreen = effectOffsetGreen - Color.green(basePaint.getColor());
            effectIntensityBlue = effectOffsetBlue - Color.blue(basePaint.getColor());
        } else if (effectMode == 6) {
            basePaint.setColor(getRandomColourFromIntensity(random));
            baseAlpha = (int) (Androids.currentSettings.getOpacity() * ((random.nextFloat() * 0.3f) + 0.7f));
            basePaint.setAlpha(baseAlpha);
            effectTheta = (float) (random.nextDouble() * 3.1416f);
            effectSpeed = Androids.currentSettings.getEffectSpeed() * 0.5f;
            effectTargetColor = getRandomColourFromIntensity(random);
            effectTargetPaint.setColor(effectTargetColor);
            effectOffsetRed = (Color.red(effectTargetPaint.getColor()) + Color.red(basePaint.getColor())) / 2;
            effectOffsetGreen = (Color.green(effectTargetPaint.getColor()) + Color.green(basePaint.getColor())) / 2;
            effectOffsetBlue = (Color.blue(effectTargetPaint.getColor()) + Color.blue(basePaint.getColor())) / 2;
            effectIntensityRed = effectOffsetRed - Color.red(basePaint.getColor());
            effectIntensityGreen = effectOffsetGreen - Color.green(basePaint.getColor());
            effectIntensityBlue = effectOffsetBlue - Color.blue(basePaint.getColor());
        }
    }

    /**
     * Returns a colour whose channels are pushed from the preference colour up toward 255 and down
     * toward 0 by two independent random amounts, both scaled by the intensity setting. Example:
     * channel 200, intensity 0.5 and random draws 0.4 and 0.8 give 200 + 11 − 80 = 131. With
     * intensity in [0, 1] each channel stays within 0–255. Alpha is baseAlpha as it stands at the
     * call, and the method overwrites effectIntensity and the scratch fields.
     */
    private int getRandomColourFromIntensity(Random random) {
        colourPref = Integer.parseInt(Androids.currentSettings.getFlakeColour());
        effectIntensity = Androids.currentSettings.getEffectIntensity();
        red = Color.red(colourPref);
        green = Color.green(colourPref);
        blue = Color.blue(colourPref);
        appropriateRed = red + ((int) (effectIntensity * (random.nextFloat() * (255 - red)))) - ((int) (effectIntensity * (random.nextFloat() * red)));
        appropriateGreen = green + ((int) (effectIntensity * (random.nextFloat() * (255 - green)))) - ((int) (effectIntensity * (random.nextFloat() * green)));
        appropriateBlue = blue + ((int) (effectIntensity * (random.nextFloat() * (255 - blue)))) - ((int) (effectIntensity * (random.nextFloat() * blue)));
        return Color.argb(baseAlpha,appropriateRed,appropriateGreen,appropriateBlue);
    }

    /**
     * Places the flake and sets its starting velocity for the physics type in effect at call time.
     * Types without a branch here get only a position and zero radii. Requires actualFlakeSize to
     * be set already.
     */
    public void initialiseFlakePhysics(Random random) {
        // The start position is uniform over the canvas plus one flake size on each side, so some
        // flakes begin just off screen. For example, height 800 and flake height 20 give
        // nextInt(840) − 20, a value from −20 to 819.
        flakeY = random.nextInt(Androids.globalCanvasSize.height() + (actualFlakeSize.y * 2)) - actualFlakeSize.y;
        flakeX = random.nextInt(Androids.globalCanvasSize.width() + (actualFlakeSize.x * 2)) - actualFlakeSize.x;
        // The radii are cleared for every type, so only type 11 ends up with a swing.
        radiusX = 0;
        radiusY = 0;
        if (Androids.currentSettings.getPhysicsType() == 1) {
            // Type 1 falls at 4 to 9 pixels per step, with a sideways drift of −0.5 to 0.5.
            flakeSpeedY = 4f + random.nextFloat() * 5f;
            flakeSpeedX = (random.nextFloat() * 1) - 0.5f;
        } else if (Androids.currentSettings.getPhysicsType() == 2) {
            flakeSpeedY = (random.nextFloat() * 5) + 2;
            // This scales whatever horizontal speed the flake already holds, which is 0 on a new
            // flake, so drift comes only from the per-frame random walk. Types 3, 4 and 11 do the
            // same.
            flakeSpeedX = flakeSpeedX * 0.75F;
        } else if (Androids.currentSettings.getPhysicsType() == 3) {
            flakeSpeedY = (random.nextFloat() * 5) + 2;
            flakeSpeedX = flakeSpeedX * 0.75f;
            // Type 3 gets a wind of 3 to 5 pixels leftward; type 4 below gets the same magnitude
            // rightward.
            windSpeed = -(3f + random.nextFloat() * 2);
        } else if (Androids.currentSettings.getPhysicsType() == 4) {
            flakeSpeedY = (random.nextFloat() * 5) + 2;
            flakeSpeedX = flakeSpeedX * 0.75f;
            windSpeed = 3f + random.nextFloat() * 2;
        } else if (Androids.currentSettings.getPhysicsType() == 5) {
            // Type 5 uses a constant downward acceleration for the bounce. x keeps the flake fully
            // inside the width, and y is a multiple of 3 within the top three quarters; height 800
            // gives nextInt(200) × 3, from 0 to 597. nextInt throws if the canvas is not wider
            // than the flake or is shorter than 4 pixels.
            changeY = 0.1f;
            flakeX = random.nextInt(Androids.globalCanvasSize.width() - actualFlakeSize.x);
            flakeY = random.nextInt(Androids.globalCanvasSize.height() / 4) * 3;
            flakeSpeedY = 0;
            flakeSpeedX = (random.nextFloat() * 10) - 5;
        } else if (Androids.currentSettings.getPhysicsType() == 6) {
            // Type 6 moves at a constant velocity in any direction, with each component from −5 to
            // 5.
            flakeSpeedY = (random.nextFloat() * 10) - 5;
            flakeSpeedX = (random.nextFloat() * 10) - 5;
        } else if (Androids.currentSettings.getPhysicsType() == 7) {
            // changeY is the deceleration that updateFlake subtracts from the upward speed each
            // frame.
            changeY = 0.1f;
            flakeSpeedY = 5f + random.nextFloat() * 5;
            flakeSpeedX = (random.nextFloat() * 4) -2f;
        } else if (Androids.currentSettings.getPhysicsType() == 11) {
            // Type 11 gets a random phase and swing radii, both scaled by (1 + flake speed). Flake
            // speed 1 gives radiusY from 25 to 50 and radiusX from 75 to 187.5 pixels, and a phase
            // step of 0.01 to 0.02 radians per unit of flake speed.
            theta = (float) (random.nextDouble() * 3.1416f * 2);
            radiusY = random.nextFloat() * 50 + 50;
            radiusX = random.nextFloat() * 75 + 50;
            radiusY = radiusY * (1 + Androids.currentSettings.getFlakeSpeed()) * 0.25f;
            radiusX = radiusX * (1 + Androids.currentSettings.getFlakeSpeed()) * 0.75f;
            rotationSpeed = random.nextFloat() * 0.01f + 0.01f;
            flakeSpeedX = flakeSpeedX * 0.5f;
            flakeSpeedY = random.nextFloat() * 1 + 1;
        }
    }

    /*
        Updaters
     */

    public void updateFlake(Canvas canvas, Random random, Resources res, float xOff) {
        // Update colours //
        switch (effectMode) {
            // Mode 0 keeps the colour and alpha set at start. Every colour step here runs before
            // the move below, and a mode outside 0–6 leaves the paint alone.
            case 0:
                break;
            case 1:
                // The phase grows without bound here and in mode 3; cos keeps the result periodic.
                effectTheta += effectSpeed;
                basePaint.setAlpha((int) (FloatMath.cos(effectTheta) * effectIntensity + effectOffset));
                break;
            case 2:
                effectTheta += effectSpeed;
                // Restarting at 0 instead of wrapping makes a one-way fade: from the peak at phase
                // 0 down to the minimum near π, then an instant return to the peak.
                if (effectTheta > 3.1416f) effectTheta = 0f;
                basePaint.setAlpha((int) (FloatMath.cos(effectTheta) * effectIntensity + effectOffset));
                break;
            case 3:
                effectTheta += effectSpeed;
                // Each channel is cos × amplitude + centre, truncated to int. With an intensity
                // setting of 1 the colour runs between the preference colour and nearly white.
                basePaint.setColor(Color.argb(
                        (int) (FloatMath.cos(effectTheta) * effectIntensityAlpha + effectOffsetAlpha),
                        (int) (FloatMath.cos(effectTheta) * effectIntensityRed + effectOffsetRed),
                        (int) (FloatMath.cos(effectTheta) * effectIntensityGreen + effectOffsetGreen),
                        (int) (FloatMath.cos(effectTheta) * effectIntensityBlue + effectOffsetBlue)));
                break;
            case 4:
                effectTheta += effectSpeed;
                // Same one-way restart as mode 2, applied to all four channels.
                if (effectTheta > 3.1416f) effectTheta = 0f;
                basePaint.setColor(Color.argb(
                        (int) (FloatMath.cos(effectTheta) * effectIntensityAlpha + effectOffsetAlpha),
                        (int) (FloatMath.cos(effectTheta) * effectIntensityRed + effectOffsetRed),
                        (int) (FloatMath.cos(effectTheta) * effectIntensityGreen + effectOffsetGreen),
                        (int) (FloatMath.cos(effectTheta) * effectIntensityBlue + effectOffsetBlue)));
                break;
            case 5:
                effectTheta += effectSpeed;
                // At the end of each full cycle the phase restarts and a new target is drawn. The
                // centre becomes the float midpoint between the colour shown last frame and the
                // new target, and the amplitude is centre − target. Phase 0 therefore reproduces
                // the current colour and phase π reaches the target, so the change stays smooth.
                // The sign is the reverse of the one used in initialiseFlakeColours.
                if (effectTheta > 6.2832f) {
                    effectTheta = 0f;
                    effectTargetColor = getRandomColourFromIntensity(random);
                    effectTargetPaint.setColor(effectTargetColor);
                    effectOffsetRed = (((float)Color.red(basePaint.getColor()) + Color.red(effectTargetPaint.getColor())) / 2);
                    effectOffsetGreen = (((float)Color.green(basePaint.getColor()) + Color.green(effectTargetPaint.getColor())) / 2);
                    effectOffsetBlue = (((float)Color.blue(basePaint.getColor()) + Color.blue(effectTargetPaint.getColor())) / 2);
                    effectIntensityRed = effectOffsetRed - Color.red(effectTargetPaint.getColor());
                    effectIntensityGreen = effectOffsetGreen - Color.green(effectTargetPaint.getColor());
                    effectIntensityBlue = effectOffsetBlue - Color.blue(effectTargetPaint.getColor());
                }
                // Alpha stays fixed at baseAlpha in this mode; only red, green and blue move.
                basePaint.setColor(Color.argb(baseAlpha,(int) (FloatMath.cos(effectTheta) * effectIntensityRed + effectOffsetRed),(int) (FloatMath.cos(effectTheta) * effectIntensityGreen + effectOffsetGreen),(int) (FloatMath.cos(effectTheta) * effectIntensityBlue + effectOffsetBlue)));
                break;
            case 6:
                effectTheta += effectSpeed;
                // Each half cycle draws both a new start colour and a new target colour. The flake
                // runs from one random colour at phase 0 to another at π, then switches to an
                // unrelated colour.
                if (effectTheta > 3.1416f) {
                    effectTheta = 0f;
                    effectTargetColor = getRandomColourFromIntensity(random);
                    effectTargetPaint.setColor(effectTargetColor);
                    effectOldColor = getRandomColourFromIntensity(random);
                    effectOldPaint.setColor(effectOldColor);
                    effectOffsetRed = (((float)Color.red(effectOldPaint.getColor()) + Color.red(effectTargetPaint.getColor())) / 2);
                    effectOffsetGreen = (((float)Color.green(effectOldPaint.getColor()) + Color.green(effectTargetPaint.getColor())) / 2);
                    effectOffsetBlue = (((float)Color.blue(effectOldPaint.getColor()) + Color.blue(effectTargetPaint.getColor())) / 2);
                    effectIntensityRed = effectOffsetRed - Color.red(effectTargetPaint.getColor());
                    effectIntensityGreen = effectOffsetGreen - Color.green(effectTargetPaint.getColor());
                    effectIntensityBlue = effectOffsetBlue - Color.blue(effectTargetPaint.getColor());
                }
                basePaint.setColor(Color.argb(baseAlpha,(int) (FloatMath.cos(effectTheta) * effectIntensityRed + effectOffsetRed),(int) (FloatMath.cos(effectTheta) * effectIntensityGreen + effectOffsetGreen),(int) (FloatMath.cos(effectTheta) * effectIntensityBlue + effectOffsetBlue)));
                break;
            default:
                break;
		}

        // Update physics //
        switch (Androids.currentSettings.getPhysicsType()) {

            // The physics type is read from settings every frame, whereas the velocities come from
            // initialiseFlakePhysics. A type without a case here, such as 8, leaves the flake
            // unmoved and undrawn.
            case 1:
                // Normal snow
                changeY = (random.nextFloat() * 0.4f) - 0.2f;
                // These two checks keep the vertical speed's random walk roughly within 1 to 5:
                // above 5 it may only slow down, and below 1 it may only speed up. A flake that
                // starts at 4 to 9 therefore slows toward 5.
                if (flakeSpeedY > 5 && changeY > 0) changeY = 0;
                if (flakeSpeedY < 1 && changeY < 0) changeY = 0;
                flakeSpeedY += changeY;
                flakeSpeedX += (random.nextFloat() - 0.5f) * 0.4f;
                // Damping only acts above 2 pixels per step, so below that the random walk and
                // scrollSpeed move the speed freely.
                if (Math.abs(flakeSpeedX) > 2) {
                    flakeSpeedX = flakeSpeedX * 0.96F;
                }
                flakeSpeedX += scrollSpeed;
                // Positions move by speed times the flake-speed setting. xOff is added only when
                // drawing, so the stored position and the wrapping ignore it.
                flakeY += flakeSpeedY * Androids.currentSettings.getFlakeSpeed();
                flakeX += flakeSpeedX * Androids.currentSettings.getFlakeSpeed();
                // Wrapping uses the flake's own size, so the flake reappears just beyond the
                // opposite edge instead of popping in on screen.
                if (flakeX > Androids.globalCanvasSize.width()) {
                    flakeX = -actualFlakeSize.x;
                }
                if (flakeX < -actualFlakeSize.x) {
                    flakeX = Androids.globalCanvasSize.width();
                }
                if (flakeY < -actualFlakeSize.y) flakeY = Androids.globalCanvasSize.height();
                // Falling off the bottom respawns the flake at the top with reduced sideways speed
                // and a fresh fall speed of 4 to 8.
                if (flakeY > Androids.globalCanvasSize.height()) {
                    flakeY = -actualFlakeSize.y;
                    flakeSpeedX = flakeSpeedX * 0.7f;
                    flakeSpeedY = 4f + random.nextFloat() * 4f;
                }
                // flakeImage holds only alpha, so the canvas fills it with basePaint's colour;
                // this is how the colour effects tint the flake.
                canvas.drawBitmap(flakeImage, flakeX + xOff, flakeY, basePaint);
                break;

            case 2:
                // Snow drifting upwards
                changeY = (random.nextFloat() * 0.4f) - 0.2f;
                if (flakeSpeedY > 5 && changeY > 0) changeY = 0;
                if (flakeSpeedY < 1 && changeY < 0) changeY = 0;
                flakeSpeedY += changeY;
                flakeSpeedX += (random.nextFloat() - 0.5f) * 0.45f;
                if (Math.abs(flakeSpeedX) > 3) flakeSpeedX = flakeSpeedX * 0.97f;
                flakeSpeedX += scrollSpeed;
                // Subtracting moves the flake up, and it wraps from above the top back to the
                // bottom. The bottom branch below catches flakes that were placed under the canvas
                // at start.
                flakeY -= flakeSpeedY * Androids.currentSettings.getFlakeSpeed();
                flakeX += flakeSpeedX * Androids.currentSettings.getFlakeSpeed();
                if (flakeX > Androids.globalCanvasSize.width()) flakeX = -actualFlakeSize.x;
                if (flakeX < -actualFlakeSize.x) flakeX = Androids.globalCanvasSize.width();
                if (flakeY < -actualFlakeSize.y) flakeY = Androids.globalCanvasSize.height();
                if (flakeY > Androids.globalCanvasSize.height()) {
                    flakeY = -actualFlakeSize.y;
                    flakeSpeedX = flakeSpeedX * 0.75f;
                    flakeSpeedY = 4f + random.nextFloat() * 4f;
                }
                canvas.drawBitmap(flakeImage, flakeX + xOff, flakeY, basePaint);
                break;

            case 3:
                // Snow with wind
                changeY = (random.nextFloat() * 0.2f) - 0.1f;
                if (flakeSpeedY > 5 && changeY > 0) changeY = 0;
                if (flakeSpeedY < 1 && changeY < 0) changeY = 0;
                flakeSpeedY += changeY;
                flakeSpeedX += (random.nextFloat() - 0.5f) * 0.25f;
                if (Math.abs(flakeSpeedX) > 3) flakeSpeedX = flakeSpeedX * 0.97f;
                flakeSpeedX += scrollSpeed;
                // windFactor scales the wind by the fraction of the height already fallen, so the
                // total push grows from windSpeed at the top to twice windSpeed at the bottom.
                // Example: windSpeed −4 halfway down adds −2 + −4 = −6 to the step before the
                // flake-speed multiplier.
                windFactor = flakeY / Androids.globalCanvasSize.height();
                windFactor = windFactor * windSpeed;
                flakeX += (flakeSpeedX + (windFactor) + windSpeed) * Androids.currentSettings.getFlakeSpeed();
                flakeY += flakeSpeedY * Androids.currentSettings.getFlakeSpeed();
                if (flakeX > Androids.globalCanvasSize.width()) flakeX = -actualFlakeSize.x;
                if (flakeX < -actualFlakeSize.x) flakeX = Androids.globalCanvasSize.width();
                if (flakeY < -actualFlakeSize.y) flakeY = Androids.globalCanvasSize.height();
                if (flakeY > Androids.globalCanvasSize.height()) {
                    flakeY = -actualFlakeSize.y;
                    flakeSpeedX = flakeSpeedX * 0.5f;
                    flakeSpeedY = 4f + random.nextFloat() * 5f;
                }
                canvas.drawBitmap(flakeImage, flakeX + xOff, flakeY, basePaint);
                break;

            case 4:
                // Snow with wind opposite to 3
                changeY = (random.nextFloat() * 0.2f) - 0.1f;
                if (flakeSpeedY > 5 && changeY > 0) changeY = 0;
                if (flakeSpeedY < 1 && changeY < 0) changeY = 0;
                flakeSpeedY += changeY;
                flakeSpeedX += (random.nextFloat() - 0.5f) * 0.25f;
                if (Math.abs(flakeSpeedX) > 3) flakeSpeedX = flakeSpeedX * 0.97f;
                flakeSpeedX += scrollSpeed;
                // Same wind rule as type 3; only the sign of windSpeed chosen at start differs.
                windFactor = flakeY / Androids.globalCanvasSize.height();
                windFactor = windFactor * windSpeed;
                flakeX += (flakeSpeedX + (windFactor) + windSpeed) * Androids.currentSettings.getFlakeSpeed();
                flakeY += flakeSpeedY * Androids.currentSettings.getFlakeSpeed();
                if (flakeX > Androids.globalCanvasSize.width()) flakeX = -actualFlakeSize.x;
                if (flakeX < -actualFlakeSize.x) flakeX = Androids.globalCanvasSize.width();
                if (flakeY < -actualFlakeSize.y) flakeY = Androids.globalCanvasSize.height();
                if (flakeY > Androids.globalCanvasSize.height()) {
                    flakeY = -actualFlakeSize.y;
                    flakeSpeedX = flakeSpeedX * 0.5f;
                    flakeSpeedY = 4f + random.nextFloat() * 5f;
                }
                canvas.drawBitmap(flakeImage, flakeX + xOff, flakeY, basePaint);
                break;

            case 5:
                // Bouncing flakes: changeY pulls each one down, and it bounces off the sides and
                // the bottom, so it rises back to about the height it started from.
                flakeSpeedY += changeY;
                flakeX += flakeSpeedX * Androids.currentSettings.getFlakeSpeed();
                flakeY += flakeSpeedY * Androids.currentSettings.getFlakeSpeed();
                // Clamping before reversing keeps a fast flake from staying outside the wall and
                // reversing again on the next frame.
                if (flakeX < 0 || flakeX > Androids.globalCanvasSize.width() - actualFlakeSize.x) {
                    flakeX = Math.max(0, Math.min(flakeX, Androids.globalCanvasSize.width() - actualFlakeSize.x));
                    flakeSpeedX = -flakeSpeedX;
                }
                if (flakeY > Androids.globalCanvasSize.height() - actualFlakeSize.y) {
                    flakeY = Androids.globalCanvasSize.height() - actualFlakeSize.y;
                    // Using abs rather than plain negation guarantees upward motion even if the
                    // flake is still below the floor on the next step.
                    flakeSpeedY = -Math.abs(flakeSpeedY);
                }
                canvas.drawBitmap(flakeImage, flakeX + xOff, flakeY, basePaint);
                break;

            case 6:
                // Straight-line motion in a random direction
                flakeX += flakeSpeedX * Androids.currentSettings.getFlakeSpeed();
                flakeY += flakeSpeedY * Androids.currentSettings.getFlakeSpeed();
                if (flakeX > Androids.globalCanvasSize.width()) flakeX = -actualFlakeSize.x;
                if (flakeX < -actualFlakeSize.x) flakeX = Androids.globalCanvasSize.width();
                if (flakeY < -actualFlakeSize.y) flakeY = Androids.globalCanvasSize.height();
                if (flakeY > Androids.globalCanvasSize.height()) flakeY = -actualFlakeSize.y;
                canvas.drawBitmap(flakeImage, flakeX + xOff, flakeY, basePaint);
                break;

            case 7:
                // Rising flakes with normal sway
                flakeSpeedY -= changeY;
                if (flakeSpeedY < -0.5f * Androids.currentSettings.getFlakeSpeed()) flakeSpeedY = 10f + random.nextFloat() * 5 * Androids.currentSettings.getFlakeSpeed();
                flakeSpeedX += (random.nextFloat() - 0.5f) * 0.5f;
                if (Math.abs(flakeSpeedX) > 3) flakeSpeedX = flakeSpeedX * 0.97f;
                flakeSpeedX += scrollSpeed;
                flakeX += flakeSpeedX * Androids.currentSettings.getFlakeSpeed();
                flakeY -= flakeSpeedY * Androids.currentSettings.getFlakeSpeed();
                if (flakeX > Androids.globalCanvasSize.width()) flakeX = -actualFlakeSize.x;
                if (flakeX < -actualFlakeSize.x) flakeX = Androids.globalCanvasSize.width();
                if (flakeY < -actualFlakeSize.y) flakeY = Androids.globalCanvasSize.height();
                if (flakeY > Androids.globalCanvasSize.height()) flakeY = -actualFlakeSize.y;
                canvas.drawBitmap(flakeImage, flakeX + xOff, flakeY, basePaint);
                break;

            case 11:
                // Falling flakes with periodic sway
                changeY = (random.nextFloat() * 0.1f) - 0.05f;
                if (flakeSpeedY > 2 && changeY > 0) changeY = 0;
                if (flakeSpeedY < 1 && changeY < 0) changeY = 0;
                flakeSpeedY += changeY;
                flakeSpeedX += (random.nextFloat() - 0.5f) * 0.25f;
                if (Math.abs(flakeSpeedX) > 2) flakeSpeedX = flakeSpeedX * 0.97f;
                flakeSpeedX += scrollSpeed;
                theta = theta + (rotationSpeed * Androids.currentSettings.getFlakeSpeed());
                flakeY += flakeSpeedY * Androids.currentSettings.getFlakeSpeed();
                flakeX += flakeSpeedX * Androids.currentSettings.getFlakeSpeed();
                // The edge tests compare the drawn position (stored position plus the swing
                // offset) with the canvas. The wrap happens when the visible image leaves the
                // screen, and the new stored position puts the image just beyond the opposite
                // edge.
                if (flakeX > Androids.globalCanvasSize.width() - FloatMath.sin(theta) * radiusX) flakeX = -actualFlakeSize.x - FloatMath.sin(theta) * radiusX;
                if (flakeX < -actualFlakeSize.x - FloatMath.sin(theta) * radiusX) flakeX = Androids.globalCanvasSize.width() - FloatMath.sin(theta) * radiusX;
                if (flakeY < -actualFlakeSize.y - ((FloatMath.cos(theta * 2) * radiusY))) flakeY = Androids.globalCanvasSize.height() - FloatMath.cos(theta * 2) * radiusY;
                if (flakeY > Androids.globalCanvasSize.height() - (FloatMath.cos(theta * 2) * radiusY)) {
                    flakeY = -actualFlakeSize.y - FloatMath.cos(theta * 2) * radiusY;
                    flakeSpeedX = flakeSpeedX * 0.5f;
                    flakeSpeedY = random.nextFloat() * 1 + 1;
                }
                // The drawn offset is (sin θ × radiusX, cos 2θ × radiusY). Since cos 2θ = 1 − 2
                // sin²θ, the image swings back and forth along a U-shaped arc, lowest in the
                // middle and highest at both ends, like a pendulum around the stored falling
                // point.
                canvas.drawBitmap(flakeImage, flakeX + xOff +(FloatMath.sin(theta) * radiusX), flakeY +(FloatMath.cos(theta * 2) * radiusY), basePaint);
                break;
        }
    }

    /**
     * Chooses a drawable from one of the selected shape families, scales and possibly rotates it,
     * records its final size and keeps only its alpha channel.
     */
    public void generateFlakeGraphics(Random random, Resources res) {
        boolean canRotate = false;
        boolean isBitmapVariable = false;
        // Example: min size 0.5, max size 2 and a random draw of 0.4 give (0.5 + 0.2) × 2 × 0.5 =
        // 0.7, before the family multiplier.
        flakeScale = ((Androids.currentSettings.getMinSize() + random.nextFloat() * 0.5f) * (Androids.currentSettings.getMaxSize()))*0.5f;
        String[] shape_types = ListPreferenceMultiSelect.parseStoredValue(Androids.currentSettings.getSnowType());
        // This default image is kept when the stored selection parses to null or holds a type
        // string not handled below.
        Bitmap flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.android06);

        if(shape_types != null) {

            // One selected family is picked uniformly for each flake, so a mixed selection gives a
            // mixed snowfall; an empty array would make nextInt throw.
            String type = shape_types[random.nextInt(shape_types.length)];

            if (type.equals("6")) {
                switch (random.nextInt(6)) {

                    case 0:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.android01);
                    break;

                    case 1:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.android02);
                    break;

                    case 2:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.android03);
                    break;

                    case 3:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.android04);
                    break;

                    case 4:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.android05);
                    break;

                    case 5:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.android06);
                    break;

                }

            } else if (type.equals("4")) {
                // Stars may rotate. star01 fills two of the four cases, so half of the star flakes
                // use it.
                canRotate = true;
                switch (random.nextInt(4)) {

                    case 0:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.star01);
                    break;

                    case 1:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.star02);
                    break;

                    case 2:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.star03);
                    break;

                    case 3:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.star01);
                    break;

                }

            } else if (type.equals("1")) {
                canRotate = true;
                // Family multipliers change the base scale: 0.75 here, 1.25 for type 3, and 0.5
                // for types 2 and 5.
                flakeScale = flakeScale * 0.75f;
                switch (random.nextInt(6)) {

                    case 0:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.flake01);
                    break;

                    case 1:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.flake02);
                    break;

                    case 2:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.flake03);
                    break;

                    case 3:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.flake04);
                    break;

                    case 4:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.flake05);
                    break;

                    case 5:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.flake06);
                    break;

                }

            } else if (type.equals("3")) {
                flakeScale = flakeScale * 1.25f;
                switch (random.nextInt(9)) {

                    case 0:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.xmas01);
                    break;

                    case 1:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.xmas02);
                    break;

                    case 2:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.xmas03);
                    break;

                    case 3:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.xmas04);
                    break;

                    case 4:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.xmas05);
                    break;

                    case 5:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.xmas06);
                    break;

                    case 6:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.xmas07);
                    break;

                    case 7:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.xmas08);
                    break;

                    case 8:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.xmas09);
                    break;

                }

            } else if (type.equals("2")) {
                // Variable bitmaps get slightly different x and y scales below; the realistic
                // family also rotates.
                isBitmapVariable = true;
                canRotate = true;
                flakeScale = flakeScale * 0.5f;
                switch (random.nextInt(9)) {

                    case 0:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.realistic01);
                    break;

                    case 1:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.realistic02);
                    break;

                    case 2:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.realistic03);
                    break;

                    case 3:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.realistic09);
                    break;

                    case 4:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.realistic05);
                    break;
                   
                    case 5:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.realistic11);
                    break;
                   
                    case 6:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.realistic12);
                    break;
                   
                    case 7:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.realistic15);
                    break;
                   
                    case 8:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.realistic17);
                    break;

                }
            } else if (type.equals("5")) {
                isBitmapVariable = true;
                flakeScale = flakeScale * 0.5f;
                switch (random.nextInt(5)) {

                    case 0:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.bubble01);
                    break;

                    case 1:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.bubble02);
                    break;
                   
                    case 2:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.bubble03);
                    break;
                   
                    case 3:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.bubble04);
                    break;
                   
                    case 4:
                    flakeImageTemp = BitmapFactory.decodeResource(res, R.drawable.bubble05);
                    break;

                }

            }

        }

        // Do Scale Factor
        Matrix matrix = new Matrix();
        // Independent factors in [0.95, 1.05) on each axis stretch the image slightly; flakeScale
        // 0.35 gives per-axis scales from 0.3325 to 0.3675.
        if(isBitmapVariable) {
            float xScale = flakeScale * (random.nextFloat()*0.1f+0.95f);
            float yScale = flakeScale * (random.nextFloat()*0.1f+0.95f);
            matrix.postScale(xScale,yScale);
        } else {
            matrix.postScale(flakeScale, flakeScale);
        }
        // Rotation is applied after scaling, by 0 to 359 whole degrees. createBitmap sizes the
        // result to the transformed bounds, so a rotated square image comes out larger than an
        // unrotated one.
        if (canRotate) matrix.postRotate(random.nextInt(360), flakeImageTemp.getWidth() * 0.5f, flakeImageTemp.getHeight() * 0.5f);
        flakeImage = Bitmap.createBitmap(flakeImageTemp, 0, 0, flakeImageTemp.getWidth(), flakeImageTemp.getHeight(), matrix, true);
        // The decoded source is released once the transformed copy exists, so it must not be used
        // after this line.
        flakeImageTemp.recycle();
        // The size is taken from the transformed bitmap before extractAlpha; placement and
        // wrapping rely on it.
        actualFlakeSize = new Point(flakeImage.getWidth(), flakeImage.getHeight());
        // extractAlpha returns a new bitmap that holds only alpha, which drawBitmap then fills
        // with the paint colour.
        flakeImage = flakeImage.extractAlpha();
    }



}
