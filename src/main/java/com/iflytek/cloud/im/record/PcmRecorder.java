/*
 * Records mono 16-bit PCM audio on its own thread and writes the raw samples to a file, passing
 * each read frame's size and a decibel-style level to a PcmRecordListener. The constructor creates
 * the file, and startRecord opens a stream on it, starts this thread and starts a StopTimer thread
 * that calls stopRecord(true) after maxDuration. run() sets up and starts the AudioRecord,
 * retrying each step, then reads frames until stopped and releases the device. readBuffer,
 * stopRecord and releaseRecorder share the instance lock, and stopRecord moves the listener to
 * finishedListener so that a release path can report the file path.
 */
package com.iflytek.cloud.im.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.cloud.im.IMClientError;
import com.iflytek.cloud.im.core.constant.FileConstant;
import com.iflytek.cloud.im.core.exception.IMException;
import com.iflytek.cloud.im.core.util.LogDebug;
import com.iflytek.cloud.im.core.util.FileNameUtil;
import com.iflytek.util.io.FileUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PcmRecorder extends Thread {
	
	private static String TAG = "PcmRecorder";
	
	private AudioRecord audioRecord;	
	private PcmRecordListener listener = null;
	private PcmRecordListener finishedListener = null;
	/**
	 * Volatile because stopRecord sets it from the caller's thread or the timer's thread while
	 * run() polls it.
	 */
	private volatile boolean stopped = false;

	/**
	 * Summed over the first second of reading; if either is still zero then, run() logs that no
	 * usable audio arrived.
	 */
	private double totalRead = 0;
	private double totalVolume = 0;
	
	
	private final int offset = 0;
	private byte[] frameBuffer = null;
	private int sampleRate = 16000;
	private int frameMs = 40;
	/**
	 * Always replaced by 10 in the constructor.
	 */
	private int sleepMs = 40;
	private final short bitDepth = 16;
	
	/**
	 * Milliseconds until the timer stops recording; read in startRecord, so changes made after
	 * that have no effect.
	 */
	protected int maxDuration = 60*1000;
	/**
	 * Shared by all instances and read in the constructor, so setAudioPath only affects recorders
	 * created afterwards.
	 */
	private static String audioPath = FileConstant.getPathAudio();
	
	private File outputFile;
	
	private DataOutputStream dos = null;

	private boolean recording = false;

	private int audioSource;

	private boolean fileReady;

	private StopTimer stopTimer = null;

	public static void setAudioPath(String path) {
		audioPath = path;
	}
	
	public PcmRecorder(String namePrefix, int rate, int nms, int audioSource) {
		this.audioSource = audioSource;
		sampleRate = rate;
		
		frameMs = nms;
		// Out-of-range frame lengths fall back to 40: nms 20 or 120 gives 40, while nms 60 stays
		// 60.
		if(frameMs < 40 || frameMs > 100) {
			frameMs = 40;
		}
		sleepMs = 10;

		String finaleName = FileNameUtil.buildFileName(namePrefix, "pcm");

		LogDebug.d(TAG, "defaultPath is : " + audioPath + " & finaleName is " + finaleName);

		boolean bSucc = createOutputFile(finaleName);
		if(!bSucc) {
			LogDebug.e(TAG, "create file " + finaleName + "failed");
			fileReady = false;
		} else {
			fileReady = true;
			outputFile = new File(audioPath + File.separator + finaleName);
		}
	}

	public PcmRecorder(String namePrefix, int rate, int nms) {
		this(namePrefix, rate, nms, MediaRecorder.AudioSource.MIC);
	}

	protected void initRecorder(short channelCount, int rate, int nms) {
		if (audioRecord != null)
            releaseRecorder();

        // With rate 16000 and nms 40, frameCount is 640 samples, bufferSize is 640*4*16*1/8 = 5120
        // bytes and frameBuffer is 1280 bytes (one frame); bufferSize is raised if the device
        // minimum is larger.
        int frameCount = rate * nms / 1000;
        // room for four frames, unless the device needs more
        int bufferSize = frameCount * 4 * bitDepth * channelCount / 8;
        @SuppressWarnings("deprecation")
		int channel = (channelCount == 1) ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        int minBufSize = AudioRecord.getMinBufferSize(rate, channel, AudioFormat.ENCODING_PCM_16BIT);

        if (bufferSize < minBufSize) {
        	bufferSize = minBufSize;
        }

		
		
		audioRecord = new AudioRecord(this.audioSource,
									  rate,
									  channel,
									  AudioFormat.ENCODING_PCM_16BIT,
									  bufferSize);
	
		frameBuffer = new byte[frameCount * channelCount * bitDepth / 8 + offset];
		
		LogDebug.d(TAG, "\nSampleRate:" + rate + "\nChannel:" + channel + "\nFormat:" + AudioFormat.ENCODING_PCM_16BIT +"\nFramePeriod:" + frameCount +
				"\nBufferSize:" + bufferSize + "\nMinBufferSize:" + minBufSize + "\nActualBufferSize:" + frameBuffer.length + "\n");

		// A failed setup is only logged and does not throw, so run()'s retry loop counts it as a
		// success.
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			LogDebug.e(TAG, "create AudioRecord error");
		}
	}

	/**
	 * Returns 0 without reading once stopRecord has cleared the listener. Otherwise it appends the
	 * bytes read to the file and reports a level of 10*log10(sum of squared byte values over the
	 * whole buffer / bytes read); if every byte is 10 and the buffer is full, that is
	 * 10*log10(100) = 20.
	 */
	private synchronized int readBuffer() throws IMException {
		int result = 0;

		if (audioRecord == null || listener == null) {
			return result;
		}

		result = audioRecord.read(frameBuffer, 0, frameBuffer.length);

		if (result > 0 && listener != null) {

			LogDebug.d(TAG,"Record read data = "+frameBuffer.length+" real="+ result);
			
			try {
				// If this write throws IOException, the exception is dropped and onRecordBuffer is
				// skipped for this frame.
				dos.write(frameBuffer, offset, result);
				long sum = 0;
				for(int i = 0; i < frameBuffer.length; i++) {
					sum +=  ((long) frameBuffer[i]) * ((long) frameBuffer[i]);
				}

				double fVolume = 10 * Math.log10((double) sum / result);
				LogDebug.d(TAG,"volume is:" + fVolume);


				
				
				listener.onRecordBuffer(result, fVolume);
			} catch (IOException e) {
			}
		}
		
		return result;
	}

	/**
	 * Sample standard deviation over the whole buffer; length only guards the empty case. For
	 * bytes {0, 2} the mean is 1, the squared deviations sum to 2, dividing by 1 gives 2, and the
	 * result is about 1.414. The result is zero when every byte is equal.
	 */
	private double computeStdDev(byte buffer[], int length) {
		double average = 0;
		double std = 0;
		
		if (buffer == null || length <= 0) {
			return std;
		}
		for (byte b : buffer) {
			average += b;
		}
		average /= buffer.length;
		for (byte b: buffer) {
			std += Math.pow(b - average, 2);
		}
		std = Math.sqrt(std/(buffer.length - 1 ));
		
		return std;
	}

	/**
	 * releaseNow true also releases the device, closes the file and reports onRecordFinished at
	 * once. With false, run() releases the device and closes the file later. Both wait for a read
	 * in progress, since readBuffer holds the same lock.
	 */
	public synchronized void stopRecord(boolean releaseNow) {
		// From here on readBuffer returns 0, and run() leaves its loop on its next check.
		stopped = true;
		// A listener kept by an earlier stop stays; otherwise the active one moves over so that a
		// release can report the file.
		if(null == finishedListener) {
			finishedListener = listener;
		}
		listener = null;

		if(releaseNow) {
			synchronized (PcmRecorder.this) {
				try {
					if (audioRecord != null) {
						// The device is released here only if it is recording and initialized.
						// Otherwise it stays set, and run()'s final releaseRecorder releases it
						// without a second onRecordFinished, because finishedListener is cleared
						// below.
						if (AudioRecord.RECORDSTATE_RECORDING == audioRecord.getRecordingState()
								&& AudioRecord.STATE_INITIALIZED == audioRecord.getState()) {
							audioRecord.release();
							audioRecord = null;
						}

						if(null != finishedListener) {
							if(dos != null) {
								try {
									dos.flush();
									dos.close();
									dos = null;
								} catch (IOException e) {
									LogDebug.e(TAG,"onRecordReleased dos flush failed");
								}

							}
							finishedListener.onRecordFinished(outputFile.getAbsolutePath());
							finishedListener = null;
						}
					}

				} catch(Exception e) {
					LogDebug.e(TAG, e.toString());
				}
			}
		}
		LogDebug.d(TAG, "stop record");
	}

	/**
	 * onRecordBuffer receives the bytes read and the level computed by readBuffer; onError
	 * receives an IMClientError code.
	 */
	public interface PcmRecordListener {
		public void onError(int what);
		public void onRecordFinished(String path);
		public void onRecordBuffer(int size, double dValue);
		public void onRecordStarted(boolean recordSucced);
	}

	/**
	 * Requires fileReady. A Thread starts only once, so a second call on the same instance throws
	 * IllegalThreadStateException, which is caught before a new timer is created.
	 */
	public void startRecord(PcmRecordListener listener) {
		if (!fileReady) {
			listener.onError(IMClientError.ERROR_FILE_IO_EXCEPTION);
			return;
		}

		if (recording) {
            releaseRecorder();
        }
		this.listener = listener;
		setPriority(Thread.MAX_PRIORITY);
		
		try {
			// Truncates any existing file; an IOException here is dropped and leaves dos as it
			// was.
			FileOutputStream fos = new FileOutputStream(outputFile);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			dos = new DataOutputStream(bos);
		} catch (IOException e) {
		}
		try {
			start();
			stopTimer = new StopTimer(maxDuration);
			new Thread(stopTimer).start();
		} catch (IllegalThreadStateException e) {
			LogDebug.d(TAG, "IllegalThreadStateException: thread ");
		}
	}
	

	public void run() {
		recording = true;
		
		int count = 0;
		// Up to 10 attempts 40 ms apart, so about 360 ms of waiting before onError; a stop during
		// this loop ends it early.
		while (!stopped) {
			try {
				initRecorder((short) 1, sampleRate, frameMs);
				break;
			} catch (Exception e) {
				count++;
				LogDebug.d(TAG, "init recorder fail, count = " + count);

				if(count >= 10) {
					listener.onError(IMClientError.ERROR_RECODER_FAILED);
					return;
				} else {
					try {
						sleep(40);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
                    continue;
				}
			}
		}

		
		count = 0;
		while (!stopped) {
			try {
				audioRecord.startRecording();
				// A start that returns without reaching the recording state fails at once, without
				// retrying.
				if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
					listener.onError(IMClientError.ERROR_RECODER_FAILED);
					return;
				}

				break;
			} catch (Exception e) {
				count ++;
				LogDebug.d(TAG, "open recorder fail, count = " + count);
				if(count >= 10) {
					listener.onError(IMClientError.ERROR_RECODER_FAILED);
					return;
				} else {
					try {
						sleep(40);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					continue;
				}
			}
		}
		if(listener != null)
            listener.onRecordStarted(true);

		// Limits the zero-data check to the first second.
		boolean checked = true;
		long recordTime = 0;
		
		
		while (!stopped) {
			int nReadSize = 0;
			try {
				nReadSize = readBuffer();
			} catch (IMException e) {
				e.printStackTrace();
			}
			// A negative read is an AudioRecord error code, so the loop ends and the device is
			// released.
			if(nReadSize < 0)
                break;
			// Adds a fixed 40 per pass whatever frameMs or sleepMs are, so the check ends after 25
			// passes.
			recordTime += 40;
			
			if(checked) {
				totalRead += nReadSize;
				totalVolume += computeStdDev(frameBuffer, frameBuffer.length);
				if (recordTime >= 1000) {

					if (totalRead == 0 || totalVolume == 0) {
						LogDebug.e(TAG, "cannot get record permission, get invalid audio data.");
					}
					checked = false;

				}
			}
			
			try {
				// Pause between reads; the read itself waits for data.
				sleep(this.sleepMs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}


		// After stopRecord(false), this release closes the file and reports onRecordFinished.
		releaseRecorder();
		
	}
	
	@Override
	protected void finalize() throws Throwable {
			// Releases the device if the object is collected while still holding it.
			releaseRecorder();
			super.finalize();
	}
	
	/**
	 * Reports onRecordFinished only when a device was still held and a stop has set
	 * finishedListener; recording is reset in every case.
	 */
	private void releaseRecorder() {
		synchronized (PcmRecorder.this) {
			try {
				if (audioRecord != null) {
					LogDebug.d(TAG, "release record begin");
					audioRecord.release();
					audioRecord = null;

					if (null != finishedListener) {
						if (dos != null) {
							try {
								dos.flush();
								dos.close();
								dos = null;
							} catch (IOException e) {
								LogDebug.e(TAG, "onRecordReleased dos flush failed");
							}
						}
						finishedListener.onRecordFinished(outputFile.getAbsolutePath());
						finishedListener = null;
					}
					LogDebug.d(TAG, "release record over");
				}
				stopTimer = null;
			} catch(Exception e) {
				LogDebug.e(TAG, e.toString());
			}

			recording = false;
		}
	}
	
	private boolean createOutputFile(String fileName) {
		return FileUtils.ensureFileInDir(audioPath, fileName);
	}

	// stops the recording once the given delay has passed
	private class StopTimer implements Runnable {
		private long delayMs = 0;
		private Handler handler = null;

		public StopTimer(long delayMs) {
			this.delayMs = delayMs;
		}

		@Override
		public void run() {
			// Needs its own Looper, since it runs on a plain thread. The Looper quits once the
			// timer has fired, so the thread ends then.
			Looper.prepare();
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					stopRecord(true);
					Looper.myLooper().quit();
				}
			};

			Message msg = new Message();
			msg.what = 0;
			// msg.what is not checked by the handler, so any message ends the timer.
			handler.sendMessageDelayed(msg, delayMs);

			Looper.loop();
		}

	}

}
