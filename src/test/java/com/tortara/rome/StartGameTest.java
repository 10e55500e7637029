/*
 * Starts the game under Robolectric on the configured screen, prints every line the engine
 * received, and checks that the init, platform, billing failure, OpenGL, update and start steps
 * all reached it.
 */
package com.tortara.rome;

import static org.junit.Assert.assertTrue;

import com.tortara.Render.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start: launches the game on a 1080x2340 screen and prints what reached the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class StartGameTest {
    @Test
    public void startsTheEngine() {
        Game.start();
        for (String line : Game.engine()) {
            System.out.println("YTEngine: " + line);
        }
        // The joined text is both what is searched and each assert's message, so a failure shows
        // the whole record.
        String all = String.join("\n", Game.engine());
        assertTrue(all, all.contains("InitRender com.tortara.rome"));
        assertTrue(all, all.contains("NDKPlatformInit"));
        assertTrue(all, all.contains("SendToEngineSocialtoLua 130 0 Billing service unavailable on device."));
        assertTrue(all, all.contains("nativeOpenglInit"));
        assertTrue(all, all.contains("nativeStartUpdate <mx:Canvas id=\"load_view\" width=\"720\" height=\"1560\""));
        assertTrue(all, all.contains("|http://127.0.0.1:8080/update/version.txt|1|"));
        // endsWith, not contains: the game start must be the very last line the engine got.
        assertTrue(all, all.endsWith("nativeStartGame 0 1"));
    }
}
