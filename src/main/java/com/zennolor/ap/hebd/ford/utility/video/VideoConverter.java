package com.zennolor.ap.hebd.ford.utility.video;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Writes a video file into a new MP4 for upload on a worker thread: every track is copied with
 * MediaExtractor into MediaMuxer, the rotation is kept as the MP4's orientation hint, and the
 * listener hears start, progress (0..1 of the duration), cancel, then finish, or failure. The samples
 * are copied as they are, so the output keeps the source size; the requested size is only kept
 * for the caller.
 */
public class VideoConverter {

    public interface Listener {
        void onStart();

        void onFinish();

        void onReleased();

        void onCancel();

        void onProgress(float ratio);

        void onError(Exception e);
    }

    private final Context context;
    private String inputPath;
    private long durationUs;
    private volatile boolean cancelled = false;
    private Listener listener;
    private Thread worker;

    public VideoConverter(Context context) {
        this.context = context;
    }

    /**
     * True when the file has a video track that can be read.
     */
    public boolean open(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
                    inputPath = path;
                    cancelled = false;
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        } finally {
            extractor.release();
        }
        return false;
    }

    /**
     * Starts the copy; false when open() found nothing to convert or a copy already runs.
     */
    public synchronized boolean convert(final File output, final String rotation, final int width, final int height, Listener listener) {
        if (inputPath == null || worker != null) {
            return false;
        }
        this.listener = listener;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                copy(output, rotation);
            }
        }, "VideoConverter");
        worker.start();
        return true;
    }

    private void copy(File output, String rotation) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        listener.onStart();
        try {
            extractor.setDataSource(inputPath);
            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint(rotation != null ? Integer.parseInt(rotation) : 0);
            int trackCount = extractor.getTrackCount();
            int[] outTracks = new int[trackCount];
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                extractor.selectTrack(i);
                outTracks[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!cancelled) {
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) {
                    break;
                }
                info.presentationTimeUs = extractor.getSampleTime();
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                muxer.writeSampleData(outTracks[extractor.getSampleTrackIndex()], buffer, info);
                if (durationUs > 0) {
                    listener.onProgress(Math.min(1f, (float) info.presentationTimeUs / durationUs));
                }
                extractor.advance();
            }
            muxer.stop();
            // onFinish comes after a cancel too, so a listener that waits for it is always released.
            if (cancelled) {
                listener.onCancel();
            } else {
                listener.onProgress(1f);
            }
            listener.onFinish();
        } catch (Exception e) {
            listener.onError(e);
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception e) {
                }
            }
            synchronized (this) {
                if (worker == Thread.currentThread()) {
                    worker = null;
                }
            }
        }
    }

    /**
     * Stops a running copy; the listener then hears onCancel.
     */
    public void cancel() {
        cancelled = true;
    }

    public synchronized void close() {
        cancelled = true;
        if (listener != null) {
            listener.onReleased();
        }
        worker = null;
        inputPath = null;
    }
}
