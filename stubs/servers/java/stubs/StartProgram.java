/*
 * The start command (README): starts both stand-in servers, launches Splash_Screen under
 * Robolectric as Android launches the launcher activity, lets the app route, then prints the
 * visible texts of the screen it lands on and writes a PNG of it to target/start-screen.png.
 * Run with: mvn -q test -Dtest=StartProgram
 */
package stubs;

import com.galsavik.secureid.Splash_Screen;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    @Test
    public void start() throws Exception {
        StandIns.start();
        try {
            Host host = new Host();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            host.launch(Splash_Screen.class, launcher);
            host.runUntil(() -> !(host.current instanceof Splash_Screen), 20000);
            host.runFor(1500);
            System.out.println("Screen: " + host.current.getClass().getSimpleName());
            System.out.println("Texts: " + host.texts());
            host.screenshot("target/start-screen.png");
            System.out.println("PNG: target/start-screen.png");
        } finally {
            // The servers are stopped in finally, so both ports are released even when launching
            // or routing the app fails.
            StandIns.stop();
        }
    }
}
