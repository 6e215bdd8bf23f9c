package com.telralix.cat.bomxray.common.rule

/**
 * Stops a rule after its first failure; carries no stack trace.
 */
class AbortNotification : RuntimeException(null, null, false, false)
