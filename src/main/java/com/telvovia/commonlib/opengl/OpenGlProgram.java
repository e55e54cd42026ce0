/*
 * Compiles a vertex shader and a fragment shader from source strings and links them into a GLES20
 * program whose id is kept in mProgramId, where 0 means none. create needs a current GL context on
 * the calling thread. It first deletes any earlier program through reset, and on any failure
 * resets again so the id ends at 0. Once create finishes, the shaders are detached and deleted,
 * since a linked program no longer needs them. loadShader takes one shader from creation to
 * compile status.
 */
package com.telvovia.commonlib.opengl;

import static android.opengl.GLES20.*;
import static com.telvovia.commonlib.opengl.OpenGlUtils.checkGlError;
import static com.telvovia.commonlib.utils.Assert.ASSERT;

public class OpenGlProgram {
    /**
     * Scratch buffer for the link and compile status queries. It is static, so all instances share
     * it.
     */
    private static final int[] STATUS_ARRAY = new int[1];
    private int mProgramId = 0;
    private final String mVertexShaderSource;
    private final String mFragmentShaderSource;

    public OpenGlProgram(final String vertexShaderSource, final String fragmentShaderSource) {
        mVertexShaderSource = vertexShaderSource;
        mFragmentShaderSource = fragmentShaderSource;
    }

    public int getProgramId() {
        return mProgramId;
    }

    public boolean isValid() {
        return (mProgramId != 0);
    }

    /**
     * Called by create both before building and after a failure, so mProgramId is 0 whenever no
     * linked program exists.
     */
    public void reset() {
        if (mProgramId != 0) {
            glDeleteProgram(mProgramId);
            mProgramId = 0;
        }
    }

    /**
     * Returns true only when both shaders compile, attach without GL error and the link status is
     * GL_TRUE. Every earlier exit returns false, and the finally block then resets the program.
     */
    public boolean create() {
        // Create OpenGL ES program executables
        reset();
        boolean result = false;
        int vertexShader = 0;
        int fragmentShader = 0;

        try {
            mProgramId = glCreateProgram();
            if (!ASSERT(mProgramId != 0)) {
                return false;
            }

            vertexShader = loadShader(GL_VERTEX_SHADER, mVertexShaderSource);
            if (!ASSERT(vertexShader != 0)) {
                return false;
            }

            fragmentShader = loadShader(GL_FRAGMENT_SHADER, mFragmentShaderSource);
            if (!ASSERT(fragmentShader != 0)) {
                return false;
            }

            // Add the vertex and fragment shaders to program
            glAttachShader(mProgramId, vertexShader);
            if (!checkGlError("glAttachShader")) {
                return false;
            }
            glAttachShader(mProgramId, fragmentShader);
            if (!checkGlError("glAttachShader")) {
                return false;
            }

            // Link program executables
            glLinkProgram(mProgramId);
            if (!checkGlError("glLinkProgram")) {
                return false;
            }

            // Check the status of the link operation
            glGetProgramiv(mProgramId, GL_LINK_STATUS, STATUS_ARRAY, 0);
            // A link can finish without a GL error and still fail, so the status must be queried;
            // the info log carries the reason.
            if (!ASSERT(STATUS_ARRAY[0] == GL_TRUE, "Could not link program: " + glGetProgramInfoLog(mProgramId))) {
                return false;
            }

            result = true;

        } catch (Exception e) {
            // An exception from loadShader or a GL call ends up here with result still false.
            reset();

        } finally {
            // Runs on every exit path, so shaders made before a failure are still deleted. A
            // shader stays alive while it is attached, so detaching it first lets glDeleteShader
            // free it right away.
            if (vertexShader != 0) {
                glDetachShader(mProgramId, vertexShader);
                glDeleteShader(vertexShader);
            }
            if (fragmentShader != 0) {
                glDetachShader(mProgramId, fragmentShader);
                glDeleteShader(fragmentShader);
            }
            if (!result) {
                reset();
            }
        }

        return result;
    }

    /**
     * Returns the compiled shader id, or 0 on any failure. Every failure path after creation
     * deletes the shader, so the caller only has to release nonzero ids.
     */
    private int loadShader(final int shaderType, final String source) throws Exception {

        int result = 0;
        boolean isOk = false;

        // Create a shader object, load and compile a shader source
        final int shader = glCreateShader(shaderType);
        if (!ASSERT(shader != 0)) {
            return 0;
        }

        // Load the shader source
        glShaderSource(shader, source);
        if (!checkGlError("glShaderSource")) {
            glDeleteShader(shader);
            return 0;
        }

        // Compile the shader
        glCompileShader(shader);
        if (!checkGlError("glCompileShader")) {
            glDeleteShader(shader);
            return 0;
        }

        // Check the status of the compilation
        glGetShaderiv(shader, GL_COMPILE_STATUS, STATUS_ARRAY, 0);
        if (!checkGlError("glGetShaderiv")) {
            glDeleteShader(shader);
            return 0;
        }

        // A compile error is reported through this status, not through glGetError, so this check
        // is what catches invalid source. The log is read before the shader is deleted, because it
        // cannot be read afterwards.
        isOk = (STATUS_ARRAY[0] != 0);
        if (!isOk) {
            final String info = glGetShaderInfoLog(shader);
            glDeleteShader(shader);
            ASSERT("Could not compile shader " + shaderType + ": " + info);

        } else {
            result = shader;
        }

        return result;
    }
}
