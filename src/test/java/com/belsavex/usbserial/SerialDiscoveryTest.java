/*
 * Tests SerialDiscovery with a UsbDevice added to Robolectric's UsbManager shadow. setUp declares
 * the USB host feature so that create returns a discovery. attach() builds a device at a fixed bus
 * path with the given vendor id, product id 0x6001 and serial "A1". discover() starts a search
 * with ptr 4 and waits up to two seconds for its finish callback. The tests expect a known adapter
 * to be reported as the monitor, and other devices, or no device, to yield only the finish.
 */
package com.belsavex.usbserial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import stubs.NativeCore;

@RunWith(RobolectricTestRunner.class)
public class SerialDiscoveryTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        NativeCore.reset();
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
    }

    private void attach(int vendorId) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x6001, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "A1";
                    }
                });
        // The true argument grants the app permission for this device, so the discovery can use it
        // without asking.
        shadowOf((UsbManager) mApp.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    private void discover() throws Exception {
        SerialDiscovery.create(mApp).start(4);
        NativeCore.await("Serial.onDiscoveryFinished(4)", 2000);
    }

    @Test
    public void anAttachedAdapterIsReportedAsTheMonitor() throws Exception {
        attach(0x0403);
        discover();
        // A device with vendor 0x0403 is expected as "Accutorr 3 Serial" with the id "tty1".
        assertEquals(Arrays.asList("Serial.onDeviceFound(4, Accutorr 3 Serial, tty1)", "Serial.onDiscoveryFinished(4)"),
                NativeCore.calls());
    }

    @Test
    public void withoutACompatibleAdapterOnlyTheEndIsReported() throws Exception {
        // First a search with nothing attached, then one with an unknown vendor id. The reset
        // drops the first finish, so the check covers only the second search.
        discover();
        attach(0x1234);
        NativeCore.reset();
        discover();
        assertEquals(Collections.singletonList("Serial.onDiscoveryFinished(4)"), NativeCore.calls());
    }

    @Test
    public void withoutUsbHostNothingIsCreated() {
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        // Without the USB host feature, create must return null.
        assertNull(SerialDiscovery.create(mApp));
    }
}
