/*
 * Res is the root for resource access: its empty nested objects are receivers for the generated
 * resource properties.
 */
package ixvonor.composeapp.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
public object Res {
  public object drawable

  public object string

  public object plurals

  public object array

  public object font

  /**
   * Adds the fixed prefix, so "drawable/compose-multiplatform.xml" reads the same file as the
   * drawable's item path.
   */
  public suspend fun readBytes(path: String): ByteArray =
      org.jetbrains.compose.resources.readResourceBytes("composeResources/ixvonor.composeapp.generated.resources/" + path)

  public fun getUri(path: String): String =
      org.jetbrains.compose.resources.getResourceUri("composeResources/ixvonor.composeapp.generated.resources/" + path)
}
