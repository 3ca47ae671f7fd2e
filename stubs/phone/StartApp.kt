// The start command's host part (README: Start): runs the app on the stand-in phone under
// Robolectric. Two sample clips are placed, MainActivity is launched, the storage permission is
// granted at its prompt and the main looper run until the first screen shows; that screen is
// written to target/start-screen.png and its visible texts printed. Run alone with -Dtest=StartApp.
package phone

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.movie.effect.videoeditor.screens.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        Phone.start()
        val movies = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES)
        Phone.addClip(File(movies, "landscape.mp4"), 4000, 640, 360)
        Phone.addClip(File(movies, "portrait.mp4"), 3000, 360, 640)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val prompt = shadowOf(activity).lastRequestedPermission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*prompt.requestedPermissions)
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
            IntArray(prompt.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (texts(content).isNotEmpty()) break
            Thread.sleep(20)
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/start-screen.png; its texts:")
        texts(content).forEach { println("  $it") }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
