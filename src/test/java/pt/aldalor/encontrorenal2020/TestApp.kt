/*
 * An App subclass that only settles pending looper and server work before the normal teardown.
 */
package pt.aldalor.encontrorenal2020

/**
 * The App the tests run (Robolectric takes Test + the manifest's application class). When a test
 * ends, what it left in flight with the stand-in server (a refresh, a token check) answers here,
 * not in the next test's screens.
 */
class TestApp : App() {

    override fun onTerminate() {
        // Runs before super, while the App is still whole.
        settle()
        super.onTerminate()
    }
}
