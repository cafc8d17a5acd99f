package com.velromex

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal actual val velroMexIoDispatcher: CoroutineDispatcher = Dispatchers.IO
