// A plain stand-in for sherpa-onnx's KeywordSpotterResult (no acoustic model, no native library):
// the keyword spotted by the tone detector in KeywordSpotter, "" when none.
package com.k2fsa.sherpa.onnx;

public final class KeywordSpotterResult {
    private final String keyword;

    KeywordSpotterResult(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }
}
