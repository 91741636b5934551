/*
 * Holds the settings for a popup interstitial's buttons and back key. Each setter ignores null or
 * empty strings, so earlier values remain.
 */
package com.mitetix.admixer.ads;

public class PopupInterstitialAdOption {
	
	public String leftButtonText;
	public String leftButtonColor;
	public String rightButtonText;
	public String rightButtonColor;
	public String buttonFrameColor;
	public boolean isDisableBackKey;
	public boolean isUseRightButton;
	
	public PopupInterstitialAdOption() {
		
	}
	
	public void setDisableBackKey(boolean disable) {
		isDisableBackKey = disable;
	}
	
	public void setButtonLeft(String text, String color) {
		if (text != null && text.length() > 0) {
			leftButtonText = text;
		}
		
		if (color != null && color.length() > 0) {
			leftButtonColor = color;
		}
	}
	
	public void setButtonRight(String text, String color) {
		if (text != null && text.length() > 0) {
			rightButtonText = text;
		}
		
		if (color != null && color.length() > 0) {
			rightButtonColor = color;
		}
		
		// This is set even when both arguments are empty, so the right button is enabled with
		// whatever text and colour it already had.
		isUseRightButton = true;
	}
	
	public void setButtonFrameColor(String color) {
		if (color != null && color.length() > 0) {
			buttonFrameColor = color;
		}
	}
}
