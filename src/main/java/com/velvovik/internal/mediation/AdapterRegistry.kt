/*
 * Maps numeric ids and network names to AdapterSource entries held in AdapterSource.adapters, and
 * creates entries on demand from a JSON network config. Lookups by id fall back to the default
 * source. Lookups by name scan from the highest index down. Creating entries and disabling them
 * both hold AdapterSource.lock. Mute changes sweep every entry in AdapterSource.all, and the async
 * variant posts that sweep to AdsExecutor.main.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.sdk.base.AdsExecutor
import org.json.JSONObject
import mobileads.MobileAds

object AdapterRegistry {

    fun getDefault(): AdapterSource {
        return AdapterSource.defaultSource
    }

    fun getById(sourceId: Int): AdapterSource {
        // getOrNull makes any out-of-range id, negative ones included, or a null slot return the
        // default source instead of throwing.
        return AdapterSource.all.getOrNull(sourceId) ?: AdapterSource.defaultSource
    }

    fun findByName(name: String): AdapterSource? {
        val lastIndex = AdapterSource.adapters.size - 1
        // Scanning from the end means that when two entries share an identifier, the one at the
        // higher index wins; null slots never match because the safe call yields null.
        for (i in lastIndex downTo 0) {
            val source = AdapterSource.adapters[i]
            if (source?.getIdentifier() == name) return source
        }
        return null
    }

    fun getOrCreate(
        netConfig: JSONObject
    ): AdapterSource {
        // A missing "id" gives -1, which makes the name lookup below the only way to reuse an
        // entry; a new entry then takes the next free index.
        var sourceId = netConfig.optInt("id", -1)
        synchronized(AdapterSource.lock) {
            // An entry already stored at this id is returned as is, even if its name differs from
            // "net"; getOrNull(-1) is null, so a missing id skips this step.
            AdapterSource.adapters.getOrNull(sourceId)?.let {
                return it
            }

            val name = netConfig.opt("net")?.toString()
            // Name reuse is tried only when the config gave no id.
            if (sourceId < 0 && name != null) {
                findByName(name)?.let { return it }
            }
            // For example, with five slots and no id, the new entry is stored at index 5.
            if (sourceId < 0) sourceId = AdapterSource.adapters.size

            // One specific "net" value gets first argument 30 and a fixed title; every other value
            // gets 32 and the net name, or "Custom" when "net" is absent.
            val source = if (name == "AdMob") {
                AdapterSource(30, sourceId, "DSPExchange")
            } else {
                AdapterSource(32, sourceId, name ?: "Custom")
            }

            val adapters = AdapterSource.adapters
            // Pads with null slots so an explicit id past the end can be stored by index, e.g. id
            // 7 on a list of size 3 leaves slots 3 to 6 null.
            while (adapters.size <= sourceId) adapters.add(null)

            adapters[sourceId] = source
            return source
        }
    }

    // One char per source: '1' when enabled, '0' otherwise
    fun getEnabledMask(): String {
        // Null entries also give '0', so the length always equals AdapterSource.all.size, e.g.
        // "101" for three entries with the middle one disabled.
        return String(
            CharArray(AdapterSource.all.size) { index ->
                if (AdapterSource.all[index]?.isEnabled() == true) '1' else '0'
            }
        )
    }

    fun disableAdapters(
        classNames: List<String>,
        disabledBy: String
    ) {
        synchronized(AdapterSource.lock) {
            for (className in classNames) {
                // Names with no matching identifier are skipped silently; a match keeps its slot
                // but has its adapter replaced by InvalidAdapter.
                findByName(className)?.let {
                    if (MobileAds.settings.debugMode) {
                        Log.println(
                            Log.DEBUG,
                            "CAS.AI",
                            "Service: ${it.title} Adapter disabled by $disabledBy"
                        )
                    }
                    it.adapter = InvalidAdapter
                }
            }
        }
    }

    fun updateMuteSounds(muteSounds: Boolean) {
        val adapters = AdapterSource.all
        var i = 0
        while (i < adapters.size) {
            adapters[i]?.adapter?.let {
                try {
                    // Only initialized adapters get the change, and a throw from one is logged as
                    // a warning so the loop continues with the next entry.
                    if (it.isInitialized())
                        it.onMuteAdSoundsChanged(muteSounds)
                } catch (e: Throwable) {
                    Log.println(
                        Log.WARN,
                        "CAS.AI",
                        it.getLogTag() + ": Update mute sounds" + ExceptionFormatter.format(e, StringBuilder(": "))
                    )
                }
            }
            i++
        }
    }

    fun muteSoundsAsync(mute: Boolean) {
        AdsExecutor.main.execute { updateMuteSounds(mute) }
    }
}
