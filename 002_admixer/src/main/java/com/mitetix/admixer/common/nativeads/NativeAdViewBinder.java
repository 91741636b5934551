package com.mitetix.admixer.common.nativeads;

import androidx.annotation.NonNull;

/**
 * Immutable set of layout and view resource ids used to bind native ad content. Any id left unset
 * on the Builder stays 0.
 */
public class NativeAdViewBinder {

    private final int layoutId;
    private final int titleId;
    private final int advertiserId;
    private final int ctaId;
    private final int descriptionId;
    private final int mainViewId;
    private final int iconImageId;

    /**
     * All values are copied from the builder, so later changes to the builder do not affect this
     * instance.
     */
    public NativeAdViewBinder(@NonNull Builder builder){
        this.layoutId = builder.layoutId;
        this.titleId = builder.titleId;
        this.advertiserId = builder.advertiserId;
        this.ctaId = builder.ctaId;
        this.descriptionId = builder.descriptionId;
        this.mainViewId = builder.mainViewId;
        this.iconImageId = builder.iconImageId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getAdvertiserId() {
        return advertiserId;
    }

    public int getCtaId() {
        return ctaId;
    }

    public int getDescriptionId() {
        return descriptionId;
    }

    public int getMainViewId() { return mainViewId; }

    public int getIconImageId() {
        return iconImageId;
    }

    /**
     * Only the layout id is required, and it is given in the constructor. Every setter returns the
     * same builder so calls can be chained. The builder is not thread-safe.
     */
    public static class Builder
    {
        private int layoutId;
        private int titleId;
        private int advertiserId;
        private int ctaId;
        private int descriptionId;
        private int mainViewId;
        private int iconImageId;

        public Builder (int layoutId) {
            this.layoutId = layoutId;
        }

        /**
         * This replaces the layout id given to the constructor. The last value set wins.
         */
        public Builder setLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        /**
         * Set id value for native ad title view
         *
         * @param titleId
         * @return Builder
         */
        public Builder setTitleId(int titleId){
            this.titleId = titleId;
            return this;
        }

        /**
         * Set id value for native ad advertiser view
         *
         * @param advertiserId
         * @return Builder
         */
        public Builder setAdvertiserId(int advertiserId){
            this.advertiserId = advertiserId;
            return this;
        }

        /**
         * Set id value for native ad cta view
         *
         * @param ctaId
         * @return Builder
         */
        public Builder setCtaId(int ctaId){
            this.ctaId = ctaId;
            return this;
        }


        /**
         * Set id value for native ad description view
         *
         * @param descriptionId
         * @return Builder
         */
        public Builder setDescriptionId(int descriptionId){
            this.descriptionId = descriptionId;
            return this;
        }

        /**
         * Set id value for native ad main view
         *
         * @param mainViewId
         * @return Builder
         */
        public Builder setMainViewId(int mainViewId){
            this.mainViewId = mainViewId;
            return this;
        }

        /**
         * Set id value for native ad icon image view
         *
         * @param iconImageId
         * @return Builder
         */
        public Builder setIconImageId(int iconImageId){
            this.iconImageId = iconImageId;
            return this;
        }

        /**
         * Build NativeAdViewBinder
         *
         * @return NativeAdViewBinder
         */
        public NativeAdViewBinder build() {
            // Each call creates a new binder from the builder's current values. The builder can be
            // reused afterwards.
            return new NativeAdViewBinder(this);
        }
    }
}
