/*
 * Holds the last workspace bootstrap (organization, current user, branches) of the signed-in
 * session, with its refreshing and error states. A failed refresh keeps the data it already had.
 */
package kz.torvelia.core.operations

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kz.torvelia.auth.api.OptioAccessContextHolder
import kz.torvelia.core.i18n.localizedUiText

data class OperationsBootstrapCacheState(
    val isRefreshing: Boolean = false,
    val hasData: Boolean = false,
    val errorMessage: String? = null,
    val bootstrap: OperationsBootstrapDto? = null,
)

object OperationsBootstrapCache {
    private val mutableState = MutableStateFlow(OperationsBootstrapCacheState())
    val state: StateFlow<OperationsBootstrapCacheState> = mutableState.asStateFlow()

    /** Loads the bootstrap through [api]; without a signed-in session it fails and sends nothing. */
    suspend fun refresh(api: OptioOperationsApi): Result<OperationsBootstrapDto> {
        if (OptioAccessContextHolder.current.value == null) {
            return Result.failure(
                IllegalStateException(
                    localizedUiText(
                        ru = "Войдите, чтобы загрузить рабочее пространство.",
                        kk = "Жұмыс кеңістігін жүктеу үшін кіріңіз.",
                        en = "Sign in to load the workspace.",
                        tr = "Çalışma alanını yüklemek için giriş yapın.",
                    ),
                ),
            )
        }
        mutableState.update { it.copy(isRefreshing = true) }
        val result = try {
            api.bootstrap()
        } catch (error: CancellationException) {
            mutableState.update { it.copy(isRefreshing = false) }
            throw error
        }
        mutableState.update { current ->
            result.fold(
                onSuccess = { OperationsBootstrapCacheState(hasData = true, bootstrap = it) },
                onFailure = { current.copy(isRefreshing = false, errorMessage = it.message) },
            )
        }
        return result
    }

    fun clear() {
        mutableState.value = OperationsBootstrapCacheState()
    }
}
