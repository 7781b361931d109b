/*
 * Declares an abstract detected face exposing bounds, a score, an id and landmark points, plus
 * constants bounding the score to 1 through 100 and marking an unsupported id as -1.
 */
package com.tellatec.smartglass.support.camera2.params;

import android.graphics.Point;
import android.graphics.Rect;

@Deprecated
public abstract class Face {
    @Override
    public abstract String toString();

    public abstract Rect getBounds();

    public abstract int getScore();

    public static final int SCORE_MIN = 1;

    public static final int SCORE_MAX = 100;

    public abstract int getId();

    public static final int ID_UNSUPPORTED = -1;

    public abstract Point getLeftEyePosition();

    public abstract Point getRightEyePosition();

    public abstract Point getMouthPosition();
}
