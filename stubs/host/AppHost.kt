/*
 * The start command's host: runs the app in Robolectric the way Android starts it. It starts the
 * replacement servers (Host), lets Robolectric create the app's Application, launches the
 * manifest's launcher activity, and opens each screen the app starts in turn (Driver). For each
 * screen it prints the texts it shows, with the ids of their views, and saves a screenshot under
 * target/host/. -Dhost.taps=id1,id2 taps those views, in that order, as they show (the user's part).
 * Run it with the README's start command; it is not a test.
 */
package stubs.host

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi",
    shadows = [CameraDevice::class, CameraSession::class, CameraImageReader::class, CameraImage::class, CameraTextureView::class])
class AppHost {

    companion object {
        @BeforeClass @JvmStatic fun servers() = Host.start()
    }

    private val taps = System.getProperty("host.taps", "").split(',').filter { it.isNotBlank() }.toMutableList()
    private val shots = File(System.getProperty("host.out", "target/host")).apply { mkdirs() }
    private var shown = 0

    @Test
    fun run() {
        val driver = Driver()
        Camera.install(driver.app)
        driver.onShow = ::show
        driver.start()
        while (taps.isNotEmpty() && driver.find(taps.first()) != null) {
            val tap = taps.removeAt(0)
            println("-- tap $tap")
            driver.tap(tap)
        }
    }

    private fun show(driver: Driver) {
        shown++
        val name = driver.activity.javaClass.simpleName
        println("== screen $shown: $name")
        driver.texts().forEach { (id, text) -> println("  $id: $text") }
        val root = driver.activity.window.decorView
        if (root.width <= 0 || root.height <= 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        driver.dialogs().mapNotNull { it.dialog?.window?.decorView }.filter { it.width > 0 }.forEach { dv ->
            val canvas = Canvas(bitmap)
            canvas.translate(((root.width - dv.width) / 2).toFloat(), ((root.height - dv.height) / 2).toFloat())
            dv.draw(canvas)
        }
        val file = File(shots, "%02d-%s.png".format(shown, name))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (screenshot ${file.path})")
    }
}
