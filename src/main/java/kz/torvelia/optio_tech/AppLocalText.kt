/*
 * Keys for user-facing messages: PIN entry and lockout, secure storage and session failures,
 * biometric unlock, server time checks, and the mobile drawer, create actions, filters, list
 * states, access scopes and branch picker.
 */
package kz.torvelia.optio_tech

/**
 * Each constant names a message and carries no text of its own; appLocalText gives its texts.
 */
internal enum class AppLocalText {
    PinMissing,
    PinInvalid,
    PinLocked,
    SecureStorageUnavailable,
    SessionValidationFailed,
    SessionExpired,
    EnterPin,
    LogoutSwitchAccount,
    ForgotPinLoginPassword,
    UnlockWithBiometric,
    BiometricChecking,
    BiometricFailed,
    BiometricLocked,
    BiometricLockedShort,
    ServerTimeChecking,
    ServerTimeCheckFailed,
    DeviceTimeMismatch,
    BiometricAttemptsLeft,
    BiometricReason,
    MobileAllBranches,
    MobileDrawerWorkspace,
    MobileDrawerSync,
    MobileDrawerReports,
    MobileDrawerAccountData,
    MobileSyncStatusOpened,
    MobileReportPickerReady,
    MobileMenu,
    MobileSyncBadge,
    MobileCreateOrder,
    MobileCreateVisit,
    MobileCreateDocument,
    MobileCreatePayment,
    MobileCreateOrderReady,
    MobileCreateVisitReady,
    MobileCreateDocumentReady,
    MobileCreatePaymentReady,
    MobileSearchLabel,
    MobileFilterAll,
    MobileFilterNeedsSync,
    MobileFilterRefreshing,
    MobileStateError,
    MobileStateSyncError,
    MobileStateSyncPending,
    MobileStateLoading,
    MobileStateEmpty,
    MobileScopeAllBranchesReadOnly,
    MobileScopeBranchOnly,
    MobileScopeSessionOnly,
    MobileBranchPickerTitle,
    MobileBranchPickerCurrent,
    MobileBranchPickerAllAccess,
    MobileBranchPickerSelected,
    /**
     * Ordinals follow declaration order, so inserting a constant before this one shifts the
     * ordinal of every constant after it.
     */
    SessionExpiredDraftsSafe,
    OpsLabelNoAddress,
    CommonReport,
    DeleteAccountTitle,
    LogoutButton
}
