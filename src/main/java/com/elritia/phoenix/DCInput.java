/*
 * Queues touches from the UI thread and replays them to native code on the GL thread.
 * processTouchEvent turns each MotionEvent into Touch records through addTouch. pause adds
 * synthetic ups for pointers still down. updateTouches drains the queue once a frame. Both lists
 * are guarded by the pendingTouches lock, so the UI and GL threads never touch them at once.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collects touches on the UI thread and hands them to native code on the GL thread, at the top of
 * each frame.
 */
public class DCInput
{
	/** Touch phases */
	private static final int TOUCH_DOWN = 0;
	private static final int TOUCH_MOVE = 1;
	private static final int TOUCH_UP = 2;

	/**
	 * One pointer's change as the UI thread saw it
	 */
	private static class Touch
	{
		private int phase;
		private int id;
		private float x;
		private float y;

		private Touch(int phase, int id, float x, float y)
		{
			this.phase = phase;
			this.id = id;
			this.x = x;
			this.y = y;
		}
	}

	/** Touches waiting for the next frame; guarded by itself */
	private ArrayList<Touch> pendingTouches = new ArrayList<Touch>();

	/** Pointers that are down, with their last position; guarded by pendingTouches */
	private HashMap<Integer, Touch> downTouches = new HashMap<Integer, Touch>();

	/* Native functions */
	private native void nativeTouchDown(int id, float x, float y);
	private native void nativeTouchMove(int id, float x, float y);
	private native void nativeTouchUp(int id, float x, float y);

	/**
	 * Caller must hold the pendingTouches lock. The same Touch object goes into the queue and,
	 * unless it is an up, into downTouches, so downTouches always holds the pointer's latest
	 * position.
	 */
	private void addTouch(int phase, MotionEvent event, int index)
	{
		Touch touch = new Touch(phase, event.getPointerId(index), event.getX(index), event.getY(index));
		pendingTouches.add(touch);

		// An up or cancel removes the pointer, so a later pause will not send a second up for it.
		if (phase == TOUCH_UP)
			downTouches.remove(touch.id);
		else
			downTouches.put(touch.id, touch);
	}

	/**
	 * Ends the touches in progress, so none stays down while the game is paused
	 */
	public void pause(Activity activity)
	{
		synchronized (pendingTouches)
		{
			// Example: pointer 3 goes down at (10,20) and moves to (15,25), then the game pauses;
			// native code gets an up for pointer 3 at (15,25), so every down it saw is matched.
			for (Touch touch : downTouches.values())
			{
				pendingTouches.add(new Touch(TOUCH_UP, touch.id, touch.x, touch.y));
			}
			downTouches.clear();
		}
	}

	/**
	 * Called from the view on the UI thread
	 */
	public void processTouchEvent(MotionEvent event)
	{
		synchronized (pendingTouches)
		{
			switch (event.getActionMasked())
			{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				addTouch(TOUCH_DOWN, event, event.getActionIndex());
				break;

			case MotionEvent.ACTION_MOVE:
				// A move event carries every pointer's position, not only the one that changed, so
				// each pointer is queued.
				for (int i = 0; i < event.getPointerCount(); ++i)
					addTouch(TOUCH_MOVE, event, i);
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				addTouch(TOUCH_UP, event, event.getActionIndex());
				break;

			// A cancel ends every pointer in the gesture as if it had lifted.
			case MotionEvent.ACTION_CANCEL:
				for (int i = 0; i < event.getPointerCount(); ++i)
					addTouch(TOUCH_UP, event, i);
				break;
			}
		}
	}

	/**
	 * Nothing to restore: touches after a resume start anew
	 */
	public void resume(Activity activity)
	{
	}

	/**
	 * Hands the touches seen since the last frame to native code (GL thread)
	 */
	public void updateTouches()
	{
		ArrayList<Touch> touches;
		synchronized (pendingTouches)
		{
			// The queue is copied and cleared under the lock, and the native calls run outside it,
			// so the UI thread is never blocked by native code. Touches arriving meanwhile wait
			// for the next frame.
			touches = new ArrayList<Touch>(pendingTouches);
			pendingTouches.clear();
		}

		// Touches go out in the order they were queued.
		for (Touch touch : touches)
		{
			if (touch.phase == TOUCH_DOWN)
				nativeTouchDown(touch.id, touch.x, touch.y);
			else if (touch.phase == TOUCH_MOVE)
				nativeTouchMove(touch.id, touch.x, touch.y);
			else
				nativeTouchUp(touch.id, touch.x, touch.y);
		}
	}
}
