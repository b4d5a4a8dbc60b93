package com.belrito.android.common.adapter;

/**
 * The object used as item in lists using dialog as container.
 */
public class DialogListItem {

    private CharSequence text;
    /**
     * Constructors without a command leave it at -1, and those without a flag leave the item
     * enabled.
     */
    private int command = -1;
    private boolean enabled = true;

    /**
     * Creates new item with text only
     * 
     * @param text
     *            The item text
     */
    public DialogListItem(CharSequence text) {
        this.text = text;
    }

    /**
     * Creates new item with text and command
     * 
     * @param text
     *            The item text
     * @param command
     *            The item command
     */
    public DialogListItem(CharSequence text, int command) {
        this.text = text;
        this.command = command;
    }

    /**
     * Creates new item with text, command and enabled flag
     * 
     * @param text
     *            The item text
     * @param command
     *            The item command
     * @param enabled
     *            If the item is active
     */
    public DialogListItem(CharSequence text, int command, boolean enabled) {
        this.text = text;
        this.command = command;
        this.enabled = enabled;
    }

    /**
     * Creates new item with text and enabled flag
     * 
     * @param text
     *            The item text
     * @param enabled
     *            If the item is active
     */
    public DialogListItem(CharSequence text, boolean enabled) {
        this.text = text;
        this.enabled = enabled;
    }

    /**
     * Returns the item text
     * 
     * @return item text
     */
    public CharSequence getText() {
        return text;
    }

    /**
     * Sets the item text
     * 
     * @param text
     *            The item text
     */
    public void setText(CharSequence text) {
        this.text = text;
    }

    /**
     * Returns the item command
     * 
     * @return item command
     */
    public int getCommand() {
        // Returns -1 for items built without a command unless setCommand was called.
        return command;
    }

    /**
     * Sets the item command
     * 
     * @param command
     *            The item command
     */
    public void setCommand(int command) {
        this.command = command;
    }

    /**
     * 
     * @return The item is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets if the item is enabled
     * 
     * @param enabled
     *            The item is enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
