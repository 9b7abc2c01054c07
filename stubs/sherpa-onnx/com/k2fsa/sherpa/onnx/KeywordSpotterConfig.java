// A plain stand-in for sherpa-onnx's KeywordSpotterConfig (no acoustic model, no native library):
// it carries only the keywords threshold that KwsEngine sets.
package com.k2fsa.sherpa.onnx;

public final class KeywordSpotterConfig {
    public final float keywordsThreshold;

    private KeywordSpotterConfig(float keywordsThreshold) {
        this.keywordsThreshold = keywordsThreshold;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private float keywordsThreshold = 0.25f;

        public Builder setKeywordsThreshold(float keywordsThreshold) {
            this.keywordsThreshold = keywordsThreshold;
            return this;
        }

        public KeywordSpotterConfig build() {
            return new KeywordSpotterConfig(keywordsThreshold);
        }
    }
}
