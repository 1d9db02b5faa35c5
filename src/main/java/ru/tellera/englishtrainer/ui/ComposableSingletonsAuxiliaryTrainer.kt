/*
 * Supplies the fixed labels and titles of the auxiliary trainer. RowScope lambdas fit button
 * content slots, and the receiver-less lambdas fit slots such as dialog titles, text-field labels
 * and menu item text. Each field is a stored val, so every read returns the same instance. Nothing
 * here reacts to state, so the screen decides which label shows and when.
 */
package ru.tellera.englishtrainer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the auxiliary trainer screen.
object ComposableSingletonsAuxiliaryTrainer {

    internal val closeLabel: @Composable RowScope.() -> Unit =
        { Text(text = "Закрыть") }

    internal val explanationTitle: @Composable () -> Unit = {
        Text(text = "Объяснение")
    }

    /**
     * The vertical ellipsis is drawn at 24 sp, which makes this menu trigger larger than the 13 sp
     * listen and explain labels below.
     */
    internal val cardMenuLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "⋮",
            fontSize = 24.sp,
        )
    }

    /**
     * Has no receiver, so it fits a menu item's text slot rather than a button's row content.
     */
    internal val reportMenuItemText: @Composable () -> Unit = {
        Text(text = "Сообщить об ошибке в карточке")
    }

    internal val listenLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "▶ Прослушать",
            fontSize = 13.sp,
        )
    }

    internal val explainLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Объяснить",
            fontSize = 13.sp,
        )
    }

    /**
     * The extra 3 dp of vertical padding makes this button taller than the buttons that use the
     * other labels here.
     */
    internal val nextQuestionLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Следующий вопрос →",
            modifier = Modifier.padding(vertical = 3.dp),
        )
    }

    internal val finishLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Закончить тренировку")
    }

    internal val restartLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Начать заново")
    }

    internal val reportTitle: @Composable () -> Unit =
        { Text(text = "Ошибка в карточке") }

    /**
     * The label calls the comment optional in its text only. Nothing in this lambda enforces or
     * checks that.
     */
    internal val reportCommentLabel: @Composable () -> Unit =
        { Text(text = "Комментарий — необязательно") }

    internal val doneLabel: @Composable RowScope.() -> Unit =
        { Text(text = "Готово") }

    internal val cancelLabel: @Composable RowScope.() -> Unit =
        { Text(text = "Отмена") }
}
