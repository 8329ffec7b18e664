package com.velvovik.sdk.base

/**
 * Per-manager settings; a stub manager has none to apply.
 */
class ManagerSettings
