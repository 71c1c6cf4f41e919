/*
 * Subclasses FileProvider without changing any behaviour, giving the app its own provider class.
 */
package com.melbenex.provider

import androidx.core.content.FileProvider

class FRFileProvider : FileProvider()
