/*
 * Keeps a position in a list of camera id strings, stepping through them in a loop and reporting
 * the current id and its index.
 */
package com.ixbevo.remoteeye.integrations.tellatec;

import android.util.Log;

class CurrentCameraId {
    private final String[] cameraIdList;
    /**
     * Starts at 0, so the first id is current before any call to cycle.
     */
    private int intCurrentCameraId=0;

    /**
     * Advances and wraps: with three ids, index 2 becomes 3, which is not below the length, so it
     * resets to 0 and the first id is returned.
     */
    String cycle(){
        intCurrentCameraId++;
        if ( intCurrentCameraId >= cameraIdList.length){
            intCurrentCameraId=0;
        }
        return getCurrentId();
    }

    String getCurrentId(){
        return cameraIdList[intCurrentCameraId];
    }

    int getIndex(){
        return intCurrentCameraId;
    }

    boolean isUsingZoomCamera(){
        //Zoom camera is the camera with index = 1
        return (intCurrentCameraId==1);
    }

    CurrentCameraId(final String[] cameraIdList){
        Log.w("##### TELLATEC CAPTURER", "CurrentCameraId Constructor --> cameraIdList.length = "+cameraIdList.length);
        this.cameraIdList=cameraIdList;
    }
}
