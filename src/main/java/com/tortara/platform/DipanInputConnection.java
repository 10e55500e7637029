/*
 * Sends soft-keyboard input straight to the surface instead of keeping an editable buffer, so
 * nothing is stored here and every call reports success.
 */
package com.tortara.platform;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

import com.tortara.Render.DipanGLSurfaceView;

/**
 * The soft keyboard's connection to the GL surface: committed text goes to the engine as
 * insertText(text, 0), delete as insertText("", 1) and enter as insertText("", 2).
 */
public class DipanInputConnection extends BaseInputConnection {
	private final DipanGLSurfaceView mSurface;

	public DipanInputConnection(View targetView, boolean fullEditor) {
		super(targetView, fullEditor);
		// The target view must be a DipanGLSurfaceView; any other view fails this cast at
		// construction.
		mSurface = (DipanGLSurfaceView) targetView;
	}

	@Override
	public boolean commitText(CharSequence text, int newCursorPosition) {
		mSurface.insertText(text.toString(), 0);
		return true;
	}

	@Override
	public boolean deleteSurroundingText(int beforeLength, int afterLength) {
		// The lengths are ignored: each call sends one delete, whatever count the keyboard asks
		// for.
		mSurface.insertText("", 1);
		return true;
	}

	@Override
	public boolean performEditorAction(int editorAction) {
		mSurface.insertText("", 2);
		return true;
	}

	@Override
	public boolean sendKeyEvent(KeyEvent event) {
		// Only key-down events of DEL and ENTER are mapped, so one press sends one code. Key-up
		// events and all other keys go to the base class.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
				return deleteSurroundingText(1, 0);
			}
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				return performEditorAction(0);
			}
		}
		return super.sendKeyEvent(event);
	}
}
