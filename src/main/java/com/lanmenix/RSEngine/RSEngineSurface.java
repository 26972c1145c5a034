/*
 * A GL view that hosts the native renderer and feeds native code with touch, key and IME text
 * input. The constructor picks a scale factor of 1 or 2 from screen density, and every coordinate
 * and size sent to native code is divided by it. The inner RSEngineInputConnection routes IME key
 * events to onKeyboardEvent and committed or composing text to onTextEvent and
 * onComposingTextEvent. Those methods turn the input into nativeCharacter, nativeKey and
 * nativeComposingText calls. A layout listener reports the visible window frame after each global
 * layout.
 */
package com.lanmenix.RSEngine;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class RSEngineSurface extends GLSurfaceView
{
    /**
     * Holds the most recently constructed surface.
     */
    public static RSEngineSurface shareGLSurface = null;

    private static String TAG = RSEngineSurface.class.getSimpleName();

    RSEngineRenderer mRenderer = null;
    int mScaleFactor = 1;

    /**
     * Key codes passed to nativeKey for delete and enter, the same values as the characters sent
     * with them below (0x08 and '\r').
     */
    private static int GK_BACK = 8;
    private static int GK_RETURN = 13;

    public RSEngineRenderer getRender() {
        return mRenderer;
    }
    public RSEngineSurface(Context context, ResourceContainerInfo[] containerInfoArray)
    {
        super(context);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // Below xhigh density the factor is 1, at or above it 2; for example, a 480 dpi screen
        // gets 2.
        mScaleFactor = ((displayMetrics.densityDpi < DisplayMetrics.DENSITY_XHIGH) ? 1 : 2);
        mRenderer = new RSEngineRenderer(containerInfoArray, mScaleFactor);

        setRenderer(mRenderer);
        shareGLSurface = this;

        setFocusable(false);
        setFocusableInTouchMode(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Asks GLSurfaceView to keep the EGL context across pause where the API exists
            // (Honeycomb and later).
            setPreserveEGLContextOnPause(true);
        }

        final RSEngineSurface surface = this;
        final ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect rect = new Rect();
                // Pixel frame scaled like touch coordinates; for example, a bottom edge of 1920
                // becomes 960 at factor 2.
                surface.getWindowVisibleDisplayFrame(rect);
                NativeInterface.nativeSetWindowVisibleDisplayFrame(
                        rect.left / mScaleFactor, rect.top / mScaleFactor, rect.right / mScaleFactor, rect.bottom / mScaleFactor);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        final int action = motionEvent.getActionMasked();

        // For these actions every pointer in the event is reported with the same state.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            int state = 0;
            if      (action == MotionEvent.ACTION_DOWN)   state = NativeInterface.Touch_Begin;
            else if (action == MotionEvent.ACTION_MOVE)   state = NativeInterface.Touch_Move;
            else if (action == MotionEvent.ACTION_UP)     state = NativeInterface.Touch_End;
            else if (action == MotionEvent.ACTION_CANCEL) state = NativeInterface.Touch_Cancel;

            if (state != 0)
            {
                int nTouches = motionEvent.getPointerCount();
                for (int i = 0; i < nTouches; ++i)
                {
                    int id = motionEvent.getPointerId(i);
                    int x = (int)motionEvent.getX(i);
                    int y = (int)motionEvent.getY(i);
                    // Only the first pointer index is flagged as the main touch.
                    boolean mainTouch = (i == 0);

                    x /= mScaleFactor;
                    y /= mScaleFactor;
                    NativeInterface.nativeTouch(state, x, y, id, mainTouch);
                }
            }
        }
        else if ((action == MotionEvent.ACTION_POINTER_UP) || (action == MotionEvent.ACTION_POINTER_DOWN))
        {
            int state = 0;
            if (action == MotionEvent.ACTION_POINTER_DOWN)
            {
                state = NativeInterface.Touch_Begin;
            }
            else if (action == MotionEvent.ACTION_POINTER_UP)
            {
                state = NativeInterface.Touch_End;
            }
            if (state != 0)
            {
                int i = motionEvent.getActionIndex();
                int id = motionEvent.getPointerId(i);
                int x = (int)motionEvent.getX(i);
                int y = (int)motionEvent.getY(i);
                x /= mScaleFactor;
                y /= mScaleFactor;
                NativeInterface.nativeTouch(state, x, y, id, false);
            }
        }
        // Returning true for every event keeps the view receiving the rest of each gesture.
        return true;
    }

    public void onKeyboardEvent(KeyEvent event)
    {
        char chr = (char)event.getUnicodeChar();

        // Characters other than CR and LF are sent once, on key release; keys with no character,
        // enter and CR/LF fall to the else branch.
        if (chr != 0 && chr != 13 && chr != 10) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                NativeInterface.nativeCharacter(chr);
            }
        }
        else
        {
            int keyCode = 0;
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                keyCode = GK_RETURN;
                chr = '\r';
            }
            else if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                keyCode = GK_BACK;
                chr = 0x08;
            }

            // Only enter and delete are handled here, and other characterless keys are dropped.
            // Key down sends the press; key up sends the character and then the release, so native
            // code sees press, character, release.
            if (keyCode > 0 && chr != 0) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    NativeInterface.nativeKey(keyCode, true);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    NativeInterface.nativeCharacter(chr);
                    NativeInterface.nativeKey(keyCode, false);
                }
            }
        }
    }

    public void onTextEvent(CharSequence text) {
        // A line break is turned into the same press, character, release sequence that the enter
        // key produces.
        for (int i = 0; i < text.length(); ++i) {
            char chr = text.charAt(i);
            if (chr != '\r' && chr != '\n') {
                NativeInterface.nativeCharacter(chr);
            }
            else {
                NativeInterface.nativeKey(GK_RETURN, true);
                NativeInterface.nativeCharacter('\r');
                NativeInterface.nativeKey(GK_RETURN, false);
            }
        }
    }

    public void onComposingTextEvent(String text) {
        NativeInterface.nativeComposingText(text);
    }

    @Override
    public boolean onCheckIsTextEditor()
    {
        Log.i(TAG, "onCheckIsTextEditor");
        // Returning true lets an IME attach to this view.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        Log.i(TAG, "onCreateInputConnection");

        outAttrs.actionLabel = null;
        // No extract UI or fullscreen editor, so the keyboard appears over the game view.
        outAttrs.imeOptions =
                EditorInfo.IME_FLAG_NO_EXTRACT_UI |
                EditorInfo.IME_FLAG_NO_FULLSCREEN |
                EditorInfo.IME_ACTION_NONE;
        outAttrs.inputType = InputType.TYPE_NULL;

        // A new connection is built for each IME attach, starting with empty composing text.
        return new RSEngineInputConnection(this);
    }

    class RSEngineInputConnection extends BaseInputConnection {

        private RSEngineSurface inputReceiverView;
        /**
         * Current uncommitted IME text; an empty string when there is none.
         */
        private String composingText = new String();

        public RSEngineInputConnection(RSEngineSurface targetView) {
            // The true flag declares a full editor to BaseInputConnection.
            super(targetView, true);
            inputReceiverView = targetView;
        }

        @Override
        public Editable getEditable() {
            // No editable buffer, so BaseInputConnection has no stored text to edit.
            return null;
        }

        @Override
        public CharSequence getTextBeforeCursor(int n, int flags) {
            // Always reports one space, so an IME that checks for text before the cursor always
            // finds some.
            return " ";
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            inputReceiverView.onKeyboardEvent(event);
            // Returns false after forwarding the event.
            return false;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // Clears the composing display before the committed text is sent, so native code never
            // shows both.
            composingText = "";
            inputReceiverView.onComposingTextEvent(composingText);
            inputReceiverView.onTextEvent(text);
            return true;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            composingText = text.toString();
            inputReceiverView.onComposingTextEvent(composingText);
            return true;
        }

        @Override
        public boolean finishComposingText() {
            // Pending composing text is sent as typed text and then cleared, both in this field
            // and on the native side.
            inputReceiverView.onTextEvent(composingText);
            composingText = "";
            inputReceiverView.onComposingTextEvent(composingText);
            return true;
        }

    }
}
