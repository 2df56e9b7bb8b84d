/*
 * Declares a file-private constant that sets a text line maximum of one.
 */
package com.zentetec.light.common.view

private const val TEXT_MAX_LINES = 1
