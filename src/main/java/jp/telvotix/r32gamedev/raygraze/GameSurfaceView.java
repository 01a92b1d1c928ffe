/*
 * Hosts an OpenGL ES 2.0 surface that ztkGLRenderer draws continuously, and forwards touch input
 * to it. Each event becomes setPointer calls with a state of 1 for down, 0 for up or cancel, and
 * -1 for move.
 */
package jp.telvotix.r32gamedev.raygraze;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

class GameSurfaceView extends GLSurfaceView {
	ztkGLRenderer renderer;

	public GameSurfaceView(Context context) {
		super(context);

		setEGLContextClientVersion(2);

		renderer = new ztkGLRenderer();
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int pointerCount = event.getPointerCount();
		int pointIndex;
		float pointX, pointY;

		pointIndex = event.getPointerId(0);
		pointX = event.getX();
		pointY = event.getY();

		// With several pointers down, the coordinates and pointer number come from the pointer
		// index in the action bits, not from getPointerId.
		if (pointerCount > 1) {
			int idx = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
					  >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			if (idx < pointerCount) {
				pointX = event.getX(idx);
				pointY = event.getY(idx);
				pointIndex = idx;
			}
		}

		// Secondary pointer down and up are folded into plain down and up so one switch handles
		// all of them.
		int actionCode = action & MotionEvent.ACTION_MASK;
		if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
			actionCode = MotionEvent.ACTION_DOWN;
		}
		if (actionCode == MotionEvent.ACTION_POINTER_UP) {
			actionCode = MotionEvent.ACTION_UP;
		}

		switch ( actionCode ) {
			case MotionEvent.ACTION_DOWN:
				renderer.setPointer(pointIndex, 1, pointX, pointY);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				renderer.setPointer(pointIndex, 0, pointX, pointY);
				break;
			case MotionEvent.ACTION_MOVE:
				// Move reports every pointer, using its index as the pointer number.
				for (int i = 0; i < pointerCount; ++i) {
					pointIndex = i;
					pointX = event.getX(i);
					pointY = event.getY(i);
					renderer.setPointer(pointIndex, -1, pointX, pointY);
				}
				break;
		}

		return true;
	}
}
