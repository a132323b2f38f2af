/*
 * Click handler that does nothing, shared by chat rows that are still loading.
 */
package ru.solsato.graphit.screens

internal object LoadingPrimaryAction : () -> Unit {
    override fun invoke() { /* noop */ }
}
