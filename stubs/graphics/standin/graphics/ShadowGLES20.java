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
        if (pname == GLES20.GL_VIEWPORT) {
            System.arraycopy(VIEWPORT.get(), 0, params, offset, 4);
        } else if (pname == GLES20.GL_CURRENT_PROGRAM) {
            params[offset] = CURRENT_PROGRAM.get();
        }
    }

    @Implementation
    protected static void glGetIntegerv(int pname, IntBuffer params) {
        final int[] values = new int[4];
        glGetIntegerv(pname, values, 0);
        final int count = (pname == GLES20.GL_VIEWPORT) ? 4 : (pname == GLES20.GL_CURRENT_PROGRAM) ? 1 : 0;
        for (int i = 0; i < count; i++) {
            params.put(params.position() + i, values[i]);
        }
    }
}
