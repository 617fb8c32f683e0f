/*
 * A function object with no arguments that starts syncPoint for one fixed point when it is
 * invoked. It takes the API, vault and screen states at construction, so each instance is tied to
 * one point.
 */
package fi.zensavio.portti

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Korvaa `{ scope.launch { syncPoint(...) } }`. */
class SyncPointAction(
    private val scope: CoroutineScope,
    private val api: PorttiApi,
    private val point: Point,
    private val token: MutableState<String?>,
    private val serverTime: MutableDoubleState,
    private val fetchedAt: MutableLongState,
    private val points: MutableState<List<Point>>,
    private val online: MutableState<Boolean>,
    private val uncertainPoint: MutableState<String?>,
    private val uncertainRequest: MutableState<String?>,
    private val status: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val vault: TokenVault,
) : () -> Unit {
    override fun invoke() {
        // Each call launches a new coroutine and returns at once, so repeated calls run syncs side
        // by side. Results show up only through the shared states.
        scope.launch {
            // Arguments are positional and must follow syncPoint's parameter order.
            syncPoint(
                api, point, token, serverTime, fetchedAt, points, online,
                uncertainPoint, uncertainRequest, status, isLoading, vault
            )
        }
    }
}
