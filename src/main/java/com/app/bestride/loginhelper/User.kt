package com.app.bestride.loginhelper

/**
 * The signed-in user as the backend sends it under `result.user`.
 */
class User : UserBaseModel()
