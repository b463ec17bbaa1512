/*
 * An exception type that carries only a message, with no cause attached.
 */
package com.rensanor.meixiaoya.http

class ApiException(msg : String): Exception(msg)
