package com.velromex

/**
 * Exception that is thrown when authentication fails.
 */
class VelroMexAuthenticationException: Exception("Login Failed...")
