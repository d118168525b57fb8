// The start: what Android does for a user who opens the game and leaves it, with GlThread playing
// the GL thread. Prints the lines that reached the engine stand-in. Run by name (see README).
package host;

import com.elritia.patrickkanefree.Hockey2014;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() throws Exception {
        ActivityController<Hockey2014> game = Robolectric.buildActivity(Hockey2014.class).create().start().resume().visible().windowFocusChanged(true);
        GlThread gl = new GlThread(game.get());
        gl.surface(1280, 720);
        for (int frame = 0; frame < 30; ++frame) {
            gl.frame();
            // Android paces frames by the display's refresh; here a fixed 16 ms sleep is all that
            // lies between them.
            Thread.sleep(16);
        }
        game.pause().stop().destroy();
        gl.quit();
        for (String line : Engine.drain())
            System.out.println(line);
    }
}
