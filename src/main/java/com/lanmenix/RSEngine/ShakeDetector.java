package com.lanmenix.RSEngine;

import android.hardware.SensorEvent;

/**
 * Reports a shake when more than MIN_MOVEMENTS strong readings arrive within MAX_SHAKE_DURATION ms
 * of the first one.
 */
public class ShakeDetector {

    // Axis indices into the sensor values
    private static final int X = 0;
    private static final int Y = 1;
    private static final int Z = 2;
    // Objects and variables for the detector
    private float mGravity[] = {0.0f, 0.0f, 0.0f};
    private float mLinearAcceleration[] = {0.0f, 0.0f, 0.0f};
    boolean mDetectorReset = false;
    private static final int MIN_MOVEMENTS = 2;
    private static final int MAX_SHAKE_DURATION = 500;
    private static final int MIN_SHAKE_ACCELERATION = 4;

    long startTime = 0;
    int moveCount = 0;

    public ShakeDetector() {
        // The first reading after construction seeds gravity directly, so the filter does not
        // start from zero.
        mDetectorReset = true;
    }

    public boolean onSensorChanged(SensorEvent event) {
        boolean shaked = false;
        // Must run before the max is read, since it updates mLinearAcceleration in place.
        setCurrentAcceleration(event);
        // Get the max linear acceleration in any direction
        float maxLinearAcceleration = getMaxCurrentLinearAcceleration();
        // Only the largest positive axis counts; a strong push along a negative axis alone never
        // passes this test.
        if (maxLinearAcceleration > MIN_SHAKE_ACCELERATION) {
            long now = System.currentTimeMillis();
            // Zero marks "no shake window open"; the first strong reading opens it.
            if (startTime == 0) {
                startTime = now;
            }

            long elapsedTime = now - startTime;

            // A window older than 500 ms is dropped and this reading is not counted, so the next
            // strong reading starts a fresh window.
            if (elapsedTime > MAX_SHAKE_DURATION) {
                resetShakeDetection();
            } else {
                moveCount++;

                // Needs three readings (moveCount 3 > 2) inside one window.
                if (moveCount > MIN_MOVEMENTS) {
                    // It's a shake!
                    shaked = true;
                    // Reset for the next one!
                    resetShakeDetection();
                }
            }
        }
        return shaked;
    }


    private void setCurrentAcceleration(SensorEvent event) {
        /*
         *  BEGIN SECTION to get the mLinearAcceleration
         */
        final float alpha = 0.8f;
        // On the seeding reading linear acceleration is left unchanged, which is all zeros the
        // first time.
        if (mDetectorReset) {
            mGravity[X] = event.values[X];
            mGravity[Y] = event.values[Y];
            mGravity[Z] = event.values[Z];
            mDetectorReset = false;
        } else // Isolate the force of gravity with the low-pass filter.
        {
            // Low-pass filter: gravity keeps 80% of its old value and takes 20% of the new one,
            // e.g. old 9.8, new 14.8 gives 10.8.
            mGravity[X] = alpha * mGravity[X] + (1 - alpha) * event.values[X];
            mGravity[Y] = alpha * mGravity[Y] + (1 - alpha) * event.values[Y];
            mGravity[Z] = alpha * mGravity[Z] + (1 - alpha) * event.values[Z];

            // mLinearAcceleration = sensor - gravity
            mLinearAcceleration[X] = event.values[X] - mGravity[X];
            mLinearAcceleration[Y] = event.values[Y] - mGravity[Y];
            mLinearAcceleration[Z] = event.values[Z] - mGravity[Z];
        }
        /*
         *  END SECTION to get the mLinearAcceleration
         */
    }

    /**
     * Returns the signed maximum, not the largest magnitude.
     */
    private float getMaxCurrentLinearAcceleration() {
        // Start by setting the value to the x value
        float maxLinearAcceleration = mLinearAcceleration[X];
        // Check if the y value is greater
        if (mLinearAcceleration[Y] > maxLinearAcceleration) {
            maxLinearAcceleration = mLinearAcceleration[Y];
        }
        // Check if the z value is greater
        if (mLinearAcceleration[Z] > maxLinearAcceleration) {
            maxLinearAcceleration = mLinearAcceleration[Z];
        }
        // Return the greatest value
        return maxLinearAcceleration;
    }

    private void resetShakeDetection() {
        startTime = 0;
        moveCount = 0;
    }
}
