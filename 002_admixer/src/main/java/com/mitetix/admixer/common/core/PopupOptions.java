/*
 * Holds the popup's button labels, its colors kept as strings, and its back-key and right-button
 * flags; AdConfig.Builder.parsePopupOptions fills these in. The getters replace a null or empty
 * text or color with a built-in default. They turn color strings into ARGB ints with
 * Color.parseColor.
 */
package com.mitetix.admixer.common.core;

import android.graphics.Color;

public class PopupOptions {
    private String leftButtonText;
    private String leftButtonColor;
    
    private String rightButtonText;
    private String rightButtonColor;
    
    private boolean disableBackKey;
    private String buttonFrameColor;

    public PopupOptions() {
    }

	private boolean useRightButton;

    public String getLeftButtonText() {
        // An empty string counts as unset, the same as null.
        return leftButtonText != null && !leftButtonText.isEmpty() ? leftButtonText : "광고종료";
    }

    public void setLeftButtonText(String leftButtonText) {
        this.leftButtonText = leftButtonText;
    }

    public int getLeftButtonColor() {
        // Color.parseColor throws IllegalArgumentException for strings it cannot read. Stored
        // colors must therefore be in a format it accepts, such as #RRGGBB.
        return leftButtonColor != null && !leftButtonColor.isEmpty() ? Color.parseColor(leftButtonColor) : Color.parseColor("#575757");
    }

    public void setLeftButtonColor(String leftButtonColor) {
        this.leftButtonColor = leftButtonColor;
    }
    
    public String getRightButtonText() {
        return rightButtonText != null && !rightButtonText.isEmpty() ? rightButtonText : "앱종료";
    }

    public void setRightButtonText(String rightButtonText) {
        this.rightButtonText = rightButtonText;
    }

    public int getRightButtonColor() {
        // Falls back to the left color, so setting only left_button_color colors both buttons.
        return rightButtonColor != null && !rightButtonColor.isEmpty() ? Color.parseColor(rightButtonColor) : getLeftButtonColor();
    }

    public void setRightButtonColor(String rightButtonColor) {
        this.rightButtonColor = rightButtonColor;
    }

    /**
     * False by default, like disableBackKey.
     */
    public boolean isUseRightButton() {
        return useRightButton;
    }

    public void setUseRightButton(boolean useRightButton) {
		this.useRightButton = useRightButton;
	}

	public boolean isDisableBackKey() {
        return disableBackKey;
    }

    public void setDisableBackKey(boolean disableBackKey) {
        this.disableBackKey = disableBackKey;
    }
    
    public int getButtonFrameColor() {
        return buttonFrameColor != null && !buttonFrameColor.isEmpty() ? Color.parseColor(buttonFrameColor) : Color.parseColor("#3d3d3d");
    }

    public void setButtonFrameColor(String buttonFrameColor) {
        this.buttonFrameColor = buttonFrameColor;
    }
}
