/*
 * Holds one prebuilt composable lambda for each fixed piece of podcast-screen content: labels,
 * icons with German content descriptions, a list header and empty-state texts. Callers hand these
 * same instances to Compose slots. Each value is built once, when the object is initialized,
 * through composableLambdaInstance with a constant integer key and tracking turned off. The result
 * is then cast to the plain function type its slot expects. Apart from theme values, the shared
 * grau color and Kopfzeile, none of the lambdas reads outside state, so sharing them carries no
 * per-call data.
 */
package de.mireria.musik

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, non-capturing composable lambdas for the podcast screen; scope parameters are unused.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsPodcastAnsicht {
  /**
   * The first argument is the key Compose uses to identify this lambda, and every property here
   * has its own. The false flag turns off recomposition tracking for the instance, which suits a
   * body that captures nothing.
   */
  internal val suchfeldBeschriftung: @Composable () -> Unit = composableLambdaInstance(
      1813072273, false,
      @Composable {
          Text("Podcast suchen")
      }) as @Composable () -> Unit

  internal val suchenSymbol: @Composable () -> Unit = composableLambdaInstance(
      583331273, false,
      @Composable {
          // The primary-color tint sets the search icon apart from the grey close, refresh and
          // overflow icons. The string is the icon's accessibility description.
          Icon(Icons.Filled.Search, "Suchen", tint =
              MaterialTheme.colorScheme.primary)
          }) as @Composable () -> Unit

  internal val schliessenSymbol: @Composable () -> Unit = composableLambdaInstance(
      -914018187, false,
      @Composable {
          Icon(Icons.Filled.Close, "Suchergebnisse schließen", tint = grau)
          }) as @Composable () -> Unit

  /**
   * A lambda with a scope receiver is a plain composable lambda: wrapped in
   * composableLambdaInstance, its receiver argument fails Kotlin's arity check for function casts.
   * It matches the item-slot type but never uses the scope.
   */
  internal val meinePodcastsKopf: @Composable LazyItemScope.() -> Unit = { Kopfzeile("Meine Podcasts") }

  /**
   * Hint shown when the subscription list is empty, in small body style with 16 dp horizontal and
   * 8 dp vertical padding.
   */
  internal val keineAbosHinweis: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Noch keine Abos. Such einen Podcast oder tipp unten eine Empfehlung an – und dann auf „Abonnieren“. Abonnierte Podcasts gibt es auch im Auto.",
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = grau,
        style = MaterialTheme.typography.bodySmall,
        )
  }

  internal val leererTitel: @Composable () -> Unit = composableLambdaInstance(
      -40705132, false,
      @Composable {
          }) as @Composable () -> Unit

  /**
   * Like the other RowScope lambdas below, this button label ignores its row scope and emits only
   * text.
   */
  internal val zurueckBeschriftung: @Composable RowScope.() -> Unit = {
          Text("‹ Zurück")
      }

  internal val neuLadenSymbol: @Composable () -> Unit = composableLambdaInstance(
      431593908, false,
      @Composable {
          Icon(Icons.Filled.Refresh, "Folgen neu laden", tint = grau)
          }) as @Composable () -> Unit

  /**
   * The two subscribe labels differ only in their leading mark and wording, so each state shows
   * its own caption.
   */
  internal val abonniertBeschriftung: @Composable RowScope.() -> Unit = {
          Text("✓ Abonniert")
      }

  internal val abonnierenBeschriftung: @Composable RowScope.() -> Unit = {
          Text("+ Abonnieren")
      }

  /**
   * List item shown when there are no episodes, with 16 dp padding on every side and grey text.
   */
  internal val keineFolgenHinweis: @Composable LazyItemScope.() -> Unit = {
          Text("Keine Folgen. Oben rechts neu laden.", modifier =
              Modifier
                  .padding(16.dp), color = grau)
          }

  internal val abbestellenBeschriftung: @Composable RowScope.() -> Unit = {
          Text("Abbestellen")
      }

  internal val abbrechenBeschriftung: @Composable RowScope.() -> Unit = {
          Text("Abbrechen")
      }

  /**
   * Plain body text with no styling, unlike the other hint texts here, which set color or padding.
   */
  internal val abbestellenText: @Composable () -> Unit = composableLambdaInstance(
      -1132666111, false,
      @Composable {
          Text("Geladene Folgen werden dabei gelöscht. Was du schon gehört hast, bleibt gemerkt.")
          }) as @Composable () -> Unit

  /**
   * These three icons cover the download states: done in the primary color, failed in the theme
   * error color, and not yet loaded in grey.
   */
  internal val geladenSymbol: @Composable () -> Unit = composableLambdaInstance(
      364999430, false,
      @Composable {
          Icon(Icons.Filled.DownloadDone, "Geladen", tint =
              MaterialTheme.colorScheme.primary)
          }) as @Composable () -> Unit

  internal val ladenFehlgeschlagenSymbol: @Composable () -> Unit = composableLambdaInstance(
      -1239004443, false,
      @Composable {
          Icon(Icons.Filled.ErrorOutline, "Laden fehlgeschlagen – noch einmal", tint =
              MaterialTheme.colorScheme.error)
          }) as @Composable () -> Unit

  internal val ladenSymbol: @Composable () -> Unit = composableLambdaInstance(
      1451958980, false,
      @Composable {
          Icon(Icons.Filled.Download, "Laden für unterwegs", tint = grau)
          }) as @Composable () -> Unit

  /**
   * Trigger icon for the overflow menu. The entries after it are plain text labels for marking an
   * episode as new or as heard and for deleting a loaded file.
   */
  internal val mehrSymbol: @Composable () -> Unit = composableLambdaInstance(
      1246055979, false,
      @Composable {
          Icon(Icons.Filled.MoreVert, "Mehr", tint = grau)
          }) as @Composable () -> Unit

  internal val alsNeuMarkieren: @Composable () -> Unit = composableLambdaInstance(
      -1463593048, false,
      @Composable {
          Text("Als neu markieren")
          }) as @Composable () -> Unit

  internal val alsGehoertMarkieren: @Composable () -> Unit = composableLambdaInstance(
      1175332351, false,
      @Composable {
          Text("Als gehört markieren")
          }) as @Composable () -> Unit

  internal val dateiLoeschen: @Composable () -> Unit = composableLambdaInstance(
      948883345, false,
      @Composable {
          Text("Geladene Datei löschen")
          }) as @Composable () -> Unit
}
