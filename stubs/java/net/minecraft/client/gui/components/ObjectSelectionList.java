package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's ObjectSelectionList: a scrolling column of rows of one height, where a
 * click selects a row through setSelected and the wheel scrolls within the clamped range.
 */
public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    private static final int PADDING = 2;

    protected final Minecraft minecraft;
    protected final int itemHeight;
    protected boolean centerListVertically = true;
    private final List<E> children = new ArrayList<>();
    private E selected;
    private double scrollAmount;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public int getRowWidth() {
        return 220;
    }

    protected int scrollBarX() {
        return this.getRowLeft() + this.getRowWidth() + 6;
    }

    public List<E> children() {
        return this.children;
    }

    protected void clearEntries() {
        this.children.clear();
        this.selected = null;
    }

    protected int addEntry(E entry) {
        this.children.add(entry);
        return this.children.size() - 1;
    }

    public void setSelected(E entry) {
        this.selected = entry;
    }

    public E getSelected() {
        return this.selected;
    }

    public void setScrollAmount(double scrollAmount) {
        this.scrollAmount = Math.max(0.0D, Math.min(scrollAmount, this.maxScrollAmount()));
    }

    public double scrollAmount() {
        return this.scrollAmount;
    }

    public int maxScrollAmount() {
        return Math.max(0, this.contentHeight() - this.height);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY) {
        E entry = this.entryAt(mouseX, mouseY);
        if (entry == null) {
            return false;
        }
        this.setSelected(entry);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        this.setScrollAmount(this.scrollAmount - amount * this.itemHeight / 2.0D);
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.fill(this.x, this.y, this.getRight(), this.getBottom(), 0x80000000);
        guiGraphics.enableScissor(this.x, this.y, this.getRight(), this.getBottom());
        E hovered = this.entryAt(mouseX, mouseY);
        for (int i = 0; i < this.children.size(); i++) {
            int top = this.getRowTop(i);
            if (top + this.itemHeight < this.y || top > this.getBottom()) {
                continue;
            }
            Entry<E> entry = this.children.get(i);
            entry.x = this.getRowLeft() + PADDING;
            entry.y = top + PADDING;
            entry.width = this.getRowWidth() - 2 * PADDING;
            entry.height = this.itemHeight - 2 * PADDING;
            entry.extractContent(guiGraphics, mouseX, mouseY, entry == hovered, partialTick);
        }
        guiGraphics.disableScissor();
        if (this.maxScrollAmount() > 0) {
            int barHeight = Math.max(16, this.height * this.height / this.contentHeight());
            int barY = this.y + (int) (this.scrollAmount * (this.height - barHeight) / this.maxScrollAmount());
            guiGraphics.fill(this.scrollBarX(), barY, this.scrollBarX() + 6, barY + barHeight, 0xFFC0C0C0);
        }
    }

    private E entryAt(double mouseX, double mouseY) {
        int left = this.getRowLeft();
        if (!this.isMouseOver(mouseX, mouseY) || mouseX < left || mouseX >= left + this.getRowWidth()) {
            return null;
        }
        int index = (int) Math.floor((mouseY - this.getRowTop(0)) / this.itemHeight);
        return index < 0 || index >= this.children.size() ? null : this.children.get(index);
    }

    private int contentHeight() {
        return this.children.size() * this.itemHeight + 2 * PADDING;
    }

    private int getRowLeft() {
        return this.x + (this.width - this.getRowWidth()) / 2;
    }

    private int getRowTop(int index) {
        // A short list sits in the middle of the box unless the subclass turns that off.
        int centering = this.centerListVertically ? Math.max(0, (this.height - this.contentHeight()) / 2) : 0;
        return this.y + centering + PADDING + index * this.itemHeight - (int) this.scrollAmount;
    }

    public abstract static class Entry<E extends Entry<E>> {
        private int x;
        private int y;
        private int width;
        private int height;

        public abstract Component getNarration();

        public abstract void extractContent(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, boolean hovered, float partialTick);

        public int getContentX() {
            return this.x;
        }

        public int getContentY() {
            return this.y;
        }

        public int getContentWidth() {
            return this.width;
        }

        public int getContentHeight() {
            return this.height;
        }
    }
}
