/*
 * Declares the single drawable resource and a collector that registers it by name. The drawable
 * map in the resource collectors calls that collector once, on first use.
 */
package ixvonor.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key is the bare name, while the resource id adds a "drawable:" prefix.
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
}

private const val MD: String = "composeResources/ixvonor.composeapp.generated.resources/"

public val Res.drawable.compose_multiplatform: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:compose_multiplatform",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
    )
  )
}
