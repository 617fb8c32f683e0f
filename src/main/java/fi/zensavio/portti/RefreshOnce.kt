/*
 * A single refresh that passes every argument unchanged to porttiScreenRefresh.
 */
package fi.zensavio.portti

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

suspend fun refreshOnce(
    api: PorttiApi,
    token: MutableState<String?>,
    points: MutableState<List<Point>>,
    serverTime: MutableDoubleState,
    fetchedAt: MutableLongState,
    online: MutableState<Boolean>,
    vault: TokenVault,
    uncertainPoint: MutableState<String?>,
    uncertainRequest: MutableState<String?>,
    status: MutableState<String>,
) {
    // Arguments are positional, and token, uncertainPoint and uncertainRequest share one type, so
    // a swapped order here would still compile.
    porttiScreenRefresh(
        api,
        token,
        points,
        serverTime,
        fetchedAt,
        online,
        vault,
        uncertainPoint,
        uncertainRequest,
        status
    )
}
