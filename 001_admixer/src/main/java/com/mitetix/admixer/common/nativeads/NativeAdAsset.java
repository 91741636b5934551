/*
 * Holds the text fields, media strings and four string-to-string maps of one native ad, with a
 * getter and setter for each. Every setter returns this same object, so a whole asset can be
 * filled in one chained expression. The maps are kept and returned as the very instances passed
 * in, so a caller that changes a map after setting it changes what this object holds. The nested
 * AssetType enum gives each kind of asset a numeric code, and its toString prints that code.
 */
package com.mitetix.admixer.common.nativeads;

import java.util.LinkedHashMap;

public class NativeAdAsset {

	public String getTitle() {
		return title;
	}

	public NativeAdAsset setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getAdvertiser() {
		return advertiser;
	}

	public NativeAdAsset setAdvertiser(String advertiser) {
		this.advertiser = advertiser;
		return this;
	}

	public String getCta() {
		return cta;
	}

	public NativeAdAsset setCta(String cta) {
		this.cta = cta;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public NativeAdAsset setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getMainImage() {
		return mainImage;
	}

	public NativeAdAsset setMainImage(String mainImage) {
		this.mainImage = mainImage;
		return this;
	}

	public String getIconImage() {
		return iconImage;
	}

	public NativeAdAsset setIconImage(String iconImage) {
		this.iconImage = iconImage;
		return this;
	}

	public String getVideoVAST() {
		return videoVAST;
	}

	public NativeAdAsset setVideoVAST(String videoVAST) {
		this.videoVAST = videoVAST;
		return this;
	}

	public LinkedHashMap<String, String> getEventTrackers() {
		return eventTrackers;
	}

	/**
	 * LinkedHashMap keeps insertion order, so iterating the trackers, links or privacy entries
	 * yields them in the order they were put in.
	 */
	public NativeAdAsset setEventTrackers(LinkedHashMap<String, String> eventTrackers) {
		this.eventTrackers = eventTrackers;
		return this;
	}

	public LinkedHashMap<String, String> getLink() {
		return link;
	}

	public NativeAdAsset setLink(LinkedHashMap<String, String> link) {
		this.link = link;
		return this;
	}

	public LinkedHashMap<String, String> getClickTrackers() {
		return clickTrackers;
	}

	public NativeAdAsset setClickTrackers(LinkedHashMap<String, String> clickTrackers) {
		this.clickTrackers = clickTrackers;
		return this;
	}

	public LinkedHashMap<String, String> getPrivacy() {
		return privacy;
	}

	public NativeAdAsset setPrivacy(LinkedHashMap<String, String> privacy) {
		this.privacy = privacy;
		return this;
	}

	private String title;
	private String advertiser;
	private String cta;
	private String description;
	private String mainImage;
	private String iconImage;
	private String videoVAST;
	private LinkedHashMap<String, String> eventTrackers;
	private LinkedHashMap<String, String> link;
	private LinkedHashMap<String, String> clickTrackers;
	private LinkedHashMap<String, String> privacy;

	@Override
	public String toString() {
		// Every field is printed as it stands, so an unset field shows as null and an unset map as
		// null rather than {}.
		return
			"NativeAdAssetBinder{" +
				"title='" + title + '\'' +
				", advertiser='" + advertiser + '\'' +
				", cta='" + cta + '\'' +
				", description='" + description + '\'' +
				", mainImage='" + mainImage + '\'' +
				", iconImage='" + iconImage + '\'' +
				", videoVAST='" + videoVAST + '\'' +
				", eventTrackers=" + eventTrackers +
				", link=" + link +
				", clickTrackers=" + clickTrackers +
				", privacy=" + privacy +
			'}';
	}


	/**
	 * The codes fall in two groups: the text assets use 100 to 103, and the image and video assets
	 * use 200 to 202.
	 */
	public enum AssetType {
		TITLE_ASSET(100),
		ADVERTISER_ASSET(101),
		CTA_ASSET(102),
		DESCRIPTION_ASSET(103),

		MAIN_IMAGE_ASSET(200),
		ICON_IMAGE_ASSET(201),
		MAIN_VIDEO_ASSET(202);


		private final int value;

		AssetType(int value) {
			this.value = value;
		}

		/**
		 * Because toString returns only the code, concatenating a constant gives its number, for
		 * example "201" for ICON_IMAGE_ASSET, while name() still returns the constant's name.
		 */
		@Override
		public String toString() {
			return String.valueOf(value);
		}
	}
}
