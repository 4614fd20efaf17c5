package com.app.bestride

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of every screen of the app. It adds nothing yet; it keeps no `killActivity`, because
 * FilterActivity declares its own private one.
 */
open class ParentActivity : AppCompatActivity()
