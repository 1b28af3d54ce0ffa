/*
 * Turns raw resources into OpenGL ES objects: prepareShader reads two shader sources through
 * compileShader, links them into a program and returns its id or 0, and loadOBJ and load3DOBJ
 * parse Wavefront OBJ text into a GLObjectCollection. Both loaders share one scheme: v and vt
 * lines fill file-wide lists, f lines collect the current object's triangles, and each o line or
 * the end of input expands those triangles into the object's flat float list with a start offset
 * and a vertex count. checkGlError drains pending GL errors into the log. The GL calls need a GL
 * context that is current on the calling thread.
 */
package com.pribezo.splcam;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Utility class containing helper methods for OpenGL ES operations.
 */

public final class GLUtil
{
        /**
         * Every member is static, and the private constructor keeps the class from being
         * instantiated.
         */
        private GLUtil()
        {

        }

        /**
         * Loads shader from {@link InputStream} objects, compiles and links them.
         * Closes the opened streams when done.
         * @param context to have access to project resources
         * @param vertexResourceId id of vertex shader resource
         * @param fragmentResourceId id of fragment shader resource
         * @return id of OpenGL ES shader program when everything went okay, else 0
         */
        static int prepareShader(Context context, int vertexResourceId, int fragmentResourceId)
        {
            // The vertex source is read and compiled before the fragment source; each stream is
            // closed right after compileShader has read it to the end.
            InputStream is = context.getResources().openRawResource(vertexResourceId);
            int vertexShader = GLUtil.compileShader(is, GLES20.GL_VERTEX_SHADER);
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                Log.e("SPLCam", "Error closing vertex shader InputStream: " + e.getMessage());
            }

            is = context.getResources().openRawResource(fragmentResourceId);
            int fragmentShader = GLUtil.compileShader(is, GLES20.GL_FRAGMENT_SHADER);
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                Log.e("SPLCam", "Error closing fragment shader InputStream: " + e.getMessage());
            }

            // compileShader does not check compile status, so a shader that failed to compile
            // surfaces here as a failed link.
            int shaderProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(shaderProgram, vertexShader);
            GLES20.glAttachShader(shaderProgram, fragmentShader);
            GLES20.glLinkProgram(shaderProgram);
            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(shaderProgram, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // On link failure the program and both shader objects are deleted before returning 0,
            // which OpenGL never uses as a program name, so callers can test the result against 0.
            if (linkStatus[0] != GLES20.GL_TRUE)
            {
                Log.e("SPLCam", "Error while linking shader program: " + GLES20.glGetProgramInfoLog(shaderProgram));
                GLES20.glDeleteProgram(shaderProgram);
                GLES20.glDeleteShader(vertexShader);
                GLES20.glDeleteShader(fragmentShader);
                return 0;
            }

            // After a successful link the shader objects are no longer needed; while still
            // attached they are only flagged for deletion and are freed along with the program.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);

            return shaderProgram;
        }

        /**
         * Reads shader source code from an {@link InputStream} and compiles it as the given
         * shader type.
         * @param inputStream input stream to read shader source code from
         * @param shaderType intended shader type
         * @return id of the created shader object
         */
        private static int compileShader(InputStream inputStream, int shaderType)
        {
            // Decodes with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String str;
            try
            {
                while ((str = br.readLine()) != null)
                {
                    // readLine strips line terminators, so each line gets its newline back;
                    // without it preprocessor directives and line comments would run into the next
                    // line of GLSL.
                    sb.append(str).append("\n");
                }
            }
            catch (IOException e)
            {
                // A read error is only logged, and whatever text was read up to that point is
                // still compiled.
                Log.e("SPLCam", e.getMessage());
            }

            String shaderSource = sb.toString();

            // Returns the shader name whether or not compilation succeeded; prepareShader learns
            // of failure only at link time.
            int shader = GLES20.glCreateShader(shaderType);
            GLES20.glShaderSource(shader, shaderSource);
            GLES20.glCompileShader(shader);
            return shader;
        }

        /**
         * Checks if there are any glErrors that occurred since last call of this method,
         * logs errors into the output.
         * @param op preceding operation that code is executed at
         */
        public static void checkGlError(String op)
        {
            int error;
            // glGetError reports one error flag per call, so the loop keeps calling until it
            // returns GL_NO_ERROR to clear every pending flag.
            while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
            {
                Log.e("SPLCam", op + ": glError " + GLUtils.getEGLErrorString(error));
            }
        }

        /**
         * Loads .obj file contents into a collection of objects, each holding interleaved 2D
         * vertex coordinates and texture coordinates.
         * @param inputStream input stream to read file from
         * @return collection of the loaded objects
         */
        static GLObjectCollection loadOBJ(InputStream inputStream)
        {
            // Holds one x,y position from a v line or one u,v pair from a vt line.
            class VertexElement
            {
                private final float x;
                private final float y;
                VertexElement(float x, float y){this.x = x; this.y = y;}
            }
            // One triangle: three corner lists, each filled with a zero-based position index
            // followed by a zero-based texture index.
            class IndexElement
            {
                private final ArrayList<ArrayList<Integer>> vertices = new ArrayList<>();
                IndexElement()
                {
                    vertices.add(new ArrayList<Integer>());
                    vertices.add(new ArrayList<Integer>());
                    vertices.add(new ArrayList<Integer>());
                }
            }

            // These two lists are never cleared between objects, because OBJ indices count from
            // the start of the file rather than from each object.
            ArrayList<VertexElement> vObjects = new ArrayList<>();
            ArrayList<VertexElement> vtObjects = new ArrayList<>();
            ArrayList<IndexElement> fObjects = new ArrayList<>();

            GLObjectData objData = null;
            GLObjectCollection objCollection = new GLObjectCollection();
            // indexCnt counts face corners read so far in the whole file; curIndex records its
            // value when the current object began and becomes that object's startIndex.
            int curIndex = 0;
            int indexCnt = 0;

            try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream)))
            {
                String str;

                while ((str = br.readLine()) != null)
                {
                    // The keyword is the text before the first space, so a line without one, such
                    // as an empty line, is passed over. Keywords other than o, v, vt and f, such as
                    // vn or #, fall through the switch.
                    if (str.indexOf(' ') < 0) continue;
                    String command = str.substring(0, str.indexOf(' '));
                    switch (command)
                    {
                        case "o": // object name
                            // A new o line first finishes the previous object, so its pending
                            // faces are not mixed into the new one.
                            if (objData != null)
                            {
                                objData.vertexData = new ArrayList<>();
                                for (IndexElement ie : fObjects)
                                {
                                    for (ArrayList<Integer> row : ie.vertices)
                                    {
                                        // Each corner list holds exactly two entries, position
                                        // index first, then texture index, as filled in the f
                                        // case.
                                        int vIndex = row.get(0);
                                        int vtIndex = row.get(1);

                                        // Interleaves four floats per corner, x, y, u, v, giving
                                        // 12 floats per triangle.
                                        objData.vertexData.add(vObjects.get(vIndex).x);
                                        objData.vertexData.add(vObjects.get(vIndex).y);
                                        objData.vertexData.add(vtObjects.get(vtIndex).x);
                                        objData.vertexData.add(vtObjects.get(vtIndex).y);
                                    }
                                }

                                objData.startIndex = curIndex;
                                // Three vertices per triangle; for example 4 faces give count 12
                                // and 48 floats in vertexData.
                                objData.count = fObjects.size()*3;

                                objCollection.objects.add(objData);

                                // Only the face list is reset; positions and texture pairs stay
                                // shared across objects.
                                fObjects.clear();
                            }

                            objData = new GLObjectData();
                            String[] arrObj = str.split(" ");
                            // The name is the last space-separated token, so a name that itself
                            // contains spaces keeps only its final word.
                            objData.objectName = arrObj[arrObj.length - 1];
                            // For example, if an earlier object had 2 faces, indexCnt is 6, and
                            // this object starts at vertex offset 6.
                            curIndex = indexCnt;

                            break;
                        case "v": // vertex
                            String[] arrWord = str.split(" ");
                            // The line must hold at least x and y separated by single spaces; any
                            // z value is ignored here, and a doubled space yields an empty token
                            // that fails to parse.
                            float x = Float.parseFloat(arrWord[1]);
                            float y = Float.parseFloat(arrWord[2]);
                            vObjects.add(new VertexElement(x,y));
                            break;
                        case "vt": // vertex texture
                            String[] arrWordVt = str.split(" ");
                            float vtX = Float.parseFloat(arrWordVt[1]);
                            // The v coordinate is mirrored, for example 0.25 becomes 0.75, turning
                            // the OBJ bottom-up v axis into a top-down one.
                            float vtY = 1f - Float.parseFloat(arrWordVt[2]); // Flipping part
                            vtObjects.add(new VertexElement(vtX, vtY));
                            break;
                        case "f": // face
                            String[] arrWordF = str.split(" ");
                            IndexElement ie = new IndexElement();
                            // Each f line must list exactly three corners: a fourth would index
                            // past the three lists, and fewer would leave an empty list that fails
                            // when the object is expanded.
                            for(int i = 1; i < arrWordF.length; i++)
                            {
                                String[] subVertex = arrWordF[i].split("/");
                                // OBJ indices start at 1, so subtracting 1 makes them usable with
                                // ArrayList.get; a corner written v//vn has an empty texture field
                                // and fails to parse.
                                ie.vertices.get(i - 1).add(Integer.parseInt(subVertex[0]) - 1);
                                ie.vertices.get(i - 1).add(Integer.parseInt(subVertex[1]) - 1);
                            }
                            fObjects.add(ie);
                            // Advances by three corners per face so the next object's startIndex
                            // follows on from this one's vertices.
                            indexCnt += 3;
                            break;
                    }
                }
                // The end of input finishes the last object the same way an o line does; with no o
                // line at all, the collection stays empty.
                if (objData != null)
                {
                    objData.vertexData = new ArrayList<>();
                    for (IndexElement ie : fObjects)
                    {
                        for (ArrayList<Integer> row : ie.vertices)
                        {
                            int vIndex = row.get(0);
                            int vtIndex = row.get(1);

                            objData.vertexData.add(vObjects.get(vIndex).x);
                            objData.vertexData.add(vObjects.get(vIndex).y);
                            objData.vertexData.add(vtObjects.get(vtIndex).x);
                            objData.vertexData.add(vtObjects.get(vtIndex).y);
                        }
                    }

                    objData.startIndex = curIndex;
                    objData.count = fObjects.size()*3;

                    objCollection.objects.add(objData);
                }
            }
            catch (IOException e)
            {
                // A read error is logged and the objects completed so far are still returned.
                Log.e("SPLCam", "Error reading mesh: " + e.getMessage());
            }

            return objCollection;
        }

        /**
         * Loads a 3D .obj file contents into a collection of objects, each holding interleaved
         * 3D vertex coordinates and texture coordinates.
         * @param inputStream input stream to read file from
         * @return collection of the loaded objects
         */
        static GLObjectCollection load3DOBJ(InputStream inputStream)
        {
            // Same scheme as loadOBJ, but positions carry z as well, so each corner takes five
            // floats instead of four.
            class VertexElement
            {
                private float x;
                private float y;
                private float z;
                VertexElement(float x, float y, float z){this.x = x; this.y = y; this.z = z;}
                /**
                 * Used for vt pairs, leaving z at its default 0, which is never read for texture
                 * coordinates.
                 */
                VertexElement(float x, float y){this.x = x; this.y = y;}
            }
            class IndexElement
            {
                private ArrayList<ArrayList<Integer>> vertices = new ArrayList<>();
                IndexElement()
                {
                    vertices.add(new ArrayList<Integer>());
                    vertices.add(new ArrayList<Integer>());
                    vertices.add(new ArrayList<Integer>());
                }
            }

            ArrayList<VertexElement> vObjects = new ArrayList<>();
            ArrayList<VertexElement> vtObjects = new ArrayList<>();
            ArrayList<IndexElement> fObjects = new ArrayList<>();

            GLObjectData objData = null;
            GLObjectCollection objCollection = new GLObjectCollection();
            int curIndex = 0;
            int indexCnt = 0;

            try(BufferedReader br = new BufferedReader(new InputStreamReader(inputStream)))
            {
                String str;
                while ((str = br.readLine()) != null)
                {
                    // A line without a space, such as an empty line, has no keyword.
                    if (str.indexOf(' ') < 0) continue;
                    String command = str.substring(0, str.indexOf(' '));
                    switch (command)
                    {
                        case "o": // object name
                            // Flushes the previous object exactly as loadOBJ does, with the wider
                            // stride.
                            if (objData != null)
                            {
                                objData.vertexData = new ArrayList<>();
                                for (IndexElement ie : fObjects)
                                {
                                    for (ArrayList<Integer> row : ie.vertices)
                                    {
                                        int vIndex = row.get(0);
                                        int vtIndex = row.get(1);

                                        // Interleaves x, y, z, u, v per corner, giving 15 floats
                                        // per triangle; for example 2 faces give count 6 and 30
                                        // floats.
                                        objData.vertexData.add(vObjects.get(vIndex).x);
                                        objData.vertexData.add(vObjects.get(vIndex).y);
                                        objData.vertexData.add(vObjects.get(vIndex).z);
                                        objData.vertexData.add(vtObjects.get(vtIndex).x);
                                        objData.vertexData.add(vtObjects.get(vtIndex).y);
                                    }
                                }

                                objData.startIndex = curIndex;
                                objData.count = fObjects.size()*3;

                                objCollection.objects.add(objData);

                                fObjects.clear();
                            }

                            objData = new GLObjectData();
                            String[] arrObj = str.split(" ");
                            objData.objectName = arrObj[arrObj.length - 1];
                            curIndex = indexCnt;

                            break;
                        case "v": // vertex
                            String[] arrWord = str.split(" ");
                            float x = Float.parseFloat(arrWord[1]);
                            float y = Float.parseFloat(arrWord[2]);
                            // v lines here must carry three numbers; a line with only x and y
                            // throws an ArrayIndexOutOfBoundsException.
                            float z = Float.parseFloat(arrWord[3]);
                            vObjects.add(new VertexElement(x,y,z));
                            break;
                        case "vt": // vertex texture
                            String[] arrWordVt = str.split(" ");
                            float vtX = Float.parseFloat(arrWordVt[1]);
                            float vtY = 1f - Float.parseFloat(arrWordVt[2]); // Flipping part
                            vtObjects.add(new VertexElement(vtX, vtY));
                            break;
                        case "f": // face
                            String[] arrWordF = str.split(" ");
                            IndexElement ie = new IndexElement();
                            // Corner rules match loadOBJ: exactly three v/vt corners, indices
                            // starting at 1.
                            for(int i = 1; i < arrWordF.length; i++)
                            {
                                String[] subVertex = arrWordF[i].split("/");
                                ie.vertices.get(i - 1).add(Integer.parseInt(subVertex[0]) - 1);
                                ie.vertices.get(i - 1).add(Integer.parseInt(subVertex[1]) - 1);
                            }
                            fObjects.add(ie);
                            indexCnt += 3;
                            break;
                    }
                }
                // Finishes the last object at end of input, the same way an o line does.
                if (objData != null)
                {
                    objData.vertexData = new ArrayList<>();
                    for (IndexElement ie : fObjects)
                    {
                        for (ArrayList<Integer> row : ie.vertices)
                        {
                            int vIndex = row.get(0);
                            int vtIndex = row.get(1);

                            objData.vertexData.add(vObjects.get(vIndex).x);
                            objData.vertexData.add(vObjects.get(vIndex).y);
                            objData.vertexData.add(vObjects.get(vIndex).z);
                            objData.vertexData.add(vtObjects.get(vtIndex).x);
                            objData.vertexData.add(vtObjects.get(vtIndex).y);
                        }
                    }

                    objData.startIndex = curIndex;
                    objData.count = fObjects.size()*3;

                    objCollection.objects.add(objData);
                }
            }
            catch (IOException e)
            {
                Log.e("SPLCam", "Error reading mesh: " + e.getMessage());
            }

            return objCollection;
        }
}
