/*
 * Checks ScanSession's date conversion, its artifact filtering, and the single instance that its
 * providers share.
 */
package app.passport

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import support.SdkTest

class ScanSessionTest : SdkTest() {
    @Test
    fun formatDateTurnsAnMrzDateIntoAnIsoDate() {
        // yyMMdd becomes yyyy-MM-dd: 900115 gives 1990-01-15 and 311201 gives 2031-12-01, so
        // two-digit years fall into different centuries.
        assertEquals("1990-01-15", ScanSession.formatDate("900115"))
        assertEquals("2031-12-01", ScanSession.formatDate("311201"))
        // An Arabic default locale must not change the digits or the order of the result.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        assertEquals("1990-01-15", ScanSession.formatDate("900115"))
    }

    @Test
    fun putArtifactKeepsKnownTypesOnly() {
        val session = ScanSession.getInstance()
        session.putArtifact("file-1-front", "front")
        // A type name outside ArtifactType is dropped rather than stored.
        session.putArtifact("file-2-x", "unknown")
        assertEquals(mapOf(ArtifactType.FRONT to "file-1-front"), session.artifactPaths)
    }

    @Test
    fun theSessionIsCreatedOnceAndSharedByItsProviders() {
        val session = ScanSession.getInstance()
        assertSame(session, SettingsProvider().getSettings())
        // cachedInstance is the very object getInstance returned.
        assertSame(session, ScanSession.cachedInstance)
        assertSame(ScanDocument.getInstance(), SessionProvider().getSession())
        assertSame(UnicodeDecoder.getInstance(), InstanceProvider().getDecoder())
    }
}
