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
        SdkContext.Companion.getInstance();

        // A null frame is skipped, so no image artifact is stored.
        if (frame != null) {
            this.host.storeArtifact(frame, ArtifactType.FRONT);
        }

        // The NFC flag picks the next screen: NFC reading, or straight to liveness.
        // Both branches pass the document number as an extra, named by the doc_key string
        // resource.
        if (SdkState.INSTANCE.getNfcEnabled()) {
            Intent intent = new Intent(this.host.context, NfcActivity.class);
            intent.putExtra(
                    this.host.context.getResources().getString(R.string.doc_key),
                    this.host.viewModel.documentNumber.getValue()
            );
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.host.context.startActivity(intent);
        } else {
            this.host.viewModel.loading.setValue(Boolean.TRUE);

            // Only this path also writes the document number into the shared session's documentType
            // before starting liveness.
            ScanSession.Companion.getInstance().setDocumentType(
                    this.host.viewModel.documentNumber.getValue());

            Intent intent = new Intent(this.host.context, SkipNfcLiveNessActivity.class);
            intent.putExtra(
                    this.host.context.getResources().getString(R.string.doc_key),
                    this.host.viewModel.documentNumber.getValue()
            );
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.host.context.startActivity(intent);
        }
    }
}
