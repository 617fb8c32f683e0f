/*
 * Row content for the login button: it shows the in-progress label while porttiScreenBusy reports
 * busy, and the sign-in label otherwise.
 */
package fi.zensavio.portti

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Kirjautumispainikkeen teksti, joka kertoo, onko kirjautuminen käynnissä. */
class LoginButtonLabel(private val busy: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (porttiScreenBusy(busy)) "Kirjaudutaan…" else "Kirjaudu sisään",
        )
    }
}
