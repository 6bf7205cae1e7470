// The start: runs the real MainActivity under Robolectric, its host here, with the peer agent stand-in,
// the loopback USB device attached and ApiClient.baseUrl at the cloud API stand-in (-Dcloud.url=<url of
// one already running>, else one started here); prints what the screen shows and writes screenshots
// where Robolectric's native graphics loads (see README: mvn test -Pstart).
package com.syraro.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syraro.usb.ApiClient
import com.syraro.usb.MainActivity
import com.syraro.usb.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        val given = System.getProperty("cloud.url").orEmpty()
        val local = if (given.isBlank()) CloudApiStandIn().start() else null
        ApiClient.baseUrl = local?.url ?: given
        println("Cloud API: ${ApiClient.baseUrl}")
        PeerAgentStandIn().use {
            UsbStandIn.attach(2, true)
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = controller.get()
            // start-up: registration, heartbeat, the rooms and their members' latency
            runMainLooper(4000)
            show(activity, "local")
            activity.findViewById<View>(R.id.btn_tab_vpn).performClick()
            runMainLooper(200)
            show(activity, "vpn")
            controller.pause().stop().destroy()
        }
        local?.stop()
    }

    private fun runMainLooper(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun show(activity: MainActivity, tab: String) {
        val root = activity.window.decorView
        println("===== Main screen ($tab tab) =====")
        printTexts(root)
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screenshot-$tab.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text.toString().trimEnd())
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
