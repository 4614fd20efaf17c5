package org.qualario.commonlibrary.socialmedia

/**
 * Base callback class for receiving sign-in results.
 */
abstract class ResultHandler {
    /**
     * GoogleActivity calls this only after sign-in returns an account.
     */
    abstract fun getResults(result: SignInResults)
}
