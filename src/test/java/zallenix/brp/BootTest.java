/*
 * Boots the mod through the Fabric launcher stub with standard error captured. It checks that the
 * mod logged its greeting, then runs PackScreenCheck inside the class loader the launcher
 * returned.
 */
package zallenix.brp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import stubs.fabric.Launcher;

class BootTest {
    @Test
    void bootsTheModAndItsButtonOpensTheBrowser() throws Exception {
        PrintStream stderr = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        ClassLoader game;
        System.setErr(new PrintStream(log, true));
        try {
            game = Launcher.boot();
        } finally {
            // Restored in finally, so a failing boot doesn't leave later output going into the
            // capture buffer.
            System.setErr(stderr);
        }
        assertTrue(log.toString().contains("Hello Fabric world!"), log::toString);

        // Runs inside the game's class loader, where the mixin has reached the pack screen.
        ((Runnable) game.loadClass(PackScreenCheck.class.getName()).getDeclaredConstructor().newInstance()).run();
    }
}
