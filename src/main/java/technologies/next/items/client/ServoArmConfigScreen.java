/*
 * Settings screen for a servo arm block that copies mode, speed and sound from the block entity.
 * Every button change sends the full set of values to the server and then rebuilds the widgets, so
 * the labels show the new values. Done only closes the screen, since each change has already been
 * sent.
 */
package technologies.next.items.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import technologies.next.items.ServoArmBlockEntity;
import technologies.next.items.ServoArmNet;

/**
 * サーボアーム設定GUI。モード/速度/音をここで決め、
 * 変更の都度サーバーへ送る。
 */
public class ServoArmConfigScreen extends Screen {

    /**
     * The array index is the mode number stored and sent, so the four entries must stay in mode
     * order.
     */
    private static final Component[] MODE_NAMES = {
        Component.translatable("screen.vectoritems.servo_arm.mode_0"),
        Component.translatable("screen.vectoritems.servo_arm.mode_1"),
        Component.translatable("screen.vectoritems.servo_arm.mode_2"),
        Component.translatable("screen.vectoritems.servo_arm.mode_3")
    };

    private final BlockPos pos;
    private int mode;
    private boolean fast;
    private boolean sound;

    public ServoArmConfigScreen(ServoArmBlockEntity be) {
        super(Component.translatable("screen.vectoritems.servo_arm"));
        this.pos = be.getBlockPos();
        this.mode = be.mode();
        this.fast = be.isFast();
        this.sound = be.soundOn();
    }

    @Override
    protected void init() {
        final int w = 240;
        final int x = this.width / 2 - w / 2;
        int y = this.height / 6 + 12;

        // The selected mode's button gets an arrow prefix, and the others get spaces so the labels
        // stay aligned.
        for (int m = 0; m < MODE_NAMES.length; m++) {
            final int mm = m;
            this.addRenderableWidget(Button.builder(
                Component.literal(this.mode == m ? "▶ " : "   ").append(MODE_NAMES[m]),
                b -> {
                    // The new mode is set before push, so the payload carries it; rebuild then
                    // moves the arrow.
                    this.mode = mm;
                    this.push();
                    this.rebuild();
                }
            ).bounds(x, y, w, 20).build());
            y += 24;
        }

        y += 8;
        final Component speed = this.fast
            ? Component.translatable("screen.vectoritems.servo_arm.speed_fast")
            : Component.translatable("screen.vectoritems.servo_arm.speed_normal");
        this.addRenderableWidget(Button.builder(
            Component.translatable("screen.vectoritems.servo_arm.speed", speed),
            b -> {
                this.fast = !this.fast;
                this.push();
                this.rebuild();
            }
        ).bounds(x, y, w, 20).build());

        y += 24;
        final Component sfx = this.sound
            ? Component.translatable("screen.vectoritems.servo_arm.on")
            : Component.translatable("screen.vectoritems.servo_arm.off");
        this.addRenderableWidget(Button.builder(
            Component.translatable("screen.vectoritems.servo_arm.sound", sfx),
            b -> {
                this.sound = !this.sound;
                this.push();
                this.rebuild();
            }
        ).bounds(x, y, w, 20).build());

        y += 32;
        this.addRenderableWidget(Button.builder(
            Component.translatable("screen.vectoritems.servo_arm.done"),
            b -> this.onClose()
        ).bounds(this.width / 2 - 60, y, 120, 20).build());
    }

    /**
     * Clears the widgets and re-runs init, which reads mode, fast and sound again to build fresh
     * labels at the same positions.
     */
    private void rebuild() {
        this.clearWidgets();
        this.init();
    }

    /**
     * Sends position, mode, speed and sound together, but only when the server accepts the
     * payload; otherwise the change stays local to this screen.
     */
    private void push() {
        final ServoArmNet.ConfigPayload payload =
            new ServoArmNet.ConfigPayload(this.pos, this.mode, this.fast, this.sound);
        if (ClientPlayNetworking.canSend(ServoArmNet.ConfigPayload.ID)) {
            ClientPlayNetworking.send(payload);
        }
    }

    @Override
    public void render(GuiGraphics ctx, int mouseX, int mouseY, float delta) {
        super.render(ctx, mouseX, mouseY, delta);
        // The title is drawn after super.render, so it sits above the widgets.
        ctx.drawCenteredString(this.font, this.title, this.width / 2, 16, 0x7FD0F0);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
