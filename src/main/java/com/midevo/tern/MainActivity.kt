/*
 * Shows Tern's state on one screen and turns button presses into actions for the TernVpn service.
 * From onResume to onPause, a self-reposting Runnable on the main looper calls show() once a
 * second. show() copies the shared Tern fields into the views, and any view whose text is null is
 * hidden. The main button either opens YouTube, when Tern is on, or asks for VPN consent and
 * starts TernVpn with ACTION_GO. The other two buttons send ACTION_NEW_EXIT and ACTION_HOME to the
 * service that is already running.
 */
package com.midevo.tern

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.View
import android.widget.TextView
import java.util.Date

/**
 * Tern's one screen: where Tern is, what YouTube sees, and the buttons. Tern's state has no
 * listener, so the screen reads it again every second while it is shown.
 */
class MainActivity : Activity() {

    /**
     * Bound to the main looper, so show() always touches the views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each run draws the screen and then queues itself again one second later, so the chain goes
     * on until onPause removes it.
     */
    private val refresh = object : Runnable {
        override fun run() {
            show()
            handler.postDelayed(this, 1_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<View>(R.id.main).setOnClickListener { main() }
        findViewById<View>(R.id.exit).setOnClickListener { send(TernVpn.ACTION_NEW_EXIT) }
        findViewById<View>(R.id.home).setOnClickListener { send(TernVpn.ACTION_HOME) }
    }

    override fun onResume() {
        super.onResume()
        // Posted rather than called directly, so the first draw happens on the next turn of the
        // looper, after the view hierarchy is in place.
        handler.post(refresh)
    }

    override fun onPause() {
        // Removed before super.onPause so no draw runs while the screen is hidden; without it,
        // every resume would add another chain.
        handler.removeCallbacks(refresh)
        super.onPause()
    }

    // While on, the main button opens YouTube; otherwise it asks for VPN consent, then starts Tern.
    private fun main() {
        if (Tern.phase == Phase.ON) {
            // launchIntent can return null, and then the press does nothing.
            YouTubeApps.launchIntent(this, Tern.apps)?.let { startActivity(it) }
            return
        }
        // prepare returns null once consent has already been given, so Tern starts at once;
        // otherwise the returned Intent opens the system's consent dialog.
        val consent = VpnService.prepare(this)
        if (consent != null) startActivityForResult(consent, CONSENT) else go()
    }

    // A refused consent starts nothing.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the consent request, tagged with CONSENT, counts here.
        if (requestCode == CONSENT && resultCode == RESULT_OK) go()
    }

    private fun go() {
        val service = Intent(this, TernVpn::class.java).setAction(TernVpn.ACTION_GO)
        // From Android 8.0, a service started this way must call startForeground soon after, or
        // the system stops it. Older versions have only startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service)
        } else {
            startService(service)
        }
    }

    private fun send(action: String) {
        // A plain start, used for actions sent to a service that is already running.
        startService(Intent(this, TernVpn::class.java).setAction(action))
    }

    private fun show() {
        val phase = Tern.phase
        val on = phase == Phase.ON
        // A when used as an expression must cover every Phase, so adding a phase fails to compile
        // until both texts handle it.
        text(R.id.hero, when (phase) {
            Phase.OFF -> "Tern is off"
            Phase.REACHING_TOR -> "Reaching Tor"
            Phase.ON -> "YouTube goes through Tor"
            Phase.STOPPING -> "Coming home"
        })
        text(R.id.sub, when (phase) {
            Phase.OFF -> "YouTube uses this Fire TV's own connection."
            // listOfNotNull drops the wider-list sentence when widened is false, and a null
            // torProgress reads as 0%. For example, 45 with widened gives "Tor is 45% of the way
            // there. The wider list of exits is in use."
            Phase.REACHING_TOR -> listOfNotNull(
                "Tor is ${Tern.torProgress ?: 0}% of the way there.",
                if (Tern.widened) "The wider list of exits is in use." else null,
            ).joinToString(" ")
            Phase.ON -> "Only YouTube goes through Tor."
            Phase.STOPPING -> "Closing the tunnel."
        })
        // takeIf gives null while the list is empty or Tern is off, which hides the label. One app
        // labelled YouTube gives "Through Tor: YouTube".
        text(R.id.label, Tern.apps.takeIf { it.isNotEmpty() && phase != Phase.OFF }
            ?.joinToString(prefix = "Through Tor: ") { it.label })
        // A null torTry hides both the try count and its note.
        text(R.id.tries, Tern.torTry?.let { "Try $it" })
        text(R.id.triesNote, Tern.torTry?.let { "Asking Tor for another exit." })
        text(R.id.problem, Tern.problem)

        text(R.id.main, if (on) "Open YouTube" else "Send YouTube through Tor")
        visible(R.id.exit, on)

        // tx packets, tx bytes, rx packets, rx bytes
        val stats = if (Hev.TProxyIsRunning()) Hev.TProxyGetStats() else null
        visible(R.id.trafficPanel, stats != null)
        text(R.id.trafficRows, stats?.let {
            "Sent: ${it[0]} packets, ${Words.bytes(it[1])}\nReceived: ${it[2]} packets, ${Words.bytes(it[3])}"
        })

        val last = Tern.last
        // The panel also shows while the first check runs; seenRows stays hidden until a result
        // exists.
        val seen = last != null || Tern.checking
        visible(R.id.seenTitle, seen)
        visible(R.id.seenPanel, seen)
        text(R.id.seenRows, last?.let {
            listOf(
                "Address: ${it.youtubeAddress ?: "not known"}",
                "Country: ${Words.country(it.country) ?: "not known"}",
                "City: ${it.city ?: "not known"}",
                "Network: ${it.provider ?: "not known"}",
                "YouTube's region: ${Words.country(it.gl) ?: "not known"}",
                "Website adverts: ${when (it.ads) { true -> "scheduled"; false -> "none"; null -> "not known" }}",
            ).joinToString("\n")
        })
        // Checking is tested first, so while a new check runs its message replaces the verdict on
        // the previous result.
        text(R.id.seenNote, when {
            Tern.checking -> "Checking what YouTube sees…"
            last == null -> null
            else -> when (val verdict = Verdicts.tor(last)) {
                Verdict.AllThere -> "All there: YouTube sees a Tor exit and schedules no adverts."
                is Verdict.Leaks -> verdict.lines.joinToString("\n")
                // The problems follow "Not known." joined by spaces, all on one line.
                Verdict.Unknown -> (listOf("Not known.") + last.problems).joinToString(" ")
            }
        })
        // at is read as epoch milliseconds, and the time uses the device's own time format.
        text(R.id.footnote, last?.let { "Last checked at ${DateFormat.getTimeFormat(this).format(Date(it.at))}." })
    }

    // Shows the text, or hides the view when there is none.
    private fun text(id: Int, value: String?) {
        // Assigning null clears the old text as well as hiding the view.
        findViewById<TextView>(id).text = value
        visible(id, value != null)
    }

    private fun visible(id: Int, shown: Boolean) {
        findViewById<View>(id).visibility = if (shown) View.VISIBLE else View.GONE
    }

    private companion object {
        /**
         * Any request code works as long as onActivityResult compares against the same value.
         */
        const val CONSENT = 1
    }
}
