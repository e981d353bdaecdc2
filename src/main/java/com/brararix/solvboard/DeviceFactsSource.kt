/*
 * A function object that calls activity.deviceFacts() again on every invoke and returns that map.
 */
package com.brararix.solvboard

internal class DeviceFactsSource(private val activity: MainActivity) : () -> Map<String, String> {
    public override fun invoke(): Map<String, String> {
        return this.activity.deviceFacts()
    }
}
