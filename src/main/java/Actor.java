/*
 * Models one moving body in fixed-point world units, where a value >> 8 is a pixel and 2560 is one
 * map cell, carrying position, velocity, a target speed and effect flags. Direction changes are
 * made first and rescaleVelocity then turns speed, boost, drift and bumpTimer into the velocity's
 * length; many bounce methods end with that call. tickPhysics, chaseLeader, followRoute,
 * slideAlongVehicle and decelerate each advance the position for one frame in their own way.
 * edgeMask feeds bounceByMask and hitSide feeds reflectHit. Results pass through shared Game
 * fields (scratch, resultX, resultY) that are read straight away, and followers read the leader's
 * trail ring filled by recordHistory.
 */
import javax.microedition.lcdui.Graphics;

final class Actor {
    /**
     * state 0 is attached to a vehicle (attachTo), 1 moving freely, 4 following a route
     * (checkRouteTargets) and 8 exploded (markExploded). tickPhysics does nothing in states 2, 5,
     * 6, 7 and 8, paintFrame draws nothing in 2 and 5, and isMoving accepts 1, 3 and 4. prevPosX
     * and prevPosY are set equal to the position whenever it is placed directly, as in reset,
     * copyFrom, setPosition and releaseFromVehicle.
     */
    int state, posX, posY, prevPosX, prevPosY;
    /**
     * Velocities share the position units and are added to the position through Game.velocityStep.
     * speed is the length rescaleVelocity aims for, halfWidth is kept equal to scale >> 1 (scale
     * 3072 is 12 pixels wide), and drift is a percentage added to speed while effect flag 32 is
     * set.
     */
    int velX, velY, scale, halfWidth, speed, drift;
    /**
     * The velocity given to reset, kept for computeSlope, which measures against the sum of it and
     * the current velocity.
     */
    int startVelX, startVelY;
    /**
     * Direction of the back-and-forth slide in slideAlongVehicle; true moves the offset toward its
     * negative limit.
     */
    private boolean forward;
    /**
     * Set while attached (state 0); slideAlongVehicle and the start of releaseFromVehicle read it
     * without a null check.
     */
    private Vehicle attachedVehicle;
    boolean deflected, orbiting, boosted;
    /**
     * stamina counts frameDelta up to 1100 while deflected or orbiting, boostTime counts down to
     * resetStats, and boostAmount is the powerup re-applied on every frame while boosted.
     */
    int stamina, boostAmount, boostTime;
    private Animation2 sprite;
    boolean[] keysHeld = new boolean[20];
    private int spriteFrame;
    int targetIndex;
    /**
     * Percentage added to the effective speed in rescaleVelocity and to hitDamage: 100 doubles the
     * speed after a bump, and -70 leaves 30% while a type 4 rival covers the actor.
     */
    private int bumpTimer;
    int turnRate, counter;
    byte type;
    /**
     * effectFlags is a bit set of active effects; the bits in 0x537 (1, 2, 4, 16, 32, 256, 1024)
     * are the power flags cleared by clearPowerFlags and resetStats, while 8 marks a bump and 512
     * survives those resets. targetPriority is the bumping vehicle's priority; updateAnimation
     * ends the bump when it is not positive.
     */
    int effectFlags, targetPriority;
    boolean finished;
    /**
     * steerSign is the turn direction chosen once by tryAlignToTarget. rayHandle is a route
     * created by the constructor whose points 0 and 1 checkRouteTargets overwrites; routeIndex and
     * routeStep name the route and the point followRoute heads for, -1 when none.
     */
    int steerSign, rayHandle, routeIndex, routeStep;
    int startRouteX, startRouteY;
    boolean lostTarget;
    /**
     * boost is added to speed in rescaleVelocity. skidFlags gains bit 1 << vehicle.index on each
     * bounce type 1 deflection and is cleared while sliding on a vehicle. itemId indexes
     * Game.units when a type 1 actor is drawn.
     */
    int boost, skidFlags, itemId;
    /**
     * pickupTimer is set to 50 by each steerAndBounce and counts down in updateAnimation, which
     * shows sprite cell 4 until it reaches 0. pathIndex is the vehicle whose turret span holds the
     * actor while onPath is true.
     */
    private int pickupTimer, pathIndex;
    boolean onPath;
    int lapCount;
    /**
     * wanderTimer times the random turns of effect flag 4; trailIndex is the next even slot
     * written in trail.
     */
    private int wanderTimer, trailIndex;
    /**
     * Counts down in updateTrail while flag 32 is set and restarts from 80 each time it passes 0.
     */
    private int spinTimer;
    boolean hitFlag;
    /**
     * The cell checkTrackZone found on its previous call, -1 when none, so the same cell is not
     * damaged on consecutive calls.
     */
    private int lastTrack;
    /**
     * -1 when unlocked. While non-negative, updateHistory samples positions; any lock blocks
     * bounceOffSprite and tryAlignToTarget, and checkPathLock keeps clamping only for -1, 550 and
     * 551.
     */
    int lockTarget;
    /**
     * Cleared by updateExplodeTimer on each call and set again only while the timer is above the
     * threshold chosen by Game.powerFlags; paintFrame draws nothing while it is false.
     */
    private boolean visible;
    /**
     * explodeTimer counts down from 2000 after markExploded. pushX and pushY are added to the
     * velocity on every tickPhysics while effect flag 1024 is set.
     */
    int explodeTimer, pushX, pushY;
    private boolean isHeld;

    /**
     * Shared by all actors: each paintBall that draws the nitro overlay uses up one count.
     */
    static int nitroCount = 0;
    private int crashCount;
    private int idleTimer;
    /**
     * maxSlope is the steepest axis ratio, in 256ths, that rescaleVelocity allows on constrained
     * tracks: 1024 means 4 to 1. forcedClass overrides Game.trackClass when it is not -1; it
     * starts at 0 but resetStatics sets -1.
     */
    static int maxSlope = 1024, forcedClass = 0;
    /**
     * Index of the next pair written in positionHistory, 0 to 7.
     */
    private int historyWrite;

    /**
     * Ring of 100 (x, y) pairs written by recordHistory; chaseLeader reads the leader's ring to
     * place followers.
     */
    private int[] trail;
    /**
     * Ring of 8 (x, y) pairs that updateHistory checks for an actor going back over the same
     * ground; Integer.MIN_VALUE marks an unwritten slot.
     */
    private int[] positionHistory;

    /**
     * Allocates the per-actor buffers once; reset and copyFrom refill them instead of allocating
     * new ones.
     */
    Actor() {
        sprite = new Animation2((byte) 1);
        trail = new int[200];
        rayHandle = Game.createRay(-1, 0, 0);
        Game.addRayPoint(0, 0);
        positionHistory = new int[16];
    }

    /**
     * Restarts the actor at (x, y) with velocity (vx, vy). Type 0 takes a starting speed, is
     * brought to it and gets a cleared trail; type 1 starts at rest with a 20-pixel box (scale
     * 0x1400), so a later steerAndBounce launches it. Other types keep whatever speed they had.
     * Every type ends with no vehicle attached, visible and with fresh crash history.
     */
    final void reset(int x, int y, int vx, int vy, byte type) {
        state = 1;
        targetIndex = -1;
        boost = 0;
        skidFlags = 0;
        deflected = orbiting = boosted = false;
        stamina = boostAmount = boostTime = 0;
        onPath = false;
        pathIndex = -1;
        pickupTimer = lapCount = 0;
        this.type = type;
        this.posX = prevPosX = x;
        this.posY = prevPosY = y;
        bumpTimer = drift = spinTimer = 0;
        hitFlag = false;
        turnRate = 550;
        counter = wanderTimer = 0;
        this.velX = startVelX = vx;
        this.velY = startVelY = vy;
        this.scale = 3072;
        this.halfWidth = scale >> 1;
        startRouteX = startRouteY = -1;
        switch (type) {
            case 0:
                // Speed choice in priority order: fastStart gives 1536, then a saved speed that is
                // consumed once (its flag is cleared) and ignored in mode 6, then
                // Game.randomInt().
                if (Game.fastStart) {
                    speed = 1536;
                } else if (Game.hasSavedSpeed && Game.mode != 6) {
                    speed = Game.savedSpeed;
                    Game.hasSavedSpeed = false;
                } else {
                    speed = Game.randomInt();
                }
                forward = true;
                // The velocity is brought to the chosen speed, with track constraints, only when
                // it has a direction; rescaleVelocity would leave a zero vector unchanged anyway.
                if (velX != 0 || velY != 0) {
                    rescaleVelocity(true);
                }
                // Game.scratch is shared scratch space, filled just before the call that reads it.
                Game.scratch[0] = 1;
                Game.scratch[1] = 0;
                Game.scratch[2] = 1;
                sprite.setup((byte) 1, 0, 0, Game.scratch, 0x29);
                trailIndex = 0;
                // Zeroing the trail keeps followers from aiming at positions from before the
                // reset.
                Game.fillArray(trail, 0);
                targetPriority = effectFlags = 0;
                // Counted for every type 0 actor set up here and in copyFrom.
                Game.spawnCount++;
                updateSpriteFrame();
                break;
            case 1:
                itemId = -1;
                speed = 0;
                // 5120 units is 20 pixels, so halfWidth becomes 2560, exactly one cell.
                scale = 0x1400;
                halfWidth = scale >> 1;
                break;
        }
        attachedVehicle = null;
        finished = false;
        steerSign = 0;
        lostTarget = false;
        routeIndex = routeStep = -1;
        lockTarget = lastTrack = -1;
        visible = true;
        explodeTimer = pushX = pushY = 0;
        isHeld = false;
        // Clears crashCount, idleTimer and the position ring, so stuck steering from earlier play
        // does not carry over.
        resetTimers();
    }

    /**
     * Makes this actor a copy of other at the same position, keeping motion, powerups and route
     * progress but dropping bump state, target lock, steering choice and vehicle attachment. In
     * mode 6 boost is not copied. A type 0 copy also counts in Game.spawnCount and starts a fresh
     * trail, while the crash history is copied so stuck detection carries on.
     */
    final void copyFrom(Actor other) {
        state = other.state;
        boost = Game.mode == 6 ? 0 : other.boost;
        type = other.type;
        posX = other.posX;
        posY = other.posY;
        prevPosX = posX;
        prevPosY = posY;
        velX = other.velX;
        velY = other.velY;
        startVelX = other.startVelX;
        startVelY = other.startVelY;
        speed = other.speed;
        forward = true;
        counter = wanderTimer = 0;
        deflected = other.deflected;
        orbiting = other.orbiting;
        stamina = other.stamina;
        boosted = other.boosted;
        boostAmount = other.boostAmount;
        boostTime = other.boostTime;
        onPath = other.onPath;
        pathIndex = other.pathIndex;
        pickupTimer = other.pickupTimer;
        lapCount = other.lapCount;
        bumpTimer = 0;
        drift = spinTimer = 0;
        hitFlag = false;
        turnRate = -1;
        targetIndex = -1;
        targetPriority = 0;
        // Same sprite setup as reset except that the first scratch value is 0 instead of 1.
        Game.scratch[0] = 0;
        Game.scratch[1] = 0;
        Game.scratch[2] = 1;
        sprite.setup((byte) 1, 0, 0, Game.scratch, 0x29);
        startRouteX = startRouteY = -1;
        // -9 is ~8, so the bump flag is dropped to match bumpTimer and targetPriority being zeroed
        // above.
        effectFlags = other.effectFlags & -9;
        scale = other.scale;
        halfWidth = other.halfWidth;
        attachedVehicle = null;
        if (type == 0) {
            Game.spawnCount++;
            updateSpriteFrame();
            trailIndex = 0;
            Game.fillArray(trail, 0);
        }
        finished = false;
        steerSign = 0;
        lostTarget = false;
        routeIndex = other.routeIndex;
        routeStep = other.routeStep;
        skidFlags = other.skidFlags;
        lockTarget = -1;
        lastTrack = other.lastTrack;
        visible = other.visible;
        explodeTimer = other.explodeTimer;
        pushX = other.pushX;
        pushY = other.pushY;
        isHeld = other.isHeld;

        // Copied element by element, so each actor keeps its own ring.
        System.arraycopy(other.positionHistory, 0, positionHistory, 0, positionHistory.length);
        this.crashCount = other.crashCount;
        historyWrite = other.historyWrite;
        this.idleTimer = other.idleTimer;
    }

    /**
     * While attached (state 0), the velocity component along the side holds the offset from the
     * vehicle's centre. Its current value places the actor first, then it is replaced by a random
     * value that slideAlongVehicle keeps sliding.
     */
    final void attachTo(Vehicle vehicle) {
        state = 0;
        attachedVehicle = vehicle;
        // Side 0 places the actor halfWidth above the vehicle's centre line and side 1 below it,
        // offset along x by velX (negated for side 1); sides 2 and 3 do the same on the other
        // axis, to the left and right.
        switch (vehicle.side) {
            case 0:
                posX = vehicle.posX + velX;
                posY = vehicle.posY - halfWidth;
                velX = Game.randomInt() / 3;
                velY = Game.randomInt();
                break;
            case 1:
                posX = vehicle.posX - velX;
                posY = vehicle.posY + halfWidth;
                velX = Game.randomInt() / 3;
                velY = -Game.randomInt();
                break;
            case 2:
                posY = vehicle.posY + velY;
                posX = vehicle.posX - halfWidth;
                velX = Game.randomInt();
                velY = Game.randomInt() / 3;
                break;
            case 3:
                posY = vehicle.posY - velY;
                posX = vehicle.posX + halfWidth;
                velX = -Game.randomInt();
                velY = Game.randomInt() / 3;
                break;
        }
        // Paired with the vehicle's releaseBall call in releaseFromVehicle.
        vehicle.heldBalls++;
        resetTimers();
    }

    /**
     * Adds a push of about amount units directed from (x, y) toward the actor, then sets speed to
     * the new velocity length so the next rescale keeps it. E.g. an offset of (768, 1024),
     * distance 1280, with amount 100: x gains (196608 / 1280 * 100) >> 8 = 59 and y gains (262144
     * / 1280 * 100) >> 8 = 79. When the points coincide the offset is zero and nothing is added.
     */
    final void knockBack(int x, int y, int amount) {
        int dx = posX - x, dy = posY - y, dist = Game.sqrt(dx * dx + dy * dy);
        if (0 == dist) dist = 1;
        velX += ((dx << 8) / dist * amount) >> 8;
        velY += ((dy << 8) / dist * amount) >> 8;
        speed = Game.sqrt(velX * velX + velY * velY);
    }

    /**
     * Reflects velocity off the line joining this actor's centre to (x, y). The normal is n = (dx,
     * dy) * 256 / dist and the tangent is (-ny, nx). The result depends only on that line and not
     * on which side (x, y) lies, because n and the tangent flip sign together. When the two points
     * coincide nothing changes and out is not written. The final rescaleVelocity restores this
     * actor's magnitude, so only the direction computed here survives. The values in out are not
     * rescaled. dx*dx + dy*dy must fit in an int, so each offset has to stay below 32768 (128
     * pixels).
     */
    final void applyCollisionForce(int x, int y, int otherVelX, int otherVelY, int[] out) {
        // Each velocity goes through Game.velocityStep before the exchange, as when it is added to
        // the position.
        int fx = Game.velocityStep(velX), fy = Game.velocityStep(velY),
                fx2 = Game.velocityStep(otherVelX), fy2 = Game.velocityStep(otherVelY),
                dx = x - posX, dy = y - posY,
                dist = Game.sqrt(dx * dx + dy * dy);
        if (dist == 0) return;

        int nx = (dx << 8) / dist,
                ny = (dy << 8) / dist,
                negNy = -ny,
                dotA = Game.mulFixed(fx, nx) + Game.mulFixed(fy, ny),
                perpA = Game.mulFixed(fx, negNy) + Game.mulFixed(fy, nx),
                dotB = Game.mulFixed(fx2, nx) + Game.mulFixed(fy2, ny),
                perpB = Game.mulFixed(fx2, negNy) + Game.mulFixed(fy2, nx),
                sumA = -dotB;

        // dotB is reused for this actor's new normal component, the reverse of its old one, after
        // sumA has taken the other body's normal component negated.
        dotB = -dotA;
        // When the other body has no normal component, for example a fixed point passed with
        // otherVelX = otherVelY = 0, it takes this actor's normal component instead, so it still
        // gets a push.
        if (0 == sumA) sumA = dotA;

        // This actor keeps its tangential part and reverses its normal part; a head-on approach
        // has perpA 0, so the new velocity points straight back.
        velX = Game.mulFixed(dotB, nx) + Game.mulFixed(perpA, negNy);
        velY = Game.mulFixed(dotB, ny) + Game.mulFixed(perpA, nx);
        if (out != null) {
            out[0] = Game.mulFixed(sumA, nx) + Game.mulFixed(perpB, negNy);
            out[1] = Game.mulFixed(sumA, ny) + Game.mulFixed(perpB, nx);
        }
        rescaleVelocity(false);
    }

    /**
     * With both true the other actor receives the exchanged velocity from Game.scratch and this
     * actor's speed; with both false only this actor changes, though Game.scratch is still
     * overwritten.
     */
    final void collideWith(Actor other, boolean both) {
        // Game.scratch is shared, so out is read straight after being filled.
        int[] out = Game.scratch;
        applyCollisionForce(other.posX, other.posY, other.velX, other.velY, out);
        if (both) {
            other.velX = out[0];
            other.velY = out[1];
            other.speed = speed;
        }
        // rescaleVelocity has already run inside applyCollisionForce, so the 1280 takes effect at
        // the next rescale. other.speed was given this actor's earlier speed.
        if (type == 1) {
            speed = 1280;
            if (both) {
                other.speed = 1280;
            }
        }
    }

    /**
     * The rival is not changed here; its new velocity is left in out for the caller, and out may
     * be null.
     */
    final void collideWithRival(Rival rival, int[] out) {
        applyCollisionForce(rival.posX, rival.posY, rival.velX, rival.velY, out);
    }

    /**
     * A resting type 1 actor is first launched at speed 1280 away from the centre of unit target,
     * whose width and height are in 2560-unit cells. A zero result becomes (1, 1) because
     * rescaleVelocity leaves a zero vector alone. Every bounce adds 13 + speedBonus / 3 to speed and
     * restarts the pickupTimer of 50 that updateAnimation reads.
     */
    final void steerAndBounce(int flags, int target) {
        if (type == 1 && speed == 0) {
            speed = 1280;
            if (target >= 0) {
                Unit unit = Game.units[target];
                velX = posX - unit.pixelLeft() - (unit.width * 2560 >> 1);
                velY = posY - (unit.pixelTop() + (unit.height * 2560 >> 1));
            }
            if (velX == 0 && velY == 0) velY = velX = 1;
            rescaleVelocity(false);
        }

        // heading is the direction with y flipped, offset by 2048 through Game.wrapAngle and
        // brought into 0 to 4095 for the ranges below; quadrant reads only the signs of the
        // components.
        int quadrant = getDirectionQuadrant(), cellType = -1, angle = Game.angleOf(velX, -velY), heading;
        if ((heading = Game.wrapAngle(angle, 2048)) < 0)
            heading += 4096;

        pickupTimer = 50;
        // E.g. speedBonus 30 adds 13 + 10 = 23 to speed per bounce, which the final
        // rescaleVelocity applies.
        speed += 13 + Game.speedBonus / 3;
        // Under flag 32 each bounce also raises drift by 5 percent; contact bits 8 with 4, or 2
        // with 1, choose sprite cell 16, while 8 with 2, or 4 with 1, choose 15.
        if ((effectFlags & 32) != 0) {
            drift += 5;
            if ((flags & 8) != 0 && (flags & 4) != 0 || (flags & 2) != 0 && (flags & 1) != 0)
                sprite.advanceIfDifferent(16);
            else if ((flags & 8) != 0 && (flags & 2) != 0 || (flags & 4) != 0 && (flags & 1) != 0)
                sprite.advanceIfDifferent(15);
        }
        // Unit type codes 6 to 9 and 23 to 26 are angled surfaces. cellType becomes the surface
        // angle in 4096ths, a multiple of 341 (about 30°), when heading falls in the range that
        // meets it; otherwise it stays -1 and the contact flips below decide. E.g. code 6 with
        // heading 1000 gives 682.
        if (target >= 0 && Game.units[target] != null) {
            switch (Game.units[target].typeCodes[0]) {
                case 6:
                    cellType = (heading > 1706 && heading < 3754) ? -1 : 682;
                    break;
                case 7:
                    cellType = (heading < 341 || heading > 2389) ? -1 : 1365;
                    break;
                case 8:
                    cellType = (heading < 1706 || heading > 3754) ? -1 : 2730;
                    break;
                case 9:
                    cellType = (heading < 2389 && heading > 341) ? -1 : 3413;
                    break;
                case 23:
                    cellType = (heading > 1365 && heading < 3413) ? -1 : 341;
                    break;
                case 24:
                    cellType = (heading < 682 || heading > 2730) ? -1 : 1706;
                    break;
                case 25:
                    cellType = (heading < 1365 || heading > 3413) ? -1 : 2389;
                    break;
                case 26:
                    cellType = (heading < 2730 && heading > 682) ? -1 : 3754;
                    break;
            }
        }

        // Keeps the length and sets a new direction from the surface angle and its Game.angleDelta
        // to heading; velY is negated to return from the flipped-y heading used above.
        if (cellType > -1) {
            int len = Game.vecLength(velX, velY), dir = Game.wrapAngle(cellType, Game.angleDelta(cellType, heading));
            velX = (len * Game.cosOf(dir)) >> 12;
            velY = -((len * Game.sinOf(dir)) >> 12);
        } else {
            // flags is read as a combination of bits 1, 2, 4 and 8, and each value flips velX,
            // velY or both according to the quadrant of travel; values 6, 9 and 15 reverse both
            // components whatever the direction, and 0 leaves the velocity unchanged.
            l2:
            switch (flags) {
                case 4:
                case 13:
                    // Quadrant 1 flips only x because break l2 skips the flipY below; quadrant 4
                    // falls out of the inner switch to flip both, quadrant 8 flips only y, and
                    // quadrant 2 changes nothing.
                    switch (quadrant) {
                        case 1:
                            flipX();
                            break l2;
                        case 4:
                            flipX();
                            break;
                        case 8:
                            break;
                        default:
                            break l2;
                    }
                    flipY();
                    break;
                case 7:
                    switch (quadrant) {
                        case 1:
                            flipX();
                            flipY();
                            break;
                        case 4:
                            flipX();
                            break;
                        case 2:
                            flipY();
                            break;
                    }
                    break;
                case 1:
                    switch (quadrant) {
                        case 1:
                            flipX();
                            flipY();
                            break;
                        case 4:
                            flipX();
                            break;
                        case 2:
                            flipY();
                            break;
                    }
                    break;
                case 3:
                    switch (quadrant) {
                        case 1:
                        case 2:
                            flipY();
                            break;
                        case 4:
                        case 8:
                            flipX();
                            break;
                    }
                    break;
                case 2:
                case 11:
                    switch (quadrant) {
                        case 1:
                            flipY();
                            break;
                        case 2:
                            flipX();
                            flipY();
                            break;
                        case 8:
                            flipX();
                            break;
                    }
                    break;
                case 5:
                    switch (quadrant) {
                        case 1:
                        case 4:
                            flipX();
                            break;
                        case 2:
                        case 8:
                            flipY();
                            break;
                    }
                    break;
                case 12:
                    switch (quadrant) {
                        case 1:
                        case 2:
                            flipX();
                            break;
                        case 4:
                        case 8:
                            flipY();
                            break;
                    }
                    break;
                case 6:
                case 9:
                case 15:
                    flipX();
                    flipY();
                    break;
                case 8:
                case 14:
                    switch (quadrant) {
                        case 2:
                            flipX();
                            break;
                        case 4:
                            flipY();
                            break;
                        case 8:
                            flipX();
                            flipY();
                            break;
                    }
                    break;
                case 10:
                    switch (quadrant) {
                        case 1:
                        case 4:
                            flipY();
                            break;
                        case 2:
                        case 8:
                            flipX();
                            break;
                    }
                    break;
            }
        }
        // The length is restored with constraint on, so a type 0 actor also gets the track slope
        // limit and stuck steering after a bounce.
        rescaleVelocity(true);
    }

    /**
     * A zero component becomes +1024 instead of staying 0, so a flip always yields motion.
     * rescaleVelocity rescales it afterwards.
     */
    private void flipX() {
        if (0 != velX) velX = -velX;
        else velX = 1024;
    }

    /**
     * Vertical counterpart of flipX: zero becomes +1024.
     */
    private void flipY() {
        if (0 != velY) velY = -velY;
        else velY = 1024;
    }

    /**
     * Damages each non-negative unit among targets[0..3] when trigger is set and remembers the
     * last such index. With checkHits the actor then responds to that unit, so at least one of the
     * four entries must be non-negative: bit 16 on a type 0 actor with trigger runs the arc test,
     * otherwise bits 1, 2, 4 and 8, checked in that order, pick one reflection.
     */
    final void checkRouteTargets(int flags, int[] targets, boolean checkHits, boolean trigger) {
        int lastTarget = -1;
        for (int slot = 0; slot < 4; ++slot) {
            if (targets[slot] < 0) continue;
            lastTarget = targets[slot];
            if (trigger) Game.damageUnit(lastTarget, this, -1, 0);
        }
        if (!checkHits) return;

        // For type 0 with bit 16 and trigger, a triggered arc is tested. Two points lie on the
        // circle about (targetX, targetY), with a radius of outerRadius less one cell and the half
        // width. They sit at the end angle plus and minus a fifth of the arc span, in degrees <<
        // 8. Bit 64 picks pathTime as the end. A probe 1280 units (half a cell) from the first
        // point toward the second decides the outcome. An empty cell or a type 30 unit turns the
        // chord into the ray route; anything else bounces the actor off the centre.
        if (type == 0 && (flags & 16) != 0) {
            boolean hitResult = false;
            if (trigger) {
                Unit unit = Game.units[lastTarget];
                int dir = (flags & 64) != 0 ? 1 : -1;
                // The radius is pulled in by one cell plus halfWidth, so both points lie that far
                // inside outerRadius.
                int radius = unit.outerRadius - 2560 - halfWidth;

                int tx = unit.targetX, ty = unit.targetY;
                // Angles stay in degrees << 8 so the fifth keeps fractions; e.g. pathTime 90 and
                // pathStep 0 give sweep 4608, which is 18°.
                int sweep = ((unit.pathTime << 8) - (unit.pathStep << 8)) / 5;
                int angle = dir == 1 ? unit.pathTime << 8 : unit.pathStep << 8;

                // Each angle is shifted back to whole degrees and converted to 4096ths; e.g. 72°
                // becomes 72 * 4096 / 360 = 819.
                int x1 = tx + ((radius * Game.cosOf((((((angle - dir * sweep) >> 8) << 12) / 360)))) >> 12),
                        y1 = ty + ((radius * Game.sinOf((((((angle - dir * sweep) >> 8) << 12) / 360)))) >> 12);
                int x2 = tx + ((radius * Game.cosOf((((((angle + dir * sweep) >> 8) << 12) / 360)))) >> 12),
                        y2 = ty + ((radius * Game.sinOf((((((angle + dir * sweep) >> 8) << 12) / 360)))) >> 12);

                // The probe sits 1280 units along the chord from the first point; the two points
                // must differ so that dist is not 0.
                int dist = Game.vecLength(x2 - x1, y2 - y1),
                        mx = x1 + (1280 * (x2 - x1)) / dist,
                        my = y1 + (1280 * (y2 - y1)) / dist;
                short cell;
                // tileGrid is indexed by column, then row, of 2560-unit cells, with -1 for an
                // empty cell.
                if ((cell = Game.tileGrid[mx / 2560][my / 2560]) != -1) {
                    hitResult = (Game.units[cell].typeCodes[0] == 30);
                    if (hitResult) {
                        Game.setRayPoint(this.rayHandle, 0, x1, y1);
                        Game.setRayPoint(this.rayHandle, 1, mx, my);
                    }
                } else {
                    Game.setRayPoint(this.rayHandle, 0, x1, y1);
                    Game.setRayPoint(this.rayHandle, 1, mx, my);
                    hitResult = true;
                }
                if (hitResult) {
                    // State 4 hands the actor to followRoute along its own two-point route, from
                    // the first point to the probe.
                    state = 4;
                    setRoute(rayHandle);
                } else {
                    // Passing 2 * position - centre puts the point on the far side of the actor,
                    // so the normal runs along the centre line and the velocity reflects off it.
                    applyCollisionForce((posX << 1) - unit.targetX, (posY << 1) - unit.targetY, 0, 0, null);
                }
                return;
            }
        }
        Unit unit = Game.units[lastTarget];
        if ((flags & 1) != 0) {
            applyCollisionForce((posX << 1) - unit.targetX, (posY << 1) - unit.targetY, 0, 0, null);
            return;
        }
        if ((flags & 2) != 0) {
            // Same centre line as bit 1; applyCollisionForce depends only on the line, so this
            // gives the same direction up to rounding.
            applyCollisionForce(unit.targetX, unit.targetY, 0, 0, null);
            return;
        }
        if ((flags & 4) != 0) {
            // The point lies 256 units from the actor at pathStep + 90 degrees, so the normal is
            // perpendicular to the pathStep direction and the velocity mirrors across a wall
            // running at that angle; bit 8 does the same with pathTime.
            int dx = 256 * Game.cosOf(((unit.pathStep + 90) << 12) / 360) >> 12;
            int dy = 256 * Game.sinOf(((unit.pathStep + 90) << 12) / 360) >> 12;
            applyCollisionForce(posX + dx, posY + dy, 0, 0, null);
            return;
        }
        if ((flags & 8) != 0) {
            int dx = 256 * Game.cosOf(((unit.pathTime + 90) << 12) / 360) >> 12;
            int dy = 256 * Game.sinOf(((unit.pathTime + 90) << 12) / 360) >> 12;
            applyCollisionForce(posX + dx, posY + dy, 0, 0, null);
            return;
        }
    }

    /**
     * Bounce types 0 and 1 act the same, except that 1 also records 1 << vehicle.index in
     * skidFlags. Any other type returns false and changes nothing. The normal component reverses.
     * Once the cooldown has run out, the tangential component is set from the hit position as
     * offset / length * speed, doubled when the vehicle is not centred, then multiplied by 5/4.
     * E.g. a centred hit half the length from the centre gives 5/8 of speed before rescaleVelocity
     * rescales the whole vector.
     */
    final boolean deflectOffVehicle(Vehicle vehicle) {
        switch (vehicle.bounceType) {
            case 0: {
                // Mode 4 first returns the actor to normal size, clears its power flags and gives
                // it one of seven powerups at random.
                if (Game.mode == 4) {
                    int[] powerups = {1, 2, 4, 16, 32, 128, 64};
                    scale = 3072;
                    halfWidth = 1536;
                    clearPowerFlags();
                    setPowerup(powerups[Game.randomBelow(powerups.length)]);
                }
                switch (vehicle.side) {
                    case 0:
                    case 1:
                        velY = -velY;
                        // cooldown is a long; while it is positive only the normal component
                        // reverses and the tangent is kept.
                        if (vehicle.cooldown <= 0L) {
                            if (vehicle.centered) {
                                velX = (posX - vehicle.posX) * speed / vehicle.getLength();
                            } else {
                                velX = (posX - vehicle.posX << 1) * speed / vehicle.getLength();
                            }
                            velX = velX * 5 / 4;
                        }
                        break;
                    case 2:
                    case 3:
                        velX = -velX;
                        if (vehicle.cooldown <= 0L) {
                            if (vehicle.centered) {
                                velY = (posY - vehicle.posY) * speed / vehicle.getLength();
                            } else {
                                velY = (posY - vehicle.posY << 1) * speed / vehicle.getLength();
                            }
                            velY = velY * 5 / 4;
                        }
                        break;
                }
                // The bump flag is cleared before startBump may set it again. bumpTimer 100 then
                // doubles the effective speed in the rescaleVelocity below.
                counter = 0;
                effectFlags &= ~8;
                bumpTimer = 0;
                if (vehicle.variant == 3 || vehicle.variant == 4) {
                    startBump(vehicle);
                }
                if (Game.mode == 4) {
                    // In mode 4 each bounce also sets boost to a random value below 1536, which
                    // the rescale below adds to speed.
                    boost = Game.randomBelow(1536);
                }
                // E.g. speedBonus 0 adds 10 per bounce, so speed climbs with each hit until
                // tickPhysics caps it at Game.maxSpeed.
                speed += 10 + Game.speedBonus / 3;
                rescaleVelocity(false);
                Game.bounceCount++;
                // slowDown applies Game.mulFixed(768, speed) and rescales, only when the vehicle
                // is slowing and hitFlag is set.
                if (vehicle.slowing && hitFlag) {
                    slowDown(768);
                }
                // No sound plays while attached. releaseFromVehicle calls this before setting state
                // 1, so a release is silent.
                if (state != 0) {
                    Game.playSound(48);
                }
                return true;
            }
            case 1: {
                if (Game.mode == 4) {
                    int[] powerups = {1, 2, 4, 16, 32, 128, 64};
                    scale = 3072;
                    halfWidth = 1536;
                    clearPowerFlags();
                    setPowerup(powerups[Game.randomBelow(powerups.length)]);
                }
                switch (vehicle.side) {
                    case 0:
                    case 1:
                        velY = -velY;
                        if (vehicle.cooldown <= 0L) {
                            if (vehicle.centered) {
                                velX = (posX - vehicle.posX) * speed / vehicle.getLength();
                            } else {
                                velX = (posX - vehicle.posX << 1) * speed / vehicle.getLength();
                            }
                            velX = velX * 5 / 4;
                        }
                        break;
                    case 2:
                    case 3:
                        velX = -velX;
                        if (vehicle.cooldown <= 0L) {
                            if (vehicle.centered) {
                                velY = (posY - vehicle.posY) * speed / vehicle.getLength();
                            } else {
                                velY = (posY - vehicle.posY << 1) * speed / vehicle.getLength();
                            }
                            velY = velY * 5 / 4;
                        }
                        break;
                }
                // One bit per vehicle index, so vehicle.index must stay below 32;
                // slideAlongVehicle clears the set.
                skidFlags |= 1 << vehicle.index;
                counter = 0;
                effectFlags &= ~8;
                bumpTimer = 0;
                if (vehicle.variant == 3 || vehicle.variant == 4) {
                    startBump(vehicle);
                }
                if (Game.mode == 4) {
                    boost = Game.randomBelow(1536);
                }
                speed += 10 + Game.speedBonus / 3;
                rescaleVelocity(false);
                Game.bounceCount++;
                if (vehicle.slowing && hitFlag) {
                    slowDown(768);
                }
                if (state != 0) {
                    Game.playSound(48);
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Only turns the component along the vehicle's edge so it points away from the vehicle's
     * centre; length and speed are left unchanged. E.g. side 0 with the actor left of centre and
     * velX 300 gives velX -300.
     */
    final void bounceOffVehicle(Vehicle vehicle) {
        switch (vehicle.side) {
            case 0:
            case 1:
                if (posX < vehicle.posX) {
                    if (velX > 0) velX = -velX;
                } else if (velX < 0) {
                    velX = -velX;
                }
                break;
            case 2:
            case 3:
                if (posY < vehicle.posY) {
                    if (velY > 0) velY = -velY;
                } else if (velY < 0) {
                    velY = -velY;
                }
                break;
        }
    }

    /**
     * Compares the actor's square of side scale with the vehicle bounds, both given as left, top,
     * right, bottom.
     */
    public final boolean touchesVehicle(Vehicle vehicle) {
        return Game.rectsOverlap(posX - halfWidth, posY - halfWidth, posX + halfWidth, posY + halfWidth,
                vehicle.getLeft(), vehicle.getTop(), vehicle.getRight(), vehicle.getBottom());
    }

    /**
     * The doubling through bumpTimer lasts until updateAnimation or clearBumpState clears flag 8;
     * reset, copyFrom and each deflection clear it first.
     */
    private void startBump(Vehicle vehicle) {
        effectFlags |= 8;
        bumpTimer = 100;
        targetPriority = vehicle.priority;
    }

    /**
     * params[3] is the width and params[4] the height. The box is centred on posX and extends down
     * from params[2].
     */
    public final boolean touchesSprite(Animation2 other) {
        int centerX = other.posX;
        int top = other.params[2];
        int width = other.params[3];
        int height = other.params[4];
        return Game.rectsOverlap(posX - halfWidth, posY - halfWidth, posX + halfWidth, posY + halfWidth,
                centerX - (width >> 1), top, centerX + (width >> 1), top + height);
    }

    /**
     * Locked actors do not bounce and return false. offset scales speed by the hit position
     * relative to the sprite's half width, so hitting the edge gives ±speed before the 5/4 factor.
     * params[3] must be non-zero.
     */
    public final boolean bounceOffSprite(Animation2 other) {
        if (lockTarget != -1) {
            return false;
        }
        // deflection depends on where the sprite was hit relative to its centre
        int offset = (posX - other.posX << 1) * speed / other.params[3];
        // Facing 0 forces velY to zero or upward, 1 downward, 2 turns velX left and 3 right; the
        // other component is set to offset * 5 / 4, and other facings only rescale.
        switch (other.getFacing()) {
            case 0:
                if (velY > 0) velY = -velY;
                velX = offset * 5 / 4;
                break;
            case 1:
                if (velY < 0) velY = -velY;
                velX = offset * 5 / 4;
                break;
            case 2:
                if (velX > 0) velX = -velX;
                velY = offset * 5 / 4;
                break;
            case 3:
                if (velX < 0) velX = -velX;
                velY = offset * 5 / 4;
                break;
        }
        rescaleVelocity(false);
        // The crash history is cleared after the bounce, so stuck detection starts over.
        resetTimersWithHistory();
        return true;
    }

    /**
     * Returns 0 unless the vehicle has hit points left, its box meets the actor and the actor
     * moves into its face: then 8, 16, 2 or 4 for sides 0 to 3, with the vehicle index in the bits
     * from 5 up. E.g. vehicle 3 on side 0 hit while velY is positive gives 8 | 96 = 104, and
     * reflectHit recovers 104 >> 5 = 3.
     */
    final int hitSide(int index) {
        Vehicle vehicle = Game.vehicles[index];
        int side = 0;
        if (vehicle.hitPoints > 0 && Game.rectHit(posX - halfWidth, posY - halfWidth, scale, scale,
                vehicle.minX, vehicle.minY, vehicle.maxX - vehicle.minX, vehicle.maxY - vehicle.minY)) {
            switch (vehicle.side) {
                case 0:
                    if (velY > 0) side = 8;
                    break;
                case 1:
                    if (velY < 0) side = 16;
                    break;
                case 2:
                    if (velX > 0) side = 2;
                    break;
                case 3:
                    if (velX < 0) side = 4;
                    break;
            }
            // the vehicle index is packed above the side bits
            if (side != 0) side |= index << 5;
        }
        return side;
    }

    /**
     * Each edge sets two bits, left 0xA, right 0x5, top 0xC and bottom 0x3, as edgeMask builds
     * them; a test needs both bits of its pair, so a corner such as left with top (0xE) turns both
     * components inward without matching right or bottom.
     */
    final void bounceByMask(int mask) {
        if ((mask & 0xA) == 10 && velX < 0) velX = -velX;
        if ((mask & 5) == 5 && velX > 0) velX = -velX;
        if ((mask & 0xC) == 12 && velY < 0) velY = -velY;
        if ((mask & 3) == 3 && velY > 0) velY = -velY;
        rescaleVelocity(true);
    }

    /**
     * Takes hitSide's packed value: side bits 2 or 4 reverse x, 8 or 16 reverse y, and with damage
     * the vehicle at hit >> 5 loses a hit point, with sound 48, for each axis reversed.
     */
    final void reflectHit(int hit, boolean damage) {
        if ((hit & 2) != 0 || (hit & 4) != 0) {
            velX = -velX;
            if (damage) {
                Game.vehicles[hit >> 5].hitPoints--;
                Game.playSound(48);
            }
        }
        if ((hit & 8) != 0 || (hit & 0x10) != 0) {
            velY = -velY;
            if (damage) {
                Game.vehicles[hit >> 5].hitPoints--;
                Game.playSound(48);
            }
        }
    }

    /**
     * Only while one velocity component is within 15 of zero, two probe points are set on either
     * side of the actor along that axis, halfWidth + 256 (one pixel) past its edges. The first
     * occupied cell wins; a unit there that is not destroyed and not type 30 is damaged, and
     * lastTrack stops it being hit again until the actor leaves it.
     */
    final void checkTrackZone() {
        boolean coarseHit = false;
        int x1 = posX, y1 = posY, x2 = posX, y2 = posY;

        if ((this.velX < 0 ? -this.velX : this.velX) <= 15) {
            x1 += halfWidth + 256;
            x2 -= halfWidth + 256;
            coarseHit = true;
        } else if ((this.velY < 0 ? -this.velY : this.velY) <= 15) {
            y1 += halfWidth + 256;
            y2 -= halfWidth + 256;
            coarseHit = true;
        }

        short cell = -1;
        if (coarseHit) {
            int col1 = x1 / 2560, row1 = y1 / 2560, col2 = x2 / 2560, row2 = y2 / 2560;
            short cellA = Game.cellAt(col1, row1), cellB = Game.cellAt(col2, row2);
            cell = (cellA >= 0) ? cellA : ((cellB >= 0) ? cellB : cell);
            if (cell >= 0 && cell != lastTrack && Game.units[cell] != null && !Game.units[cell].isDestroyed()) {
                if (Game.units[cell].typeCodes[0] != 30) {
                    Game.damageUnit(cell, this, -1, 0);
                }
            }
        }
        lastTrack = cell;
    }

    /**
     * Sets the velocity's length from speed, keeping its direction, unless the velocity is zero.
     * For type 0 speed is first raised to at least 1024 (not on level 16); the effective speed is
     * speed + boost, or speed plus drift percent under flag 0x20 with boost left out, capped at
     * 3840. Other types use speed unchanged. bumpTimer is applied after the cap, so a bumped actor
     * can reach 7680.
     */
    final void rescaleVelocity(boolean constrain) {
        int effSpeed = speed;

        if (this.type == 0) {
            if (speed < 1024 && Game.levelId != 16) speed = 1024;
            effSpeed = speed + boost;
            if ((effectFlags & 0x20) != 0)
                effSpeed = speed + (speed * drift) / 100;
            if (effSpeed > 3840) effSpeed = 3840;

            if (constrain) {
                // The constraint applies only in raceState 0 when a class is forced or a track is
                // set; classes 0 and 1 limit how far velX may exceed velY, classes 2 and 3 the
                // reverse.
                if ((forcedClass != -1 || Game.trackId != -1) && Game.raceState == 0) {
                    int track = (forcedClass != -1) ? forcedClass : Game.trackClass(Game.trackId);

                    switch (track) {
                        case 0:
                        case 1:
                            // A zero velY becomes 1 to avoid dividing by zero, so purely
                            // horizontal motion with |velX| of 5 or more is then clamped to the 4
                            // to 1 slope when maxSlope is 1024.
                            if (velY == 0) velY = 1;
                            int mag = ((velX << 8) / velY);
                            mag = mag < 0 ? -mag : mag;
                            // E.g. velX 3000 and velY 100 give a ratio of 7680 against 1024, so
                            // the vector becomes (1024, 256), 4 to 1, before normalising; signs
                            // are kept.
                            if (mag > maxSlope) {
                                velY = (velY < 0 ? -1 : 1) << 8;
                                velX = (velX < 0 ? -1 : 1) * (((velY < 0 ? -velY : velY) * maxSlope) >> 8);
                            }
                            break;
                        case 2:
                        case 3:
                            if (velX == 0) velX = 1;
                            int magX = ((velY << 8) / velX);
                            magX = magX < 0 ? -magX : magX;
                            if (magX > maxSlope) {
                                velX = (velX < 0 ? -1 : 1) << 8;
                                velY = (velY < 0 ? -1 : 1) * (((velX < 0 ? -velX : velX) * maxSlope) >> 8);
                            }
                            break;
                    }
                }
                // While crashCount is positive the direction turns by computeSlope * 11 per
                // repeated sample and idleTimer restarts; a lock held past 15000 of idleTimer gets
                // a single such turn. steerBy sets the length to speed, which the normalisation
                // below replaces.
                if (crashCount > 0) {
                    steerBy(computeSlope() * 11 * crashCount);
                    idleTimer = 0;
                }
                if (idleTimer > 15000 && lockTarget >= 0) {
                    steerBy(computeSlope() * 11);
                    idleTimer = 0;
                }
            }
        }

        int d;
        if ((d = Game.vecLength(velX, velY)) == 0) {
            return;
        }

        /* Scale the effective speed by the bumpTimer percentage, then
         * normalise the velocity to it; the largest scale gets a small offset.
         */
        effSpeed += (effSpeed * bumpTimer / 100);

        // E.g. scale 0x1000 with effSpeed 2000 gives a length of 2256.
        if (this.scale == 0x1000) {
            this.velX = ((256 + effSpeed) * this.velX) / d;
            this.velY = ((256 + effSpeed) * this.velY) / d;
        } else {
            this.velX = (effSpeed * this.velX) / d;
            this.velY = (effSpeed * this.velY) / d;
        }
    }

    final void paint(Graphics graphics) {
        paintFrame(graphics, 0);
    }

    /**
     * Draws nothing in states 2 and 5 or while hidden. Type 1 needs itemId to name a unit in
     * Game.units; a positive spawnCounter on that unit shifts the frame drawn.
     */
    final void paintFrame(Graphics graphics, int mode) {
        if (state == 2 || state == 5) {
            return;
        }
        if (!visible) return;
        switch (type) {
            case 0:
                paintBall(graphics);
                break;
            case 1:
                // World units >> 8 give pixels; subtracting the camera and adding 5 and 48 maps
                // them to the screen, and halfWidth moves to the top-left corner.
                int screenX = (posX >> 8) - (Game.cameraX >> 8) + 5 - (halfWidth >> 8);
                int screenY = (posY >> 8) - (Game.cameraY >> 8) + 48 - (halfWidth >> 8);

                if (Game.units[itemId].spawnCounter > 0) {
                    (Game.animations[47]).drawFrame(graphics, 0 + Game.units[itemId].spawnCounter, screenX, screenY, 0, 0, 0);
                    break;
                }

                (Game.animations[47]).drawFrame(graphics, 0, screenX, screenY, 0, 0, 0);
                break;
            default:
                paintBall(graphics);
                break;
        }
    }

    /**
     * Draws the sprite at the world position, skipping Game.drawShadow during cinematics, then the
     * leader's aim line, the nitro overlay and a badge chosen from effect flags and size.
     */
    private void paintBall(Graphics graphics) {
        int worldX = this.posX, worldY = posY;
        int screenX = (this.posX >> 8) - (Game.cameraX >> 8) + 5, screenY = (posY >> 8) - (Game.cameraY >> 8) + 48;
        Game.drawWorld(graphics);
        if (!Game.isCinematic()) {
            Game.drawShadow(this.posX, posY, screenX, screenY);
        }
        sprite.frame = spriteFrame;
        sprite.setPosition(worldX, worldY);
        sprite.paint(graphics);
        if (Game.leader == this && orbiting) {
            // aiming line ahead of the leader, fading in four colour steps
            int angle = Game.angleOf(velX, velY);
            int endX = posX;
            int endY = posY;
            // Eight segments of 1536 units (6 pixels) make a 48-pixel line, and the colour changes
            // every two segments.
            for (int step = 0; step < 8; ++step) {
                int startX = endX, startY = endY;
                endX += 1536 * Game.cosOf(angle) >> 12;
                endY += 1536 * Game.sinOf(angle) >> 12;
                switch (step / 2) {
                    case 0: graphics.setColor(0x042EE1);
                        break;
                    case 1: graphics.setColor(0x2D5CEC);
                        break;
                    case 2: graphics.setColor(0x6981F6);
                        break;
                    case 3: graphics.setColor(0x8492FA);
                        break;
                }
                graphics.drawLine((startX >> 8) - (Game.cameraX >> 8) + 5, (startY >> 8) - (Game.cameraY >> 8) + 48,
                        (endX >> 8) - (Game.cameraX >> 8) + 5, (endY >> 8) - (Game.cameraY >> 8) + 48);
            }
        }
        // Drawn on at most nitroCount frames, shared by all actors; the number shown is the
        // player's effect flags, not this actor's.
        if (Game.hasNitroHud() && (Actor.nitroCount > 0) && !Game.isGameOver() && this.isMoving() && (this.effectFlags & 512) == 0) {
            int hudX = (this.posX >> 8) - (Game.cameraX >> 8) + 5;
            int hudY = (this.posY >> 8) - (Game.cameraY >> 8) + 48;
            Game.animations[4].drawNumber(graphics, Game.player.effectFlags, 10, 0, hudX, hudY, 3, true);
            Game.animations[90].drawFrame(graphics, 0, hudX, hudY, 0, 0, 0);
            nitroCount--;
        }
        int badgeX = (this.posX >> 8) - (Game.cameraX >> 8) + 5;
        int badgeY = (this.posY >> 8) - (Game.cameraY >> 8) + 48;
        int badgeSheet = -1;
        int badgeFrame = 0;
        int badgeGroup = 0;
        // Later checks override earlier ones: no flags gives badge frame 1 at scale 0xC00, 2 at
        // 0x1000 and 0 otherwise; flag 0x10 gives frame 1; flag 4 gives frame 1 in group 1;
        // controlled actors get no badge.
        if (this.effectFlags == 0) {
            badgeSheet = 48;
            if (this.scale == 0xC00) {
                badgeFrame = 1;
            } else if (this.scale == 0x1000) {
                badgeFrame = 2;
            }
        }
        if ((this.effectFlags & 0x10) != 0) {
            badgeSheet = 48;
            badgeFrame = 1;
        }
        if ((this.effectFlags & 0x4) != 0) {
            badgeSheet = 48;
            badgeFrame = 1;
            badgeGroup = 1;
        }
        if (Rival.isControlled(this)) {
            badgeSheet = -1;
            badgeFrame = 0;
            badgeGroup = 0;
        }
        if (badgeSheet != -1) {
            Game.animations[badgeSheet].setGroup(badgeGroup);
            Game.animations[badgeSheet].drawFrame(graphics, badgeFrame, badgeX, badgeY, 0, 0, 0);
        }
    }

    /**
     * Ends a bump, steers a wandering actor and picks this frame's sprite cell. The cell chain
     * runs in priority order: flag 32, 4, 512, 2, then size, then the pickupTimer countdown
     * started by steerAndBounce.
     */
    final void updateAnimation() {
        sprite.updateCell();
        if ((effectFlags & 8) != 0) {
            int heading = Game.angleOf(this.velX, this.velY);
            // 227 to 1820 is about 20° to 160°; a bump ends when the heading enters that range or
            // no priority is held, and the velocity falls back to its unbumped length.
            if (this.targetPriority <= 0 || heading <= 1820 && heading >= 227) {
                clearBumpState();
                rescaleVelocity(false);
            }
        } else if ((this.effectFlags & 0x4) != 0) {
            // wanderTimer is reset to 0 after a turn and drops below 0 after one decrement, so
            // while frameDelta is positive a turn happens on every second call, each random within
            // -56 to 55, about ±5°.
            if (this.wanderTimer < 0) {
                this.wanderTimer = 0;
                int turn = Game.randomBelow(112) - 56;
                int heading = Game.wrapAngle(Game.angleOf(this.velX, -this.velY), turn);
                // Shifting the squares down 8 and the root up 4 gives the length while keeping the
                // squares small; a length of 512 or less is replaced by speed.
                int wanderSpeed = Game.sqrt((this.velX * this.velX >> 8) + (this.velY * this.velY >> 8)) << 4;
                if (wanderSpeed <= 512) {
                    wanderSpeed = this.speed;
                }
                this.velX = wanderSpeed * Game.cosOf(heading) >> 12;
                this.velY = -(wanderSpeed * Game.sinOf(heading) >> 12);
            } else {
                this.wanderTimer -= Game.frameDelta;
            }
        }
        updateSpriteFrame();
        if ((this.effectFlags & 32) != 0) {
            // Flag 32 moves to cell 22 unless the sprite already shows 22, or shows 15 or 16 with
            // that animation still running; those two are the cells chosen in steerAndBounce.
            if (this.sprite.cellX != 22 && this.sprite.cellX != 15 && this.sprite.cellX != 16
                    || (this.sprite.cellX == 15 || this.sprite.cellX == 16) && this.sprite.animator.isFinished()) {
                this.sprite.advanceIndex(22);
            }
            this.pickupTimer = 0;
        } else if ((this.effectFlags & 4) != 0) {
            this.sprite.advanceIndex(12);
            this.pickupTimer = 0;
        } else if ((this.effectFlags & 512) != 0) {
            if (this.state == 0) {
                this.sprite.advanceIndex(20);
            } else {
                this.sprite.advanceIndex(21);
            }
            this.pickupTimer = 0;
        } else if ((this.effectFlags & 2) != 0) {
            // Cell 13 at the 12-pixel size and 14 otherwise.
            int cell = (this.scale == 0xC00) ? 0 : 1;
            this.sprite.advanceIndex(cell += 13);
            this.pickupTimer = 0;
        } else if (this.scale == 4096) {
            this.sprite.advanceIndex(2);
            this.pickupTimer = 0;
        } else if (this.scale == 2048) {
            this.sprite.advanceIndex(0);
            this.pickupTimer = 0;
        } else if (this.pickupTimer == 0) {
            this.sprite.advanceIndex(1);
        } else {
            this.sprite.advanceIndex(4);
            this.pickupTimer -= Game.frameDelta;
            if (this.pickupTimer < 0) {
                this.pickupTimer = 0;
            }
        }
    }

    /**
     * One frame of free movement: caps speed at Game.maxSpeed, adds the push under flag 1024,
     * moves, then updates stamina and boost. The push is added to the velocity every frame and
     * only a later rescale restores its length.
     */
    final void tickPhysics() {
        if (this.state == 2 || this.state == 5 || this.state == 6 || this.state == 7 || this.state == 8) {
            return;
        }

        if (speed > Game.maxSpeed) speed = Game.maxSpeed;

        if ((this.effectFlags & 1024) != 0) {
            velX += Game.velocityStep(pushX);
            velY += Game.velocityStep(pushY);
        }

        posX += Game.velocityStep(velX);
        posY += Game.velocityStep(velY);

        updateStamina();
        updateBoost();

        // slowed down while a type-4 rival covers this actor
        Rival rival;
        // While a type 4 rival sits in slot 0, bumpTimer is rewritten on every free-moving frame:
        // -70 leaves 30% of the effective speed while covered, and 0 otherwise, which also ends
        // any bump doubling.
        if ((state == 1) && (rival = Game.rivals[0]) != null) {
            if (rival.type == 4) {
                if (rival.covers(this)) {
                    bumpTimer = -70;
                } else {
                    bumpTimer = 0;
                }

                rescaleVelocity(false);
            }
        }
    }

    /**
     * Slides the attached actor along the vehicle edge, reversing at plus or minus (halfSize -
     * 2816). E.g. halfSize 10240 keeps the offset within ±7424. Stage 0 pins the actor at the
     * centre. Sides 1 and 3 mirror sides 0 and 2. attachedVehicle must be set.
     */
    final void slideAlongVehicle() {
        // Sliding clears the vehicle bits left by earlier deflections.
        skidFlags = 0;
        switch (attachedVehicle.side) {
            case 0:
                if (forward) {
                    velX -= Game.velocityStep(256);
                    if (velX < 2816 - attachedVehicle.getHalfSize()) {
                        velX = 2816 - attachedVehicle.getHalfSize();
                        forward = false;
                    }
                } else {
                    velX += Game.velocityStep(256);
                    if (velX > attachedVehicle.getHalfSize() - 2816) {
                        velX = attachedVehicle.getHalfSize() - 2816;
                        forward = true;
                    }
                }
                // Stage 0 holds the offset at 0, so the actor sits at the vehicle's centre.
                if (attachedVehicle.stage == 0) velX = 0;
                posX = attachedVehicle.posX + velX;
                posY = attachedVehicle.posY - halfWidth;
                break;
            case 1:
                if (forward) {
                    velX -= Game.velocityStep(256);
                    if (velX < 2816 - attachedVehicle.getHalfSize()) {
                        velX = 2816 - attachedVehicle.getHalfSize();
                        forward = false;
                    }
                } else {
                    velX += Game.velocityStep(256);
                    if (velX > attachedVehicle.getHalfSize() - 2816) {
                        velX = attachedVehicle.getHalfSize() - 2816;
                        forward = true;
                    }
                }
                if (attachedVehicle.stage == 0) velX = 0;
                posX = attachedVehicle.posX - velX;
                posY = attachedVehicle.posY + halfWidth;
                break;
            case 2:
                if (forward) {
                    velY -= Game.velocityStep(256);
                    if (velY < 2816 - attachedVehicle.getHalfSize()) {
                        velY = 2816 - attachedVehicle.getHalfSize();
                        forward = false;
                    }
                } else {
                    velY += Game.velocityStep(256);
                    if (velY > attachedVehicle.getHalfSize() - 2816) {
                        velY = attachedVehicle.getHalfSize() - 2816;
                        forward = true;
                    }
                }
                if (attachedVehicle.stage == 0) velY = 0;
                posY = attachedVehicle.posY + velY;
                posX = attachedVehicle.posX - halfWidth;
                break;
            case 3:
                if (forward) {
                    velY -= Game.velocityStep(256);
                    if (velY < 2816 - attachedVehicle.getHalfSize()) {
                        velY = 2816 - attachedVehicle.getHalfSize();
                        forward = false;
                    }
                } else {
                    velY += Game.velocityStep(256);
                    if (velY > attachedVehicle.getHalfSize() - 2816) {
                        velY = attachedVehicle.getHalfSize() - 2816;
                        forward = true;
                    }
                }
                if (attachedVehicle.stage == 0) velY = 0;
                posY = attachedVehicle.posY - velY;
                posX = attachedVehicle.posX + halfWidth;
        }
    }

    final void clearPathLock() {
        onPath = false;
        pathIndex = -1;
    }

    final void stop() {
        velX = velY = 0;
    }

    /**
     * Checks one vehicle per call. When its turret is active and the actor lies fully within the
     * turret's x span and above the vehicle by less than 97280 units (380 pixels), the actor locks
     * to it; leaving state 1 drops the lock. While locked, the actor is pushed back inside the
     * edge the turret moves toward and velX turned away from that edge, unless it holds a lock
     * other than -1, 550 or 551, which drops the path instead.
     */
    final void checkPathLock(int i) {
        Vehicle vehicle;
        if ((vehicle = Game.vehicles[i]).turretActive) {
            if (!onPath) {
                if (posX - halfWidth > vehicle.turretLeft && posX + halfWidth < vehicle.turretRight && posY < vehicle.posY && vehicle.posY - posY < 97280) {
                    onPath = true;
                    pathIndex = i;
                }
            }
            if (state != 1) {
                onPath = false;
                pathIndex = -1;
            }
        }
        if (onPath && pathIndex == i) {
            if (vehicle.steerVel < 0) {
                if (vehicle.turretRight < posX + halfWidth) {
                    if (lockTarget != -1 && lockTarget != 550 && lockTarget != 551) {
                        onPath = false;
                        return;
                    }
                    posX = vehicle.turretRight - halfWidth;
                    if (0 < velX) velX = -velX;
                    return;
                }
            } else if (0 < vehicle.steerVel) {
                if (vehicle.turretLeft > posX - halfWidth) {
                    if (lockTarget != -1 && lockTarget != 550 && lockTarget != 551) {
                        onPath = false;
                        return;
                    }
                    posX = vehicle.turretLeft + halfWidth;
                    if (0 > velX) velX = -velX;
                    return;
                }
            }
        }
    }

    /**
     * Each call keeps 10/11 of speed, e.g. 1536, 1396, 1269; at 128 or less all motion is zeroed.
     * The position still moves by the reduced velocity.
     */
    final void decelerate() {
        speed = (speed * 10) / 11;
        if (speed > 128) rescaleVelocity(false);
        else speed = velX = velY = 0;
        posX += Game.velocityStep(velX);
        posY += Game.velocityStep(velY);
    }

    /**
     * While at the cap of 1100, powerup 1 is applied again on every call and boostTime restarts at
     * 2000.
     */
    private void updateStamina() {
        if (deflected || orbiting) {
            // E.g. with frameDelta 40 the 28th call passes 1100 and triggers the powerup.
            stamina += Game.frameDelta;
            if (stamina > 1100) {
                stamina = 1100;
                setPowerup(1);
                boostTime = 2000;
            }
        } else {
            stamina -= Game.frameDelta;
            if (stamina < 0) stamina = 0;
        }
    }

    /**
     * boosted reapplies powerup boostAmount on every call. Otherwise boostTime counts down, and
     * resetStats runs once when it reaches 0.
     */
    private void updateBoost() {
        if (boosted) {
            setPowerup(boostAmount);
        } else if (boostTime > 0) {
            boostTime -= Game.frameDelta;
            if (boostTime <= 0) {
                boostTime = 0;
                resetStats();
            }
        }
    }

    /**
     * Moves a follower behind Game.leader. A leader in state 0 or 5 is targeted directly with base
     * speed 1280; otherwise the target is a point from the leader's trail, further back for each
     * follower handled earlier in the frame, since followerIndex grows by one per call. The
     * velocity is pulled toward the target and capped by a speed that Game.mulFixed blends by
     * distance, up to 200 pixels, and speed copies the leader's.
     */
    final void chaseLeader() {
        if (Game.leader == null) return;

        int baseSpeed = Game.baseSpeed;
        int targetX, targetY, d = Game.vecLength(Game.leader.velX, Game.leader.velY);
        if (Game.leader.state == 0 || Game.leader.state == 5) {
            baseSpeed = 1280;
            targetX = Game.leader.posX;
            targetY = Game.leader.posY;
        } else {
            // how far back along the leader's trail to aim
            int d1 = 256 - Game.ratioOf(d - 1024, 2816);
            // If d1 lies in 0 to 256, lag runs from 3 (d1 0) to 10 (d1 256) pairs per follower.
            int lag = 7 * d1 + 768 >> 8;

            int idx;

            // trailIndex is the next write slot, so lag * followerIndex of 0 picks the last stored x.
            // Each further step goes one pair further back, wrapping by 200.
            idx = (Game.leader.trailIndex - (1 + (lag * Game.followerIndex) << 1));
            while (idx < 0) idx += 200;
            // E.g. trailIndex 10, lag 4 and followerIndex 2: 10 - 18 = -8 wraps to 192 for x and
            // 193 for y.
            targetX = Game.leader.trail[idx];

            idx = (Game.leader.trailIndex - (1 + (lag * Game.followerIndex) << 1) + 1);
            while (idx < 0) idx += 200;
            targetY = Game.leader.trail[idx];
        }

        int dx = targetX - posX,
                dy = targetY - posY, dist;
        if (0 != (dist = Game.vecLength(dx, dy))) {
            int maxSlide = dist > 51200 ? 51200 : dist;
            maxSlide = Game.ratioOf(maxSlide, 51200);
            int k = baseSpeed, minSpd;
            if (d < k) k = d;
            minSpd = Game.mulFixed(baseSpeed - k, maxSlide) + k;
            // Adding the whole offset turns the velocity toward the target; its length is only
            // capped, never raised.
            velX += dx;
            velY += dy;
            int len;
            if ((len = Game.vecLength(velX, velY)) > minSpd) {
                velX = minSpd * velX / len;
                velY = minSpd * velY / len;
            }
            posX += Game.velocityStep(velX);
            posY += Game.velocityStep(velY);
        }
        speed = Game.leader.speed;
        Game.followerIndex++;
        updateStamina();
        updateBoost();
    }

    /**
     * Steps toward point routeStep of route routeIndex and returns false once the route is
     * finished. Points are read from Game.routePoints in triples, of which x and y are used. Each
     * call aims the velocity at the point with its current length and stops each axis at the point
     * instead of passing it.
     */
    final boolean followRoute() {
        boolean done = false;
        if (routeStep < Game.routeLengths[routeIndex]) {
            int point = Game.routeStarts[routeIndex] + routeStep;
            int targetX = Game.routePoints[point * 3];
            int targetY = Game.routePoints[point * 3 + 1];
            int angle = Game.angleOf(targetX - posX, targetY - posY);
            int len = Game.vecLength(velX, velY);
            velX = len * Game.cosOf(angle) >> 12;
            velY = len * Game.sinOf(angle) >> 12;
            // never step past the current route point
            if (velX > 0 && posX + Game.velocityStep(velX) > targetX || velX < 0 && posX + Game.velocityStep(velX) < targetX) {
                posX = targetX;
            } else {
                posX += Game.velocityStep(velX);
            }
            if (velY > 0 && posY + Game.velocityStep(velY) > targetY || velY < 0 && posY + Game.velocityStep(velY) < targetY) {
                posY = targetY;
            } else {
                posY += Game.velocityStep(velY);
            }
            // For routes other than the actor's own ray route, Game.collide runs for its effects
            // and the motion state is then restored, so collisions cannot push the actor off the
            // route.
            if (routeIndex != rayHandle) {
                int savedX = posX;
                int savedY = posY;
                int savedVelX = velX;
                int savedVelY = velY;
                int savedSpeed = speed;
                Game.collide(this, true);
                posX = savedX;
                posY = savedY;
                velX = savedVelX;
                velY = savedVelY;
                speed = savedSpeed;
            }
            // Arrival is within 512 units (2 pixels) on both axes. Arriving at point 1 rescales
            // the velocity to the actor's speed, and len then holds that length for any final
            // heading set in this call.
            if ((posX - targetX < 0 ? -(posX - targetX) : posX - targetX) < 512 && (posY - targetY < 0 ? -(posY - targetY) : posY - targetY) < 512) {
                if (routeStep == 1) {
                    rescaleVelocity(false);
                    len = Game.vecLength(velX, velY);
                }
                routeStep++;
                posX = targetX;
                posY = targetY;
                // At the last point the velocity is turned along the final segment, from the
                // previous point to this one, so the actor leaves in the route's direction.
                if (routeStep == Game.routeLengths[routeIndex]) {
                    if (Game.routeLengths[routeIndex] > 1) {
                        int previous = Game.routeStarts[routeIndex] + routeStep - 2;
                        int lastAngle = Game.angleOf(targetX - Game.routePoints[previous * 3], targetY - Game.routePoints[previous * 3 + 1]);
                        velX = len * Game.cosOf(lastAngle) >> 12;
                        velY = len * Game.sinOf(lastAngle) >> 12;
                    }
                    done = true;
                }
            }
        } else {
            // A route already finished moves straight on and reports done.
            posX += Game.velocityStep(velX);
            posY += Game.velocityStep(velY);
            done = true;
        }
        updateStamina();
        updateBoost();
        return !done;
    }

    /**
     * Stores the position at the next even slot; 200 entries hold 100 positions and the index
     * wraps to 0 after slot 198.
     */
    final void recordHistory() {
        this.trail[this.trailIndex] = this.posX;
        this.trail[this.trailIndex + 1] = this.posY;
        this.trailIndex += 2;
        this.trailIndex %= 200;
    }

    /**
     * Hides the actor by default and shows it only while explodeTimer is above 250, 500 or 1000
     * with Game.powerFlags bit 64, 256 or 512 respectively; from markExploded's 2000, bit 256
     * shows it for the first 1500 units. At 0 the state returns to 1 with visible still false from
     * the first line.
     */
    final void updateExplodeTimer() {
        this.visible = false;

        if (this.explodeTimer == 0) {
            this.state = 1;
        } else if (this.explodeTimer > 250 && (Game.powerFlags & 64) != 0
                || this.explodeTimer > 500 && (Game.powerFlags & 256) != 0
                || this.explodeTimer > 1000 && (Game.powerFlags & 512) != 0) {
            this.visible = true;
        }

        this.explodeTimer -= Game.frameDelta;

        if (this.explodeTimer < 0) {
            this.explodeTimer = 0;
        }
    }

    public final boolean isMoving() {
        return this.state == 1 || this.state == 3 || this.state == 4;
    }

    /**
     * Returns to the 12-pixel size and drops the power flags; flags outside 0x537, such as 8 and
     * 512, remain.
     */
    public final void resetStats() {
        this.scale = 0xC00;
        this.halfWidth = (this.scale >> 1);
        this.clearPowerFlags();
    }

    /**
     * Zero counts as not positive, so (0, 0) gives 8 and (5, 0) gives 4.
     */
    public final int getDirectionQuadrant() {
        if (this.velX > 0) {
            if (this.velY > 0) {
                return 1;
            }
            return 4;
        }
        if (this.velY > 0) {
            return 2;
        }
        return 8;
    }

    /**
     * attachedVehicle must be non-null; it is read before the check further down.
     */
    final void releaseFromVehicle() {
        if ((this.attachedVehicle.pickupType == Game.CATCH)) {
            this.attachedVehicle.sprite.advanceIndex(this.attachedVehicle.stage);
        }
        // velY is seeded with speed so that sides 0 and 1 have a vertical component to reverse;
        // there it must end pointing away from the paddle, so side 1 (top) is seeded with -speed.
        this.velY = this.attachedVehicle.side == 1 ? -this.speed : this.speed;
        this.deflectOffVehicle(this.attachedVehicle);
        this.prevPosX = this.posX;
        this.prevPosY = this.posY;
        this.state = 1;
        this.forward = true;
        if (this.attachedVehicle != null) this.attachedVehicle.releaseBall();
        this.attachedVehicle = null;
        this.finished = true;
    }

    /**
     * 0x109 covers flags 1, 8 and 256; frame 1 also covers 0x20, and frame 2 needs 0x10 without
     * those. Controlled actors end on frame 0.
     */
    private void updateSpriteFrame() {
        this.spriteFrame = 0;
        if ((this.effectFlags & 0x109) != 0) {
            this.spriteFrame = 1;
        } else if ((this.effectFlags & 0x20) != 0) {
            this.spriteFrame = 1;
        } else if ((this.effectFlags & 0x10) != 0) {
            this.spriteFrame = 2;
        }
        if (Rival.isControlled(this)) {
            this.spriteFrame = 0;
        }
    }

    /**
     * Starts from resetStats, so each call first returns to the 12-pixel size and clears the power
     * flags; in state 6 it stops there. With scale then 0xC00, powerup 64 ends at 0x800 (8 pixels)
     * with its flags cleared, and 128 at 0x1000 (16 pixels). level comes from
     * Game.powerupDurations for powerups 1, 16 and 2, else 0, and sets Game.pickupTimer to 15000 +
     * 5000 * level for levels 0 to 3 when a power flag is set.
     */
    final void setPowerup(int powerup) {
        byte level = 0;
        this.resetStats();
        if (this.state == 6) return;

        switch (powerup) {
            case 0:
                this.effectFlags = 0;
                break;
            case 32:
                this.spinTimer = 80;
                this.effectFlags |= powerup;
                break;
            case 1:
                // Duration level 3 also enlarges the actor to 16 pixels.
                level = Game.powerupDurations[8];
                if (Game.powerupDurations[8] == 3) {
                    this.scale = 0x1000;
                    this.halfWidth = (this.scale >> 1);
                }
                this.effectFlags |= powerup;
                break;
            case 16:
                level = Game.powerupDurations[9];
                this.effectFlags |= powerup;
                break;
            case 2:
                level = Game.powerupDurations[10];
                this.effectFlags |= powerup;
                break;
            case 64:
                if (this.scale == 0x1000) {
                    this.scale = 0xC00;
                } else if (this.scale == 0xC00) {
                    this.scale = 0x800;
                }
                this.halfWidth = this.scale >> 1;
                if (this.scale == 2048) {
                    Game.pickupTimer = 15000L;
                    this.clearPowerFlags();
                }
                break;
            case 128:
                if (this.scale == 2048) {
                    this.scale = 0xC00;
                } else if (this.scale == 0xC00) {
                    Game.pickupTimer = 15000L;
                    this.scale = 0x1000;
                }
                this.halfWidth = this.scale >> 1;
                break;
            case 1024:
                // Push (0, 72) is added to the velocity on each tickPhysics while flag 1024 stays
                // set.
                this.setPush(0, 72);
                this.effectFlags |= powerup;
                break;
            default:
                this.effectFlags |= powerup;
                break;
        }

        if ((this.effectFlags & 0x537) != 0) {
            switch(level) {
                default:
                    break;
                case 0:
                    Game.pickupTimer = 15000L;
                    break;
                case 1:
                    Game.pickupTimer = 20000L;
                    break;
                case 2:
                    Game.pickupTimer = 25000L;
                    break;
                case 3:
                    Game.pickupTimer = 30000L;
                    break;
            }
        }
    }

    private void clearPowerFlags() {
        this.effectFlags &= ~0x537;
    }

    /**
     * Later flag checks override earlier trail choices. With flag 0x20, trail 46 replaces that
     * choice only when spinTimer wraps, every 80; otherwise the earlier choice stands. Controlled
     * actors leave no trail.
     */
    final void updateTrail() {
        boolean manyPlayers = false;
        int itemID = -1;
        int chance = 0;
        // manyPlayers is set for more than three players, or more than one in multiplayer, and
        // raises the chance passed for each trail.
        manyPlayers = Game.playerCount > 3 || (Game.multiplayer && Game.playerCount > 1);
        if (this.effectFlags == 0) {
            itemID = 42;
            if (manyPlayers) ++chance;
        }
        if ((this.effectFlags & 0x1) != 0 || (this.effectFlags & 0x100) != 0) {
            itemID = 43;
            chance = Game.randomBelow(4);
            if (manyPlayers) chance += 4;
        }
        if ((this.effectFlags & 0x10) != 0) {
            itemID = 44;
            chance = Game.randomBelow(4);
            if (manyPlayers) chance += 9;
        }
        if ((this.effectFlags & 0x4) != 0) {
            itemID = 45;
            chance = Game.randomBelow(4);
            if (manyPlayers) chance += 8;
        }
        if ((this.effectFlags & 0x20) != 0) {
            this.spinTimer -= Game.frameDelta;
            if (this.spinTimer < 0) {
                this.spinTimer += 80;
                itemID = 46;
                chance = 0;
            }
            if (manyPlayers) ++chance;
        }
        if (Rival.isControlled(this)) {
            itemID = -1;
        }
        if (itemID != -1) {
            Game.spawnTrail(itemID, chance, 0, this);
        }
    }

    /**
     * Base damage follows size: 20 at 16 pixels, 10 at 8 pixels, 15 otherwise. Flags 1, 2, 8 or
     * 256, type 1, or flag 16 at duration level 3 or more raise it to 1000. bumpTimer and drift
     * each add value / 500 of it; e.g. 15 with bumpTimer 100 and drift 50 gives 15 + 3 = 18, then
     * 18 + 900 / 500 = 19.
     */
    final int hitDamage() {
        int base = 15;
        if (this.scale == 4096) {
            base = 20;
        } else if (this.scale == 2048) {
            base = 10;
        }
        int limit = base;
        if ((this.effectFlags & 0x10b) != 0 || this.type == 1
                || ((this.effectFlags & 16) != 0 && Game.powerupDurations[9] >= 3)) {
            limit = 1000;
        }
        int s = limit + (limit * bumpTimer) / 500;
        return s + (s * drift) / 500;
    }

    /**
     * Builds the mask that bounceByMask reads. The right edge is mapTilesW * 10 pixels but never
     * less than 230, e.g. mapTilesW 20 gives 230 pixels = 58880. While locked onto a turret, its
     * left and right bounds replace the world edges. In race modes 3 and 4 the top edge for type 0
     * follows cameraY. Only types other than 0 are stopped at the bottom.
     */
    final int edgeMask() {
        int n = 0;
        if (this.onPath) {
            if (this.posX - halfWidth <= Game.vehicles[pathIndex].turretLeft && this.velX < 0) {
                n |= 0xA;
            } else if (this.posX + halfWidth >= Game.vehicles[pathIndex].turretRight && this.velX > 0) {
                n |= 0x5;
            }
        } else if (this.posX - halfWidth <= 0) {
            n |= 0xA;
        } else if (this.posX + halfWidth >= (Game.mapTilesW * 10 < 230 ? 230 : Game.mapTilesW * 10) << 8) {
            n |= 0x5;
        }
        // Horizontal and vertical tests are separate, so a corner returns two pairs, e.g. 0xA |
        // 0xC = 0xE.
        int b = 0;
        if (this.type == 0 && (Game.getRaceMode() == 3 || Game.getRaceMode() == 4)) {
            b = Game.cameraY;
        }
        if (this.posY - halfWidth <= b) {
            n |= 0xC;
        } else if (this.type != 0 && this.posY + halfWidth >= 0 + Game.mapTilesH * 2560) {
            n |= 0x3;
        }
        return n;
    }

    /**
     * Turns the actor one step per call relative to the vehicle, returning false without change
     * while a lock is held. The step is an angle scaled by frameDelta and turnSpeed, and in either
     * branch rescaleVelocity restores the length afterwards.
     */
    final boolean tryAlignToTarget(Vehicle vehicle, int turnSpeed) {
        if (lockTarget != -1) {
            return false;
        }

        int dx = this.posX - vehicle.posX;
        int dy = this.posY - vehicle.posY;
        // Turn step in degrees per call: turnSpeed 256 and frameDelta 40 give 180 * 40 / 400 = 18°,
        // which is 204 in 4096ths. turnSpeed must be at least 1 so the divisor is non-zero.
        int degrees = (180 * Game.frameDelta / ((turnSpeed * 400) >> 8));
        int step = (degrees << 12) / 360;

        int away = Game.angleOf(dx, dy);
        int heading = Game.angleOf(this.velX, this.velY);
        int delta;
        if (((delta = Game.angleDelta(away, heading)) < 0 ? -delta : delta) < 2048 - step) {
            // The turn direction is chosen once, after heading and toward are turned into a frame
            // set by the vehicle's side, and kept in steerSign until reset or copyFrom clear it,
            // so the turn does not alternate between calls.
            if (this.steerSign == 0) {
                int toward = Game.angleOf(-dx, -dy);
                switch (vehicle.side) {
                    case 0:
                        heading = Game.mirrorAngle(heading);
                        toward = Game.mirrorAngle(toward);
                        break;
                    case 1:
                        heading = Game.wrapAngle(heading, 2048);
                        toward = Game.wrapAngle(toward, 2048);
                        break;
                    case 2:
                        heading = Game.wrapAngle(heading, 1024);
                        toward = Game.wrapAngle(toward, 1024);
                        break;
                    case 3:
                        heading = Game.wrapAngle(heading, -1024);
                        toward = Game.wrapAngle(toward, -1024);
                        break;
                }
                if ((heading < 0 ? -heading : heading) > 1024) this.steerSign = 1;
                else this.steerSign = -1;
                if (heading > 1024 && toward > heading || heading < 1024 && heading > 0 && toward < heading) {
                    this.steerSign = -this.steerSign;
                }
            }
            steerBy(this.steerSign * step);
        } else {
            // Heading within one step of straight toward the vehicle: lostTarget is set, and
            // velocity is taken as the negation of Game.unitVector's result for (dx, dy), then
            // rescaled.
            lostTarget = true;
            Game.unitVector(dx, dy);
            velX = -Game.resultX;
            velY = -Game.resultY;
        }
        rescaleVelocity(false);
        return true;
    }

    /**
     * Game.resultX and resultY are shared output of rotateVector and are read immediately. The
     * result is scaled to speed, not to the effective speed.
     */
    final void steerBy(int angle) {
        Game.rotateVector(velX, velY, angle);
        velX = Game.mulFixed(Game.resultX, speed);
        velY = Game.mulFixed(Game.resultY, speed);
    }

    private void slowDown(int amount) {
        speed = Game.mulFixed(768, speed);
        rescaleVelocity(false);
    }

    /**
     * Tries Game.collide from the current position without keeping its effects: prev is set to the
     * position for the test, then every motion field is restored. Only state changes, to 1, when
     * nothing is hit or the hit is 550 or 551.
     */
    final void probeCollision() {
        int savedX = posX;
        int savedY = posY;
        int savedPrevX = prevPosX;
        int savedPrevY = prevPosY;
        int savedVelX = velX;
        int savedVelY = velY;
        int savedSpeed = speed;
        prevPosX = posX;
        prevPosY = posY;
        int hit;
        if ((hit = Game.collide(this, false)) == -1 || hit == 551 || hit == 550) {
            state = 1;
        }
        posX = savedX;
        posY = savedY;
        prevPosX = savedPrevX;
        prevPosY = savedPrevY;
        velX = savedVelX;
        velY = savedVelY;
        speed = savedSpeed;
    }

    /**
     * Starts at the route's first point; followRoute advances routeStep from there.
     */
    final void setRoute(int route) {
        this.routeIndex = route;
        routeStep = 0;
    }

    /**
     * Turns the heading one step per call relative to the direction from (x, y) to the actor, the
     * sign of their difference choosing the side. E.g. rate 90 and frameDelta 40 give 3°, or 34 in
     * 4096ths. Near a half-turn difference the step shrinks to 2048 - |delta|, the remainder up to
     * exactly a half-turn.
     */
    final void attract(int x, int y, int rate) {
        int dx = this.posX - x;
        int dy = this.posY - y;
        int delta = Game.angleDelta(Game.angleOf(dx, dy), Game.angleOf(this.velX, this.velY));
        int sign = 1;

        if (delta < 0) {
            sign = -1;
        }

        // rate is in degrees per 1000 frameDelta units and is converted to 4096ths.
        int step = (rate * Game.frameDelta / 1000);
        step = ((step << 12) / 360);

        if ((delta < 0 ? -delta : delta) < 2048 - step) {
            steerBy(sign * step);
        } else {
            steerBy(sign * (2048 - (delta < 0 ? -delta : delta)));
        }
    }

    /**
     * prev is set as well, as in reset, so no position from before the jump is kept.
     */
    final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        this.prevPosX = posX;
        this.prevPosY = posY;
    }

    /**
     * Keeps the velocity's length and points it at angle i in 4096ths; a zero velocity stays zero.
     */
    final void setHeading(int i) {
        int d = Game.vecLength(velX, velY);
        velX = (d * Game.cosOf(i)) >> 12;
        velY = (d * Game.sinOf(i)) >> 12;
    }

    /**
     * Aims at the first track hit ahead, else at the centre of a unit found ahead, both searched
     * along the current heading; with neither, the heading is unchanged.
     */
    final void snapToTrack(int range) {
        // the search always uses a fixed range
        int searchRange = 227;
        int hit, heading = -1;
        hit = Game.findTrackHit(posX, posY, Game.angleOf(velX, velY), searchRange);

        if (hit != -1) {
            heading = Game.angleOf(Game.hitX(hit) - posX, (Game.hitY(hit) - posY));
        } else {
            Unit unit;
            if ((unit = Game.findUnitAt(posX, posY, Game.angleOf(velX, velY), searchRange)) != null) {
                heading = Game.angleOf((unit.pixelLeft() + (unit.width * 2560 >> 1)) - posX, (unit.pixelTop() + (unit.height * 2560 >> 1)) - posY);
            }
        }

        if (heading != -1) {
            setHeading(heading);
        }
    }

    final void setPush(int x, int y) {
        pushX = x;
        pushY = y;
    }

    final void setVisible(boolean visible) {
        this.visible = visible;
    }

    final boolean isVisible() {
        return this.visible;
    }

    /**
     * State 8 stops tickPhysics and fails isMoving; updateExplodeTimer counts the 2000 down and
     * returns the actor to state 1.
     */
    final void markExploded() {
        this.explodeTimer = 2000;
        this.state = 8;
    }

    final boolean isSlow() {
        int maxSpeed = Game.randomInt() * 13 / 10;
        int speed = Game.distanceSquared(this.velX, this.velY);
        return this.state == 1 && (this.effectFlags & 0x200) == 0 && speed < Game.mulFixed(maxSpeed, maxSpeed);
    }

    final void setHeld(boolean held) {
        this.isHeld = held;
    }

    final boolean isHeld() {
        return this.isHeld;
    }

    /**
     * 0xFFFFFFF7 is ~8: clears the bump flag with its timer and priority, as updateAnimation does
     * when a bump ends.
     */
    final void clearBumpState() {
        this.targetPriority = 0;
        this.effectFlags &= 0xFFFFFFF7;
        this.bumpTimer = 0;
    }

    /**
     * forcedClass -1 lets rescaleVelocity use the class of Game.trackId instead.
     */
    static void resetStatics() {
        maxSlope = 1024;
        forcedClass = -1;
    }

    /**
     * Also rewinds historyWrite, which resetTimersWithHistory leaves in place.
     */
    private void resetTimers() {
        crashCount = historyWrite = idleTimer = 0;
        Game.fillArray(positionHistory, Integer.MIN_VALUE);
    }

    final void resetTimersWithHistory() {
        crashCount = idleTimer = 0;
        Game.fillArray(positionHistory, Integer.MIN_VALUE);
    }

    /**
     * crashCount counts consecutive samples that land within one cell (2560) of any of the last
     * eight stored positions, and drops to 0 on the first sample that does not. Samples are taken
     * only while lockTarget is non-negative; lock values 550, 552 and 554, or orbiting, clear the
     * history. positionHistory is a ring of 8 (x, y) pairs, and historyWrite names the next pair.
     */
    final void updateHistory() {
        idleTimer += Game.frameDelta;

        if (lockTarget == 550 || lockTarget == 554 || lockTarget == 552 || orbiting) {
            resetTimersWithHistory();
            return;
        }

        if (lockTarget < 0) return;
        int i;
        for (i = 0; i < 8; ++i) {
            int slot = i << 1;
            if (Game.withinBounds(posX, posY, positionHistory[slot] - 2560, positionHistory[slot] + 2560, positionHistory[slot + 1] - 2560, positionHistory[slot + 1] + 2560)) {
                ++crashCount;
                break;
            }
        }

        // i reaches 8 only when no stored pair matched.
        if (i == 8) crashCount = 0;

        // The new sample is stored after the check, so it is compared with the eight earlier ones
        // and not with itself.
        int slot = historyWrite << 1;
        positionHistory[slot] = posX;
        positionHistory[slot + 1] = posY;
        ++historyWrite;
        this.historyWrite %= 8;
    }

    /**
     * Never 0, so the steering in rescaleVelocity always turns.
     */
    private int computeSlope() {
        int i = -Game.slopeTo(0, 0, startVelX + velX, startVelY + velY, velX, velY);
        return i == 0 ? 1 : i;
    }
}
