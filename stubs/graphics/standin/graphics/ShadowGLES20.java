// A stand-in for the device's renderer state behind GLES20, for Robolectric runs.
package standin.graphics;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.IntBuffer;

/**
 * Robolectric's own shadow counts ids out and answers compile and link; this one also keeps, per
 * thread as EGL keeps its current context, the viewport that glViewport sets and the program that
 * glUseProgram makes current, and glGetIntegerv answers GL_VIEWPORT and GL_CURRENT_PROGRAM from
 * them. It draws nothing.
 */
@Implements(GLES20.class)
public class ShadowGLES20 extends org.robolectric.shadows.ShadowGLES20 {

    private static final ThreadLocal<int[]> VIEWPORT = ThreadLocal.withInitial(() -> new int[4]);
    private static final ThreadLocal<Integer> CURRENT_PROGRAM = ThreadLocal.withInitial(() -> 0);

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        VIEWPORT.set(new int[]{x, y, width, height});
    }

    @Implementation
    protected static void glUseProgram(int program) {
        CURRENT_PROGRAM.set(program);
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        final int[] values = valuesOf(pname);
        System.arraycopy(values, 0, params, offset, values.length);
    }

    @Implementation
    protected static void glGetIntegerv(int pname, IntBuffer params) {
        final int[] values = valuesOf(pname);
        for (int i = 0; i < values.length; i++) {
            params.put(params.position() + i, values[i]);
        }
    }

    /**
     * What glGetIntegerv writes for a name: the kept viewport or current program, nothing for the
     * names not kept.
     */
    private static int[] valuesOf(int pname) {
        switch (pname) {
            case GLES20.GL_VIEWPORT:
                return VIEWPORT.get();
            case GLES20.GL_CURRENT_PROGRAM:
                return new int[]{CURRENT_PROGRAM.get()};
            default:
                return new int[0];
        }
    }
}
