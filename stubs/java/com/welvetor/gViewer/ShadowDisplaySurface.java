/*
 * Stand-in for the device's display surface. Robolectric's SurfaceView holder returns no Canvas,
 * so this holder locks a Canvas on a Bitmap of the view's size, one locker at a time as a real
 * surface does. Registered in robolectric.properties.
 */
package com.welvetor.gViewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurface extends ShadowSurfaceView {
	private final ReentrantLock lock = new ReentrantLock();
	private Bitmap bitmap;

	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			lock.lock();
			int w = Math.max(1, realView.getWidth()), h = Math.max(1, realView.getHeight());
			if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h)
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			return new Canvas(bitmap);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			lock.unlock();
		}
	};

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** What the surface shows now, or null before the first lockCanvas. */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
