/*
 * Fixed text composables for the import screen, kept as values of one object so each lambda is
 * built once and the same instance is reused on every recomposition. The receiver type sets where
 * each one fits: RowScope lambdas match Material 3 button content, LazyItemScope matches a lazy
 * list item, and receiverless lambdas match plain label or title slots.
 */
package de.mireria.musik

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Feste Composable-Lambdas für die Importansicht (Beschriftungen und Hinweistexte).
 */
object ComposableSingletonsImportAnsicht {
    internal val importButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Importieren")
    }
    internal val okButtonLabel: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Abbrechen")
    }
    internal val allLabel: @Composable RowScope.() -> Unit = {
        Text("Alle")
    }
    internal val noneLabel: @Composable RowScope.() -> Unit = {
        Text("Keine")
    }
    /**
     * Only this entry is styled: small body text from the current MaterialTheme, the color grau,
     * and 8 dp of top padding to set it apart from the item above.
     */
    internal val missingHintItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Was fehlt, merkt sich die Liste. Kommt die Musik später aufs Telefon, holt " +
                "\u201eFehlende suchen\u201c sie an ihren Platz.",
            color = grau,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
    internal val weiterLabel: @Composable RowScope.() -> Unit = {
        Text("Weiter")
    }
    internal val cancelDialogLabel: @Composable RowScope.() -> Unit = {
        Text("Abbrechen")
    }
    /**
     * Lambdas without a receiver can fill slots that have no row scope, such as a text field label
     * or dialog title.
     */
    internal val listFromTextLabel: @Composable () -> Unit = {
        Text("Liste aus Text")
    }
    internal val listNameLabel: @Composable () -> Unit = {
        Text("Name der Liste")
    }
    internal val titleInsertLabel: @Composable () -> Unit = {
        Text("Titel (einfügen)")
    }
    internal val searchLabel: @Composable RowScope.() -> Unit = {
        Text("Suchen")
    }
    internal val forgetLabel: @Composable RowScope.() -> Unit = {
        Text("Vergessen")
    }
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Schließen")
    }
    /**
     * Draws nothing, so it can fill a required composable slot with no content.
     */
    internal val emptyPlaceholder: @Composable () -> Unit = { }
}
