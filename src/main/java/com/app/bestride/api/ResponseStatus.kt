/*
 * Keeps the parsed code and message; every flag is read from `status` alone.
 */
package com.app.bestride.api

/**
 * The envelope every backend response carries: `status` 1 is success, 0 a failure and -1 an
 * unknown or signed-out user (RestClient then signs out). Both flags are worked out from
 * `status`, as the backend sends no flag of its own.
 */
class ResponseStatus {
    var status: Int = STATUS_FAIL
    var message: String? = ""

    /**
     * A signed-out status counts as a failure too. Any code other than 0, 1 or -1 (say 2) is
     * neither a failure nor a success.
     */
    val isFail: Boolean
        get() = status == STATUS_FAIL || status == STATUS_SIGNED_OUT

    val isSuccess: Boolean
        get() = status == STATUS_SUCCESS

    companion object {
        const val STATUS_FAIL = 0
        private const val STATUS_SUCCESS = 1
        const val STATUS_SIGNED_OUT = -1
    }
}
