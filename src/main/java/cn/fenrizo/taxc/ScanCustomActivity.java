/*
 * Wraps the scanner library's CaptureManager around the DecoratedBarcodeView of this screen's
 * layout. The manager reads its options from the starting intent, decodes one code and hands back
 * the result. Every lifecycle, state-saving and permission callback is forwarded to it so that it
 * can start and stop the camera in step with the screen.
 */
package cn.fenrizo.taxc;

import android.os.Bundle;
import android.support.annotation.NonNull;

import cn.fenrizo.taxc.backFlow.BaseBackFlowActivity;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Scans a QR code with the camera; started for result, it answers RESULT_OK with the code's text
 * in the extra "SCAN_RESULT".
 */
public class ScanCustomActivity extends BaseBackFlowActivity {

    private CaptureManager capture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_custom);
        DecoratedBarcodeView barcodeView = findViewById(R.id.barcode_scanner);
        capture = new CaptureManager(this, barcodeView);
        // Reads the scan options from the intent and any saved state; this must run before decode.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        // Starts a single decode; the manager then returns the result and closes the screen.
        capture.decode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera runs only between onResume and onPause.
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets the manager react to the camera permission answer, for example by starting the
        // preview once it is granted.
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
