package com.belrito.android.common.chat;

/**
 * One smiley of the chat: its key (used as image source in the message HTML),
 * the text it stands for, and its drawable. SmileyHelper reads them from res/xml.
 */
public class Smiley {

    /**
     * All fields stay null, or 0, until their setters run.
     */
    private String key;
    private String text;
    private String drawableName;
    /**
     * 0, the default, means no drawable; SmileyAdapter then shows an empty cell.
     */
    private int drawableResId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDrawableName() {
        return drawableName;
    }

    public void setDrawableName(String drawableName) {
        this.drawableName = drawableName;
    }

    public int getDrawableResId() {
        return drawableResId;
    }

    public void setDrawableResId(int drawableResId) {
        this.drawableResId = drawableResId;
    }
}
