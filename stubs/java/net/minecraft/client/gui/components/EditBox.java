package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's EditBox: one line of text that the focused box takes typed characters
 * and Backspace into, while editable.
 */
public class EditBox extends AbstractWidget {
    public static final int KEY_BACKSPACE = 259;

    private final Font font;
    private String value = "";
    private Component hint = Component.empty();
    private int maxLength = 32;
    private boolean editable = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        this.setValue(this.value);
    }

    public void setValue(String value) {
        this.value = value.length() > this.maxLength ? value.substring(0, this.maxLength) : value;
    }

    public String getValue() {
        return this.value;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public boolean charTyped(char character) {
        if (!this.editable) {
            return false;
        }
        this.setValue(this.value + character);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode) {
        if (!this.editable || keyCode != KEY_BACKSPACE || this.value.isEmpty()) {
            return false;
        }
        this.value = this.value.substring(0, this.value.length() - 1);
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.fill(this.x, this.y, this.getRight(), this.getBottom(), this.focused ? 0xFFFFFFFF : 0xFFA0A0A0);
        guiGraphics.fill(this.x + 1, this.y + 1, this.getRight() - 1, this.getBottom() - 1, 0xFF000000);
        int textY = this.y + (this.height - 8) / 2;
        String shown = this.font.plainSubstrByWidth(this.value, this.width - 8);
        if (this.value.isEmpty() && !this.focused) {
            guiGraphics.text(this.font, this.hint, this.x + 4, textY, 0xFF707070, false);
        }
        guiGraphics.text(this.font, shown + (this.focused && this.editable ? "_" : ""), this.x + 4, textY, this.editable ? 0xFFE0E0E0 : 0xFF707070, false);
    }
}
