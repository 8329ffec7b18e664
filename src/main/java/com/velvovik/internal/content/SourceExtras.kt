package com.velvovik.internal.content

import com.velvovik.internal.mediation.AdapterSource

/**
 * Extras that name the source the ad came from.
 */
internal class SourceExtras(@JvmField val source: AdapterSource?) : BaseExtras(null)
