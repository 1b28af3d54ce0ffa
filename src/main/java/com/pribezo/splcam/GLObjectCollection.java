package com.pribezo.splcam;

import java.util.ArrayList;

/**
 * The objects of one loaded .obj mesh, in file order.
 */
class GLObjectCollection
{
        final ArrayList<GLObjectData> objects = new ArrayList<>();

        /**
         * Concatenates the vertex data of every object in list order, so each object's startIndex
         * points at its first vertex in the result.
         * @return a new list the caller may append to
         */
        ArrayList<Float> getCombinedVertexList()
        {
            ArrayList<Float> vertexList = new ArrayList<>();
            for (GLObjectData objData : objects)
            {
                vertexList.addAll(objData.vertexData);
            }
            return vertexList;
        }

        /**
         * @return the number of floats in the vertex data of all objects
         */
        int getCombinedVertexFloatCount()
        {
            int count = 0;
            for (GLObjectData objData : objects)
            {
                count += objData.vertexData.size();
            }
            return count;
        }
}
