/*
 * Runnable that calls runSetup on the given CameraSetupTask when run.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera

internal class PostLayoutRunnable(private val setup: CameraSetupTask) : Runnable
{
    override fun run()
    {
        setup.runSetup()
    }
}
