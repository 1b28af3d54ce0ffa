// Stand-in for Pangle (com.bytedance.sdk.openadsdk): not the real SDK; plain and local, only the
// members this program calls.
package com.bytedance.sdk.openadsdk;

/** What a load asks for; the stand-in uses only the accepted size (dp). */
public class AdSlot {

    final float mExpressViewAcceptedWidth;
    final float mExpressViewAcceptedHeight;

    private AdSlot(Builder builder) {
        mExpressViewAcceptedWidth = builder.mWidth;
        mExpressViewAcceptedHeight = builder.mHeight;
    }

    public static class Builder {

        private float mWidth;
        private float mHeight;

        public Builder setCodeId(String codeId) {
            return this;
        }

        public Builder setAdCount(int adCount) {
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            mWidth = width;
            mHeight = height;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
