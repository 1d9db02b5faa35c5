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

    /**
     * Same text as the close labels in the vocabulary file, but each file keeps its own object, so
     * editing one leaves the others unchanged.
     */
    internal val `lambda$1617404011`: @Composable RowScope.() -> Unit =
        { Text(text = "Закрыть") }

    /**
     * A plain composable rather than RowScope, so it fits untyped slots such as a menu item or a
     * dialog title.
     */
    internal val `lambda$306125938`: @Composable () -> Unit = {
        Text(text = "Объяснение")
    }

    /**
     * The lone glyph is enlarged to 24sp so it reads as an icon beside the regular labels.
     */
    internal val `lambda$_1039789847`: @Composable RowScope.() -> Unit = {
        Text(
            text = "⋮",
            fontSize = 24.sp,
        )
    }

    internal val `lambda$_881495167`: @Composable () -> Unit = {
        Text(text = "Сообщить об ошибке в карточке")
    }

    internal val `lambda$1712811087`: @Composable RowScope.() -> Unit = {
        Text(
            text = "▶ Прослушать",
            fontSize = 13.sp,
        )
    }

    internal val `lambda$_1381653370`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Объяснить",
            fontSize = 13.sp,
        )
    }

    /**
     * Adds 3dp above and below the label, which makes the enclosing button taller.
     */
    internal val `lambda$1590105778`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Следующий вопрос →",
            modifier = Modifier.padding(vertical = 3.dp),
        )
    }

    internal val `lambda$1201798928`: @Composable RowScope.() -> Unit = {
        Text(text = "Закончить тренировку")
    }

    internal val `lambda$_1892665529`: @Composable RowScope.() -> Unit = {
        Text(text = "Начать заново")
    }

    internal val `lambda$_288149362`: @Composable () -> Unit =
        { Text(text = "Ошибка в карточке") }

    internal val `lambda$285516386`: @Composable () -> Unit =
        { Text(text = "Комментарий — необязательно") }

    internal val `lambda$353362174`: @Composable RowScope.() -> Unit =
        { Text(text = "Готово") }

    internal val `lambda$_1470544008`: @Composable RowScope.() -> Unit =
        { Text(text = "Отмена") }
}
