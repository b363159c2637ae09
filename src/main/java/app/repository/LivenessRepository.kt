/*
 * Three LiveData flags, each null until first set; Koin keeps one repository per application.
 */
package app.repository

import androidx.lifecycle.MutableLiveData

class LivenessRepository {
    val livenessState = LivenessState()

    class LivenessState {
        val livenessSkipped = MutableLiveData<Boolean>()
        val documentScanned = MutableLiveData<Boolean>()
        val nfcScanned = MutableLiveData<Boolean>()
    }
}
