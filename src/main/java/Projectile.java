/**
 * Simulates and draws one piece of a ten-slot triangular group that moves along a track path in
 * timed legs, can be sent into a ballistic flight and then lies where it landed. The constructor
 * turns kind into a slot offset and calls placeAt, which finds the path point and heading and
 * rotates that offset to match. update steps through rows of paramTable and, on reaching the
 * current target, calls updateTrack to aim at the previous path point. launch or throwAt switch
 * update to its flight branch, which ends by setting landed. The model array is static and shared.
 */
public final class Projectile {
    private static Model models[] = {
        null, null, null, null, null, null, null, null, null, null, null, null
    };
    /**
     * Indexed [type][row][field]: field 0 is the leg's duration, field 2 its travel length and
     * fields 3 to 5 the peak sway values written into state[3..5]. Even rows move; odd rows are
     * short legs with no travel, and only row 5 sways.
     */
    private static float paramTable[][][] = {
        {
        {0.8F, 0.0F, 2.0F, 20F, -10F, -10F
        }, {
            0.02F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F
        }, {
            0.6F, 0.0F, 1.4F, -15F, -10F, 8F
        }, {
            0.015F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F
        }, {
            0.6F, 0.0F, 1.5F, 16F, -12F, -8F
        }, {
            0.03F, 0.0F, 0.0F, 0.0F, 3F, 0.0F
        }, {
            0.7F, 0.0F, 1.6F, -22F, 8F, 10F
        }, {
            0.01F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F
        }
        }, {
        {
            0.8F, 0.0F, 2.0F, 20F, -5F, 10F
        }, {
            0.02F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F
        }, {
            0.6F, 0.0F, 1.4F, -15F, -1F, -8F
        }, {
            0.015F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F
        }, {
            0.6F, 0.0F, 1.5F, 15F, -12F, -8F
        }, {
            0.03F, 0.0F, 0.0F, 0.0F, 3F, 0.0F
        }, {
            0.7F, 0.0F, 1.6F, -20F, 8F, 2F
        }, {
            0.01F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F
        }
        }, {
        {
            0.8F, 0.0F, 2.0F, 15F, 6F, -5F
        }, {
            0.02F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F
        }, {
            0.6F, 0.0F, 1.4F, -15F, -6F, -3F
        }, {
            0.015F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F
        }, {
            0.6F, 0.0F, 1.5F, 18F, -12F, -8F
        }, {
            0.03F, 0.0F, 0.0F, 0.0F, 3F, 0.0F
        }, {
            0.7F, 0.0F, 1.6F, -15F, 5F, 4F
        }, {
            0.01F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F
        }
        }, {
        {
            0.8F, 0.0F, 2.0F, 22F, -15F, 7F
        }, {
            0.02F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F
        }, {
            0.6F, 0.0F, 1.4F, -20F, 10F, 13F
        }, {
            0.015F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F
        }, {
            0.6F, 0.0F, 1.5F, 5F, -12F, -8F
        }, {
            0.03F, 0.0F, 0.0F, 0.0F, 3F, 0.0F
        }, {
            0.7F, 0.0F, 1.6F, -15F, -8F, 16F
        }, {
            0.01F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F
        }
        }
    };
    private float posX;
    private float posY;
    private float depth;
    private int variant;
    /**
     * state[1..2] hold the start point of the current leg and state[3..5] the sway angles used in
     * render; params holds a copy of the current row, with params[0] counting down.
     */
    private float state[];
    private float params[];
    private float targetX;
    private float targetY;
    private float prevX;
    private float prevY;
    /**
     * segIndex and subIndex name the current path point; subIndex runs 2, 1, 0 and then wraps to 2
     * of the previous segment.
     */
    private int segIndex;
    private int subIndex;
    private static Vec2 scratch = new Vec2();
    private int type;
    private static Vec2 upVector = new Vec2(0.0F, -1F);
    private float rotX;
    private float rotY;
    private float offsetX;
    private float offsetY;
    private TileMap track;
    private Vec2 tangent;
    private float angle;
    private Vec2 velocity;
    private float timeLeft;
    private float maxTime;
    private float pitch;
    private float yaw;
    private float spin;
    private float force;
    private Quat ground;
    /**
     * Set when a flight ends; update then does nothing until placeAt with reset clears it.
     */
    private boolean landed;
    private Point trail;
    private float randomVel[];
    private int animFrame;
    private boolean hidden;

    public Projectile(int kind, int segIndex, int unused, int type, TileMap track) 
    {
        variant = 0;
        state = (new float[]{
            0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F
        });
        params = (new float[]{
            0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F
        });
        this.segIndex = 0;
        subIndex = 0;
        this.type = 0;
        angle = 0.0F;
        velocity = null;
        timeLeft = 0.0F;
        maxTime = 0.0F;
        pitch = 0.0F;
        yaw = 0.0F;
        spin = 0.0F;
        force = 0.0F;
        landed = false;
        trail = null;
        randomVel = (new float[]{
            0.0F, 0.0F, 0.0F
        });
        animFrame = 0;
        hidden = false;
        // These models are shared by every instance and loaded once. The texture choice follows
        // GameSettings.retryCount at that first moment only.
        if(models[0] == null)
        {
            models[0] = ResourceManager.instance.loadModelCached("/models/zl2f", GameSettings.retryCount >= 2 ? "/tex/z1.png" : "/tex/z1_l.png", true);
            models[1] = ResourceManager.instance.loadModelCached("/models/zl2f", GameSettings.retryCount >= 2 ? "/tex/z2.png" : "/tex/z2_l.png", true);
            models[2] = ResourceManager.instance.loadModelCached("/models/zl2f", GameSettings.retryCount >= 2 ? "/tex/z3.png" : "/tex/z3_l.png", true);
            models[3] = ResourceManager.instance.loadModelCached("/models/zl2f", GameSettings.retryCount >= 2 ? "/tex/z4.png" : "/tex/z4_l.png", true);
            // proMode is forced true only while models 4 to 7 load and is restored afterwards, so
            // other code sees its previous value.
            boolean oldMode = GameSettings.proMode;
            GameSettings.proMode = true;
            models[4] = ResourceManager.instance.loadModelCached("/models/zl", GameSettings.retryCount >= 2 ? "/tex/z1.png" : "/tex/z1_l.png", true);
            models[5] = ResourceManager.instance.loadModelCached("/models/zl2", GameSettings.retryCount >= 2 ? "/tex/z2.png" : "/tex/z2_l.png", true);
            models[6] = ResourceManager.instance.loadModelCached("/models/zl3", GameSettings.retryCount >= 2 ? "/tex/z3.png" : "/tex/z3_l.png", true);
            models[7] = ResourceManager.instance.loadModelCached("/models/zl4", GameSettings.retryCount >= 2 ? "/tex/z4.png" : "/tex/z4_l.png", true);
            GameSettings.proMode = oldMode;
        }
        ground = new Quat();

        float gridX = 0.0F;
        float gridY = 0.0F;

        // Slots form rows of 1, 2, 3 and 4: rows step 1.733 in y and columns 2 in x, so neighbours
        // in adjacent rows are 2 apart (dx 1, dy 1.733). Kinds outside 1 to 10 share the last row
        // at column 0.
        if (kind == 1)
            gridY = 0.0F;
        else
        if (kind == 2 || kind == 3)
            gridY = 1.733F;
        else
        if (kind == 4 || kind == 5 || kind == 6)
            gridY = 3.466F;
        else
            gridY = 5.1990004F;

        if (kind == 2)
            gridX = -1F;
        else
        if (kind == 3)
            gridX = 1.0F;
        else
        if (kind == 4)
            gridX = -2F;
        else
        if (kind == 6)
            gridX = 2.0F;
        else
        if (kind == 7)
            gridX = -3F;
        else
        if (kind == 8)
            gridX = -1F;
        else
        if (kind == 9)
            gridX = 1.0F;
        else
        if (kind == 10)
            gridX = 3F;

        // Doubling gives a spacing of 4 units; rotX and rotY stay unrotated until placeAt turns
        // them by the path heading.
        offsetX = gridX * 2.0F;
        offsetY = gridY * 2.0F;
        rotX = offsetX;
        rotY = offsetY;
        tangent = new Vec2();
        this.track = track;
        placeAt(segIndex, 1, type, true);
    }

    public final boolean isFinished()
    {
        // True while airborne or after landing, unless placeAt has hidden the piece.
        return (isInFlight() || landed) && !hidden;
    }

    public final boolean isHidden()
    {
        return hidden;
    }

    public final float getY()
    {
        return posY;
    }

    public final void holdFrame()
    {
        // Adds 4 to the model index in render, switching from models 0-3 to 4-7.
        animFrame = 4;
    }

    public final void releaseFrame()
    {
        animFrame = 0;
    }

    public final void placeAt(int segIndex, int subIndex, int type, boolean reset)
    {
        this.type = type;
        this.segIndex = segIndex;
        this.subIndex = subIndex;
        Vec2 basePos = new Vec2();
        // track.draw writes the point for a segment and sub-index into basePos; the second call,
        // after stepping back, gives the neighbouring point, and their difference is the path
        // direction.
        track.draw(basePos, this.segIndex, this.subIndex);
        float startX = basePos.getX();
        float startY = basePos.getY();

        this.subIndex--;
        if (this.subIndex < 0) {
            this.subIndex = 2;
            this.segIndex--;
        }

        track.draw(basePos, this.segIndex, this.subIndex);
        float endX = basePos.getX();
        float endY = basePos.getY();
        tangent.setX(endX - startX);
        tangent.setY(endY - startY);
        // solveAngle returns acos of the dot with (0, -1), 0 to 180 degrees, and the sign flips
        // when the path goes toward smaller x. Example: direction (1, 0) gives dot 0, so 90
        // degrees, kept positive.
        float desiredAngle = Vec2.dot(Projectile.upVector, tangent);
        double heading = Projectile.solveAngle(desiredAngle);
        angle = (float)(heading * 180D / 3.141592653589793D);
        if (startX > endX)
            angle = -angle;
        tangent.setX(offsetX);
        tangent.setY(offsetY);
        tangent.rotate(angle);
        rotX = tangent.getX();
        rotY = tangent.getY();

        // A reset clears the flight state; placing without reset after a landing hides the piece
        // instead, so render skips it.
        if (reset) {
            pitch = 0.0F;
            timeLeft = 0.0F;
            yaw = 0.0F;
            spin = 0.0F;
            landed = false;
            hidden = false;
        } else if (landed) {
            hidden = true;
        }

        float worldX = startX + rotX;
        // Each segment lies trackWidth further along y, so segment 3 adds 3 * trackWidth.
        float worldY = startY + this.segIndex * Track.trackWidth + rotY;
        posX = worldX;
        posY = worldY;
        state[1] = posX;
        state[2] = posY;

        float targetX = basePos.getX();
        float targetY = basePos.getY() + this.segIndex * Track.trackWidth;
        // moveToward and updateTrack set the target from path points before updateAngle aims
        // tangent at it, so this order is needed.
        moveToward(targetX, targetY);
        updateTrack();
        updateAngle();
    }

    private void updateTrack()
    {
        Vec2 basePos = new Vec2();

        subIndex--;
        if (subIndex < 0) {
            subIndex = 2;
            segIndex--;
        }

        track.draw(basePos, segIndex, subIndex);
        float targetX = basePos.getX();
        float targetY = basePos.getY() + segIndex * Track.trackWidth;
        moveToward(targetX, targetY);
    }

    private void moveToward(float x, float y)
    {
        // The heading runs from the previously remembered point to the new one; the target is that
        // previous point plus the rotated slot offset, and only then is the new point stored, so
        // the target lags one point behind.
        Vec2 delta = new Vec2(x - prevX, y - prevY);
        float desiredAngle = Vec2.dot(Projectile.upVector, delta);
        double heading = Projectile.solveAngle(desiredAngle);
        float angleDeg = (float)(heading * 180D / 3.141592653589793D);
        if (prevX > x)
            angleDeg = -angleDeg;
        delta.setX(offsetX);
        delta.setY(offsetY);
        delta.rotate(angleDeg);
        rotX = delta.getX();
        rotY = delta.getY();
        targetX = prevX + rotX;
        targetY = prevY + rotY;
        prevX = x;
        prevY = y;
    }

    // Newton's method for asin(target), returned as the complementary angle, i.e. acos(target).
    private static double solveAngle(double target)
    {
        double guess = target;
        do {
            // Each Newton step divides the sine error by its derivative cos; the loop stops once
            // the error is at most 1e-7. For target 0 the first guess already fits and the result
            // is pi/2.
            double diff = (Math.sin(guess) - target) / Math.cos(guess);
            guess -= diff;
        } while (Math.abs(Math.sin(guess) - target) > 1.0000000000000001E-07D);
        guess = (guess - 3.1415926535897931D / 2D) * -1D;
        return guess;
    }

    private void updateAngle()
    {
        // The tangent points from the position to the target and is normalized for the angle, then
        // scaled to the leg length params[2]; update moves along it.
        tangent.setX(targetX - posX);
        tangent.setY(targetY - posY);
        tangent.normalize();
        float dot = Vec2.dot(Projectile.upVector, tangent);
        double heading = solveAngle(dot);
        angle = (float)(heading * 180D / 3.141592653589793D);
        if (posX > targetX)
            angle = -angle;
        tangent.scale(params[2]);
    }

    public final void randomizeParams()
    {
        // The walk starts on one of rows 0-3. variant is later advanced and read modulo the 8 rows
        // of the type, so the row index stays inside them.
        variant = DR.rand.nextInt(paramTable.length);
        // Fields 1 and 2 are skipped so the leg start kept in state survives.
        for(int i = 0; i < state.length; i++)
            if(i != 1 && i != 2)
            {
                state[i] = 0.0F;
                params[i] = paramTable[type][variant][i];
            }

        state[0] = DR.rand.nextFloat() * params[0];
    }

    public final boolean throwAt(Projectile other)
    {
        return launch(other.ground, other.timeLeft, 1.6F, -other.force);
    }

    public final boolean launch(Quat surface, float timeLeft, float speed, float spinForce)
    {
        scratch.set(posX, posY);
        // A null from intersect means no launch: the method returns false and changes nothing.
        Vec2 delta = surface.intersect(scratch, speed);
        if(delta != null)
        {
            delta.subtract(scratch, delta);
            // Each axis gets jitter in (-0.05, 0.05] before normalizing, and each spin rate below
            // lies within half of spinForce on either side of zero.
            delta.add((0.5F - DR.rand.nextFloat()) * 0.1F, (0.5F - DR.rand.nextFloat()) * 0.1F);
            delta.normalize();
            velocity = delta;
            for(int i = 0; i < 3; i++)
                randomVel[i] = spinForce * (0.5F - DR.rand.nextFloat());

            float dot = Vec2.dot(Projectile.upVector, delta);
            double heading = solveAngle(dot);
            float angleDeg = (float)(heading * 180D / 3.141592653589793D);
            if(delta.getX() < 0.0F)
                angleDeg = -angleDeg;
            yaw = angleDeg;
            this.timeLeft = timeLeft;
            maxTime = this.timeLeft;
            force = spinForce;
            return true;
        }

        return false;
    }

    public final boolean isInFlight()
    {
        return timeLeft > 0.0F;
    }

    public final void update(float dt)
    {
        if(landed)
            return;
        if(timeLeft <= 0.0F)
        {
            // Progress 1 - params[0] / duration rises from 0 to 1 over the leg. Example: duration
            // 0.8 and length 2 with 0.4 left gives 0.5, so the piece sits 1 unit along tangent
            // from the leg start, and for type 0 row 0 state[3] is 20 * sin(pi/2) = 20.
            posX = state[1] + tangent.getX() * (1.0F - params[0] / paramTable[type][variant % paramTable[type].length][0]);
            posY = state[2] + tangent.getY() * (1.0F - params[0] / paramTable[type][variant % paramTable[type].length][0]);
            // Within 0.1 of the target on both axes, the previous path point becomes the new
            // target.
            if(Math.abs(posX - targetX) < 0.1F && Math.abs(posY - targetY) < 0.1F)
                updateTrack();
            for(int i = 3; i < state.length; i++)
                state[i] = params[i] * (float)Math.sin((1.0F - params[0] / paramTable[type][variant % paramTable[type].length][0]) * 3.141592653589793D);

            params[0] -= dt;
            // When the leg's time runs out, its end position becomes the next start, and the next
            // row, taken modulo 8, is loaded and aimed.
            if(params[0] < 0.0F)
            {
                state[1] = posX;
                state[2] = posY;
                variant++;
                for(int i = 0; i < state.length; i++)
                    params[i] = paramTable[type][variant % paramTable[type].length][i];

                updateAngle();
            }
        } else
        {
            // Flight runs at twice the frame time; sway angles 4 and 5 decay by 20 per unit of dt
            // and stop at zero, while force falls by dt per call.
            float flightDt = dt * 2.0F;
            state[5] -= flightDt * 10F;
            state[4] -= flightDt * 10F;
            spin += force * flightDt * 40F;
            force -= flightDt * 0.5F;
            if(state[4] < 0.0F)
                state[4] = 0.0F;
            if(state[5] < 0.0F)
                state[5] = 0.0F;
            // The step scales with the remaining time, so the piece slows as it nears landing.
            float dx = velocity.getX() * timeLeft * flightDt / 0.096F;
            float dy = velocity.getY() * timeLeft * flightDt / 0.096F;
            ground.sweep(posX, posY, posX + dx, posY + dy);
            posX += dx;
            posY += dy;
            // depth follows a half sine: 0 at launch, -maxTime halfway through and 0 again at
            // landing. pitch rises from 0 to 90 degrees and is about 63.6 halfway.
            depth = -maxTime * (float)Math.sin(timeLeft / maxTime * 3.141592653589793D);
            for(int i = 3; i < 6; i++)
                state[i] += randomVel[i - 3] * flightDt * 100F;

            pitch = 90F * (float)Math.sin((1.0F - timeLeft / maxTime) * 3.141592653589793D / 2D);
            timeLeft -= flightDt;
            if(timeLeft <= 0.0F)
            {
                timeLeft = 0.0F;
                state[1] = posX;
                state[2] = posY;
                depth = 0.0F;
                pitch = 90F;
                landed = true;
            }
        }
    }

    public final void render(Graphics2 g2d)
    {
        if (hidden)
            return;
        // The model object is shared by every projectile with the same index, so its whole
        // transform is set right before each draw; type picks among 0-3 and animFrame adds 4.
        models[type + animFrame].setRotation(yaw + spin, 0.0F, 0.0F, 1.0F);
        models[type + animFrame].rotate(-pitch, 1.0F, 0.0F, 0.0F);
        models[type + animFrame].rotate(state[3] + angle - yaw, 0.0F, 0.0F, 1.0F);
        models[type + animFrame].rotate(state[5], 0.0F, 1.0F, 0.0F);
        models[type + animFrame].rotate(state[4], 1.0F, 0.0F, 0.0F);
        models[type + animFrame].setTranslation(posX, posY, depth);
        models[type + animFrame].setScale(1.1F, 1.1F, 1.1F);
        g2d.draw(models[type + animFrame]);
    }
}
