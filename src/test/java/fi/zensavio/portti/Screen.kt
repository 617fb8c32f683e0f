package fi.zensavio.portti

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity as Android starts it, pointed at [baseUrl], read and used through its semantics. */
class Screen(baseUrl: String) {
    init {
        System.setProperty("portti.baseUrl", baseUrl)
    }

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get().also { open += this }

    private fun nodes(): List<SemanticsNode> {
        var view: View = activity.findViewById<View>(android.R.id.content)!!
        while (view !is ViewRootForTest) view = (view as ViewGroup).getChildAt(0)
        return view.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts() = nodes().flatMap { it.texts() }

    fun node(text: String, index: Int = 0) = nodes().filter { text in it.texts() }.getOrNull(index)
        ?: fail("no $text in ${texts()}") as Nothing

    fun enabled(text: String, index: Int = 0) = SemanticsProperties.Disabled !in node(text, index).config

    fun type(label: String, value: String) {
        node(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    fun click(text: String, index: Int = 0) {
        node(text, index).config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Idles until [text] shows, for up to about ten seconds. */
    fun waitFor(text: String): Screen {
        repeat(300) {
            if (texts().any { text in it }) return this
            idle()
        }
        fail("no $text in ${texts()}")
        return this
    }

    companion object {
        private val open = mutableListOf<Screen>()

        /**
         * Destroys the test's activities, which cancels their polling, and runs what is left on the
         * main looper: Compose's dispatcher and snapshot manager outlive a test, and a message of
         * theirs that Robolectric drops stalls them for the tests after it.
         */
        fun closeAll() {
            open.forEach { it.controller.pause().stop().destroy() }
            open.clear()
            repeat(5) { idle() }
        }

        fun idle() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    fun signIn(username: String = "maija", password: String = "kesa-2026", code: String = "482913") {
        type("Käyttäjätunnus", username)
        type("Salasana", password)
        type("Mobiilikoodi", code)
        click("Kirjaudu sisään")
    }
}

/** A one-route service for answers that the stand-in never gives. */
fun answering(json: String, port: Int = 0): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
    createContext("/") { exchange ->
        val bytes = json.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    start()
}

val HttpServer.url get() = "http://127.0.0.1:${address.port}"
