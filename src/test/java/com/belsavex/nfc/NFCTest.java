/*
 * Tests NFCDiscovery and NFCTransport with HealthActivity receiving tags the way the system
 * delivers them, as ACTION_TAG_DISCOVERED intents that carry a Tag built by NfcTagStandIn. setUp
 * turns on NFC hardware and the NFC system feature so that both create methods return objects.
 * connected() creates a transport with listener 9 and asks it to connect to the address of ID; the
 * connection happens only when a tag with that id is scanned. Reads and disconnects report on
 * their own timing, so the tests wait with NativeCore.await. tearDown disconnects any transport
 * still held and waits, so a late callback cannot land in the next test's log.
 */
package com.belsavex.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.belsavex.medmbp.diary.HealthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Arrays;
import java.util.Collections;

import stubs.NativeCore;
import stubs.NfcTagStandIn;

@RunWith(RobolectricTestRunner.class)
public class NFCTest {
    /**
     * The address "NFC:0102030405060708" is this id written as two upper-case hex digits per byte.
     */
    private static final byte[] ID = { 1, 2, 3, 4, 5, 6, 7, 8 };
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<HealthActivity> mActivity;
    private NFCTransport mTransport;

    @Before
    public void setUp() {
        NativeCore.reset();
        NfcTagStandIn.reset();
        // Both the shadow's hardware flag and the package manager feature are set;
        // withoutNfcNothingIsCreated turns off only the hardware flag.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        mActivity = Robolectric.buildActivity(HealthActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        if (mTransport != null) {
            mTransport.disconnect();
            // Waiting for the disconnect callback keeps it from arriving after the next test has
            // reset NativeCore.
            NativeCore.await("NFC.onDisconnected(9)", 2000);
        }
    }

    /** A tag reaches the app as the system delivers it: an intent to the launcher activity. */
    private Tag scan(byte[] id, int... technologies) {
        Tag tag = NfcTagStandIn.tag(id, technologies);
        // newIntent delivers the intent to the already-resumed activity through onNewIntent, which
        // is how tags reach discovery and transport.
        mActivity.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        return tag;
    }

    private NFCTransport connected() throws Exception {
        mTransport = NFCTransport.create(mApp);
        mTransport.setListener(9);
        // The connect call comes before any tag is scanned; the transport waits for a tag whose id
        // matches.
        mTransport.connect("NFC:0102030405060708");
        return mTransport;
    }

    @Test
    public void discoveryReportsATagAtOnceAndFinishesOnStop() {
        NFCDiscovery discovery = NFCDiscovery.create(mApp);
        discovery.start(3);
        // The tag must be reported as soon as it is scanned, not when the search ends.
        scan(ID, NfcTagStandIn.NFC_F);
        discovery.stop();
        discovery.stop();

        assertEquals(Arrays.asList("NFC.onDeviceFound(3, NFC, NFC:0102030405060708)", "NFC.onDiscoveryFinished(3)"),
                NativeCore.calls());
    }

    @Test
    public void discoveryFinishesOnceWhenTheSearchTimeEnds() throws Exception {
        NFCDiscovery discovery = NFCDiscovery.create(mApp);
        discovery.start(3);
        // Allows two seconds beyond the search time before the await gives up.
        NativeCore.await("NFC.onDiscoveryFinished(3)", NFCDiscovery.MILLISECONDS_TO_SEARCH + 2000);
        discovery.stop();
        // A stop after the search has already ended must not report a second end.
        assertEquals(1, NativeCore.calls().size());
    }

    @Test
    public void withoutNfcNothingIsCreated() {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertNull(NFCDiscovery.create(mApp));
        assertNull(NFCTransport.create(mApp));
    }

    @Test
    public void transportConnectsToItsTagOnlyAndAnswersItsCommands() throws Exception {
        connected();
        // A tag with a different id must be ignored, with no connect callback.
        scan(new byte[] { 9, 9, 9, 9 }, NfcTagStandIn.NFC_F);
        assertEquals(Collections.emptyList(), NativeCore.calls());

        scan(ID, NfcTagStandIn.NFC_F);
        assertEquals("NFC.onConnected(9)", NativeCore.calls().get(0));

        long sent = System.currentTimeMillis();
        mTransport.write(new byte[] { 6, 0x06, 0, 0, 0, 0 });
        // The answer is expected as upper-case hex plus its length in bytes, so 24 hex digits give
        // 12. It may arrive only after at least SMALL_WAITING_TIME.
        assertEquals("NFC.onRead(9, 0C0701020304050607080000, 12)", NativeCore.await("NFC.onRead", 2000));
        assertTrue(System.currentTimeMillis() - sent >= NFCTransport.SMALL_WAITING_TIME);

        long disconnected = System.currentTimeMillis();
        mTransport.disconnect();
        // Cleared so that tearDown does not disconnect a second time.
        mTransport = null;
        NativeCore.await("NFC.onDisconnected(9)", 2000);
        // Disconnecting is also expected to take at least SMALL_WAITING_TIME before the callback.
        assertTrue(System.currentTimeMillis() - disconnected >= NFCTransport.SMALL_WAITING_TIME);

    }

    @Test
    public void typeATagAnswersThroughNfcATag() throws Exception {
        connected();
        // The tag offers NfcA and NdefFormatable, and the 16-byte answer must come through the
        // NfcA path.
        scan(ID, NfcTagStandIn.NFC_A, NfcTagStandIn.NDEF_FORMATABLE);
        mTransport.write(new byte[] { 0x30, 1 });
        assertEquals("NFC.onRead(9, 05060708000000000000000000000000, 16)", NativeCore.await("NFC.onRead", 2000));
    }

    @Test
    public void aLostTagAnswersTheErrorByte() throws Exception {
        connected();
        // The tag is taken away before the write; the transport must answer with the single byte
        // 00 (length 1) instead of failing.
        NfcTagStandIn.takeAway(scan(ID, NfcTagStandIn.NFC_V, NfcTagStandIn.NDEF_FORMATABLE));
        mTransport.write(new byte[] { 0x02, 0x20, 0 });
        assertEquals("NFC.onRead(9, 00, 1)", NativeCore.await("NFC.onRead", 2000));
    }
}
