/*
 * Socket selector work runs on the standard kotlinx IO dispatcher.
 */
package com.velromex

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal val velroMexIoDispatcher: CoroutineDispatcher = Dispatchers.IO
