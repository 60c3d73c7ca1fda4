/*
 * Carries a single flag telling whether maintenance mode is on.
 */
package com.zennemex.android.api

data class MaintenanceResponse(val isMaintenance: Boolean)
