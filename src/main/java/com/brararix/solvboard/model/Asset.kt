/*
 * Holds one stored binary payload with its id and file extension.
 */
package com.brararix.solvboard.model

class Asset(val id: String, val data: ByteArray, val ext: String)
