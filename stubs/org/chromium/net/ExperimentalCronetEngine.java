/*
 * Stand-in for Cronet's ExperimentalCronetEngine, which no registry serves. Cronet is a whole
 * network engine; the SDK only builds one unchanged, so this holds no engine.
 */
package org.chromium.net;

import android.content.Context;

public class ExperimentalCronetEngine {

    public static class Builder {
        /**
         * The context is ignored, whereas the real builder uses it to find a Cronet provider.
         */
        public Builder(Context context) {
        }

        public ExperimentalCronetEngine build() {
            return new ExperimentalCronetEngine();
        }
    }
}
