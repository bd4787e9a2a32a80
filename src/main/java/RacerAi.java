public final class RacerAi extends Kart {

    public float aggression = 1f;
    public static int difficulty;

    public float[] targetPoint = new float[4];

    private int mode;

    public int textureSlot;

    public float labelScale;

    private boolean drifting;

    public final void update(Kart[] others) {
        // cut the throttle once this racer has a finish time
        if(finishTime >= 0) {
            throttle = 0f;
            return;
        }

        Segment[] track = Track.current.outerSegments;
        Segment segment;

        // find our position on track
        float side;
        // Steps to the next segment for as long as side is negative. lapCount counts
        // segments, not laps, and trackDistance adds up the lengths passed.
        while((side =
               (segment = track[lapCount % track.length]).side(gridPos.x, gridPos.y)) < 0f) {
            trackDistance += segment.length;
            ++lapCount;
        }
        segmentSide = side;

        // check if lap just completed
        int currentLap = (lapCount - 1) / track.length + 1;
        if(currentLap > GameCanvas.getTotalLaps() && finishTime < 0) {
            finishTime = GameCanvas.getElapsedStageTime();
        }

        // speed limit of the current segment
        float maxSpeedSq = segment.maxSpeedSq;
        float lookAhead = side > 1200f ? 0f : side - 1200f;
        // convert from track space to world space
        segment.pointAt(lookAhead, targetPoint);
        float targetDx = targetPoint[0] - gridPos.x;
        float targetDy = targetPoint[1] - gridPos.y;
        float mag = (float)Math.sqrt(targetDx * targetDx + targetDy * targetDy);
        // normalized distance from the heading vector
        float targetOffset = (targetDy * -orientation.yx - targetDx * orientation.yy) / mag;
        // sign of the target's projection onto the heading
        boolean targetOnRightSide = targetDy * orientation.yy + targetDx * -orientation.yx < 0f;

        // look further ahead to detect sharper turns
        segment.pointAt(-mag - 3600f, targetPoint);
        targetDx = targetPoint[0] - gridPos.x;
        targetDy = targetPoint[1] - gridPos.y;
        mag = (float)Math.sqrt(targetDx * targetDx + targetDy * targetDy);
        float farTargetOffset = (targetDy * -orientation.yx - targetDx * orientation.yy) / mag;

        // neither steer nor accelerate while bouncing back
        if(bounceTimer > 1) {
            steerInput = 0;
            throttle = 0;
            return;
        }

        // scale our max steering angle with difficulty
        // easier difficulty levels have sloppier steering handling
        float angleError = (3 - difficulty) * 5 * 1024 / 90;

        // Mode 0 drives toward the target and swerves around karts close ahead. Mode 1 reverses
        // (throttle -2) until the target is within ±0.2, or until the cooldown passes 100.
        switch(mode) {
            case 0:
                if(targetOnRightSide) {
                    if(sinSteer < targetOffset - 0.05f) {
                        steerInput = -1;
                        maxSteerAngle = (int)Math.abs(TrigMath.angleUnits(targetOffset, 1f) + angleError);
                    } else if(sinSteer > targetOffset + 0.05f) {
                        steerInput = 1;
                        maxSteerAngle = (int)Math.abs(TrigMath.angleUnits(targetOffset, 1f) + angleError);
                    } else {
                        steerInput = 0;
                    }
                } else {
                    steerInput = targetOffset < 0f ? 1 : -1;
                }
                throttle = aggression;

                // Above difficulty 1 the kart is put back on its segment; lower levels back up
                // instead. Resetting the cooldown keeps this from firing again on the very next
                // frame.
                if(steerInput != 0 && collisionCooldown > 100) {
                    collisionCooldown = 0;
                    if(difficulty > 1) {
                        placeOnSegment();
                    } else {
                        mode = 1;
                    }
                }

                for(int i = others.length; --i >= 0;) {
                    Kart k = others[i];
                    if(k == this) {
                        continue;
                    }

                    float dx = k.gridPos.x - gridPos.x;
                    float dz = k.gridPos.y - gridPos.y;
                    float distance = (float)Math.sqrt(dx * dx + dz * dz);
                    if(distance < 300f) {
                        float normalX = dx / distance;
                        float normalZ = dz / distance;

                        float closingSpeed = (velX - k.velX) * normalX + (velY - k.velY) * normalZ;
                        boolean facingEachOther = -normalX * -orientation.yx + -normalZ * orientation.yy > 0f;
                        boolean closingDistance = closingSpeed > 0f;
                        float normalB = normalZ * -orientation.yx - normalX * orientation.yy;
                        if(!facingEachOther || !closingDistance || (normalB >= 0.3f || normalB <= -0.3f)) {
                            continue;
                        }
                        // Approximates the other kart's angular size, WHEEL_RADIUS / distance. At
                        // a distance of 300 this is WHEEL_RADIUS / 300.
                        float angularDiameter = Kart.WHEEL_RADIUS / distance;
                        if(-sinSteer + normalB < angularDiameter && normalB > 0f) {
                            steerInput = 1;
                            maxSteerAngle = (int)Math.abs(TrigMath.angleUnits(normalB, 1f) + angleError);
                            throttle = aggression + 0.3f;
                        }
                        if(-sinSteer + normalB > -angularDiameter && normalB < 0f) {
                            steerInput = -1;
                            maxSteerAngle = (int)Math.abs(TrigMath.angleUnits(normalB, 1f) + angleError);
                            throttle = aggression + 0.3f;
                        }
                    }
                }
                break;

            case 1:
                if(targetOnRightSide) {
                    maxSteerAngle = 512;
                    if(targetOffset > 0.2f) {
                        steerInput = 1;
                    } else if(targetOffset < -0.2f) {
                        steerInput = -1;
                    } else {
                        mode = 0;
                    }
                } else {
                    steerInput = targetOffset < 0f ? -1 : 1;
                }
                throttle = -2f;
                if(collisionCooldown > 100) {
                    mode = 0;
                    collisionCooldown = 0;
                }
                break;
        }

        // clamp steering angle
        if(maxSteerAngle > 512) {
            maxSteerAngle = 512;
        }

        // difference in track distance to the player, in units of 600
        int distanceToPlayer =
                (int)((trackDistance - segmentSide - (BattleManager.player.trackDistance - BattleManager.player.segmentSide)) / 600f);

        // scale aggression up or down according to the distance to the player
        float speed = BattleManager.player.throttle;
        // The branch order matters: after "> 1" and "== 0", "> 0" only catches 1, and "< -1" only
        // catches -2.
        if(distanceToPlayer > 1) {
            aggression = difficulty == 2 ? speed - 0.5f : difficulty == 1 ? speed - 1f : speed - 1.5f;
        } else if(distanceToPlayer == 0 && aggression < speed) {
            aggression = (difficulty == 2 || difficulty == 1) ? speed : speed;
        } else if(distanceToPlayer > 0) {
            aggression = difficulty == 2 ? speed : 
                difficulty == 1 ? speed - 0.5f: speed - 1f;
        } else if(distanceToPlayer < -2) {
            aggression = difficulty == 2 ? speed + 3f : difficulty == 1 ? speed + 2.5f : speed + 2f;
        } else if(distanceToPlayer < -1) {
            aggression = difficulty == 2 ? speed + 2f : difficulty == 1 ? speed + 1.5f : speed + 1f;
        } else if(distanceToPlayer < 0) {
            aggression = difficulty == 2 ? speed + 1f : difficulty == 1 ? speed + 0.5f : speed;
        }
        // Clamped to [1, 4]. Difficulty 3 then overrides to 4, but the turn caps below still apply
        // to it.
        if(aggression > 4f) {
            aggression = 4f;
        }
        if(aggression < 1f) {
            aggression = 1f;
        }
        if(difficulty == 3) {
            aggression = 4f;
        }

        // if we need to turn sharply, ease off the throttle
        if(Math.abs(targetOffset) > 0.2f || Math.abs(farTargetOffset) > 0.2f) {
            if(aggression > 3f) {
                aggression = 3f;
            }
        }
        if(Math.abs(targetOffset) > 0.3f || Math.abs(farTargetOffset) > 0.3f) {
            if(aggression > 2f) {
                aggression = 2f;
            }
        }

        // drop aggression when faster than the segment allows
        float velocitySq = velX * velX + velY * velY;
        // Runs last so that overspeed always cuts aggression to 0, overriding every cap above.
        drifting = velocitySq > maxSpeedSq * 1.5f;
        if(velocitySq > maxSpeedSq) {
            aggression = 0f;
        }
    }

}
