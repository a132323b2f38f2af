package ru.solsato.graphit

import android.content.Context
import androidx.fragment.app.FragmentActivity

// Placeholder declaration: the sign-in issue replaces every body.
object BiometricHelper {
    fun isBiometricAvailable(context: Context): Boolean = false
    fun hasEnrolledBiometrics(context: Context): Boolean = false
    fun authenticate(activity: FragmentActivity, title: String, subtitle: String, onSuccess: () -> Unit, onError: (String) -> Unit, onCancel: () -> Unit): Unit = throw NotImplementedError("authenticate")
}
