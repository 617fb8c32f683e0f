package fi.zensavio.portti

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start example (mvn test -Dtest=Start): the app against the stand-in, printing its screen. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        PorttiStub().use { stub ->
            val screen = Screen(stub.url).waitFor("Kirjaudu sisään")
            screen.texts().filter(String::isNotBlank).forEach(::println)
        }
    }
}
