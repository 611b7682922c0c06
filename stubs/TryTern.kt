package stubs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.midevo.tern.MainActivity
import com.midevo.tern.Phase
import com.midevo.tern.R
import com.midevo.tern.Tern
import com.midevo.tern.Verdict
import com.midevo.tern.Verdicts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start here, no part of the test run (README): Tern as a user runs it, with a YouTube app
 * installed. It opens the main screen, presses Send YouTube through Tor, chooses OK at the
 * consent and prints the screen each time it changes until the checks reach a verdict; then it
 * presses Come home and prints the screen once more.
 */
@RunWith(RobolectricTestRunner::class)
class TryTern {
    private var shown = ""

    @Test
    fun run() {
        Host.start()
        Host.install("com.amazon.firetv.youtube", "YouTube")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.main).performClick()
        Host.answerConsent(activity, ok = true)
        watch(activity) { Tern.last?.let(Verdicts::tor) == Verdict.AllThere && !Tern.checking }
        activity.findViewById<View>(R.id.home).performClick()
        watch(activity) { Tern.phase == Phase.OFF }
        Host.stop()
    }

    // Prints the screen each time it changes, until [done] and a second for the screen to show it.
    private fun watch(activity: Activity, done: () -> Boolean) {
        var doneAt: Long? = null
        Host.until(240_000) {
            val screen = screen(activity.window.decorView)
            if (screen != shown) println("----\n$screen")
            shown = screen
            if (doneAt == null && done()) doneAt = System.currentTimeMillis()
            doneAt?.let { System.currentTimeMillis() > it + 1_500 } == true
        }
    }

    private fun screen(view: View): String = when {
        !view.isShown -> ""
        view is TextView -> view.text.toString() + "\n"
        view is ViewGroup -> (0 until view.childCount).joinToString("") { screen(view.getChildAt(it)) }
        else -> ""
    }
}
