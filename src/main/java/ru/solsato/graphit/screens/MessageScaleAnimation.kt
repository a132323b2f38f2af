/*
 * Gives a shared scale value a bounce by shrinking it to 0.95 and then springing it back to 1.
 */
package ru.solsato.graphit.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

private class MessageScaleAnimation(
    val scale: Animatable<Float, AnimationVector1D>
) {
    suspend operator fun invoke() {
        // animateTo suspends until the spring settles, so the return to 1 starts only after this
        // step ends. A damping ratio of 0.5 lets each step overshoot.
        scale.animateTo(
            targetValue = 0.95f,
            animationSpec = spring(
                dampingRatio = 0.5f
            )
        )
        scale.animateTo(
            targetValue = 1f,
            animationSpec = spring(
                dampingRatio = 0.5f
            )
        )
    }
}
