/*
 * Gives every SDK test a Robolectric MyApp and helpers around the SDK's process-wide state.
 * initialized() sets SdkState as after a successful start. startBackend() starts the test server
 * and remembers it. resetSdk() runs after each test: it stops the server and Koin and clears the
 * singletons, so the next test starts empty. idleUntil() waits on the main looper, and texts() and
 * press() read and drive Compose screens through the semantics tree of the first ViewRootForTest
 * under the window.
 */
package support

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.passport.CaptureState
import app.passport.ScanDocument
import app.passport.ScanSession
import app.passport.SdkState
import app.passport.UnicodeDecoder
import java.util.Locale
import org.junit.After
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rentabex.verify.sdk.di.MyApp
import rentabex.verify.sdk.model.AuthResponse
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.SDKStatus
import stubs.BackendStandIn

/**
 * Robolectric starts MyApp (and so Koin) for each test; the SDK's process-wide state is reset after it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    val app: MyApp get() = RuntimeEnvironment.getApplication() as MyApp
    /**
     * Set by startBackend so that resetSdk can stop it; null when a test starts no server.
     */
    var backend: BackendStandIn? = null

    /**
     * The server checks KEY and SECRET and answers with the given config. It binds a fixed port,
     * so a server left running would make the next HttpServer.create fail with a BindException.
     */
    fun startBackend(config: AuthResponse.SdkConfig = AuthResponse.SdkConfig()) =
        BackendStandIn(KEY, SECRET, config).start().also { backend = it }

    /** SdkState as a successful initialize leaves it. */
    fun initialized(nfc: Boolean = false, face: Boolean = false, ocr: Boolean = false, documentType: DocumentType = DocumentType.PassportOnly) {
        SdkState.configure(nfc, face, ocr, false, false, false, 0, null)
        // The same KEY the backend expects in the sdk-key header, so the screens' requests are
        // accepted.
        SdkState.sdkKey = KEY
        SdkState.documentType = documentType
    }

    @After
    fun resetSdk() {
        backend?.stop()
        // Robolectric starts MyApp, and so Koin, again for the next test, and startKoin refuses to
        // run while a Koin instance is still started.
        stopKoin()
        SdkState.status = SDKStatus.NOT_INITIALIZED
        SdkState.sdkKey = null
        // These singletons live in the JVM, not the application, so they carry over between tests
        // unless cleared.
        ScanSession.setInstance(null)
        ScanDocument.setInstance(null)
        UnicodeDecoder.instance = null
        CaptureState.INSTANCE.scanData = null
        Locale.setDefault(Locale.US)
    }

    /** Runs the main looper until the condition holds; background work (requests, chip reads) goes on meanwhile. */
    fun idleUntil(condition: () -> Boolean) {
        // After twenty seconds, check throws IllegalStateException("timed out").
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            // The condition is tested after each idle, so idleUntil { true } idles exactly once
            // and returns.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // The sleep leaves background threads time to post their results to the main looper.
            Thread.sleep(10)
        }
    }

    private fun Activity.semanticsRoot(): SemanticsNode {
        // A depth-first search from the decor view for the first view that is a Compose root.
        fun find(view: View): ViewRootForTest? =
            view as? ViewRootForTest ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // Idling first lets pending composition run before the tree is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The unmerged tree keeps each node's own text and click action, so a button's label sits
        // in its child nodes; texts() and press() therefore search whole subtrees.
        return find(window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode
    }

    private fun SemanticsNode.tree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.tree() }

    /**
     * A node's Text property is a list; nodes without text contribute nothing.
     */
    private fun SemanticsNode.texts() = tree().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** The texts a Compose screen shows. */
    fun Activity.texts(): List<String> = semanticsRoot().texts()

    /** Presses the button that shows the text. */
    fun Activity.press(text: String) {
        // Takes the first clickable node, in depth-first order, whose subtree shows the text, so
        // an outer clickable wins over an inner one. first() throws NoSuchElementException when
        // nothing matches.
        semanticsRoot().tree().first { it.config.getOrNull(SemanticsActions.OnClick) != null && text in it.texts() }
            .config.getOrNull(SemanticsActions.OnClick)!!.action!!.invoke()
        // Idling lets the click's effects, such as a new screen or a started activity, take place
        // before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        const val KEY = "test-key"
        const val SECRET = "test-secret"
    }
}
