package ru.solsato.graphit

import androidx.activity.ComponentActivity

// Placeholder declaration: the calls issue replaces it.
class CallActivity : ComponentActivity()
