/*
 * Keeps a chase view on a kart: update eases the target point toward the kart's grid position,
 * raised 80 in z, and the yaw toward its heading, or turns toward the first outer segment once
 * finishTime is set. apply then rebuilds viewTransform from target, yaw, pitch and distance, and
 * buildLayout combines it with a figure's transform for drawing. kart must be assigned before
 * update or reset.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;

public final class Camera {
    public float targetX;
    public float targetY;
    public float targetZ;
    public int yaw;
    public int pitch;
    public int distance;
    public int perspective;
    private FigureLayout layout;
    public Transform3D2 transform;
    public Transform3D2 viewTransform = new Transform3D2();
    public Kart kart;
    public boolean widescreen;
    public float sinYaw;
    public float cosYaw;
    private int targetYaw;
    
    public Camera() {
        transform = new Transform3D2();
        layout = new FigureLayout();
        layout.setAffineTrans( transform );
        perspective = 920;
        layout.setPerspective( 1, 32767, perspective );
        pitch = 0;
        yaw = 0;
        distance = 512;
    }
    
    public Camera(int yaw, int pitch, int distance) {
        transform = new Transform3D2();
        layout = new FigureLayout();
        layout.setAffineTrans( transform );
        perspective = 920;
        layout.setPerspective( 1, 32767, perspective );
        this.pitch = pitch;
        this.yaw = yaw;
        this.distance = distance;
    }
    
    public final void update() {
        float targetPerspective = widescreen ? 1196.0F : 920F;
        int targetCameraYaw;
        // While finishTime is set, the camera turns toward the first segment's direction and the
        // target point stays put.
        if ( kart.finishTime >= 0 ) {
            Segment seg = Track.current.outerSegments[0];
            targetCameraYaw = (int)(
                TrigMath.angleDeg( -seg.dirX, seg.dirY ) * 1024F / 90F );
            if ( targetCameraYaw - yaw < -2048 ) {
                yaw -= 4096;
            }
            if ( targetCameraYaw - yaw > 2048 ) {
                yaw += 4096;
            }
            yaw += (targetCameraYaw - yaw) * 0.033F;
        } else {
            targetYaw = kart.heading;
            targetX += (kart.gridPos.x - targetX) * 0.528F;
            targetY += (kart.gridPos.y - targetY) * 0.528F;
            targetZ += (kart.gridPos.z + 80 - targetZ) * 0.528F;
            // Shifting yaw by a full turn of 4096 when it is more than half a turn off makes it
            // ease the short way: target 100 and yaw 4000 give yaw -96, then (int)(-96 + 196 *
            // 0.033) = -89.
            if ( targetYaw - yaw < -2048 ) {
                yaw -= 4096;
            }
            if ( targetYaw - yaw > 2048 ) {
                yaw += 4096;
            }
            yaw += (targetYaw - yaw) * 0.033F;
        }
        // Eases toward 1196 in widescreen and 920 otherwise, 3.3% per call truncated to int: from
        // 920 the first widescreen step gives 929.
        if ( perspective != targetPerspective ) {
            layout.setPerspective( 1, 32767, perspective );
            perspective += (targetPerspective - perspective) * 0.033F;
        }
    }
    
    public final void apply() {
        viewTransform.setIdentity();
        viewTransform.translate( (int)-targetX, (int)-targetY, (int)-targetZ );
        viewTransform.rotateZ( 2048 - yaw);
        viewTransform.rotateX( pitch );
        viewTransform.translate( 0, 0, distance );
        // 1024 yaw units make 90 degrees, so yaw 1024 gives sinYaw 1 and, negated, cosYaw about 0.
        float angle = (float)Math.toRadians(yaw * 90F / 1024F);
        sinYaw = (float)Math.sin(angle);
        cosYaw = -(float)Math.cos(angle);
    }
    
    public final void setTransform(AffineTrans transform) {
        viewTransform.set(transform);
    }
    
    /**
     * Every call returns the same layout object after combining viewTransform with parentTrans
     * into transform, the object given to setAffineTrans in the constructor, so use it before the
     * next call.
     */
    public final FigureLayout buildLayout(Transform3D2 parentTrans) {
        transform.mul( viewTransform, parentTrans );
        layout.setPerspective( 1, 32767, perspective );
        return layout;
    }
    
    public final void reset() {
        targetX = kart.gridPos.x;
        targetY = kart.gridPos.y;
        targetZ = kart.gridPos.z + 80;
        yaw = kart.heading;
        perspective = 920;
    }
}
