/*
 * Attaches an Android Visualizer to a MediaPlayer's audio session and hands its capture data to
 * callers. setupVisualizer must run first, because setDataCaptureListener, getSamplingRate and
 * getFFT use the held instance directly and it is null before setup or after clear. Calling
 * setupVisualizer again releases the old instance through clear before building a new one, so an
 * engine holds at most one native effect at a time.
 */
package jp.valnovel.android.hsb.media.effect;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;

/**
 * @file VisualizerEngine.java
 * @brief ビジュアルイザ用エンジン
 */
public class VisualizerEngine {

    /**
     * キャプチャーリスナー
     */
    private Visualizer.OnDataCaptureListener capListener = null;

    /**
     * ビジュアルイザークラス
     */
    private InternalVisualizer visualizer = null;

    /**
     * コンストラクタ
     */
    public VisualizerEngine() {
    }

    /**
     * ビジュアルイザーのセットアップ
     * 
     * @param mp
     *            MediaPlayerクラス
     */
    public void setupVisualizer(MediaPlayer mp) {
        if (null == this.visualizer) {
            this.visualizer = build(mp);
        } else {
            // The previous instance is released first; if build then throws, the field stays null
            // rather than pointing at a released object.
            this.clear();
            this.visualizer = build(mp);
        }
    }

    /**
     * ビジュアライザを生成する
     * 
     * @param mp
     *            MediaPlayerクラス
     * @return ビジュアルイザークラス
     */
    private InternalVisualizer build(MediaPlayer mp) {
        // ビジュアルイザー生成
        InternalVisualizer ref = new InternalVisualizer(mp.getAudioSessionId());

        // visualizerを停止状態に
        ref.setEnabled(false);

        // 音楽データ取得量指定(最大キャプチャサイズ)
        ref.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);

        // visualizerを再始動
        ref.setEnabled(true);
        // The capture size is changed while the effect is disabled, as Visualizer requires. Index
        // 1 of getCaptureSizeRange is the maximum, so a range of [128, 1024] gives 1024-byte
        // captures, and getFFT buffers must hold at least that many bytes.
        return ref;
    }

    /**
     * データ取得用のリスナーを登録する
     * 
     * @param listener
     *            キャプチャーリスナー
     * @param waveform
     *            波形取得
     * @param fft
     *            FFT取得
     */
    public void setDataCaptureListener(Visualizer.OnDataCaptureListener listener, boolean waveform, boolean fft) {
        this.visualizer.setEnabled(false);
        // Both rates are in milliHertz. A maximum of 20000 (20 Hz) gives callbacks at 10000, about
        // ten a second. The waveform and fft flags choose which callbacks run.
        this.visualizer.setDataCaptureListener(listener,
                Visualizer.getMaxCaptureRate() / 2, waveform, fft);
        this.visualizer.setEnabled(true);
    }

    /**
     * サンプリングレートを取得する
     * 
     * @return サンプリングレート
     */
    public int getSamplingRate() {
        // Returned in milliHertz, for example 44100000 for 44.1 kHz.
        return this.visualizer.getSamplingRate();
    }

    /**
     * ビジュアライザ情報をクリアする
     */
    public void clear() {
        if (null != this.visualizer) {
            this.visualizer.release();
            // Resetting to null makes a second clear a no-op and sends the next setupVisualizer
            // down the first branch.
            this.visualizer = null;
        }
    }

    /**
     * FFTデータを取得する
     * 
     * @param fft
     *            FFTデータの格納先
     */
    public void getFFT(byte[] fft) {
        this.visualizer.getFft(fft);
    }

    /**
     * ビジュアルイザ拡張クラス
     */
    private class InternalVisualizer extends Visualizer {

        /**
         * コンストラクタ
         * 
         * @param audioSession
         *            オーディオセッションID
         */
        public InternalVisualizer(int audioSession) throws UnsupportedOperationException,
                RuntimeException {
            super(audioSession);
        }
    }
}
