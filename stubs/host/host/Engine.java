// Stand-in for the game engine's side that Java can read: the engine stand-in (stubs/engine) keeps
// one line for each native call that reached it, and drain() hands them over and forgets them.
package host;

public final class Engine {
    static {
        System.loadLibrary("hockey2014");
    }

    private Engine() {
    }

    // The lines recorded since the last drain, oldest first ("Class.method arg arg ...")
    public static native String[] drain();
}
