/*
 * Names the JVM facade class ExceptionTaskKt; declares only a private log tag.
 */
@file:JvmName("ExceptionTaskKt")

package com.miletro.android

private const val TAG = "ExceptionTask"
