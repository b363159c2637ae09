/*
 * Runs the IPv4 and IPv6 lookups concurrently on the IO dispatcher and calls onResult once with
 * both, each null if its fetch failed.
 */
package app.passport

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun ScanSession.lookupIp(onResult: (String?, String?) -> Unit) {
    coroutineScope {
        val v4 = async(Dispatchers.IO) {
            ScanSession.fetchIpAddress(ScanSession.environment.ipUrl)
        }
        val v6 = async(Dispatchers.IO) {
            ScanSession.fetchIpAddress(ScanSession.environment.ipv6Url)
        }

        onResult(v4.await(), v6.await())
    }
}
