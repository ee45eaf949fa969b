package com.seltetix.rdrand

/** A failure to get random data: a hardware generator that is required and missing or failing, or
 *  an rdrand.com API call that fails or answers something malformed. */
class RdRandException @JvmOverloads constructor(message: String, cause: Throwable? = null) :
    RuntimeException(message, cause)
