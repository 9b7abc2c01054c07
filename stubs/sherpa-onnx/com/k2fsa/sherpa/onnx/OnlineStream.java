// A plain stand-in for sherpa-onnx's OnlineStream (no acoustic model, no native library): it buffers
// the samples it is given and holds the keyword list and the tone-run state KeywordSpotter decodes with.
package com.k2fsa.sherpa.onnx;

public final class OnlineStream {
    final String[] keywords;
    float[] samples = new float[0];
    int count;
    int sampleRate;
    int runIndex = -1;
    int runFrames;
    String hit = "";

    OnlineStream(String[] keywords) {
        this.keywords = keywords;
    }

    public void acceptWaveform(float[] data, int rate) {
        sampleRate = rate;
        if (count + data.length > samples.length) {
            samples = java.util.Arrays.copyOf(samples, Math.max(2 * samples.length, count + data.length));
        }
        System.arraycopy(data, 0, samples, count, data.length);
        count += data.length;
    }

    public void release() {
        samples = new float[0];
        count = 0;
    }
}
