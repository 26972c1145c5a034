/*
 * Feeds touch, keyboard, IME and accelerometer input to the started game and checks the native
 * callbacks that EngineJournal records. Touches go to the shared RSEngineSurface through
 * dispatchTouchEvent, text and keys go through the InputConnection that the surface creates, and
 * sensor readings are pushed by Robolectric's sensor manager shadow to listeners registered
 * through NativeInterface.accelerometerStart. Screen density and orientation come from @Config
 * qualifiers. The after step stops the accelerometer and then takes the activity through pause,
 * stop and destroy.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.lanmenix.game.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rsengine.standin.EngineJournal;
import rsengine.standin.GameDevice;

/** Touch, keyboard and IME text, accelerometer and shake on the started game. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {

    /** Keeps the sampling period the app asks for, which Robolectric's sensor manager drops. */
    @Implements(SensorManager.class)
    public static class SensorPeriodShadow extends ShadowSensorManager {
        /**
         * Static because Robolectric creates the shadow itself; the test reads the value after
         * accelerometerStart.
         */
        static int periodUs;

        @Implementation
        @Override
        protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
            // In registerListener the rate argument can be a sampling period in microseconds,
            // which is what the accelerometer test expects here.
            periodUs = rate;
            return super.registerListener(listener, sensor, rate);
        }
    }

    /**
     * Readings are sent in m/s², so multiples of G make each expected value in g easy to read.
     */
    private static final float G = SensorManager.GRAVITY_EARTH;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        EngineJournal.clear();
        controller = GameDevice.startGame(true);
        activity = controller.get();
        // Cleared a second time to drop callbacks made during startup.
        EngineJournal.clear();
    }

    @After
    public void stop() {
        // Stops any accelerometer use a test started before the activity is torn down.
        NativeInterface.accelerometerStop();
        controller.pause().stop().destroy();
    }

    /**
     * Makes one finger pointer per x,y pair, with ids 0, 1 and so on. For example,
     * touch(ACTION_DOWN, 202, 102) is pointer 0 at (202, 102).
     */
    private static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static String journal(String... names) {
        List<String> wanted = Arrays.asList(names);
        StringBuilder sb = new StringBuilder();
        for (EngineJournal.Call c : EngineJournal.calls()) {
            // Keeps journal order and replaces \r and \b with R and B, so the expected strings
            // stay printable.
            if (wanted.contains(c.name)) sb.append(c.toString().replace('\r', 'R').replace('\b', 'B')).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void touchesReachEngineScaledWithPointerAndMainFlag() {
        RSEngineSurface view = RSEngineSurface.shareGLSurface;
        // The pointer index sits in the bits above this shift, so POINTER_DOWN | (1 << shift)
        // means pointer index 1.
        int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 202, 102));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 222, 122));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << second), 222, 122, 402, 602));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 222, 122, 404, 604));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << second), 222, 122, 404, 604));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 222, 122));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 11));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 10, 11));
        // At xhdpi, coordinates are halved with integer rounding down: (202, 102) becomes (101,
        // 51), and (10, 11) becomes (5, 5). The arguments are action (1 down, 2 move, 3 up, 4
        // cancel), x, y, pointer id and main flag. A pointer down or up is sent as 1 or 3 with the
        // flag false, and a two-pointer move reports both pointers.
        assertEquals("nativeTouch(1, 101, 51, 0, true) nativeTouch(2, 111, 61, 0, true)"
                + " nativeTouch(1, 201, 301, 1, false) nativeTouch(2, 111, 61, 0, true) nativeTouch(2, 202, 302, 1, false)"
                + " nativeTouch(3, 202, 302, 1, false) nativeTouch(3, 111, 61, 0, true)"
                + " nativeTouch(1, 5, 5, 0, true) nativeTouch(4, 5, 5, 0, true)", journal("nativeTouch"));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void touchesBelow320DpiAreNotScaled() {
        // At hdpi the coordinates pass through unchanged.
        RSEngineSurface.shareGLSurface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 203, 101));
        assertEquals("nativeTouch(1, 203, 101, 0, true)", journal("nativeTouch"));
    }

    @Test
    public void keyboardShowsAndImeTextReachesEngine() {
        RSEngineSurface view = RSEngineSurface.shareGLSurface;
        InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        NativeInterface.showKeyboard();
        // The keyboard and focus checks only hold after the main looper has been idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isFocusable() && view.isFocusableInTouchMode());
        assertTrue(shadowOf(imm).isSoftInputVisible());

        InputConnection ic = view.onCreateInputConnection(new EditorInfo());
        ic.setComposingText("ab", 1);
        // The composition "ab" is reported, then cleared by the commit. The committed newline
        // becomes Enter: key 13 down, character \r, key 13 up.
        ic.commitText("a\n", 1);
        assertEquals("nativeComposingText(ab) nativeComposingText() nativeCharacter(a)"
                + " nativeKey(13, true) nativeCharacter(R) nativeKey(13, false)",
                journal("nativeComposingText", "nativeCharacter", "nativeKey"));

        NativeInterface.hideKeyboard();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertFalse(view.isFocusable() || view.isFocusableInTouchMode());
    }

    @Test
    public void keyEventsAndFinishedComposingReachEngine() {
        InputConnection ic = RSEngineSurface.shareGLSurface.onCreateInputConnection(new EditorInfo());
        // Enter gives 13 with \r and Delete gives 8 with \b, each between key down and key up. X
        // gives only the character x, with no key call.
        for (int code : new int[] {KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_X}) {
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        ic.setComposingText("yz", 1);
        // Finishing a composition sends each composed character as its own nativeCharacter and
        // then clears the composing text.
        ic.finishComposingText();
        assertEquals("nativeKey(13, true) nativeCharacter(R) nativeKey(13, false)"
                + " nativeKey(8, true) nativeCharacter(B) nativeKey(8, false) nativeCharacter(x)"
                + " nativeComposingText(yz) nativeCharacter(y) nativeCharacter(z) nativeComposingText()",
                journal("nativeComposingText", "nativeCharacter", "nativeKey"));
    }

    private ShadowSensorManager sensors;

    private Sensor addAccelerometer() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // read() relies on this field, so addAccelerometer must run first.
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(sensor);
        return sensor;
    }

    private void read(Sensor sensor, long nanos, float x, float y, float z) {
        // The timestamp is in nanoseconds.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(nanos).setValues(new float[] {x, y, z}).build());
    }

    private static void assertReading(long ms, float x, float y, float z) {
        // Only the first accelerometer call is checked. Argument 4 is the shake flag, which a
        // single reading never sets.
        EngineJournal.Call c = EngineJournal.calls("nativeAccelerometerEvent").get(0);
        assertEquals(ms, c.arg(0));
        assertEquals(x, (Float) c.arg(1), 1e-6f);
        assertEquals(y, (Float) c.arg(2), 1e-6f);
        assertEquals(z, (Float) c.arg(3), 1e-6f);
        assertEquals(false, c.arg(4));
    }

    @Test
    @Config(shadows = SensorPeriodShadow.class)
    public void accelerometerReadingsReachEngineInG() {
        Sensor sensor = addAccelerometer();
        assertTrue(NativeInterface.accelerometerStart(20));
        assertTrue(sensors.hasListener(activity, sensor));
        // The 20 ms asked for reaches the sensor manager as 20000 microseconds.
        assertEquals(20000, SensorPeriodShadow.periodUs);
        read(sensor, 1_500_000_000L, G, -G / 2, 2 * G);
        // 1,500,000,000 ns is 1500 ms, and each axis is divided by G and negated: (G, -G/2, 2G)
        // becomes (-1, 0.5, -2).
        assertReading(1500L, -1f, 0.5f, -2f);
        NativeInterface.accelerometerStop();
        assertFalse(sensors.hasListener(activity));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeNaturalDeviceSwapsXAndY() throws Exception {
        // A tablet: landscape at rotation 0 (Robolectric turns "land" to 90). Read when the activity starts.
        controller.pause().stop().destroy();
        // The rotation is set before the restart because it is only read when the activity starts.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        controller = GameDevice.startGame(true);
        activity = controller.get();
        EngineJournal.clear();
        Sensor sensor = addAccelerometer();
        NativeInterface.accelerometerStart(20);
        read(sensor, 2_000_000L, G, -G / 2, 2 * G);
        // With a landscape-natural display, x and y swap before negation: x = -(-G/2)/G = 0.5 and
        // y = -G/G = -1, while z stays at -2. 2,000,000 ns is 2 ms.
        assertReading(2L, 0.5f, -1f, -2f);
    }

    @Test
    public void accelerometerWaitsForResumeAndStopKeepsItOff() {
        Sensor sensor = addAccelerometer();
        controller.pause();
        assertTrue(NativeInterface.accelerometerStart(20));
        // A start while the activity is paused registers nothing until resume.
        assertFalse(sensors.hasListener(activity));
        controller.resume();
        assertTrue(sensors.hasListener(activity, sensor));
        NativeInterface.accelerometerStop();
        controller.pause().resume();
        // After accelerometerStop, a later resume does not register the listener again.
        assertFalse(sensors.hasListener(activity));
    }

    @Test
    public void threeStrongReadingsWithin500MsFlagShake() {
        Sensor sensor = addAccelerometer();
        NativeInterface.accelerometerStart(20);
        // A zero reading first, which must not count toward a shake.
        read(sensor, 0, 0, 0, 0);
        // Spread over 600 ms: the third strong reading finds the window expired.
        for (int i = 0; i < 3; i++) {
            // The clock moves 300 ms between strong readings, so they span 600 ms.
            if (i > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(300));
            read(sensor, 0, 20, 0, 0);
        }
        // Three more at once: the last one is a shake.
        for (int i = 0; i < 3; i++) read(sensor, 0, 20, 0, 0);
        List<Object> shakes = new ArrayList<Object>();
        for (EngineJournal.Call c : EngineJournal.calls("nativeAccelerometerEvent")) shakes.add(c.arg(4));
        // Seven readings in all, and only the last, the third strong reading with the clock
        // unchanged, has the shake flag set.
        assertEquals(Arrays.<Object>asList(false, false, false, false, false, false, true), shakes);
    }
}
