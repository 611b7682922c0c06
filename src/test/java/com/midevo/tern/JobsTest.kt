/*
 * Runs Tern's user journeys end to end under Robolectric, starting from the screen or from system
 * events. Host delivers started services, answers consent and advances the main looper, and World
 * holds the relays that the Tor side uses. Before each test, every shared Tern field and
 * TorKeeper's static binding are reset, because these outlive one test's application. After each
 * test, Tern is sent home if it is not off, and then the services are destroyed. Waits use
 * Host.until with real time, so each bound has to cover the Tor bootstrap, which reaches 100%
 * after three seconds.
 */
package com.midevo.tern

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.Host
import stubs.ShadowVpnBuilder
import stubs.World

/** The jobs of ../shared/JOBS.md, each from where its user starts it, and the paths they rest on. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * A getter, so each use fetches the application of the test currently running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        // Host.start must come first, because it registers TorService's binder, which is what
        // answers any later bindService. World.reset restores the relays that tests mark as not
        // working.
        Host.start()
        World.reset()
        Tern.phase = Phase.OFF
        Tern.apps = emptyList()
        Tern.torProgress = null
        Tern.torTry = null
        Tern.widened = false
        Tern.checking = false
        Tern.last = null
        Tern.problem = null
        // Each test's app binds its own Tor.
        TorKeeper::class.java.getDeclaredField("bound").apply { isAccessible = true }.set(null, false)
        TorKeeper::class.java.getDeclaredField("service").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun home() {
        // Home is sent only when needed. The result of until is ignored, so Host.stop still runs
        // when the wait times out.
        if (Tern.phase != Phase.OFF) {
            app.startService(Intent(app, TernVpn::class.java).setAction(TernVpn.ACTION_HOME))
            Host.until(10_000) { Tern.phase == Phase.OFF }
        }
        // Destroying TorService also stops its Tor and closes that Tor's ports.
        Host.stop()
    }

    /**
     * setup() runs create, start and resume, so the refresh chain is already posted when this
     * returns.
     */
    private fun screen() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * isShown is false when the view or any of its parents is hidden, so null here means show()
     * hid it.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).let { if (it.isShown) it.text.toString() else null }

    /**
     * Buttons are looked up as TextView, which Button extends.
     */
    private fun Activity.press(id: Int) = findViewById<TextView>(id).performClick()

    // Send YouTube through Tor, from the main screen, as a user with a YouTube app would.
    private fun on(pressAgain: Boolean = false): Activity {
        Host.install("com.amazon.firetv.youtube", "YouTube")
        val activity = screen()
        activity.press(R.id.main)
        // When prepare already returns null, no consent activity was started, and answerConsent
        // returns without doing anything.
        Host.answerConsent(activity, ok = true)
        if (pressAgain) {
            // Pressed again while Tor is still being reached.
            assertTrue(Host.until(2_000) { Tern.phase == Phase.REACHING_TOR })
            // Tern is not yet ON here, so main() takes the consent path again and sends a second
            // ACTION_GO; the test expects Tern still to reach ON.
            activity.press(R.id.main)
        }
        assertTrue(Host.until(20_000) { Tern.phase == Phase.ON })
        return activity
    }

    /**
     * Null until the first check finishes.
     */
    private fun verdict() = Tern.last?.let(Verdicts::tor)

    @Test
    fun showsWhereTernIs() {
        val activity = screen()
        assertEquals("Tern is off", activity.text(R.id.hero))
        // The state is set directly with no service running; the screen picks it up on its next
        // one-second refresh.
        Tern.phase = Phase.REACHING_TOR
        Tern.torProgress = 45
        Tern.widened = true
        Tern.torTry = 2
        Tern.last = Check(0, "171.25.193.20", "SE", "Stockholm", "Nordlys Hosting", "SE", true, emptyList())
        Tern.problem = "Something went wrong."
        val tunnel = ParcelFileDescriptor.createPipe()
        val settings = File(app.filesDir, "hev.yml").apply { writeText(TorPlace.engineSettings()) }
        assertTrue(Hev.TProxyStartService(settings.path, tunnel[0].fd))
        // The engine counts one packet per read. So 1,500 bytes become one packet, which
        // Words.bytes rounds to "2 KB".
        FileOutputStream(tunnel[1].fileDescriptor).write(ByteArray(1_500))
        // Never done, so this only lets 1.5 s pass, enough for the engine thread and at least one
        // refresh.
        Host.until(1_500) { false }
        assertEquals("Reaching Tor", activity.text(R.id.hero))
        assertEquals("Tor is 45% of the way there. The wider list of exits is in use.", activity.text(R.id.sub))
        assertEquals("Try 2", activity.text(R.id.tries))
        assertEquals("Sent: 1 packets, 2 KB\nReceived: 0 packets, 0 KB", activity.text(R.id.trafficRows))
        val seen = activity.text(R.id.seenRows)!!
        for (row in listOf("Address: 171.25.193.20", "Country: Sweden", "YouTube's region: Sweden", "Website adverts: scheduled")) {
            assertTrue(seen, row in seen)
        }
        // The address is a Tor exit and ads is true, so the verdict is the advert leak rather than
        // "not through Tor".
        assertEquals("YouTube's website shows adverts through this exit.", activity.text(R.id.seenNote))
        assertEquals("Something went wrong.", activity.text(R.id.problem))
        // Stops the engine's reader thread on the pipe.
        Hev.TProxyStopService()
    }

    @Test
    fun sendsYouTubeThroughTor() {
        // A second launcher app, so the test can show that only YouTube goes into the allow list.
        Host.install("com.example.news", "News")
        on(pressAgain = true)
        val tunnel = ShadowVpnBuilder.last!!
        assertEquals(listOf("com.amazon.firetv.youtube"), tunnel.allowed)
        // The order is the order in which Tern calls the builder.
        assertEquals(listOf("address 198.18.0.1/32", "address fc00::1/128", "route 0.0.0.0/0", "route ::/0",
            "dns ${TorPlace.MAPPED_DNS}"), tunnel.given)
        // Bytes written at the apps' end arrive on Tern's end, where the engine counts them as
        // sent (index 1).
        FileOutputStream(ShadowVpnBuilder.apps!!.fileDescriptor).write(ByteArray(100))
        assertTrue(Host.until(2_000) { Hev.TProxyGetStats()[1] == 100L })
        // After Tern reaches ON, the wish to stay on has been saved, and the boot test relies on
        // it.
        assertTrue(Tern.wantOn(app))
        assertFalse(Tern.widened)
    }

    @Test
    fun checksUntilYouTubeSeesTorWithoutAdverts() {
        val activity = on()
        var tries = 0
        // tries keeps the highest torTry seen across polls, because the value can change between
        // polls. The test expects exactly one retry before the result comes back clean.
        assertTrue(Host.until(30_000) { tries = maxOf(tries, Tern.torTry ?: 0); verdict() == Verdict.AllThere })
        assertEquals(1, tries)
        // The fields go in order: at, address, country, city, provider, gl, ads, problems. at is
        // copied because the check time cannot be predicted.
        assertEquals(Check(Tern.last!!.at, "171.25.193.25", "SE", "Stockholm", "Nordlys Hosting", "SE", false, emptyList()),
            Tern.last)
        Host.until(1_500) { false }
        assertEquals("All there: YouTube sees a Tor exit and schedules no adverts.", activity.text(R.id.seenNote))
    }

    @Test
    fun newExitGivesAnotherExit() {
        val activity = on()
        assertTrue(Host.until(30_000) { verdict() == Verdict.AllThere })
        val before = Tern.last!!.youtubeAddress
        activity.press(R.id.exit)
        // NEWNYM moves to the next working exit in range, so a different address needs at least
        // two of them.
        assertTrue(Host.until(20_000) { Tern.last?.youtubeAddress.let { it != null && it != before } })
    }

    @Test
    fun opensYouTubeOnItsTvLauncher() {
        val activity = on()
        activity.press(R.id.main)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("com.amazon.firetv.youtube", started.component?.packageName)
        // Only the TV launcher category is expected, even though the installed app also has the
        // ordinary launcher category.
        assertEquals(setOf(Intent.CATEGORY_LEANBACK_LAUNCHER), started.categories)
    }

    private fun assertHome() {
        assertTrue(Host.until(10_000) { Tern.phase == Phase.OFF })
        assertFalse(Hev.TProxyIsRunning())
        // getFd on a closed ParcelFileDescriptor throws IllegalStateException, so this proves the
        // tunnel was closed.
        assertThrows(IllegalStateException::class.java) { ShadowVpnBuilder.tunnel!!.fd }
        assertFalse(Tern.wantOn(app))
    }

    @Test
    fun comesHome() {
        on().press(R.id.home)
        assertHome()
    }

    @Test
    fun goesHomeWhenTheVpnIsTakenAway() {
        on()
        // The revoke is called on the same instance that Host delivered the start to, as the
        // system would do.
        Host.service(TernVpn::class.java)!!.onRevoke()
        assertHome()
    }

    @Test
    fun startsAfterBootOnlyWhenLeftOnWithConsent() {
        // Broadcasts the boot event and runs the main looper so the receiver acts. It returns the
        // service that was started, or null.
        fun boot(): Intent? {
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(app).nextStartedService
        }
        assertNull(boot())
        Tern.setWantOn(app, true)
        // Wanting on is not enough while prepare still asks for consent.
        assertNull(boot())
        ShadowVpnService.setPrepareResult(null)
        val started = boot()!!
        assertEquals(TernVpn.ACTION_GO, started.action)
        assertEquals(TernVpn::class.java.name, started.component?.className)
        Tern.setWantOn(app, false)
        assertNull(boot())
    }

    @Test
    fun sendingFailsPlainlyAndWidensTheExits() {
        // No YouTube app.
        val activity = screen()
        activity.press(R.id.main)
        Host.answerConsent(activity, ok = true)
        assertTrue(Host.until(5_000) { Tern.problem != null })
        Host.until(1_500) { false }
        assertEquals(Phase.OFF, Tern.phase)
        assertTrue(activity.text(R.id.problem)!!.startsWith("YouTube is not on this Fire TV yet."))

        // Consent refused at the screen: nothing starts; never given: no VPN.
        Host.install("com.amazon.firetv.youtube", "YouTube")
        // A non-null prepare result means consent is needed again, so the press opens the dialog,
        // which is then cancelled.
        ShadowVpnService.setPrepareResult(Intent())
        activity.press(R.id.main)
        Host.answerConsent(activity, ok = false)
        assertNull(shadowOf(app).peekNextStartedService())
        // Starting the service directly without consent makes establish return null, which the
        // test expects to surface as a problem.
        app.startService(Intent(app, TernVpn::class.java).setAction(TernVpn.ACTION_GO))
        assertTrue(Host.until(20_000) { Tern.problem?.startsWith("Fire TV did not let Tern start its VPN.") == true })
        assertEquals(Phase.OFF, Tern.phase)

        // The preferred exits give no circuit: after 30 s, the wider list.
        World.relays.filter { it.address.startsWith("171.25.193.") }.forEach { it.works = false }
        ShadowVpnService.setPrepareResult(null)
        val began = System.currentTimeMillis()
        app.startService(Intent(app, TernVpn::class.java).setAction(TernVpn.ACTION_GO))
        assertTrue(Host.until(45_000) { Tern.phase == Phase.ON })
        assertTrue(Tern.widened)
        assertTrue(System.currentTimeMillis() - began >= 30_000)
        assertTrue(Host.until(20_000) { Tern.last != null })
        assertFalse(Tern.last!!.youtubeAddress!!.startsWith("171.25.193."))
    }

    @Test
    fun checkerTellsAPageWithoutPlayerFromOneThatDidNotLoad() {
        // Only relays marked for the robot page work, so every circuit gets a page with no player.
        World.relays.forEach { it.works = it.youtube == "robot" }
        // Tor is started directly, with no VPN, so the checker runs by itself.
        TorKeeper.start(app, TorPlace.wideExits)
        assertTrue(Host.until(10_000) { TorKeeper.circuitUp() })
        val robot = Checker.run()
        assertEquals("109.70.100.6", robot.youtubeAddress)
        assertEquals("AT", robot.country)
        assertNull(robot.ads)
        assertEquals(listOf("YouTube's page had no player (it may have asked to prove you are not a robot)."),
            robot.problems)
        assertEquals(Verdict.Unknown, Verdicts.tor(robot))

        // Stopping the host closes Tor's ports, so the next check cannot load at all and every
        // field except problems is null.
        Host.stop()
        val none = Checker.run()
        assertEquals(listOf("YouTube's page did not load through Tor."), none.problems)
        assertEquals(Check(none.at, null, null, null, null, null, null, none.problems), none)
    }
}
