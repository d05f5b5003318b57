/*
 * A process to start, given as its command line: the program followed by its arguments.
 */
package com.altatix.process

data class ProcessSpec(val command: List<String>)
