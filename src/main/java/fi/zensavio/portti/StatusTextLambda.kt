/*
 * Column content that shows the status text read through porttiScreenStatus, as an object used in
 * place of a lambda.
 */
package fi.zensavio.portti

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Korvaa `{ Text(porttiScreenStatus(status), modifier = Modifier.padding(18.dp)) }`. */
class StatusTextLambda(private val status: MutableState<String>) {
    @Composable
    operator fun ColumnScope.invoke() {
        // padding(18.dp) puts 18 dp on all four sides of the text.
        Text(
            porttiScreenStatus(status),
            modifier = Modifier.padding(18.dp),
        )
    }
}
