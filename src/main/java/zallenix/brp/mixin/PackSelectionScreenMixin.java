/*
 * Adds a button to the vanilla resource pack selection screen that opens the Modrinth pack
 * browser, injected after the screen's own widgets are built.
 */
package zallenix.brp.mixin;

import zallenix.brp.client.ModrinthPackBrowserScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PackSelectionScreen.class)
public abstract class PackSelectionScreenMixin extends Screen
{
    protected PackSelectionScreenMixin(Component title)
    {
        super(title);
    }

    /**
     * With require = 0, Mixin skips this injection rather than failing when no matching init
     * target is found.
     */
    @Inject(method = "init", at = @At("TAIL"), require = 0)
    private void brp$addModrinthButton(CallbackInfo ci)
    {
        Component label = Component.translatable("screen.better-ressource-packs.modrinth.open_browser");
        int preferredWidth = this.font.width(label) + 20;
        // Width is the label plus 20 px of padding, capped at the screen width minus 16 px but
        // never below 110 px. For example, a 150 px label on an 854 px screen gives 170.
        int width = Math.max(110, Math.min(preferredWidth, this.width - 16));
        // Right-aligns the button with an 8 px margin, never placing it left of x = 8.
        int x = Math.max(8, this.width - width - 8);
        // Placing it 28 px above the bottom leaves an 8 px gap below the 20 px button.
        int y = Math.max(8, this.height - 28);

        this.addRenderableWidget(Button.builder(label,
            button ->
            {
                Minecraft client = Minecraft.getInstance();
                // Passes this screen to the browser along with an empty callback.
                client.setScreen(new ModrinthPackBrowserScreen(this, () ->
                {
                }));
            })
            .bounds(x, y, width, 20)
            .build());
    }
}
