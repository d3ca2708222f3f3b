/*
 * Exposes the androidx FileProvider unchanged under this package's own class name.
 */
package com.milerel.logbook;

import androidx.core.content.FileProvider;

public class LooperFileProvider extends FileProvider
{
}
