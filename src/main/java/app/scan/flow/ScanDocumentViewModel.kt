/*
 * LiveData of the scan screens, each null until first set. @JvmField exposes documentNumber and
 * loading to Java as plain fields.
 */
package app.scan.flow

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The state of the scan screens: the document being scanned, loading, the step reached (0 document
 * scanned, 1 chip read) and an error to show.
 */
class ScanDocumentViewModel : ViewModel() {
    @JvmField
    val documentNumber = MutableLiveData<String?>()
    @JvmField
    val loading = MutableLiveData<Boolean>()
    val scanState = MutableLiveData<Int>()
    val errorMessage = MutableLiveData<String?>()
}
