/*
 * Checks the adapter registry, and how network settings merge remote data with unit data.
 */
package com.velvovik

import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.InvalidAdapter
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.mediation.RemoteConfig
import com.velvovik.mediation.core.NetworkSettings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegistryTest {

    @Test
    fun registersFindsAndDisablesSources() {
        val source = AdapterRegistry.getOrCreate(JSONObject("""{"id": 40, "net": "Custom40"}"""))
        assertSame(source, AdapterRegistry.getById(40))
        assertSame(source, AdapterRegistry.findByName("Custom40"))
        // A known id returns the existing entry, and the new net name is ignored.
        assertSame(source, AdapterRegistry.getOrCreate(JSONObject("""{"id": 40, "net": "Other"}""")))
        // Id 41 with net AdMob comes back named DSPExchange.
        assertEquals("DSPExchange", AdapterRegistry.getOrCreate(JSONObject("""{"id": 41, "net": "AdMob"}""")).name)
        // An unknown id gives the default entry, not null.
        assertSame(AdapterRegistry.getDefault(), AdapterRegistry.getById(99))
        // An entry with no id gets an id assigned, and the same net name finds it again.
        val unnamed = AdapterRegistry.getOrCreate(JSONObject("""{"net": "NoId"}"""))
        assertSame(unnamed, AdapterRegistry.getById(unnamed.id))
        assertSame(unnamed, AdapterRegistry.getOrCreate(JSONObject("""{"net": "NoId"}""")))

        val network25 = AdapterRegistry.getById(25)
        val adapter = network25.adapter
        // The enabled mask is a string indexed by id: network 25 is enabled, while the custom
        // network 40 is not.
        assertEquals('1', AdapterRegistry.getEnabledMask()[25])
        assertEquals('0', AdapterRegistry.getEnabledMask()[40])
        try {
            // Disabling by name keeps the entry but swaps in InvalidAdapter and sets its mask
            // character to 0.
            AdapterRegistry.disableAdapters(listOf("Network25"), "test")
            assertSame(network25, AdapterRegistry.getById(25))
            assertSame(InvalidAdapter, network25.adapter)
            assertEquals('0', AdapterRegistry.getEnabledMask()[25])
        } finally {
            // The registry is process-wide, so the real adapter is put back for later tests.
            network25.adapter = adapter
        }
    }

    @Test
    fun remoteSettingsTakePrecedenceOverTheUnitData() {
        val remote = RemoteConfig(JSONObject("""{"mainAppId": "main", "networks": [
            {"id": 0, "settings": {"key": "zero"}},
            {"id": 9, "settings": {"appid": "remote-app", "key": "remote"}}]}"""))
        val settings = NetworkSettings().apply { networkId = 9 }
        settings.applyRemoteData(remote, MediationData(AdapterRegistry.getById(9), JSONObject("""{"key": "unit", "other": "unit-only"}""")))
        // The remote key overrides the unit's value, unit-only keys remain, and appid is taken
        // from the remote settings.
        assertEquals("remote", settings.getString("key"))
        assertEquals("unit-only", settings.getString("other"))
        assertEquals("remote-app", settings.appId)
        // Applying the remote data removes network 9's config from the map.
        assertNull(remote.networkConfigs[9])
        assertEquals("InMobiAdapter", settings.getLogTag())

        val main = NetworkSettings().apply { networkId = 0 }
        // Network 0, given no unit data, takes mainAppId as its app ID and gets data built on
        // registry source 0.
        main.applyRemoteData(remote, null)
        assertEquals("main", main.appId)
        assertSame(AdapterRegistry.getById(0), main.data!!.source)
    }
}
