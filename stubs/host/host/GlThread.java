// Stand-in for Android's GL thread and its GL10: under Robolectric nothing drives a GLSurfaceView's
// renderer, so this takes the game view's renderer and calls it from a thread of its own, idling the
// main looper after each call as the UI thread would run what was posted to it. The GL10 draws
// nothing; glReadPixels copies from `framebuffer` when one is set (RGBA ints, bottom row first).
package host;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.opengles.GL10;

import static org.robolectric.Shadows.shadowOf;

public final class GlThread {
    public volatile int[] framebuffer = null;

    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                if (method.getName().equals("glReadPixels") && framebuffer != null) {
                    IntBuffer pixels = (IntBuffer) args[6];
                    pixels.put(framebuffer, 0, Math.min(framebuffer.length, pixels.remaining()));
                }
                Class<?> type = method.getReturnType();
                if (type == boolean.class) return false;
                if (type == int.class) return 0;
                if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                if (method.getName().equals("equals")) return proxy == args[0];
                // Calls that return an object, such as glGetString, give null here, where a real
                // GL context gives its vendor, renderer and version strings.
                return null;
            });

    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> new Thread(r, "GLThread"));
    private final GLSurfaceView.Renderer renderer;

    public GlThread(Activity activity) throws ReflectiveOperationException {
        ViewGroup content = activity.findViewById(android.R.id.content);
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        renderer = (GLSurfaceView.Renderer) field.get(content.getChildAt(0));
    }

    // A new surface of the given size: created, then changed
    public void surface(int width, int height) {
        run(() -> {
            // Android's GL thread passes the EGLConfig it chose to onSurfaceCreated; this one
            // always passes null.
            renderer.onSurfaceCreated(gl, null);
            renderer.onSurfaceChanged(gl, width, height);
        });
    }

    // The same surface at another size
    public void changed(int width, int height) {
        run(() -> renderer.onSurfaceChanged(gl, width, height));
    }

    // One frame
    public void frame() {
        // Android's GL thread draws frames in its own loop, as the render mode asks; here a frame
        // is drawn only when this is called.
        run(() -> renderer.onDrawFrame(gl));
    }

    // Runs on the GL thread and waits for it, then lets the UI thread run what was posted to it
    public void run(Runnable work) {
        try {
            thread.submit(work).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void quit() {
        thread.shutdownNow();
    }
}
