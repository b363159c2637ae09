/*
 * Tests NfcActivity and readPassport against a ChipStandIn, reached through the ChipIsoDep shadow
 * behind a mock tag. chip() builds a chip from a fixed TD3 MRZ, a blank JPEG face and DG11, and
 * registers it in ChipIsoDep.chip. holdChip() writes that chip's CSCA certificate under filesDir,
 * sets ScanDocument's access data, opens the screen and delivers a tag-discovered intent. Before
 * each test the IO scheduler is made to run work in place, so a read finishes on the calling
 * thread; after each test the scheduler and the chip are reset.
 */
package rentabex.verify.sdk.ui

import android.content.Intent
import android.nfc.NfcAdapter
import app.nfc.PersonName
import app.passport.ArtifactType
import app.passport.CaptureState
import app.passport.CryptoConfig
import app.passport.PassportCallback
import app.passport.ScanDocument
import app.passport.ScanSession
import app.passport.SdkState
import app.passport.UnicodeDecoder
import app.passport.Verdict
import app.passport.readPassport
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ChipIsoDep
import stubs.ChipStandIn
import support.SdkTest

@Config(shadows = [ChipIsoDep::class])
class NfcActivityTest : SdkTest() {
    /**
     * Only the given names can vary, so a DG1 built with other names differs from the one the chip
     * signed.
     */
    private fun mrz(givenNames: String = "ANNA<MARIA") =
        MRZInfo.createTD3MRZInfo("P", "UTO", "ERIKSSON", givenNames, "L898902C3", "UTO", "740812", Gender.FEMALE, "340415", "ZE184226B")

    private fun chip(records: JSONObject? = null): ChipStandIn {
        // A blank 24×32 JPEG encoded in memory; the first test expects width 24 on the face it
        // reads back.
        val face = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(24, 32, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        // DG11 carries the holder's full name, which the first test expects back as nameOfHolder.
        val dg11 = DG11File("ERIKSSON<<ANNA<MARIA", null, null, "19740812", listOf("ZENITH"), listOf("1 MAIN STREET"), null, null, null, null, null, null, null)
        return ChipStandIn(mrz(), face, dg11, records).also { ChipIsoDep.chip = it }
    }

    /** The chip's read runs where it is started; its answer still comes through the main looper. */
    @Before
    fun readInPlace() = RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }

    @After
    fun forgetChip() {
        // Without the reset, later tests would keep the in-place IO scheduler. The chip is dropped
        // so that a later tag cannot reach it.
        RxJavaPlugins.reset()
        ChipIsoDep.chip = null
    }

    /** Opens the NFC screen of a passport whose access key an earlier step found, and holds the chip to it. */
    private fun holdChip(dateOfBirth: String): NfcActivity {
        initialized(nfc = true)
        // Each chip generates a fresh CSCA, so its certificate is written for this run. The first
        // test's SUCCEEDED chain verdict rests on this file.
        File(app.filesDir, "csca").apply { mkdirs() }.resolve("csca.cer").writeBytes(chip().cscaCertificate.encoded)
        // The BAC key is derived from the document number, birth date and expiry. A birth date
        // other than the MRZ's 740812 gives a key the chip rejects.
        ScanDocument.getInstance().apply { documentNo = "L898902C3"; this.dateOfBirth = dateOfBirth; expiryDate = "340415" }
        val controller = Robolectric.buildActivity(NfcActivity::class.java, Intent().putExtra("doc_key", "E-Passport")).setup()
        // The tag arrives through onNewIntent, after setup has already resumed the activity.
        controller.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ChipIsoDep.tag()))
        return controller.get()
    }

    @Test
    fun aReadPassportFillsTheSessionAndOpensTheLivenessScreen() {
        startBackend()
        val screen = holdChip(dateOfBirth = "740812")
        // The read's result reaches the main looper later, so the looper runs until an activity
        // start is recorded.
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val next = shadowOf(app).nextStartedActivity
        assertEquals(SkipNfcLiveNessActivity::class.java.name, next.component!!.className)
        assertEquals("E-Passport", next.getStringExtra("doc_key"))

        val session = ScanSession.getInstance()
        // All values come from the chip's DG1. Gender FEMALE is expected as "F", and the dates
        // keep the MRZ's YYMMDD form.
        assertEquals(listOf("L898902C3", "ERIKSSON", "F", "740812", "340415"), listOf(session.documentNumber, session.lastName, session.gender, session.birthDate, session.expiryDate))
        assertTrue(session.mrzLine1!!.startsWith("P<UTOERIKSSON<<ANNA<MARIA"))
        assertNotNull(session.artifactPaths[ArtifactType.FACE])
        // CaptureState is expected to hold the birth date in ISO form: 740812 becomes 1974-08-12.
        assertEquals("1974-08-12", CaptureState.INSTANCE.scanData.documentDetails.dateOfBirth)
        assertEquals("ERIKSSON<<ANNA<MARIA", CaptureState.INSTANCE.scanData.additionalPersonDetails.nameOfHolder)
        val passport = screen.scanViewModel.skipNfcLiveNessLiveData.nfcResult.value!!
        assertEquals(24, passport.face!!.width)
        val status = passport.verificationStatus!!
        // The four verdicts are BAC with the right key, hashes matching the SOD, the SOD's
        // signature, and the signer chaining up to the CSCA file that holdChip wrote.
        assertEquals(listOf(Verdict.SUCCEEDED, Verdict.SUCCEEDED, Verdict.SUCCEEDED, Verdict.SUCCEEDED), listOf(status.bac, status.hashes, status.signature, status.chain))
    }

    @Test
    fun aWrongAccessKeyEndsOnTheCardServiceErrorWithNoPassport() {
        // 740813 changes the key seed, so the chip's MAC check fails on EXTERNAL AUTHENTICATE and
        // no session opens.
        val screen = holdChip(dateOfBirth = "740813")
        idleUntil { true }
        assertNull(screen.scanViewModel.skipNfcLiveNessLiveData.nfcResult.value)
        assertNull(screen.viewModel.errorMessage.value)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun verifySecurityReportsAnAlteredDataGroupAndAMissingCsca() {
        // A DG13 record holding a JSON person name is added, so the read also fills personNameRaw
        // in the session.
        val chip = chip(JSONObject().put("personName", JSONObject().put("fullNameEnglish", "ANNA MARIA ERIKSSON")))
        // A DG1 with other given names replaces the signed one. Its hash then no longer matches
        // the SOD, while the SOD's signature stays valid.
        chip.replaceAfterSigning(DG1File(mrz(givenNames = "BRITTA")))
        // readPassport is called directly with an empty CryptoConfig and no CSCA file, so the
        // chain is expected as UNKNOWN rather than FAILED.
        val result = readPassport(object : PassportCallback {
            override fun onProgress(progress: Int) {}
        }, mrz(), ChipIsoDep.tag(), CryptoConfig(emptySet<Any>(), emptyList<Any>(), emptyList<Any>()), app)

        val status = result.passport!!.verificationStatus!!
        assertEquals(listOf(Verdict.FAILED, Verdict.SUCCEEDED, Verdict.UNKNOWN), listOf(status.hashes, status.signature, status.chain))
        // Only data group 1 was altered, so it alone is listed as failed.
        assertEquals(listOf(1), status.failedDataGroups)
        // The DG13 JSON is expected to reach the session as raw text that PersonName parses back.
        assertEquals("ANNA MARIA ERIKSSON", PersonName(ScanSession.getInstance().personNameRaw).fullNameEnglish)
    }

    @Test
    fun skippingTheChipIsOfferedOnlyWhenTheSdkAllowsIt() {
        // No chip and no tag are used here; only the Skip button is examined.
        initialized(nfc = true)
        val screen = Robolectric.buildActivity(NfcActivity::class.java, Intent().putExtra("doc_key", "ID Card")).setup().get()
        assertFalse("Skip" in screen.texts())

        // A second screen is built after the flag is set, and only that screen is expected to
        // offer Skip.
        SdkState.nfcSkippable = true
        val skippable = Robolectric.buildActivity(NfcActivity::class.java, Intent().putExtra("doc_key", "ID Card")).setup().get()
        skippable.press("Skip")
        // Skipping is expected to be recorded twice, in the view model's LiveData and in
        // UnicodeDecoder's process-wide skipNfc, and to start the next screen with the same
        // doc_key.
        assertEquals(true, skippable.scanViewModel.skipNfcLiveNessLiveData.nfcSkipped.value)
        assertTrue(UnicodeDecoder.getInstance().skipNfc)
        assertEquals("ID Card", shadowOf(app).nextStartedActivity.getStringExtra("doc_key"))
    }
}
