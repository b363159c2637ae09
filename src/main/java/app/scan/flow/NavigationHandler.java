package app.scan.flow;

import android.content.Intent;
import android.graphics.Bitmap;

import app.common.SdkContext;
import app.passport.ArtifactType;
import app.passport.ScanSession;
import app.passport.SdkState;

import rentabex.verify.sdk.ui.NfcActivity;
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity;
import rentabex.verify.sdkNew.R;

public final class NavigationHandler {
    public final ScanHost host;

    public NavigationHandler(ScanHost host) {
        this.host = host;
    }

    public final void onCaptured(Bitmap frame) {
        boolean shouldOpenNfc;

        SdkContext.Companion.getInstance();

        // A null frame is skipped, so no image artifact is stored.
        if (frame != null) {
            ((ScanHost) this.host).storeArtifact(frame, ArtifactType.FRONT);
        }

        // This flag picks the next screen: NFC reading, or straight to liveness.
        shouldOpenNfc = SdkState.INSTANCE.getNfcEnabled();

        // Both branches pass the document number as an extra, named by the doc_key string
        // resource.
        if (shouldOpenNfc) {
            Intent intent = new Intent(((ScanHost) this.host).context, NfcActivity.class);
            intent.putExtra(
                    ((ScanHost) this.host).context.getResources().getString(R.string.doc_key),
                    (String) ((ScanHost) this.host).viewModel.documentNumber.getValue()
            );
            intent.setFlags(335577088);
            ((ScanHost) this.host).context.startActivity(intent);
        } else {
            ((ScanHost) this.host).viewModel.loading.setValue(Boolean.TRUE);

            // Only this path also writes the document number into the shared session's documentType
            // before starting liveness.
            ScanSession.Companion.getInstance().setDocumentType(
                    (String) ((ScanHost) this.host).viewModel.documentNumber.getValue());

            Intent intent = new Intent(((ScanHost) this.host).context, SkipNfcLiveNessActivity.class);
            intent.putExtra(
                    ((ScanHost) this.host).context.getResources().getString(R.string.doc_key),
                    (String) ((ScanHost) this.host).viewModel.documentNumber.getValue()
            );
            intent.setFlags(268468224);
            ((ScanHost) this.host).context.startActivity(intent);
        }
    }
}
