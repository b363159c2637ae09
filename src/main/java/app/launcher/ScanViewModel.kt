package app.launcher

import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity

/**
 * The liveness screen, through which a location answer reaches the injected scan flow.
 */
class ScanViewModel(val owner: SkipNfcLiveNessActivity)
