/*
 * Animates a view's rotation between two scenes: the view's getRotation() value is stored under
 * one key at the start and at the end, and createAnimator turns the two into an ObjectAnimator on
 * the "rotation" property. For example, a start of 0 and an end of 90 rotates the view from 0 to
 * 90 degrees.
 */
package com.pribezo.splcam;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.Transition;
import androidx.transition.TransitionValues;

/**
 * Animate the rotation of a {@link android.view.View View}.
 */
public class RotationTransition extends Transition {
    /**
     * The key is namespaced to avoid clashing with other transitions' values, and listing it in
     * TRANSITION_PROPERTIES lets the framework compare start and end.
     */
    private static final String PROP_NAME_ROTATION = "spl_cam.rotationTransition:rotation";
    private static final String[] TRANSITION_PROPERTIES = new String[] { PROP_NAME_ROTATION };

    @Override
    public String[] getTransitionProperties() {
        return TRANSITION_PROPERTIES;
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        captureRotation(transitionValues);
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        captureRotation(transitionValues);
    }

    private void captureRotation(TransitionValues transitionValues) {
        View view = transitionValues.view;
        float rotation = view.getRotation();
        transitionValues.values.put(PROP_NAME_ROTATION, rotation);
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        // One side is null when the view is missing from that scene, and returning null means no
        // animation.
        if (startValues == null || endValues == null)
            return null;
        // captureRotation stored boxed Floats, and these casts unbox them.
        float start = (float) startValues.values.get(PROP_NAME_ROTATION);
        float end = (float) endValues.values.get(PROP_NAME_ROTATION);
        return ObjectAnimator.ofFloat(endValues.view, "rotation", start, end);
    }
}
