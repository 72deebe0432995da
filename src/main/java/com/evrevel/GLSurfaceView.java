/*
 * Connects the Android surface and the activity lifecycle to native rendering calls, and forwards
 * touch input in scaled coordinates. The static instance lets static helpers and native callbacks
 * reach the one live view. state moves from Extracting to Extracted when onExtracted is called,
 * then to Running once run has been called. Native run starts only after extraction is done, a
 * native surface exists and the view is started, whichever of these comes last. becomeActive
 * further requires the view not to be paused, and teardown reverses these steps in the opposite
 * order.
 */
package com.evrevel;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("unused")
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    static final String TAG = "GLSurfaceView";
    /**
     * Set in the constructor and cleared in onDestroy. The static methods dereference it without a
     * check, so they need a live view.
     */
    static GLSurfaceView instance;
    boolean isSurfaceCreated = false;
    boolean isSurfaceChanged = false;
    boolean isEglCreated = false;
    boolean isStopped = true;
    boolean isPaused = true;
    float contentScale = 1.0F;
    /**
     * Holds one of the State constants and only ever moves forward.
     */
    int state;

    public GLSurfaceView(Context context) {
        super(context);

        // Assigned before start runs, so static calls that follow from it can already reach this
        // view.
        instance = this;

        setFocusableInTouchMode(true);
        getHolder().addCallback(this);

        state = State.Extracting;

        start();
    }

    public static boolean isExtracted() {
        // Relies on the numeric order Extracting < Extracted < Running, so a running view also
        // counts as extracted.
        return instance.state >= State.Extracted;
    }

    public static float getContentScale() {
        return instance.contentScale;
    }

    static void setContentScale(float scale) {
        instance.contentScale = scale;
    }

    static void onExtracted() {
        instance.state = State.Extracted;
        // If the surface or onStart has not arrived yet, the Extracted branch in those callbacks
        // calls run later.
        if (instance.isEglCreated && !instance.isStopped) {
            instance.state = State.Running;
            run();
            if (!instance.isPaused)
                becomeActive();
        }
    }

    static void ready() {
        Activity.instance.splashView.ready();
    }

    static native void start();

    static native void destroy();

    static native void createSurface(Surface surface, int width, int height);

    static native void destroySurface();

    static native void run();

    static native void suspend();

    static native void resume();

    static native void becomeActive();

    static native void resignActive();

    static native void beginTouch(int id, float x, float y);

    static native void moveTouches(int[] id, float[] x, float[] y);

    static native void endTouch(int id, float x, float y);

    static native void cancelTouches(int[] id, float[] x, float[] y);

    static native void back();

    static native int currentExtractedBytes();

    static native int totalExtractedBytes();

    public static native boolean isPortrait();

    public void onDestroy() {
        Helper.log(TAG, "onDestroy.");
        destroy();
        instance = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Helper.log(TAG, "surfaceCreated.");
        isSurfaceCreated = true;
        // A native surface is created only once both surfaceCreated and surfaceChanged have
        // arrived, by whichever of the two comes second.
        if (isSurfaceChanged) {

            // An existing native surface is replaced by suspending the running loop first and then
            // destroying the old surface.
            if (isEglCreated) {
                if (!isStopped && state == State.Running) {
                    suspend();
                }
                destroySurface();
            }

            Rect frame = surfaceHolder.getSurfaceFrame();
            createSurface(surfaceHolder.getSurface(), frame.width(), frame.height());

            if (!isStopped) {

                switch (state) {
                    case State.Extracted:
                        state = State.Running;
                        run();
                        if (!isPaused) {
                            becomeActive();
                        }
                        break;
                    case State.Running:
                        resume();
                        // isEglCreated still holds its value from before this call. False means
                        // surfaceDestroyed resigned active earlier, so the view becomes active
                        // again here. True means the surface was only swapped without resigning.
                        if (!isEglCreated) {
                            if (!isPaused) {
                                becomeActive();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            // Set after the switch, so the check above sees the previous value.
            isEglCreated = true;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Helper.log(TAG, "surfaceDestroyed.");
        if (isEglCreated) {

            // Undoes the setup steps in reverse: resignActive, then suspend, then destroySurface.
            if (!isStopped && state == State.Running) {
                if (!isPaused) {
                    resignActive();
                }
                suspend();
            }

            destroySurface();

            isEglCreated = false;
        }
        isSurfaceChanged = false;
        isSurfaceCreated = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Helper.log(TAG, "surfaceChanged.");

        // Each size change is stored in Activity's static screen size.
        Activity.screenWidth = width;
        Activity.screenHeight = height;

        isSurfaceChanged = true;
        if (isSurfaceCreated) {

            if (isEglCreated) {
                if (!isStopped && state == State.Running) {
                    suspend();
                }
                destroySurface();
            }

            createSurface(surfaceHolder.getSurface(), width, height);

            if (!isStopped) {

                switch (state) {
                    case State.Extracted:
                        state = State.Running;
                        run();
                        if (!isPaused) {
                            becomeActive();
                        }
                        break;
                    case State.Running:
                        resume();
                        if (!isEglCreated) {
                            if (!isPaused) {
                                becomeActive();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            isEglCreated = true;
        }
    }

    public void onStart() {
        Helper.log(TAG, "onStart.");
        isStopped = false;
        if (isEglCreated) {
            // Only run or resume happens here; becoming active is left to onResume.
            switch (state) {
                case State.Extracted:
                    state = State.Running;
                    run();
                    break;
                case State.Running:
                    resume();
                    break;
            }
        }
    }

    public void onStop() {
        Helper.log(TAG, "onStop.");
        // Only suspend happens here; resigning active is left to onPause.
        if (isEglCreated) {
            if (state == State.Running) {
                suspend();
            }
        }
        isStopped = true;
    }

    public void onResume() {
        Helper.log(TAG, "onResume.");
        isPaused = false;
        if (isEglCreated && state == State.Running) {
            becomeActive();
        }
    }

    public void onPause() {
        Helper.log(TAG, "onPause.");
        if (isEglCreated && state == State.Running) {
            resignActive();
        }
        isPaused = true;
    }

    public void onBack() {
        // Back is forwarded only to a running, started native app.
        if (isEglCreated && !isStopped && state == State.Running) {
            back();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every pointer is collected and its position scaled by contentScale; with a scale of 0.5,
        // x 300 becomes 150.
        int pointerId[] = new int[event.getPointerCount()];
        float pointerX[] = new float[pointerId.length];
        float pointerY[] = new float[pointerId.length];

        for (int i = 0; i < pointerId.length; i++) {
            pointerId[i] = event.getPointerId(i);
            pointerX[i] = contentScale * event.getX(i);
            pointerY[i] = contentScale * event.getY(i);
        }

        int actionIndex;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                beginTouch(pointerId[0], pointerX[0], pointerY[0]);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Takes the index of the pointer that went down from the action bits; action
                // 0x0105 gives index 1.
                actionIndex = ((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                beginTouch(pointerId[actionIndex], pointerX[actionIndex], pointerY[actionIndex]);
                break;

            // A move event does not say which pointer moved, so every pointer is sent.
            case MotionEvent.ACTION_MOVE:
                moveTouches(pointerId, pointerX, pointerY);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                actionIndex = ((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                endTouch(pointerId[actionIndex], pointerX[actionIndex], pointerY[actionIndex]);
                break;

            case MotionEvent.ACTION_UP:
                endTouch(pointerId[0], pointerX[0], pointerY[0]);
                break;

            case MotionEvent.ACTION_CANCEL:
                cancelTouches(pointerId, pointerX, pointerY);
                break;
        }

        // Returning true for every event keeps the later move and up events of the gesture coming
        // to this view.
        return true;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface State {
        int Extracting = 0;
        int Extracted = 1;
        int Running = 2;
    }
}
