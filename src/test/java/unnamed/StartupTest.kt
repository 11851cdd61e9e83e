/*
 * Tests an initialiser runner on ProjectorPlugin modelled on androidx.startup.
 * discoverAndInitialize takes metadata entries whose value equals R.string.androidx_startup, loads
 * each named class as an Initializer and runs its dependencies before it. Results are cached, so
 * doInitialize later returns the stored value without calling create again. A dependency cycle and
 * an unknown class name both surface as StartupException. The shared loader test checks that it
 * holds a FlutterJNI and an executor whose threads are named "flutter-worker-".
 */
package unnamed

import android.content.Context
import android.os.Bundle
import com.projector.projector_ui.R
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Initialisers as a library would name them; each records when it runs. */
class Clock : Initializer {
    override fun dependencies(): List<Class<out Initializer>> = emptyList()
    override fun create(context: Context): Any { StartupTest.ran += "Clock"; return "clock" }
}

class Player : Initializer {
    /**
     * Player is listed before Clock in the metadata, yet Clock must run first.
     */
    override fun dependencies(): List<Class<out Initializer>> = listOf(Clock::class.java)
    override fun create(context: Context): Any { StartupTest.ran += "Player"; return "player" }
}

class Egg : Initializer {
    /**
     * Egg and Hen each depend on the other, which forms a cycle.
     */
    override fun dependencies(): List<Class<out Initializer>> = listOf(Hen::class.java)
    override fun create(context: Context): Any = "egg"
}

class Hen : Initializer {
    override fun dependencies(): List<Class<out Initializer>> = listOf(Egg::class.java)
    override fun create(context: Context): Any = "hen"
}

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    companion object {
        // This list is shared by every test and by the initialisers, so freshInstance clears it.
        val ran = mutableListOf<String>()
    }

    @Before
    fun freshInstance() {
        // Clearing the singleton makes getInstance build a new runner with an empty cache.
        ProjectorPlugin.instance = null
        ran.clear()
    }

    private fun metadata(vararg names: String) = Bundle().apply {
        for (name in names) putString(name, context.getString(R.string.androidx_startup))
        // This entry's value is not the marker, so it must be skipped rather than loaded.
        putString("com.example.other", "something else")
    }

    @Test
    fun initialisersRunAfterTheirDependenciesOnce() {
        val startup = ProjectorPlugin.getInstance(context)
        startup.discoverAndInitialize(metadata(Player::class.java.name, Clock::class.java.name))
        assertEquals(listOf("Clock", "Player"), ran)
        assertEquals("player", startup.doInitialize(Player::class.java, HashSet()))
        // Asking for Player again returns the cached result, so `ran` does not grow.
        assertEquals(listOf("Clock", "Player"), ran)
        assertSame(startup, ProjectorPlugin.getInstance(context))
    }

    @Test
    fun cycleFails() {
        val error = assertThrows(StartupException::class.java) {
            ProjectorPlugin.getInstance(context).discoverAndInitialize(metadata(Egg::class.java.name))
        }
        var cause: Throwable = error
        // The cycle error may be wrapped several times, so the loop walks down to the root cause.
        while (cause.cause != null) cause = cause.cause!!
        assertTrue(cause.message!!.endsWith("Cycle detected."))
    }

    @Test
    fun missingClassFails() {
        val error = assertThrows(StartupException::class.java) {
            ProjectorPlugin.getInstance(context).discoverAndInitialize(metadata("unnamed.NoSuchInitializer"))
        }
        assertTrue(error.cause is ClassNotFoundException)
    }

    @Test
    fun sharedLoaderHoldsTheEngineAndWorkers() {
        val shared = ProjectorPlugin.getSharedInstance()
        assertSame(shared, ProjectorPlugin.getSharedInstance())
        val loader = shared.store as FlutterLoader
        assertNotNull(loader.flutterJNI)
        // The 5-second timeout keeps a stuck executor from hanging the test.
        val name = loader.executorService!!.submit<String> { Thread.currentThread().name }.get(5, TimeUnit.SECONDS)
        assertTrue(name.startsWith("flutter-worker-"))
    }
}
