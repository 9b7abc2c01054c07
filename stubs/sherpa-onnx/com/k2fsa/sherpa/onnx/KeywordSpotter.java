// A plain stand-in for sherpa-onnx's KeywordSpotter. It has no acoustic model and recognises no speech:
// it spots keyword i of the list given to createStream (items split on '/', the text after '@' if any)
// when the audio holds a steady tone of (i+1) x 500 Hz for at least 0.3 s. Each 100 ms frame is measured
// with the Goertzel algorithm; a frame counts for keyword i when the tone holds at least
// 2 x keywordsThreshold of the frame's energy, so a lower threshold (higher sensitivity) spots sooner.
package com.k2fsa.sherpa.onnx;

public final class KeywordSpotter {
    // 0.3 s of 100 ms frames.
    private static final int MIN_FRAMES = 3;
    private final float requiredShare;

    public KeywordSpotter(KeywordSpotterConfig config) {
        requiredShare = 2 * config.keywordsThreshold;
    }

    public OnlineStream createStream(String keywords) {
        String[] items = keywords.split("/");
        for (int i = 0; i < items.length; i++) {
            int at = items[i].indexOf('@');
            items[i] = (at >= 0 ? items[i].substring(at + 1) : items[i]).trim();
        }
        return new OnlineStream(items);
    }

    public boolean isReady(OnlineStream s) {
        return s.sampleRate > 0 && s.count >= s.sampleRate / 10;
    }

    // Takes one 100 ms frame and finds the keyword tone holding the largest share of its energy.
    public void decode(OnlineStream s) {
        int n = s.sampleRate / 10;
        double energy = 0;
        for (int i = 0; i < n; i++) energy += s.samples[i] * s.samples[i];
        int best = -1;
        double bestShare = requiredShare;
        for (int k = 0; k < s.keywords.length && (k + 1) * 500 < s.sampleRate / 2; k++) {
            double c = 2 * Math.cos(2 * Math.PI * (k + 1) * 500 / s.sampleRate);
            double s1 = 0, s2 = 0;
            for (int i = 0; i < n; i++) {
                double s0 = s.samples[i] + c * s1 - s2;
                s2 = s1;
                s1 = s0;
            }
            double power = s1 * s1 + s2 * s2 - c * s1 * s2;
            // A pure tone on the frequency gives 2 * power / (n * energy) = 1.
            double share = energy > 1e-6 * n ? 2 * power / (n * energy) : 0;
            if (share >= bestShare) {
                bestShare = share;
                best = k;
            }
        }
        System.arraycopy(s.samples, n, s.samples, 0, s.count - n);
        s.count -= n;
        s.runFrames = best < 0 ? 0 : (best == s.runIndex ? s.runFrames + 1 : 1);
        s.runIndex = best;
        if (s.runFrames >= MIN_FRAMES) s.hit = s.keywords[best];
    }

    public KeywordSpotterResult getResult(OnlineStream s) {
        return new KeywordSpotterResult(s.hit);
    }

    public void reset(OnlineStream s) {
        s.hit = "";
        s.runIndex = -1;
        s.runFrames = 0;
    }

    // Nothing native to free in the stand-in.
    public void release() {
    }
}
