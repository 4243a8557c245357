package com.cydaren.remote

/**
 * One downloadable file of a speech model: its name, exact size in bytes and SHA-256 (hex).
 */
data class SherpaModelFile(val name: String, val size: Long, val sha256: String)

/**
 * A speech model: its repository name, the pinned revision and its files in the order the
 * recognizer pool reads them.
 */
data class SherpaModelSpec(val name: String, val revision: String, val files: List<SherpaModelFile>)
