package com.elmemex.ad.net

/**
 * Base of the server's answers.
 */
open class BaseNetBean
