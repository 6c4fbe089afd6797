/*
 * Runs MainActivity under Robolectric against devices made by LoopbackHidDevice.plugIn, checking
 * the open/close button, the USB permission request, receiver registration, the settings screen
 * and a send/receive round trip. Each test plugs in a device and may write preferences before
 * calling start(), so the activity sees them when it is created. start() sets controller and
 * activity, which every other helper relies on. Replies arrive through MainActivity's reading
 * thread, so sendAndReceive polls the output view while idling the main looper.
 */
package android.hid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the same default preferences the settings screen edits; a change made after
     * start() is picked up only after the activity is paused and resumed.
     */
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start() {
        // setup() drives the activity through create, start and resume, so its receivers and
        // settings are in place before any click.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String openCloseText() {
        return ((Button) activity.findViewById(R.id.open_close)).getText().toString();
    }

    private boolean usbReceiverRegistered() {
        // Looks for any registered receiver whose filter has the attach action, which is how the
        // tests tell whether MainActivity's USB receiver is live.
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    private String sendAndReceive(String order) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.tv_order)).setText(order);
        click(R.id.btn_send);
        TextView tv = activity.findViewById(R.id.tv);
        // Waits at most 200 × 10 ms = 2 s and stops at the first non-empty text; idling runs the
        // UI updates posted from the reading side. If nothing arrives, the empty string is
        // returned.
        for (int i = 0; i < 200 && tv.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return tv.getText().toString();
    }

    @Test
    public void launchRegistersTheUsbReceiverUntilDestroyed() {
        LoopbackHidDevice.plugIn(app);
        start();
        assertEquals("Open Device", openCloseText());
        assertTrue(usbReceiverRegistered());
        controller.destroy();
        assertFalse(usbReceiverRegistered());
    }

    @Test
    public void openAsksForPermissionAndConnectsWhenItIsGranted() {
        // Only the IN endpoint 0x81 is given, and permission is revoked, so opening must ask for
        // it rather than connect at once.
        UsbDevice device = LoopbackHidDevice.plugIn(app, 0x120B, 0x8207, 0x81);
        shadowOf(app.getSystemService(UsbManager.class)).revokePermission(device, app.getPackageName());
        start();
        click(R.id.open_close);
        assertEquals("Open Device", openCloseText());
        // FLAG_NO_CREATE yields null unless a matching PendingIntent already exists, so this
        // proves the open click requested permission.
        assertNotNull(PendingIntent.getBroadcast(app, 0, new Intent("com.android.example.USB_PERMISSION"),
                PendingIntent.FLAG_NO_CREATE));
        app.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Close Device", openCloseText());
    }

    @Test
    public void openWithoutAMatchingDeviceOpensTheSettings() {
        // Product id 0x8207 matches, but vendor id 0x1234 does not match the default 0x120B, so no
        // device is found.
        LoopbackHidDevice.plugIn(app, 0x1234, 0x8207);
        start();
        click(R.id.open_close);
        assertEquals("No USB device detected", ShadowToast.getTextOfLatestToast());
        click(R.id.btn_send);
        assertEquals("Please open the device first!", ShadowToast.getTextOfLatestToast());
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closeReleasesTheDeviceAndEndsTheReadingThread() throws InterruptedException {
        LoopbackHidDevice.plugIn(app);
        start();
        click(R.id.open_close);
        // Taken while the device is open so that, after closing, the test can wait up to 2 s on
        // that same thread and check that it ended.
        Thread reading = ReflectionHelpers.getField(activity, "readingThread");
        click(R.id.open_close);
        assertEquals("Open Device", openCloseText());
        assertNull(ReflectionHelpers.getField(activity, "mUsbDeviceConnection"));
        reading.join(2000);
        assertFalse(reading.isAlive());
    }

    @Test
    public void settingsShowTheFourPreferencesAndTheirPidAndVidFindTheDevice() {
        start();
        click(R.id.btn_set);
        Intent setting = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), setting.getComponent().getClassName());
        SettingActivity settingActivity = Robolectric.buildActivity(SettingActivity.class, setting).setup().get();
        PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) settingActivity.getSupportFragmentManager().getFragments().get(0);
        for (String key : new String[] {"check_box_preference_decode", "list_preference_format", "Pid", "Vid"}) {
            assertNotNull(key, fragment.findPreference(key));
        }

        LoopbackHidDevice.plugIn(app, 0x1234, 0x1234, 0x81);
        // The device has vendor and product id 0x1234 = 4660, so "0x1234" in hex and "4660" in
        // decimal both find it.
        settings.edit().putString("Pid", "0x1234").putString("Vid", "4660").commit();
        controller.pause().resume();
        // An empty Pid and "120B", which is hex without the 0x prefix, are both rejected with the
        // toast below.
        settings.edit().putString("Pid", "").putString("Vid", "120B").commit();
        controller.pause().resume();
        assertEquals("Pid and Vid take decimal or 0x hex numbers", ShadowToast.getTextOfLatestToast());
        click(R.id.open_close);
        // A single toast in all, and no settings screen started, means the invalid values were not
        // applied and opening used the earlier 4660/4660 ids.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void attachedDeviceIsLoggedWithItsIds() {
        start();
        // 4619 is 0x120B and 33287 is 0x8207, the default ids that plugIn(app) uses.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, LoopbackHidDevice.plugIn(app)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("android_hid_Activity").stream()
                .anyMatch(log -> log.msg.equals("Received vendorId=4619, productId=33287")));
    }

    @Test
    public void sendWritesTheCommandInTheChosenFormat() throws InterruptedException {
        // Endpoint 0x01 is OUT and 0x81 is IN; with decoding on and format "1", the echoed bytes
        // of "AB" appear as 0x41 and 0x42, each followed by a space.
        settings.edit().putBoolean("check_box_preference_decode", true).putString("list_preference_format", "1").commit();
        LoopbackHidDevice.plugIn(app, 0x120B, 0x8207, 0x01, 0x81);
        start();
        click(R.id.btn_send);
        assertEquals("Please open the device first!", ShadowToast.getTextOfLatestToast());
        click(R.id.open_close);
        assertEquals("41 42 ", sendAndReceive("AB"));
    }

    @Test
    public void receivedTextIsDecodedInTheChosenFormat() throws InterruptedException {
        LoopbackHidDevice.plugIn(app);
        start();
        click(R.id.open_close);
        // With default settings the echoed text comes back unchanged, so multi-byte characters
        // survive the write and the read.
        assertEquals("中文", sendAndReceive("中文"));
    }
}
