/*
 * Pulls the first audio track out of a media file in two ways: one decodes it with MediaCodec and
 * appends the raw decoded bytes to a file with no container header, while a self-reposting
 * Runnable on the main looper reports a percentage from fields the decode loop updates. The other
 * copies the compressed samples unchanged into an MPEG-4 file through MediaMuxer. Both block the
 * calling thread and print I/O failures instead of rethrowing them.
 */
package com.vallanex.clouddownload.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioExtractor {
    /**
     * These fields are reassigned on every call to the decoding method, so one instance runs one
     * extraction at a time.
     */
    private MediaExtractor extractor;
    private MediaCodec codec;
    private FileOutputStream audioFileOutputStream;
    private long duration; // 音频文件时长
    private long currentSampleTime; // 当前采样时间

    private Handler progressHandler; // 用于更新进度
    private Runnable progressRunnable; // 进度回调的 Runnable

    public void extractAudioToLocalFileWithProgress(String videoPath, String outputFilePath, ProgressListener progressListener) {
        // 初始化 MediaExtractor
        extractor = new MediaExtractor();
        // 进度在主线程回调：提取在调用线程上阻塞
        progressHandler = new Handler(Looper.getMainLooper());

        try {
            extractor.setDataSource(videoPath);
            // Stays -1 when no track has an audio/ MIME type; the method then returns without
            // creating the output file.
            int audioTrackIndex = -1;

            // 选择音频轨道
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    audioTrackIndex = i;
                    // KEY_DURATION is in microseconds, so dividing by 1000 gives milliseconds,
                    // e.g. 180000000 becomes 180000.
                    duration = format.getLong(MediaFormat.KEY_DURATION) / 1000; // 获取音频时长（毫秒）
                    break;
                }
            }

            if (audioTrackIndex >= 0) {
                extractor.selectTrack(audioTrackIndex);
                MediaFormat format = extractor.getTrackFormat(audioTrackIndex);

                // 创建音频解码器
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                codec.configure(format, null, null, 0);
                codec.start();

                ByteBuffer[] codecInputBuffers = codec.getInputBuffers();

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                boolean sawEOS = false;
                boolean sawOutputEOS = false;

                // 初始化文件输出流
                audioFileOutputStream = new FileOutputStream(outputFilePath);
                currentSampleTime = 0; // 初始化当前采样时间

                // 启动进度回调
                startProgressListener(progressListener);

                // 输入结束后继续取出解码器里剩下的输出，直到输出结束
                while (!sawOutputEOS) {
                    // Once end of stream is queued no more input is requested; -1 skips the input
                    // step so the loop only drains output.
                    int inputBufferIndex = sawEOS ? -1 : codec.dequeueInputBuffer(10000);
                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = codecInputBuffers[inputBufferIndex];
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        if (sampleSize < 0) {
                            // An empty buffer flagged END_OF_STREAM makes the decoder flush;
                            // without it the output end flag never arrives and the loop never
                            // finishes.
                            codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            sawEOS = true;
                        } else {
                            // Presentation time in microseconds, also stored so the progress
                            // Runnable can see how far the input has got.
                            long presentationTimeUs = extractor.getSampleTime();
                            currentSampleTime = presentationTimeUs; // 更新当前采样时间
                            codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs, 0);
                            extractor.advance();
                        }
                    }

                    // Waits up to 10000 microseconds; a negative result, meaning no buffer yet or
                    // a format or buffer change, skips the inner loop and the outer loop tries
                    // again.
                    int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
                    while (outputBufferIndex >= 0) {
                        ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferIndex);
                        byte[] chunk = new byte[bufferInfo.size];
                        outputBuffer.get(chunk);
                        outputBuffer.clear();

                        // 处理音频数据，将其保存到本地文件
                        saveAudioDataToFile(chunk);

                        codec.releaseOutputBuffer(outputBufferIndex, false);
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            sawOutputEOS = true;
                            break;
                        }
                        // A zero timeout takes further ready buffers without waiting, leaving
                        // waits to the next outer pass.
                        outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
                    }
                }

                // 停止和释放资源
                codec.stop();
                codec.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            extractor.release();
            stopProgressListener(); // 停止进度回调
            if (audioFileOutputStream != null) {
                try {
                    audioFileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 保存音频数据到本地文件
    private void saveAudioDataToFile(byte[] audioData) {
        try {
            if (audioFileOutputStream != null) {
                audioFileOutputStream.write(audioData);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 启动进度回调监听器
    private void startProgressListener(ProgressListener progressListener) {
        // Each run reposts itself one second later until stopProgressListener removes it; while
        // duration is 0 it keeps polling without reporting.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (duration > 0) {
                    // currentSampleTime is microseconds and duration milliseconds: 45000000
                    // becomes 45000, times 100 is 4500000, over 180000 gives 25.
                    int progress = (int) ((currentSampleTime / 1000) * 100 / duration); // 计算进度百分比
                    progressListener.onProgress(progress);
                }
                // 每隔一秒更新一次进度
                progressHandler.postDelayed(this, 1000);
            }
        };
        progressHandler.post(progressRunnable);
    }

    // 停止进度回调监听器
    private void stopProgressListener() {
        // The null checks cover a failure before startProgressListener ran on this instance;
        // removeCallbacks ends the reposting chain.
        if (progressHandler != null && progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
    }

    // 进度回调接口
    public interface ProgressListener {
        void onProgress(int progressPercentage);
    }



    /**
     * Copies the audio track's compressed samples into an MPEG-4 file without decoding, keeping
     * each sample's time and flags.
     */
    public void extractAudio(String videoPath, String outputFilePath) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;

        try {
            extractor.setDataSource(videoPath);
            int audioTrackIndex = -1;
            MediaFormat format = null;

            // 选择音频轨道
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    audioTrackIndex = i;
                    format = trackFormat;
                    break;
                }
            }

            // This is not an IOException, so it propagates to the caller after the finally block
            // releases the extractor; the muxer is still null here.
            if (audioTrackIndex == -1) {
                throw new RuntimeException("No audio track found in " + videoPath);
            }

            // 切换到音频轨道
            extractor.selectTrack(audioTrackIndex);
            muxer = new MediaMuxer(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int muxerAudioTrackIndex = muxer.addTrack(format);
            muxer.start();

            // Each sample is read whole into this heap buffer, so any single sample must fit in 1
            // MB.
            ByteBuffer inputBuffer = ByteBuffer.allocate(1024 * 1024); // 1MB buffer size
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            while (true) {
                bufferInfo.offset = 0;
                bufferInfo.size = extractor.readSampleData(inputBuffer, 0);
                if (bufferInfo.size < 0) {
                    break;
                }

                bufferInfo.presentationTimeUs = extractor.getSampleTime();
                bufferInfo.flags = extractor.getSampleFlags();
                muxer.writeSampleData(muxerAudioTrackIndex, inputBuffer, bufferInfo);
                extractor.advance();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            extractor.release(); // 确保释放
            if (muxer != null) {
                try {
                    muxer.stop();
                    muxer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }



}
