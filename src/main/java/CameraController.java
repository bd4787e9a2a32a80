/*
 * Drives one chase camera in GameCanvas.world that tracks Player.car. update eases field of view,
 * yaw and position toward the car. apply turns that state into the camera's transform and
 * perspective, and rebuilds the static projection-times-world-to-camera matrix that
 * getProjectionTransform returns. snapToTarget jumps straight to the car. Each new controller
 * detaches the previous instance's camera, then becomes the active camera and the static instance.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public final class CameraController {
    private Camera camera;
    public float posX;
    public float posY;
    public float posZ;
    public float yaw;
    public float velX;
    public float velZ;
    public float cosYaw;
    public Transform transform = new Transform();
    public float sinYaw;
    private float pitch;
    private float cameraDistance;
    public float fov = 90.0f;
    private static Transform worldToCamera;
    private Transform cameraTransform = new Transform();
    private static Transform projectionTransform;
    public static CameraController instance;
    
    static {
        CameraController.worldToCamera = new Transform();
        CameraController.projectionTransform = new Transform();
    }
    
    public CameraController(final float yaw, final float pitch, final float cameraDistance) {
        if (CameraController.instance != null) {
            GameCanvas.world.removeChild(CameraController.instance.camera);
        }
        this.yaw = yaw;
        this.pitch = pitch;
        this.cameraDistance = cameraDistance;
        CameraController.instance = this;
        this.camera = new Camera();
        this.camera.setPerspective(this.fov, 0.84615386f, 0.1f, 2000.0f);
        GameCanvas.world.addChild(this.camera);
        GameCanvas.world.setActiveCamera(this.camera);
    }
    
    public final void update() {
        final Car car = Player.car;
        final float targetFov = car.boosting ? 120.0f : 90.0f;
        // Closes 3.3% of the gap per call: going from 90 toward 120, the first step gives 90.99.
        this.fov += (targetFov - this.fov) * 0.033f;
        if (car.targetIndex >= 0) {
            final Entity entity = TrackScene.scene.entities[0];
            final float finishYaw = FastMath.angle(-entity.x, -entity.z);
            // A full-turn shift keeps the step under 180 degrees: with target 10 and yaw 350 the
            // gap is -340, so yaw becomes -10 and then gains 20*0.033 = 0.66.
            if (finishYaw - this.yaw < -180.0f) {
                this.yaw -= 360.0f;
            }
            if (finishYaw - this.yaw > 180.0f) {
                this.yaw += 360.0f;
            }
            this.yaw += (finishYaw - this.yaw) * 0.033f;
        }
        else {
            final float heading = car.heading;
            if (heading - this.yaw < -180.0f) {
                this.yaw -= 360.0f;
            }
            if (heading - this.yaw > 180.0f) {
                this.yaw += 360.0f;
            }
            this.yaw += (heading - this.yaw) * 0.033f;
            // Position closes 52.8% of the gap per call, and velX/velZ are 16 times the gap that
            // remains: with the car at 100 and the camera at 0, posX becomes 52.8 and velX 755.2.
            // The other branch leaves both unchanged.
            this.posX += 0.528f * (car.posX - this.posX);
            this.posY += 0.528f * (car.posY - this.posY);
            this.posZ += 0.528f * (car.posZ - this.posZ);
            this.velX = 16.0f * (car.posX - this.posX);
            this.velZ = 16.0f * (car.posZ - this.posZ);
        }
    }
    
    public final void apply() {
        this.cameraTransform.setIdentity();
        this.cameraTransform.postRotate(this.yaw + 180.0f, 0.0f, 1.0f, 0.0f);
        this.cameraTransform.postRotate(this.pitch, 1.0f, 0.0f, 0.0f);
        this.transform.setIdentity();
        // The pivot sits 10 above the tracked point. The rotations come before the cameraDistance
        // translation, so that offset runs along the rotated Z axis and the camera orbits the
        // pivot.
        this.transform.postTranslate(this.posX, this.posY + 10.0f, this.posZ);
        this.transform.postRotate(this.yaw + 180.0f, 0.0f, 1.0f, 0.0f);
        this.transform.postRotate(this.pitch, 1.0f, 0.0f, 0.0f);
        this.transform.postTranslate(0.0f, 0.0f, this.cameraDistance);
        this.camera.setTransform(this.transform);
        this.camera.setPerspective(this.fov, 0.84615386f, 0.1f, 2000.0f);
        final float rad = (float)Math.toRadians(this.yaw);
        this.sinYaw = (float)Math.sin(rad);
        this.cosYaw = (float)Math.cos(rad);
        // The static matrices are shared by all instances and are current only after apply has
        // run; projection times world-to-camera maps world points to clip space.
        GameCanvas.world.getTransformTo(this.camera, CameraController.worldToCamera);
        this.camera.getProjection(CameraController.projectionTransform);
        CameraController.projectionTransform.postMultiply(CameraController.worldToCamera);
    }
    
    public static Transform getProjectionTransform() {
        return CameraController.projectionTransform;
    }
    
    public final void snapToTarget() {
        final Car car = Player.car;
        this.yaw = car.heading;
        this.posX = car.posX;
        this.posY = car.posY;
        this.posZ = car.posZ;
        this.fov = 90.0f;
    }
}
