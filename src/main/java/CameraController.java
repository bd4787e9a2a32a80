import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public final class CameraController {
    private Camera camera;
    public float cameraX;
    public float cameraY;
    public float cameraZ;
    public float cameraTiltAngle;
    public float cameraSpeedX;
    public float cameraSpeedY;
    public float cameraCosAngle;
    public Transform transform = new Transform();
    public float cameraAngle;
    private float cameraHeight;
    private float cameraDistance;
    public float targetFov = 90.0f;
    private static Transform worldToCamera;
    private Transform cameraTransform = new Transform();
    private static Transform projectionTransform;
    public static CameraController instance;
    
    static {
        CameraController.worldToCamera = new Transform();
        CameraController.projectionTransform = new Transform();
    }
    
    public CameraController(final float cameraHeight, final float cameraTiltAngle, final float cameraDistance) {
        if (CameraController.instance != null) {
            GameCanvas.world.removeChild(CameraController.instance.camera);
        }
        // The first two constructor arguments are stored crosswise: the "height" parameter ends up
        // as the yaw and the "tilt" parameter as the pitch.
        this.cameraTiltAngle = cameraHeight;
        this.cameraHeight = cameraTiltAngle;
        this.cameraDistance = cameraDistance;
        CameraController.instance = this;
        this.camera = new Camera();
        this.camera.setPerspective(this.targetFov, 0.84615386f, 0.1f, 2000.0f);
        GameCanvas.world.addChild(this.camera);
        GameCanvas.world.setActiveCamera(this.camera);
    }
    
    public final void update() {
        final Car inst = Player.car;
        final float n = inst.boosting ? 120.0f : 90.0f;
        this.targetFov += (n - this.targetFov) * 0.033f;
        if (inst.targetIndex >= 0) {
            final Entity entity = TrackScene.scene.entities[0];
            final float code = FastMath.angle(-entity.x, -entity.z);
            // Shifting the current angle by 360 keeps the difference within ±180, so easing always
            // takes the shorter way around.
            if (code - this.cameraTiltAngle < -180.0f) {
                this.cameraTiltAngle -= 360.0f;
            }
            if (code - this.cameraTiltAngle > 180.0f) {
                this.cameraTiltAngle += 360.0f;
            }
            // Each frame closes 3.3% of the remaining gap. For example, a 90 degree gap shrinks to
            // about 87 after one frame.
            this.cameraTiltAngle += (code - this.cameraTiltAngle) * 0.033f;
        }
        else {
            final float heading = inst.heading;
            if (heading - this.cameraTiltAngle < -180.0f) {
                this.cameraTiltAngle -= 360.0f;
            }
            if (heading - this.cameraTiltAngle > 180.0f) {
                this.cameraTiltAngle += 360.0f;
            }
            this.cameraTiltAngle += (heading - this.cameraTiltAngle) * 0.033f;
            // Position closes 52.8% of the gap per frame. The speed values are 16 times the
            // leftover gap.
            this.cameraX += 0.528f * (inst.posX - this.cameraX);
            this.cameraY += 0.528f * (inst.posY - this.cameraY);
            this.cameraZ += 0.528f * (inst.posZ - this.cameraZ);
            this.cameraSpeedX = 16.0f * (inst.posX - this.cameraX);
            this.cameraSpeedY = 16.0f * (inst.posZ - this.cameraZ);
        }
    }
    
    public final void apply() {
        this.cameraTransform.setIdentity();
        // The camera sits behind the target: it yaws by the angle plus 180, pitches, then backs
        // off by cameraDistance along its local Z.
        this.cameraTransform.postRotate(this.cameraTiltAngle + 180.0f, 0.0f, 1.0f, 0.0f);
        this.cameraTransform.postRotate(this.cameraHeight, 1.0f, 0.0f, 0.0f);
        this.transform.setIdentity();
        this.transform.postTranslate(this.cameraX, this.cameraY + 10.0f, this.cameraZ);
        this.transform.postRotate(this.cameraTiltAngle + 180.0f, 0.0f, 1.0f, 0.0f);
        this.transform.postRotate(this.cameraHeight, 1.0f, 0.0f, 0.0f);
        this.transform.postTranslate(0.0f, 0.0f, this.cameraDistance);
        this.camera.setTransform(this.transform);
        this.camera.setPerspective(this.targetFov, 0.84615386f, 0.1f, 2000.0f);
        final float n = (float)Math.toRadians(this.cameraTiltAngle);
        this.cameraAngle = (float)Math.sin(n);
        this.cameraCosAngle = (float)Math.cos(n);
        GameCanvas.world.getTransformTo(this.camera, CameraController.worldToCamera);
        this.camera.getProjection(CameraController.projectionTransform);
        // The result maps world coordinates straight to clip space. It is a shared static, rebuilt
        // on every apply.
        CameraController.projectionTransform.postMultiply(CameraController.worldToCamera);
    }
    
    public static Transform getProjectionTransform() {
        return CameraController.projectionTransform;
    }
    
    public final void snapToTarget() {
        final Car inst = Player.car;
        this.cameraTiltAngle = inst.heading;
        this.cameraX = inst.posX;
        this.cameraY = inst.posY;
        this.cameraZ = inst.posZ;
        this.targetFov = 90.0f;
    }
}
