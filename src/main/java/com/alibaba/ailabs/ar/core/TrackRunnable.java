/*
 * Runs the tracking loop that sits between camera preview frames and the AR service. A producer
 * calls prepare with each preview frame, which copies it into a pooled buffer, queues it and wakes
 * the loop waiting on lock. run then copies the frame to an output buffer, crops the configured
 * NV21 region (optionally subsampled), posts it to the service and, when enabled, the QR decoder,
 * gathers the 2D, 3D and recognition results, and pushes a Frame that a consumer takes with
 * getFrame. Both queues are cleared when they grow past one entry, so only recent frames flow.
 * setCropParam must run before tracking starts, because the crop buffers are sized on first use.
 */
package com.alibaba.ailabs.ar.core;

import com.alibaba.ailabs.ar.activity.ArApplication;
import com.alibaba.ailabs.ar.result.track.TrackResult;
import com.alibaba.ailabs.ar.result.track3d.AIRRecognizeResult;
import com.alibaba.ailabs.ar.result.track3d.Track3DResult;
import com.alibaba.ailabs.ar.service.ARServiceControl;
import com.alibaba.ailabs.ar.utils.ArLog;
import com.alibaba.ailabs.ar.utils.FPSUtil;
import com.taobao.tbarmagic.nativeWrapper.DetectedObject;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 跟踪线程
 */
public class TrackRunnable implements Runnable {

	private static final String TAG = TrackRunnable.class.getSimpleName();

	private ARServiceControl serviceControl = ARServiceControl.getInstance();

	/**
	 * Filled by prepare and drained by run; it holds buffers taken from inputPool.
	 */
	private ConcurrentLinkedQueue<byte[]> inputQueue = new ConcurrentLinkedQueue<>();
	private ConcurrentLinkedQueue<Frame> outputQueue = new ConcurrentLinkedQueue<>();
	/**
	 * Running count of frames discarded in prepare, used only for logging.
	 */
	private int dropFrame = 0;

	/**
	 * Passed to postTask with each cropped frame; it is set false for the next frame once
	 * detectAirService returns an object, and true otherwise.
	 */
	private boolean enableARTracking = true;
	/**
	 * Monitor that run waits on while inputQueue is empty and that prepare notifies after queuing
	 * a frame.
	 */
	private Object lock = null;
	/**
	 * Set by pause and cleared by resume; while set, run skips cropping, posting and detection but
	 * still reads service results and emits Frames.
	 */
	private boolean stopTracking = false;

	public boolean switch3D = true;
	public boolean switchQRC = false;
	public boolean switchChladniCode = false;

	private int cropX = 0;
	private int cropY = 0;
	private int cropWidth = 0;
	private int cropHeight = 0;

	private int deflateRatio = 1;
	private int cameraWidth = 0; //摄像头真实尺寸
	private int cameraHeight = 0;

	private byte[] cropFrame = null; //原生裁剪
	private byte[] cropDeflateFrame = null; //裁剪且压缩
	/**
	 * Points at cropDeflateFrame when deflateRatio is above 1, otherwise at cropFrame; this buffer
	 * is what gets posted.
	 */
	private byte[] finalFrame = null; //输出

	/**
	 * Two-buffer pools; clear destroys them and sets them to null.
	 */
	private ByteArrayPool inputPool = new ByteArrayPool(2);
	private ByteArrayPool outputPool = new ByteArrayPool(2);

	public TrackRunnable() {
		lock = new Object();
	}

	/**
	 * 更新跟踪参数与相片裁切压缩参数
	 *
	 * @param deflateRatio 相片裁切压缩比例
	 */
	public void setCropParam(int x, int y, int width, int height, int deflateRatio, int cameraWidth, int cameraHeight) {
		// Only stores the values; cropTrackFrame reads them on every frame but sizes its buffers
		// from them just once.
		cropX = x;
		cropY = y;
		cropWidth = width;
		cropHeight = height;
		this.deflateRatio = deflateRatio;
		this.cameraWidth = cameraWidth;
		this.cameraHeight = cameraHeight;
		ArLog.i(TAG, "setCropParam: " + cropX + ", " + cropY + ", " + cropWidth + ", " + cropHeight + ", " + deflateRatio + ", " + cameraWidth + ", " + cameraHeight);
	}

	/**
	 * Called for each preview frame; the data is copied, so the caller may reuse its array.
	 */
	public void prepare(byte[] frame) {
		if (inputPool != null) {
			// Both pools are initialised with the incoming frame length; after clear they are
			// null, so the frame is not queued, though the notify below still runs.
			inputPool.initOnce(frame.length);
		}
		if (outputPool != null) {
			outputPool.initOnce(frame.length);
		}

		//丢帧
		if (inputQueue.size() > 1) {
			// With two or more frames still waiting, all of them are dropped so the loop works on
			// the newest frame; e.g. a backlog of 2 adds 2 to dropFrame and leaves only the frame
			// copied below.
			ArLog.d(TAG, "run: drop frame " + dropFrame + ", " + inputQueue.size() + ", " + outputQueue.size());
			dropFrame += inputQueue.size();
			inputQueue.clear();
		}

		if (inputPool != null) {
			// If the pool hands back null, this frame is skipped.
			byte[] input = inputPool.next();
			if (input != null) {
				System.arraycopy(frame, 0, input, 0, frame.length);
				inputQueue.add(input);
			}
		}

		// Wakes run if it is blocked in lock.wait on an empty queue.
		synchronized (lock) {
			lock.notify();
		}
	}

	/**
	 * Returns false and leaves finalFrame unchanged when any crop value is negative; otherwise it
	 * fills finalFrame from frame.
	 */
	public boolean cropTrackFrame(byte[] frame) {
		ArLog.d(TAG, "cropTrackFrame: " + cropX + ", " + cropY + ", " + cropWidth + ", " + cropHeight);
		if (cropX < 0 || cropY < 0 || cropWidth < 0 || cropHeight < 0) {
			return false;
		}

		// Buffers are allocated on the first call from the crop size and ratio set at that time;
		// e.g. a 640x480 crop gives 460800 bytes, and ratio 2 adds a 115200-byte subsampled
		// buffer.
		if (cropFrame == null) {
			cropFrame = new byte[cropWidth * cropHeight * 3 / 2];
			if (deflateRatio > 1 && cropDeflateFrame == null) {
				cropDeflateFrame = new byte[cropWidth * cropHeight * 3 / 2 / (deflateRatio * deflateRatio)];
				finalFrame = cropDeflateFrame;
			} else {
				finalFrame = cropFrame;
			}
		}

		// Always crops into cropFrame first; subsampling reads from that copy.
		cutYuvNV21(frame, cropX, cropY, cropWidth, cropHeight, cameraWidth, cameraHeight);
		if (cropDeflateFrame != null) {
			ArLog.d(TAG, "cropTrackFrame: deflate");
			deflateNV21(cropWidth, cropHeight, deflateRatio);
		}

		return true;
	}

	/**
	 * 根据给定的范围, 从源图片中截取保存在目标图片中
	 */
	private void cutYuvNV21(byte[] src, int left, int top, int width, int height, int srcWidth, int srcHeight) {
		// Copies the Y plane row by row: row i of src starts at i*srcWidth, shifted by left, and
		// goes into consecutive rows of cropFrame.
		int d1 = 0;
		for (int i = top; i < (height + top); i++) {
			System.arraycopy(src, i * srcWidth + left, cropFrame, d1 * width, width);
			d1++;
		}

		int d2 = 0;
		// Chroma rows are half as many as luma rows, so the range is halved; each NV21 chroma row
		// holds interleaved V/U pairs of width bytes and lands after the width*height luma bytes.
		// E.g. top 100 and height 200 copy chroma rows 50 to 149.
		for (int i = top / 2; i < (height + top) / 2; i++) {
			System.arraycopy(src, srcWidth * srcHeight + left + i * srcWidth, cropFrame, width * height + d2 * width, width);
			d2++;
		}
	}

	/**
	 * 采用连续取点的方式抽像素
	 */
	private boolean deflateNV21(int imageWidth, int imageHeight, int times) {
		if (cropFrame == null || cropDeflateFrame == null) {
			return false;
		}

		//Y
		int index = 0;
		// Takes every times-th sample of every times-th row; e.g. 640x480 with times 2 writes
		// 320*240 = 76800 Y bytes.
		for (int j = 0; j < imageHeight; j += times) {
			for (int l = 0; l < imageWidth; l += times) {
				cropDeflateFrame[index++] = cropFrame[j * imageWidth + l];
			}
		}
		//U V
		int dest = (imageWidth / times * imageHeight / times) * 3 / 2;
		// Steps 2*times bytes per chroma row so each V/U pair stays together; in the same example,
		// 120 rows of 160 pairs add 38400 bytes, reaching dest = 115200, the buffer length.
		for (int j = 0; j < imageHeight / 2; j += times) {
			for (int l = 0; l < imageWidth; l += (times * 2)) {
				if (index >= dest) {
					continue;
				}
				cropDeflateFrame[index++] = cropFrame[imageHeight * imageWidth + j * imageWidth + l];
				cropDeflateFrame[index++] = cropFrame[imageHeight * imageWidth + j * imageWidth + l + 1];
			}
		}
		return true;
	}

	/**
	 * Returns the oldest queued processed Frame, or null when none is ready; polling removes it.
	 */
	public Frame getFrame() {
		return outputQueue.poll();
	}

	public void pause() {
		stopTracking = true;
	}

	public void resume() {
		stopTracking = false;
	}

	@Override
	public void run() {

		try {
			while (true) {
				byte[] cameraData = inputQueue.poll();
				if (cameraData == null) {
					// Blocks until prepare notifies; an interrupt during the wait also ends the
					// loop through InterruptedException.
					synchronized (lock) {
						lock.wait();
					}
					continue;
				}

				if (Thread.interrupted()) {
					throw new InterruptedException();
				}

				// dst is both cropped here and later carried as the data of the output Frame.
				byte[] dst = outputPool.next();
				System.arraycopy(cameraData, 0, dst, 0, cameraData.length);
				if (!stopTracking) {
					serviceControl.setTrackFrameParam();
					boolean cropSuccess = cropTrackFrame(dst);
					if (cropSuccess) {
						serviceControl.postTask(finalFrame, enableARTracking);
						if (switchQRC) {
							QuickResponseCode.getInstance().postTask(finalFrame);
						}
					}
				}

				// Results are read even while paused, so the output Frame still carries the latest
				// service results.
				int width = serviceControl.getCameraWidth();
				int height = serviceControl.getCameraHeight();
				TrackResult[] result2D = serviceControl.getTrackResult();
				Track3DResult[] result3D = serviceControl.get3DTrackResult();
				AIRRecognizeResult[] resultWhaleWise = serviceControl.getAIRRecognizeResult();

				if (switchChladniCode) {
					ChladniCode.getInstance().postTask(serviceControl.getChladniResult());
				}

				DetectedObject detectedObject = null;
				// Recognition through detectAirService is tried only when not paused, 3D is on and
				// no 2D track result exists; every other path turns AR tracking back on.
				if (!stopTracking && switch3D && result2D == null) {
					if (finalFrame != null) {
						detectedObject = serviceControl.detectAirService(finalFrame);
						if (detectedObject != null) {
							enableARTracking = false;
						} else {
							AIRRecognizeResult[] recognizeResults = serviceControl.getAIRRecognizeResult();
							byte[] srcData = serviceControl.getAIRRecognizeFrame();
							//只传第一个识别结果
							if (recognizeResults != null && recognizeResults.length != 0 && srcData != null) {
								// Only the first result is forwarded, with its source frame; the
								// stored results are then cleared so they are not sent again.
								serviceControl.setAIRDetectObject(recognizeResults[0], srcData);
								serviceControl.clearAIRRecognizeResults();
							}
							enableARTracking = true;
						}
					} else {
						enableARTracking = true;
					}
				} else {
					enableARTracking = true;
				}

				Frame outFrame = new Frame();
				outFrame.setFrameData(dst, width, height, result2D, result3D, detectedObject, resultWhaleWise);
				ArLog.d(TAG, "track runnable run: " + switch3D + ", " + width + ", " + height + ", " + result2D + "," + detectedObject);

				// Same backlog rule as the input queue: stale Frames are dropped so getFrame
				// yields a recent one.
				if (outputQueue.size() > 1) {
					ArLog.d(TAG, "run: output drop");
					outputQueue.clear();
				}
				outputQueue.add(outFrame);
				if (ArApplication.fpsEnable) {
					FPSUtil.getInstance().cameraFpsWithAlgorithmProfile();
				}
			}
		} catch (InterruptedException e) {
			// Releases queues and pools, so prepare stops queuing after the thread ends.
			clear();
		} finally {
			ArLog.d("Tracking thread " + Thread.currentThread().getId() + " interrupted");
			// Clears the interrupt flag before the thread exits.
			Thread.interrupted();
		}
	}

	/**
	 * 清空队列并释放缓冲池
	 */
	public void clear() {
		// Afterwards both pools are null, and nothing here recreates them.
		inputQueue.clear();
		outputQueue.clear();
		if (inputPool != null) {
			inputPool.destroy();
			inputPool = null;
		}
		if (outputPool != null) {
			outputPool.destroy();
			outputPool = null;
		}
		ArLog.d(TAG, "clear: ok");
	}

	/**
	 * Drops pending frames but keeps the pools, unlike clear.
	 */
	public void clearBufferQueue() {
		inputQueue.clear();
		outputQueue.clear();
	}

}
