package net.minecraft.client.main;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;

/**
 * Stand-in for Minecraft's client main: a Swing window showing the resource pack screen of the game
 * folder (the first argument, else run/), the GUI 427x240 drawn at scale 2. The Swing thread is the
 * client thread: it takes the input and 20 times a second runs the client tick and repaints.
 */
public final class Main {
    private static final int SCALE = 2;

    private Main() {
    }

    public static void main(String[] args) {
        Path gameDirectory = Path.of(args.length > 0 ? args[0] : "run");
        SwingUtilities.invokeLater(() -> open(new Minecraft(gameDirectory)));
    }

    private static void open(Minecraft minecraft) {
        int[] mouse = new int[2];
        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                Graphics2D gui = (Graphics2D) graphics.create();
                gui.scale(SCALE, SCALE);
                minecraft.screen.extractRenderState(new GuiGraphicsExtractor(gui), mouse[0], mouse[1], 0.0F);
                gui.dispose();
            }
        };
        panel.setPreferredSize(new Dimension(427 * SCALE, 240 * SCALE));
        panel.setFocusable(true);
        MouseAdapter mouseInput = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent event) {
                mouse[0] = event.getX() / SCALE;
                mouse[1] = event.getY() / SCALE;
            }

            @Override
            public void mousePressed(MouseEvent event) {
                minecraft.screen.mouseClicked(event.getX() / (double) SCALE, event.getY() / (double) SCALE);
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent event) {
                minecraft.screen.mouseScrolled(event.getX() / (double) SCALE, event.getY() / (double) SCALE, -event.getPreciseWheelRotation());
            }
        };
        panel.addMouseListener(mouseInput);
        panel.addMouseMotionListener(mouseInput);
        panel.addMouseWheelListener(mouseInput);
        panel.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent event) {
                if (!Character.isISOControl(event.getKeyChar())) {
                    minecraft.screen.charTyped(event.getKeyChar());
                }
            }

            @Override
            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    minecraft.screen.keyPressed(Screen.KEY_ESCAPE);
                    // Esc on the pack screen closes the last screen, which leaves the game here.
                    if (minecraft.screen == null) {
                        System.exit(0);
                    }
                } else if (event.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                    minecraft.screen.keyPressed(EditBox.KEY_BACKSPACE);
                }
            }
        });
        panel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                minecraft.resize(panel.getWidth() / SCALE, panel.getHeight() / SCALE);
            }
        });

        JFrame frame = new JFrame("Minecraft 26.1 (stand-in)");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(panel);
        frame.pack();
        minecraft.setScreen(new PackSelectionScreen(minecraft.getResourcePackDirectory()));
        frame.setVisible(true);
        panel.requestFocusInWindow();
        new Timer(50, event -> {
            minecraft.runTick();
            panel.repaint();
        }).start();
    }
}
