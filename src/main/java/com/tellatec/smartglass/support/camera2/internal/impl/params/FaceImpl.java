/*
 * Exposes a platform Face as the support library's Face by forwarding each getter and toString to
 * the wrapped object. It declares no equals or hashCode of its own, unlike most wrappers in this
 * package.
 */
package com.tellatec.smartglass.support.camera2.internal.impl.params;

import android.graphics.Point;
import android.graphics.Rect;

import com.tellatec.smartglass.support.camera2.params.Face;

/**
 * Immutable wrapper that delegates everything to the platform Face.
 */
public final class FaceImpl extends Face {
    private final android.hardware.camera2.params.Face mFace;

    /**
     * The face is stored unchecked. A null argument is accepted here and only fails at the first
     * getter call.
     */
    public FaceImpl(android.hardware.camera2.params.Face face) {
        mFace = face;
    }

    @Override
    public Rect getBounds() {
        return mFace.getBounds();
    }

    @Override
    public int getScore() {
        return mFace.getScore();
    }

    @Override
    public int getId() {
        return mFace.getId();
    }

    @Override
    public Point getLeftEyePosition() {
        return mFace.getLeftEyePosition();
    }

    @Override
    public Point getRightEyePosition() {
        return mFace.getRightEyePosition();
    }

    @Override
    public Point getMouthPosition() {
        return mFace.getMouthPosition();
    }

    @Override
    public String toString() {
        return mFace.toString();
    }
}
