package com.cydedex.support.widget.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

/**
 * One full turn of a view round its vertical centre line, in perspective, in one second at an even
 * speed (a coin spinning on its edge). Used as a loading indicator with an infinite repeat.
 */
public class Rotation3DAnimation extends Animation {

    private final Camera camera = new Camera();
    private float centerX;
    private float centerY;

    public Rotation3DAnimation() {
        setDuration(1000);
        setInterpolator(new LinearInterpolator());
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(360f * interpolatedTime);
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
