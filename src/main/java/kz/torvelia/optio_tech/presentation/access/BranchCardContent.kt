/*
 * Renders one branch as a card body: a header row with the name and employee count, a location
 * line, a divider and a status label. All values come from the constructor's branch and count and
 * are read again on each composition. Content is an extension on ColumnScope, so it can only be
 * called inside a Column, where it nests its own padded Column.
 */
package kz.torvelia.optio_tech.presentation.access

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kz.torvelia.auth.api.BranchDto

private class BranchCardContent(
    private val branch: BranchDto,
    private val branchEmployees: Int,
) {
@Composable
fun ColumnScope.Content() {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = branch.name,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The count is shown as a bare number, and SpaceBetween pushes it to the right edge
            // opposite the name.
            Text(text = "$branchEmployees", style = MaterialTheme.typography.titleMedium)
        }
        // City and address, skipping blank parts
        val location = listOf(branch.city, branch.address).filter { it.isNotBlank() }.joinToString(" · ")
        // With city "Almaty" and a blank address this shows just "Almaty". If both parts are
        // blank, the line has no text. Long text is cut after two lines with an ellipsis.
        Text(text = location, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
        HorizontalDivider()
        // isActive picks between two labels, and each one passes accessText four translations of
        // the same word.
        Text(
            text = if (branch.isActive) {
                accessText("Активен", "Белсенді", "Active", "Etkin")
            } else {
                accessText("Отключен", "Өшірілген", "Disabled", "Devre dışı")
            },
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
}
