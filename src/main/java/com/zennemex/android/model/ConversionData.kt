/*
 * Reads attribution values from a string map: whether this is the first launch and which campaign
 * applies, defaulting to false and an empty string when keys are missing.
 */
package com.zennemex.android.model

class ConversionData(conversionData: Map<String, String>) {
    val isFirstLaunch: Boolean = if (conversionData.containsKey("is_first_launch")) {
        (conversionData.getValue("is_first_launch")).toBoolean()
    } else false

    val campaignType: String = if (conversionData.containsKey("campaign")) {
        conversionData.getValue("campaign")
    } else ""

    var isInitialized = true
        private set
}
