package com.belsavex.medmbp.diary;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.belsavex.HealthConnect.HealthConnectController;
import com.belsavex.SmartLock.SmartLock;
import com.belsavex.logger.Logger;
import com.belsavex.nfc.NFCDiscovery;
import com.belsavex.nfc.NFCTransport;

/**
 * The launcher. The native core creates and drives everything else; this activity only does what
 * must happen on an activity: result contracts, activity results and NFC tag intents.
 */
public class HealthActivity extends FragmentActivity {
    private AppUpdater mAppUpdater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.str("HealthActivity::onCreate()");
        // Both register activity result contracts, which must happen before the activity starts.
        HealthConnectController.registerContracts(this);
        mAppUpdater = new AppUpdater(this);
        handleTag(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleTag(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SmartLock.onActivityResult(this, requestCode, resultCode, data);
    }

    private void handleTag(Intent intent) {
        Tag tag = intent == null ? null : intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null)
            return;
        NFCDiscovery.onNFCTagReceived(tag);
        NFCTransport.onNFCTagReceived(tag);
    }
}
