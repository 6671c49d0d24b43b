/*
 * Builds name-to-resource lookup maps for Res, one per resource kind, each created on first read
 * through a lazy delegate and then reused. Only the drawable map gets entries, from the collector
 * that writes into the fresh map. The string, string-array, plural and font maps start and stay
 * empty. Each getter hands out that same instance typed as a read-only Map.
 */
package ixvonor.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
private val allDrawableResourcesLazy by lazy {
    val map = mutableMapOf<String, DrawableResource>()
    // The map is filled before the lazy block returns it, so readers never get it half-built.
    _collectCommonMainDrawable0Resources(map)
    map
}

private val allStringResourcesLazy by lazy { mutableMapOf<String, StringResource>() }

private val allStringArrayResourcesLazy by lazy { mutableMapOf<String, StringArrayResource>() }

private val allPluralStringResourcesLazy by lazy { mutableMapOf<String, PluralStringResource>() }

private val allFontResourcesLazy by lazy { mutableMapOf<String, FontResource>() }

/**
 * Reading this getter first runs the lazy block; later reads return the same map.
 */
public actual val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesLazy

public actual val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesLazy

public actual val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesLazy

public actual val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesLazy

public actual val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesLazy
