/*
 * Shows one frame of a video file in a GLSurfaceView sized to the video's aspect ratio, and can
 * read a series of frames back as bitmaps. When the renderer reports its surface, a FrameExtractor
 * is built on that surface for the current data source and seeks to 0. seekTo posts a display
 * message to a background seek thread, which seeks the extractor and asks the renderer to draw.
 * readFrames installs a SeekTask that, once the first frame has been drawn, posts one readback
 * message at a time; each FrameReadback copies the rendered pixels into a bitmap, clears the
 * seeking flag and schedules the next frame. setDataSource must be called before the surface is
 * ready, because the extractor is built from dataSource.
 */
package com.garbeto.media.facade.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.facade.MediaInfoReader;
import com.garbeto.media.gles.EglContextManager;
import com.garbeto.media.gl.FrameBuffer;
import com.garbeto.media.render.DoubleFrameBuffer;
import com.garbeto.media.shortvideo.render.FrameExtractor;
import com.garbeto.media.shortvideo.render.PreviewRenderer;
import com.garbeto.media.shortvideo.render.RenderScreen;
import com.garbeto.media.shortvideo.render.SurfaceCallback;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A view that shows a frame of a video file and can read frames back as bitmaps
 */

public class CoverFrameView extends RelativeLayout implements ViewTreeObserver.OnGlobalLayoutListener{
	private Context context;
	private Surface surface;
	private PreviewRenderer renderer;
	private String dataSource;
	private HandlerThread seekThread;
	private Handler seekHandler;
	/**
	 * Set after the first display seek is rendered; SeekTask.scheduleSeek does nothing until then,
	 * so a batch requested early waits for it.
	 */
	private boolean firstFrameRendered = false;
	/**
	 * True while a readback is pending. It is set on the seek thread, cleared in
	 * FrameReadback.onFrameReady, and blocks both new readback messages and scheduling.
	 */
	private boolean seeking = false;
	/**
	 * Starts at -100, so the first seekTo(0) differs by 100 and passes renderFrame's
	 * closer-than-10 skip.
	 */
	private long currentTime = -100;
	private int videoWidth;
	private int videoHeight;
	private int viewWidth;
	private int viewHeight;
	private GLSurfaceView glView;
	private ViewGroup coverView;
	private SurfaceListener onSurfaceListener;
	private int surfaceWidth;
	private int surfaceHeight;
	private Bitmap paster;
	private Bitmap lookup;
	private ByteBuffer pixelBuffer;
	private FrameExtractor extractor;
	
	/**
	 * The active readback batch; readFrames replaces it and scheduleSeek sets it to null when the
	 * batch is complete.
	 */
	SeekTask seekTask;

	public CoverFrameView(Context context) {
		this(context, null);
	}

	public CoverFrameView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CoverFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		init();
	}

	/**
	 * The group is added after glView, so it draws above the video; onGlobalLayout gives it the
	 * same fitted size and margins.
	 */
	public void setCoverView(ViewGroup view){
		coverView = view;
		if (coverView != null) {
			addView(coverView);
		}
	}

	/**
	 * The extractor is created and the listener told on the UI thread via post, not on the thread
	 * that reports the surface.
	 */
	private SurfaceCallback surfaceCallback = new SurfaceCallback() {
		@Override
		public void onSurfaceReady(Surface surface) {
			CoverFrameView.this.surface = surface;
			CoverFrameView.this.post(new Runnable() {
				@Override
				public void run() {
					prepareExtractor();
					if (onSurfaceListener != null){
						onSurfaceListener.onReady();
					}
				}
			});
		}
	};

	/**
	 * The buffer is reused while the size is unchanged; for example 320x180 needs 320*180*4 =
	 * 230400 bytes, one RGBA byte per channel. With no surface, nothing is rendered.
	 */
	private void readFrame(long time, int index, int width, int height, FrameCallback callback){
		int bufferSize = width * height * 4;
		if (pixelBuffer == null || bufferSize != pixelBuffer.capacity()) {
			pixelBuffer = ByteBuffer.allocateDirect(bufferSize);
			pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
		}
		if (surface == null) {
			return;
		}
		if (extractor != null) {
			extractor.seekTo(time);
		}
		if (renderer != null) {
			renderer.renderToCallback(width, height, new FrameReadback(time, index, callback));
			renderer.drawNextFrame();
		}
	}

	public void setPaster(Bitmap bitmap){
		applyPaster(bitmap, false);
	}

	/**
	 * Each call wraps the bitmap in a new FrameBuffer, with isHD passed through, and installs it
	 * as the renderer's processor.
	 */
	public void applyPaster(Bitmap bitmap, boolean isHD){
		paster = bitmap;
		if (glView != null) {
			FrameBuffer frameBuffer = new FrameBuffer();
			frameBuffer.setBitmap(paster, isHD);
			if (renderer != null) {
				renderer.setProcessor(frameBuffer);
			}
		}
	}

	public void setLookup(Bitmap bitmap){
		lookup = bitmap;
		if (glView != null) {
			renderer.setBitmap(lookup);
		}
	}

	public void setOnSurfaceListener(SurfaceListener listener){
		onSurfaceListener = listener;
	}

	/**
	 * RENDERMODE_WHEN_DIRTY keeps the GL view from drawing continuously, so frames appear only
	 * when a render is requested.
	 */
	private void init() {
		glView = new GLSurfaceView(context);
		renderer = new PreviewRenderer(glView);
		// GLES 3 is requested only on API 18+ when supported; otherwise the context version is
		// left unset or set to 2.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			glView.setEGLContextClientVersion(EglContextManager.supportsGles3() ? 3 : 2);
		}
		glView.setRenderer(renderer);
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		LayoutParams lpSurfaceView = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		glView.setLayoutParams(lpSurfaceView);
		renderer.setSurfaceListener(surfaceCallback);
		setPaster(paster);
		setLookup(lookup);
		glView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder surfaceHolder) {

			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				// Sizes are recorded only while a listener is set, and the callback fires only
				// when the size differs from the last one reported.
				if (onSurfaceListener != null && (surfaceWidth != width || surfaceHeight != height)) {
					surfaceWidth = width;
					surfaceHeight = height;
					onSurfaceListener.onSizeChanged(surfaceWidth, surfaceHeight);
				}
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

			}
		});
		addView(glView);
		startSeekThread();
		getViewTreeObserver().addOnGlobalLayoutListener(this);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// onDetachedFromWindow quits and clears the thread, so reattaching starts a fresh one.
		if (seekThread == null) {
			startSeekThread();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Locks the same monitor as the synchronized startSeekThread, so quitting and restarting
		// the thread cannot interleave.
		synchronized (this) {
			if (seekThread != null) {
				seekThread.quit();
				seekThread = null;
			}
		}
		super.onDetachedFromWindow();
	}

	synchronized private void startSeekThread() {
		seekThread = new HandlerThread("SeekThread");
		seekThread.start();
		seekHandler = new Handler(seekThread.getLooper(), seekCallback);
	}
	
	private Handler.Callback seekCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Message 1 is a display seek. After it renders, the frame gate opens and any waiting
			// batch is kicked off.
			if (msg.what == 1) {
				try {
					long time = (long) msg.obj;
					renderFrame(time);
					firstFrameRendered = true;
					if (seekTask != null && seekTask.enabled) {
						seekTask.scheduleSeek();
					}
				} catch (IllegalStateException e) {
					ThrowableExtension.printStackTrace(e);
				}
			} else if (msg.what == 2){
				// Message 2 is a readback request; it is ignored while another readback is still
				// pending.
				if (!seeking && seekTask != null && seekTask.enabled) {
					long time = (long) msg.obj;
					seeking = true;
					readFrame(time, msg.arg1, seekTask.outWidth, seekTask.outHeight, seekTask.callback);
				}
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
		
	};
	
	public void setDataSource(String dataSource){
		this.dataSource = dataSource;
		MediaInfoReader mediaInfoReader = new MediaInfoReader(dataSource);
		int rotation = mediaInfoReader.getRotation();
		// Dimensions are swapped for rotated video, so 1920x1080 with rotation 90 gives videoWidth
		// 1080 and videoHeight 1920.
		if (rotation == 90 || rotation == 270) {
			videoWidth = mediaInfoReader.getHeight();
			videoHeight = mediaInfoReader.getWidth();
		} else {
			videoWidth = mediaInfoReader.getWidth();
			videoHeight = mediaInfoReader.getHeight();
		}
	}
	
	private void prepareExtractor() {
		// Any earlier extractor is released before a new one takes the new surface.
		if (extractor != null) {
			extractor.release();
		}
		extractor = new FrameExtractor(dataSource, surface);
		seekTo(0);
	}
	
	public void seekTo(long time){
		if (extractor != null) {
			// Every pending message on the seek thread is dropped, readback messages included, so
			// only the latest seek runs.
			seekHandler.removeCallbacksAndMessages(null);
			Message message = seekHandler.obtainMessage();
			message.what = 1;
			message.obj = time;
			seekHandler.sendMessage(message);
		}
	}

	private void renderFrame(long time) {
		// Requests closer than 10 to the last rendered time are skipped.
		if (Math.abs(time - currentTime) < 10 || surface == null) {
			return;
		}
		if (extractor != null) {
			extractor.seekTo(time);
		}
		if (renderer != null) {
			renderer.drawNextFrame();
		}
		// Only display seeks update currentTime; readbacks leave getTime unchanged.
		currentTime = time;
	}
	
	public long getTime(){
		return currentTime;
	}

	/**
	 * Reads frameCount (at least 2) frames spread evenly from startTime (µs) to the end of the
	 * video as width x height bitmaps, handing each to callback in turn on the GL thread.
	 */
	public void readFrames(long startTime, int frameCount, int width, int height, FrameCallback callback) {
		SeekTask task = new SeekTask();
		task.enabled = true;
		task.startTime = startTime;
		task.frameCount = frameCount;
		task.outWidth = width;
		task.outHeight = height;
		task.callback = callback;
		task.owner = this;
		// Replacing the task means an in-flight readback from an older task will not advance this
		// one, but it still schedules it.
		seekTask = task;
		task.scheduleSeek();
	}
	
	public interface SurfaceListener {
		void onReady();
		void onSizeChanged(int w, int h);
	}

	/**
	 * Fit view to fit to the actual size of the video
	 * @param view view that holds the cover frame
	 */
	private void fitViewToVideo(View view) {
		RelativeLayout.LayoutParams lp = (LayoutParams) view.getLayoutParams();
		// For example, a 1080x1920 view with 1920x1080 video gives W=0.5625 and H≈1.78. W is
		// smaller, so the width is 1080, the height is 1080*0.5625 = 607 and the top margin is
		// (1920-607)/2 = 656.
		float screenProportionW = (float) viewWidth / videoWidth;
		float screenProportionH = (float) viewHeight / videoHeight;
		int marginLeft = 0;
		int marginTop = 0;
		if (screenProportionW == screenProportionH) {
			lp.width = viewWidth;
			lp.height = viewHeight;
		} else {
			if (screenProportionW > screenProportionH) {
				lp.width = (int) (videoWidth * screenProportionH);
				lp.height = viewHeight;
				marginLeft = (viewWidth - lp.width) / 2;
			} else {
				lp.width = viewWidth;
				lp.height = (int) (videoHeight * screenProportionW);
				marginTop = (viewHeight - lp.height) / 2;
			}
		}
		lp.leftMargin = marginLeft;
		lp.topMargin = marginTop;
		view.setLayoutParams(lp);
	}

	@Override
	public void onGlobalLayout() {
		viewWidth = getWidth();
		viewHeight = getHeight();
		// Layout passes before the view has a size are skipped.
		if (viewHeight == 0 || viewWidth == 0) {
			return;
		}
		fitViewToVideo(glView);
		if (coverView != null) {
			fitViewToVideo(coverView);
		}
	}

	private class FrameReadback implements RenderScreen.OutputCallback {
		int frameIndex;
		FrameCallback callback;
		long timeUs;
		SeekTask task;

		FrameReadback(long timeUs, int frameIndex, FrameCallback callback) {
			// Captures the batch active when the readback was requested, so onFrameReady can tell
			// whether it has since been replaced.
			this.task = seekTask;
			this.frameIndex = frameIndex;
			this.callback = callback;
			this.timeUs = timeUs;
		}

		@Override
		public void onFrameReady(DoubleFrameBuffer buffer) {
			// The frame buffer is bound so glReadPixels reads from it.
			buffer.bind();
			((Buffer) pixelBuffer).rewind();
			GLES20.glReadPixels(0, 0, buffer.getWidth(), buffer.getHeight(), GLES20.GL_RGBA,
					GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
			// The bitmap takes the rendered buffer's size, and the buffer is rewound again so the
			// copy starts at byte 0.
			Bitmap bitmap = Bitmap.createBitmap(buffer.getWidth(), buffer.getHeight(), Bitmap.Config.ARGB_8888);
			((Buffer) pixelBuffer).rewind();
			bitmap.copyPixelsFromBuffer(pixelBuffer);
			callback.onFrame(bitmap, timeUs, frameIndex);
			buffer.unbind();
			// seeking is cleared before scheduling, or scheduleSeek would return at once. The
			// index advances only for the task that issued this readback.
			seeking = false;
			SeekTask current = seekTask;
			if (current != null) {
				if (current == task) {
					current.advance();
				}
				current.scheduleSeek();
			}
		}

	}


	private class SeekTask {
		boolean enabled;
		long startTime;
		int frameCount;
		int frameIndex;
		int  outWidth;
		int outHeight;
		FrameCallback callback;
		CoverFrameView owner;

		void scheduleSeek() {

			if (!enabled)
				return;

			if (!owner.firstFrameRendered)
				return;

			// Once every index up to frameCount has been read, the batch ends by clearing the
			// owner's task.
			if (frameIndex >= frameCount) {
				owner.seekTask = null;
				return;
			}
			if (owner.seeking)
				return;

			Message message = owner.seekHandler.obtainMessage();
			message.what = 2;
			// The step is computed with integer division and frameCount must be at least 2, since
			// it divides by frameCount - 1. With startTime 0, duration 10,000,000 and frameCount
			// 5, the step is 2,500,000, so index 2 yields 5,000,000/1000 = 5000.
			message.obj = (startTime + (owner.extractor.getDuration() - startTime) / (frameCount - 1) * frameIndex) / 1000L;
			message.arg1 = frameIndex;
			owner.seekHandler.sendMessageDelayed(message, 1);
		}

		void advance() {
			frameIndex++;
		}
	}
}
