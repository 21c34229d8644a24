/*
 * Streams emulator sound to the device through one of two backends picked at start: an AudioTrack
 * in streaming mode, or the native AudioEngine output when the low-latency preference is on. start
 * reloads preferences, turns on engine sound, sizes the buffers from the engine's buffer length
 * and frame rate, creates the backend and opens the time-stretch stage. close undoes these steps
 * and can be followed by another start. Each frame, write sends the byte count the engine reports
 * as last written from the backend's buffer, stretched first when speed is below 1.0. The outer
 * methods forward to output, and each backend does nothing when its device failed to open.
 */
package com.dormevex.common;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.dormevex.audioengine.AudioEngine;
import com.dormevex.engine.EmuEngine;
import com.dormevex.engine.GbaEngine;
import com.solvivan.gba.gameboyadvancedemulator.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// ゲーム音声出力クラス(AudioTrack/ネイティブ)
public class EmuAudio {
    /**
     * Reloaded by loadPreferences; when false, start creates no backend and tells the engine sound
     * is off, and the isActive and isLowLatencyActive checks report false.
     */
    private boolean soundEnabled = true; // 音声出力を行うか？
    private int volume = 100;            // 音量(0-100)
    /**
     * Set by loadPreferences: 6 when low latency is on, else 8. The AudioTrack backend multiplies
     * it by frameBytes, and the native backend allocates this many ring buffers.
     */
    private int bufferCount = 8;         // サウンドキューのバッファ数
    private boolean lowLatency = false;  // 低遅延で出力？
    /**
     * Grows with the time spent inside each backend write call and is read and zeroed by
     * takeWriteNanos.
     */
    private long writeNanos = 0;         // 音声バッファ出力時間
    private int bufferSizeBytes = 0;     // サウンドキューのサイズ(バイト)
    /**
     * Taken from the engine in start; -1 means no backend is created. Both backends size their
     * buffers at bufferLength * 4 bytes, which is one 16-bit stereo frame per sample.
     */
    private int bufferLength = 0;        // [samples]
    private int frameBytes = 0;          // 1フレーム分のサイズ(バイト)
    private int channelCount = 2;
    private int sampleRate = 0;
    /**
     * Below 1.0 the stretch factor is 1/speed, e.g. 0.5 gives 2.0. At 1.0 or above the factor is
     * 1.0 and write skips stretching.
     */
    private float speed = 1.0f;          // 再生速度
    private EmuAudioInterface output = null;

    // コンストラクタ
    public EmuAudio(Context context) {
        // Read once here, then used for buffer sizing, track setup and the stretch stage.
        channelCount = GbaEngine.getSoundChannels();
        sampleRate = GbaEngine.getSoundSampleRate();
    }

    // プリファレンスのデフォルト値を反映
    static public void setDefaultPreferences(Context context) {
        EmuPreferences.setDefBoolean(context, R.string.pref_key_audio_enable, true);
        EmuPreferences.setDefInt(context, R.string.pref_key_audio_volume, 100);
        EmuPreferences.setDefBoolean(context, R.string.pref_key_audio_low_latency, false);
    }

    // 音声出力を中止
    synchronized public void flush() {
        if (output != null)
            output.flush();
        // Realigns the written-frame counter after the queue is emptied, so getQueuedSamples
        // starts again from zero.
        syncPosition();
    }

    // 再生位置を更新
    public void syncPosition() {
        if (output != null)
            output.syncPosition();
    }

    // 音声出力を再開
    synchronized public void resume() {
        if (output != null)
            output.resume();
    }

    // 終了処理
    synchronized public void close() {
        // Stretch closes first, then engine sound is switched off before the backend is released,
        // and the fields start depends on are zeroed.
        AudioEngine.audioStretchClose();
        GbaEngine.setSoundEnabled(false);
        if (output != null) {
            output.release();
        }
        output = null;
        writeNanos = 0;
        bufferSizeBytes = 0;
    }

    // バッファ書き込み
    synchronized public void writeBuffer() {
        if (output != null) output.write();
    }

    // サンプル数を取得
    public int getBufferLength() {
        return bufferLength;
    }

    // 滞留しているサンプル数を取得
    public int getQueuedSamples() {
        // Counts frames, not bytes, that were handed to the backend but not yet played.
        if (output == null) return 0;
        return output.getBufferedCount();
    }

    // 音声出力バッファを取得
    public ByteBuffer getBuffer() {
        if (output == null) return null;
        return output.getBuffer();
    }

    // ビデオフレームあたりのサンプルを計算
    public long getFrameSamples() {
        // Truncated to whole samples. For example, a 32768 Hz rate at 60 fps gives 546.
        return (long)(sampleRate / GbaEngine.getFrameRate());
    }

    // 音声出力時間を取得(ナノ秒)
    public long takeWriteNanos() {
        // Read and reset, so each call returns only the write time since the previous call.
        long ret = writeNanos;
        writeNanos = 0;
        return ret;
    }

    // 低遅延音声出力がアクティブか？
    public boolean isLowLatencyActive() {
        // Reflects the preference only. It stays true even if the native output failed to open.
        return (lowLatency && soundEnabled);
    }

    // 音声出力がアクティブか?
    public boolean isActive() {
        return (output != null && soundEnabled && output.isActive());
    }

    // 音声出力を中断
    synchronized public void pause() {
        if (output != null) output.pause();
    }

    // プリファレンスから設定をロード
    public void loadPreferences(Context context) {
        soundEnabled = EmuPreferences.getBoolean(context, R.string.pref_key_audio_enable, true);
        volume = EmuPreferences.getInt(context, R.string.pref_key_audio_volume, 100);
        lowLatency = EmuPreferences.getBoolean(context, R.string.pref_key_audio_low_latency, false);
        // Fewer queued buffers mean less audio waiting ahead of playback.
        bufferCount = (lowLatency) ? 6 : 8;
    }

    // 1フレーム分のバッファサイズ(バイト)を計算
    private int computeBufferSize(int sampleRate, int channels, int bitsPerSample) {
        // Converts one video frame of audio into bytes, truncating any fraction. For example,
        // 32768 Hz × 2 channels × 2 bytes / 60 fps = 2184 bytes. The result feeds frameBytes.
        return (int) (sampleRate * channels * (bitsPerSample / 8) / GbaEngine.getFrameRate());
    }
    public void start(Context context) {
        synchronized (this) {
            synchronized (this) {
                writeNanos = 0;
                // Preferences are reloaded on each start, so changed settings take effect on the
                // next start.
                loadPreferences(context);
                if (soundEnabled) {
                    GbaEngine.setSoundEnabled(true);
                    bufferLength = GbaEngine.getSoundBufferLength();
                    // Uses 16 bits per sample to match the ENCODING_PCM_16BIT format that the
                    // track is created with.
                    frameBytes = computeBufferSize(sampleRate, channelCount, 16); // １フレーム分
                    // When the engine reports -1, neither a backend nor the stretch stage is
                    // opened.
                    if (bufferLength != -1) {
                        output = (lowLatency) ? new EmuAudioNative() : new EmuAudioTrack();
                        output.start();
                        AudioEngine.audioStretchOpen(channelCount, sampleRate);
                        // Uses the speed stored before start, so an earlier setSpeed still
                        // applies.
                        AudioEngine.audioStretchSetStretch((speed < 1.0f) ? 1.0f / speed : 1.0f);
                    }
                } else {
                    GbaEngine.setSoundEnabled(false);
                }
            }
        }
    }

    // 音声出力バッファを取得
    public byte[] getSoundBytes() {
        if (output == null) return null;
        return output.getSoundBytes();
    }

    // 再生速度を変更
    public void setSpeed(float speed) {
        // Stored even without a backend, then picked up by the next start.
        this.speed = speed;
        if (output != null)
            output.updateSpeed();
    }

    // 音声出力インターフェース
    interface EmuAudioInterface {
        /**
         * Of getSoundBytes and getBuffer, each backend returns null for the buffer it does not
         * use, so a caller can tell which buffer to fill.
         */
        void flush();
        void start();
        void updateSpeed();
        int getBufferedCount();
        void syncPosition();
        byte[] getSoundBytes();
        void write();
        boolean isActive();
        ByteBuffer getBuffer();
        void release();
        void pause();
        void resume();
    }
    // AudioTrackクラスを用いた音声出力
    private class EmuAudioTrack implements EmuAudioInterface {
        /**
         * Frames written since the last sync, measured against the track's playback head to find
         * how much is still queued.
         */
        private int playbackCount = 0;
        private byte[] soundBytes = null;
        private AudioTrack audioTrack = null;

        @Override
        public void flush() {
            if (audioTrack != null) {
                audioTrack.pause();
                audioTrack.flush();
            }
        }

        @Override
        public void start() {
            playbackCount = 0;
            try {
                // The first attempt asks for bufferCount frames of audio, e.g. 8 × 2184 = 17472
                // bytes. Its exception is swallowed so that the minimum-size retry below can run.
                soundBytes = new byte[bufferLength * 4];
                bufferSizeBytes = bufferCount * frameBytes;
                audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        sampleRate,
                        (channelCount == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSizeBytes, AudioTrack.MODE_STREAM);
            } catch (Exception ignored) { }
            try {
                // 作成できなかった場合は最小バッファサイズで再作成
                if (audioTrack == null) {
                    bufferSizeBytes = AudioTrack.getMinBufferSize(sampleRate,
                            (channelCount == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT);
                    audioTrack = new AudioTrack(
                            AudioManager.STREAM_MUSIC,
                            sampleRate,
                            (channelCount == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            bufferSizeBytes, AudioTrack.MODE_STREAM);
                }
                // Maps volume 0-100 linearly onto the track's gain range. With the platform's
                // 0.0-1.0 range, 50 gives 0.5.
                float nowVolume = (AudioTrack.getMaxVolume() - AudioTrack.getMinVolume()) * volume / 100.0f + AudioTrack.getMinVolume();
                audioTrack.setStereoVolume(nowVolume, nowVolume);
                playbackCount = 0;
                audioTrack.play();
            } catch (Exception e) {
                // Leaves audioTrack and soundBytes null, so every other method of this backend
                // does nothing.
                release();
            }
        }

        // 速度変更用タイムストレッチを更新
        @Override
        public void updateSpeed() {
            if (audioTrack != null) {
                AudioEngine.audioStretchSetStretch((speed < 1.0f) ? 1.0f / speed : 1.0f);
                // Audio queued at the old rate is dropped, and the counter is realigned to the
                // head, since flushed samples will never play. flush leaves the track paused, so
                // a playing track is played again.
                boolean playing = audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
                flush();
                if (playing) audioTrack.play();
                syncPosition();
            }
        }

        // 蓄積サンプルを取得
        @Override
        public int getBufferedCount() {
            if (audioTrack == null) return 0;
            // For example, 10000 frames written with the head at 8000 leaves 2000 frames queued.
            return playbackCount - audioTrack.getPlaybackHeadPosition();
        }

        // 同期
        @Override
        public void syncPosition() {
            if (audioTrack != null) {
                playbackCount = audioTrack.getPlaybackHeadPosition();
            }
        }

        // 音声出力バッファを取得
        @Override
        public byte[] getSoundBytes() {
            return soundBytes;
        }

        // バッファ書き込み
        @Override
        public void write() {
            long startTime;
            if (audioTrack != null && soundBytes != null) {
                int byteSize = EmuEngine.getSoundLastWrittenSize();
                if (speed < 1.0f)
                    byteSize = AudioEngine.audioStretchProcess(channelCount, soundBytes, byteSize);
                startTime = System.nanoTime();
                // A stream-mode write blocks until the data fits in the track's buffer, so this
                // timing includes that wait.
                int writtenBytes = audioTrack.write(soundBytes, 0, byteSize);
                writeNanos += System.nanoTime() - startTime;
                // Converts bytes to frames at 4 bytes per stereo frame or 2 per mono frame, e.g.
                // 2184 stereo bytes are 546 frames.
                playbackCount += (channelCount == 2) ? writtenBytes / 4 : writtenBytes / 2;
            }
        }

        @Override
        public boolean isActive() {
            return (audioTrack != null);
        }

        @Override
        public ByteBuffer getBuffer() {
            return null;
        }

        // 終了処理
        @Override
        public void release() {
            if (audioTrack != null) {
                try {
                    // stop can throw on a track that never started, and ignoring that lets release
                    // still run.
                    audioTrack.stop();
                } catch (Exception e) {
                }
                audioTrack.release();
                audioTrack = null;
            }
            // Clearing the buffer makes write skip work and makes getSoundBytes return null
            // afterwards.
            soundBytes = null;
            playbackCount = 0;
        }
        @Override
        public void pause() {
            if (audioTrack != null) {
                audioTrack.pause();
            }
        }
        @Override
        public void resume() {
            if (audioTrack != null) {
                audioTrack.play();
            }
        }
    }
    // ネイティブクラスを用いた音声出力
    private class EmuAudioNative implements EmuAudioInterface {
        /**
         * Guards every AudioEngine call in this backend, and it is true only after openOutput
         * succeeds.
         */
        private boolean isOpen = false;
        /**
         * A ring of bufferCount direct buffers. bufferIndex picks the one that getBuffer hands out
         * and the next write sends.
         */
        private ByteBuffer[] buffers = null;
        private int bufferIndex = 0;
        /**
         * Tracks pause and resume, so write can bring playback back after a flush without starting
         * a paused output.
         */
        private boolean isPlaying = false;

        // 音声出力を中止
        @Override
        public void flush() {
            if (isOpen) AudioEngine.flush();
        }

        // 開始処理
        @Override
        public void start() {
            writeNanos = 0;
            bufferIndex = 0;
            bufferSizeBytes = bufferCount * bufferLength;
            buffers = new ByteBuffer[bufferCount];
            for (int i = 0; i < bufferCount; i++) {
                // Direct buffers in native byte order let the native engine read the 16-bit
                // samples in place.
                buffers[i] = ByteBuffer.allocateDirect(bufferLength * 4);
                buffers[i].order(ByteOrder.nativeOrder());
            }
            // If opening fails, isOpen stays false, getBuffer returns null and every other method
            // does nothing.
            if (!AudioEngine.openOutput(sampleRate, channelCount, bufferCount)) {
                release();
            } else {
                AudioEngine.setVolume(volume);
                AudioEngine.play();
                isPlaying = true;
                isOpen = true;
            }
        }

        // 速度変更用タイムストレッチを更新
        @Override
        public void updateSpeed() {
            if (isOpen) {
                AudioEngine.audioStretchSetStretch((speed < 1.0f) ? 1.0f / speed : 1.0f);
                AudioEngine.flush();
                syncPosition();
            }
        }

        // 蓄積サンプルを取得
        @Override
        public int getBufferedCount() {
            if (!isOpen) return 0;
            // Treats each queued engine buffer as one frame of audio. For example, 3 buffers ×
            // 2184 bytes = 6552 bytes, which is 1638 stereo frames.
            int bytes = AudioEngine.getBufferingCount() * frameBytes;
            return (channelCount == 2) ? bytes / 4 : bytes / 2;
        }

        // バッファ書き込み
        @Override
        public void write() {
            long startTime;
            if (isOpen) {
                int byteSize = EmuEngine.getSoundLastWrittenSize();
                if (speed < 1.0f)
                    byteSize = AudioEngine.audioStretchProcessDirect(channelCount, buffers[bufferIndex], byteSize);

                // 再生位置がバッファ位置を超えた場合はフラッシュして再同期
                if (getBufferedCount() < 0) {
                    // The play state is saved first, so playback resumes only if it was running
                    // before the flush.
                    boolean isPlay = isPlaying;
                    flush();
                    if (isPlay)
                        resume();
                }

                // 書き込み呼び出し
                startTime = System.nanoTime();
                AudioEngine.write(buffers[bufferIndex], byteSize);
                writeNanos += System.nanoTime() - startTime;
                // Moves to the next ring slot, wrapping to 0 after the last, e.g. 5 goes to 0 with
                // 6 buffers.
                bufferIndex = (bufferIndex + 1) % bufferCount;
            }
        }

        @Override
        public byte[] getSoundBytes() {
            return null;
        }

        // 再生中か?
        @Override
        public boolean isActive() {
            return isOpen;
        }

        // バッファ取得
        @Override
        public ByteBuffer getBuffer() {
            return isOpen ? buffers[bufferIndex] : null;
        }

        // ネイティブ用終了処理
        @Override
        public void release() {
            if (isOpen) {
                // Playback is stopped before the output is closed.
                AudioEngine.stop();
                AudioEngine.closeOutput();
            }
            buffers = null;
            isOpen = false;
            bufferIndex = 0;
        }
        @Override
        public void pause() {
            if (isOpen) {
                AudioEngine.pause();
                isPlaying = false;
            }
        }
        @Override
        public void resume() {
            if (isOpen) {
                AudioEngine.play();
                isPlaying = true;
            }
        }
        @Override
        public void syncPosition() { }
    }
}
