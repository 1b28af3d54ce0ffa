package com.pribezo.splcam;

import java.util.ArrayList;

/**
 * One named object of a loaded .obj mesh: its interleaved vertex data and where its vertices
 * lie in the combined vertex list.
 */
class GLObjectData
{
        String objectName;
        /**
         * First vertex of this object, counted across all objects of the file.
         */
        int startIndex;
        /**
         * Number of vertices to draw (3 per face).
         */
        int count;
        ArrayList<Float> vertexData;
}
